import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void hostCreatesTheMidletAndShowsItsCanvas() {
        GameScreen canvas = Phone.start();
        assertSame(canvas, RollIt.canvas);
        assertTrue(RollIt.instance != null);
        // Loading ends at the sound prompt
        Phone.waitScreen(7, 20000);
    }
}
