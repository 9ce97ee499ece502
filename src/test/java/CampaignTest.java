import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Random;

import org.junit.Test;

/** Tutorial, classic campaign, pause menu and checkpoint, played from the start through the real MIDlet. */
public class CampaignTest {

    static Game2 menu() {
        return GameScreen.game;
    }

    static Game game() {
        return RollIt.canvas.screen;
    }

    /** Ends a running MIDlet as the phone does when the program is closed, then starts it again. */
    static void boot(String... extra) {
        // Static references of the last run are cleared so the next start builds a fresh canvas
        // and menu. The sleep lets stop() finish first.
        if (RollIt.canvas != null) {
            RollIt.canvas.stop();
            Phone.sleep(1000);
            RollIt.canvas = null;
            GameScreen.game = null;
            Game2.timeStamp = 0L;
        }
        Phone.start(extra);
        // Screen 7 is the sound prompt. FIRE takes its focused answer.
        Phone.waitScreen(7, 20000);
        Phone.press(Phone.FIRE);
        // Fire passes through the intro for at most 40 presses. It stops at the profile list (101)
        // or the main menu (0).
        for (int i = 0; i < 40 && menu().cursor != 101 && menu().cursor != 0; i++) {
            Phone.press(Phone.FIRE);
        }
        if (menu().cursor == 101) {
            Phone.choose(0);
        }
        Phone.waitScreen(0, 5000);
    }

    static Object field(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void setField(Object o, String name, Object value) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            f.set(o, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static boolean idle(Game g) {
        // Idle means the first level, phaseCount 1, and the private busy flag cleared, read by
        // reflection.
        return g != null && g.level == 0 && g.phaseCount == 1 && !(Boolean) field(g, "busy");
    }

    static boolean onBoard() {
        // phaseCount 1 and 4 are the two states in which the board takes turns.
        return RollIt.canvas.state == 1 && (game().phaseCount == 1 || game().phaseCount == 4);
    }

    /**
     * A dialog that stays up: while the canvas builds its next screen, it is already in the menu
     * state with the last screen's number, and a key pressed then reaches the next screen.
     */
    static boolean dialogUp() {
        // The screen number is read twice, 100 ms apart. A dialog counts as up only when it has
        // not changed in between.
        int shown = menu().cursor;
        if (RollIt.canvas.state != 0 || !Game2.isDialogScreen(shown)) {
            return false;
        }
        Phone.sleep(100);
        return RollIt.canvas.state == 0 && menu().cursor == shown;
    }

    /** Answers the dialogs shown before a level until its board is up. */
    static void skipDialogsToBoard() {
        for (int i = 0; i < 100 && !onBoard(); i++) {
            if (dialogUp()) {
                Phone.press(Phone.FIRE);
            }
            Phone.sleep(200);
        }
    }

    /** Main menu Play: the first time it is the tutorial; its pause menu item 38 leaves it for the mode select. */
    static void playThroughTutorialMenu() {
        Phone.choose(4);
        Phone.waitFor("the tutorial", () -> RollIt.canvas.state == 1, 15000);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitScreen(20, 3000);
        Phone.choose(38);
        Phone.waitScreen(10, 15000);
    }

    static void newClassicGame() {
        playThroughTutorialMenu();
        Phone.choose(14);
        // first classic level: the help dialogs, then the level message
        skipDialogsToBoard();
        assertTrue(onBoard());
        assertEquals(0, game().gameType);
    }

    /** Plays random turns until done() or the time limit (seconds). */
    static void playUntil(String what, java.util.function.BooleanSupplier done, int seconds) {
        // A fixed seed repeats the same key sequence on every run.
        Random rnd = new Random(7);
        // The long multiplication keeps large limits from overflowing int.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end && !done.getAsBoolean()) {
            if (!onBoard()) {
                if (dialogUp()) {
                    Phone.press(Phone.FIRE);
                }
                Phone.sleep(300);
                continue;
            }
            int key = rnd.nextBoolean() ? Phone.RIGHT : Phone.LEFT;
            for (int n = 1 + rnd.nextInt(2); n > 0; n--) {
                Phone.press(key);
            }
            // the disc turns after 500 ms without keys; groups clear after a further 500 ms
            Phone.waitFor("the turn", () -> done.getAsBoolean() || RollIt.canvas.state != 1 || game().phaseCount != 1, 5000);
            // A turn has settled when done, when the board or another screen is back, or when the
            // canvas is in a phase past 4 while not on the board, as during the level messages.
            Phone.waitFor("the board to settle", () -> done.getAsBoolean() || !onBoard() && RollIt.canvas.state == 1 && game().phaseCount > 4 || RollIt.canvas.state != 1 || game().phaseCount == 1, 20000);
        }
        assertTrue(what, done.getAsBoolean());
    }

    @Test
    public void firstPlayRunsTheTutorialAndHelpReplaysIt() {
        boot();
        Phone.choose(4);
        Phone.waitFor("the tutorial", () -> RollIt.canvas.state == 1 && game().gameType == 4, 15000);
        int done = -1;
        String seen = "";
        for (int i = 0; i < 300 && menu().cursor != 10; i++) {
            Game g = game();
            if (dialogUp()) {
                Phone.press(Phone.FIRE);
            } else if (onBoard() && g.subMode != done && (g.subMode == 1 || g.subMode == 2 || g.subMode == 4)) {
                // the arrows prompt: 1 one turn left, 2 two turns right, 4 three turns left
                done = g.subMode;
                seen += done;
                // The bottom 24 rows may hold white only outside the four pixel columns at each
                // edge, so a prompt that touches the edges fails.
                Phone.sleep(300); // the prompt at the bottom fits on the screen: no text at its edges
                int[] px = Phone.screenshot();
                int w = RollIt.canvas.getWidth();
                for (int p = px.length - 24 * w; p < px.length; p++) {
                    assertTrue("prompt " + done + " cut off", (p % w > 3 && p % w < w - 4) || px[p] != 0xFFFFFF);
                }
                // Prompt 1 takes one left turn, prompt 2 two right turns, and prompt 4 three left
                // turns.
                for (int n = done == 1 ? 1 : done == 2 ? 2 : 3; n > 0; n--) {
                    Phone.press(done == 2 ? Phone.RIGHT : Phone.LEFT);
                }
            } else if (g.subMode == 5 && !seen.endsWith("5")) {
                seen += 5;
            }
            Phone.sleep(200);
        }
        // The prompts must appear in this order, each once, followed by sub-mode 5.
        assertEquals("124" + "5", seen);
        Phone.waitScreen(10, 1000);
        // Help -> interactive tutorial again; leaving it from its pause menu returns to Help
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitScreen(0, 3000);
        Phone.choose(8);
        Phone.waitScreen(4, 3000);
        Phone.choose(84);
        Phone.waitFor("the tutorial", () -> RollIt.canvas.state == 1 && game().gameType == 4, 15000);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitScreen(20, 3000);
        Phone.choose(38);
        Phone.waitScreen(4, 15000);
    }

    @Test
    public void classicLevelIsPlayedToItsEnd() {
        // the first fills' own cascades may already reach the goal, which stops the timer: start again under it;
        // rarely they also clear the board, which ends the level before it is ever idle: then start the game again
        Game started = null;
        // Up to three fresh starts are made until a start reaches the idle first board within 15
        // s.
        for (int tries = 0; tries < 3 && !idle(started); tries++) {
            boot();
            newClassicGame();
            started = game();
            assertEquals(0, started.world);
            assertEquals(0, started.level);
            for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end && !idle(started); ) {
                Phone.sleep(20);
            }
        }
        Game g = started;
        assertTrue("the idle board", idle(g));
        // A score under the goal, with goalMet cleared, keeps the level timer running.
        g.score = 300;
        setField(g, "goalMet", false);
        int timer = (Integer) field(g, "timeLeft");
        Phone.waitFor("the timer to run", () -> (Integer) field(g, "timeLeft") < timer, 8000);
        // the timer running out costs penalties[world] points and refills the timer
        setField(g, "timeLeft", 1);
        Phone.waitFor("the penalty", () -> g.phaseCount == 41, 8000);
        assertEquals(300 - g.penalties[0], g.score);
        Phone.waitFor("the board after the penalty", CampaignTest::onBoard, 10000);
        // After the penalty the timer is refilled, so it is again above 900.
        assertTrue((Integer) field(g, "timeLeft") > 900);
        // Reel phase and state index combined. The value changes as soon as the turn starts.
        int reel = g.board.phase * 2 + g.board.stateIndex;
        Phone.press(Phone.LEFT);
        Phone.waitFor("the disc to turn", () -> g.board.phase * 2 + g.board.stateIndex != reel, 3000);
        playUntil("a group cleared", () -> g.score > 100, 90);
        // just under the goal (the program gets there by itself), then the board must be cleared
        g.score = g.scoreGoals[0][0] - 10;
        playUntil("level 1-1 ended", () -> g.level == 1, 180);
        // Phases 28 to 32 are the level message and reveal. 31 lies within that range.
        assertTrue("level message / reveal", g.phaseCount == 31 || g.phaseCount >= 28 && g.phaseCount <= 32);
    }

    @Test
    public void pauseMenuResumesRestartsTogglesSoundAndQuits() {
        boot();
        newClassicGame();
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitScreen(20, 3000);
        Phone.choose(3);
        Phone.waitFor("the board", CampaignTest::onBoard, 3000);
        Phone.press(Phone.LEFT);
        Phone.sleep(1500);
        // Restart: the world starts again from its first level with no score
        game().score = 500;
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitScreen(20, 3000);
        Phone.choose(40);
        Phone.waitFor("the level message", () -> RollIt.canvas.state == 1 && game().phaseCount == 31, 5000);
        assertEquals(0, game().score);
        assertEquals(0, game().level);
        Phone.waitFor("the board", CampaignTest::onBoard, 10000);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitScreen(20, 3000);
        boolean sound = menu().hintsOn;
        Phone.choose(27);
        assertEquals(!sound, menu().hintsOn);
        Phone.choose(41);
        Phone.waitScreen(0, 15000);
        // indexOfTag returns -1 when the menu has no Continue item (tag 3).
        assertEquals("no checkpoint after quitting", -1, menu().indexOfTag(3));
    }

    @Test
    public void checkpointAtWorldEndIsContinuedAfterRestart() throws Exception {
        // A home directory of this test's own, so that the file record store starts empty and the
        // checkpoint it writes survives the restart.
        File home = java.nio.file.Files.createTempDirectory("rollit-home").toFile();
        System.setProperty("user.home", home.getPath());
        boot("--rms", "file");
        newClassicGame();
        Game g = game();
        g.score = g.scoreGoals[0][0] - 10;
        playUntil("level 1-1 ended", () -> g.level == 1, 180);
        playUntil("level 1-2 on the board", () -> g.level == 1 && onBoard(), 30);
        // One placement short of the second level's clear target.
        g.placedCount = g.clearTargets[0] - 1;
        playUntil("level 1-2 ended", () -> g.level == 2, 180);
        playUntil("level 1-3 on the board", () -> g.level == 2 && onBoard(), 30);
        g.score = Math.max(g.score, g.scoreGoals[0][2] - 10);
        playUntil("world 1 ended", () -> g.phaseCount == 33, 180);
        assertTrue(RollIt.canvas.hasSaveData());
        boot("--rms", "file");
        assertNotEquals("Continue on the main menu", -1, menu().indexOfTag(3));
        Phone.choose(3);
        Phone.waitFor("the world transition", () -> RollIt.canvas.state == 1 && game().phaseCount == 33, 15000);
        // the transition, the unlock dialogs, then world 2
        for (int i = 0; i < 200 && !(game().world == 1 && onBoard()); i++) {
            if (RollIt.canvas.state == 1 || Game2.isDialogScreen(menu().cursor)) {
                Phone.press(Phone.FIRE);
            }
            Phone.sleep(200);
        }
        assertEquals(1, game().world);
        assertEquals(0, game().level);
        // The kept campaign resumes at world index 1 with the lives and score the canvas restored.
        assertEquals(0, RollIt.canvas.lives);
        assertEquals(1, RollIt.canvas.score);
        // a kept campaign: New game asks before it starts again from world 1
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitScreen(20, 3000);
        Phone.choose(41);
        Phone.waitScreen(0, 15000);
        Phone.choose(4);
        Phone.waitScreen(10, 3000);
        Phone.choose(14);
        Phone.waitScreen(11, 3000);
        Phone.choose(25);
        Phone.waitScreen(16, 3000);
        Phone.choose(1);
        Phone.waitFor("world 1 again", () -> RollIt.canvas.state == 1 && game().world == 0, 15000);
    }

    @Test
    public void lastWorldEndsWithTheEndingAndTheCredits() {
        boot();
        playThroughTutorialMenu();
        // a campaign kept at the last world (the program keeps it in GameScreen.score)
        RollIt.canvas.score = 14;
        RollIt.canvas.lives = 6;
        Phone.choose(14);
        Phone.waitScreen(11, 3000);
        Phone.choose(24);
        skipDialogsToBoard();
        Game g = game();
        assertEquals(14, g.world);
        g.score = g.scoreGoals[14][0] - 10;
        playUntil("the ending", () -> g.phaseCount == 34 || RollIt.canvas.state != 1, 240);
        // Screen 17 is the credits screen. Fire leaves it for the main menu.
        for (int i = 0; i < 100 && menu().cursor != 17; i++) {
            if (dialogUp()) {
                Phone.press(Phone.FIRE);
            }
            Phone.sleep(200);
        }
        Phone.waitScreen(17, 1000);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(0, 3000);
        assertEquals("the campaign starts again", 0, RollIt.canvas.score);
    }
}
