/*
 * Runs the whole app as one GameCanvas subclass. onStart loads resource packs, builds the loading
 * caption, creates the Game2 object (game) and the Game object (screen), and fills their tables
 * from a binary resource. After that, update, render and onEvent all branch on the shared state
 * field: 0 hands work to game, 1 hands it to screen, and 2 to 6 show the loading bar. Commands
 * arrive as events that handleAction turns into enterState calls. Progress is saved as one record
 * whose field order in saveToStore must match loadFromStore exactly, and sounds are queued through
 * a small priority table.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static game and sound let the static helpers such as playSound reach the running instance; both
 * stay null until onStart assigns them.
 */
public final class GameScreen extends GameCanvas {

    /**
     * Assigned in onStart, so render checks it for null while update and onEvent assume it exists;
     * playSound reads its hintsOn flag.
     */
    public static Game2        game   = null;


    /**
     * Built right after game in onStart; loadConfig and readResource write its tables and board
     * data directly.
     */
    public Game       screen = null;
    /**
     * Created first in onStart, before any pack is loaded, because readResource hands every type 7
     * resource to sound.loadSound.
     */
    public static SoundPlayer     sound = null;


    /**
     * Values used here are 0 (game), 1 (screen) and 2 to 6 (loading bar). enterState assigns it
     * before running any per-state setup.
     */
    public int                    state;             
    /**
     * Percentage from 0 to 100, written by events 4, 5 and 6. paintLoadingBar uses it to size the
     * filled part of the bar.
     */
    private int                   progress;          
    /**
     * Built once in onStart and drawn by paintLoadingBar without a null check, so it must exist
     * before any loading state renders.
     */
    private Image                 barImage  = null;  
    /**
     * Chooses which glyph set list readResource passes when building font 1. onStart and state 4
     * set it to true; states 3, 5 and 6 set it to false.
     */
    private boolean               firstRun  = true;  
    /**
     * Set by command 113 and cleared on entering state 4. When loading in state 4 finishes, true
     * selects game action 1 and first copies totalScore into game.lastSlot.
     */
    public boolean                resultPending   = false;
    /**
     * Checked only after resultPending, when loading in state 4 finishes. True selects game action
     * 4, otherwise action 0 is used.
     */
    public boolean                bonusPending   = false;
    /**
     * One generator shared by randomBetween and randomInt.
     */
    private static Random         random    = new Random();

    
    /**
     * Passed to game.typeMultiTap each time state 0 is entered. Entering state 4 sets it from the
     * Integer data, or to 0 when data is null.
     */
    public int  selectedLevel  = -1;   
    // saveData and saveBackup serialized level state
    private byte[] saveData;    
    /**
     * Like saveData, this blob is stored with an int length prefix. A length of zero stands for
     * null, so an empty array also reads back as null.
     */
    private byte[] saveBackup;  

    
    /**
     * -1 means no position. closePack resets both to -1, and command 104 passes them to
     * screen.setLevel to restore a level.
     */
    public int  cursorRow  = -1;
    public int  cursorCol  = -1;
    /**
     * These scalars are written by saveToStore in declaration order (score, cursorRow, cursorCol,
     * lives), and loadFromStore reads them back in the same order.
     */
    public int  score      = 0;
    /**
     * Starts at 0, but a full closePack sets it to -1, so a fresh install and a reset profile hold
     * different values.
     */
    public int  lives      = 0;
    /**
     * Holds the Integer extra of command 102; command 107 sets it back to 0.
     */
    public int  lastScore  = 0;
    /**
     * Derived in command 102 from param / 100, with 6 remapped to 1 and 7 remapped to 5.
     */
    public int  stars      = 0;
    public boolean levelDone   = false;
    public boolean hasHint     = false;
    public boolean musicOn     = false;
    public boolean sfxOn       = false;
    public boolean tutorialDone = false;
    public boolean adFree      = false;

    
    /**
     * Six entries, one per level. totalScore loops to a fixed 6, and the save format stores no
     * array lengths, so all three arrays must keep this size for old records to load.
     */
    public int[]  levelScores = new int[6]; 
    public int[]  levelStars  = new int[6]; 
    /**
     * Saved as 8-byte longs, unlike the int arrays above.
     */
    public long[] levelTimes  = new long[6];

    // Sound
    

    public static int[] soundIds = new int[] {
        31,
        197,
        198,
        199,
        200,
        201,
        202,
        203,
        204,
        205,
        206
    };
    
    // Priority values for each sound (same length as soundIds)
    public static int[] soundPriorities = new int[] {
        0,
        0,
        0,
        0,
        5,
        4,
        3,
        2,
        1,
        0,
        1
    };


    
    /**
     * Priority of the last queued sound. While a sound is playing, playSound rejects any request
     * whose priority number is greater than this, so lower numbers can interrupt higher ones.
     * Example: after 204 (priority 1) starts, a request for 200 (priority 5) is dropped, while 205
     * (priority 0) plays. Ids not in the table get -1 and are never blocked.
     */
    private static int lastSoundPriority;  
    // -----------------------------------------------------------------------

    // =========================================================
    //  CONSTRUCTOR
    // =========================================================

    public GameScreen() {
        setFrameInterval(60);
    }

    // =========================================================
    //  GAMECANVAS CALLBACKS
    // =========================================================

    // Called once when the app starts. Loads pack data.
    public final void onStart() {  
        
        // Must precede every loadPack call, since sound resources in a pack are decoded through
        // this player inside readResource.
        sound = new SoundPlayer();
        
        loadPack(1, true);
        
        loadPack(2, true);
        // Set just before pack 0 loads, because readResource reads this flag when it builds font
        // resource 1.
        firstRun = true;

        loadPack(0, true);  
        // The label comes from string table 2, the same table getMenuState returns.
        setRightSoftLabel(getStrings(2).getString(9)); 
        
        setLeftSoftLabel("");

        
        // The caption is upper-cased and measured with font 1, so barImage is exactly the size of
        // the text. It is filled with the same colour paintLoadingBar uses for the background.
        String loadingText = getStrings(2).getString(34).toUpperCase();
        int loadingHeight  = getFont(1).height;
        int loadingWidth   = getFont(1).stringWidth(loadingText);
        barImage = Image.createImage(loadingWidth, loadingHeight);
        Graphics barGraphics = barImage.getGraphics();
        barGraphics.setColor(8818842); 
        barGraphics.fillRect(0, 0, loadingWidth, loadingHeight);
        getFont(1).drawString(barGraphics, loadingText, 0, 0, Graphics.TOP | Graphics.LEFT);

        
        // Entering state 2 runs no branch in enterState, which matters here because game and
        // screen do not exist yet.
        enterState(2, 0, null);
        
        // Progress is advanced once after each of the three setup steps below.
        startProgress(33);
        
        
        // game must be created before screen, and both before loadConfig, which writes straight
        // into their fields.
        game   = new Game2(this);         advanceProgress();
        screen = new Game(this);    advanceProgress();

        
        loadConfig();            advanceProgress();    
        
        // enterState unloads packs 5 and 4 again when states 3, 5 or 6 are entered.
        loadPack(5, false);
        loadPack(4, false);
        loadPack(3, false);
    }

    // Called every logic tick. Updates the active state and resets progress once the deadline has passed.
    public final void update() {  
        // The player ticks on every update, in every state, including the loading states.
        if (sound != null) {
            sound.tick();
        }
        // States 2 to 6 have no per-tick logic; the loading bar moves only through events 4 to 6.
        switch (state) {
            case 0:
                game.tickAnimation();
                break;
            case 1:
                screen.updateState();
                screen.updateGame();
                break;
            }
        
        // Session time limit: it applies only with game.tutorialOn set, on the board or a game
        // dialog screen, and only once Game2.timeStamp is nonzero. Example: timeStamp 5000 and
        // elapsedMillis 185001 give 180001 > 180000, so it fires. Zeroing timeStamp makes it fire
        // once. closePack(true) runs before postElapsedTime, so the record saved is already wiped,
        // and then the game ends with code 10.
        if (game.tutorialOn && 
            (state == 1 || (state == 0 && Game2.isDialogScreen(game.cursor))) && 
            Game2.timeStamp != 0L && elapsedMillis - Game2.timeStamp > 180000L) {
            Game2.timeStamp = 0L;
            closePack(true);
            postElapsedTime();
            screen.endGame(false, new Integer(10));
        }
    }

    // Draws the current game or loading screen.
    public final void render(Graphics g) {  
        // The clip is reset to the full screen every frame, so any clip left by the previous
        // frame's drawing cannot hide parts of this one.
        g.setClip(0, 0, screenWidth, screenHeight);

        switch (state) {
            case 0:
                if (game != null) {
                    // On game dialog screens the board is painted first and the game's overlay is
                    // drawn on top of it.
                    if (Game2.isDialogScreen(game.cursor)) {
                        screen.paint(g);
                    }
                    game.paint(g);
                }
                break;
            case 1:
                if (screen != null) {
                    screen.paint(g);
                }
                break;
            // All loading states share a single bar renderer.
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                paintLoadingBar(g);
                break;
            }
    }

    // Paints the animated loading progress bar using sprite slicing.
    private void paintLoadingBar(Graphics g) {  
        // The background is always painted, so only this flat colour shows until both sprite
        // sheets 5 and 4 are available.
        g.setColor(8818842); 
        g.fillRect(0, 0, screenWidth, screenHeight);
        SpriteSheet loadingBarSprite = getSpriteSheet(5);
        SpriteSheet bgSprite       = getSpriteSheet(4);
        if (loadingBarSprite != null && bgSprite != null) {
            // The bar sits 10 px above the bottom edge, with room left beneath it for the corner
            // sprite's height.
            int barY  = screenHeight - 10 - loadingBarSprite.frameHeight - bgSprite.frameHeight;
            int barX  = 10;
            // A 10 px margin is kept on each side. The two 3 px end caps take 6 px of barW, which
            // leaves barW - 6 for the middle.
            int barW  = screenWidth - 20;
            // The left cap uses its filled variant as soon as progress is above zero.
            if (progress > 0) {
                loadingBarSprite.drawClipped(g, barX, barY, 0, 0, 3, 9);
            } else {
                loadingBarSprite.drawClipped(g, barX, barY, 0, 9, 3, 9);
            }

            // Example: screenWidth 240 gives barW 220 and an interior of 214; progress 50 makes
            // the filled part 107 px and the empty part 107 px. The clamp covers negative progress
            // or a screen narrower than 26 px.
            int middleWidth = (barW - 6) * progress / 100;
            if (middleWidth < 0) middleWidth = 0;
            loadingBarSprite.drawTiledRegion(g, barX + 3, barY, middleWidth, 9, 3, 0, 3, 9);  // filled part
            loadingBarSprite.drawTiledRegion(g, barX + 3 + middleWidth, barY, (barW - 6) - middleWidth, 9, 3, 9, 3, 9);  // empty part
            // The right cap switches to its filled variant only at exactly 100, which event 6
            // sets.
            if (progress == 100) {
                loadingBarSprite.drawClipped(g, barX + barW - 3, barY, 6, 0, 3, 9);
            } else {
                loadingBarSprite.drawClipped(g, barX + barW - 3, barY, 6, 9, 3, 9);
            }

            // Draw the caption image above the bar.
            g.drawImage(barImage, barX, barY - barImage.getHeight(), Graphics.TOP | Graphics.LEFT);  

            // Draw the corner icon, except in state 4.
            if (state != 4) {
                // Drawn 1 px inside the bottom-right corner.
                bgSprite.drawFrame(g,
                    screenWidth  - bgSprite.frameWidth  - 1,
                    screenHeight - bgSprite.frameHeight - 1);
            }
        }
    }

    
   

    // Transitions to a new game state and sets up per-state UI.
    public final void enterState(int newState, int actionId, Object data) {  
        // state changes before the switch runs, so everything called from here already sees the
        // new state.
        state = newState;

        switch (state) {
            case 0:
                // actionId tells the game which screen to open. handleAction uses the codes 0, 1,
                // 3, 4 and 7 to 19.
                game.typeMultiTap(actionId, selectedLevel);
                break;

            case 1: 
                setLeftSoftLabel("");
                // String 38 of the table getMenuState returns, which is always table 2.
                setRightSoftLabel(getStrings(getMenuState()).getString(38));
                break;

            // Loading states whose right soft key cancels the load (see handleAction). Pack 0
            // stays loaded unless actionId is 0. Packs 5 and 4 are always unloaded, and the
            // current sound is stopped.
            case 3:
            case 5:
            case 6:
                setLeftSoftLabel("");
                setRightSoftLabel(getStrings(getMenuState()).getString(36));
                // Cleared so that font 1, when loaded again, is built with the single glyph set
                // {3}.
                firstRun = false;
                if (actionId == 0) {
                    unloadPack(0);
                }
                unloadPack(5);
                unloadPack(4);
                sound.stopCurrent();
                
                break;

            case 4:
                // Command 113 assigns resultPending after calling screen.endGame. A clear made
                // here when state 4 is entered therefore cannot erase the new value.
                resultPending = false;
                setLeftSoftLabel("");
                setRightSoftLabel("");

                // Extract the selected level index from data if provided.
                if (data != null) {
                    // data must be an Integer or null; any other type throws a ClassCastException.
                    selectedLevel = (Integer)data;
                } else {
                    selectedLevel = 0;
                }
                firstRun = true;
                break;
        }
    }

    // Key/event dispatch — tries state action handlers first, then delegates to game/note modes.
    public final void onEvent(int event, int param, Object extra) {

        
        // handleAction returns true only while debug mode is on (never) or when it drops commands
        // in state 4. Every other event, including commands it has just acted on, is also passed
        // on below, using the state it may just have changed.
        if (handleAction(event, param, extra)) {
            return;
        }
        switch (state) {
            case 0: 
                game.handleEvent(event, param, extra);
                break;
            case 1: 
                // Only event and param reach the board; extra is dropped.
                screen.onBoardCleared(event, param);
                break;
        }
    }

    // Handles high-level events (key code 0, progress 4-6, commands 102-132). Returns true if consumed.
    private boolean handleAction(int event, int param, Object extra) {
        // Drop the commands that a game queued before it ended (the trial limit in the same update):
        // their dialogs need the packs that endGame is loading again
        if (state == 4 && event >= 102) {
            return true;
        }
        switch (event) {
            // --- Key event (event = 0) ---
            case 0: 
                // Always false, so key events are never blocked here.
                if (isDebugMode())
                    return true;
                
                // Soft key right (cancel / back).
                if (param == GameCanvas.KEY_SOFT_RIGHT) {
                    // The right soft key depends on state: in 2 it calls stop(); in 3 or 5 it
                    // cancels and ends the game with code 1; in 6 it ends with code 5. In state 4
                    // it does nothing, and that state's label is empty.
                    if (state == 2) {
                        stop();
                        break;
                    }
                    if (state == 3 || state == 5) {
                        cancelLoading();
                        screen.endGame(false, new Integer(1));
                        break;
                    }
                    if (state == 6) {
                        cancelLoading();
                        screen.endGame(false, new Integer(5));
                    }
                }
                break;

            // --- Progress callbacks (events 4-6) ---
            case 4: 
                
                // Events 4 and 5 both copy param straight into progress; paintLoadingBar expects a
                // value from 0 to 100.
                progress = param;
                break;
            case 5: 
                progress = param;
                break;
            case 6: 
                progress = 100;
                // The full bar is painted before the state changes, because after enterState(0, …)
                // render no longer draws it.
                repaintNow();  // Force one frame to render 100%.
                // Where loading ends decides what follows. State 2 opens the game with action 3,
                // states 3 and 6 post 103 (restart the level), state 5 posts 105 (start the
                // level), and state 4 picks action 1, 4 or 0 from the pending flags.
                if (state == 2) {
                    enterState(0, 3, null); 
                } else if (state == 3 || state == 6) {
                    postEvent(103, 0, null);  
                } else if (state == 5) {
                    postEvent(105, 0, null);
                } else if (state == 4) {
                    if (resultPending) {
                        game.lastSlot = totalScore();  
                        enterState(0, 1, null);
                    } else if (bonusPending) {
                        enterState(0, 4, null);
                    } else {
                        enterState(0, 0, null);
                    }
                }
                break;

            // --- Custom commands (event = 102+) ---
            case 103:
                // The board is restarted before state 1 is entered, so its first update already
                // sees the fresh level.
                screen.restartLevel();
                enterState(1, 0, null);
                break;
            case 104:
                stopSound();
                // Loading state 5 is entered before setLevel starts restoring. When loading
                // completes, event 6 posts 105, which calls screen.startLevel.
                enterState(5, 0, null);  // Show loading screen while restoring.
                screen.setLevel(cursorRow, cursorCol, true);  // Restart with checkpoint data.
                break;
            case 105:
                   screen.startLevel();
                enterState(1, 0, null);
                break;
            case 102: {
                stopSound();
                // extra must be an Integer. Example: param 650 gives 6 and then 1 star, 712 gives
                // 7 and then 5, and 300 stays 3. postElapsedTime drops the checkpoint and saves
                // before loading state 3 starts.
                int value = ((Integer) extra).intValue();
                lastScore = value;
                stars = param / 100;
                if (stars == 6) {
                    stars = 1;
                }
                if (stars == 7) {
                    stars = 5;
                }
                postElapsedTime();
                enterState(3, 0, null);
                screen.setLevel(param, value, true);
                break;
            }
            case 115:
                enterState(0, 8, null);
                break;
            case 113:
                screen.endGame(true, extra);
                // Written after endGame returns; see the note on state 4 in enterState.
                resultPending = (param == 1);
                break;
            case 123:
                screen.stepSubMode();
                enterState(1, 0, null);
                break;
            case 118:
                 screen.nextWorld(); 
               break;
            case 107:
                enterState(3, 0, null);
                // closePack(false) keeps scores and flags but drops the checkpoint blobs, the
                // cursor and the score; postElapsedTime then saves that state.
                lastScore = 0;
                closePack(false);
                postElapsedTime();
                screen.setLevel(0, 0, true);
                break;
                
                
            case 116:
                screen.resetToStart();
                enterState(1, 0, null);
                break;
            case 109:
                enterState(3, 0, null);
                // Same loading path as command 107, but with 4 as the second argument to setLevel.
                screen.setLevel(0, 4, true);
                break;

            case 111:
                screen.markDirty();
                enterState(1, 0, null);
                break;
            case 112:
                screen.retry();
                enterState(1, 0, null);
                break;
            case 110:
                enterState(0, 7, null); 
                break;
            case 117:
                enterState(0, 9, null);
                break;
            case 119:
                // Commands 119 and 122 store param on game before enterState, so typeMultiTap
                // already sees the new value.
                game.variant = param;
                enterState(0, 10, null);
                break;
            case 120:
                screen.markDirtyNow();
                enterState(1, 0, null);
                break;
            case 121:
                enterState(0, 11, null);
                break;
            case 122:
                game.currentSet = param;
                enterState(0, 12, null);
                break;
            case 124:
                enterState(0, 13, null);
                break;
            case 108:
                enterState(0, 14, null);
                break;
            case 125:
                enterState(0, 15, null);
                break;
            case 126:
                enterState(0, 17, null);
                break;
            case 127:
                // Unlike most board commands, 127 and 132 switch to state 1 before calling into
                // screen.
                enterState(1, 0, null);
                screen.startRestart();
                break;
            case 128:
                // levelActive is cleared before restartLevel runs.
                screen.levelActive = false;
                screen.restartLevel();
                enterState(1, 0, null);
                break;
            case 129:
                enterState(0, 16, null);
                break;
            case 130:
                enterState(0, 18, null);
                break;
            case 131:
                enterState(0, 19, null);
                break;                
            case 132:
                enterState(1, 0, null);
                screen.beginResume();
                break;
                
                
            
        }
        // Reached by every event that was not dropped above, handled or not, so onEvent forwards
        // it as well.
        return false;
    }

    // =========================================================
    //  MIDLET LIFECYCLE
    // =========================================================

    // App moved to background — pause current music.
    public final void onPause() { 
        // Only pauses; nothing is saved here.
        if (sound != null) {
            sound.pause();
        }
    }

    // App returned to foreground — resume game rendering.
    public final void onResume() {
        // When the game shows a dialog over the board, the board is marked dirty because it is
        // painted underneath. The widget indices are reset to -1 so that no highlight survives the
        // pause.
        if (state == 0) {
            if (Game2.isDialogScreen(game.cursor)) {
                screen.dirty = true;
            }
            game.previousWidget = -1;
            game.highlightWidget = -1;
        } else if (state == 1) {
            screen.dirty = true;
            // Resuming during play posts 110, which opens the game with action 7 instead of
            // returning straight to the board.
            postEvent(110, 0, null);
        }
        // Sound is resumed in every state except 10.
        if (sound != null && state != 10) {
            sound.resume();
        }
    }

    // Returns a random integer from min to max inclusive.
    public static int randomBetween(int min, int max) {
        // Example: min 3 and max 5 give a range of 3, so the remainder 0 to 2 maps to 3 to 5.
        return min + Math.abs(random.nextInt()) % (max - min + 1);
    }

    // Resource deallocation
    public final void onExit() {
        if (sound != null) {
            sound.destroy();
        }
        // The player is released before the application is told to quit.
        RollIt.instance.quit();
    }

    // =========================================================
    //  RESOURCE LOADING
    // =========================================================

    // Loads a resource by type. Handles level data, sprite sheets, fonts and sounds.
    public final Object readResource(InputStream is, int index, int size, int type) {
        // A recognised type and index returns a new object. Board data (type 1) goes straight into
        // screen, and null is returned to mean it was consumed there. Anything unmatched, or any
        // branch that throws, falls through to the superclass loader.
        try {
            switch (type) {
                case 1:
                    // Only these type 1 indices go to loadBoard; 107 uses loadBoard2, and any
                    // other type 1 index goes to the superclass loader.
                    if (index == 58 || index == 102 ||
                        index == 131 || index == 91 ||
                        index == 65 || index == 98 ||
                        index == 72 || index == 83 ||
                        index == 84) {
                        screen.loadBoard(is);
                        return null;
                    } else if (index == 107) {
                        screen.loadBoard2(is);
                        return null;
                    }
                    break;

                // The third argument takes values 0 to 3. Some sheets also read the raw bytes of a
                // companion index (46 uses 45, 9 uses 8, 44 uses 43, and so on). The last argument
                // is true only for 134, 135 and 137.
                case 2:
                    if (index == 46) {
                        return new SpriteSheet(is, size, 0, getBytes(45), false);
                    } else if (index == 47 || index == 50 || index == 51) {
                        return new SpriteSheet(is, size, 1, null, false);
                    } else if (index == 9) {
                        return new SpriteSheet(is, size, 0, getBytes(8), false);
                    } else if (index == 22) {
                        return new SpriteSheet(is, size, 1, null, false);
                    } else if (index == 24) {
                        return new SpriteSheet(is, size, 2, null, false);
                    } else if (index == 44) {
                        return new SpriteSheet(is, size, 0, getBytes(43), false);
                    } else if (index == 181) {
                        return new SpriteSheet(is, size, 0, getBytes(180), false);
                    } else if (index == 188) {
                        return new SpriteSheet(is, size, 0, getBytes(184), false);
                    } else if (index == 187) {
                        return new SpriteSheet(is, size, 0, getBytes(185), false);
                    } else if (index == 195) {
                        return new SpriteSheet(is, size, 1, null, false);
                    } else if (index == 177) {
                        return new SpriteSheet(is, size, 3, getBytes(176), false);
                    } else if (index == 178) {
                        return new SpriteSheet(is, size, 0, getBytes(176), false);
                    } else if (index == 134 || index == 135 || index == 137) {
                        return new SpriteSheet(is, size, 0, getBytes(132), true);
                    } else if (index == 158) {
                        return new SpriteSheet(is, size, 0, getBytes(152), false);
                    } else if (index == 159) {
                        return new SpriteSheet(is, size, 0, getBytes(153), false);
                    } else if (index == 160) {
                        return new SpriteSheet(is, size, 0, getBytes(154), false);
                    } else if (index == 164) {
                        return new SpriteSheet(is, size, 0, getBytes(155), false);
                        
                    } else if (index == 52 || index == 53 || index == 54 ||
                               index == 55 || index == 56 || index == 57) {
                        return new SpriteSheet(is, size, 3, null, false);
                    } else if (index == 59 || index == 60 || index == 61 ||
                               index == 62 || index == 63 || index == 64) {
                        return new SpriteSheet(is, size, 3, null, false);
                    } else if (index == 85 || index == 86 || index == 87 ||
                               index == 88 || index == 89 || index == 90) {
                        return new SpriteSheet(is, size, 3, null, false);
                    } else if (index == 73 || index == 74 || index == 75 ||
                               index == 76 || index == 77 || index == 78 ||
                               index == 79 || index == 80 || index == 81 || index == 82) {
                        return new SpriteSheet(is, size, 3, null, false);
                    } else if (index == 66 || index == 67 || index == 68 ||
                               index == 69 || index == 70 || index == 71) {
                        return new SpriteSheet(is, size, 3, null, false);
                    } else if (index == 92 || index == 93 || index == 94 ||
                               index == 95 || index == 96 || index == 97) {
                        return new SpriteSheet(is, size, 3, null, false);
                    } else if (index == 99 || index == 100) {
                        return new SpriteSheet(is, size, 3, null, false);
                    } else if (index == 103 || index == 104 || index == 105 || index == 106) {
                        return new SpriteSheet(is, size, 3, null, false);
                    } else if (index == 101) {
                        return new SpriteSheet(is, size, 1, null, false);
                    } else if (index == 112 || index == 113 || index == 114 ||
                               index == 115 || index == 116) {
                        return new SpriteSheet(is, size, 3, null, false);
                    } else if (index == 117 || index == 123) {
                        return new SpriteSheet(is, size, 1, null, false);
                    } else if (index == 118 || index == 119 || index == 120 ||
                               index == 121 || index == 122) {
                        return new SpriteSheet(is, size, 3, null, false);
                    } else if (index == 124) {
                        return new SpriteSheet(is, size, 2, null, false);
                    } else if (index == 130) {
                        return new SpriteSheet(is, size, 1, null, false);
                    } else if (index == 125 || index == 126 || index == 127 ||
                               index == 128 || index == 129) {
                        return new SpriteSheet(is, size, 3, null, false);
                    } else if (index == 133) {
                        return new SpriteSheet(is, size, 1, null, false);
                    } else if (index == 138 || index == 145) {
                        return new SpriteSheet(is, size, 2, null, false);
                    } else if (index == 139 || index == 146 || index == 140 ||
                               index == 147 || index == 141 || index == 148 ||
                               index == 142 || index == 149 || index == 143 || index == 150) {
                        return new SpriteSheet(is, size, 3, null, false);
                    } else if (index == 144 || index == 151) {
                        return new SpriteSheet(is, size, 1, null, false);
                    } else if (index == 108) {
                        return new SpriteSheet(is, size, 2, null, false);
                    } else if (index == 109) {
                        return new SpriteSheet(is, size, 1, null, false);
                    } else if (index == 110 || index == 111) {
                        return new SpriteSheet(is, size, 3, null, false);
                    } else if (index == 156) {
                        return new SpriteSheet(is, size, 3, null, false);
                    } else if (index == 38 || index == 40 || index == 41) {
                        return new SpriteSheet(is, size, 1, null, false);
                    }
                    break;

                case 7:
                    // Relies on sound having been created first in onStart.
                    return sound.loadSound(is, size);  

                case 3:
                    // Font 183 is paired with bytes 182. Font 1 is paired with bytes 0 and gets
                    // glyph sets {0, 2, 1} while firstRun is true, otherwise {3}.
                    if (index == 183) {
                        return new BitmapFont(is, getBytes(182));
                    } else if (index == 1) {
                        if (firstRun) {
                            return new BitmapFont(is, getBytes(0), 
                                                  new int[]{0, 2, 1});
                        } else {
                            return new BitmapFont(is, getBytes(0),
                                                  new int[]{3});
                        }
                    }
                    break;
            }
        } catch (Exception e) {
            String errMsg = "Error in load resource " + type + " " + e;
        }
        return super.readResource(is, index, size, type);
    }

    // =========================================================
    //  CONFIGURATION / LEVEL DATA LOADING
    // =========================================================

    // Loads table data from binary resource 666.
    private void loadConfig() {
        // Tables are read from resource /666 in a fixed order with no tags, so this sequence must
        // match the file's layout exactly. If any read fails, the exception is swallowed and every
        // field after that point keeps its old value.
        try {
            Object rawData = null;
            InputStream configStream = getClass().getResourceAsStream("/666");
            DataInputStream dis = new DataInputStream(configStream);

            // Animation and pattern tables for game.
            game.delays = readIntArray(dis);    
            game.offsetsX = readIntArray(dis);    
            game.offsetsY = readIntArray(dis);    
            game.dropOffsets = readIntArray(dis);    
            game.spriteImages = readIntArray(dis);    
            game.spriteFrames = readIntArray(dis);    
            game.patterns0 = readIntQuad(dis);    
            game.patterns1 = readIntQuad(dis);    
            game.patterns2 = readIntQuad(dis);   
            game.patterns3 = readIntQuad(dis);   

            
            // Level tables for screen.
            screen.pieceCounts   = readIntArray(dis);    
            screen.groupCounts     = readIntArray(dis);  
            screen.bonusThresholds = readShortMatrix(dis);   
            screen.slotCounts = readIntMatrix(dis);    
            screen.slotSizes   = readIntMatrix(dis);  
            screen.cooldowns   = readIntCube(dis);    
            screen.timeCosts  = readIntMatrix(dis);  
            screen.targetCounts   = readShortArray(dis);  
            screen.worldKinds            = readIntArray(dis);      
            screen.scoreGoals   = readShortMatrix(dis);  
            screen.timeBudgets            = readIntArray(dis);      
            screen.penalties    = readShortArray(dis);  
            screen.clearTargets        = readIntArray(dis);      
            screen.primaryValues    = readIntMatrix(dis);  
            screen.secondaryValues    = readIntMatrix(dis);  
            screen.slotMasks     = readIntMatrix(dis); 
            screen.featureIds   = readIntMatrix(dis); 
            screen.limits   = readIntCube(dis);   

         
            // Static drawing tables shared by every Reel.
            Reel.tickImages      = readShortArray(dis);      
            Reel.tickTransforms      = readIntArray(dis);     
            Reel.tickX      = readIntArray(dis);    
            Reel.tickY    = readIntArray(dis);   
            Reel.atmTransforms    = readIntArray(dis); 
            Reel.atmImages     = readShortArray(dis); 
            Reel.handX    = readIntArray(dis);    
            Reel.handY    = readIntArray(dis);  
            Reel.frameMirror      = readIntArray(dis); 
            Reel.frameImages    = readIntArray(dis);  
            Reel.frameTransforms1          = readIntArray(dis); 
            Reel.frameTransforms2          = readIntArray(dis); 
            Reel.frameAnchors1      = readIntArray(dis); 
            Reel.frameAnchors2      = readIntArray(dis); 
            Reel.frameX   = readIntMatrix(dis);  
            Reel.frameY = readIntMatrix(dis);   
            Reel.tileImages1        = readIntMatrix(dis);  
            Reel.tileImages2 = readIntMatrix(dis);  
            Reel.tileX1        = readIntMatrix(dis); 
            Reel.tileX2 = readIntMatrix(dis);  
            Reel.tileY1      = readIntMatrix(dis);   
            Reel.tileY2  = readIntMatrix(dis);  
            Reel.tileAnchor1    = readIntMatrix(dis);    
            Reel.tileAnchor2   = readIntMatrix(dis);    
            Reel.tileAnchor4    = readIntMatrix(dis);  
            Reel.tileTransforms1     = readIntMatrix(dis);  
            Reel.tileTransforms2     = readIntMatrix(dis); 
            Reel.tileX3     = readIntMatrix(dis); 
            Reel.tileX4     = readIntMatrix(dis); 
            Reel.tileY3     = readIntMatrix(dis); 
            Reel.tileY4     = readIntMatrix(dis); 
            Reel.tileAnchor3      = readIntMatrix(dis); 
            Reel.boardTiles = readIntMatrix(dis); 
            dis.close();

        } catch (Exception e) {
        }
    }

    // === Array reader helpers for level config ===
    private static int[] readIntArray(DataInputStream dis) throws Exception {  
        // The length is a signed byte, so at most 127 entries; each element is a signed byte from
        // -128 to 127. Entries fill from the last index down. Example: bytes 03 0A 0B 0C give {12,
        // 11, 10}.
        byte len = dis.readByte();
        int[] arr;
        int i = (arr = new int[len]).length;
        while (i-- > 0) arr[i] = dis.readByte();
        return arr;
    }

    /**
     * Rows fill from last to first, and each row carries its own length byte. Example: 02 | 01 05
     * | 02 07 08 gives matrix[1] = {5} and matrix[0] = {8, 7}.
     */
    private static int[][] readIntMatrix(DataInputStream dis) throws Exception {
        byte rows = dis.readByte();
        int[][] matrix;
        int i = (matrix = new int[rows][]).length;
        while (i-- > 0) {
            byte cols = dis.readByte();
            matrix[i] = new int[cols];
            int j = matrix[i].length;
            while (j-- > 0) matrix[i][j] = dis.readByte();
        }
        return matrix;
    }

    /**
     * Same reversed, length-prefixed layout as readIntMatrix, nested one level deeper; every
     * sub-array has its own length byte.
     */
    private static int[][][] readIntCube(DataInputStream dis) throws Exception {
        byte dim1 = dis.readByte();
        int[][][] cube;
        int i = (cube = new int[dim1][][]).length;
        while (i-- > 0) {
            byte dim2 = dis.readByte();
            cube[i] = new int[dim2][];
            int j = cube[i].length;
            while (j-- > 0) {
                byte dim3 = dis.readByte();
                cube[i][j] = new int[dim3];
                int k = cube[i][j].length;
                while (k-- > 0) cube[i][j][k] = dis.readByte();
            }
        }
        return cube;
    }

    /**
     * Four levels deep. The second-level length is read inline rather than into a local, but the
     * stream order is the same.
     */
    private static int[][][][] readIntQuad(DataInputStream dis) throws Exception {
        byte dim1 = dis.readByte();
        int[][][][] quad;
        int i = (quad = new int[dim1][][][]).length;
        while (i-- > 0) {
            quad[i] = new int[dis.readByte()][][];
            int j = quad[i].length;
            while (j-- > 0) {
                byte dim3 = dis.readByte();
                quad[i][j] = new int[dim3][];
                int k = quad[i][j].length;
                while (k-- > 0) {
                    byte dim4 = dis.readByte();
                    quad[i][j][k] = new int[dim4];
                    int l = quad[i][j][k].length;
                    while (l-- > 0) quad[i][j][k][l] = dis.readByte();
                }
            }
        }
        return quad;
    }

    // Values stored as shorts
    private static int[] readShortArray(DataInputStream dis) throws Exception {
        // The length is one byte, and each element is a big-endian signed 16-bit value, stored in
        // reverse like readIntArray.
        byte len = dis.readByte();
        int[] arr;
        int i = (arr = new int[len]).length;
        while (i-- > 0) arr[i] = dis.readShort();
        return arr;
    }

    /**
     * Row lengths are bytes and cells are 16-bit values, with both rows and cells filled in
     * reverse.
     */
    private static int[][] readShortMatrix(DataInputStream dis) throws Exception {
        byte rows = dis.readByte();
        int[][] matrix;
        int i = (matrix = new int[rows][]).length;
        while (i-- > 0) {
            byte cols = dis.readByte();
            matrix[i] = new int[cols];
            int j = matrix[i].length;
            while (j-- > 0) matrix[i][j] = dis.readShort();
        }
        return matrix;
    }

    // =========================================================
    //  SCORE AND SAVE DATA
    // =========================================================

    // Sums all per-level scores into a total.
    public final int totalScore() {
        // The loop bound is a fixed 6, matching the size of levelScores.
        int total = 0;
        for (int i = 0; i < 6; i++) {
            total += levelScores[i];
        }
        return total;
    }

    // Updates best score for a level (only if new score is higher).
    public final void recordLevelScore(int level, int newScore) {
        // level must be 0 to 5. The record is saved on every call, even when the best score does
        // not change.
        levelScores[level] = Math.max(levelScores[level], newScore);
        saveToStore(game.getStatusText());
    }

    // Serializes all game state (levels, scores, settings) to persistent storage.
    public final void saveToStore(String storeName) {  
        // Layout: blob length and bytes, backup length and bytes, four ints, 6 ints, 6 ints, 6
        // longs, two ints, then six booleans. Without blobs that is 4 + 4 + 16 + 24 + 24 + 48 + 8
        // + 6 = 134 bytes.
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            // Write save data blobs.
            if (saveData == null) {
                dos.writeInt(0);
            } else {
                dos.writeInt(saveData.length);
                dos.write(saveData);
            }
            if (saveBackup == null) {
                dos.writeInt(0);
            } else {
                dos.writeInt(saveBackup.length);
                dos.write(saveBackup);
            }

            dos.writeInt(score);
            dos.writeInt(cursorRow);
            dos.writeInt(cursorCol);
            dos.writeInt(lives);
            for (int i = 0; i < levelScores.length; i++) dos.writeInt(levelScores[i]);
            for (int i = 0; i < levelStars.length;  i++) dos.writeInt(levelStars[i]);
            for (int i = 0; i < levelTimes.length;  i++) dos.writeLong(levelTimes[i]);
            dos.writeInt(lastScore);
            dos.writeInt(stars);
            dos.writeBoolean(levelDone);
            dos.writeBoolean(hasHint);
            dos.writeBoolean(musicOn);
            dos.writeBoolean(sfxOn);
            dos.writeBoolean(adFree);
            dos.writeBoolean(tutorialDone);

            dos.close();
            byte[] data = baos.toByteArray();
            // The record name is game.getStatusText() at every call site shown.
            saveRecord(storeName, data);
        } catch (Exception e) {  
            // Swallow exception — save failure is non-fatal.
        }
    }

   
    /**
     * Reads the fields in exactly the order saveToStore writes them. With no record, a full
     * closePack resets progress. If a read fails partway, the fields read so far keep their new
     * values and the rest keep their old ones.
     */
    public final void loadFromStore(String storeName) {  
        try {
            byte[] recordData = loadRecord(storeName);
            if (recordData == null) {
                closePack(true);
                return;
            }
            ByteArrayInputStream bais = new ByteArrayInputStream(recordData);
            DataInputStream dis = new DataInputStream(bais);

           
            int saveDataSize = dis.readInt();
            if (saveDataSize == 0) {
                saveData = null;
            } else {
                saveData = new byte[saveDataSize];
                dis.read(saveData);
            }
            int backupSize = dis.readInt();
            if (backupSize == 0) {
                saveBackup = null;
            } else {
                saveBackup = new byte[backupSize];
                dis.read(saveBackup);
            }

            score     = dis.readInt();
            cursorRow = dis.readInt();
            cursorCol = dis.readInt();
            lives     = dis.readInt();
            for (int i = 0; i < levelScores.length; i++) levelScores[i] = dis.readInt();
            for (int i = 0; i < levelStars.length;  i++) levelStars[i]  = dis.readInt();
            for (int i = 0; i < levelTimes.length;  i++) levelTimes[i]  = dis.readLong();
            lastScore = dis.readInt();
            stars     = dis.readInt();
            levelDone  = dis.readBoolean();
            hasHint    = dis.readBoolean();
            musicOn    = dis.readBoolean();
            sfxOn      = dis.readBoolean();
            adFree     = dis.readBoolean();
            tutorialDone = dis.readBoolean();

            dis.close();
        } catch (Exception e) {  
            // Read failure is non-fatal.
        }
    }

    // Resets game state. If fullReset=true, also clears scores, times and flags.
    public final void closePack(boolean fullReset) {  
        // Every call drops both blobs, the cursor and the score. A full reset also clears scores,
        // times and flags, and sets lives to -1.
        saveData    = null;
        saveBackup  = null;
        cursorRow   = -1;
        cursorCol   = -1;
        score       = 0;

        // On full reset, clear all progress
        if (fullReset) {
            lives      = -1;
            lastScore  = 0;
            stars      = 0;
            for (int i = 0; i < levelScores.length; i++) levelScores[i] = 0;
            for (int i = 0; i < levelStars.length;  i++) levelStars[i]  = 0;
            for (int i = 0; i < levelTimes.length;  i++) levelTimes[i]  = 0L;
            levelDone    = false;
            hasHint      = false;
            musicOn      = false;
            sfxOn        = false;
            adFree       = false;
            tutorialDone = false;
        }
    }

    // Drops the checkpoint blob and persists state.
    public final void postElapsedTime() {
        // The checkpoint is dropped before saving, so the stored record cannot resume the current
        // level. System.gc only asks the VM to collect.
        saveData = null;
        System.gc();  
        saveToStore(game.getStatusText());
    }

    // Saves a checkpoint, but only while on the board or when the game is finished.
    public final void dispatchKeyEvents() {  
        // A checkpoint is written only on the board or on a game dialog screen drawn over it.
        if (state == 1 || (state == 0 && Game2.isDialogScreen(game.cursor))) {  
            dispatchEvents();
        }
    }

    // Saves in-progress state for checkpoint resumption.
    public final void dispatchEvents() {
        try {
            // screen.saveGame writes into a buffer that starts at 1500 bytes and grows as needed.
            // If it throws, saveData keeps its previous blob, and the record is saved in either
            // case.
            ByteArrayOutputStream baos = new ByteArrayOutputStream(1500);
            DataOutputStream dos = new DataOutputStream(baos);
            screen.saveGame(dos);
            saveData = baos.toByteArray();
            baos.close();
        } catch (Exception e) {  
        }
        saveToStore(game.getStatusText());
    }

    // Restores in-progress state from checkpoint blob.
    public final void restoreState() {  
        // Does nothing without a blob. screen.restoreGame has to read the same layout that
        // screen.saveGame wrote.
        if (saveData != null && saveData.length > 0) {
            try {
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(saveData));
                screen.restoreGame(dis);
                dis.close();
            } catch (Exception e) {  
            }
        }
    }

    // Checks if a checkpoint blob is available for resumption.
    public final boolean hasSaveData() {  
        if (saveData != null && saveData.length > 0) {
            return true;
        }
        return false;
    }

    // =========================================================
    //  UTILITIES
    // =========================================================

    // Always returns false.
    private static boolean isDebugMode() { 
        return false;              
    }

    // Starts sound 31 unless it is already the current one.
    public static void playDefaultSound() {  
        // Compares the player's current slot, boxed, with the resource for sound 31. If that
        // resource is null the comparison fails, and playSound then returns early anyway.
        if (!new Integer(sound.currentSlot).equals(RollIt.canvas.getResource(31))) {
            playSound(31);  
        }
    }

    // Plays a priority-mapped sound effect.
    public static void playSound(int soundId) {  
        // Every sound is gated on game.hintsOn, then on a mapped resource index of 0 or more, then
        // on priority.
        if (!game.hintsOn) return;
        if (soundId == -1) return;

        if (RollIt.canvas.getResource(soundId) == null) return;
        int resIndex = ((Integer)RollIt.canvas.getResource(soundId)).intValue();
        if (resIndex < 0) return;

        int priority = lookupPriority(soundId);

        if (sound.isPlaying() && priority > lastSoundPriority) return;

        lastSoundPriority = priority;
        new StringBuffer().append("Play Sound ").append(resIndex).toString();
        // The second argument is true only for sound 31.
        sound.queueSound(resIndex, soundId == 31);  
    }

    // Looks up the priority of a sound id, or -1 if it is not listed.
    private static int lookupPriority(int soundId) {
        // Linear search; soundPriorities must stay the same length as soundIds.
        for (int i = 0; i < soundIds.length; i++) {
            if (soundIds[i] == soundId) {
                return soundPriorities[i];
            }
        }
        return -1;
    }

    // Stops the currently playing sound.
    public static void stopSound() { 
        // Tolerates being called before onStart has created the player.
        if (sound != null) sound.stopCurrent(); 
    }

    public static int getMenuState() { 
        // A constant; every string lookup that goes through it uses table 2.
        return 2;               
    }

    // Formats milliseconds as "MM:SS" string.
    public static String formatTime(int totalSeconds) {
        // Example: 125000 gives minutes 2 and seconds 125 % 60 = 5, so "02:05". Minutes are not
        // capped, so 6000000 gives "100:00".
        String result = "";
        int minutes = totalSeconds / 60000;
        int seconds = (totalSeconds / 1000) % 60;
        if (minutes < 10) result = result + "0";
        result = result + minutes + ":";
        if (seconds < 10) result = result + "0";
        result = result + seconds;
        return result;
    }

    // Returns a random integer from 0 to (maxExclusive - 1).
    public static int randomInt(int maxExclusive) {  
        // The zero check avoids a division by zero in the remainder below.
        if (maxExclusive == 0) {
            return 0;
        }
        return Math.abs(random.nextInt()) % maxExclusive;
    }

    // Calculates sum of 1 + 2 + 3 + ... + n.
    public static int sumTo(int n) {
        // Returns n(n + 1) / 2 by looping, for example n = 4 gives 10. Zero or a negative n
        // returns 0.
        int sum = 0;
        for (int i = 1; i <= n; i++) {
            sum += i;
        }
        return sum;
    }
}
