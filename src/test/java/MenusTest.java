import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 1-3 (menus): start to the main menu and Exit; sound option kept across a restart; a help page; About. */
public class MenusTest {

    static {
        // file record stores (kept across a restart) in a home of this test's own
        try {
            // The static block runs once, so every start in this class shares one new home and its
            // file record stores.
            System.setProperty("user.home", Files.createTempDirectory("menus").toString());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static Game2 menu() {
        return GameScreen.game;
    }

    /** Starts the program (as a new process would) and answers the sound prompt with its focused answer. */
    private static int startToMainMenu() {
        // Clearing the canvas makes the start build a new program instance, as a new process
        // would.
        RollIt.canvas = null;
        Phone.start("--rms", "file");
        Phone.waitScreen(7, 20000);
        // Tag 1 is Yes and tag 2 is No. The focused tag is read before FIRE accepts it.
        int answer = Phone.focusedTag();
        Phone.press(Phone.FIRE);
        Phone.waitScreen(9, 3000);                       // the intro; keys skip its stages
        for (int i = 0; i < 20 && menu().cursor == 9; i++) {
            Phone.press(Phone.FIRE);
        }
        if (menu().cursor == 101) {                      // first run: the profile list
            Phone.choose(0);                                   // play as the guest slot
        }
        Phone.waitScreen(0, 5000);
        return answer;
    }

    private static void exitByMenu() {
        Phone.choose(9);
        Phone.waitScreen(5, 3000);
        // No is focused when the prompt opens, so UP moves the focus to Yes.
        Phone.press(Phone.UP);                           // No is focused; Yes quits
        assertEquals(1, Phone.focusedTag());
        Phone.press(Phone.FIRE);
        Phone.waitFor("the MIDlet ended", () -> !(MIDletBridge.getCurrentMIDlet() instanceof RollIt), 5000);
    }

    @After
    public void end() {
        // A test that stops before exitByMenu leaves the MIDlet running. It is stopped here so the
        // next start begins fresh.
        if (MIDletBridge.getCurrentMIDlet() instanceof RollIt) {
            RollIt.canvas.stop();
            Phone.waitFor("the MIDlet ended", () -> !(MIDletBridge.getCurrentMIDlet() instanceof RollIt), 5000);
        }
    }

    @Test
    public void startReachesTheMainMenuAndExitEndsTheMidlet() {
        startToMainMenu();
        // a pack that cannot be opened, queued after another or loaded alone, ends the loading
        RollIt.canvas.loadPack(12, false);
        RollIt.canvas.loadPack(24, false);
        Phone.waitFor("the queue to end", () -> !Phone.canvasFlag("loading"), 5000);
        RollIt.canvas.loadPack(24, true);
        Phone.waitFor("the load to end", () -> !Phone.canvasFlag("loading"), 1000);
        assertTrue(menu().indexOfTag(4) >= 0 && menu().indexOfTag(9) >= 0);   // Play ... Exit
        Phone.choose(9);
        Phone.waitScreen(5, 3000);
        // FIRE takes the focused No.
        Phone.press(Phone.FIRE);                         // No: back to the menu
        Phone.waitScreen(0, 3000);
        exitByMenu();
    }

    @Test
    public void soundChoiceIsKeptAcrossARestart() {
        assertEquals("Yes", 1, startToMainMenu());
        assertTrue(menu().hintsOn);
        Phone.choose(5);
        Phone.waitScreen(6, 3000);
        Phone.choose(27);                                      // Sound: On -> Off
        assertFalse(menu().hintsOn);
        assertTrue(((Object[]) menu().getData(menu().indexOfTag(27)))[0].toString().endsWith("Off"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitScreen(0, 3000);
        exitByMenu();

        // The second start shows the prompt with the stored No focused.
        assertEquals("the prompt offers the kept No", 2, startToMainMenu());
        assertFalse(menu().hintsOn);
    }

    @Test
    public void helpPageShowsTable30TextToItsEnd() {
        startToMainMenu();
        Phone.choose(8);
        Phone.waitScreen(4, 3000);
        Phone.choose(119);                                     // How to play: table 30 [1]
        Phone.waitScreen(3, 3000);
        Object[] page = (Object[]) menu().getData(menu().focusIndex);
        String text = RollIt.canvas.getStrings(30).getString(1);
        // Whitespace is dropped because wrapping turns spaces into line breaks.
        assertEquals(text.replaceAll("\\s", ""), String.join("", (String[]) page[0]).replaceAll("\\s", ""));
        int bar = ((Integer) page[1]).intValue();
        assertTrue("longer than a page", menu().getMax(bar) > 0);
        // At most 30 presses are made, so a bar that never reaches its maximum fails the
        // assertion.
        for (int i = 0; i < 30 && menu().getCurrent(bar) < menu().getMax(bar); i++) {
            Phone.press(Phone.DOWN);
        }
        assertEquals("scrolled to the last row", menu().getMax(bar), menu().getCurrent(bar));

        // a word wider than the width breaks into lines that fit, and no line is empty
        BitmapFont font = RollIt.canvas.getFont(32);
        // The single long word is wider than 60 px, so it must be split across several lines.
        String[] lines = font.wrapText("Go Supercalifragilisticexpialidocious now", 60);
        assertEquals("GoSupercalifragilisticexpialidociousnow", String.join("", lines).replaceAll("\\s", ""));
        for (String line : lines) {
            assertTrue("'" + line + "' fits", line.trim().length() > 0 && font.stringWidth(line) <= 60);
        }
    }

    @Test
    public void aboutShowsTheVersionAndBuild() {
        startToMainMenu();
        Phone.choose(5);
        Phone.waitScreen(6, 3000);
        Phone.choose(30);
        Phone.waitScreen(3, 3000);
        String about = String.join("\n", (String[]) menu().getData(aboutWidget()));
        assertTrue(about, about.contains("Version 1.0.0") && about.contains("Build 1"));
    }

    private static int aboutWidget() {
        // Widget type 16 holds the About text lines.
        for (int i = 0; ; i++) {
            if (menu().getType(i) == 16) {
                return i;
            }
        }
    }
}
