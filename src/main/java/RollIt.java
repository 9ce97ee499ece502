import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that starts Roll It: creates the game canvas once and shows it.
 */
public final class RollIt extends MIDlet {

    // The running MIDlet
    public static RollIt instance = null;

    // The game canvas
    public static GameScreen canvas = null;

    public RollIt() {
        instance = this;
    }

    public void startApp() {
        if (canvas == null) {
            canvas = new GameScreen();
            new Thread(canvas).start();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    public void pauseApp() {
        if (canvas != null) {
            canvas.pause();
        }
    }

    public void destroyApp(boolean unconditional) {
        if (canvas != null) {
            canvas.stop();
        }
    }

    /**
     * Called from the canvas thread once the game loop has stopped.
     */
    public final void quit() {
        notifyDestroyed();
    }
}
