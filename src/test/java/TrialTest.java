import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.cldc.sms.Connection;

/** Job 11: the 3-minute trial ends a game with the Buy offer; Buy by SMS fails unpaid, clears the trial when paid. */
public class TrialTest {

    private static boolean buyItemShown() {
        // Buy counts only on screen 0, so the tag 155 item on any other screen is ignored.
        return GameScreen.game.cursor == 0 && GameScreen.game.indexOfTag(155) >= 0;
    }

    private static void chooseYes() {
        Phone.press(Phone.UP);
        // Check that focus is on the Yes item before FIRE, so a wrong menu order fails here
        // instead of choosing something else.
        assertEquals(1, GameScreen.game.getTag(GameScreen.game.focusIndex));
        Phone.press(Phone.FIRE);
    }

    @Test
    public void trialLimitOffersBuyWhichFailsUnpaidAndClearsTheTrialWhenPaid() {
        Phone.start("--rms", "memory");  // a fresh phone; a paid run must not clear the trial for later runs
        Phone.waitScreen(7, 20000);
        Phone.press(Phone.FIRE);                    // sound: Yes
        Phone.waitScreen(101, 20000);               // intro ends at the profile list
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);  // play as the guest slot
        Phone.waitScreen(0, 5000);
        assertTrue("trial shows Buy", buyItemShown());
        Phone.choose(4);                            // Play (first time: the tutorial game)
        // Wait for a nonzero timeStamp, because the shift below needs a started trial clock.
        Phone.waitFor("play", () -> RollIt.canvas.state == 1 && Game2.timeStamp != 0, 10000);

        // The trial clock started with play; move its start back instead of waiting 3 minutes.
        Game2.timeStamp = RollIt.canvas.elapsedMillis - 178000;
        // 178000 leaves 2000 ms of the 180000 ms limit, so after this 500 ms sleep the game must
        // still be running with 1500 ms to go.
        Phone.sleep(500);
        assertTrue("not over before 3 minutes", Game2.timeStamp != 0 && GameScreen.game.cursor != 51);
        Phone.waitScreen(51, 10000);                // the game ended with the Buy offer

        Connection.setPaid(false);
        chooseYes();
        Phone.waitScreen(53, 5000);                 // unpaid: the failure screen
        assertArrayEquals(new String[] {"sms://+5550100", "ROLLIT"}, Connection.lastMessage());
        assertTrue(GameScreen.game.tutorialOn);
        // Index 4 of the opt_roll record holds the trial flag, 1 while the trial lasts.
        assertEquals("trial kept in opt_roll for the next start", 1, GameCanvas.loadRecord("opt_roll")[4]);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(0, 5000);
        assertTrue("trial remains", buyItemShown());

        Connection.setPaid(true);
        // Buy from the main menu reopens the same offer screen.
        Phone.choose(155);
        Phone.waitScreen(51, 5000);
        chooseYes();
        Phone.waitScreen(52, 5000);                 // paid: success, the trial is cleared
        assertFalse(GameScreen.game.tutorialOn);
        assertEquals(0, GameCanvas.loadRecord("opt_roll")[4]);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(0, 5000);
        assertFalse("Buy gone", buyItemShown());
    }

    /** The limit falls in the update that starts the first classic level, which posts its first-level hint. */
    @Test
    public void trialLimitReachedAsAClassicLevelStartsOffersBuy() {
        CampaignTest.boot("--rms", "memory");
        assertTrue("trial shows Buy", buyItemShown());
        CampaignTest.playThroughTutorialMenu();     // the trial clock started with the tutorial
        Phone.choose(14);                           // Classic
        Phone.waitFor("the level loading", () -> RollIt.canvas.state == 3, 10000);
        // 181000 is already 1000 ms past the 180000 ms limit, so the next update ends the game.
        Game2.timeStamp = RollIt.canvas.elapsedMillis - 181000;  // more than 3 minutes in the menus
        Phone.waitScreen(51, 10000);                // the game ended with the Buy offer

        Connection.setPaid(false);
        chooseYes();
        Phone.waitScreen(53, 5000);                 // unpaid: the failure screen, the trial goes on
        assertTrue(GameScreen.game.tutorialOn);
    }
}
