import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 9 and 10: profiles and leaderboards, played through the MIDlet against the leaderboard stand-in. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineTest {

    private static LeaderboardServer server;
    /**
     * KEYS[k] lists the multi-tap letters of key k. A letter's position plus one is its number of
     * presses: 'b' is at 1 on key 2, so key 2 is pressed twice.
     */
    private static final String[] KEYS = {" 0", ".1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"};

    @BeforeClass
    public static void start() throws Exception {
        server = LeaderboardServer.start(8077);  // the JAD's Gamarama-URL
        // "--rms memory" keeps records in memory, so this run starts with no profile and reaches
        // the profile list.
        Phone.start("--rms", "memory");
        Phone.waitScreen(7, 20000);
        Phone.press(Phone.FIRE);                 // sound: Yes
        Phone.waitScreen(101, 20000);            // first run: the profile list
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    private static Object field(Object o, String name) throws Exception {
        Class<?> c = o.getClass();
        // The search walks up from the runtime class to the first class that declares the name,
        // stopping below Object. If none declares it, getDeclaredField throws.
        while (c.getSuperclass() != Object.class && !java.util.Arrays.stream(c.getDeclaredFields()).anyMatch(x -> x.getName().equals(name))) {
            c = c.getSuperclass();
        }
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static Object menu() throws Exception {
        return field(GameScreen.game, "menu");
    }

    private static String text(int id) {
        // The expected texts come from the game's own string table, so the asserts do not depend
        // on wording.
        return RollIt.canvas.getStrings(2).getString(id);
    }

    /** Waits for a notice (screen 104) and returns its text. */
    private static String notice() throws Exception {
        Phone.waitScreen(104, 15000);
        return (String) field(menu(), "message");
    }

    private static void choose(int tag) {
        Game2 g = GameScreen.game;
        // Eight DOWN presses, then eight UP. The assert then reports the screen on which the tag
        // was not found.
        for (int i = 0; i < 16 && (g.focusIndex < 0 || g.getTag(g.focusIndex) != tag); i++) {
            Phone.press(i < 8 ? Phone.DOWN : Phone.UP);
        }
        assertEquals("focus on screen " + g.cursor, tag, g.getTag(g.focusIndex));
        Phone.press(Phone.FIRE);
    }

    /** Types a word with multi-tap on the number keys; RIGHT ends a letter before another on the same key. */
    private static void type(String word) {
        int last = -1;
        for (char c : word.toCharArray()) {
            for (int k = 0; k < 10; k++) {
                int n = KEYS[k].indexOf(c);
                if (n >= 0) {
                    // Two letters in a row on one key need RIGHT between them, or the later
                    // presses cycle the first letter. In "ann" the two n's both sit on key 6.
                    if (k == last) {
                        Phone.press(Phone.RIGHT);
                    }
                    for (int j = 0; j <= n; j++) {
                        // MIDP gives the digit keys the codes of their characters, '0' to '9'.
                        Phone.press('0' + k);
                    }
                    last = k;
                }
            }
        }
    }

    /** Fills the name and password fields of screen 102 and presses OK. */
    private static void enter(String name, String password) {
        Phone.waitScreen(102, 5000);
        type(name);
        Phone.press(Phone.DOWN);
        type(password);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
    }

    /** The rows of the shown score list (screen 105): "rank name score". */
    private static String rows() throws Exception {
        Phone.waitScreen(105, 15000);
        Game2 g = GameScreen.game;
        for (int i = 0; i < (Integer) field(g, "count"); i++) {
            // In a widget of type 112, d[1] holds the names, d[2] the scores and d[3] the first
            // rank. Rank 1, "Ann" and 1234 give "1 Ann 1234;".
            if (g.getType(i) == 112) {
                Object[] d = (Object[]) g.getData(i);
                StringBuilder b = new StringBuilder();
                for (int r = 0; r < ((String[]) d[1]).length; r++) {
                    b.append((Integer) d[3] + r).append(' ').append(((String[]) d[1])[r]).append(' ').append(((int[]) d[2])[r]).append(';');
                }
                return b.toString();
            }
        }
        // With no list widget the result is "", so the assert shows the mismatch.
        return "";
    }

    @Test
    public void a_registerFromTheProfileList() throws Exception {
        choose(122);                              // Register
        Phone.press(Phone.FIRE);                  // the first time: a notice before the form
        enter("ann", "dog");
        assertEquals(text(143), notice());        // "You are registered."
        Phone.press(Phone.FIRE);
        Phone.waitScreen(0, 5000);                // main menu, playing as Ann
        assertArrayEquals(new String[] {"Ann", "Guest"}, (String[]) field(menu(), "slotNames"));
    }

    @Test
    public void b_scoreOfAGameIsPostedAndShownInMyRankAndTopScores() throws Exception {
        RollIt.canvas.levelDone = true;           // tutorial done and Time Attack open, as the campaign leaves them
        RollIt.canvas.lives = 0;
        choose(4);
        choose(15);                               // Time Attack
        Phone.waitScreen(12, 5000);
        Phone.press(Phone.FIRE);                  // its first level
        Phone.waitScreen(33, 10000);
        Phone.press(Phone.FIRE);
        Phone.waitFor("play", () -> RollIt.canvas.state == 1, 10000);
        Game game = RollIt.canvas.screen;
        Field time = Game.class.getDeclaredField("timeLeft");
        time.setAccessible(true);
        // the score reached, and the clock about to run out; a clear meanwhile adds points and time: set them again
        Phone.waitFor("game over", () -> {
            game.score = 1234;
            try {
                time.setInt(game, 1);
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
            // 21 is the result dialog that ends the game.
            return GameScreen.game.cursor == 21;
        }, 20000);
        choose(9);                                // leave: the score is posted, then my rank is shown
        assertEquals("1 Ann 1234;", rows());
        // my row is highlighted white (ScoreboardMenu): its rank, name and score show on it
        Phone.sleep(300);
        // A row more than half white counts as the highlight. Non-white pixels between its first
        // and last white pixel are the text on it.
        int[] px = Phone.screenshot();
        int w = RollIt.canvas.getWidth(), inked = 0;
        for (int y = 0; y < px.length / w; y++) {
            int first = -1, last = -1, white = 0;
            for (int x = 0; x < w; x++) {
                if (px[y * w + x] == 0xFFFFFF) {
                    first = first < 0 ? x : first;
                    last = x;
                    white++;
                }
            }
            // Example: white pixels from x 10 to 229 with 200 of them white gives 220 - 200 = 20
            // inked.
            inked += white > w / 2 ? last - first + 1 - white : 0;
        }
        assertTrue("text on the highlighted row", inked > 20);
        // Three SOFT_RIGHT presses back out from the score list to the main menu.
        Phone.press(Phone.SOFT_RIGHT, Phone.SOFT_RIGHT, Phone.SOFT_RIGHT);
        Phone.waitScreen(0, 5000);
        choose(6);                                // Leaderboards
        choose(153);                              // Top scores
        assertEquals("1 Ann 1234;", rows());
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitScreen(106, 5000);
    }

    @Test
    public void c_serverDownShowsTheErrorScreenAndRetryWorksOnceItIsBack() throws Exception {
        server.stop();
        choose(154);                              // My rank
        Phone.waitScreen(107, 15000);
        // The server is restarted before Retry (130), so the retry reaches it.
        server.restart();
        choose(130);                              // Retry
        assertEquals("1 Ann 1234;", rows());
        server.setFailing(true);                  // HTTP 500
        Phone.press(Phone.SOFT_RIGHT);
        choose(153);
        Phone.waitScreen(107, 15000);
        server.setFailing(false);
        choose(130);
        assertEquals("1 Ann 1234;", rows());
        Phone.press(Phone.SOFT_RIGHT, Phone.SOFT_RIGHT);
        Phone.waitScreen(0, 5000);
    }

    @Test
    public void d_switchingProfilesKeepsProgressPerProfile() throws Exception {
        choose(5);
        choose(29);                               // Options, Profiles
        choose(1);                                // play as Guest
        Phone.waitScreen(6, 5000);
        // These checks rely on test b having given Ann 1234, while Guest never played.
        assertEquals(0, RollIt.canvas.levelScores[0]);
        choose(29);
        choose(0);                                // play as Ann
        Phone.waitScreen(6, 5000);
        assertEquals(1234, RollIt.canvas.levelScores[0]);
    }

    @Test
    public void e_replacingAProfileAndLoggingInWithAWrongPassword() throws Exception {
        choose(29);
        choose(122);                              // Register a second name: both slots in use
        Phone.waitScreen(108, 5000);
        choose(1);                                // replace Ann
        enter("bob", "cat");
        assertEquals(text(143), notice());
        Phone.press(Phone.FIRE);
        Phone.waitScreen(6, 5000);
        assertArrayEquals(new String[] {"Bob", "Guest"}, (String[]) field(menu(), "slotNames"));
        assertEquals("Bob starts from the guest's progress", 0, RollIt.canvas.levelScores[0]);

        choose(29);
        choose(123);                              // Log in as Ann again, replacing Bob
        choose(1);
        Phone.press(Phone.FIRE);                  // the first time: a notice before the form
        enter("ann", "cat");
        assertEquals(text(133), notice());        // wrong password
        Phone.press(Phone.FIRE);
        Phone.waitScreen(102, 5000);
        Phone.press(Phone.UP);                    // from OK back to the password field
        type("dog");
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals("Welcome, Ann!", notice());
        assertEquals("Ann's progress comes back from the server", 1234, RollIt.canvas.levelScores[0]);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(6, 5000);
    }
}
