import javax.microedition.lcdui.Graphics;

// a piece sitting in a cell (Sprite) of the disc
public final class Junction {

  /**
   * Frames per animation, indexed by anim. Anims 0 and 2 last zero frames, so they end on their
   * first step.
   */
  private static final int[] animLengths = {0, 4, 0, 4, 6, 4, 2, 6, 4, 6, 6, 6, 8};
  private static final int moveSteps = 3;
  private Game game;
  // 0 on the board, 1 matched, 2 free (off the board), 3 wildcard matched in the last count
  public int state;
  // 0 plain, 1 wildcard, 2 line blast, 4 countdown, 8 joker, 100/101 decorative
  public int kind;
  // colour (-1 wildcard, -2 joker and decorative)
  public int slot;
  // turns left of a countdown piece
  public int rank;
  public boolean waitingFlag;
  public boolean spinFlag;
  public Sprite target;
  public Sprite sprite;
  // 0 idle, 2 target chosen, 1 moving
  public int phase = 0;
  public boolean flipped;
  public boolean moved;
  public boolean skipFlag;
  public boolean doneFlag;
  public int anim = -1;
  public int animStep = -1;
  private Sprite from;
  private int moveStep;
  
  public Junction(Game game) {
    this.game = game;
  }
  
  public final void attachTo(Sprite s, int kind, int slot) {
    sprite = s; this.kind = kind;
    this.slot = slot; from = null;
    phase = 0;
  }
  
  // start the move from the current cell to s
  public final void attachTo(Sprite s) {
    from = sprite; sprite = s;
    moveStep = 0; phase = 1;
  }
  
  // a negative delay waits that many frames before the animation starts
  public final void setAnim(int anim, int delay) {
    this.anim = anim; animStep = delay;
  }
  
  public final void resetAnim() {
    anim = -1; animStep = -1;
  }
  
  // one frame of the move (all of it when instant); 0 once the piece is in its cell
  public final int step(boolean instant) {
    // Only a started move advances. from becomes null after moveSteps frames, or at once when
    // instant.
    if(from!=null) {
      moveStep++;
      if(instant||moveStep>=moveSteps) from = null;
    }
    if(from==null) {
      phase = 0; return 0;
    }
    // Frames still left to move, for example 2 after the first of 3 frames.
    return moveSteps-moveStep;
  }
  
  // one frame of the animation (and of the move when move is set); true while either runs
  public final boolean isMoving(boolean move) {
    boolean busy = false;
    // Only a piece in the moving phase takes a move step here. Other pieces only animate.
    if(move&&phase==1) busy = step(false)!=0;
    if(anim!=-1) {
      animStep++;
      // animStep counts up through the negative delay before the animation itself runs. Delay -3
      // with length 4 keeps the piece busy for 7 frames.
      if(animStep>=animLengths[anim]) resetAnim();
      else busy = true;
    }
    return busy;
  }
  
  public final int posX() {
    // Linear interpolation between the cells' x positions. From 10 to 40 at step 1 of 3 gives 10 +
    // 30*1/3 = 20, with integer division.
    if(phase==1&&from!=null) return from.getX(false)+(sprite.getX(false)-from.getX(false))*moveStep/moveSteps;
    return sprite.getX(false);
  }
  
  public final int posY() {
    if(phase==1&&from!=null) return from.getY(false)+(sprite.getY(false)-from.getY(false))*moveStep/moveSteps;
    return sprite.getY(false);
  }
  
  // idle: the reel stands still, a piece that the queued turn lets fall sits 2 px low
  public final void paint(Graphics g, boolean idle) {
    // A free piece is drawn only while it still plays an animation.
    if(sprite==null||(state==2&&anim==-1)) return;
    int y = posY();
    if(idle&&flipped) y+= 2;
    drawAt(g,posX(),y);
  }
  
  public final void paintSprite(Graphics g) {
    if(sprite==null||(state==2&&anim==-1)) return;
    drawAt(g,posX(),posY());
  }
  
  // sheet 158: 22x22 cells, palette frame = colour (6 neutral, 7 flash);
  // cells 0-3 growing sizes, 4 plain, 5 line blast, 6-8 countdown 1-3, 9 wildcard,
  // 10 joker, 11 decorative, 12 ring (matched)
  private void drawAt(Graphics g, int x, int y) {
    int cell = 4;
    int colour = slot>=0?slot:6;
    switch(kind) {
       case 1 : cell = 9; break;
       case 2 : cell = 5; break;
       // Countdown ranks below 2 use cell 6, rank 2 uses cell 7, and ranks of 3 or more use cell
       // 8.
       case 4 : cell = rank<=1?6:(rank>=3?8:7); break;
       case 8 : cell = 10; break;
       case 100 :
       // Decorative pieces take their colour from the cell's index, cycling through the six
       // colours.
       case 101 : cell = 11; colour = sprite.index%6; break;
       default : break;
    }
    if(animStep<0) {
      // While anim 3 still waits out its delay, the piece is not drawn at all.
      if(anim==3) return;
    } else {
      switch(anim) {
         case 1 :
          if(animStep<3) y-= 2+(animStep&1)*2;
          break;
         case 3 :
          // Anim 3 lasts four frames and shows the growing cells 0 to 3 in turn.
          cell = animStep;
          break;
         case 5 :
         case 7 :
         case 8 :
          if((animStep&1)==0) colour = 7;
          break;
         case 4 :
         case 9 :
         case 10 :
         case 11 :
         case 12 : {
          // In the last four frames the piece shrinks through cells 3 down to 0. Before that, it
          // flashes on even steps. For anim 4 (6 frames), steps 0 and 1 flash or stay plain, and
          // steps 2 to 5 show cells 3 to 0.
          int left = animLengths[anim]-animStep;
          if(left<=4) cell = left-1;
          else if((animStep&1)==0) colour = 7;
          break;
        }
         default : break;
      }
    }
    SpriteSheet ss = game.screen.getSpriteSheet(158);
    ss.setTransform(0);
    ss.setFrame(colour);
    ss.drawClippedAnchored(g,x,y,cell*22,0,22,22,3);
    // A matched piece with no running animation also gets the ring overlay in the flash frame.
    if((state==1||state==3)&&anim==-1) {
      ss.setFrame(7);
      ss.drawClippedAnchored(g,x,y,12*22,0,22,22,3);
    }
  }
}
