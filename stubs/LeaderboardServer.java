// Stand-in for the game's online leaderboard server (the Gamarama server that GameServerClient
// talks to at the JAD's Gamarama-URL). A plain server on localhost, JDK only, everything in memory:
// registered players, passwords, sessions, the best score and the 19-byte score blob per player.
// Protocol: notes/platform.md section 3. POST <base>/Do, body "key=value" lines joined by CRLF,
// optionally 0xFF 0xFF + binary; answer "key=value" lines joined by LF, optionally 0xFF 0xFF + binary.
// Every answer is computed from the request; nothing is canned.
//
// Start:  java -cp <classes> LeaderboardServer [port]      (default 8765; Gamarama-URL http://127.0.0.1:<port>/)
// Tests:  LeaderboardServer s = LeaderboardServer.start(0); s.port(); s.setFailing(true) (HTTP 500);
//         s.stop(); s.restart() (same port, same data).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public final class LeaderboardServer
{
	private static final class Player
	{
		String name, password;
	}

	private static final class Entry
	{
		Player player;
		int score;
		long seq;
		byte[] blob;
	}

	private static final class Session
	{
		Player player;
		String randomKey;
		boolean authed;
	}

	private final Map<String, Player> players = new HashMap<String, Player>();
	private final Map<String, Session> sessions = new HashMap<String, Session>();
	private final Map<String, Map<Player, Entry>> boards = new HashMap<String, Map<Player, Entry>>();
	private final Random random = new Random();
	private long seq;
	private volatile boolean failing;
	private HttpServer server;
	private int port;

	public static void main(String[] args) throws IOException
	{
		LeaderboardServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
		System.out.println("Leaderboard stand-in on http://127.0.0.1:" + s.port() + "/");
	}

	public static LeaderboardServer start(int port) throws IOException
	{
		LeaderboardServer s = new LeaderboardServer();
		s.listen(port);
		return s;
	}

	private void listen(int p) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), p), 0);
		server.createContext("/", this::handle);
		server.start();
		port = server.getAddress().getPort();
	}

	public int port()
	{
		return port;
	}

	public void stop()
	{
		server.stop(0);
	}

	public void restart() throws IOException
	{
		listen(port);
	}

	public void setFailing(boolean failing)
	{
		this.failing = failing;
	}

	private void handle(HttpExchange ex) throws IOException
	{
		byte[] body = readAll(ex.getRequestBody());
		byte[] answer = null;
		int code = 404;
		if (failing)
		{
			code = 500;
		}
		else if ("POST".equals(ex.getRequestMethod()) && ex.getRequestURI().getPath().endsWith("/Do"))
		{
			answer = answer(body);
			code = 200;
		}
		ex.getResponseHeaders().set("Content-Type", "text/plain");
		ex.sendResponseHeaders(code, answer == null ? -1 : answer.length);
		if (answer != null)
		{
			OutputStream out = ex.getResponseBody();
			out.write(answer);
			out.close();
		}
		ex.close();
	}

	private synchronized byte[] answer(byte[] body) throws IOException
	{
		int cut = body.length;
		for (int i = 0; i + 1 < body.length; i++)
		{
			if (body[i] == -1 && body[i + 1] == -1)
			{
				cut = i;
				break;
			}
		}
		byte[] blob = cut < body.length ? Arrays.copyOfRange(body, cut + 2, body.length) : null;
		Map<String, String> p = new HashMap<String, String>();
		for (String line : new String(body, 0, cut, "UTF-8").split("\r\n"))
		{
			int eq = line.indexOf('=');
			if (eq > 0) p.put(line.substring(0, eq), line.substring(eq + 1));
		}
		String action = String.valueOf(p.get("action"));
		StringBuilder out = new StringBuilder();
		byte[] tail = null;
		String status;

		// a known session: check the hash of the lower-cased password + the randomKey issued last, issue a new one
		Session s = p.get("sessionKey") == null ? null : sessions.get(p.get("sessionKey"));
		boolean hashOk = false;
		if (s != null)
		{
			hashOk = hash(s.player.password.toLowerCase(Locale.ROOT) + s.randomKey).equals(p.get("randomKey"));
			s.randomKey = newKey();
			out.append("randomKey=").append(s.randomKey).append('\n');
		}
		Map<Player, Entry> board = board(p);

		if (action.equals("Register"))
		{
			String name = p.get("Nickname");
			if (name == null || name.length() == 0 || p.get("password") == null)
			{
				status = "InvalidParameter";
			}
			else if (players.containsKey(key(name)))
			{
				status = "DuplicateLogin";
			}
			else
			{
				Player pl = new Player();
				pl.name = name;
				pl.password = p.get("password");
				players.put(key(name), pl);
				status = "Ok";
			}
		}
		else if (action.equals("Login"))
		{
			Player pl = p.get("Nickname") == null ? null : players.get(key(p.get("Nickname")));
			if (pl == null)
			{
				status = "LoginNotFound";
			}
			else
			{
				Session ns = new Session();
				ns.player = pl;
				ns.randomKey = newKey();
				String sessionKey = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
				sessions.put(sessionKey, ns);
				out.append("sessionKey=").append(sessionKey).append('\n');
				out.append("randomKey=").append(ns.randomKey).append('\n');
				status = "Ok";
			}
		}
		else if (action.equals("GetLeaderBoardRecords"))
		{
			List<Entry> ranked = ranked(board);
			int start = Math.max(0, num(p.get("startPos")));
			rows(out, ranked, start, Math.min(ranked.size(), start + num(p.get("count"))));
			status = "Ok";
		}
		else if (s == null)
		{
			status = "InvalidSession";
		}
		else if (action.equals("Auth"))
		{
			s.authed = hashOk;
			status = hashOk ? "Ok" : "InvalidPassword";
		}
		else if (!hashOk || !s.authed)
		{
			status = "InvalidPassword";
		}
		else if (action.equals("CallExtension") && "RollItSaveScore".equals(p.get("extAction")))
		{
			Entry e = board.get(s.player);
			int score = num(p.get("score"));
			if (e == null)
			{
				e = new Entry();
				e.player = s.player;
				e.score = score;
				e.seq = ++seq;
				board.put(s.player, e);
			}
			else if (score > e.score)
			{
				e.score = score;
				e.seq = ++seq;
			}
			if (blob != null) e.blob = blob;
			status = "Ok";
		}
		else if (action.equals("GetNeighbors")
				|| (action.equals("CallExtension") && "RollItGetPlayerNeighbors".equals(p.get("extAction"))))
		{
			List<Entry> ranked = ranked(board);
			Entry e = board.get(s.player);
			if (e != null)
			{
				int count = Math.max(1, num(p.get("count")));
				int start = Math.max(0, Math.min(ranked.indexOf(e) - count / 2, ranked.size() - count));
				rows(out, ranked, start, Math.min(ranked.size(), start + count));
				if (action.equals("CallExtension")) tail = e.blob;
			}
			status = "Ok";
		}
		else
		{
			status = "UnknownAction";
		}

		ByteArrayOutputStream res = new ByteArrayOutputStream();
		res.write(("Status=" + status + "\n" + out).getBytes("UTF-8"));
		if (tail != null)
		{
			res.write(0xFF);
			res.write(0xFF);
			res.write(tail);
		}
		return res.toByteArray();
	}

	// one board per game id and leaderboard id
	private Map<Player, Entry> board(Map<String, String> p)
	{
		String k = p.get("gameid") + "/" + p.get("leaderBoardId");
		Map<Player, Entry> b = boards.get(k);
		if (b == null)
		{
			b = new HashMap<Player, Entry>();
			boards.put(k, b);
		}
		return b;
	}

	// best first; equal scores in the order they were reached
	private static List<Entry> ranked(Map<Player, Entry> board)
	{
		List<Entry> list = new ArrayList<Entry>(board.values());
		list.sort((a, b) -> a.score != b.score ? Integer.compare(b.score, a.score) : Long.compare(a.seq, b.seq));
		return list;
	}

	private static void rows(StringBuilder out, List<Entry> ranked, int from, int to)
	{
		for (int i = from; i < to; i++)
		{
			Entry e = ranked.get(i);
			int n = i - from;
			out.append("Pos.").append(n).append('=').append(i + 1).append('\n');
			out.append("Player.").append(n).append('=').append(e.player.name).append('\n');
			out.append("Score.").append(n).append('=').append(e.score).append('\n');
		}
	}

	// the client's hash: h = h * 33 + c over the characters, sent as decimal abs(h) (int arithmetic)
	static String hash(String s)
	{
		int h = 0;
		for (int i = 0; i < s.length(); i++)
		{
			h = (h << 5) + h + s.charAt(i);
		}
		return Long.toString(Math.abs(h));
	}

	private String newKey()
	{
		return Integer.toString(random.nextInt(Integer.MAX_VALUE));
	}

	private static String key(String name)
	{
		return name.toLowerCase(Locale.ROOT);
	}

	private static int num(String s)
	{
		try
		{
			return Integer.parseInt(s.trim());
		}
		catch (RuntimeException e)
		{
			return 0;
		}
	}

	private static byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0; )
		{
			b.write(buf, 0, n);
		}
		return b.toByteArray();
	}
}
