/*
 * Runs one level of a board puzzle built on one or two rotating Reel boards that carry Junction
 * pieces. setLevel loads the kind's asset packs and builds the boards. restartLevel, or startLevel
 * for a restored game, then fills the pieces. Each frame, updateState steps the integer phase in
 * phaseCount: tryPlace settles pieces, collectMatches finds groups, scoreGroups removes and scores
 * them, and fillFromCounts or fillRemaining refill the board. Also each frame, updateGame runs
 * animations, popups and idle hint waves, and paint draws the boards, overlays and HUD. Timing
 * reads the static nowTime that updateState copies from the screen clock, and all instances share
 * the static popup table.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game {

  /**
   * Owning screen: it supplies the clock (elapsedMillis), sprite sheets, fonts, strings, pack
   * loading, persisted flags and the event queue used throughout.
   */
  public GameScreen screen = null;
  /**
   * Current phase of the state machine. Phases 1 to 4 are active play (hasLock), 28/30/29/32 form
   * a timed fade sequence, 31 and 41 show a banner, 33 and 34 run the transition and intro,
   * 18/19/22/23 belong to gameType 2, and 24 ends a timed game.
   */
  public int phaseCount;
  /**
   * Rule set. 0 and 1 are timed (isTimedMode), 2 is won by checkWin while elapsedTime runs, 3
   * counts placed pieces toward targetCounts, and 4 runs the scripted subMode sequence.
   */
  public int gameType;
  /**
   * Board variant: it selects the asset pack and setFrames frame. For gameType 0 it comes from
   * worldKinds[world], otherwise it equals world. Kind 6 adds board2 and kind 7 switches checkWin
   * to the group-size test.
   */
  public int kind;
  public int world;
  public int level;
  private boolean unlockedNow = false;
  /**
   * Primary reel; board2 is non-null only for kind 6, and the two are linked as partners.
   */
  public Reel board;
  public Reel board2;
  private int centerX;
  private int centerY;
  private boolean needsRefresh = false;
  /**
   * Timestamp for timed waits, with two sentinels. -2 means the next phase-4 step runs
   * collectMatches. -1 means the settle delay (500 ms, or 800 ms in subMode 5) expired and the
   * next phase-4 step scores groups.
   */
  public long stateTime;
  public boolean keyPressed = false;
  /**
   * True while the last scoring pass cleared something, so the next check keeps the chain going;
   * collectMatches keeps matchCount instead of zeroing it while this is set.
   */
  public boolean retryFlag = false;
  /**
   * Set after a scoring pass outside gameType 4, so the following phase-4 step rescans, rescores
   * or refills. It is cleared once that refill or rescore is done.
   */
  private boolean moveRequested = false;
  /**
   * True while any piece is moving or the pulse effect runs; updateState performs no phase logic
   * while it or flashActive is set.
   */
  private boolean busy = false;
  /**
   * Set by moveSlotMatch when a kind 4 sprite lands in sector 1 or a kind 5 sprite is present.
   * While set, tryPlace skips pieces flagged skipFlag, and it forces tryPlace to report one extra
   * unsettled pass before clearing.
   */
  private boolean spinActive = false;
  public int fadeStep = 0;
  public int score = 0;
  /**
   * Running total of pieces cleared by scoreGroups. It feeds goal checks and is the clock for
   * special-piece cooldowns.
   */
  public int placedCount = 0;
  /**
   * Largest points gained in a single scoring pass in gameType 3, shown in the HUD.
   */
  public int bestBonus = 0;
  /**
   * gameType 0 score goal reached. It stops the time drain in checkTimeout and makes refills use
   * fillRemaining, so the board is emptied rather than refilled.
   */
  private boolean goalMet = false;
  /**
   * Triggers the star animation beside the score in paintHud.
   */
  private boolean advancePending = false;
  /**
   * Counts star animation frames; 15 frames make one full run (three cycles of five).
   */
  private int frameCounter = 0;
  /**
   * Set by fillRemaining when no piece is left on the board and nothing needs adding;
   * goalReachedCheck uses it to finish the level.
   */
  private boolean solvedFlag = false;
  /**
   * Number of groups matched in the current chain; it multiplies the points of every group scored.
   */
  public int matchCount = 0;
  public int groupCount = 0;
  /**
   * Up to six groups per pass. groupTypes records 0 for ordinary matches and 2 for the
   * pulse-cleared piece.
   */
  public int groupSizes[] = new int[6];
  public int groupTypes[] = new int[6];
  /**
   * Members of each group. Each row holds twice the piece count, and addToGroup never inserts a
   * piece twice.
   */
  public Junction groupMembers[][];
  /**
   * Largest group size from the previous pass, captured before the sizes are zeroed; a new group
   * plays its sound only if it is bigger or soundBlip is set.
   */
  private int maxGroupSize = 0;
  /**
   * Time bar value from 0 to 1000; 1000 is full and 0 triggers the timeout.
   */
  private int timeLeft = 0;
  /**
   * Time added by the last clear. paintHud draws it as a separate flashing segment and zeroes it
   * after two 100 ms frames.
   */
  private int bonusAmount = 0;
  private int bonusFrame = 0;
  private long bonusStartTime = 0;
  /**
   * Frame counter for the low-time blink of the bar, cycling 0 to 5.
   */
  private int popupFrame = 0;
  private long lastTickTime = 0;
  /**
   * Last move timestamp; the timeout only fires while it is -1, and play resets it to -1 whenever
   * a move sequence ends.
   */
  public long lastMoveTime = -1;
  /**
   * Start of a running clear chain, or -1. checkTimeout pushes lastTickTime forward by this span,
   * so chains cost no time.
   */
  public long comboStartTime = -1;
  public long elapsedTime = 0;
  /**
   * Cached images: a 180x40 strip of the bottom of the background, and the time bar composed over
   * its own background.
   */
  private Image frameImage = null;
  private Image barImage = null;
  /**
   * Shared popup table of six slots: kind 0 marks a free slot, kinds 1 and 2 are score and bonus
   * texts that expire after one second.
   */
  private static int[] popupKinds = new int[6];
  private static int[] popupX = new int[6];
  private static int[] popupY = new int[6];
  private static int[] popupIds = new int[6];
  private static long[] popupTimes = new long[6];
  private static String[] popupTexts = new String[6];
  private static int popupCount = 0;
  /**
   * Last input time; four seconds without input in play phases start the idle hint wave.
   */
  private long lastInputTime = 0;
  /**
   * Current diagonal (x+y of piece positions) reached by the hint wave over pieces; autoLimit
   * plays the same role for board sprites.
   */
  private int autoStep = 0;
  private boolean autoActive = false;
  private int autoLimit = 0;
  /**
   * Runs the wave over board sprites after a timeout, setting each reached sprite to mode 1.
   */
  private boolean autoPending = false;
  /**
   * Requests a full background repaint in paintBackground, which also forces the time bar to be
   * recomposed.
   */
  public boolean dirty = false;
  /**
   * Makes the next full repaint also render into the cached frame and bar images.
   */
  public boolean justLoaded = false;
  public boolean redrawBar = false;
  public boolean levelActive = false;
  /**
   * Pieces of the current level. A piece in state 2 is free (off the board), and state 1 marks a
   * matched piece.
   */
  public Junction[] pieces;
  public int[] pieceCounts;
  public int[] groupCounts;
  /**
   * Level tables indexed by world and level, read-only in this class. Depending on gameType, some
   * use level directly and others use level-1.
   */
  public int[][] bonusThresholds;
  public int[][] slotCounts;
  public int[][] slotSizes;
  public int[][][] cooldowns;
  public int[][] timeCosts;
  public int[] targetCounts;
  public int[] worldKinds;
  public int[][] scoreGoals;
  public int[] timeBudgets;
  public int[] penalties;
  public int[] clearTargets;
  public int[][] primaryValues;
  public int[][] secondaryValues;
  public int[][] slotMasks;
  public int[][] featureIds;
  /**
   * Makes the feature announcement for a level fire at most once per restartLevel; flashRequested
   * hands it over to updateState.
   */
  private boolean hintActive = false;
  private boolean flashRequested = false;
  /**
   * Index into pieces of the special piece on the board for kinds 1, 2, 4 and 8 (entries 0 to 3),
   * or -1 when none is present.
   */
  public int[] slotPieces = new int[4];
  /**
   * gameType 0 per-level gap, in placed pieces, between two uses of a special slot; -1 disables
   * that special.
   */
  public int[][][] limits = null;
  /**
   * placedCount value when each special slot was last freed, or -1 if never used in this level.
   */
  public int[] cooldownStart = new int[4];
  public int pieceCursor = 0;
  /**
   * Frame time shared by all timing code; updateState copies it from the screen clock at the start
   * of every update.
   */
  public static long nowTime;
  /**
   * Set by matchGroup when it marks a new piece, so collectMatches knows a new group needs its
   * sound.
   */
  public static boolean soundBlip = false;
  /**
   * Step of the gameType 4 sequence. 0 is the opening banner, 1/2/4/5 are board exercises, 10 is a
   * short blink before replaying savedSubMode, and 11 to 13 post an event and wait for
   * stepSubMode.
   */
  public int subMode = 0;
  private int savedSubMode = 0;
  /**
   * Progress inside the current sub-mode: arrows already used stop being drawn, and replays count
   * automatic turns with it.
   */
  private int subStep = 0;
  /**
   * Selects which instruction arrow is drawn raised; updateSubMode advances it every 200 ms.
   */
  private int blinkState = 0;
  private long blinkTime = 0;
  /**
   * Set in phase 4 when a gameType 4 scoring pass cleared pieces; updateSubMode then moves on or
   * replays.
   */
  private boolean subReady = false;
  private boolean showFrame = true;
  private boolean subActive = false;
  private long subTime = 0;
  /**
   * Start layouts for sub-modes 2, 4 and 5 as parallel arrays of board sprite index and rotation,
   * e.g. sub-mode 2 puts its first piece on sprite 11 with rotation 0.
   */
  private int[] initialRotations = {0, 0, 0, 1, 1};
  private int[] initialSlots = {11, 8, 6, 10, 7};
  private int[] rotations8 = {0, 0, 1, 0, 1, 1, 0, 1};
  private int[] slots8 = {1, 3, 2, 12, 10, 11, 6, 7};
  private int[] rotations4 = {1, 1, 1, 1};
  private int[] slots4 = {3, 10, 12, 6};
  private boolean flashActive = false;
  private int flashStep = 0;
  private boolean pulseActive = false;
  private int pulseStep = 0;
  private int pulseX = 0;
  private int pulseY = 0;
  private int introStep = 0;
  private int outroStep = 0;
  private int ticks = 0;
  private long introTime = 0;
  private int totalPieces = 0;
  private int spawnedPieces = 0;
  /**
   * Band heights for the fade effects as percent of half the screen height, indexed by a four-step
   * counter, with the matching colours in fadeColors.
   */
  private int[] fadeRadii = {1, 5, 31, 100};
  private int[] fadeColors = {0x52e6ff, 0xffff, 0xccffff, 0xffffff};
  private int messageKind;
  private int messageStep = 0;
  private String messageText = "";
  private long messageTime = 0;
  /**
   * Bar widths computed once from the screen width; -1 means not yet computed.
   */
  public static int barWidth = -1;
  public static int barMaxInner = -1;
  
  public Game(GameScreen s) {
    screen = s;
  }
  
  /**
   * Splits levelId into world and level (e.g. 305 gives world 3, level 5), picks kind, and starts
   * the progress bar with a count matching the packs it loads. Tutorial adds 77 to that count and
   * three extra packs. It then builds the boards, centred 8 px above the screen middle.
   */
  public final void setLevel(int levelId, int gameType, boolean tutorial) {
    this.gameType = gameType;
    world = levelId/100; level = levelId%100;
    score = 0;
    levelActive = true;
    if(gameType==0) kind = worldKinds[world];
    else kind = world;
    int packOffset = tutorial?77:0;
    if(kind==0) {
      screen.startProgress(7+packOffset);
      screen.loadPack(6,false);
    } else if(kind==1) {
      screen.startProgress(7+packOffset);
      screen.loadPack(8,false);
    } else if(kind==2) {
      screen.startProgress(7+packOffset);
      screen.loadPack(7,false);
    } else if(kind==4) {
      screen.startProgress(7+packOffset);
      screen.loadPack(12,false);
    } else if(kind==3) {
      int artPack = 10;
      // Kind 3 uses art pack 10 only for level 0 outside world 10, and pack 11 otherwise.
      if(level>0||world==10) artPack = 11;
      screen.startProgress(11+packOffset);
      screen.loadPack(9,false);
      screen.loadPack(artPack,false);
    } else if(kind==5) {
      screen.startProgress(7+packOffset);
      screen.loadPack(13,false);
    } else if(kind==6) {
      screen.startProgress(13+packOffset);
      screen.loadPack(14,false);
    } else if(kind==7) {
      screen.startProgress(20+packOffset);
      screen.loadPack(15,false);
    }
    if(tutorial) {
      screen.loadPack(16,false);
      screen.loadPack(17,false);
      screen.loadPack(0,false);
    }
    // board2 is created as kind 8 only for kind 6, and the two reels reference each other so moves
    // can be coordinated.
    board = new Reel(this,kind);
    centerX = GameCanvas.screenWidth>>1; centerY = (GameCanvas.screenHeight>>1)-8;
    board.setOrigin(centerX,centerY);
    if(kind==6) {
      board2 = new Reel(this,8);
      board2.setOrigin(centerX,centerY);
      board.partnerReel = board2; board2.partnerReel = board;
    } else board2 = null;
  }
  
  /**
   * Continues a restored game: it zeroes pieceCursor and the special slots before
   * screen.restoreState, then refills the pieces from pieceCursor onward unless the phase is a
   * banner or fade phase.
   */
  public final void startLevel() {
    setFrames(kind);
    justLoaded = true;
    for(int i=0; i < 4; i++) {
      slotPieces[i] = -1;
      cooldownStart[i] = -1;
    }
    pieceCursor = 0;
    screen.restoreState();
    // Only nextPiece advances pieceCursor in this class, so pieces from the cursor to the end are
    // marked free and refilled, by fillRemaining once the goal is met or by fillFromCounts before.
    if(gameType!=4&&phaseCount!=37&&phaseCount!=31&&phaseCount!=28&&phaseCount!=29&&phaseCount!=30&&pieceCursor<pieces.length) {
      for(int i=pieceCursor; i < pieces.length; i++) pieces[i].state = 2;
      if(!goalMet) fillFromCounts();
      else fillRemaining();
    }
    // A restored gameType 0 game whose goal was already met and which took no pieces moves
    // straight on to the next stage.
    if(gameType==0&&goalMet&&pieceCursor==0) advance();
    stateTime = -1; needsRefresh = true;
    lastTickTime = screen.elapsedMillis;
    groupCount = 0; dirty = true; retryFlag = false;
    moveRequested = false; autoActive = false; autoPending = false;
    autoLimit = 0; lastInputTime = screen.elapsedMillis;
    // Phase-specific resumes: gameType 4 replays its sub-mode, 33 restarts the transition, 35 and
    // 36 re-post their events, 37 and 31 reshow the level banner as phase 31, 41 reshows the
    // penalty banner, 17 restarts and 42 resumes play.
    if(gameType==4) setSubMode(subMode);
    if(phaseCount==33) startTransition();
    if(phaseCount==35) screen.postEvent(117,0,null);
    if(phaseCount==36) screen.postEvent(119,featureIds[world][level],null);
    if(phaseCount==37||phaseCount==31) {
      setMessage(0); phaseCount = 31;
    }
    if(phaseCount==41) setMessage(5);
    if(phaseCount==17) startRestart();
    if(phaseCount==42) beginResume();
  }
  
  /**
   * Hands out pieces in array order, one per call, advancing pieceCursor.
   */
  public final Junction nextPiece() {
    Junction t = pieces[pieceCursor];
    pieceCursor++;
    return t;
  }
  
  /**
   * Maps kind to a frame of the three panel sheets. Kinds above 5 shift down by two, so kind 6
   * uses frame 4 and kind 7 frame 5.
   */
  private void setFrames(int i) {
    if(i>5) i-=2;
    sheet(134).setFrame(0+i); sheet(137).setFrame(0+i);
    sheet(135).setFrame(0+i);
  }
  
  /**
   * gameType 0 and 4 index primaryValues by level directly, gameType 1 uses level-1, and other
   * types clamp to index 7, e.g. level 12 reads index 7. slotSizeFor mirrors this for the number
   * of slot values.
   */
  private int pieceCountFor(int level) {
    if(gameType==0||gameType==4) return primaryValues[world][level];
    if(gameType==1) return slotCounts[world][level-1];
    int index = level-1;
    if(index>=8) index = 7;
    return slotCounts[world][index];
  }
  
  private int slotSizeFor(int level) {
    if(gameType==0||gameType==4) return secondaryValues[world][level];
    if(gameType==1) return slotSizes[world][level-1];
    int index = level-1;
    if(index>=8) index = 7;
    return slotSizes[world][index];
  }
  
  /**
   * Returns to phase 1 with stateTime -2, so the next phase-4 check scans for matches; it restarts
   * both the tick clock and the board clock at nowTime.
   */
  public final void resetTimers() {
    phaseCount = 1; stateTime = -2; lastTickTime = nowTime; lastMoveTime = -1;
    board.startTime = nowTime;
  }
  
  /**
   * Builds a fresh piece set for the current level and chooses the entry phase by gameType. The
   * special slots and group tables are reset, and both boards' sprites and pending moves are
   * cleared first.
   */
  public final void restartLevel() {
    if(GameScreen.game.tutorialOn&&Game2.timeStamp==0) Game2.timeStamp = screen.elapsedMillis;
    setFrames(kind);
    board.resetSprites();
    if(board2!=null) board2.resetSprites();
    justLoaded = true; hintActive = false;
    busy = false; placedCount = 0;
    bestBonus = 0; pulseActive = false;
    flashActive = false; board.resetPending();
    if(board2!=null) board2.resetPending();
    // gameType 2 sizes by world from pieceCounts, every other type by level through pieceCountFor.
    int total = gameType==2?pieceCounts[world]:pieceCountFor(level);
    pieces = new Junction[total];
    groupMembers = new Junction[6][total*2];
    groupCount = 0; matchCount = 0;
    for(int i=0; i < 4; i++) {
      slotPieces[i] = -1;
      cooldownStart[i] = -1;
    }
    for(int i=0; i < total; i++) {
      pieces[i] = new Junction(this);
      if(gameType==2) {
        // Pieces are spread evenly over the groups, e.g. 12 pieces and 3 groups put pieces 0-3 in
        // group 0, 4-7 in group 1 and 8-11 in group 2; pieces with no free sprite stay unattached.
        int group = i/(total/groupCounts[world]);
        Sprite t;
        if((t = board.pickSprite(group))!=null) {
          pieces[i].attachTo(t,0,group);
          pieces[i].setAnim(3,-1);
          busy = true;
          t.attach(pieces[i]);
        }
      } else pieces[i].state = 2;
    }
    if(gameType==0) {
      // First play of gameType 0 goes through phase 37 and posts a hint event once, persisting
      // hasHint. Later plays reset the goal state, fill the time bar and show the level banner
      // (phase 31).
      if(!screen.hasHint) {
        phaseCount = 37;
        screen.postEvent(121,0,null);
        screen.hasHint = true;
        screen.saveToStore(GameScreen.game.getStatusText());
      } else {
        goalMet = false; advancePending = false; solvedFlag = false;
        timeLeft = 1000; phaseCount = 31;
        setMessage(0);
      }
      needsRefresh = true;
    } else if(gameType==4) startBonusPhase();
    else if(gameType!=2) {
      // gameType 1 and 3 fill the board at once and start in phase 2. The first game of each type
      // detours through phase 42 and an event, persisting the flag so this happens once.
      fillSpread();
      timeLeft = 1000; stateTime = screen.elapsedMillis;
      phaseCount = 2; needsRefresh = true;
      if(gameType==1&&!screen.musicOn) {
        phaseCount = 42; screen.musicOn = true;
        screen.saveToStore(GameScreen.game.getStatusText());
        screen.postEvent(130,0,null);
      }
      if(gameType==3&&!screen.adFree) {
        phaseCount = 42; screen.adFree = true;
        screen.saveToStore(GameScreen.game.getStatusText());
        screen.postEvent(131,0,null);
      }
    } else {
      while(!tryPlace(true,false)) ;
      phaseCount = 18; board.jumpToCoord(-1);
      stateTime = screen.elapsedMillis; elapsedTime = 0;
      needsRefresh = true;
    }
    dirty = true; moveRequested = false; comboStartTime = -1;
    autoActive = false; autoPending = false; autoLimit = 0;
    lastInputTime = screen.elapsedMillis;
  }
  
  /**
   * Builds cumulative equal shares of the piece count per slot value, e.g. 12 pieces and 4 values
   * give 3, 6, 9, 12, and passes them to assignNewPieces for a full fill.
   */
  private void fillSpread() {
    int[] offsets = new int[slotSizeFor(level)];
    for(int i=0; i < offsets.length; i++) {
      offsets[i] = pieceCountFor(level)/slotSizeFor(level);
      if(i>0) offsets[i]+= offsets[i-1];
    }
    assignNewPieces(offsets);
    matchCount = 0;
  }
  
  private void resetPendingState() {
    needsRefresh = true; phaseCount = 2; stateTime = -2;
  }
  
  /**
   * Only slot 0 forwards its delta, which is handled as a key code.
   */
  public final void onBoardCleared(int slot, int delta) {
    switch(slot) {
       case 0 :
        handleKey(delta);
        break;
       default :
        break;
    }
  }
  
  /**
   * Phases 1 to 4 are active play: the idle hint, the time drain and the settle delay apply only
   * there.
   */
  private boolean hasLock() {
    if(phaseCount==1||phaseCount==2||phaseCount==3||phaseCount==4) return true;
    return false;
  }
  
  public final void updateGame() {
    // after 4 s without input, start the idle hint wave over the pieces
    if(!autoActive&&(nowTime-lastInputTime)>4000) {
      if(hasLock()) {
        autoActive = true;
        autoStep = 0;
      } else {
        lastInputTime = nowTime;
        autoActive = false;
      }
    }
    // Score and bonus popups expire one second after they were added.
    for(int i=0; i < popupCount; i++) {
      switch(popupKinds[i]) {
         case 1 :
         case 2 :
          if((nowTime-popupTimes[i])>1000) removePopup(i);
          break;
         default :
          break;
      }
    }
    // Each call moves the hint wave to the next larger diagonal x+y among pieces on the board and
    // animates the plain pieces (kind 0 or 101) on it. 10000 is the sentinel for no larger
    // diagonal, which ends the wave and restarts the idle timer.
    if(autoActive) {
      int next = 10000;
      for(int i=0; i < pieces.length; i++) {
        int v;
        if(pieces[i].state!=2&&(v = pieces[i].posX()+pieces[i].posY())>autoStep&&v<next) next = v;
      }
      autoStep = next;
      if(autoStep==10000) {
        autoActive = false; autoStep = 0;
        lastInputTime = nowTime;
      } else {
        for(int i=0; i < pieces.length; i++) {
          int v;
          if(pieces[i].state!=2&&(v = pieces[i].posX()+pieces[i].posY())==autoStep&&(pieces[i].kind==0||pieces[i].kind==101)) pieces[i].setAnim(1,0);
        }
      }
    }
    // Same stepping as the hint wave, but over visible, occupied sprites of both boards, lighting
    // each reached sprite with setMode(1).
    if(autoPending) {
      int next = 10000;
      Sprite[] active = board.sprites;
      for(int i=0; i < active.length; i++) {
        int v;
        if(active[i].kind!=-1&&active[i].kind!=-2&& board.isSpriteVisible(active[i])&&(v = active[i].getX(false)+active[i].getY(false))>autoLimit&&v<next) next = v;
      }
      if(board2!=null) {
        Sprite[] active2 = board2.sprites;
        for(int i=0; i < active2.length; i++) {
          int v;
          if(active2[i].kind!=-1&&active2[i].kind!=-2&& board2.isSpriteVisible(active2[i])&&(v = active2[i].getX(false)+active2[i].getY(false))>autoLimit&&v<next) next = v;
        }
      }
      autoLimit = next;
      if(autoLimit==10000) {
        autoPending = false; autoLimit = 0;
      } else {
        Sprite[] current = board.sprites;
        for(int i=0; i < current.length; i++) {
          int v;
          if(current[i].kind!=-1&&current[i].kind!=-2&& board.isSpriteVisible(current[i])&&(v = current[i].getX(false)+current[i].getY(false))==autoLimit) current[i].setMode(1);
        }
        if(board2!=null) {
          Sprite[] current2 = board2.sprites;
          for(int i=0; i < current2.length; i++) {
            int v;
            if(current2[i].kind!=-1&&current2[i].kind!=-2&& board2.isSpriteVisible(current2[i])&&(v = current2[i].getX(false)+current2[i].getY(false))==autoLimit) current2[i].setMode(1);
          }
        }
      }
    }
    boolean moving = false;
    for(int i=0; i < pieces.length; i++) {
      if(pieces[i].isMoving(false)) {
        moving = true;
      }
    }
    // The held kind-4 special releases its sprite at step 3 of its drop animation (anim 7).
    if(slotPieces[2]!=-1) {
      int held = slotPieces[2];
      if(pieces[held].anim==7&&pieces[held].animStep==3) pieces[held].sprite.release();
    }
    if(pulseActive) stepPulse();
    if(flashActive) stepFlash();
    // busy is recomputed every frame from movement and the pulse; a chain timer is dropped once
    // nothing moves.
    busy = moving||pulseActive;
    if(!busy&&comboStartTime!=-1) comboStartTime = -1;
    Sprite[] drawList = board.sprites;
    for(int i=0; i < drawList.length; i++) drawList[i].tick();
    if(board2!=null) {
      Sprite[] drawList2 = board2.sprites;
      for(int i=0; i < drawList2.length; i++) drawList2[i].tick();
    }
  }
  
  /**
   * Advances the phase machine one step. Timer bookkeeping and the timeout check come first.
   * Exclusive phases (fades, banners, transitions) return early, and the play phases 1 to 4 and 19
   * are dispatched at the end unless busy or a flash holds them.
   */
  public final void updateState() {
    nowTime = screen.elapsedMillis;
    // needsRefresh re-bases every clock at nowTime, so time spent loading or in banners is not
    // counted.
    if(needsRefresh) {
      stateTime = nowTime; lastTickTime = nowTime;
      lastMoveTime = -1; board.startTime = nowTime;
      needsRefresh = false;
    }
    if(gameType==2) {
      // The gameType 2 timer stops in the waiting and win phases 18, 19, 22 and 23.
      if(phaseCount!=18&&phaseCount!=19&&phaseCount!=22&&phaseCount!=23) elapsedTime+= nowTime-lastTickTime;
      lastTickTime = nowTime;
    }
    if(isTimedMode()&&hasLock()) checkTimeout();
    try {
    // Phase 28 waits one second, 30 raises fadeStep by 2 per update until 8, 29 waits another
    // second, and 32 refills the board with fillSpread and enters phase 2.
    if(phaseCount==28) {
      if((nowTime-stateTime)>1000) {
        fadeStep = 0; phaseCount = 30;
      }
      return;
    }
    if(phaseCount==30) {
      fadeStep+= 2;
      if(fadeStep>=8) {
        phaseCount = 29; stateTime = nowTime;
        // For kind 3 level 1, pack 11 is loaded right after the fade and the update ends there.
        if(kind==3&&level==1) {
          screen.loadPack(11,true);
          return;
        }
      }
      return;
    }
    if(phaseCount==29) {
      if((nowTime-stateTime)>1000) {
        fadeStep = 0; phaseCount = 32;
      }
      return;
    }
    if(phaseCount==31||phaseCount==41) {
      stepMessage(); return;
    }
    if(phaseCount==32) {
      returnToMenu();
      return;
    }
    if(phaseCount==33) stepTransition();
    if(phaseCount==34) stepIntro();
    // During play, a requested move keeps stateTime at -2. Otherwise the settle delay expiring
    // turns stateTime into -1, the signal for phase 4 to score.
    if(hasLock()) {
      int threshold = 500;
      if(gameType==4&&subMode==5) threshold = 800;
      if(moveRequested) { stateTime = -2; }
      else if(stateTime!=-2&&(nowTime-stateTime)>threshold) stateTime = -1;
    } else if(phaseCount==18) {
      // After one second in phase 18, the first play posts an event (persisting sfxOn), and so
      // does the first play of world 6 (persisting tutorialDone); both go to phase 17, otherwise
      // play proceeds in phase 19.
      if((nowTime-stateTime)>1000) {
        if(!screen.sfxOn&&levelActive) {
          screen.sfxOn = true;
          screen.saveToStore(GameScreen.game.getStatusText());
          screen.postEvent(125,0,null);
          phaseCount = 17;
        } else if(world==6&&!screen.tutorialDone&&levelActive) {
          screen.tutorialDone = true;
          screen.saveToStore(GameScreen.game.getStatusText());
          screen.postEvent(126,0,null);
          phaseCount = 17;
        } else {
          stateTime = -2; phaseCount = 19;
        }
      }
    } else if(phaseCount==22) {
      if((nowTime-stateTime)>1000) {
        setMessage(6); phaseCount = 23;
      }
      return;
    } else if(phaseCount==20||phaseCount==23) stepMessage();
    if(phaseCount==24) {
      stepMessage();
      return;
    }
    // Nothing below runs while pieces move, the pulse runs or a flash shows, so scoring never
    // overlaps animations.
    if(busy||flashActive) {
      return;
    }
    // The feature announcement requested by assignNewPieces takes over as phase 36 once the board
    // is still.
    if(flashRequested) {
      flashRequested = false;
      phaseCount = 36;
      screen.postEvent(119,featureIds[world][level],null);
      return;
    }
    // gameType 4 lets updateSubMode consume the frame until a scoring pass has set subReady.
    if(gameType==4&&!subReady&&updateSubMode()) return;
    switch(phaseCount) {
       case 1 :
        pauseReels(); return;
       case 2 :
        lastInputTime = nowTime; autoActive = false;
        // tryPlace(false,false) returns true once no piece is moving or newly attached, so phase 4
        // is entered only on a settled board.
        if(tryPlace(false,false)) {
          if(gameType==4&&subReady) {
            updateSubMode();
            return;
          }
          // In sub-mode 5 each settled replay turn advances subStep and hands back to
          // updateSubMode, up to five steps.
          if(gameType==4&&subMode==5&&subActive&&subStep<5) {
            subStep++;
            updateSubMode();
            return;
          }
          phaseCount = 4;
          if(moveRequested) { stateTime = -2; return; }
        }
        return;
       case 3 :
        lastInputTime = nowTime; autoActive = false;
        tryPlace(false,false); pauseReels(); keyPressed = false;
        return;
       case 4 :
        lastInputTime = nowTime; autoActive = false;
        // gameType 2 checks the win after each settle; otherwise it returns to idle phase 1.
        if(gameType==2) {
          if(checkWin()) return;
          phaseCount = 1; return;
        }
        if(gameType==0&&goalReachedCheck()) {
          advance(); return;
        }
        if(gameType==1&&targetReached()) {
          advance(); return;
        }
        if(gameType==3&&wordsReached()) {
          advance(); return;
        }
        // With stateTime -2 the board was just settled. A chain that found nothing new, or a
        // requested move, rescores on a match and otherwise refills (fillRemaining after the goal,
        // fillFromCounts before). Any other result restarts the settle delay.
        if(stateTime==-2) {
          boolean matched = collectMatches(true);
          // Reads as (retryFlag and not matched) or moveRequested.
          if(retryFlag&&!matched||moveRequested) {
            if(matched) {
              retryFlag = scoreGroups();
              if(!retryFlag) moveRequested = false;
            } else if(gameType==0&&goalMet) {
              fillRemaining(); moveRequested = false;
            } else {
              fillFromCounts(); moveRequested = false;
            }
            phaseCount = 2; return;
          }
          stateTime = nowTime; moveRequested = false; phaseCount = 2;
          return;
        }
        // A board move made by the player drops back to idle and schedules a fresh match scan.
        if(keyPressed) {
          if(lastMoveTime!=-1) lastMoveTime = -1;
          phaseCount = 1; lastInputTime = nowTime;
          stateTime = -2; keyPressed = false;
          return;
        }
        // The settle delay expired: score the groups. Clears keep the chain going (sub-mode 4
        // before four clears replays via sub-mode 10), while no clears end the move, replaying
        // sub-modes 1, 2 and 4.
        if(stateTime==-1) {
          stateTime = -2;
          if(retryFlag = scoreGroups()) {
            if(gameType==4) {
              if(subMode==4&&placedCount<4) setSubMode(10);
              else subReady = true;
            } else moveRequested = true;
            phaseCount = 2; return;
          }
          if(gameType==4) {
            if(subMode==1||subMode==4||subMode==2) setSubMode(10);
          } else {
            moveRequested = false;
            if(lastMoveTime!=-1) lastMoveTime = -1;
            phaseCount = 1;
          }
        }
        return;
       // Phase 19 exchanges the slot values of two random pieces every update.
       case 19 :
        lastInputTime = nowTime; pauseReels(); swapPieces();
        return;
       default :
        return;
    }
    } catch(Exception e) {
      e.printStackTrace();
    }
  }
  
  /**
   * Calls update(true) on each board that exists.
   */
  private void pauseReels() {
    if(board!=null) board.update(true);
    if(board2!=null) board2.update(true);
  }
  
  /**
   * Exchanges the slot values of two random pieces among the first pieceCounts[world]; picking the
   * same index twice leaves the board unchanged.
   */
  private void swapPieces() {
    int total = pieceCounts[world];
    int first = GameScreen.randomInt(total);
    int second = GameScreen.randomInt(total);
    int tmp = pieces[first].slot;
    pieces[first].slot = pieces[second].slot;
    pieces[second].slot = tmp;
  }
  
  /**
   * Handles a board rotation of phase sectors. Each sprite's sector is wrapped by
   * board.phaseCount, e.g. 8 sectors, sector 6 plus 3 gives 1. With stateIndex non-zero it only
   * flags kind 1/2 sprites landing in sector 2 that match the direction. Otherwise a kind 4 sprite
   * landing in sector 1, or any kind 5 sprite, marks the first such piece doneFlag, starts
   * spinActive and moves the kind 1/2 sprites in sector 1.
   */
  public final void moveSlotMatch(int frame, int phase, int stateIndex, int direction) {
    if(stateIndex!=0) {
      for(int i=0; i < pieces.length; i++) {
        int sector = pieces[i].sprite.position;
        int kind = pieces[i].sprite.kind;
        int newSector = sector+phase;
        if(newSector>=board.phaseCount) newSector-= board.phaseCount;
        if(newSector==2) {
          if((direction==2&&kind==2)||(direction==1&&kind==1)) pieces[i].spinFlag = true;
          else pieces[i].spinFlag = false;
        }
      }
      return;
    }
    int found = 0;
    for(int i=0; i < pieces.length; i++) {
      int sector = pieces[i].sprite.position;
      int kind;
      if((kind = pieces[i].sprite.kind)==4) {
        int newSector = sector+phase;
        if(newSector>=board.phaseCount) newSector-= board.phaseCount;
        if(newSector==1) { found = 1; pieces[i].doneFlag = true;
          spinActive = true; break; 
        }
      } else if(kind==5) { found = 1; pieces[i].doneFlag = true; 
        spinActive = true; break; 
      }
    }
    if(found!=0) {
      for(int i=0; i < pieces.length; i++) {
        int sector = pieces[i].sprite.position;
        int kind = pieces[i].sprite.kind;
        int newSector = sector+phase;
        if(newSector>=board.phaseCount) newSector-= board.phaseCount;
        if(newSector==1) {
          if((direction==2&&kind==2)||(direction==1&&kind==1)) pieces[i].sprite.moveFrom(frame,phase,stateIndex);
          if((direction==2&&kind==1)||(direction==1&&kind==2)) pieces[i].sprite.moveTo(frame,phase,stateIndex);
        }
      }
    }
  }
  
  /**
   * One placement pass. Pieces are bubble-sorted by sprite Y, largest first, comparing only pairs
   * where both are on the board, then visited in that order. Each looks for a target sprite,
   * moving pieces step, and pending targets are committed. With ok set, found targets only rewrite
   * slot values (2 to -1, 3 to 0) without moving anything. Returns true only when nothing moved or
   * attached.
   */
  public final boolean tryPlace(boolean blocked, boolean ok) {
    boolean all = true;
    int[] order = new int[pieces.length];
    for (int index = 0; index < pieces.length; index++) order[index] = index;
    for(int i=0; i < order.length-1; i++) {
      for(int j=0; j < (order.length-1-i); j++) {
        if(pieces[order[j]].state!=2&&pieces[order[j+1]].state!=2&&pieces[order[j]].sprite.getY(true)<pieces[order[j+1]].sprite.getY(true)) {
          int t = order[j]; order[j] = order[j+1];
          order[j+1] = t;
        }
      }
    }
    for(int i=0; i < pieces.length; i++) {
      int idx = order[i];
      // Pieces marked skipFlag wait out an active spin; the flag clears on the first pass after
      // it.
      if(pieces[idx].skipFlag) {
        if(spinActive) continue;
        pieces[idx].skipFlag = false;
      }
      Junction item;
      if((item = pieces[idx]).state!=2&&item.phase==0) {
        if((item.target = item.sprite.findTarget())!=null) {
          if(ok) {
            if(item.target.slot==2) item.flipped = true;
            else if(item.target.slot==3) item.flipped = false;
            item.phase = 2;
          } else { item.flipped = false; item.phase = 2; }
        } else {
          item.flipped = false;
          if(ok) item.phase = 0;
        }
      }
      // In ok mode, or for pieces not in phase 1, nothing is stepped.
      if(ok||item.phase!=1) continue;
      // A step result of 0 reprocesses the same piece immediately through i--, so it can look for
      // its next target in this pass; a kind 2 piece that stops this way is flagged waiting.
      if(item.step(blocked)==0) {
        if(item.kind==2) item.waitingFlag = true;
        i--; continue;
      }
      all = false;
    }
    if(!ok) {
      boolean merged = false;
      for(int i=0; i < pieces.length; i++) {
        int idx = order[i];
        Junction item;
        // Phase 2 pieces move from their sprite to the target and continue in phase 1, which keeps
        // the result false for another pass.
        if((item = pieces[idx]).phase==2) {
          item.sprite.detach(item);
          item.target.attach(item);
          item.attachTo(item.target);
          all = false;
          item.phase = 1;
          merged = true;
        } else if(item.phase==0&&item.doneFlag) {
          item.doneFlag = false;
        }
      }
      // Each merge re-runs matching. During a chain the multiplier is restored afterwards, so
      // intermediate scans do not reset it.
      if(merged&&gameType!=2) { int combo = matchCount; collectMatches(false); if(retryFlag) matchCount = combo; }
      // A spin forces one more unsettled report before it ends.
      if(all&&spinActive) { spinActive = false; all = false; }
    } else {
      for(int i=0; i < pieces.length; i++) {
        int idx = order[i];
        Junction item;
        if((item = pieces[idx]).state!=2&&item.phase==2) {
          if(item.target!=null) {
            if(item.target.slot==2) item.target.slot = -1;
            else if(item.target.slot==3) item.target.slot = 0;
          }
          item.sprite.slot = 0;
          item.phase = 0;
        }
      }
    }
    return all;
  }
  
  /**
   * Rebuilds the group tables from the current board and returns whether any group formed. The
   * kind 8 special forms a group of its own when maxMatch is positive. Each kind 0 or 2 piece not
   * already grouped whose sprite counts at least three of its slot starts a type-0 group, with a
   * sound chosen by size.
   */
  private boolean collectMatches(boolean ok) {
    boolean changed = false;
    soundBlip = false;
    if(!retryFlag) matchCount = 0;
    groupCount = 0;
    maxGroupSize = 0;
    // Remembers the largest size from the previous pass before zeroing, for the sound test below.
    for(int i=0; i < 6; i++) {
      if(groupSizes[i]>maxGroupSize) maxGroupSize = groupSizes[i];
      groupSizes[i] = 0;
    }
    for(int i=0; i < pieces.length; i++) pieces[i].moved = false;
    for(int i=0; i < board.sprites.length; i++) board.sprites[i].visited = false;
    for(int i=0; i < pieces.length; i++) {
      if(pieces[i].state==2) continue;
      // With ok set, a waiting kind 4 special that can drop loses a rank and starts its drop
      // animation, which also starts the chain timer.
      if(ok&&pieces[i].kind==4&&pieces[i].waitingFlag&&pieces[i].anim!=7&&pieces[i].sprite.canDrop()) {
        pieces[i].rank--;
        pieces[i].setAnim(7,-1);
        if(comboStartTime==-1) comboStartTime = nowTime;
      }
      // Matched kind 1 pieces drop to state 3; if this scan does not mark them again, the check
      // after the loop returns them to state 0 with anim 6.
      if(pieces[i].kind==1&&pieces[i].state==1) pieces[i].state = 3;
    }
    int held;
    if((held = slotPieces[3])!=-1&&pieces[held].waitingFlag) {
      int flash;
      if((flash = pieces[held].sprite.maxMatch())>0) {
        addToGroup(pieces[held]); groupCount++; matchCount++;
        changed = true;
        if(soundBlip) {
          if(flash==0) GameScreen.playSound(200);
          else if((flash==1)) GameScreen.playSound(201);
          else if(flash>=2) GameScreen.playSound(202);
        }
        if(pieces[held].state!=1) {
          pieces[held].setAnim(5,0); pieces[held].state = 1;
        }
      } else if(pieces[held].state==1) {
        pieces[held].setAnim(6,0); pieces[held].state = 0;
      }
    }
    soundBlip = false;
    for(int i=0; i < pieces.length; i++) {
      int match;
      if(pieces[i].moved||pieces[i].state==2||!(pieces[i].kind==0||pieces[i].kind==2)||(match = pieces[i].sprite.countMatches(pieces[i].slot,true))<3) continue;
      matchCount++;
      int curr = groupSizes[groupCount];
      groupTypes[groupCount] = 0;
      groupCount++; changed = true;
      // A group plays its sound only when a new piece was marked (soundBlip) or it is larger than
      // any group of the previous pass; curr is the size of the group just filled.
      if(!soundBlip&&!(curr>maxGroupSize)) continue;
      if(curr==3) GameScreen.playSound(200);
      else if((curr==4)) GameScreen.playSound(201);
      else if(curr>=5) GameScreen.playSound(202);
    }
    int top;
    if((top = slotPieces[0])!=-1&&pieces[top].state==3) {
      pieces[top].state = 0; pieces[top].setAnim(6,0);
    }
    return changed;
  }
  
  /**
   * Adds every kind 0 piece of the given slot value that is on the board and not yet grouped to
   * the current group. Newly matched pieces start anim 5, enter state 1 and set soundBlip.
   */
  public final void matchGroup(int group) {
    for(int i=0; i < pieces.length; i++) {
      if(pieces[i].moved||pieces[i].kind!=0||pieces[i].slot!=group||pieces[i].state==2) continue;
      addToGroup(pieces[i]);
      if(pieces[i].state!=1) {
        soundBlip = true;
        pieces[i].setAnim(5,0); pieces[i].state = 1;
      }
      pieces[i].moved = true;
    }
  }
  
  /**
   * Appends to the current group unless already present; a row holds up to twice the piece count.
   */
  public final void addToGroup(Junction piece) {
    for(int i=0; i < groupSizes[groupCount]; i++) {
      if(groupMembers[groupCount][i]==piece) return;
    }
    groupMembers[groupCount][groupSizes[groupCount]] = piece;
    groupSizes[groupCount]++;
  }
  
  private boolean allSlotsFree() {
    boolean free = true;
    for(int i=0; i < 4; i++) {
      if(slotPieces[i]!=-1) {
        free = false; break;
      }
    }
    return free;
  }
  
  /**
   * Whether a special slot may spawn now. gameType 0 reads limits, where -1 disables the slot;
   * e.g. limit 20, freed at 35, placedCount 50 gives 15 < 20, so not yet. gameType 1 uses
   * cooldowns by level-1. gameType 3 adds 3 per level past index 7, e.g. level 11 needs
   * cooldowns[world][7]+9. Other types never spawn specials.
   */
  private boolean slotAvailable(int slot) {
    if(gameType==0) {
      if(!(limits[world][level][slot]==-1)&&( cooldownStart[slot]==-1|| (placedCount-cooldownStart[slot])>=limits[world][level][slot])) return true;
      return false;
    }
    if(gameType==1) {
      if(cooldownStart[slot]!=-1&&(placedCount-cooldownStart[slot])<cooldowns[world][level-1][slot]) return false;
      return true;
    }
    if(gameType==3) {
      int cd = level-1;
      int needed = 0;
      if(cd<8) needed = cooldowns[world][cd][slot];
      else needed = cooldowns[world][7][slot]+3*((cd-8)+1);
      if(cooldownStart[slot]!=-1&&(placedCount-cooldownStart[slot])<needed) return false;
      return true;
    }
    return false;
  }
  
  /**
   * Places every free piece on a random sprite. It samples 1 to 3 distinct slot values, by how
   * many pieces are free, to keep fills varied, and allows at most one special per fill and only
   * when no special is on the board. A placement that would make an instant match is retried; from
   * the tenth attempt forceMatch allows any value and accepts matches.
   */
  private void assignNewPieces(int[] weights) {
    int bonusUsed = 0;
    int freeCount = 0;
    for(int i=0; i < pieces.length; i++) {
      if(pieces[i].state==2) freeCount++;
    }
    int pickCount = slotSizeFor(level);
    int sampleSize = 1;
    // E.g. pickCount 5 and 8 free pieces give 3 values; 5 free give 2; with pickCount 2 or less at
    // least 2 are drawn, capped at pickCount so the distinct draw below can finish.
    if(pickCount<=2) sampleSize = 2;
    if(freeCount>=4&&freeCount<=6) sampleSize = 2;
    else if(freeCount>=7) sampleSize = 3;
    if(sampleSize>pickCount) sampleSize = pickCount;
    // distinct slot values the new pieces are drawn from
    int[] picks = new int[sampleSize];
    for(int i=0; i < sampleSize; i++) {
      while(true) {
        boolean dup = false;
        picks[i] = GameScreen.randomInt(pickCount);
        for(int j=0; j<i; j++) {
          if(picks[i]==picks[j]) { dup = true; break; }
        }
        if(!dup) break;
      }
    }
    for(int i=0; i < pieces.length; i++) {
      if(pieces[i].state!=2) continue;
      int attempts = 0;
      boolean forceMatch = false;
      int slot;
      Sprite target;
      int kind;
      do {
        attempts++;
        if(attempts>=10) forceMatch = true;
        target = board.pickRandomSprite();
        slot = 0; kind = 0;
        int mask = 15;
        if(gameType==0) {mask = slotMasks[world][difficultyIndex()];}
        int[] options = new int[4]; int count = 0;
        // Special choices are gated by the level mask (bits 1, 2, 4, 8 for slots 0 to 3) and each
        // slot's cooldown.
        if(mask!=0&&bonusUsed==0&&allSlotsFree()) {
          if((mask&1)!=0&&slotAvailable(0)) { options[0] = 1; count++; }
          if((mask&2)!=0&&slotAvailable(1)) { options[count] = 2; count++; }
          if((mask&4)!=0&&slotAvailable(2)) { options[count] = 4; count++; }
          if((mask&8)!=0&&slotAvailable(3)) { options[count] = 8; count++; }
        }
        if(count!=0&&GameScreen.randomInt(100)<100) {
          int choice = options[GameScreen.randomInt(count)];
          // Kind 1 uses slot -1 and kind 8 uses slot -2, values no ordinary match uses; kinds 2
          // and 4 take a normal slot value.
          if(choice==1) { slot = -1; kind = 1; }
          else if(choice==2) {
            if(forceMatch) slot = GameScreen.randomInt(pickCount);
            else slot = picks[GameScreen.randomInt(picks.length)];
            kind = 2;
          } else if(choice==8) { slot = -2; kind = 8; }
          else if(choice==4) {
            if(forceMatch) slot = GameScreen.randomInt(pickCount);
            else slot = picks[GameScreen.randomInt(picks.length)];
            kind = 4;
          }
        } else {
          if(forceMatch) slot = GameScreen.randomInt(pickCount);
          else slot = picks[GameScreen.randomInt(picks.length)];
          kind = 0;
        }
      } while(!(tryAssign(target,pieces[i],slot,kind,forceMatch)));
      if(kind!=0) {
        bonusUsed = 1;
        // The first special of this level whose bit equals 1<<featureIds, e.g. feature 2 and kind
        // 4, requests the announcement.
        if(gameType==0&&featureIds[world][level]>-1&&!hintActive&&kind==( 1<<featureIds[world][level])) {
          hintActive = true;
          flashRequested = true;
        }
        // The special's index is remembered per kind; a kind 4 special starts at rank 3, which its
        // drops count down.
        if(kind==2) {slotPieces[1] = i; pieces[i].waitingFlag = false;}
        else if(kind==4) {slotPieces[2] = i; pieces[i].rank = 3; pieces[i].waitingFlag = false;}
        else if(kind==1) {slotPieces[0] = i;}
        else if(kind==8) {slotPieces[3] = i; pieces[i].waitingFlag = false;}
      }
    }
  }
  
  /**
   * Tentatively attaches the piece with the given value and counts matches from clean
   * moved/visited flags. A count of three or more is rejected unless forced. An accepted piece
   * goes on the board in state 0 with its placement animation, which marks the game busy.
   */
  private boolean tryAssign(Sprite sprite, Junction piece, int slot, int kind, boolean force) {
    for(int i=0; i < pieces.length; i++) pieces[i].moved = false;
    for(int i=0; i < board.sprites.length; i++) board.sprites[i].visited = false;
    piece.slot = slot; piece.kind = kind;
    sprite.attach(piece);
    int count = sprite.countMatches(slot,false);
    if(!(!force&&count>=3)) {
      piece.sprite = sprite; piece.state = 0;
      piece.waitingFlag = false; piece.setAnim(3,-1);
      busy = true;
      return true;
    } else { sprite.detach(piece); return false; }
  }
  
  /**
   * Scores and removes the groups of the last scan. Points depend on group type and size, and in
   * timed modes and gameType 3 they are multiplied by matchCount, added to score and shown as a
   * popup at the group centre. It then applies whole-pass bonuses, updates placedCount and the
   * cooldowns, and adds time. Returns whether any piece was handled.
   */
  private boolean scoreGroups() {
    boolean result = false;
    int points = 0;
    int gained = 0;
    int cleared = 0;
    int last = -1;
    int total = 0;
    for(int i=0; i < groupCount; i++) total+= groupSizes[i];
    // Burst removal applies only after the goal is met and once no piece is left in state 0.
    boolean burst = goalMet;
    for(int i=0; i < pieces.length; i++) {
      if(pieces[i].state==0) { burst = false; break; }
    }
    int delay = 0;
    for(int i=0; i < groupCount; i++) {
      int sz = groupSizes[i];
      cleared+= groupSizes[i];
      if(groupTypes[i]==0) {
        // Type 0 gives 10 x size x sumTo(size), times level in gameType 1 and 3. E.g. a group of 4
        // in gameType 0 is 40 x sumTo(4). Types 1 and 2 give 50 per piece, times level in 1 and 3.
        if(gameType==1||gameType==3) points = 10*level*groupSizes[i]*GameScreen.sumTo(groupSizes[i]);
        else points = 10*groupSizes[i]*GameScreen.sumTo(groupSizes[i]);
      } else if(groupTypes[i]==2) {
        if(gameType==1||gameType==3) points = 50*level*groupSizes[i];
        else points = 50*groupSizes[i];
      } else if(groupTypes[i]==1) {
        if(gameType==1||gameType==3) points = 50*level*groupSizes[i];
        else points = 50*groupSizes[i];
      }
      // Small passes sort each group left to right, so the staggered removal delays run across the
      // screen.
      if(total<9) {
        for(int j=0; j < sz; j++) {
          for(int k=0; k<(sz-1-j); k++) {
            if(groupMembers[i][k].posX()>groupMembers[i][k+1].posX()) {
              Junction swap = groupMembers[i][k];
              groupMembers[i][k] = groupMembers[i][k+1];
              groupMembers[i][k+1] = swap;
            }
          }
        }
      }
      if(isTimedMode()||gameType==3) {
        int minX = 1000;
        int maxX = -1000;
        int minY = 1000;
        int maxY = -1000;
        int slot = -1;
        for(int j=0; j < groupSizes[i]; j++) {
          int px = groupMembers[i][j].posX();
          int py = groupMembers[i][j].posY();
          if(!(groupMembers[i][j].slot==-1)&&!(groupMembers[i][j].slot==-2)) slot = groupMembers[i][j].slot;
          if(px < minX) minX = px;
          if(px > maxX) maxX = px;
          if(py < minY) minY = py;
          if(py > maxY) maxY = py;
        }
        if(matchCount==1) addPopup(1,minX+((maxX-minX)>>1),minY+((maxY-minY)>>1),slot,""+points);
        else addPopup(1,minX+((maxX-minX)>>1),minY+((maxY-minY)>>1),slot,""+points+"x"+matchCount);
        score+= points*matchCount;
        gained+= points*matchCount;
      }
      for(int j=0; j < sz; j++) {
        if(groupMembers[i][j].kind!=0) {
          switch(groupMembers[i][j].kind) {
             case 1 : last = 0; break;
             // A kind 2 member triggers the pulse at the special's position; that piece stays on
             // the board until stepPulse scores it.
             case 2 : last = 1;
              startPulse(pieces[slotPieces[1]].posX(),pieces[slotPieces[1]].posY());
              GameScreen.playSound(204);
              break;
             case 4 : last = 2; break;
             case 8 : last = 3; break;
             default : break;
          }
        }
        if(groupMembers[i][j].kind!=2) {
          groupMembers[i][j].state = 2;
          // The removal animation follows the pass size: the burst variant with a flash after the
          // goal, otherwise shorter delay steps for bigger passes. delay offsets later groups so
          // they follow earlier ones.
          if(burst) {
            requestFlash();
            groupMembers[i][j].setAnim(12,-2-(j)*2-(delay)*2);
          } else if(total<=3) groupMembers[i][j].setAnim(4,-1-(j));
          else if(total>=4&&total<=5) groupMembers[i][j].setAnim(9,-1-(j)*2);
          else if(total>=6&&total<=8) groupMembers[i][j].setAnim(10,-1-(j)*2);
          else if(total>=9) groupMembers[i][j].setAnim(11,-1-(j)/2*2);
          groupMembers[i][j].sprite.detach(groupMembers[i][j]);
        }
        result = true; busy = true;
      }
      GameScreen.playSound(203);
      delay+= groupSizes[i];
    }
    if(cleared>0&&gameType!=4) {
      // Only one pass bonus applies: three or more groups give +2000, clearing as many pieces as
      // the level holds gives +1500 (at least 9) or +500, and a single group of six or more gives
      // +1000.
      if(groupCount>=3) {
        addPopup(2,centerX,centerY,0,""+text(108)+" +"+2000);
        score+= 2000;
      } else if(cleared==pieceCountFor(level)) {
        if(cleared>=9) { addPopup(2,centerX,centerY,0,""+text(109)+" +"+1500); score+= 1500; }
        else { addPopup(2,centerX,centerY,0,""+text(109)+" +"+500); score+= 500; }
      } else if((groupCount==1)&&(cleared>=6)) {
        addPopup(2,centerX,centerY,0,""+text(107)+" +"+1000); score+= 1000;
      }
      if(comboStartTime==-1) comboStartTime = nowTime;
    }
    placedCount+= cleared;
    // The last special removed frees its slot and starts its cooldown; slot 1 is freed by
    // stepPulse instead.
    if(last!=-1&&last!=1) { slotPieces[last] = -1; cooldownStart[last] = placedCount; }
    if(isTimedMode()&&cleared>0) {
      redrawBar = true;
      // Each cleared piece adds 40 time, capped at a full bar, e.g. timeLeft 900 with 5 cleared
      // gives 200, cut to 100.
      bonusAmount = cleared*4*10;
      if((timeLeft+bonusAmount)>1000) bonusAmount = 1000-timeLeft;
      bonusFrame = 0; bonusStartTime = nowTime;
      timeLeft+= bonusAmount;
    }
    if(gameType==3&&gained>0) {
      if(bestBonus<gained) bestBonus = gained;
      if(screen.levelStars[world]<gained) screen.levelStars[world] = gained;
    }
    return result;
  }
  
  /**
   * Level 0, 1 or 2 map to themselves and higher levels to 2; gameType 2 always uses 0.
   */
  public final int difficultyIndex() {
    if(gameType==2) return 0;
    if(level<=2) return level;
    return 2;
  }
  
  /**
   * Refills after a chain with weights favouring scarce values. Each value starts at 1 plus its
   * count on the board, and the weight is max minus that plus 1, made cumulative. E.g. counts 3,
   * 1, 2 with max 3 give 1, 3, 2 and then 1, 4, 6.
   */
  private void fillFromCounts() {
    retryFlag = false;
    matchCount = 0;
    int[] next = new int[slotSizeFor(level)];
    for(int i=0; i < next.length; i++) next[i] = 1;
    int max = 1;
    for(int i=0; i < pieces.length; i++) {
      if(pieces[i].state!=2&&pieces[i].slot>=0) {
        next[pieces[i].slot]++;
        if(next[pieces[i].slot]>max) max = next[pieces[i].slot];
      }
    }
    for(int i=0; i<next.length; i++) {
      next[i] = max-next[i]+1;
      if(i>0) next[i]+= next[i-1];
    }
    assignNewPieces(next);
  }
  
  /**
   * After the goal is met, adds only the pieces needed to complete triples of values already on
   * the board, so the board can empty. E.g. counts 2, 0, 1 give a shortage of 1+2 = 3. Free pieces
   * not needed are hidden with anim -1.
   */
  private void fillRemaining() {
    retryFlag = false;
    matchCount = 0;
    int[] counts = new int[slotSizeFor(level)];
    for(int i=0; i < counts.length; i++) counts[i] = 0;
    int freeCount = 0;
    for(int i=0; i < pieces.length; i++) {
      if(pieces[i].state!=2) {
        if(pieces[i].slot>=0) counts[pieces[i].slot]++;
      } else freeCount++;
    }
    int shortage = 0;
    for(int i=0; i < counts.length; i++) {
      if(counts[i]==0||counts[i]>=3) continue;
      shortage+= 3-counts[i];
    }
    // With a kind 4 special held, only the first value other than its own is considered, and an
    // absent one is seeded as if two were present.
    if(slotPieces[2]!=-1) {
      int held = slotPieces[2];
      int heldSlot = pieces[held].slot;
      for(int i=0; i < counts.length; i++) {
        if(i==heldSlot) continue;
        if(counts[i]==0) { counts[i] = 2; shortage++; }
        break;
      }
    }
    // If kind 1 or kind 8 specials remain but nothing is short, a random value is seeded so two
    // more pieces are placed.
    if(shortage==0) {
      if(slotPieces[0]!=-1) {
        counts[GameScreen.randomInt(counts.length-1)] = 1;
        shortage = 2;
      }
      if(slotPieces[3]!=-1) {
        counts[GameScreen.randomInt(counts.length-1)] = 2;
        shortage = 2;
      }
    }
    // Nothing short and every piece free means the board is cleared, which lets goalReachedCheck
    // finish the level.
    if(shortage==0&&freeCount==pieceCountFor(level)) {
      solvedFlag = true; return;
    }
    for(int i=0; i < pieces.length; i++) {
      if(shortage<=0) {
        for(int j=i; j < pieces.length; j++) {
          if(pieces[j].state==2) pieces[j].anim = -1;
        }
        return;
      }
      if(pieces[i].state!=2) continue;
      boolean forceMatch = false;
      int attempts = 0;
      // Each needed piece goes to the first value still short, retrying random sprites; the tenth
      // attempt is forced and accepted.
      while(!forceMatch) {
        attempts++;
        if(attempts>=10) forceMatch = true;
        Sprite target = board.pickRandomSprite();
        int slot = 0;
        for(int j=0; j < counts.length; j++) {
          if(counts[j]==0||counts[j]>=3) continue;
          slot = j; break;
        }
        if(tryAssign(target,pieces[i],slot,0,forceMatch)) {
          shortage--;
          counts[slot]++;
          break;
        }
      }
    }
  }
  
  /**
   * Reuses the first free slot below popupCount, or appends; when all six slots are in use the
   * popup is dropped.
   */
  private static void addPopup(int kind, int x, int y, int value, String text) {
    int idx = 0;
    boolean reused = false;
    for(int i=0; i < popupCount; i++) {
      if(popupKinds[i]==0) { idx = i; reused = true; break; }
    }
    if(!reused) { if(popupCount==popupKinds.length) return; idx = popupCount; popupCount++; }
    popupKinds[idx] = kind;
    popupX[idx] = x; popupY[idx] = y;
    switch(kind) {
       case 1 :
        popupTexts[idx] = text; popupIds[idx] = value;
        popupTimes[idx] = nowTime; break;
       case 2 :
        popupTexts[idx] = text; popupIds[idx] = 0;
        popupTimes[idx] = nowTime; break;
       default :
        break;
    }
  }
  
  /**
   * Freeing the last used slot shrinks popupCount down to the highest slot still in use, or to 0.
   */
  private static void removePopup(int idx) {
    popupKinds[idx] = 0;
    if(idx>=(popupCount-1)) {
      boolean found = false;
      for(int i=popupCount-1; i>=0; i--) {
        if(!(popupKinds[i]==0)) { popupCount = i+1; found = true; break; }
      }
      if(!found) popupCount = 0;
    }
  }
  
  private void drawPopups(Graphics g) {
    for(int i=0; i < popupCount; i++) {
      switch(popupKinds[i]) {
         case 1 : {
          int x = popupX[i];
          // Popups drift upward with age, e.g. after 500 ms a score popup is 10 px above its start
          // and a bonus popup 20 px.
          int y = popupY[i]+(20*((int) (popupTimes[i]-nowTime))/1000);
          BitmapFont f = screen.getFont(183);
          f.selectPalette(1+popupIds[i]);
          f.drawString(g,popupTexts[i],x,y,3);
          break;
        }
         case 2 : {
          int x = popupX[i];
          int y = popupY[i]+(40*((int) (popupTimes[i]-nowTime))/1000);
          BitmapFont f = null;
          f = screen.getFont(1);
          f.selectPalette(3);
          f.drawString(g,popupTexts[i],x,y,3);
          break;
        }
         default :
          break;
      }
    }
  }
  
  /**
   * Starts gameType 4 in phase 40 at sub-mode 0, its opening banner.
   */
  private void startBonusPhase() {
    needsRefresh = true; dirty = true; moveRequested = false;
    subReady = false; busy = false; flashActive = false;
    autoActive = false; autoPending = false; autoLimit = 0;
    lastInputTime = screen.elapsedMillis;
    phaseCount = 40; showFrame = true; subActive = false;
    setSubMode(0);
  }
  
  /**
   * Called after the event posted by sub-modes 11, 12 and 13 is handled, to move on to sub-mode 1,
   * 2 or 5.
   */
  public final void stepSubMode() {
    switch(subMode) {
       case 11 : setSubMode(1); break;
       case 12 : setSubMode(2); break;
       case 13 : setSubMode(5); break;
       default : break;
    }
    dirty = true;
  }
  
  private void resetSubMode() {
    subActive = false; dirty = true;
    setSubMode(subMode);
  }
  
  /**
   * Enters a sub-mode. The exercise modes rebuild the board with a fixed set of pieces and wait in
   * phase 1. Mode 10 remembers the mode to replay. subMode is assigned last, so mode 10 can still
   * save the previous value.
   */
  private void setSubMode(int n) {
    keyPressed = false; subStep = 0;
    switch(n) {
       case 0 :
        setMessage(4); break;
       case 1 : {
        showFrame = true;
        board.reset(); board.resetSprites();
        blinkState = 0; blinkTime = nowTime;
        pieces = new Junction[3];
        pieces[0] = new Junction(this);
        Sprite s = board.getSprite(3);
        pieces[0].attachTo(s,0,0);
        pieces[0].setAnim(3,-1); s.attach(pieces[0]);
        pieces[1] = new Junction(this);
        s = board.getSprite(10);
        pieces[1].attachTo(s,0,0);
        pieces[1].setAnim(3,-1); s.attach(pieces[1]);
        pieces[2] = new Junction(this);
        s = board.getSprite(12);
        pieces[2].attachTo(s,0,0);
        pieces[2].setAnim(3,-1); s.attach(pieces[2]);
        phaseCount = 1; subReady = false; stateTime = -2;
        retryFlag = false; break;
      }
       case 2 : {
        showFrame = true;
        board.resetAlternate(); board.resetSprites();
        blinkState = 0; blinkTime = nowTime;
        pieces = new Junction[5];
        for(int i=0; i < 5; i++) {
          pieces[i] = new Junction(this);
          Sprite s = board.getSprite(initialSlots[i]);
          pieces[i].attachTo(s,0,initialRotations[i]);
          pieces[i].setAnim(3,-1); s.attach(pieces[i]);
        }
        phaseCount = 1; subReady = false; retryFlag = false;
        break;
      }
      case 4 : {
        showFrame = true; board.reset(); board.resetSprites();
        pieces = new Junction[8];
        for(int i=0; i < 8; i++) {
          pieces[i] = new Junction(this);
          Sprite s = board.getSprite(slots8[i]);
          pieces[i].attachTo(s,0,rotations8[i]);
          pieces[i].setAnim(3,-1); s.attach(pieces[i]);
        }
        placedCount = 0; phaseCount = 1; subReady = false;
        retryFlag = false; break;
      }
        case 5 : {
        board.reset(); board.resetSprites(); placedCount = 0;
        pieces = new Junction[4];
        for(int i=0; i < 4; i++) {
          pieces[i] = new Junction(this);
          Sprite s = board.getSprite(slots4[i]);
          pieces[i].attachTo(s,0,rotations4[i]);
          pieces[i].setAnim(3,-1); s.attach(pieces[i]);
        }
        phaseCount = 1; subReady = false; retryFlag = false;
        subActive = true; subTime = nowTime;
        break;
      }
       case 10 :
        subActive = true;
        savedSubMode = subMode; blinkTime = nowTime;
        blinkState = 0; break;
       case 11 : screen.postEvent(122,0,null); break;
       case 12 : screen.postEvent(122,1,null); break;
       case 13 : screen.postEvent(122,2,null); break;
       default : break;
    }
    subMode = n;
  }
  
  /**
   * Runs the current sub-mode and returns true when the caller should stop this update. While
   * subActive is set, an exercise replays its board turns on timers until a scoring pass sets
   * subReady, then resets to replay. Without it, subReady moves on to the next stage.
   */
  private boolean updateSubMode() {
    boolean result = false;
    switch(subMode) {
       case 0 :
        stepMessage();
        break;
       case 1 :
        if(subActive) {
          if(subStep==0) {
            if((nowTime-subTime)>1000) {
              board.movBack(); showFrame = false;
              subStep = 1; subTime = nowTime;
            }
          } else {
            if(subReady) resetSubMode();
          }
        } else {
          if(subReady) { setSubMode(12); result = true; }
        }
        // The arrow blink flips every 200 ms.
        if((nowTime-blinkTime)>200) { blinkState^= 1; blinkTime = nowTime; }
        return result;
       case 2 :
        if(subActive) {
          int interval = 500;
          if(subStep==0) interval = 1000;
          if(subStep<=1) {
            if((nowTime-subTime)>interval) {
              board.movForward(); subStep++;
              subTime = nowTime;
            }
          } else {
            if(subReady) resetSubMode();
          }
        } else {
          if(subReady) { setSubMode(4); result = true; }
        }
        if((nowTime-blinkTime)>200) {
          blinkState++;
          // The blink cycles through two states per arrow and restarts at the first arrow not yet
          // used, e.g. subStep 1 cycles 2 and 3.
          if(blinkState>=4) blinkState = (subStep<<1);
          blinkTime = nowTime;
        }
        return result;
      case 4 :
        if(subActive) {
          int interval = 500;
          if(subStep==0) interval = 1000;
          if(subStep<=2) {
            if((nowTime-subTime)>interval) {
              board.movBack(); subStep++;
              subTime = nowTime;
            }
          } else {
            if(subReady) resetSubMode();
          }
        } else {
          if(subReady) { setSubMode(13); result = true; }
        }
        if((nowTime-blinkTime)>200) {
          blinkState++;
          if(blinkState>=6) blinkState = (subStep<<1);
          blinkTime = nowTime;
        }
        return result;
      case 5 :
        if(subActive) {
          if(subReady) {
            subActive = false; dirty = true;
            // Sub-mode 5 finishes its replay by posting the completion event and parking in
            // sub-mode 6.
            screen.postEvent(113,0,new Integer(2));
            subMode = 6;
            break;
          }
          if((subStep%2==0)&&(nowTime-subTime)>1000) {
            board.movBack(); phaseCount = 1; subStep++;
          }
          return result;
        }
        if(subReady) {
          // Four clears complete sub-mode 5; fewer replay it through the blink of mode 10.
          if(placedCount==4) screen.postEvent(121,0,null);
          else setSubMode(10);
          result = true;
        }
        return result;
       case 10 :
        // Mode 10 blinks at 200 ms for 500 ms, then replays the saved mode with subActive set.
        if((nowTime-blinkTime)>500) { subActive = true;
          setSubMode(savedSubMode); subTime = nowTime; 
        } else blinkState = (int) (((nowTime-blinkTime)/200)%2);
        break;
       default :
        return result;
    }
    result = true;
    return result;
  }
  
  /**
   * Draws a 24 px red band at the bottom with one line of text; in sub-mode 10 the text blinks
   * with blinkState.
   */
  private void paintHeader(Graphics g) {
    g.setColor(0xc10000);
    g.fillRect(0,GameCanvas.screenHeight-24-0,GameCanvas.screenWidth, 24);
    if(subMode!=10||(blinkState%2)==0) {
      BitmapFont f = screen.getFont(1);
      f.selectPalette(3);
      f.drawString(g,text(89),GameCanvas.screenWidth>>1,GameCanvas.screenHeight-12-0,3);
    }
  }
  
  /**
   * Draws 33 px bands at top and bottom. In sub-mode 5 the bottom line is text followed by four 22
   * px icons, centred on their total width (text + 3 + 88).
   */
  private void paintFooter(Graphics g) {
    g.setColor(0x64bf);
    g.fillRect(0,0,GameCanvas.screenWidth,33);
    g.fillRect(0,GameCanvas.screenHeight-33-0,GameCanvas.screenWidth,33);
    BitmapFont f = screen.getFont(1);
    f.selectPalette(3);
    f.drawString(g,text(101),GameCanvas.screenWidth>>1,16,3);
    if(subMode==5) {
      int y = GameCanvas.screenHeight-16;
      String s = text(93);
      SpriteSheet ss;
      (ss = sheet(158)).setFrame(1);
      int x = (GameCanvas.screenWidth-(f.stringWidth(s)+3+88))>>1;
      f.drawString(g,s,x,y,6);
      x+=(f.stringWidth(s)+3);
      for(int i=0; i < 4; i++) {
        ss.drawClippedAnchored(g,x,y,88, 0,22,22,6);
        x+= 22;
      }
    } else f.drawString(g,text(102),GameCanvas.screenWidth>>1,GameCanvas.screenHeight-16,3);
  }
  
  /**
   * Draws the instruction line: text, an arrow icon and text, centred by summing the three widths
   * plus two 3 px gaps.
   */
  private void paintStatusBar(Graphics g) {
    int y = GameCanvas.screenHeight-24;
    g.setColor(0x2a3547);
    g.fillRect(0,y,GameCanvas.screenWidth,24);
    BitmapFont f = null;
    f = screen.getFont(1);
    f.selectPalette(3);
    if(subMode==1||subMode==12) {
      String before = text(57);
      String after = text(90);
      SpriteSheet ss = sheet(195);
      int x = (GameCanvas.screenWidth-(f.stringWidth(before)+3+(ss.frameWidth+3)+f.stringWidth(after)))>>1;
      f.drawString(g,before,x,y+2,20);
      x+=(f.stringWidth(before)+3);
      ss.drawFrameAnchored(g,x,y+2,20);
      x+=(ss.frameWidth+3);
      f.drawString(g,after,x,y+2,20);
    } else if(subMode==2) {
      String before = text(57)+" "+text(92);
      String after = text(91);
      SpriteSheet ss;
      (ss = sheet(195)).setTransform(1);
      int x = (GameCanvas.screenWidth-(f.stringWidth(before)+3+(ss.frameWidth+3)+f.stringWidth(after)))>>1;
      f.drawString(g,before,x,y+2,20);
      x+=(f.stringWidth(before)+3);
      ss.drawFrameAnchored(g,x,y+2,20);
      x+=(ss.frameWidth+3);
      f.drawString(g,after,x,y+2,20);
    } else if(subMode==4||subMode==13) {
      String before = text(57)+" "+text(94);
      String after = text(90);
      SpriteSheet ss = sheet(195);
      int x = (GameCanvas.screenWidth-(f.stringWidth(before)+3+(ss.frameWidth+3)+f.stringWidth(after)))>>1;
      f.drawString(g,before,x,y+2,20);
      x+=(f.stringWidth(before)+3);
      ss.drawFrameAnchored(g,x,y+2,20);
      x+=(ss.frameWidth+3);
      f.drawString(g,after,x,y+2,20);
    }
  }
  
  /**
   * Draws the instruction arrows for the exercise sub-modes. An arrow whose blink state is active
   * is drawn 4 px lower without its handle, and arrows whose step is already done are omitted.
   */
  private void paintSubMode(Graphics g) {
    switch(subMode) {
       case 0 :
        paintMessage(g);
        break;
       case 1 :
        if(showFrame) {
          SpriteSheet arrow;
          (arrow = sheet(195)).setTransform(0);
          SpriteSheet handle = sheet(196);
          if(blinkState==0) arrow.drawFrame(g,centerX-85,centerY+30+4);
          else {
            arrow.drawFrame(g,centerX-85,centerY+30);
            handle.drawFrame(g,centerX-85,centerY+30+arrow.frameHeight-2);
          }
        }
        if(subActive) paintFooter(g);
        else paintStatusBar(g);
        break;
       case 2 :
        if(showFrame) {
          SpriteSheet arrow;
          (arrow = sheet(195)).setTransform(1);
          SpriteSheet handle = sheet(196);
          if(subStep<=0) {
            if(blinkState==1) arrow.drawFrame(g,centerX+44,centerY-51+4);
            else {
              arrow.drawFrame(g,centerX+44,centerY-51);
              handle.drawFrame(g,centerX+44,centerY-51+arrow.frameHeight-2);
            }
          }
          if(subStep<=1) {
            if(blinkState==3) arrow.drawFrame(g,centerX+69,centerY-51+4);
            else {
              arrow.drawFrame(g,centerX+69,centerY-51);
              handle.drawFrame(g,centerX+69,centerY-51+arrow.frameHeight-2);
            }
          }
        }
        if(subActive) paintFooter(g);
        else paintStatusBar(g);
        break;
       case 4 :
        if(showFrame) {
          SpriteSheet arrow;
          (arrow = sheet(195)).setTransform(0);
          SpriteSheet handle = sheet(196);
          if(subStep<=0) {
            if(blinkState==1) arrow.drawFrame(g,centerX-38,centerY-90+4);
            else {
              arrow.drawFrame(g,centerX-38,centerY-90);
              handle.drawFrame(g,centerX-38,centerY-90+arrow.frameHeight-2);
            }
          }
          if(subStep<=1) {
            if(blinkState==3) arrow.drawFrame(g,centerX-13,centerY-90+4);
            else {
              arrow.drawFrame(g,centerX-13,centerY-90);
              handle.drawFrame(g,centerX-13,centerY-90+arrow.frameHeight-2);
            }
          }
          if(subStep<=2) {
            if(blinkState==5) arrow.drawFrame(g,centerX+12,centerY-90+4);
            else {
              arrow.drawFrame(g,centerX+12,centerY-90);
              handle.drawFrame(g,centerX+12,centerY-90+arrow.frameHeight-2);
            }
          }
        }
        if(subActive) paintFooter(g);
        else paintStatusBar(g);
        break;
        case 5 : paintFooter(g); break;
      case 10 :
        paintHeader(g);
        break;
       case 11 :
       case 12 :
       case 13 :
        paintStatusBar(g);
        break;
       default :
        break;
    }
  }
  
  /**
   * Starts the flash at step -1, so it shows one frame of each phase before waiting.
   */
  private void requestFlash() {
    flashActive = true; flashStep = -1;
  }
  
  /**
   * Steps -1 and 0 advance one per update. Step 1 waits until nothing moves and then holds busy
   * for one update. Step 2 ends the flash and releases busy.
   */
  private void stepFlash() {
    switch(flashStep) {
       case 0 :
       case -1 : flashStep++; dirty = true; return;
       case 1 :
        if(!busy) { flashStep++; busy = true; }
        dirty = true;
        return;
       case 2 :
        busy = false; flashActive = false; dirty = true;
        break;
       default : break;
    }
  }
  
  private void paintFlash(Graphics g) {
    switch(flashStep) {
       case 0 :
       case 2 : {
        SpriteSheet ss;
        (ss = sheet(174)).drawTiled(g,0,0,GameCanvas.screenWidth,GameCanvas.screenHeight);
        break;
      }
       case 1 : {
        SpriteSheet ss;
        (ss = sheet(175)).drawTiled(g,0,0,GameCanvas.screenWidth,GameCanvas.screenHeight);
        break;
      }
       default :
        break;
    }
  }
  
  private void startPulse(int x, int y) {
    pulseActive = true; pulseX = x; pulseY = y; pulseStep = 0;
  }
  
  /**
   * Eight-step pulse for the kind 2 special. At step 2 the piece leaves play. At step 6 it is
   * scored alone as a type-2 group, freed with its cooldown started, and the board shakes -2, +4,
   * -2, ending at its start.
   */
  private void stepPulse() {
    switch(pulseStep) {
       case 0 :
       case 1 : pulseStep++; return;
       case 2 : pieces[slotPieces[1]].state = 2; pulseStep++; return;
       case 3 :
       case 4 :
       case 5 : pulseStep++; return;
      case 6 :
        pieces[slotPieces[1]].state = 2; groupCount = 0;
        for(int i=0; i < 6; i++) groupSizes[i] = 0;
        pieces[slotPieces[1]].sprite.clearMarks();
        matchCount++;
        groupTypes[groupCount] = 2; groupCount++;
        scoreGroups();
        pieces[slotPieces[1]].sprite.detach(pieces[slotPieces[1]]);
        slotPieces[1] = -1; cooldownStart[1] = placedCount;
        moveBy(0,-2); pulseStep++;
        return;
       case 7 : moveBy(0,4); pulseStep++; return;
       case 8 : moveBy(0,-2);
        dirty = true; pulseActive = false;
        break;
       default :
        break;
    }
  }
  
  /**
   * Draws the pulse frame for each step: sprite strip cells are 69 px wide and chosen by x offset,
   * with a full-width beam at steps 3 and 4 and a white screen at step 5.
   */
  private void paintPulse(Graphics g) {
    switch(pulseStep) {
       case 1 : {
        SpriteSheet ss;
        (ss = sheet(165)).drawClippedAnchored(g,pulseX,pulseY, 0, 0,69,69,3);
        break;
      }
       case 2 : {
        SpriteSheet ss;
        (ss = sheet(167)).drawFrameAnchored(g,pulseX,pulseY,3);
        SpriteSheet ss2;
        (ss2 = sheet(165)).drawClippedAnchored(g,pulseX,pulseY,69, 0,69,69,3);
        break;
      }
       case 3 : {
        g.setColor(0xffffff);
        g.fillRect(0,pulseY-3,GameCanvas.screenWidth, 7);
        g.setColor(0xffff00);
        g.drawLine(0,pulseY-3-1,GameCanvas.screenWidth,pulseY-3-1);
        g.drawLine(0,pulseY+3+1,GameCanvas.screenWidth,pulseY+3+1);
        SpriteSheet ss;
        (ss = sheet(166)).drawFrameAnchored(g,pulseX,pulseY+1,3);
        dirty = true; break;
      }
       case 4 :
        g.setColor(0xffffff);
        g.drawLine(0,pulseY,GameCanvas.screenWidth,pulseY);
        g.setColor(0xffff00);
        g.drawLine(0,pulseY-1,GameCanvas.screenWidth,pulseY-1);
        g.drawLine(0,pulseY+1,GameCanvas.screenWidth,pulseY+1);
        break;
       case 5 :
        g.setColor(0xffffff);
        g.fillRect(0,0,GameCanvas.screenWidth,GameCanvas.screenHeight);
        dirty = true; break;
       case 6 : {
        SpriteSheet ss;
        (ss = sheet(165)).drawClippedAnchored(g,pulseX,pulseY,138, 0,69,69,3);
        break;
      }
       case 7 : {
        SpriteSheet ss;
        (ss = sheet(165)).drawClippedAnchored(g,pulseX,pulseY,69, 0,69,69,3);
        break;
      }
       case 8 : {
        SpriteSheet ss;
        (ss = sheet(165)).drawClippedAnchored(g,pulseX,pulseY, 0, 0,69,69,3);
        break;
      }
       default :
        break;
    }
  }
  
  private void startIntro() {
    introStep = 0; introTime = 0; phaseCount = 34;
  }
  
  /**
   * Intro sequence: four growing fade frames, a white frame, then a fresh free piece per board
   * sprite. One piece is spawned every other update while the board bounces, and once the hint
   * wave over the pieces finishes the end event is posted.
   */
  private void stepIntro() {
    switch(introStep) {
       case 0 : {
        introTime++;
        if(introTime>=4) {
          introStep++;
          return;
        }
        break;
      }
       case 1 :
        introStep++; dirty = true;
        return;
       case 2 :
        createPieceArray(); introTime = 0;
        GameScreen.playSound(206);
        introStep++; ticks = 0;
        return;
       case 3 : {
        introTime++;
        if(introTime>1) introTime = 0;
        boolean done = false;
        if(introTime==0) done = spawnPieces(101);
        if (done&&(!busy)) {
          // The bounce offset alternates -2 and +2 between updates, so the final move of the
          // opposite sign puts the board back at its origin.
          if((ticks%2)==0) moveBy(0,-2);
          else moveBy(0,2);
          introStep++; autoActive = true;
          autoStep = 0; return;
        } else {
          if(ticks==0) moveBy(0,-2);
          else {
            if (((ticks%2)==0)) moveBy(0,-4);
            else moveBy(0,4);
          }
          ticks++;
        }
        return;
      }
       case 4 :
        if(!autoActive) {
          introStep++;
          screen.postEvent(108,0,null);
        }
        break;
       default :
        break;
    }
  }
  
  private void paintIntro(Graphics g) {
    switch(introStep) {
       case 0 : {
        int rad;
        // E.g. screen height 320 and step 2 give a band of half-height 160 x 31 / 100 = 49 px.
        rad = (GameCanvas.screenHeight>>1)*fadeRadii[(int) introTime]/100;
        g.setColor(fadeColors[(int) introTime]);
        g.fillRect(0,(GameCanvas.screenHeight>>1)-rad,GameCanvas.screenWidth,rad<<1);
        return;
      }
      case 1 :
        g.setColor(0xffffff);
        g.fillRect(0,0,GameCanvas.screenWidth,GameCanvas.screenHeight);
        return;
      case 2 :
       case 3 :
       case 4 :
       case 5 : {
        SpriteSheet ss;
        (ss = sheet(177)).setFrame(1);
        ss.setTransform(0); ss.drawFrameAnchored(g,centerX,centerY,40);
        ss.setTransform(1); ss.drawFrameAnchored(g,centerX,centerY,36);
        ss.setTransform(2); ss.drawFrameAnchored(g,centerX,centerY,24);
        ss.setTransform(3); ss.drawFrameAnchored(g,centerX,centerY,20);
        SpriteSheet bg;
        (bg = sheet(178)).setFrame(1);
        bg.drawFrameAnchored(g,GameCanvas.screenWidth>>1,centerY+ss.frameHeight,17);
        break;
      }
       default :
        break;
    }
  }
  
  private void startTransition() {
    board.resetSprites(); outroStep = 0; introTime = 0; phaseCount = 33;
  }
  
  /**
   * Transition sequence on outroStep 0 to 9, with introTime used first as a frame counter and then
   * as a timestamp. Steps 0 to 3 mirror the intro. Steps 4 and 5 whiten and shrink the band, step
   * 6 waits one second, 7 runs the message of kind 3, and 9 waits for fire in handleKey.
   */
  private void stepTransition() {
    switch(outroStep) {
       case 0 : {
        introTime++;
        if(introTime>=4) {break;}
        return;
      }
      case 1 :
        outroStep++; dirty = true;
        return;
      case 2 :
        outroStep++; ticks = 0;
        createPieceArray(); introTime = 0;
        GameScreen.playSound(206);
        return;
      case 3 : {
        introTime++;
        if(introTime>1) introTime = 0;
        boolean done = false;
        if(introTime==0) done = spawnPieces(100);
        if (done&&(!busy)) {
          if((ticks%2)==0) moveBy(0,-2);
          else moveBy(0,2);
          outroStep++; return;
        } else {
          if(ticks==0) moveBy(0,-2);
          else {
            if (((ticks%2)==0)) moveBy(0,-4);
            else moveBy(0,4);
          }
          ticks++;
        }
        return;
      }
      case 4 :
        dirty = true; outroStep++; introTime = 0;
        return;
      case 5 :
        dirty = true; introTime++;
        // From here introTime holds the time the band finished shrinking.
        if(introTime>=4) {introTime = nowTime; break;}
        return;
      case 6 :
        dirty = true;
        if(!((nowTime-introTime)>1000)) return;
        outroStep++; setMessage(3);
        GameScreen.playSound(199);
        return;
      case 7 :
        if(!stepMessage()) return;
        outroStep++; introTime = nowTime;
        return;
      case 8 :
        break;
      default : return;
    }
    outroStep++;
  }
  
  /**
   * Sizes pieces to the sprite count of both boards, every piece starting free, for spawning.
   */
  private void createPieceArray() {
    int total = board.countSprites();
    if(board2!=null) total+= board2.countSprites();
    pieces = new Junction[total];
    totalPieces = total; spawnedPieces = 0;
    for(int i=0; i < pieces.length; i++) {
      pieces[i] = new Junction(this);
      pieces[i].state = 2;
    }
  }
  
  /**
   * Places at most one piece per call on the first free sprite of board, then board2. It reports
   * done when this call handles the last piece; a piece with no free sprite is not counted.
   */
  private boolean spawnPieces(int y) {
    boolean done = false;
    int batch = 1;
    if(batch>=(totalPieces-spawnedPieces)) {
      batch = totalPieces-spawnedPieces;
      done = true;
    }
    for(int i=0; i < batch; i++) {
      Sprite s = board.findFreeSprite();
      if(s==null&&board2!=null) s = board2.findFreeSprite();
      if(s != null) {
        s.attach(pieces[spawnedPieces]);
        pieces[spawnedPieces].attachTo(s,y,-2);
        pieces[spawnedPieces].setAnim(3,-1);
        pieces[spawnedPieces].state = 0;
        spawnedPieces+= 1;
      }
    }
    return done;
  }
  
  /**
   * Shifts the shared centre and both board origins together.
   */
  private void moveBy(int dx, int dy) {
    centerX+= dx; centerY+= dy;
    board.setOrigin(centerX,centerY);
    if(board2!=null) board2.setOrigin(centerX,centerY);
  }
  
  private void paintTransition(Graphics g) {
    switch(outroStep) {
       case 0 : {
        int rad;
        rad = (GameCanvas.screenHeight>>1)*fadeRadii[(int) introTime]/100;
        g.setColor(fadeColors[(int) introTime]);
        g.fillRect(0,(GameCanvas.screenHeight>>1)-rad,GameCanvas.screenWidth,rad<<1);
        return;
      }
       case 1 :
       case 4 :
        g.setColor(0xffffff);
        g.fillRect(0,0,GameCanvas.screenWidth,GameCanvas.screenHeight);
        return;
      case 2 :
       case 3 : {
        SpriteSheet ss;
        (ss = sheet(177)).setFrame(0);
        ss.setTransform(0); ss.drawFrameAnchored(g,centerX,centerY,40);
        ss.setTransform(1); ss.drawFrameAnchored(g,centerX,centerY,36);
        ss.setTransform(2); ss.drawFrameAnchored(g,centerX,centerY,24);
        ss.setTransform(3); ss.drawFrameAnchored(g,centerX,centerY,20);
        SpriteSheet bg;
        (bg = sheet(178)).setFrame(0);
        bg.drawFrameAnchored(g,GameCanvas.screenWidth>>1,centerY+ss.frameHeight,17);
        return;
      }
       case 5 : {
        int rad;
        // Indexes run backwards (3 down to 0), so the band shrinks.
        rad = (GameCanvas.screenHeight>>1)*fadeRadii[4-(int) introTime-1]/100;
        g.setColor(fadeColors[4-(int) introTime-1]);
        g.fillRect(0,(GameCanvas.screenHeight>>1)-rad,GameCanvas.screenWidth,rad<<1);
        return;
      }
       case 6 :
        return;
      // Step 9 keeps the message and adds the bottom instruction line.
      case 9 : {
        paintMessage(g);
        int y = GameCanvas.screenHeight-24;
        g.setColor(0x2a3547);
        g.fillRect(0,y,GameCanvas.screenWidth,24);
        String before = text(57);
        String after = text(58);
        SpriteSheet ss = sheet(193);
        BitmapFont f = null;
        f = screen.getFont(1);
        f.selectPalette(3);
        int x = (GameCanvas.screenWidth-(f.stringWidth(before)+3+ss.frameWidth+3+f.stringWidth(after)))>>1;
        f.drawString(g,before,x,y+2,20);
        x+=(f.stringWidth(before)+3);
        ss.drawFrameAnchored(g,x,y+2,20);
        x+=(ss.frameWidth+3);
        f.drawString(g,after,x,y+2,20);
        break;
      }
       case 7 :
       case 8 :
        paintMessage(g);
        return;
      default : return;
    }
  }
  
  /**
   * Sets the banner text. Kind 0 shows world-level for worlds 0 to 5, e.g. world 2 level 0 gives
   * "3-1"; worlds 6 to 9 and 10 to 13 restart numbering at 1; later worlds use a single text. Kind
   * 5 shows the penalty.
   */
  private void setMessage(int type) {
    messageKind = type; messageStep = 0;
    switch(messageKind) {
       case 0 : {
        if(world<6) messageText = ""+text(103)+" "+(world+1)+"-"+(level+1);
        else if(world<10) messageText = ""+text(104)+" "+((world+1)-6);
        else if(world<14) messageText = ""+text(105)+" "+((world+1)-10);
        else messageText = text(106);
        return;
      }
       case 1 :
        messageText = text(55); return;
       case 2 :
        messageText = text(54); return;
       case 3 :
        messageText = text(56); return;
       case 4 :
        messageText = text(84); return;
       case 5 :
        messageText = "-"+penalties[world]+" "+text(61); break;
      case 6 :
        messageText = text(118); return;
       default :
        break;
    }
  }
  
  /**
   * Advances the banner and returns true once it has shown. Step 1 opens the bar over 500 ms and
   * step 3 slides the sprite for 1000 ms. Kinds 1 and 3 stop at step 4 with true; the others close
   * over 500 ms and act at step 6.
   */
  private boolean stepMessage() {
    boolean result = false;
    switch(messageStep) {
       case 0 :
        messageStep++; messageTime = nowTime; break;
       case 1 :
        if((nowTime-messageTime)>500) messageStep++;
        break;
       case 2 :
        messageStep++; messageTime = nowTime;
        if(messageKind==0) GameScreen.playSound(205);
        break;
       case 3 :
        if((nowTime-messageTime)>1000) { messageStep++; messageTime = nowTime; }
        break;
       case 4 :
        if(messageKind==0||messageKind==2||messageKind==4||messageKind==5||messageKind==6) {
          messageStep++; break;
        }
        result = true; break;
       case 5 :
        if((nowTime-messageTime)>500) messageStep++;
        dirty = true;
        break;
      case 6 : {
      dirty = true;
      if(messageKind==0) {
        // The level-1 banner leads into the fade sequence from phase 28; other levels go straight
        // to phase 32.
        if(level==1) {
          stateTime = nowTime;
          phaseCount = 28;
        } else phaseCount = 32;
        break;
      } else if(messageKind==2) {screen.recordLevelScore(world,score);
      screen.postEvent(115,0,null); break;
      } else if(messageKind==4) setSubMode(11);
        else if(messageKind==5) {timeLeft = 1000; redrawBar = true;
          resetTimers(); break;
        } else if(messageKind==6) screen.postEvent(129,0,null);
        break;
      }
       default :
        break;
    }
    return result;
  }
  
  private void paintMessage(Graphics g) {
    switch(messageStep) {
       case 0 :
       case 6 :
        if(messageKind==0||messageKind==3||messageKind==4||messageKind==6) g.setColor(0x64bf);
        else g.setColor(0xc10000);
        g.drawLine(0,centerY,GameCanvas.screenWidth,centerY);
        g.setColor(0xffffff);
        g.drawLine(0,centerY-1,GameCanvas.screenWidth,centerY-1);
        g.drawLine(0,centerY+1,GameCanvas.screenWidth,centerY+1);
        g.setColor(0);
        g.drawLine(0,centerY-2,GameCanvas.screenWidth,centerY-2);
        g.drawLine(0,centerY+2,GameCanvas.screenWidth,centerY+2);
        break;
       case 1 : {
        int d = (int) (nowTime-messageTime);
        if(d>500) d = 500;
        // The bar opens linearly, e.g. 250 ms gives half-height 9 of 18.
        paintMessageBar(g,d*18/500);
        return;
      }
       case 2 :
       case 4 :
        paintMessageBar(g,18); paintMessageText(g);
        return;
       case 3 : {
        paintMessageBar(g,18);
        SpriteSheet ss = sheet(181);
        // The sprite travels from the right edge until fully past the left, so the distance
        // includes its own width.
        int distance = GameCanvas.screenWidth+ss.frameWidth;
        int d = (int) (nowTime-messageTime);
        if(d>1000) d = 1000;
        int dx = ( d*distance )/1000;
        int x = GameCanvas.screenWidth-dx;
        if(messageKind==0||messageKind==3||messageKind==4||messageKind==6) ss.setFrame(0);
        else ss.setFrame(1);
        ss.drawFrameAnchored(g,x,centerY,6);
        paintMessageText(g);
        return;
      }
       case 5 : {
        int d = (int) (nowTime-messageTime);
        if(d>500) d = 500;
        int h = 18-(d*18/500);
        if(h<1) h = 1;
        paintMessageBar(g,h);
        return;
      }
       default : return;
    }
  }
  
  private void paintMessageText(Graphics g) {
    BitmapFont f = null;
    f = screen.getFont(179);
    f.drawString(g,messageText,centerX,centerY,3);
  }
  
  /**
   * Fills a band of half-height h around centerY with white and black edge lines. It is blue for
   * kinds 0, 3, 4 and 6 and red otherwise, matching paintMessage.
   */
  private void paintMessageBar(Graphics g, int h) {
    int color = 0x64bf;
    if(messageKind!=0&&messageKind!=3&&messageKind!=4&&messageKind!=6) color = 0xc10000;
    g.setColor(color);
    g.fillRect(0,centerY-h,GameCanvas.screenWidth,h<<1);
    g.setColor(0xffffff);
    g.drawLine(0,centerY-h-1,GameCanvas.screenWidth,centerY-h-1);
    g.drawLine(0,centerY+h,GameCanvas.screenWidth,centerY+h);
    g.setColor(0);
    g.drawLine(0,centerY-h-2,GameCanvas.screenWidth,centerY-h-2);
    g.drawLine(0,centerY+h+1,GameCanvas.screenWidth,centerY+h+1);
  }
  
  private boolean checkTimeout() {
    // time spent in a running combo does not count against the clock
    if(comboStartTime!=-1) {
      lastTickTime+= nowTime-comboStartTime;
      comboStartTime = nowTime;
    }
    // Time is charged in whole seconds, advancing lastTickTime by exactly 1000 so fractions are
    // not lost. gameType 1 costs timeCosts per second; gameType 0 costs timeBudgets until the goal
    // is met.
    if((nowTime-lastTickTime)>1000) {
      redrawBar = true; lastTickTime+= 1000;
      if(gameType==1) timeLeft-= timeCosts[world][level-1];
      else if(gameType==0&&!goalMet) timeLeft-= timeBudgets[world];
      if(timeLeft<=0) {
        timeLeft = 0;
        // Time runs out only between moves. Non-zero types end in phase 24: pieces settle,
        // animations reset and the sprite wave starts. gameType 0 instead loses penalties[world]
        // points (never below 0) and shows the penalty banner, which refills time.
        if(lastMoveTime==-1) {
          if(gameType!=0) GameScreen.playSound(198);
          if(gameType!=0) {
            screen.dispatchKeyEvents();
            phaseCount = 24; setMessage(2);
            while(!tryPlace(true,false)) ;
            autoActive = false;
            for(int i=0; i < pieces.length; i++) pieces[i].resetAnim();
            autoPending = true; return true;
          }
          score-= penalties[world];
          if(score<0) score = 0;
          phaseCount = 41; GameScreen.playSound(197);
          setMessage(5);
        }
      }
    }
    return false;
  }
  
  /**
   * Level 1 ends on a piece count. Other levels mark the goal the first time score reaches
   * scoreGoals, starting the star animation, and end only once fillRemaining has emptied the
   * board.
   */
  private boolean goalReachedCheck() {
    if(level==1) {if(placedCount>=clearTargets[world]) return true;}
    else {
      if(score>=scoreGoals[world][level]) {
        if(!goalMet) { frameCounter = 0; advancePending = true; }
        dirty = true; goalMet = true;
      }
      if(goalMet&&solvedFlag) return true;
    }
    return false;
  }
  
  /**
   * Levels 8 and up never finish by count; otherwise level n needs bonusThresholds[world][n-1]
   * placed pieces. wordsReached does the same with targetCounts below level 20.
   */
  private boolean targetReached() {
    if(level>=8) return false;
    if(placedCount>=bonusThresholds[world][level-1]) return true;
    return false;
  }
  
  private boolean wordsReached() {
    if(level>=20) return false;
    if(placedCount>=targetCounts[level-1]) return true;
    return false;
  }
  
  /**
   * Moves to the next stage. In gameType 0, level 2 completes the world: it records progress,
   * unlocks kind if new, and starts the transition, or the intro for world 14 and later. Level 1
   * continues as level 2 with more pieces. Level 0 restarts as the next level in worlds below 6
   * and ends the world above. gameType 1 and 3 go up a level in place.
   */
  private void advance() {
    if(gameType==0) {
      if(level==2) {
        screen.score = world+1;
        if(screen.lives<kind) { screen.lives = kind; unlockedNow = true; }
        else unlockedNow = false;
        screen.dispatchKeyEvents();
        if(world<14) startTransition(); else startIntro();
        return;
      }
      if(level==1) {level++; resizePieces(); return;}
      if(world<6) { placedCount = 0; beginRestartLevel(); return; }
      if(world<14) {
        screen.score = world+1;
        startTransition();
      } else {
        screen.closePack(false);
        startIntro();
      }
      screen.dispatchKeyEvents(); return;
    }
    if(gameType==1||gameType==3) {
      // gameType 3 sets placedCount to exactly the target just reached, so the next target counts
      // from there.
      if(gameType==3&&level<20)placedCount = targetCounts[level-1];
      advancePending = true; level++;
      resizePieces(); return;
    }
  }
  
  /**
   * Grows pieces when the next level needs more, keeping the current pieces and adding free ones;
   * equal counts keep the array.
   */
  private void resizePieces() {
    if(pieceCountFor(level-1)==pieceCountFor(level)) return;
    Junction[] grown = new Junction[pieceCountFor(level)];
    for(int i=0; i < pieces.length; i++) grown[i] = pieces[i];
    for(int i=pieces.length; i<grown.length; i++) {
      grown[i] = new Junction(this);
      grown[i].state = 2;
    }
    pieces = grown;
  }
  
  /**
   * Refills the board with equal shares and resumes play in phase 2 with fresh timers.
   */
  private void returnToMenu() {
    fillSpread(); needsRefresh = true; dirty = true; phaseCount = 2;
  }
  
  public final void startRestart() {
    phaseCount = 19; board.jumpToCoord(-1);
    elapsedTime = 0; needsRefresh = true;
    stateTime = -2; dirty = true;
  }
  
  public final void beginResume() {
    stateTime = screen.elapsedMillis;
    phaseCount = 2; needsRefresh = true; dirty = true;
  }

  public final void markDirtyNow() {
    needsRefresh = true; dirty = true;
    if(level==0) ;
    phaseCount = 2;
  }
  
  /**
   * After world 14 it clears saved progress and enters phase 25. Otherwise it unloads the current
   * pack and loads the next world at level 0, e.g. world 4 becomes levelId 400.
   */
  public final void nextWorld() {
    if(world==14) {
      screen.score = 0;
      screen.saveToStore(GameScreen.game.getStatusText());
      phaseCount = 25; screen.state = 1;
      return;
    }
    world++; unloadLevelPack();
    screen.enterState(6,1,null);
    setLevel(world*100,0,false);
  }
  
  private void beginRestartLevel() {
    level++; restartLevel();
  }
  
  /**
   * Restarts the current mode: gameType 1 and 3 at level 1, gameType 0 at level 0. kind 3 reloads
   * pack 10 first, since levels from 1 up use pack 11.
   */
  public final void retry() {
    if(gameType==1||gameType==3) level = 1;
    if(gameType==0) {
      if(kind==3&&level>=1) screen.loadPack(10,true);
      level = 0;
    }
    resetLevelState(); markDirty();
  }
  
  private void resetLevelState() {
    score = 0; levelActive = false;
    if(gameType==0&&level==2) level = 1;
    board.reset();
    if(board2!=null) board2.reset();
    restartLevel();
  }
  
  public final void resetToStart() {
    score = 0; level = 1; restartLevel();
  }
  
  private boolean isTimedMode() {
    if(gameType==0||gameType==1) return true;
    return false;
  }
  
  /**
   * Win test for gameType 2. Outside kind 7, each board cell (stateIndex + wrapped phase x
   * stateCount, e.g. stateCount 3, phase 2, stateIndex 1 gives cell 7) must hold pieces of a
   * single slot value, and no piece may sit on a blocked sprite. Kind 7 needs the first piece of
   * each value 0 to 2 to count at least four connected.
   */
  private boolean checkWin() {
    if(kind != 7) {
      int size;
      int[] board = new int[size = this.board.phaseCount*this.board.stateCount];
      for(int i=0; i<size; i++) board[i] = -1;
      for(int i=0; i < pieces.length; i++) {
        int slotValue = pieces[i].slot;
        int col = pieces[i].sprite.position;
        Sprite sprite = pieces[i].sprite;
        Reel reel = sprite.reel;
        int dimPhase = col+reel.phase;
        if(dimPhase>=reel.phaseCount) dimPhase-= reel.phaseCount;
        int dimIndex = reel.stateIndex+(dimPhase*reel.stateCount);
        if(reel.sprites[sprite.index].blocked) return false;
        if(board[dimIndex]==-1) {
          board[dimIndex] = slotValue;
        } else {
          if(board[dimIndex]!=slotValue) return false;
        }
      }
    } else {
      for(int i=0; i < 3; i++) {
        for(int j=0; j < pieces.length; j++) pieces[j].moved = false;
        for(int j=0; j < board.sprites.length; j++) board.sprites[j].visited = false;
        for(int j=0; j < pieces.length; j++) {
          if(pieces[j].slot!=i) continue;
          int count;
          if((count = pieces[j].sprite.countMatches(i,false))<4) return false;
          break;
        }
      }
    }
    // Best times are kept per index, with world 7 stored at 5 and world 6 at 1; a new time is kept
    // when none exists or it is faster.
    int dimIndex = world;
    if(dimIndex==7) dimIndex = 5;
    if(dimIndex==6) dimIndex = 1;
    if(!(screen.levelTimes[dimIndex]>0)||screen.levelTimes[dimIndex]>elapsedTime) screen.levelTimes[dimIndex] = elapsedTime;
    screen.dispatchKeyEvents();
    GameScreen.playSound(199);
    for(int i=0; i<pieces.length; i++) {
      pieces[i].setAnim(5,0);
      pieces[i].state = 1;
    }
    stateTime = nowTime;
    phaseCount = 22;
    return true;
  }
  
  /**
   * Reads fields in the exact order saveGame writes them and rebuilds the pieces as free, for the
   * boards to repopulate. gameType 4 ends after its sub-mode fields. Any read error ends the
   * restore with the fields read so far.
   */
  public final void restoreGame(DataInputStream d) {
    try {
    gameType = d.readByte();
    kind = d.readByte();
    world = d.readByte(); level = d.readByte();
    score = d.readInt(); goalMet = d.readBoolean();
    placedCount = d.readInt();
    bestBonus = d.readInt();
    phaseCount = d.readByte();
    timeLeft = d.readInt();
    int count = d.readByte();
    pieces = new Junction[count];
    groupMembers = new Junction[6][count*2];
    for(int i=0; i < count; i++) {
      pieces[i] = new Junction(this);
      pieces[i].state = 2;
    }
    if(gameType==4) {
      subMode = d.readByte(); savedSubMode = d.readByte();
      subStep = d.readByte(); blinkState = d.readByte();
      blinkTime = screen.elapsedMillis;
      subReady = d.readBoolean();
      showFrame = d.readBoolean(); subActive = d.readBoolean();
      subTime = screen.elapsedMillis;
      return;
    }
    boolean dual = d.readBoolean();
    board.read(d);
    if(dual) board2.read(d);
    } catch(Exception e) {}
  }
  
  /**
   * Skips gameType 4 and the win, timeout and intro phases. It first settles the board: pending
   * placements are finished, a chain in phase 4 is scored or refilled, and updateGame runs until
   * nothing moves, so the saved board holds no half-done moves.
   */
  public final void saveGame(DataOutputStream d) {
    if(gameType==4) return;
    if(phaseCount==22||phaseCount==23||phaseCount==24||phaseCount==34) return;
    screen.cursorRow = world*100+level; screen.cursorCol = gameType;
    if(phaseCount!=18&&phaseCount!=19&&phaseCount!=37) {
      // settle pending moves so the saved board is stable
      if(phaseCount==2) { while(!tryPlace(true,false)) ; }
      else if(phaseCount==4) {
        boolean matched = collectMatches(true);
        if(retryFlag) {
          if(matched) retryFlag = scoreGroups();
          else if(!busy) fillFromCounts();
          phaseCount = 2;
        }
      }
      if(busy) {
        while(busy) updateGame();
        phaseCount = 2;
      }
    }
    try {
    d.writeByte(gameType); d.writeByte(kind);
    d.writeByte(world); d.writeByte(level);
    d.writeInt(score); d.writeBoolean(goalMet);
    d.writeInt(placedCount); d.writeInt(bestBonus);
    d.writeByte(phaseCount); d.writeInt(timeLeft);
    d.writeByte(pieces.length);
    if(gameType==4) {
      d.writeByte(subMode); d.writeByte(savedSubMode);
      d.writeByte(subStep); d.writeByte(blinkState);
      d.writeBoolean(subReady);
      d.writeBoolean(showFrame); d.writeBoolean(subActive);
      return;
    }
    boolean dual = board2!=null;
    d.writeBoolean(dual);
    board.write(d);
    if(dual) board2.write(d);
    } catch(Exception e) {}
  }

  public final void markDirty() {
    needsRefresh = true; dirty = true;
  }
  
  private void requestExit() {
    screen.postEvent(110,0,null);
  }
  
  /**
   * Leaves the level: it switches the screen state, unloads the level pack, clears and drops both
   * boards and all pieces, and swaps the tutorial packs back for the menu packs.
   */
  public final void endGame(boolean pop, Object target) {
    screen.bonusPending = false; screen.enterState(4,0,target);
    screen.startProgress(24);
    screen.repaintNow();
    unloadLevelPack();
    if(pop) screen.postElapsedTime();
    if(board!=null) board.clear();
    board = null;
    if(board2!=null) board2.clear();
    board2 = null;
    if(pieces!=null) for(int i=0; i < pieces.length; i++) pieces[i] = null;
    pieces = null; groupMembers = null;
    System.gc(); GameScreen.stopSound();
    screen.unloadPack(16);
    screen.unloadPack(17);
    screen.unloadPack(0);
    screen.loadPack(0,false);
    screen.loadPack(5,false);
    screen.loadPack(4,false);
  }
  
  /**
   * Unloads the main pack loaded by setLevel for each kind.
   */
  private void unloadLevelPack() {
    if(kind==0) { screen.unloadPack(6); return; }
    if(kind==1) { screen.unloadPack(8); return; }
    if(kind==2) { screen.unloadPack(7); return; }
    if(kind==4) { screen.unloadPack(12); return; }
    if(kind==3) { screen.unloadPack(9); return; }
    if(kind==5) { screen.unloadPack(13); return; }
    if(kind==6) { screen.unloadPack(14); return; }
    if(kind==7) { screen.unloadPack(15); return; }
  }
  
  /**
   * Routes a key by phase. In play phases, left keys (KEY_NUM1, KEY_NUM4, KEY_NUM7) turn board
   * back and right keys (KEY_NUM3, KEY_NUM6, KEY_NUM9) turn it forward, with up and down
   * (KEY_NUM2, KEY_NUM8) reserved for board2. In gameType 4 a move also hides the arrow or
   * advances the exercise step. A handled move marks keyPressed and resets idle timing.
   */
  private void handleKey(int key) {
    int pressed = 0;
    int action = screen.getGameAction(key);
    if(key == GameCanvas.KEY_SOFT_RIGHT) requestExit();
    switch(phaseCount) {
       case 1 :
       case 2 :
       case 4 :
        if(gameType==4&&subActive) {
          break;
        }
        if((key==GameCanvas.KEY_LEFT)||(key==52)||(key==49)||(key==55)) {
          pressed = 1;
          if(gameType==4) {
            if(subMode==1) showFrame = false;
            if(subMode==2) showFrame = false;
            if(subMode==4&&subStep<=2) subStep++;
          }
          board.movBack();
        } else if((key==GameCanvas.KEY_RIGHT)||(key==54)||(key==51)||(key==57)) {
          pressed = 1;
          if(gameType==4) {
            if(subMode==1) showFrame = false;
            if(subMode==2&&subStep<=1) subStep++;
            if(subMode==4) showFrame = false;
          }
          board.movForward();
        } else if(key==GameCanvas.KEY_UP||(key==50)) {
            if(board2!=null) {
            pressed = 1; board2.movBack();
          }
        } else if(key==GameCanvas.KEY_DOWN||(key==56)) {
          if(board2!=null) {
            pressed = 1; board2.movForward();
          }
        }
        break;
       case 20 :
        resetPendingState();
        break;
       case 24 :
        if(action==Canvas.FIRE) {
          if(gameType==0) resetLevelState();
          else if(gameType==1);
        }
        break;
      case 25 :
        if(action==Canvas.FIRE) screen.postEvent(113,0,null);
        break;
      case 33 :
        // Fire at the end of the transition shows the unlock event for newly unlocked kinds in
        // worlds below 6, otherwise loads the next world.
        if(action==Canvas.FIRE&&outroStep==9) {
          dirty = true;
          if(world<6&&unlockedNow) {
            phaseCount = 35;
            if(world==0) screen.postEvent(124,0,null);
            else screen.postEvent(117,0,null);
          } else nextWorld();
        }
        break;
      default : break;
    }
    if(pressed!=0) {
      keyPressed = true; autoActive = false;
      lastInputTime = nowTime;
    }
  }
  
  /**
   * Draw order: background, boards, pieces (hidden in phases 30 to 32), sprites, pulse, flash with
   * the pieces redrawn over it, popups, banners, transition or intro, sub-mode overlay, and the
   * HUD last so it stays on top.
   */
  public final void paint(Graphics g) {
    paintBackground(g);
    int clip = 0;
    // clip records whether either board is in state 2, and each piece paints with clip==0 as its
    // flag.
    clip|=(board.state==2?1:0);
    if(board!=null) board.paint(g);
    if(board2!=null) {
      clip |=(board2.state==2?1:0);
      board2.paint(g);
    }
    if(!(phaseCount==30))
      if(!(phaseCount==31))
       if(!(phaseCount==32))
        if(!(pieces==null))
         for(int i=0; i < pieces.length; i++) pieces[i].paint(g,clip==0);
    Sprite[] drawList = board.sprites;
    for(int i=0; i < drawList.length; i++) drawList[i].draw(g);
    if(board2!=null) {
      Sprite[] drawList2 = board2.sprites;
      for(int i=0; i < drawList2.length; i++) drawList2[i].draw(g);
    }
    if(pulseActive) paintPulse(g);
    if(flashActive) {
      paintFlash(g);
      if(!(pieces==null))
        for(int i=0; i < pieces.length; i++) pieces[i].paintSprite(g);
    }
    drawPopups(g);
    if((phaseCount==20)||(phaseCount==23)) paintMessage(g);
    if((phaseCount==31)||(phaseCount==24)||(phaseCount==41)) paintMessage(g);
    if(phaseCount==33) paintTransition(g);
    if(phaseCount==34) paintIntro(g);
    if(gameType==4) paintSubMode(g);
    paintHud(g);
  }
  
  private static void computeBarWidths() {
    // E.g. screen width 240 gives a bar of 235 px with 233 px of inner fill.
    barWidth = GameCanvas.screenWidth-5;
    barMaxInner = barWidth-2;
  }
  
  
  private void paintHud(Graphics g) {
    if(barWidth==-1) computeBarWidths();
    boolean tick = false;
    // On screen state 0 with certain cursors, a full bar is drawn for demonstration; cursor 25
    // shows it in only 10 of every 20 frames.
    if(screen.state==0&&GameScreen.game.cursor==25) {
      if(screen.frameCount%20>=10) {
        dirty = true;
        return;
      }
      tick = true;
      timeLeft = 1000; dirty = true;
    }
    if(screen.state==0&&(GameScreen.game.cursor==26||GameScreen.game.cursor==28)) {
      tick = true;
      timeLeft = 1000;
    }
    if(isTimedMode()||tick) {
    // The bar image is recomposed only when flagged, during a time bonus or for the demonstration;
    // otherwise the cached image is reused.
    if(redrawBar||bonusAmount>0||tick) {
      redrawBar = false;
      SpriteSheet overlay = sheet(187);
      Graphics og = barImage.getGraphics();
      int elapsed = 0;
      int y = 0;
      int innerW = 0;
      int width = barWidth-3-3;
      int maxW = 0;
      int state = 0;
      // low time: the remaining part of the bar blinks
      if(timeLeft<200&&phaseCount!=41&&phaseCount!=24&&!(screen.state==0&&(GameScreen.game.cursor==20||GameScreen.game.cursor==21))) {
        // Below 200 the frame shows the remaining part normally and blinks the rest through states
        // 0,1,2,3,2,1. E.g. timeLeft 100 and barWidth 235 give 23 - 3 = 20 px.
        width = ((timeLeft*barWidth)/1000);
        width = width-3;
        if(width<3) width = 3;
        maxW = barWidth-width;
        maxW = maxW-3;
        if(popupFrame==0) state = 0;
        else if(popupFrame==1||popupFrame==5) state = 1;
        else if(popupFrame==2||popupFrame==4) state = 2;
        else if(popupFrame==3) state = 3;
        popupFrame++;
        if(popupFrame>=6) popupFrame = 0;
        elapsed = 1;
        redrawBar = true;
      } else {
        popupFrame = 0;
      }
      if(width<=3) {
        overlay.setFrame(state);
      } else {
        overlay.setFrame(0);
      }
      overlay.drawClipped(og,0,0,0,0,3,overlay.frameHeight);
      overlay.drawTiledRegion(og,3,0,width,overlay.frameHeight,3,0,8,overlay.frameHeight);
      if(elapsed!=0) {
        overlay.setFrame(state);
        overlay.drawTiledRegion(og,3+width,0,maxW,overlay.frameHeight,3,0,8,overlay.frameHeight);
      }
      overlay.drawClipped(og,3+(barWidth-3-3),0,11,0,3,overlay.frameHeight);
      // The inner fill excludes the new bonus, which is drawn as a separate segment right after it
      // until bonusFrame reaches 2.
      width = timeLeft;
      if(bonusAmount>=0) width-= bonusAmount;
      innerW = width*barMaxInner/1000;
      int x = 1;
      if(innerW>=1) {
          x = 1;
          y = 1;
          overlay = sheet(188);
          overlay.setFrame(0);
          overlay.drawClipped(og,1,1,0,0,2,overlay.frameHeight);
          if(innerW>1) {
            overlay.drawTiledRegion(og,3,1,innerW-2-2,overlay.frameHeight,2,0,8,overlay.frameHeight);
            x = (3+(innerW-2-2));
            if(bonusAmount==0) {
              if(timeLeft==1000) overlay.drawClipped(og,x,1,10,0,2,overlay.frameHeight);
              else overlay.drawClipped(og,x,1,12,0,2,overlay.frameHeight);
            }
          }
        }
      if(bonusAmount>0) {
          overlay = sheet(188);
          if(bonusFrame==0) {
            overlay.setFrame(1);
            if((nowTime-bonusStartTime)>100) {
              bonusFrame++;
              bonusStartTime = nowTime;
            }
          } else if(bonusFrame==1) {
            overlay.setFrame(2);
            if((nowTime-bonusStartTime)>100) {
              bonusFrame++;
            }
          }
          width = bonusAmount*barMaxInner/1000;
          overlay.drawTiledRegion(og,x,y,width,overlay.frameHeight,2,0,8,overlay.frameHeight);
          x = x+(width);
          if(timeLeft==1000) overlay.drawClipped(og,x,y,10,0,2,overlay.frameHeight);
          else overlay.drawClipped(og,x,y,12,0,2,overlay.frameHeight);
          if(bonusFrame==2) {
            bonusAmount = 0;
            redrawBar = true;
          }
      }
    }
    if(barImage!=null) {
      // In gameType 0 the bar is hidden once the goal is met and during the banner and fade
      // phases.
      if((gameType!=0)||(!goalMet&&phaseCount!=31&&phaseCount!=28&&phaseCount!=29&&phaseCount!=30)) g.drawImage(barImage,((GameCanvas.screenWidth-barWidth)>>1),5,0);
    }
    }
    SpriteSheet ss = sheet(192);
    ss.drawFrameAnchored(g,GameCanvas.screenWidth-4,GameCanvas.screenHeight-4,40);
    if(!isTimedMode()&&gameType!=3) {
      if(gameType==2) {
        ss = sheet(190);
        ss.drawFrameAnchored(g,6,GameCanvas.screenHeight-2,36);
        
        int x = 6+(ss.frameWidth+2);
        BitmapFont f = screen.getFont(1);
        f.selectPalette(3);
        f.drawString(g,GameScreen.formatTime((int) elapsedTime),x,GameCanvas.screenHeight-0,36);
      }
    } else {
      if(phaseCount==33) return;
      ss = sheet(189);
      ss.drawFrameAnchored(g,6,GameCanvas.screenHeight-4,36);
      int x = 6+(ss.frameWidth+2);
      BitmapFont f = screen.getFont(1);
      f.selectPalette(3);
      // The star plays over the score, or over the level text for types 1 and 3, using 48 px strip
      // cells; for types other than 0 it stops after one full run of 15 frames.
      if(advancePending&&hasLock()) {
        int starX = x;
        if(gameType==0) starX+= f.stringWidth(""+score)/2;
        else if(gameType==1) starX+= f.stringWidth(""+score+" | ")+f.stringWidth(text(83)+" "+level)/2;
        else if(gameType==3) {
          String best = "- | ";
          if(level<20) best = ""+(bestBonus<0?0:bestBonus)+" | ";
          starX+= f.stringWidth(best)+f.stringWidth(text(83)+" "+level)/2;
        }
        ss = sheet(194);
        ss.drawClippedAnchored(g,starX,GameCanvas.screenHeight+1-f.height/2,(frameCounter%5)*48, 0,48,48,3);
        frameCounter++;
        if(frameCounter>=(3*5)) {
          frameCounter = 0;
          if(gameType!=0) advancePending = false;
        }
      }
      int y = GameCanvas.screenHeight-1;
      if(gameType==1) f.drawString(g,""+score+" | "+text(83)+" "+level,x,y,36);
      if(gameType==0) {f.drawString(g,""+score,x,GameCanvas.screenHeight-0,36);
        x+=(f.stringWidth(""+score));
        ss = sheet(191);
        x++;
        ss.drawFrameAnchored(g,x,GameCanvas.screenHeight-2+1,36);
        x+=(ss.frameWidth)+1;
        f = screen.getFont(183);
        f.selectPalette(6);
        f.drawString(g,""+scoreGoals[world][level], x,GameCanvas.screenHeight+1-3,36);
      }
      if(gameType==3) {
        String best = "- | ";
        if(level<20) best = ""+(bestBonus<0?0:bestBonus)+" | ";
        f.drawString(g,best+text(83)+" "+level,x,y,36);
      }
    }
  }
  
  /**
   * Repaints the static background only when dirty. On the first repaint after a load it also
   * copies the same artwork into frameImage (a 180x40 strip at the screen bottom) and barImage
   * (offset by the bar's x margin). The hub and cached strip are drawn every frame, except the
   * strip in phase 33.
   */
  private void paintBackground(Graphics g) {
    boolean copy = false;
    Graphics frameGraphics = null;
    Graphics barGraphics = null;
    if(barWidth==-1) computeBarWidths();
    if(dirty) {
      redrawBar = true;
      // on the first redraw, also render the background into the cached bottom frame and bar images
      if(justLoaded) {
        justLoaded = false;
        if(frameImage==null) frameImage = Image.createImage(180,40);
        if(barImage==null) barImage = Image.createImage(barWidth,sheet(187).frameHeight);
        copy = true;
        frameGraphics = frameImage.getGraphics(); barGraphics = barImage.getGraphics();
      }
      int xext = ((GameCanvas.screenWidth-barWidth)>>1);
      SpriteSheet ss;
      (ss = sheet(9)).drawTiled(g,0,(centerY-(ss.frameHeight>>1))+8,GameCanvas.screenWidth,ss.frameHeight);
      if(copy) {ss.drawTiled(frameGraphics,0,(centerY-(ss.frameHeight>>1))+8-(GameCanvas.screenHeight-40),180,ss.frameHeight);
        ss.drawTiled(barGraphics,-(xext),(centerY-(ss.frameHeight>>1))+8-2,180,ss.frameHeight);
      }
      int x = (GameCanvas.screenWidth-320)>>1;
      int y = (GameCanvas.screenHeight-324)>>1;
      SpriteSheet panel;
      (panel = sheet(134)).drawFrame(g,x,y);
      if(copy) panel.drawFrame(barGraphics,x-xext,y-2);
      y+= panel.frameHeight;
      (panel = sheet(136)).drawFrame(g,x,y);
      (panel = sheet(137)).drawFrameAnchored(g,x+320,y,24);
      y+= panel.frameHeight;
      (panel = sheet(135)).drawFrame(g,x,y);
      if(copy) panel.drawFrame(frameGraphics,x,y-(GameCanvas.screenHeight-40));
      dirty = false;
    }
    SpriteSheet hub;
    (hub = sheet(133)).setTransform(0);
    hub.drawFrameAnchored(g,centerX,centerY,10);
    if(copy) hub.drawFrameAnchored(frameGraphics,centerX,centerY-(GameCanvas.screenHeight-40),10);
    hub.setTransform(1);
    hub.drawFrameAnchored(g,centerX,centerY,6);
    if(copy) hub.drawFrameAnchored(frameGraphics,centerX,centerY-(GameCanvas.screenHeight-40),6);
    if(phaseCount!=33) g.drawImage(frameImage,0,GameCanvas.screenHeight-frameImage.getHeight(),20);
  }
  
  public final void loadBoard(InputStream is) {board.load(is);}
  
  public final void loadBoard2(InputStream is) {board2.load(is);}
  
  private SpriteSheet sheet(int id) {
    return screen.getSpriteSheet(id);
  }
  
  /**
   * Strings come from the table of the current menu state, so the same id can differ by state.
   */
  private String text(int id) {
    return screen.getStrings(GameScreen.getMenuState()).getString(id);
  }
}
