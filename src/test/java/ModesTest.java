import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Time attack, puzzle and endless, each from the main menu through its carousel into a played level
 * (one MIDlet for the class: the 3-minute trial runs on, so the levels are kept short).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ModesTest {

    /**
     * One MIDlet serves the whole class, and the tests run in name order. State such as best
     * scores, unlocked modes and first-time notices carries from one test to the next.
     */
    @BeforeClass
    public static void startToMainMenu() {
        Phone.start();
        Phone.waitScreen(7, 20000);
        Phone.press(Phone.FIRE);
        // tap() presses FIRE on every poll and returns false. The wait therefore keeps skipping
        // until the cursor is on neither 7 nor 9.
        Phone.waitFor("the end of the intro", () -> menu().cursor != 7 && menu().cursor != 9 || tap(), 30000);
        // Screen 101 shows only on a first run. There slot 0 is chosen; later runs go straight on.
        if (menu().cursor == 101) {
            choose(0); // the first run: pick the profile slot
        }
    }

    @Before
    public void backToMainMenu() {
        // A game still running (state 1) is left through its pause menu first, so the backing out
        // below starts from a menu.
        if (RollIt.canvas.state == 1) {
            pause();
            choose(41);
        }
        Phone.waitFor("a menu", () -> RollIt.canvas.state == 0, 10000);
        // At most six SOFT_RIGHT presses back out of nested menus. The bound stops a stuck screen
        // from looping forever, and waitScreen then fails with a message.
        for (int i = 0; i < 6 && menu().cursor != 0; i++) {
            Phone.press(Phone.SOFT_RIGHT);
        }
        Phone.waitScreen(0, 5000);
    }

    @Test
    public void a_timeAttackLevelsUpRunsOutOfTimeAndKeepsTheBest() {
        // This is read before playing. The stored best afterwards must be the larger of it and the
        // new score.
        int oldBest = RollIt.canvas.levelScores[0];
        modeSelect();
        RollIt.canvas.lives = -1; // nothing unlocked yet: time attack stays locked
        // A locked mode leaves mode select (cursor 10) on screen, as asserted next.
        choose(15);
        assertEquals(10, menu().cursor);
        RollIt.canvas.lives = 0; // the campaign's first world unlocks kind 0
        choose(15);
        play(12, 0);
        // turn() returns false, so every poll turns the disc until some piece has cleared, for up
        // to two minutes.
        Phone.waitFor("a clear", () -> game().placedCount > 0 || turn(), 120000);
        assertTrue(game().score > 0);
        // The timer starts at 1000, the value endless keeps. Dropping below it shows that the
        // clock is running.
        Phone.waitFor("the timer", () -> timeLeft() < 1000, 5000);
        // level up at the running total of cleared pieces bonusThresholds[world][level-1]
        int level = game().level;
        // Jumping the count to the threshold lets the next key press level up without playing the
        // level out.
        game().placedCount = game().bonusThresholds[0][level - 1];
        Phone.press(Phone.RIGHT);
        Phone.waitFor("the next level", () -> game().level == level + 1, 5000);
        // The new level's piece count is slotCounts at index level. From level 1 that is
        // slotCounts[0][1].
        assertEquals(game().slotCounts[0][level], game().pieces.length);
        // time over: game over, the result screen with the score and the best
        Phone.waitFor("game over", () -> game().phaseCount == 24 || nearTimeOut(), 5000);
        result(21);
        // The stored best is the maximum, so a lower score leaves it unchanged.
        int best = Math.max(oldBest, game().score);
        assertEquals(best, RollIt.canvas.levelScores[0]);
        // shown() matches substrings. The leading space stops, for example, "234" from matching
        // inside "1234".
        assertTrue(shown(" " + game().score));
        // next game, over at once with 0: the best stays
        choose(60);
        // The wait ends only on score 0. The second game over therefore comes with 0, never above
        // the best.
        Phone.waitFor("the new game", () -> RollIt.canvas.state == 1 && game().level == 1 && game().score == 0, 5000);
        Phone.waitFor("game over", () -> game().phaseCount == 24 || nearTimeOut(), 5000);
        result(21);
        assertEquals(best, RollIt.canvas.levelScores[0]);
        choose(9);
        // the score goes to the leaderboard first: the first time it offers a log-in, declined here
        Phone.waitFor("the carousel", () -> menu().cursor == 12 || menu().cursor == 109 && RollIt.canvas.state == 0, 10000);
        if (menu().cursor == 109) {
            choose(2);
        }
        Phone.waitScreen(12, 5000);
        assertTrue(shown(" " + best));
    }

    @Test
    public void b_puzzleIsUntimedAndWonOnlyWhenSolved() {
        modeSelect();
        choose(16);
        play(13, 0);
        Phone.press(Phone.RIGHT);
        Phone.waitFor("the clock", () -> game().elapsedTime > 1000, 5000);
        // The best time before this run. It must stay the same while the board is unsolved.
        long before = RollIt.canvas.levelTimes[0];
        // an unsolved board after a turn: play goes on
        pause();
        colourBySector(false);
        // Phase 4 makes the next update judge the board, as after a turn.
        game().phaseCount = 4;
        // The edits above are made while paused, so the game loop cannot move pieces halfway
        // through them.
        resume();
        Phone.sleep(800);
        // Below 17 means no win: play goes on.
        assertTrue(game().phaseCount < 17);
        assertEquals(before, RollIt.canvas.levelTimes[0]);
        // each sector one colour: won, the best time kept and shown
        pause();
        colourBySector(true);
        game().phaseCount = 4;
        resume();
        result(35);
        long time = game().elapsedTime;
        // A stored 0 counts as no best, so the new time is kept. Otherwise the lower one stays:
        // before 5000 and time 7000 keep 5000.
        assertEquals(before > 0 && before < time ? before : time, RollIt.canvas.levelTimes[0]);
        assertTrue(shown(GameScreen.formatTime((int) time)));
        choose(9);
        Phone.waitScreen(13, 10000);
        assertTrue(shown(GameScreen.formatTime((int) RollIt.canvas.levelTimes[0])));
    }

    @Test
    public void c_endlessOpensWithTheCampaignAndKeepsTheBestGain() {
        modeSelect();
        RollIt.canvas.lives = -1;
        choose(17);
        assertEquals(10, menu().cursor);
        RollIt.canvas.lives = 0;
        choose(17);
        play(14, 0);
        Phone.waitFor("a clear", () -> game().placedCount > 0 || turn(), 120000);
        assertEquals(1000, timeLeft()); // untimed
        // In endless, levelStars[0] holds the best gain. It must already count this clear and be
        // at least bestBonus.
        int gain = RollIt.canvas.levelStars[0];
        assertTrue(gain > 0 && gain >= game().bestBonus);
        // level up at targetCounts[level-1]
        int level = game().level;
        // Endless levels up on targetCounts, not on bonusThresholds as time attack does.
        game().placedCount = game().targetCounts[level - 1];
        Phone.press(Phone.LEFT);
        Phone.waitFor("the next level", () -> game().level == level + 1, 5000);
        pause();
        choose(41);
        Phone.waitScreen(0, 10000);
        modeSelect();
        choose(17);
        Phone.waitScreen(14, 5000);
        // After leaving and coming back, the carousel shows the kept gain.
        assertTrue(shown(" " + gain));
    }

    private static Game game() {
        return RollIt.canvas.screen;
    }

    private static Game2 menu() {
        return GameScreen.game;
    }

    private static boolean tap() {
        Phone.press(Phone.FIRE);
        return false;
    }

    /** Turns the disc, then gives the pieces time to fall and clear. */
    private static boolean turn() {
        Phone.press(Math.random() < 0.5 ? Phone.LEFT : Phone.RIGHT);
        Phone.sleep(2500);
        return false;
    }

    private static int focused() {
        // This is -1 while nothing is focused, so choose() keeps pressing until a screen being
        // built has set focus.
        return menu().focusIndex < 0 ? -1 : menu().getTag(menu().focusIndex);
    }

    private static void choose(int tag) {
        // Up to eight DOWN presses, then eight RIGHT. The assert then names the tag that was never
        // reached.
        for (int i = 0; i < 16 && focused() != tag; i++) {
            Phone.press(i < 8 ? Phone.DOWN : Phone.RIGHT); // lists, then rows of buttons
        }
        assertEquals(tag, focused());
        Phone.press(Phone.FIRE);
    }

    /** Play: the first time it starts the tutorial, which the pause menu skips. */
    private static void modeSelect() {
        choose(4);
        // The first Play opens the tutorial (state 1) instead of mode select. Its pause menu's tag
        // 38 skips it.
        Phone.waitFor("mode select or tutorial", () -> menu().cursor == 10 || RollIt.canvas.state == 1, 10000);
        if (menu().cursor != 10) {
            pause();
            choose(38);
            Phone.waitScreen(10, 10000);
        }
    }

    /** From a carousel, level slot, fire; past the mode's first-time notice to the playing board. */
    private static void play(int carousel, int slot) {
        Phone.waitScreen(carousel, 5000);
        // Six LEFT presses come back to slot 0 from wherever the carousel was left. Then `slot`
        // RIGHT presses pick the level.
        for (int i = 0; i < 6; i++) {
            Phone.press(Phone.LEFT);
        }
        for (int i = 0; i < slot; i++) {
            Phone.press(Phone.RIGHT);
        }
        Phone.press(Phone.FIRE);
        // A first-time notice (cursor 31 to 34) is dismissed by tap() on each poll. The wait ends
        // on the board in phases 1 to 4.
        Phone.waitFor("the board", () -> RollIt.canvas.state == 1 && game().phaseCount >= 1 && game().phaseCount <= 4
                || RollIt.canvas.state == 0 && menu().cursor >= 31 && menu().cursor <= 34 && tap(), 20000);
        assertEquals(slot, game().world);
    }

    /** Waits for a result dialog over the board (the cursor keeps the last one during play). */
    private static void result(int dialog) {
        // State 0 is needed as well. During play the cursor still holds the last dialog, so
        // matching the cursor alone could end at once.
        Phone.waitFor("result " + dialog, () -> RollIt.canvas.state == 0 && menu().cursor == dialog, 10000);
    }

    private static void pause() {
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitScreen(20, 5000);
    }

    private static void resume() {
        choose(3);
        Phone.waitFor("play", () -> RollIt.canvas.state == 1, 5000);
    }

    /** Gives every piece the colour of its sector (checkWin's index); unsolved, two of one sector differ. */
    private static void colourBySector(boolean solved) {
        Junction[] pieces = game().pieces;
        int colours = game().groupCounts[game().world];
        int[] dims = new int[pieces.length];
        for (int i = 0; i < pieces.length; i++) {
            Reel r = pieces[i].sprite.reel;
            // This is the index checkWin uses: the state plus the turned position times
            // stateCount. With stateIndex 2, position 5, phase 4, phaseCount 8 and stateCount 3,
            // it gives 2 + (9 % 8) * 3 = 5, which is sector 1.
            dims[i] = r.stateIndex + (pieces[i].sprite.position + r.phase) % r.phaseCount * r.stateCount;
            pieces[i].slot = dims[i] / r.stateCount % colours;
        }
        // When unsolved, the second piece of the first pair with one index gets the next colour.
        // `solved` doubles as the stop flag, so only one pair is changed.
        for (int i = 0; i < pieces.length && !solved; i++) {
            for (int j = i + 1; j < pieces.length && !solved; j++) {
                if (dims[j] == dims[i]) {
                    pieces[j].slot = (pieces[i].slot + 1) % colours;
                    solved = true;
                }
            }
        }
    }

    /** Whether a widget of the current screen shows text containing s. */
    private static boolean shown(String s) {
        try {
            // `data` is private to WidgetContainer. Each entry whose first element is text, or
            // lines of text joined with spaces, is searched.
            Field f = WidgetContainer.class.getDeclaredField("data");
            f.setAccessible(true);
            for (Object o : (Object[]) f.get(menu())) {
                if (o instanceof Object[] && ((Object[]) o).length > 0) {
                    Object t = ((Object[]) o)[0];
                    String text = t instanceof String[] ? String.join(" ", (String[]) t) : String.valueOf(t);
                    if (text.contains(s)) {
                        return true;
                    }
                }
            }
            return false;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Sets the timer near zero (a clear may add to it meanwhile); false, to wait on. */
    private static boolean nearTimeOut() {
        // The timer is set again on every poll, since a clear can add time between polls.
        timeLeft(1);
        return false;
    }

    private static int timeLeft() {
        try {
            return timeField().getInt(game());
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static void timeLeft(int value) {
        try {
            timeField().setInt(game(), value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static Field timeField() {
        try {
            Field f = Game.class.getDeclaredField("timeLeft");
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new AssertionError(e);
        }
    }
}
