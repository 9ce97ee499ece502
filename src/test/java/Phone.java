import static org.junit.Assert.assertEquals;

import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Test helper: starts the RollIt MIDlet in MicroEmulator's headless mode, as the
 * phone would, and presses its keys.
 */
final class Phone {

    static final int LEFT = -3, RIGHT = -4, UP = -1, DOWN = -2, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private Phone() {
    }

    /** Starts the MIDlet and waits until its canvas is shown. */
    static GameScreen start(String... extra) {
        // The extra arguments go before the MIDlet class. The rollit.jad system property must name
        // the JAD.
        String[] base = {"--usesystemclassloader", "RollIt", "--propertiesjad", System.getProperty("rollit.jad")};
        String[] args = new String[extra.length + base.length];
        System.arraycopy(extra, 0, args, 0, extra.length);
        System.arraycopy(base, 0, args, extra.length, base.length);
        Headless.main(args);
        waitFor("the canvas", () -> RollIt.canvas != null && RollIt.canvas.isShown(), 10000);
        return RollIt.canvas;
    }

    /** Presses and releases a key, then gives the game loop time to handle it. */
    static void press(int key) {
        // These checks use the private flags that canvasFlag reads.
        if (key == SOFT_LEFT || key == SOFT_RIGHT) {
            // the canvas drops a soft key until the screen being built has set its label
            String label = key == SOFT_LEFT ? "leftSoftLabelSet" : "rightSoftLabelSet";
            waitFor("the soft key's label", () -> canvasFlag(label), 3000);
        }
        // The key handlers are called directly on the test thread. The key is held 60 ms, then the
        // loop gets 200 ms to react.
        RollIt.canvas.keyPressed(key);
        sleep(60);
        RollIt.canvas.keyReleased(key);
        sleep(200);
    }

    /** A private boolean of the canvas (GameCanvas), such as its loading flag. */
    static boolean canvasFlag(String name) {
        try {
            java.lang.reflect.Field f = GameCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.getBoolean(RollIt.canvas);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    static void press(int... keys) {
        for (int i = 0; i < keys.length; i++) {
            press(keys[i]);
        }
    }

    /** The tag of the focused item, once the screen being built has focused one. */
    static int focusedTag() {
        waitFor("a focused item", () -> GameScreen.game.focusIndex >= 0, 5000);
        return GameScreen.game.getTag(GameScreen.game.focusIndex);
    }

    /** Moves the focus down to the item with this tag and chooses it. */
    static void choose(int tag) {
        // Only DOWN is pressed, up to 12 times. focusedTag() waits for a focus first.
        for (int i = 0; i < 12 && focusedTag() != tag; i++) {
            press(DOWN);
        }
        assertEquals("focused item on screen " + GameScreen.game.cursor, tag, focusedTag());
        press(FIRE);
    }

    /** Waits until the front end shows the given screen. */
    static void waitScreen(int screen, long millis) {
        // GameScreen.game is null until the MIDlet has built its front end.
        waitFor("screen " + screen, () -> GameScreen.game != null && GameScreen.game.cursor == screen, millis);
    }

    static void waitFor(String what, BooleanSupplier done, long millis) {
        long end = System.currentTimeMillis() + millis;
        // The condition is checked at least once, even with no time left. It is polled every 20
        // ms, and a timeout names what was awaited.
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    /** The canvas as the phone shows it now: RGB pixels, RollIt.canvas.getWidth() per row. */
    static int[] screenshot() {
        javax.microedition.lcdui.Image shot = javax.microedition.lcdui.Image.createImage(RollIt.canvas.getWidth(), RollIt.canvas.getHeight());
        RollIt.canvas.paint(shot.getGraphics());
        int[] rgb = new int[shot.getWidth() * shot.getHeight()];
        shot.getRGB(rgb, 0, shot.getWidth(), 0, 0, shot.getWidth(), shot.getHeight());
        for (int i = 0; i < rgb.length; i++) {
            // Alpha is masked off, so pixels compare directly with RGB values such as 0xFFFFFF.
            rgb[i] &= 0xFFFFFF;
        }
        return rgb;
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
