/*
 * Sends game-server requests as HTTP POSTs on a background thread and parses the "key=value"
 * replies for a listener. Each public call builds a body through startRequest and addParam, then
 * submit hands it to dispatch, which copies it into the sending fields and starts a thread running
 * run(). One request is sent at a time: a body built meanwhile stays pending until scheduleNext
 * clears sending and dispatches it, and a newer body replaces an unsent one. A successful Login
 * triggers an Auth request; the sessionKey and randomKey parsed from replies are added to later
 * requests by appendAuthParams.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class GameServerClient implements Runnable
{
	/**
	 * Receives onSuccess, onCallbackError and onError with the request type; when null, results
	 * are dropped.
	 */
	public ScoreboardMenu listener;

	private String url;
	/**
	 * True once startRequest has built a body that dispatch has not yet handed to a worker thread.
	 */
	private boolean pending;
	private short action;
	/**
	 * Set for Register and Login so appendAuthParams adds neither the session key nor the password
	 * hash.
	 */
	private boolean skipSession;
	private String password;
	private String sessionKey;
	private String randomKey;
	private int gameId;

	private String encoding = "UTF-8";
	private String charset;

	/**
	 * True while a worker owns sendingBody; dispatch starts nothing else until scheduleNext clears
	 * it.
	 */
	private boolean sending = false;
	private boolean retryPending;
	private boolean cancelled;
	private long lastRequestTime;
	private long retryDelay;
	/**
	 * Copied from maxRetries at each dispatch and compared with the attempt count in run.
	 */
	private short retryLimit;
	private short maxRetries;
	private short currentAction;

	/**
	 * Cleared on each parse; values are Strings except "binaryData", which holds a byte[].
	 */
	private Hashtable responseFields = new Hashtable();
	private ByteArrayOutputStream requestBody;
	private byte[] binaryPayload;
	// the body and payload of the request that the worker thread sends
	private ByteArrayOutputStream sendingBody;
	private byte[] sendingPayload;

	/**
	 * -1 makes run send the current request; zero or more makes run sleep that many ms and then
	 * send GetBinaryData.
	 */
	private long pendingDelay = -1;

	public GameServerClient(String url, int maxRetries, int gameId)
	{
		if (url.endsWith("/"))
		{
			this.url = new StringBuffer().append(url).append("Do").toString();
		}
		else
		{
			this.url = new StringBuffer().append(url).append("/").append("Do").toString();
		}
		this.maxRetries = (short) maxRetries;
		this.gameId = gameId;
		// Probes whether UTF-8 is supported and otherwise falls back to the platform's default
		// encoding.
		try
		{
			"0".getBytes(encoding);
		}
		catch (UnsupportedEncodingException e)
		{
			encoding = System.getProperty("microedition.encoding");
		}
		charset = encoding;
	}

	private synchronized void submit()
	{
		dispatch();
	}

	private synchronized void dispatch()
	{
		if (!sending && pending)
		{
			// Auth params are appended before the snapshot so they land in the body being sent;
			// the snapshot lets startRequest build a new body without touching this one.
			appendAuthParams();
			cancelled = false;
			retryLimit = maxRetries;
			currentAction = action;
			sendingBody = requestBody;
			sendingPayload = binaryPayload;
			pending = false;
			sending = true;

			new Thread(this).start();
		}
	}

	public final void register(String nickname, long id, String password)
	{
		startRequestNoSession("Register", (short) 1);
		addParam("Nickname", nickname);
		addLongParam("Id", id);
		addParam("password", password);
		submit();
	}

	public final void login(String nickname, String password)
	{
		sendLogin(nickname, 0, password);
	}

	private void sendLogin(String nickname, long id, String password)
	{
		startRequestNoSession("Login", (short) 2);
		addParam("Nickname", nickname);
		addLongParam("Id", id);
		// Kept only for the hash in appendAuthParams; the password itself is not sent with Login.
		this.password = password.toLowerCase();
		submit();
	}

	private void authenticate()
	{
		// Carries no params of its own; dispatch appends sessionKey and the hashed randomKey.
		startRequest("Auth", (short) 3);
		submit();
	}

	public final void callExtensionBinary(long leaderBoardId, int score, byte[] blob, String extAction)
	{
		startRequest("CallExtension", (short) 12);
		addLongParam("leaderBoardId", leaderBoardId);
		addLongParam("score", score);
		addParam("extAction", extAction);
		binaryPayload = blob;
		submit();
	}

	private void sendLeaderBoardCount(String command, short requestType, long leaderBoardId, int top)
	{
		startRequest(command, requestType);
		addLongParam("leaderBoardId", leaderBoardId);
		addLongParam("count", top);
		submit();
	}

	public final void callExtensionWithCount(long leaderBoardId, int count, String extAction)
	{
		// Uses request type 17, the same as getNeighbors, so the listener gets the same code for
		// both.
		startRequest("CallExtension", (short) 17);
		addLongParam("leaderBoardId", leaderBoardId);
		addLongParam("count", count);
		addParam("extAction", extAction);
		submit();
	}

	public final void getNeighbors(long leaderBoardId, int count)
	{
		sendLeaderBoardCount("GetNeighbors", (short) 17, leaderBoardId, count);
	}

	private void sendLeaderBoardRecords(String command, short requestType, long leaderBoardId, int startPos, int count)
	{
		startRequest(command, requestType);
		addLongParam("leaderBoardId", leaderBoardId);
		addLongParam("count", count);
		addLongParam("startPos", startPos);
		submit();
	}

	public final void getLeaderBoardRecords(long leaderBoardId, int startPos, int count)
	{
		sendLeaderBoardRecords("GetLeaderBoardRecords", (short) 19, leaderBoardId, startPos, count);
	}

	private void requestBinaryData()
	{
		startRequest("GetBinaryData", (short) 7);
		addLongParam("b", 1L);
		submit();
	}

	private void scheduleNext()
	{
		synchronized (this)
		{
			sending = false;

			if (pending)
			{
				dispatch();
			}
			else if (retryPending)
			{
				// Remaining wait, e.g. retryDelay 5000 with the last request 2000 ms ago gives
				// 3000; a negative result becomes 0.
				long ttr = retryDelay - (System.currentTimeMillis() - lastRequestTime);

				if (ttr < 0) ttr = 0;

				pendingDelay = ttr;
				new Thread(this).start();
			}
		}
	}

	private void handleResponse(short reqType, byte[] body, String receivedCharset)
	{
		try
		{
			// Parsing must come first, because the status checks and the stored keys read
			// responseFields.
			parseResponse(body, receivedCharset, reqType);
		}
		catch (UnsupportedEncodingException e)
		{
			reportError(e);
			return;
		}

		// a successful login is followed by an Auth request
		if (reqType == 2 && isStatusOk())
		{
			// authenticate only marks Auth pending while sending is still true; scheduleNext then
			// clears sending and dispatches it. The Login success itself is not reported to the
			// listener.
			authenticate();
			scheduleNext();
			return;
		}
		else if (reqType == 7)
		{
			// Marks when binary data arrived, the base for the delay computed in scheduleNext.
			lastRequestTime = System.currentTimeMillis();
		}

		try
		{
			if (isStatusOk())
			{
				// Listener exceptions are swallowed so that scheduleNext still frees the slot.
				if (this.listener != null && !cancelled) listener.onSuccess(reqType);
			}
			else
			{
				if (this.listener != null && !cancelled) listener.onCallbackError(reqType);
			}
		}
		catch (Exception ignored)
		{
		}
		scheduleNext();
	}

	private void reportError(Exception ex)
	{
		if (this.listener != null && !cancelled) listener.onError(ex);
		scheduleNext();
	}

	private void finishRequest(short reqType)
	{
		scheduleNext();
	}

	private boolean checkCancelled(short reqType)
	{
		// Resets the flag and frees the slot so that later requests can still be sent.
		if (cancelled)
		{
			finishRequest(reqType);
			cancelled = false;
			return true;
		}
		return false;
	}

	public final void run()
	{
		if (pendingDelay >= 0)
		{
			long delay = pendingDelay;
			pendingDelay = -1;
			try
			{
				Thread.sleep(delay);
				// Runs on the timer thread; sending was cleared in scheduleNext, so this submit
				// starts a fresh worker.
				requestBinaryData();
				return;
			}
			catch (InterruptedException e)
			{
				return;
			}
		}

		short attempts = 0;

		HttpConnection httpConn = null;
		OutputStream out = null;
		InputStream in = null;
		int byteRead;
		// Used as the reply charset when the server sends no content-encoding header.
		String receivedCharset = encoding;

		ByteArrayOutputStream response = new ByteArrayOutputStream(128);
		// I/O errors are retried until the retry limit is reached
		while (true)
		{
			try
			{
				httpConn = (HttpConnection)Connector.open(url, Connector.READ_WRITE, true);
				httpConn.setRequestMethod("POST");
				// The header carries the charset name of the body, not a compression scheme.
				httpConn.setRequestProperty("content-encoding", charset);
				httpConn.setRequestProperty("Connection", "close");
				httpConn.setRequestProperty("Pragma", "No-cache");

				out = httpConn.openDataOutputStream();
				byte[] data = sendingBody.toByteArray();
				for (int i = 0; i < data.length; i++)
				{
					out.write(data[i]);
				}
				if (sendingPayload != null)
				{
					// two 0xFF bytes separate the text parameters from the binary payload
					out.write(-1);
					out.write(-1);

					for (int i = 0; i < sendingPayload.length; i++)
					{
						out.write(sendingPayload[i]);
					}
				}
				out.flush();
				out.close();
				out = null;

				byteRead = httpConn.getResponseCode();

				String receivedCharsetHeader = httpConn.getHeaderField("content-encoding");
				if (receivedCharsetHeader == null) receivedCharsetHeader = receivedCharset;
				// A non-200 status is reported once and not retried; the finally block closes the
				// connection.
				if (byteRead != 200)
				{
					reportError(new Exception(new StringBuffer().append("Server error ").append(byteRead).toString()));
					return;
				}

				in = httpConn.openInputStream();

				if (checkCancelled(currentAction)) return;

				long responseLength = httpConn.getLength();

				// Length -1 means unknown, so the loop reads to end of stream and checks for
				// cancellation after each byte; otherwise it reads at most the declared length.
				if (responseLength == -1L)
				{
					while ((byteRead = in.read()) != -1)
					{
						response.write(byteRead);
						if (checkCancelled(currentAction)) return;
					}
				}
				else
				{
					for (int j = 0; (j < responseLength) && ((byteRead = in.read()) != -1); j++) response.write(byteRead);
				}

				in.close();

				httpConn.close();
				httpConn = null;

				response.flush();
				byte[] responseBytes = response.toByteArray();
				response.close();
				handleResponse(currentAction, responseBytes, receivedCharsetHeader);
			}
			catch (IOException e)
			{
				// Drops partial reply bytes before a retry; streams are closed and nulled, so the
				// finally block that runs on continue only calls gc.
				response.reset();
				attempts = (short)(attempts + 1);
				if (attempts < retryLimit)
				{
					if (out != null)
					{
						try
						{
							out.close();
							out = null;
						}
						catch (Exception ignored)
						{
						}
					}
					if (in != null)
					{
						try
						{
							in.close();
							in = null;
						}
						catch (Exception ignored)
						{
						}
					}
					if (httpConn != null)
					{
						try
						{
							httpConn.close();

							httpConn = null;
						}
						catch (Exception ignored)
						{
						}
					}
					System.gc();
					continue;
				}
				else
				{
					// With maxRetries 3, the first two failures retry and the third is reported;
					// with a limit of 0 or 1 the first failure is reported.
					reportError(e);
				}
			}
			catch (Exception ex)
			{
				reportError(ex);
			}
			finally
			{
				if (out != null)
				{
					try
					{
						out.close();
					}
					catch (Exception ignored)
					{
					}
				}
				if (in != null)
				{
					try
					{
						in.close();
					}
					catch (Exception ignored)
					{
					}
				}
				if (httpConn != null)
				{
					try
					{
						httpConn.close();
					}
					catch (Exception ignored)
					{
					}
				}
				System.gc();
			}
			// Success and every error path end here; only the retry branch loops again.
			return;
		}
	}

	// The response is "key=value" lines, optionally followed by two 0xFF bytes and binary data
	private void parseResponse(byte[] response, String receivedCharset, short reqType)
		throws UnsupportedEncodingException
	{
		responseFields.clear();

		if (response == null) return;
		boolean hasBinaryData = false;

		// Looks for two adjacent 0xFF bytes, leaving the index of the second. With FF FF at
		// indexes 4 and 5 of 10 bytes, the text is bytes 0..3 and the binary data is bytes 6..9.
		int binaryDataOffset = 1;
		for (; binaryDataOffset < response.length; binaryDataOffset++)
		{
			if ((response[binaryDataOffset] == -1) && (response[(binaryDataOffset - 1)] == -1)) {
				hasBinaryData = true; break;
			}
		}

		if (hasBinaryData)
		{
			byte[] binaryData = new byte[response.length - binaryDataOffset - 1];
			System.arraycopy(response, binaryDataOffset + 1, binaryData, 0, binaryData.length);
			responseFields.put("binaryData", binaryData);
		}

		String tmpStr = hasBinaryData ? new String(response, 0, binaryDataOffset - 1, receivedCharset) : new String(response, receivedCharset);
		int indexCR = 0;
		// 10 is the newline character, which separates the lines.
		int lastCR = tmpStr.indexOf(10);

		while (true)
		{
			if (lastCR == -1) lastCR = tmpStr.length();

			// Every line after the first starts with the newline it follows; trim removes it and
			// any carriage return.
			String line = tmpStr.substring(indexCR, lastCR);
			int indexEq = line.indexOf(61);
			// Parsing stops at the first line with no '=', which includes a blank line, so any
			// later lines are ignored.
			if (indexEq == -1) break;

			responseFields.put(line.substring(0, indexEq).trim(), line.substring(indexEq + 1).trim());

			indexCR = lastCR;
			// Once lastCR reaches the end it stays there, so the next substring is empty and has
			// no '=', which ends the loop.
			if (lastCR < tmpStr.length())
				lastCR = tmpStr.indexOf(10, lastCR + 1);
		}

		// sessionKey changes only on Login replies; randomKey is replaced by every reply and
		// becomes null when the reply lacks it.
		if (reqType == 2)
			sessionKey = getField("sessionKey");
		randomKey = getField("randomKey");
	}

	private String getField(String key)
	{
		return (String)responseFields.get(key);
	}

	public final String getStatus()
	{
		return getField("Status");
	}

	private boolean isStatusOk()
	{
		String status = getStatus();
		if ((status != null) && (status.equals("Ok")))
		{
			return true;
		}

		return false;
	}

	public final byte[] getBinaryData()
	{
		return (byte[])responseFields.get("binaryData");
	}

	public final String getBValue(int index)
	{
		return getField(new StringBuffer().append("b.").append(index).toString());
	}

	public final int getPosition(int index)
	{
		// Integer.parseInt throws NumberFormatException when the field is missing or is not
		// numeric.
		return Integer.parseInt(getField(new StringBuffer().append("Pos.").append(index).toString()));
	}

	public final int getScore(int index)
	{
		return Integer.parseInt(getField(new StringBuffer().append("Score.").append(index).toString()));
	}

	public final String getPlayer(int index)
	{
		return getField(new StringBuffer().append("Player.").append(index).toString());
	}

	public final int getCount()
	{
		return Integer.parseInt(getField("count"));
	}

	private synchronized void startRequest(String actionStr, short actionType)
	{
		action = actionType;
		try
		{
			// Example body: "action=GetNeighbors\r\ngameid=7\r\nleaderBoardId=5\r\ncount=10". Each
			// param adds its own leading line break.
			requestBody = new ByteArrayOutputStream(64);
			requestBody.write("action".getBytes(charset));
			requestBody.write("=".getBytes(charset));
			requestBody.write(actionStr.getBytes(charset));
			requestBody.write("\r\n".getBytes(charset));
			requestBody.write("gameid".getBytes(charset));
			requestBody.write("=".getBytes(charset));
			requestBody.write(String.valueOf(this.gameId).getBytes(charset));
		}
		catch (IOException e)
		{
			if (this.listener != null) listener.onError(e);
		}
		skipSession = false;
		pending = true;
		// Clears any earlier payload, so callExtensionBinary must set its payload after this call.
		binaryPayload = null;
	}

	private synchronized void startRequestNoSession(String actionStr, short actionType)
	{
		startRequest(actionStr, actionType);
		// Must follow startRequest, which resets the flag to false.
		skipSession = true;
	}

	private void addLongParam(String key, long value)
	{
		addParam(key, String.valueOf(value));
	}

	private void addParam(String key, String value)
	{
		try
		{
			requestBody.write("\r\n".getBytes(charset));
			requestBody.write(key.getBytes(charset));
			requestBody.write("=".getBytes(charset));
			// A null value still writes "key=" with an empty value.
			if (value != null)
				requestBody.write(value.getBytes(charset));
		}
		catch (IOException e)
		{
			if (this.listener != null) listener.onError(e);
		}
	}

	private void appendAuthParams()
	{
		if (skipSession) return;

		if (sessionKey != null)
		{
			addParam("sessionKey", sessionKey);
		}

		if ((randomKey != null) && (password != null))
		{
			// hash of password + server random key (hash = hash * 33 + c)
			int hashResult = 0;
			char[] characters = new StringBuffer().append(password).append(randomKey).toString().toCharArray();
			for (int i = 0; i < characters.length; i++)
			{
				int ch = characters[i];
				// The value wraps on int overflow; for example "ab" gives 97, then 97*33+98=3299.
				hashResult = (hashResult << 5) + hashResult + ch;
			}
			addParam("randomKey", Long.toString(Math.abs(hashResult)));
		}
	}
}
