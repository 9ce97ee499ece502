import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayDeque;
import java.util.Deque;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** GameServerClient's wire format: the request body, the randomKey hash and the parsing of answers. */
public class GameServerClientTest {

    private HttpServer server;
    private final Deque<byte[]> answers = new ArrayDeque<>();
    private volatile byte[] lastBody;
    private final java.util.List<String> bodies = new java.util.concurrent.CopyOnWriteArrayList<>();
    private GameServerClient client;

    @Before
    public void listen() throws Exception {
        // Port 0 lets the system pick a free loopback port.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/Do", ex -> {
            InputStream in = ex.getRequestBody();
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            for (int c; (c = in.read()) != -1; ) {
                b.write(c);
            }
            // Each request needs an answer queued before it is sent.
            byte[] answer = answers.poll();
            ex.sendResponseHeaders(200, answer.length);
            ex.getResponseBody().write(answer);
            ex.close();
            // lastBody is set only after the answer is written. exchange also waits for the client
            // to clear its sending flag.
            lastBody = b.toByteArray();
            bodies.add(new String(lastBody));
        });
        server.start();
        client = new GameServerClient("http://127.0.0.1:" + server.getAddress().getPort() + "/", 3, 7);
    }

    @After
    public void close() {
        server.stop(0);
    }

    private static byte[] bytes(String s, int... tail) {
        byte[] t = s.getBytes();
        byte[] all = new byte[t.length + tail.length];
        System.arraycopy(t, 0, all, 0, t.length);
        for (int i = 0; i < tail.length; i++) {
            all[t.length + i] = (byte) tail[i];
        }
        return all;
    }

    /** Waits for the answer to a request, which the client only sends after the previous one is done. */
    private byte[] exchange(byte[] answer, Runnable request) {
        answers.add(answer);
        lastBody = null;
        request.run();
        Phone.waitFor("the answer", () -> lastBody != null && !sending(), 5000);
        return lastBody;
    }

    private boolean sending() {
        try {
            java.lang.reflect.Field f = GameServerClient.class.getDeclaredField("sending");
            f.setAccessible(true);
            return f.getBoolean(client);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The same hash the client uses: h*33 + c in int arithmetic, which wraps on overflow, and then
     * the absolute value.
     */
    private static String hash(String s) {
        int h = 0;
        for (char c : s.toCharArray()) {
            h = h * 33 + c;
        }
        return Long.toString(Math.abs(h));
    }

    @Test
    public void requestBodiesAreCrlfLinesWithSessionAndHashedRandomKey() {
        // Register and Login: action, gameid, parameters; no session, no final CRLF
        assertEquals("action=Register\r\ngameid=7\r\nNickname=Ann\r\nId=0\r\npassword=PwA",
            new String(exchange(bytes("Status=Ok"), () -> client.register("Ann", 0L, "PwA"))));
        // the client follows a good Login with Auth: sessionKey, then hash(lower(password) + issued randomKey)
        answers.add(bytes("Status=Ok\nsessionKey=s1\nrandomKey=4711\n"));
        answers.add(bytes("Status=Ok\nrandomKey=-99\n"));
        client.login("Ann", "PwA");
        Phone.waitFor("Auth", () -> bodies.size() == 3 && !sending(), 5000);
        assertEquals("action=Login\r\ngameid=7\r\nNickname=Ann\r\nId=0", bodies.get(1));
        // The password is lowercased and joined with the randomKey 4711 from the Login answer.
        assertEquals("action=Auth\r\ngameid=7\r\nsessionKey=s1\r\nrandomKey=" + hash("pwa4711"), bodies.get(2));

        // the next request hashes the randomKey of the last answer; a blob follows two 0xFF bytes
        byte[] blob = {3, 0, 1, -1, 0x7F};
        // The Auth answer's randomKey of -99 is the one this request hashes.
        byte[] save = exchange(bytes("Status=Ok\nrandomKey=123456789"), () -> client.callExtensionBinary(3, 500, blob, "RollItSaveScore"));
        // The blob byte -1 is sent as 0xFF, after the two 0xFF separator bytes.
        assertArrayEquals(bytes("action=CallExtension\r\ngameid=7\r\nleaderBoardId=3\r\nscore=500\r\nextAction=RollItSaveScore"
            + "\r\nsessionKey=s1\r\nrandomKey=" + hash("pwa-99"), 0xFF, 0xFF, 3, 0, 1, 0xFF, 0x7F), save);
        // a long key overflows the int hash: the client sends its absolute value
        assertEquals("action=GetLeaderBoardRecords\r\ngameid=7\r\nleaderBoardId=3\r\ncount=10\r\nstartPos=0\r\nsessionKey=s1\r\nrandomKey="
            + hash("pwa123456789"), new String(exchange(bytes("Status=Ok"), () -> client.getLeaderBoardRecords(3, 0, 10))));

        // a request started while another is on its way is sent after it: each with its own body and blob
        answers.add(bytes("Status=Ok"));
        answers.add(bytes("Status=Ok"));
        bodies.clear();
        client.callExtensionBinary(3, 600, blob, "RollItSaveScore");
        client.getLeaderBoardRecords(3, 0, 10);
        Phone.waitFor("both", () -> bodies.size() == 2 && !sending(), 5000);
        // The answers before these carried no randomKey, so these bodies end at the session key.
        assertEquals(new String(bytes("action=CallExtension\r\ngameid=7\r\nleaderBoardId=3\r\nscore=600\r\nextAction=RollItSaveScore"
            + "\r\nsessionKey=s1", 0xFF, 0xFF, 3, 0, 1, 0xFF, 0x7F)), bodies.get(0));
        assertEquals("action=GetLeaderBoardRecords\r\ngameid=7\r\nleaderBoardId=3\r\ncount=10\r\nstartPos=0\r\nsessionKey=s1", bodies.get(1));
    }

    @Test
    public void answersAreKeyValueLinesWithAnOptionalBinaryTail() {
        // A value is split at its first '=', so the name Bob=2 keeps its own '='.
        exchange(bytes("Status=Ok\nPos.0=4\nPlayer.0=Ann\nScore.0=900\nPlayer.1=Bob=2\nScore.1=15\n"), () -> client.getNeighbors(3, 10));
        assertEquals("Ok", client.getStatus());
        assertEquals(4, client.getPosition(0));
        assertEquals("Ann", client.getPlayer(0));
        assertEquals(900, client.getScore(0));
        assertEquals("Bob=2", client.getPlayer(1));
        assertEquals(15, client.getScore(1));
        // An index missing from the answer reads as null.
        assertNull(client.getPlayer(2));
        assertNull(client.getBinaryData());

        // text up to 0xFF 0xFF (no final LF), then the binary data, which may hold 0xFF itself
        exchange(bytes("Status=Ok\nPlayer.0=Ann\nScore.0=7", 0xFF, 0xFF, 0xFF, 0, 0, 9), () -> client.callExtensionWithCount(3, 1, "RollItGetPlayerNeighbors"));
        assertEquals("Ann", client.getPlayer(0));
        assertEquals(7, client.getScore(0));
        assertArrayEquals(new byte[] {-1, 0, 0, 9}, client.getBinaryData());

        // every answer replaces the fields of the last one
        exchange(bytes("Status=InvalidPassword"), () -> client.getLeaderBoardRecords(3, 0, 10));
        assertEquals("InvalidPassword", client.getStatus());
        assertNull(client.getPlayer(0));
        assertNull(client.getBinaryData());
    }
}
