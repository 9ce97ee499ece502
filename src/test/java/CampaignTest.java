import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CampaignTest {

    static Game2 menu() {
        return GameScreen.game;
    }

    /** Moves the focus down to the item with this tag and chooses it. */
    static void choose(int tag) {
        for (int i = 0; i < 12 && menu().getTag(menu().focusIndex) != tag; i++) {
            Phone.press(Phone.DOWN);
        }
        assertEquals("focused item on screen " + menu().cursor, tag, menu().getTag(menu().focusIndex));
        Phone.press(Phone.FIRE);
    }

    static String lastDump = "";

    static void dump(String s) {
        Game g = RollIt.canvas.screen;
        String d = " state=" + RollIt.canvas.state + " cursor=" + menu().cursor
            + " type=" + g.gameType + " world=" + g.world + " level=" + g.level + " phase=" + g.phaseCount
            + " sub=" + g.subMode + " score=" + g.score + " reel=" + (g.board == null ? "-" : g.board.phase + "/" + g.board.stateIndex);
        if (!d.equals(lastDump)) System.out.println("DUMP " + s + d);
        lastDump = d;
    }

    static Object field(Object o, String name) {
        try {
            java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void toMainMenu() {
        Phone.start();
        Phone.waitScreen(7, 20000);
        Phone.press(Phone.FIRE);
        for (int i = 0; i < 40 && menu().cursor != 101 && menu().cursor != 0; i++) {
            Phone.press(Phone.FIRE);
        }
        if (menu().cursor == 101) {
            choose(0);
        }
        Phone.waitScreen(0, 5000);
    }

    @Test
    public void exploreClassic() {
        toMainMenu();
        choose(4);
        Phone.waitFor("tutorial", () -> RollIt.canvas.state == 1, 10000);
        Phone.sleep(1000);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitScreen(20, 3000);
        choose(38);
        Phone.waitScreen(10, 10000);
        dump("mode select");
        choose(14);
        int turns = 0;
        java.util.Random rnd = new java.util.Random(1);
        for (int i = 0; i < 400; i++) {
            Game g = RollIt.canvas.screen;
            dump("t" + i + " time=" + (g.board == null ? "" : field(g, "timeLeft")));
            if (RollIt.canvas.state == 0 && Game2.isDialogScreen(menu().cursor) && menu().cursor != 20 && menu().cursor != 21) {
                Phone.press(Phone.FIRE);
            } else if (RollIt.canvas.state == 1 && (g.phaseCount == 4 || g.phaseCount == 1)) {
                turns++;
                if (turns == 5) { g.score = 1190; System.out.println("SET SCORE"); }
                int n = 1 + rnd.nextInt(2);
                int k = rnd.nextBoolean() ? Phone.RIGHT : Phone.LEFT;
                for (int j = 0; j < n; j++) Phone.press(k);
                long t0 = System.currentTimeMillis();
                Phone.sleep(1500);
                Phone.waitFor("settle", () -> RollIt.canvas.state != 1 || g.phaseCount == 1 || g.phaseCount > 4, 8000);
                int alive = 0;
                if (g.pieces != null) for (Junction p : g.pieces) if (p != null && p.state != 2) alive++;
                System.out.println("TURN " + turns + " " + n + "x" + k + " ms=" + (System.currentTimeMillis() - t0) + " pieces=" + alive + " score=" + g.score + " goalMet=" + field(g, "goalMet"));
            } else if (menu().cursor == 21 || g.level > 0 || g.phaseCount > 4 && turns > 5) {
                dump("END");
                break;
            }
            Phone.sleep(200);
        }
    }

    //@Test
    public void explore() {
        Phone.start();
        Phone.waitScreen(7, 20000);
        Phone.press(Phone.FIRE);
        for (int i = 0; i < 40 && menu().cursor != 101 && menu().cursor != 0; i++) {
            Phone.press(Phone.FIRE);
        }
        dump("after intro");
        choose(0);
        Phone.waitScreen(0, 5000);
        dump("main");
        choose(4);
        int last = -1;
        for (int i = 0; i < 200; i++) {
            Game g = RollIt.canvas.screen;
            dump("t" + i);
            if (RollIt.canvas.state == 0 && menu().cursor != 0 && Game2.isDialogScreen(menu().cursor)) {
                Phone.press(Phone.FIRE);
            } else if (RollIt.canvas.state == 1 && (g.phaseCount == 4 || g.phaseCount == 1) && g.subMode != last) {
                last = g.subMode;
                int k = g.subMode == 2 ? Phone.RIGHT : Phone.LEFT;
                int n = g.subMode == 2 ? 2 : g.subMode == 4 ? 3 : 1;
                for (int j = 0; j < n; j++) Phone.press(k);
                System.out.println("PRESSED " + n + "x" + k);
            } else if (RollIt.canvas.state == 0 && !Game2.isDialogScreen(menu().cursor) && i > 10) {
                break;
            }
            Phone.sleep(300);
        }
    }
}
