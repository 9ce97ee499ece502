import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Gameplay rules (issue 3) on the real boards: Game and Reel as the game builds them, the board read by
 * Reel.load from the built packs, the tables from the MIDlet's /666.
 */
public class RulesTest {

    /**
     * These are the names of public Game fields copied from the running game. A misspelt or
     * removed name makes getField throw.
     */
    static final String[] TABLES = ("pieceCounts groupCounts bonusThresholds slotCounts slotSizes cooldowns timeCosts"
            + " targetCounts worldKinds scoreGoals timeBudgets penalties clearTargets primaryValues secondaryValues"
            + " slotMasks featureIds limits").split(" ");
    static final int RED = 0, BLUE = 1;

    @BeforeClass
    public static void startPhone() {
        Phone.start();
        Phone.waitScreen(7, 20000); // loading ends at the sound prompt: the tables are read
        GameScreen.game.hintsOn = false; // sound off: the level's sounds are not loaded in the menu
    }

    /** Resource `id` (type 1) as the packs in the class path hold it. */
    static byte[] resource(int id) throws Exception {
        for (int p = 0; p <= 17; p++) {
            try (InputStream is = RulesTest.class.getResourceAsStream("/" + p)) {
                DataInputStream in = new DataInputStream(is);
                // A pack starts with its entry count and first id. Each entry is then a skipped
                // byte, an unsigned short length and the data. With size 3 and start 56, the pack
                // holds ids 56, 57 and 58.
                int size = in.read(), start = in.read();
                for (int i = 0; i < size; i++) {
                    in.read();
                    byte[] b = new byte[in.readUnsignedShort()];
                    in.readFully(b);
                    if (start + i == id) {
                        return b;
                    }
                }
            }
        }
        throw new AssertionError("no resource " + id);
    }

    /** A game of its own with the MIDlet's tables, on `board` (kind 0: 58) read by Reel.load; `cells` get pieces. */
    static Game game(int gameType, int level, int kind, int board, int[] cells, int[] kinds, int[] colours) throws Exception {
        Game g = new Game(RollIt.canvas);
        for (String f : TABLES) {
            // Field.set copies the array references. The game built here shares its tables with
            // the MIDlet's.
            Game.class.getField(f).set(g, Game.class.getField(f).get(RollIt.canvas.screen));
        }
        g.gameType = gameType;
        g.level = level;
        g.kind = kind;
        g.board = new Reel(g, kind);
        g.board.load(new ByteArrayInputStream(resource(board)));
        g.board.setOrigin(120, 152);
        // All four slots and cooldowns start at -1. Tests then set single slots themselves.
        for (int i = 0; i < 4; i++) {
            g.slotPieces[i] = -1;
            g.cooldownStart[i] = -1;
        }
        g.pieces = new Junction[cells.length];
        g.groupMembers = new Junction[6][cells.length * 2];
        for (int i = 0; i < cells.length; i++) {
            Sprite s = g.board.sprites[cells[i]];
            g.pieces[i] = new Junction(g);
            // Both sides are linked, piece to cell and cell to piece. cell() asserts that they
            // agree.
            g.pieces[i].attachTo(s, kinds[i], colours[i]);
            s.attach(g.pieces[i]);
        }
        return g;
    }

    static void settle(Game g) {
        // tryPlace returns true once nothing moves. Fifty steps bound a board that never settles.
        for (int i = 0; i < 50 && !g.tryPlace(true, false); i++) {
        }
    }

    /** Runs the game loop (updateState, updateGame) until `done` or `millis` have passed. */
    static void play(Game g, BooleanSupplier done, long millis) {
        long end = System.currentTimeMillis() + millis;
        // A timeout does not fail here. The caller's asserts decide.
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            g.updateState();
            g.updateGame();
            Phone.sleep(20);
        }
    }

    static int cell(Junction p) {
        assertSame("the cell holds its piece", p, p.sprite.junction);
        return p.sprite.index;
    }

    // Board 58 at rest: column x=0 is cells 19, 1, 7, (hub), 11, 15 from the top; 15 and 22 (to its right) are the lowest.
    @Test
    public void piecesFallToTheLowestFreeCellAndFallAgainAfterATurn() throws Exception {
        Game g = game(3, 1, 0, 58, new int[] {19, 18}, new int[2], new int[] {RED, BLUE});
        settle(g);
        assertEquals("top piece stops beside the fallen one", 22, cell(g.pieces[0]));
        assertEquals("18 -> 4 -> 8 -> 12 -> 15", 15, cell(g.pieces[1]));
        g.phaseCount = 4;
        g.onBoardCleared(0, Phone.RIGHT); // one step clockwise: cell 20 turns to the bottom
        // The wait ends when the turn has reached frame 2 and play is back in phase 1.
        play(g, () -> g.board.frame == 2 && g.phaseCount == 1, 4000);
        assertEquals(2, g.board.frame);
        assertEquals("22 -> 20 after the turn", 20, cell(g.pieces[0]));
        assertEquals("15 -> 12 -> 22, the cell it left", 22, cell(g.pieces[1]));
    }

    @Test
    public void threePiecesOfOneColourFormAGroupTwoDoNot() throws Exception {
        Game g = game(3, 1, 0, 58, new int[] {22, 15, 9}, new int[3], new int[] {RED, BLUE, RED});
        settle(g);
        assertEquals(12, cell(g.pieces[2]));
        assertEquals(0, g.groupCount);
        g = game(3, 1, 0, 58, new int[] {22, 15, 9}, new int[3], new int[] {RED, RED, RED});
        settle(g);
        assertEquals(1, g.groupCount);
        assertEquals(3, g.groupSizes[0]);
        assertEquals(1, g.pieces[2].state);
    }

    @Test
    public void aWildcardJoinsAGroupOfEitherColour() throws Exception {
        int[] kinds = {0, 1, 0, 0, 0};
        Game g = game(3, 1, 0, 58, new int[] {22, 15, 9, 2, 0}, kinds, new int[] {RED, -1, RED, BLUE, BLUE});
        settle(g); // 9 falls to 12: red 22, 12 and blue 2, 11 (from 0) meet at the wildcard on 15
        assertEquals(2, g.groupCount);
        assertEquals(3, g.groupSizes[0]);
        assertEquals(3, g.groupSizes[1]);
        assertTrue("the wildcard is in both", java.util.Arrays.asList(g.groupMembers[0]).contains(g.pieces[1])
                && java.util.Arrays.asList(g.groupMembers[1]).contains(g.pieces[1]));
    }

    /** The scores the game loop reaches from phase 4 until the board settles and new pieces come. */
    static String scores(Game g) {
        g.phaseCount = 4;
        g.stateTime = -2;
        StringBuilder scores = new StringBuilder();
        int[] last = {0};
        play(g, () -> {
            if (g.score != last[0]) {
                scores.append(last[0] = g.score).append(' ');
            }
            // g.score > 0 keeps the wait going before the first group has scored.
            return g.score > 0 && !g.retryFlag; // the cascade ended, new pieces come
        }, 6000);
        return scores.toString();
    }

    /** 10*n*(1+..+n) * level (endless) * cascade count: red 3 at level 2 = 360, then blue 22 15 12 = 720 x 2. */
    @Test
    public void aGroupScoresBySizeAndLevelAndACascadeMultiplies() throws Exception {
        // Red 3 at level 2 gives 10 * 3 * 6 * 2 = 360. Blue 3 in the cascade gives 360 * 2 = 720,
        // and 360 + 720 = 1080.
        assertEquals("360 1080 ", scores(game(3, 2, 0, 58, new int[] {15, 12, 2, 22, 11, 9, 20, 8}, new int[8],
                new int[] {RED, RED, RED, BLUE, BLUE, BLUE, 2, 2})));
        // a group formed by a fill, with no turn (Game.restartLevel: phase 2 from the fill's time): 9 falls to 12
        Game g = game(3, 2, 0, 58, new int[] {22, 15, 9}, new int[3], new int[] {RED, RED, RED});
        g.phaseCount = 2;
        // Phase 2 is timed from the fill, here from now.
        g.stateTime = RollIt.canvas.elapsedMillis;
        play(g, () -> g.pieces[0].state == 2, 6000);
        assertEquals("cleared for its points", 360, g.score);
    }

    @Test
    public void aLineBlastClearsItsRowAndAJokerTheCommonestColourNextToIt() throws Exception {
        // The expected 760 is 360 plus two pieces at 50 * level 2 * count 2, that is 360 + 400.
        Game g = game(3, 2, 0, 58, new int[] {22, 15, 12, 2, 20, 9}, new int[] {0, 0, 2, 0, 0, 0},
                new int[] {RED, RED, RED, BLUE, 2, 2});
        g.slotPieces[1] = 2;
        // red 22 15 + the blast on 12: 360; then its row (y 33): blue 2, green 20 at 50 each * level 2 * count 2
        assertEquals("360 760 ", scores(g));
        g = game(3, 2, 0, 58, new int[] {22, 15, 12, 7, 2}, new int[] {0, 8, 0, 0, 0}, new int[] {RED, -2, BLUE, RED, RED});
        g.slotPieces[3] = 1;
        g.pieces[1].waitingFlag = true; // armed by a turn (Reel.jump)
        assertEquals("joker + reds 22 2 and 7: 10*4*10 * level 2", "800 ", scores(g));
        assertEquals(0, g.pieces[2].state);
    }

    /**
     * A blocked value of -1 blocks no cell. The result is the phase after one judgement: 22 when
     * solved, 1 when play goes on.
     */
    static int judge(int kind, int board, int[] cells, int[] colours, int blocked) throws Exception {
        Game g = game(2, 0, kind, board, cells, new int[cells.length], colours);
        if (blocked >= 0) {
            g.board.sprites[blocked].blocked = true;
        }
        g.phaseCount = 4;
        g.updateState();
        return g.phaseCount;
    }

    // board 58: cells 4 7 18 lie in sector 0, cells 11 12 15 in sector 1
    @Test
    public void aPuzzleIsSolvedWhenEachSectorHoldsOneColourOnFreeCells() throws Exception {
        int[] colours = {RED, RED, RED, BLUE, BLUE, BLUE};
        assertEquals("solved", 22, judge(0, 58, new int[] {7, 4, 18, 11, 12, 15}, colours, -1));
        assertEquals("colours mixed", 1, judge(0, 58, new int[] {7, 4, 11, 18, 12, 15}, colours, -1));
        assertEquals("a piece on a blocked cell", 1, judge(0, 58, new int[] {7, 4, 18, 11, 12, 15}, colours, 12));
        // kind 7 (board 131): each of the 3 colours one group of 4 or more
        colours = new int[] {0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2};
        assertEquals("groups of 4", 22, judge(7, 131, new int[] {1, 10, 22, 19, 4, 7, 13, 16, 5, 8, 14, 23}, colours, -1));
        assertEquals("a group of 3", 1, judge(7, 131, new int[] {1, 10, 22, 13, 4, 7, 19, 16, 5, 8, 14, 23}, colours, -1));
    }

    /** Each board kind (0-7, and 8 as kind 6's inner reel) loads and a puzzle level on it starts (event 102 as the carousel posts it). */
    @Test
    public void everyBoardKindLoadsAndALevelStartsOnIt() {
        for (int w = 0; w <= 7; w++) {
            int world = w;
            // The world and the level type are posted as the carousel does, so the level is
            // started by the MIDlet itself.
            RollIt.canvas.postEvent(102, world * 100, new Integer(2));
            Phone.waitFor("puzzle " + world, () -> {
                Game g = RollIt.canvas.screen;
                if (RollIt.canvas.state != 1 || g.kind != world || g.pieces == null) {
                    return false;
                }
                int placed = 0;
                for (Junction p : g.pieces) {
                    Reel on = p == null || p.sprite == null || p.sprite.junction != p ? null : p.sprite.reel;
                    // A piece counts only if its cell points back to it and lies on either reel.
                    placed += on != null && (on == g.board || on == g.board2) ? 1 : 0; // board2: kind 6's inner reel
                }
                return placed == g.pieceCounts[world];
            }, 20000);
            Game g = RollIt.canvas.screen;
            // Kind 6's outer reel holds 18 cells plus the one it shares with board2. Every other
            // kind has 24.
            assertEquals(world == 6 ? 18 + 1 : 24, g.board.sprites.length); // + the cell shared with board2
            assertEquals(world == 6, g.board2 != null && g.board2.sprites.length == 6 + 1);
            // Painting to an off-screen image runs the drawing code, which a headless canvas never
            // does.
            g.paint(javax.microedition.lcdui.Image.createImage(240, 320).getGraphics()); // draws (headless paints nothing)
        }
    }

    /** Kind 6: the outer reel (102) and the inner one (107) share cells; a piece from the top falls through both. */
    @Test
    public void onKind6APieceFallsThroughTheInnerReel() throws Exception {
        Game g = withInnerReel(game(3, 1, 6, 102, new int[] {12}, new int[1], new int[1])); // outer cell 12: the top one
        StringBuilder path = new StringBuilder();
        // The cell is recorded after each step until the piece settles, so the path shows the reel
        // it passes through.
        for (int i = 0; i < 20 && !g.tryPlace(true, false); i++) {
            path.append(g.pieces[0].sprite.reel == g.board ? " o" : " i").append(cell(g.pieces[0]));
        }
        assertEquals(" o0 i0 i3 i1 o10 o4", path.toString());
    }

    /** Kind 6's inner reel (board 107) as Game.setLevel joins it to the outer one. */
    static Game withInnerReel(Game g) throws Exception {
        g.board2 = new Reel(g, 8);
        g.board2.load(new ByteArrayInputStream(resource(107)));
        g.board2.setOrigin(120, 152);
        g.board.partnerReel = g.board2;
        g.board2.partnerReel = g.board;
        return g;
    }

    /** Issue 15: on a board of each kind, three pieces of one colour meet within two single turns wherever they settle. */
    @Test
    public void threePiecesOfOneColourMeetWithinAFewTurnsOnEveryBoardKind() throws Exception {
        // Each entry is the kind, the board resource and the outer cell count. Kind 6 adds its 6
        // inner cells.
        for (int[] b : new int[][] {{0, 58, 24}, {6, 102, 18}, {7, 131, 24}}) {
            Game g = game(3, 1, b[0], b[1], new int[0], new int[0], new int[0]);
            int cells = b[2];
            if (b[0] == 6) {
                withInnerReel(g);
                cells += 6;
            }
            java.util.Set<String> seen = new java.util.HashSet<>();
            // Six single turns before the fall, each with every triple of start cells.
            for (int turned = 0; turned < 6; turned++) {
                for (int i = 0; i < cells; i++) {
                    for (int j = i + 1; j < cells; j++) {
                        for (int k = j + 1; k < cells; k++) {
                            int[] start = {turned, b[2], i, j, k};
                            // Only triples not already grouped by the fall are tested. `seen`
                            // skips a settled position already tested after the same number of
                            // turns.
                            if (!fallAndTurn(g, start) && seen.add(settled(g) + turned)) {
                                assertTrue("board " + b[1] + ": " + settled(g) + " do not meet", meet(g, start));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * start: the disc's single turns right before the fall, the first inner-reel cell (kind 6), then the cells of three
     * red pieces. They fall, then the disc turns by `keys`: true once they form a group.
     */
    static boolean fallAndTurn(Game g, int[] start, int... keys) {
        g.board.reset();
        g.board.resetSprites();
        if (g.board2 != null) {
            g.board2.reset();
            g.board2.resetSprites();
        }
        g.pieces = new Junction[0];
        // No pieces during these turns, so only the disc moves.
        for (int n = 0; n < start[0]; n++) {
            turn(g, Phone.RIGHT);
        }
        g.pieces = new Junction[3];
        g.groupMembers = new Junction[6][6];
        for (int i = 0; i < 3; i++) {
            int c = start[2 + i];
            // Cells below start[1] are outer ones. Higher ones index the inner reel from 0.
            Sprite s = c < start[1] ? g.board.sprites[c] : g.board2.sprites[c - start[1]];
            g.pieces[i] = new Junction(g);
            g.pieces[i].attachTo(s, 0, RED);
            s.attach(g.pieces[i]);
        }
        for (int n = 0; n <= keys.length; n++) {
            if (n > 0) {
                turn(g, keys[n - 1]);
            }
            settle(g);
            for (Junction p : g.pieces) {
                if (p.state == 1) {
                    return true;
                }
            }
        }
        return false;
    }

    /** A single turn, as a key press starts it once the 500 ms wait is over. */
    static void turn(Game g, int key) {
        g.phaseCount = 4;
        g.onBoardCleared(0, key);
        (key == Phone.UP || key == Phone.DOWN ? g.board2 : g.board).startTime = -1;
        // Both reels are stepped until both are at rest (state 0).
        do {
            g.board.update(true);
            if (g.board2 != null) {
                g.board2.update(true);
            }
        } while (g.board.state != 0 || g.board2 != null && g.board2.state != 0);
    }

    static String settled(Game g) {
        int[] at = new int[3];
        for (int i = 0; i < 3; i++) {
            // Inner cells are offset by 100. Sorting makes the key independent of piece order.
            at[i] = (g.pieces[i].sprite.reel == g.board ? 0 : 100) + g.pieces[i].sprite.index;
        }
        java.util.Arrays.sort(at);
        return java.util.Arrays.toString(at);
    }

    /** Some sequence of at most two single turns (Left/Right, and Up/Down on kind 6) groups the pieces. */
    static boolean meet(Game g, int[] start, int... keys) {
        int[] all = g.board2 == null ? new int[] {Phone.LEFT, Phone.RIGHT} : new int[] {Phone.LEFT, Phone.RIGHT, Phone.UP, Phone.DOWN};
        for (int key : all) {
            int[] next = java.util.Arrays.copyOf(keys, keys.length + 1);
            next[keys.length] = key;
            // A second turn is tried only after a first that failed. That is at most 2 + 4 tries,
            // or 4 + 16 on kind 6.
            if (fallAndTurn(g, start, next) || next.length < 2 && meet(g, start, next)) {
                return true;
            }
        }
        return false;
    }
}
