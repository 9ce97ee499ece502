import javax.microedition.lcdui.Graphics;

// a cell of the rotating disc (Reel): ring (kind) and sector (position) place it in the
// reel's frame tables; it holds at most one piece (junction)
public final class Sprite {

  public Reel reel;
  public int index;
  // ring of the cell (-1 virtual, -2 shared with the partner reel)
  public int kind;
  // sector of the cell
  public int position;
  // reservation marker: -1 free, 0 taken, 1 taken but its piece leaves,
  // 2 free and chosen as a target, 3 leaving and chosen as a target
  public int slot = -1;
  public boolean blocked;
  public boolean visited;
  public Junction junction;
  private int x;
  private int y;
  private int mode = 0;
  private int modeStep = 0;
  
  public Sprite(Reel reel, int index) {
    this.reel = reel;
    this.index = index;
  }
  
  // a cell outside any reel (menu demo), centred at x,y
  public Sprite(int x, int y) {
    this.x = x; this.y = y;
  }
  
  public final void attach(Junction j) {
    junction = j; slot = 0;
  }
  
  public final void detach(Junction j) {
    if(junction==j) {
      junction = null; slot = -1;
    }
  }
  
  public final void reset() {
    junction = null; slot = -1;
    visited = false; mode = 0;
  }
  
  public final boolean isMovable() {
    return kind>=0&&!blocked;
  }
  
  // centre of the cell; next: where the running turn ends on its last frame
  public final int getX(boolean next) {
    if(reel==null) return x;
    return reel.posX+reel.tileIds[reel.incrementX(next)][kind][(position+reel.incrementY(next))%reel.phaseCount];
  }
  
  public final int getY(boolean next) {
    if(reel==null) return y;
    return reel.posY+reel.tileData[reel.incrementX(next)][kind][(position+reel.incrementY(next))%reel.phaseCount];
  }
  
  private boolean isFree() {
    return slot==1||(junction==null&&slot!=2&&slot!=3);
  }
  
  private void reserve(Sprite target) {
    target.slot = target.slot==1?3:2;
    slot = 1;
  }
  
  // gravity: the lowest free cell a link leads down to (kind 0 links first), marked as taken
  public final Sprite findTarget() {
    Sprite[] near = reel.getReachableNeighbors(index);
    Sprite best = null;
    int top = getY(true);
    int bestY = top;
    int bestKind = 2;
    for(int i=0; i < near.length; i++) {
      Sprite s = near[i];
      if(s==this||!s.isFree()) continue;
      int sy = s.getY(true);
      if(sy<=top) continue;
      int k = reel.getNeighborKind(index,s);
      if(k<0) k = 0;
      if(k<bestKind||(k==bestKind&&sy>bestY)) {
        best = s; bestY = sy; bestKind = k;
      }
    }
    if(best!=null) reserve(best);
    return best;
  }
  
  private boolean joins(Junction p, int colour) {
    if(p==null||p.state==2) return false;
    if(p.kind==1) return true;
    return colour>=0&&p.slot==colour&&(p.kind==0||p.kind==2||p.kind==4);
  }
  
  // size of the group of this colour connected to this cell (partner reel included,
  // wildcards join any colour); commit: a group of 3+ joins the game's current group
  public final int countMatches(int colour, boolean commit) {
    if(colour<0&&junction!=null&&junction.kind==1) {
      int most = 1;
      Sprite[] near = reel.getNeighbors(index);
      for(int i=0; i < near.length; i++) {
        Junction p = near[i].junction;
        if(p==null||p.state==2||p.slot<0) continue;
        int n = countMatches(p.slot,false);
        if(n>most) most = n;
      }
      return most;
    }
    int size = reel.sprites.length;
    if(reel.partnerReel!=null) size+= reel.partnerReel.sprites.length;
    Sprite[] group = new Sprite[size];
    int count = 1;
    group[0] = this; visited = true;
    for(int i=0; i < count; i++) {
      Sprite[] near = group[i].reel.getNeighbors(group[i].index);
      for(int j=0; j < near.length; j++) {
        Sprite s = near[j];
        if(s.visited||!joins(s.junction,colour)) continue;
        s.visited = true;
        group[count] = s; count++;
      }
    }
    for(int i=0; i < count; i++) group[i].visited = false;
    if(commit&&count>=3) {
      Game game = reel.game;
      for(int i=0; i < count; i++) {
        Junction p = group[i].junction;
        game.addToGroup(p);
        if(p.state==3) p.state = 1;
        else if(p.state!=1) {
          Game.soundBlip = true;
          p.setAnim(5,0); p.state = 1;
        }
        p.moved = true;
      }
    }
    return count;
  }
  
  // joker: takes every plain piece of the colour most common among its neighbours
  public final int maxMatch() {
    Game game = reel.game;
    Sprite[] near = reel.getNeighbors(index);
    int colour = -1;
    int most = 0;
    for(int i=0; i < near.length; i++) {
      Junction p = near[i].junction;
      if(p==null||p.state==2||p.kind!=0) continue;
      int n = 0;
      for(int j=0; j < game.pieces.length; j++) {
        if(game.pieces[j].state!=2&&game.pieces[j].kind==0&&game.pieces[j].slot==p.slot) n++;
      }
      if(n>most) { most = n; colour = p.slot; }
    }
    if(colour==-1) return 0;
    int before = game.groupSizes[game.groupCount];
    game.matchGroup(colour);
    return game.groupSizes[game.groupCount]-before;
  }
  
  // line blast: every piece on this cell's row joins group 0
  public final void clearMarks() {
    Game game = reel.game;
    int row = getY(false);
    for(int i=0; i < game.pieces.length; i++) {
      Junction p = game.pieces[i];
      if(p.state==2||p.kind==2) continue;
      if(Math.abs(p.posY()-row)<11) game.addToGroup(p);
    }
  }
  
  // countdown piece: ticks once per turn while it has turns left
  public final boolean canDrop() {
    return junction!=null&&junction.rank>0;
  }
  
  // end of the countdown tick: at 0 the piece is a plain one and the special slot is free again
  public final void release() {
    junction.waitingFlag = false;
    if(junction.rank<=0) {
      Game game = reel.game;
      junction.kind = 0;
      game.slotPieces[2] = -1;
      game.cooldownStart[2] = game.placedCount;
    }
  }
  
  private void shift(int ring) {
    Junction piece = junction;
    if(piece==null||piece.skipFlag||piece.phase!=0) return;
    Sprite[] all = reel.sprites;
    for(int i=0; i < all.length; i++) {
      Sprite s = all[i];
      if(s!=this&&s.kind==ring&&s.position==position&&s.isFree()) {
        reserve(s);
        piece.target = s; piece.phase = 2;
        piece.skipFlag = true;
        return;
      }
    }
  }
  
  // kind 7 reel: at the clock position the piece goes over to the other pop/push ring
  public final void moveFrom(int frame, int phase, int state) {
    shift(kind==1?2:1);
  }
  
  // kind 7 reel: at the clock position the piece goes out to ring 4
  public final void moveTo(int frame, int phase, int state) {
    shift(4);
  }
  
  public final void setMode(int m) {
    mode = m; modeStep = 0;
  }
  
  public final void tick() {
    if(mode!=0) {
      modeStep++;
      if(modeStep>=4) { mode = 0; modeStep = 0; }
    }
  }
  
  // blocked empty cell mark and the wave effect (sheet 158: cell 13 palette 6, cell 12 palette 7)
  public final void draw(Graphics g) {
    if(reel==null) return;
    boolean mark = blocked&&junction==null&&kind>=0&&reel.isSpriteVisible(this);
    if(mode==0&&!mark) return;
    SpriteSheet ss = reel.game.screen.getSpriteSheet(158);
    ss.setTransform(0);
    if(mark) {
      ss.setFrame(6);
      ss.drawClippedAnchored(g,getX(false),getY(false),13*22,0,22,22,3);
    }
    if(mode!=0) {
      ss.setFrame(7);
      ss.drawClippedAnchored(g,getX(false),getY(false),12*22,0,22,22,3);
    }
  }
}
