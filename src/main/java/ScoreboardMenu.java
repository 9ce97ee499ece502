/*
 * Manages up to two saved player profiles ("slots") and runs the menu screens for logging in,
 * registering, viewing the leaderboard and posting a score through a score-service client. The
 * public entry points record the canvas cursor, clear a small back-navigation stack and select a
 * screen id from 101 to 109. The canvas then calls handleEvent to build that screen, handle a back
 * action or dispatch input to the screen shown. Each network request sets requestType first.
 * Service callbacks become events 145, 146 or 147 (success, callback error, exception), and while
 * status screen 103 is up they reach handleResponse, which branches on requestType. Slot data and
 * the flags persist as one record, and each slot's game progress is stored under one of two keys.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public final class ScoreboardMenu
{
	/**
	 * Reads the service address and numeric ids from application properties; Integer.parseInt
	 * throws NumberFormatException if a property is missing or not a number. It registers three
	 * image entries that every text field built by createLabel reuses, then loads saved state
	 * last, because loadState needs gameCanvas to reach the game screen.
	 */
	public ScoreboardMenu(Game2 gameCanvas)
	{
		this.gameCanvas = gameCanvas;
		screenWidth = GameCanvas.screenWidth;
		screenHeight = GameCanvas.screenHeight;
		String url = RollIt.instance.getAppProperty("Gamarama-URL");
		int gameId = Integer.parseInt(RollIt.instance.getAppProperty("Gamarama-GameID"));
		leaderboardId = Integer.parseInt(RollIt.instance.getAppProperty("Gamarama-Leaderboard"));
		Integer.parseInt(RollIt.instance.getAppProperty("Gamarama-SetID"));
		scoreService = new GameServerClient(url, 3, gameId);
		// All service callbacks (onSuccess, onCallbackError, onError) are delivered to this
		// object.
		scoreService.listener = this;
		thirdItemId = gameCanvas.addImageEntry(46, 2, 1, 0, 5, 120, 5);
		secondItemId = gameCanvas.addImageEntry(46, 1, 1, 0, 5, 120, 5);
		firstItemId = gameCanvas.addImageEntry(46, 0, 1, 0, 5, 120, 5);
		loadState();
	}
	
	/**
	 * Record layout: byte slot count, byte currentSlot, byte lastSlot, then name (UTF), password
	 * (UTF) and score (int) for each slot, then loginSucceeded, registerSucceeded and
	 * showTutorial. saveState writes the same order, so the two must change together. If there is
	 * no record, one default profile is created. A read error is swallowed, leaving whatever
	 * fields were read before it.
	 */
	private void loadState()
	{
		byte saveData[];
		if((saveData = GameCanvas.loadRecord("rollit_gm"))==null)
		{
			registerSucceeded	= false;
			loginSucceeded	= false;
			noSaveData		= true;
			numSlots			= 0;
			// With numSlots at 0, addSlot leaves one slot at index 0 with score -1, and both
			// currentSlot and lastSlot at 0.
			addSlot(getString(125), "");
		}
		else
		{
			noSaveData = false;
			try
			{
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(saveData));
				numSlots	= dis.readByte();
				currentSlot	= dis.readByte();
				lastSlot	= dis.readByte();
				
				for(int i = 0; i < numSlots; i++)
				{
					slotNames[i] = dis.readUTF();
					slotPasswords[i] = dis.readUTF();
					slotScores[i] = dis.readInt();
				}
				loginSucceeded	= dis.readBoolean();
				registerSucceeded	= dis.readBoolean();
				showTutorial = dis.readBoolean();
				dis.close();
			}
			catch(Exception e){}
		}
		// Loads the game progress for the chosen slot; with one slot this is the second save key,
		// because slot 0 is then also lastSlot.
		getRoot().loadFromStore(saveKeyFor(currentSlot));
	}
	
	/**
	 * Serialises the state in the layout loadState reads. writeByte keeps only the low 8 bits of
	 * the counts and indices. Any exception is ignored, so a failed write leaves the previous
	 * record in place.
	 */
	private void saveState()
	{
		try
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			dos.writeByte(numSlots);
			dos.writeByte(currentSlot);
			dos.writeByte(lastSlot);
			for(int i = 0; i < numSlots; i++)
			{
				dos.writeUTF(slotNames[i]);
				dos.writeUTF(slotPasswords[i]);
				dos.writeInt(slotScores[i]);
			}
			dos.writeBoolean(loginSucceeded);
			dos.writeBoolean(registerSucceeded);
			dos.writeBoolean(showTutorial);
			GameCanvas.saveRecord("rollit_gm", bos.toByteArray());
			dos.close();
		}
		catch(Exception e){}
	}
	
	/**
	 * Drops slot n by shifting later entries down one place. If n is the active slot, the progress
	 * under the last slot's key is loaded first. Afterwards current and last both point at the new
	 * final index. Example: two slots, remove 0 → old slot 1 becomes slot 0, numSlots 1, lastSlot
	 * 0, currentSlot 0.
	 */
	private void removeSlot(int n)
	{
		if(currentSlot == n)
		{
			getRoot().loadFromStore(saveKeyFor(lastSlot));
		}
		for(int i = n; i < numSlots - 1; i++)
		{
			slotNames[i] = slotNames[i + 1];
			slotPasswords[i] = slotPasswords[i + 1];
			slotScores[i] = slotScores[i + 1];
		}
		numSlots--;
		lastSlot = numSlots - 1;
		currentSlot = lastSlot;
		saveState();
	}
	
	/**
	 * Inserts a profile at index 0 and pushes existing ones up. The arrays hold two entries, so
	 * numSlots must be at most 1 before the call or the shift writes index 2 and throws.
	 */
	private void addSlot(String name, String password)
	{
		// Shift slots back
		for(int i = numSlots; i > 0; i--)
		{
			slotNames[i] = slotNames[i - 1];
			slotPasswords[i] = slotPasswords[i - 1];
			slotScores[i] = slotScores[i - 1];
		}
		slotNames[0] = name;
		slotPasswords[0] = password;
		// -1 marks a slot whose score has not been fetched yet; submitScore fetches neighbors
		// first when it sees it.
		slotScores[0] = -1;
		numSlots++;
		lastSlot = numSlots - 1;
		currentSlot = 0;
		// Trace with numSlots now 2: currentSlot 0 uses key 0 and lastSlot 1 uses key 1. The
		// current progress is saved under key 0, the pack is closed, the result is saved under key
		// 1, and key 0 is reloaded. With numSlots 1, both slots resolve to key 1.
		getRoot().saveToStore(saveKeyFor(currentSlot));
		getRoot().closePack(true);
		getRoot().saveToStore(saveKeyFor(lastSlot));
		getRoot().loadFromStore(saveKeyFor(currentSlot));
		saveState();
	}
	
	/**
	 * Packs progress into 19 bytes: byte 0 holds lives (low 8 bits), then six level scores as
	 * 3-byte big-endian values, keeping only the low 24 bits. Example: 70000 = 0x011170 → 0x01,
	 * 0x11, 0x70.
	 */
	private byte[] encodeScores()
	{
		byte b[] = new byte[19];
		
		b[0] = (byte)getRoot().lives;
		for(int n = 0; n < 6; n++)
		{
			int score = getRoot().levelScores[n];
			b[1 + n * 3] = (byte)((score & 0xFF0000) >> 16);
			b[1 + n * 3 + 1] = (byte)((score & 0x00FF00) >> 8);
			b[1 + n * 3 + 2] = (byte)(score & 0x0000FF);
		}
		return(b);
	}
	
	/**
	 * Merges progress from the server into the game screen, keeping the larger of the local and
	 * remote value for lives and for each level score. With null input it only raises negative
	 * values to 0.
	 */
	private void decodeScores(byte b[])
	{
		if(b == null)
		{
			getRoot().lives = Math.max(getRoot().lives, 0);
			for(int n = 0; n < 6; n++)
			{
				getRoot().levelScores[n] = Math.max(getRoot().levelScores[n], 0);
			}
			return;
		}
		new StringBuffer().append("Get: Open Pyramids ").append(b[0]).toString();
		// b[0] is not masked, so a stored byte above 127 reads as negative and the local lives
		// value wins.
		getRoot().lives = Math.max(getRoot().lives, b[0]);
		new StringBuffer().append("Save: Open Pyramids ").append(getRoot().lives).toString();
		for(int n = 0; n < 6; n++)
		{
			// Each byte is masked with 0xFF to stop sign extension. Bytes 0x01, 0x11, 0x70 rebuild
			// 70000.
			int score = ((b[1 + n * 3] & 0xFF) << 16) | ((b[1 + n * 3 + 1] & 0xFF) << 8) | (b[1 + n * 3 + 2] & 0xFF);
			new StringBuffer().append("Get Score: N ").append(n).append(" Score ").append(score).toString();
			getRoot().levelScores[n] = Math.max(getRoot().levelScores[n], score);
			new StringBuffer().append("Save: Score ").append(getRoot().levelScores[n]).toString();
		}
	}
	
	// Game screen held by the canvas
	private GameScreen getRoot()
	{
		return(gameCanvas.gameScreen);
	}
	
	// Save key for a slot
	public final String saveKeyFor(int n)
	{
		// Only two keys exist: the last slot always uses the second one and every other slot uses
		// the first.
		return(saveKeys[isLastSlot(n) ? 1 : 0]);
	}
	
	// Slot name
	private String getSlotName(int n)
	{
		return(slotNames[n]);
	}
	
	// Slot password
	private String getSlotPassword(int n)
	{
		return(slotPasswords[n]);
	}
	
	// Slot Score
	private int getSlotScore(int n)
	{
		return(slotScores[n]);
	}
	
	/**
	 * Changes memory only; callers run saveState when the value must persist.
	 */
	private void setSlotScore(int n, int score)
	{
		slotScores[n] = score;
	}
	
	// Whether this slot is the last slot
	private boolean isLastSlot(int n)
	{
		if(n == lastSlot)
			return(true);
		return(false);
	}
	
	// Set current game slot
	private void setCurrentSlot(int n)
	{
		if(currentSlot != n)
		{
			getRoot().saveToStore(saveKeyFor(currentSlot));
			getRoot().loadFromStore(saveKeyFor(n));
			currentSlot = n;
			saveState();
		}
	}
	
	// Sets the exit point for the stack
	private void enterState(int newStage)
	{
		savedCursorA = gameCanvas.cursor;
		savedCursorB = gameCanvas.focusIndex;
		
		stage = newStage;
		resetStack();
		gameCanvas.setMode(1, -1);
	}
	
	// Restores the cursor
	private void restoreCursor()
	{
		gameCanvas.setMode(0, stage);
		
		switch(stage)
		{
			case 0:
			noSaveData = false;
			break;
			
			case 6:
			break;
			
			default:
			gameCanvas.setSelected(savedCursorA);
			gameCanvas.setFocus(savedCursorB);
			break;
		}
	}
	
	/**
	 * On the first run (no saved record) the slot list opens instead of returning straight away.
	 */
	public final void showMainMenu()
	{
		enterState(0);
		
		if(noSaveData)
		{
			navigateTo(101);
			return;
		}
		restoreCursor();
	}
	
	public final void showSlotList()
	{
		enterState(1);
		navigateTo(101);
	}
	
	public final void showLeaderboard()
	{
		enterState(7);
		navigateTo(106);
	}
	
	/**
	 * Stage 6 is the score-posting flow. For the last slot it only shows the tutorial prompt 109,
	 * once and only while a single slot exists, with the flag cleared and saved. Any other slot
	 * goes straight to submitScore.
	 */
	public final void postScore(int score)
	{
		pendingScore = score;
		enterState(6);
		if(isLastSlot(currentSlot))
		{
			if(numSlots == 1 && showTutorial)
			{
				showTutorial = false;
				saveState();
				navigateTo(109);
				return;
			}
			restoreCursor();
		}
		else
		{
			submitScore(false);
		}
	}
	
	/**
	 * Before the first successful login (when loggingIn) or registration (otherwise), a notice
	 * with string 149 or 150 is shown whose OK leads to form 102. Later attempts open the form
	 * directly. Both paths clear the typed credentials.
	 */
	private void checkLoginNeeded()
	{
		int message = -1;
		if(!loginSucceeded && loggingIn)
		{
			message = 149;
		}
		else if(!registerSucceeded && !loggingIn)
		{
			message = 150;
		}
		if(message != -1)
		{
			username					= "";
			password = "";
			showNotice(getString(message), 102, false);
			return;
		}
		username					= "";
		password = "";
		pushAndNavigate(102);
	}
	
	/**
	 * Screen 103 is the progress screen. When the status or error screen is already up it is
	 * replaced rather than pushed, so repeated requests and retries do not grow the back stack.
	 */
	private void showStatus(int n)
	{
		messageId = n;
		if(gameCanvas.cursor != 107 && gameCanvas.cursor != 103)
		{
			pushAndNavigate(103);
			return;
		}
		navigateTo(103);
	}
	
	/**
	 * requestType 2 routes the reply to the credentials branch of handleResponse. As written,
	 * loggingIn sends a register call with status text 135, and otherwise a login call with text
	 * 136.
	 */
	private void submitCredentials(String name, String password)
	{
		username = name;
		this.password = password;
		requestType = 2;
		if(loggingIn)
		{
			showStatus(135);
			if(!isOffline())
			{
				scoreService.register(username, 0L, this.password);
			}
		}
		else
		{
			showStatus(136);
			if(!isOffline())
			{
				scoreService.login(username, this.password);
			}
		}
	}
	
	private static boolean isOffline()
	{
		return(false);
	}
	
	/**
	 * requestType 4: asks for ten leaderboard records starting at offset 0.
	 */
	private void requestTopScores()
	{
		requestType = 4;
		showStatus(139);
		if(!isOffline())
		{
			scoreService.getLeaderBoardRecords(leaderboardId, 0, 10);
		}
	}
	
	/**
	 * requestType 5: logs in with the active slot's stored credentials. A success code 3 then
	 * triggers getNeighbors in handleResponse.
	 */
	private void submitSlotLogin()
	{
		requestType = 5;
		showStatus(139);
		if(!isOffline())
		{
			scoreService.login(getSlotName(currentSlot), getSlotPassword(currentSlot));
		}
	}
	
	/**
	 * requestType 8: calls the neighbor extension for the leaderboard with count 1. The reply sets
	 * the slot score and merges progress.
	 */
	private void requestNeighbors()
	{
		requestType = 8;
		showStatus(140);
		if(!isOffline())
		{
			scoreService.callExtensionWithCount(leaderboardId, 1, "RollItGetPlayerNeighbors");
		}
	}
	
	/**
	 * Chooses the next posting step by comparing the slot's known best with pendingScore. An
	 * unknown best (-1) fetches neighbors first, and that reply calls submitScore(true) again in
	 * stage 6. A lower stored best logs in and uploads. Otherwise, with load set, the player's
	 * leaderboard position is shown, else the menu closes. Example: best 500, pending 800 →
	 * upload; best 900, pending 800 → no upload.
	 */
	private void submitScore(boolean load)
	{
		// Set even when requestNeighbors then replaces it with 8.
		requestType = 6;
		final int score = getSlotScore(currentSlot);
		new StringBuffer().append("POSTED SCORES ").append(score).toString();
		if(score == -1)
		{
			requestNeighbors();
		}
		else if(score < pendingScore)
		{
			showStatus(138);
			if(!isOffline())
			{
				scoreService.login(getSlotName(currentSlot), getSlotPassword(currentSlot));
			}
		}
		else if(load)
		{
			submitSlotLogin();
		}
		else
		{
			restoreCursor();
		}
	}
	
	/**
	 * nextScreen decides what the notice's OK does: -1 goes back one stack entry, -2 leaves the
	 * menu, and any other value selects that screen. On the status screen the notice replaces it
	 * instead of being pushed.
	 */
	private void showNotice(String text, int nextScreen, boolean useIcon)
	{
		message = text;
		nextState		= nextScreen;
		showIcon			= useIcon;
		if(gameCanvas.cursor == 103)
		{
			navigateTo(104);
			return;
		}
		pushAndNavigate(104);
	}
	
	/**
	 * Event 30 asks for screen arg to be built and event 32 is a back action on screen arg.
	 * Everything else goes to the screen the canvas cursor points at.
	 */
	public final void handleEvent(int evt, int arg)
	{
		if(evt == 30)
		{
			buildScreen(arg);
			return;
		}
		if(evt == 32)
		{
			handleAction(arg);
			return;
		}
		dispatch(gameCanvas.cursor, evt, arg);
	}
	
	/**
	 * Back handling. Backing out of the stage-0 slot list stops the game screen. Backing out of a
	 * notice (104) acts like pressing its OK, unless stage 1 shows a message that is not a
	 * login/register success. The prompts that appear before login at stage 0 instead go back one
	 * level. Backing out of the listed top-level screens leaves the menu, and everything else pops
	 * the stack.
	 */
	private void handleAction(int arg)
	{
		if(stage == 0 && arg == 101)
		{
			gameCanvas.gameScreen.stop();
			return;
		}
		if(arg == 104)
		{
			if(stage != 1 || message.equals(getString(143)) || message.equals(getRoot().getStrings(GameScreen.getMenuState()).getFormatted(144, new String[]
					{
						username
					})))
			{
				if(stage == 0 && (message.equals(getString(149)) || message.equals(getString(150))))
				{
					popAndNavigate();
					return;
				}
				dispatch(arg, 20, 35);
				return;
			}
		}
		else if(arg == 101 || arg == 106 || arg == 109 || (stage == 6 && arg == 102) || (stage == 6 && arg == 105))
		{
			restoreCursor();
			return;
		}
		popAndNavigate();
	}
	
	private void buildScreen(int n)
	{
		// Clears the widget highlight and rebuilds the menu background. The panel is inset 21 px
		// on each side, 30 px at the top and 21 px at the bottom. Example: a 240x320 screen gives
		// a 198x269 panel at (21,30).
		gameCanvas.previousWidget = -1;
		gameCanvas.highlightWidget = -1;
		gameCanvas.buildMainMenu(false);
		int panel = gameCanvas.createRootWidget(gameCanvas.rootId, screenWidth - 42, screenHeight - 30 - 21);
		gameCanvas.setPosition(panel, 21, 30);
		switch(n)
		{
			// Slot list: rows tagged 122 and 123 pick log-in or register, and further rows are
			// tagged with the slot index. dispatch relies on slot indices (0 or 1) never equalling
			// those tags. Outside stage 0 the active slot is left out of the list and its name is
			// shown under a caption instead.
			case 101:
			{
			if(stage != 0)
			{
				gameCanvas.addTitleRow(29);
			}
			int scroller = gameCanvas.createRootWidget(panel, screenWidth, 0);
			gameCanvas.addTextLine(scroller, 122, getString(122));
			gameCanvas.addTextLine(scroller, 123, getString(123));
			for(int k = 0; k < numSlots; k++)
			{
				if(stage == 0 || currentSlot != k)
				{
					gameCanvas.addTextLine(scroller, k, new StringBuffer().append(getString(124)).append(" ").append(getSlotName(k)).toString());
				}

			}
			gameCanvas.distributeChildren(scroller, -10, -10, false);
			gameCanvas.packChildren(scroller, 0, 0, 0, 0);
			gameCanvas.alignHorizontal(scroller, panel, panel, 0, 0, 0, 128);
			if(stage != 0)
			{
				final String s = getString(126);
				int scrollerText = gameCanvas.createRootWidget(panel, 0, 0);
				int captionLabel = gameCanvas.addTextBlock(scrollerText, s, 1, 0, -1);
				int nameLabel = gameCanvas.addTextBlock(scrollerText, getSlotName(currentSlot), 1, 0, -1);
				gameCanvas.alignHorizontal(captionLabel, scrollerText, scrollerText, 0, 0, 0, 128);
				gameCanvas.alignHorizontal(nameLabel, scrollerText, scrollerText, 0, 0, 0, 128);
				gameCanvas.distributeChildren(scrollerText, 0, 0, false);
				gameCanvas.packChildren(scrollerText, 0, 0, 0, 0);
				gameCanvas.alignHorizontal(scrollerText, panel, panel, 0, 0, 0, 128);
			}
			gameCanvas.distributeChildren(panel, -1, -1, false);
			break;
			}
			
			// Credential form: the field tagged 127 holds the user name and 128 the masked
			// password. Button 129 submits and 37 goes back; 129 stays disabled until
			// updateLoginButton sees both fields filled.
			case 102:
			{
			if(loggingIn)
			{
				gameCanvas.addTitleRow(122);
			}
			else
			{
				gameCanvas.addTitleRow(123);
			}
			int group = gameCanvas.createRootWidget(panel, 0, 0);
			int userGroup = gameCanvas.createRootWidget(group, 0, 0);
			int pwGroup = gameCanvas.createRootWidget(group, 0, 0);
			int userLabel = gameCanvas.addTextBlock(userGroup, getString(127), 1, 0, -1);
			int userField = createLabel(userGroup, 127, username);
			gameCanvas.alignVertical(userLabel, userField, userField, 0, 0, 0, 128);
			gameCanvas.distributeChildren(userGroup, 5, 5, false);
			gameCanvas.packChildren(userGroup, 0, 0, 0, 0);
			int pwLabel = gameCanvas.addTextBlock(pwGroup, getString(128), 1, 0, -1);
			int pwField = createLabel(pwGroup, 128, password);
			gameCanvas.setMasked(pwField, true);
			gameCanvas.alignVertical(pwLabel, pwField, pwField, 0, 0, 0, 128);
			gameCanvas.distributeChildren(pwGroup, 5, 5, false);
			gameCanvas.packChildren(pwGroup, 0, 0, 0, 0);
			gameCanvas.distributeChildren(group, 5, 5, false);
			gameCanvas.packChildren(group, 0, 0, 0, 0);
			gameCanvas.alignHorizontal(pwGroup, -1, group, 0, 0, 0, -1);
			gameCanvas.alignHorizontal(userGroup, -1, group, 0, 0, 0, -1);
			gameCanvas.alignHorizontal(group, panel, panel, 0, 0, 0, 128);
			int buttons = gameCanvas.addButtons(panel, new int[]
			{
				129, 37
			}, new boolean[]
			{
				false, true
			}, false);
			gameCanvas.alignHorizontal(buttons, panel, panel, 0, 0, 0, 128);
			gameCanvas.distributeChildren(panel, -1, -1, false);
			updateLoginButton();
			break;
			}
			
			// Progress screen with the avatar row and the status text messageId. The bottom line
			// shows a random fetched neighbor name once neighborNames is filled, otherwise one of
			// the strings from 146 onward.
			case 103:
			{
			gameCanvas.addTitleRow(6);
			int content = gameCanvas.createRootWidget(panel, 0, 0);
			int icon = createAvatarRow(content, false);
			final int status = gameCanvas.addTextBlock(content, getString(messageId), 1, 0, screenWidth - 50);
			gameCanvas.setScale(status, 128, 128);
			gameCanvas.alignVertical(status, icon, -1, 0, 3, 0, -1);
			gameCanvas.alignHorizontal(status, icon, icon, 0, 0, 0, 128);
			gameCanvas.packChildren(content, 0, 0, 0, 0);
			int pb = gameCanvas.addIconRow(panel, 80);
			gameCanvas.placeAt(pb, panel);
			gameCanvas.alignVertical(content, panel, pb, 0, 0, 0, 128);
			gameCanvas.alignHorizontal(content, panel, panel, 0, 0, 0, 128);
			String s = null;
			if(neighborNames != null)
			{
				s = neighborNames[GameScreen.randomBetween(0, neighborNames.length - 1)];
			}
			else
			{
				s = getString(146 + GameScreen.randomBetween(0, 2));
			}
			int statusLabel = gameCanvas.addTextBlock(gameCanvas.rootId, s, 1, 0, screenWidth - 10);
			gameCanvas.setScale(statusLabel, 128, 128);
			gameCanvas.placeRow(statusLabel, pb);
			break;
			}
			
			// Notice title: 131 for error notices with an icon, 6 when the message is string 142,
			// otherwise the log-in or register title according to loggingIn. The only button is 35
			// (OK).
			case 104:
			{
			int titleID;
			if(showIcon)
			{
				titleID = 131;
			}
			else if(message.equals(getString(142)))
			{
				titleID = 6;
			}
			else if(loggingIn)
			{
				titleID = 122;
			}
			else
			{
				titleID = 123;
			}
			gameCanvas.addTitleRow(titleID);
			int content = gameCanvas.createRootWidget(panel, 0, 0);
			int icon = 0;
			if(showIcon)
			{ // Load Error Icon
				icon = createAvatarRow(content, true);
			}
			int status = gameCanvas.addTextBlock(content, message, 32, 0, screenWidth - 50);
			gameCanvas.setScale(status, 128, 128);
			if(showIcon)
			{
				gameCanvas.alignVertical(status, icon, -1, 0, 3, 0, -1);
				gameCanvas.alignHorizontal(status, icon, icon, 0, 0, 0, 128);
			}
			gameCanvas.packChildren(content, 0, 0, 0, 0);
			gameCanvas.alignHorizontal(content, panel, panel, 0, 0, 0, 128);
			int buttons = gameCanvas.addButtons(panel, new int[]
			{
				35
			}, new boolean[]
			{
				true
			}, false);
			gameCanvas.alignHorizontal(buttons, panel, panel, 0, 0, 0, 128);
			gameCanvas.distributeChildren(panel, -1, -1, false);
			break;
			}
			
			// Leaderboard screen: counts the consecutive non-null players, up to ten, copies names
			// and scores, and builds the list with ranks starting from the first record's
			// position. The active player is highlighted only for a slot-login request (type 5).
			// With no first player, only the title is shown.
			case 105:
			{
			gameCanvas.addTitleRow(requestType == 5 ? 154 : 153);
			if(scoreService.getPlayer(0) != null)
			{
				int m = 0;
				for(int i = 0; i < 10; i++)
				{
					if(scoreService.getPlayer(i) != null)
					{
						m++;
						continue;
					}
					break;
				}
				String players[] = new String[m];
				int score[] = new int[m];
				for(int i = 0; i < m; i++)
				{
					players[i] = scoreService.getPlayer(i);
					score[i] = scoreService.getScore(i);
				}
				int scoreList = createScoreList(panel, gameCanvas.getHeight(panel) - 20, players, score, scoreService.getPosition(0), requestType == 5);
				gameCanvas.placeRow(scoreList, panel);
			}
			break;
			}
			
			// Choice between top scores (153) and the player's own position (154). The second is
			// disabled for the last slot.
			case 106:
			{
			gameCanvas.addTitleRow(6);
			int labels[] = new int[]
			{
				153, 154
			};
			int list = gameCanvas.addButtons(panel, labels, false);
			if(isLastSlot(currentSlot))
			{
				gameCanvas.setSelectable(gameCanvas.indexOfTag(154), false);
			}
			gameCanvas.placeRow(list, panel);
			break;
			}
			
			// Request-failure screen with Retry (130) and Back (37); Retry repeats the request
			// recorded in requestType.
			case 107:
			{
			gameCanvas.addTitleRow(131);
			int content = gameCanvas.createRootWidget(panel, 0, 0);
			int icon = createAvatarRow(content, true);
			int status = gameCanvas.addTextBlock(content, getString(151), 32, 0, screenWidth - 50);
			gameCanvas.setScale(status, 128, 128);
			gameCanvas.alignVertical(status, icon, -1, 0, 3, 0, -1);
			gameCanvas.alignHorizontal(status, icon, icon, 0, 0, 0, 128);
			gameCanvas.packChildren(content, 0, 0, 0, 0);
			int buttons = gameCanvas.addButtons(panel, new int[]
			{
				130, 37
			}, new boolean[]
			{
				true, true
			},
			false);
			gameCanvas.alignHorizontal(content, panel, panel, 0, 0, 0, 128);
			gameCanvas.alignHorizontal(buttons, panel, panel, 0, 0, 0, 128);
			gameCanvas.distributeChildren(panel, -1, -1, false);
			break;
			}
			
			// Confirms dropping a profile when both slots are full. Focus starts on button 2, so a
			// stray press does not delete.
			case 108:
			{
			if(loggingIn)
			{
				gameCanvas.addTitleRow(122);
			}
			else
			{
				gameCanvas.addTitleRow(123);
			}
			int status = gameCanvas.addTextBlock(panel, getString(145), 32, 0, screenWidth - 50);
			gameCanvas.setScale(status, 128, 128);
			int list = gameCanvas.addButtons(panel, new int[]
			{
				1, 2
			}, false);
			gameCanvas.setFocus(gameCanvas.indexOfTag(2));
			gameCanvas.alignHorizontal(list, panel, panel, 0, 0, 0, 128);
			gameCanvas.alignHorizontal(status, panel, panel, 0, 0, 0, 128);
			gameCanvas.distributeChildren(panel, -1, -1, false);
			break;
			}
			
			case 109:
			{
			gameCanvas.addTitleRow(122);
			int status = gameCanvas.addTextBlock(panel, getString(152), 32, 0, screenWidth - 50);
			gameCanvas.setScale(status, 128, 128);
			int list = gameCanvas.addButtons(panel, new int[]
			{
				1, 2
			}, false);
			gameCanvas.alignHorizontal(list, panel, panel, 0, 0, 0, 128);
			gameCanvas.alignHorizontal(status, panel, panel, 0, 0, 0, 128);
			gameCanvas.distributeChildren(panel, -1, -1, false);
			break;
			}
			
			default:
			break;
		}
		// Screen 103 is the only one built with the second flag false.
		gameCanvas.setSoftLabels(gameCanvas.rootId, n != 103, true);
	}
	
	/**
	 * Enables submit button 129 only when both user name and password are non-empty. It runs after
	 * the form is built and on every event 35 from the form.
	 */
	private void updateLoginButton()
	{
		boolean userValid = gameCanvas.getText(gameCanvas.indexOfTag(127)).length() > 0;
		boolean pwValid = gameCanvas.getText(gameCanvas.indexOfTag(128)).length() > 0;
		gameCanvas.setSelectable(gameCanvas.indexOfTag(129), userValid && pwValid);
	}
	
	/**
	 * Per-screen input. Event 20 is a selection whose arg is the chosen item's tag. Event 38 first
	 * remembers the focused widget and clears focus.
	 */
	private void dispatch(int screen, int e, int arg)
	{
		if(e == 38)
		{
			gameCanvas.previousWidget = gameCanvas.focusedWidget;
			gameCanvas.focusedWidget = -1;
		}
		switch(screen)
		{
			case 101:
			if(e == 20)
			{ // Select list item and showPage forward/show exit
				if(arg == 122 || arg == 123)
				{
					loggingIn	= (arg == 122);
					// With two slots stored, the player must first agree to drop one (screen 108),
					// because addSlot cannot hold a third.
					if(numSlots <= 1)
					{
						checkLoginNeeded();
						break;
					}
					pushAndNavigate(108);
					break;
				}
				// Any other tag is a slot index: switch to that slot and close the menu.
				setCurrentSlot(arg);
				restoreCursor();
				break;
			}
			break;
			
			case 102:
			if(e == 20)
			{
				if(arg == 129)
				{ // Get user name and password
					String userName = gameCanvas.getText(gameCanvas.indexOfTag(127));
					String pw = gameCanvas.getText(gameCanvas.indexOfTag(128));
					boolean nameTaken = false;
					// Names are compared case-insensitively, so "Bob" and "bob" count as the same
					// profile; a clash shows notice 141 and sends nothing.
					for(int k = 0; k < numSlots; k++)
					{
						if(!getSlotName(k).toLowerCase().equals(userName.toLowerCase())) continue;
						showNotice(getString(141), -1, true);
						nameTaken = true;
						break;
					}
					if(!nameTaken)
					{
						submitCredentials(userName, pw);
					}
					return;
				}
				if(arg == 37)
				{ // Go Back
					handleAction(screen);
					return;
				}
			}
			else if(e == 35)
			{ // Update Login Button state
				updateLoginButton();
				return;
			}
			break;
			
			// Every event on the progress screen is a service reply posted by the callbacks below.
			case 103:
			handleResponse(e, arg);
			return;
			
			case 104:
			if(e == 20)
			{
				if(arg == 35)
				{
					if(nextState == -1)
					{
						popAndNavigate();
						return;
					}
					if(nextState == -2)
					{
						restoreCursor();
						return;
					}
					navigateTo(nextState);
					return;
				}
			}
			break;
			
			case 105:
			if(e == 31)
			{
				handleAction(screen);
				return;
			}
			break;
			
			case 106:
			if(e == 20)
			{ // Show leader board or post score
				if(arg == 153)
				{
					requestTopScores();
					return;
				}
				if(arg == 154)
				{
					submitSlotLogin();
					return;
				}
			}
			break;
			
			case 107:
			if(e == 20)
			{
				if(arg == 37)
				{ // Go Back
					handleAction(screen);
					return;
				}
				if(arg == 130)
				{ // Retry
					retryRequest();
					return;
				}
			}
			break;
			
			case 108:
			if(e == 20)
			{
				// Slot 0 is the most recently added profile, because addSlot always inserts at
				// index 0. After removing it, the flow continues into the login check for the slot
				// that is about to be added.
				if(arg == 1)
				{ // Drop the first slot
					removeSlot(0);
					popAndNavigate();
					checkLoginNeeded();
					return;
				}
				// Go Back
				handleAction(screen);
				return;
			}
			break;
			
			case 109:
			if(e == 20)
			{
				if(arg == 1)
				{ // Log in as this user
					loggingIn = true;
					username = "";
					password = "";
					navigateTo(102);
					return;
				}
				// Go Back
				handleAction(screen);
				return;
			}
			break;
		}
	}
	
	/**
	 * Repeats the last request from its stored inputs. Type 6 restarts postScore, which re-enters
	 * stage 6 and clears the back stack.
	 */
	private void retryRequest()
	{
		switch(requestType)
		{
			case 6:
			postScore(pendingScore);
			break;
			
			case 2:
			submitCredentials(username, password);
			break;
			
			case 4:
			requestTopScores();
			break;
			
			case 5:
			submitSlotLogin();
			break;
			
			case 8:
			requestNeighbors();
			break;
		}
	}
	
	/**
	 * status is the event (145 success, 146 callback error, 147 exception) and statusCode the
	 * service code; the branch chosen depends on requestType.
	 */
	private void handleResponse(int status, int statusCode)
	{
		// Code 22 is handled before requestType is checked. On success it stores the returned
		// names for the progress screen and re-runs the pending request; otherwise it shows the
		// failure screen.
		if(statusCode == 22)
		{
			if(status == 145)
			{
				final int count = scoreService.getCount();
				neighborNames = new String[count];
				for(int n = 0; n < count; n++)
				{
					neighborNames[n] = scoreService.getBValue(n);
				}
				retryRequest();
				return;
			}
			navigateTo(107);
			return;
		}
		switch(requestType)
		{
			default:
			break;
			
			case 2:
			if(status == 145)
			{
				// Codes 3 and 1 both count as success and pick different confirmation texts; the
				// text is shown after the neighbor fetch started below finishes. The new profile
				// is stored and neighbors are fetched to learn its score.
				if(statusCode == 3 || statusCode == 1)
				{
					if(statusCode == 3)
					{
						lastMessage = getRoot().getStrings(GameScreen.getMenuState()).getFormatted(144, new String[]
						{
							username
						});
					}
					else
					{
						lastMessage = getString(143);
					}
					if(loggingIn)
					{
						loginSucceeded = true;
					}
					else
					{
						registerSucceeded = true;
					}
					addSlot(username, password);
					requestNeighbors();
					return;
				}
				showNotice(getString(133), -1, true);
				return;
			}
			if(status == 146)
			{ // Show Error Message and redisplay input screen
				int errorCode = -1;
				if(scoreService.getStatus().equals("DuplicateLogin"))
				{ // Should Log In
					// requestType is still 2, so the reply to this login comes back to this same
					// branch.
					scoreService.login(username, password);
				}
				else if(scoreService.getStatus().equals("LoginNotFound"))
				{
					errorCode = 134;
				}
				else if(scoreService.getStatus().equals("InvalidPassword"))
				{
					if(loggingIn)
					{
						errorCode = 132;
					}
					else
					{
						errorCode = 133;
					}
				}
				else
				{ // Unknown status: show the error screen
					navigateTo(107);
				}
				if(errorCode != -1)
				{
					showNotice(getString(errorCode), -1, true);
				}
				return;
			}
			if(status == 147)
			{ // Show Error Screen
				navigateTo(107);
				return;
			}
			return;
			
			case 4:
			// Only code 19 means the records arrived; every other outcome shows the failure
			// screen.
			if(status == 145 || status == 146)
			{
				if(statusCode == 19)
				{
					navigateTo(105);
					return;
				}
				navigateTo(107);
				return;
			}
			navigateTo(107);
			return;
			
			case 5:
			if(status == 145 || status == 146)
			{
				// A successful login (code 3) is followed by a neighbor request, whose reply
				// arrives with code 17.
				if(statusCode == 3 && status == 145)
				{ // Try Get Neighbors
					scoreService.getNeighbors(leaderboardId, 10);
					return;
				}
				if(statusCode == 17)
				{ // Show the neighbors or an error message
					if(scoreService.getStatus().equals("Ok"))
					{
						if(scoreService.getPlayer(0) != null)
						{
							navigateTo(105);
							return;
						}
						showNotice(getString(142), -1, false);
						return;
					}
					showNotice(getString(142), -1, false);
					return;
				}
				navigateTo(107);
				return;
			}
			if(status != 147)
			{
				return;
			}
			navigateTo(107);
			return;
			
			case 6:
			if(status == 145)
			{ // Save Score
				// Code 3 is the login reply: the score and encoded progress are uploaded next.
				// Code 12 is the upload reply: the new best is stored locally and the player's
				// position is then shown through a slot login.
				if(statusCode == 3)
				{ // Upload the score
					scoreService.callExtensionBinary(leaderboardId, pendingScore, encodeScores(), "RollItSaveScore");
					return;
				}
				if(statusCode == 12)
				{ // Local Score
					setSlotScore(currentSlot, pendingScore);
					saveState();
					submitSlotLogin();
					return;
				}
				navigateTo(107);
				return;
			}
			if(status != 146 && status != 147)
			{
				return;
			}
			navigateTo(107);
			return;
			
			case 8:
			// Errors are treated like an empty reply, so the slot score becomes 0 and posting can
			// go on. Otherwise the first record's score and progress are taken and merged into
			// local progress.
			if(status == 145 || status == 146 || status == 147)
			{ // Set Local Board to neighbors
				if(scoreService.getPlayer(0) == null)
				{ // Set Score to 0
					setSlotScore(currentSlot, 0);
				}
				else
				{
					setSlotScore(currentSlot, scoreService.getScore(0));
					decodeScores(scoreService.getBinaryData());
				}
				// In the posting flow this continues with submitScore(true). Otherwise the saved
				// login/register confirmation is shown and its OK (-2) closes the menu.
				if(stage == 6)
				{
					submitScore(true);
					return;
				}
				showNotice(lastMessage, -2, false);
				return;
			}
			return;
		}
	}
	
	// score service notifications
	public final void onSuccess(short status)
	{
		getRoot().postEvent(145, status, null);
	}
	
	public final void onCallbackError(short status)
	{
		new StringBuffer().append("Call Back on Error ").append(status).toString();
		getRoot().postEvent(146, status, null);
	}
	
	public final void onError(Exception e)
	{
		new StringBuffer().append("Notify on Error ").append(e).toString();
		getRoot().postEvent(147, -1, null);
	}
	
	// TextField
	private int createLabel(int root, int id, String s)
	{
		int label = gameCanvas.addTextField(root, id, 130, secondItemId, thirdItemId, firstItemId);
		gameCanvas.setColor(label, 3358581);
		gameCanvas.setText(label, s);
		return label;
	}
	
	/**
	 * Despite the names, maxNameWidth ends up as the widest score text in font 1 and maxScoreWidth
	 * as the widest rank number (startOffset + n) in font 32. Example: ranks 1 to 10 take "10" as
	 * the widest rank. Both feed availableWidth and paintScoreList.
	 */
	private void measureColumns(String players[], int score[], int startOffset)
	{
		final BitmapFont f0 = getRoot().getFont(1);
		final BitmapFont f1 = getRoot().getFont(32);
		maxScoreWidth = 0;
		maxNameWidth = 0;
		for(int n = 0; n < players.length; n++)
		{
			maxNameWidth = Math.max(maxNameWidth, f0.stringWidth(Integer.toString(score[n])));
			maxScoreWidth = Math.max(maxScoreWidth, f1.stringWidth(Integer.toString(startOffset + n)));
		}
	}
	
	/**
	 * Gives each row 50 px (two lines) when the name is wider than the space left by the rank and
	 * score columns, otherwise 25 px. It must run after measureColumns, and it replaces the shared
	 * rowHeights that paintScoreList uses.
	 */
	private void measureRows(int maxWidth, String players[])
	{
		maxWidth = availableWidth(maxWidth);
		final BitmapFont font = getRoot().getFont(1);
		final int sz = players.length;
		rowHeights = new int[sz];
		for(int n = 0; n < sz; n++)
		{
			if(font.stringWidth(players[n]) > maxWidth)
			{
				rowHeights[n] = 50;
			}
			else
			{
				rowHeights[n] = 25;
			}
		}
	}
	
	/**
	 * Width left for a name: total minus score column, rank column and 10 px of gaps.
	 */
	private int availableWidth(int maxWidth)
	{
		return maxWidth - maxNameWidth - maxScoreWidth - 10;
	}
	
	/**
	 * Builds the score list widget. If the rows are taller than maxHeight, the list is cut to
	 * maxHeight and a scroll track is added. The list is then 8 px narrower, so rows are measured
	 * again because more names may wrap. The track's maximum is the first start row whose
	 * remaining rows still fit: ten 25 px rows in 100 px give 6. Rows 6 to 9 then fill exactly 100
	 * px.
	 */
	private int createScoreList(int root, int maxHeight, String players[], int score[], int startOffset, boolean hilightCurrent)
	{
		final int listRoot = gameCanvas.createRootWidget(root, 0, 0);
		int track    = -1;
		final int sz = players.length;
		int maxWidth = GameCanvas.screenWidth - 42 - 2;
		measureColumns(players, score, startOffset);
		measureRows(maxWidth, players);
		boolean fit = true;
		int height = 0;
		for(int i = 0; i < sz; i++)
		{
			height += rowHeights[i];
			if(height > maxHeight)
			{
				height = maxHeight;
				fit = false;
				break;
			}
		}
		int current = 0;
		if(!fit)
		{
			maxWidth -= 8;
			measureRows(maxWidth, players);
			track = gameCanvas.addTrack(listRoot, -1, 4, height, 35, 2, 5, 2, false);
			int trackHeight = rowHeights[sz - 1];
			for(int i = sz - 2; i >= 0; i--)
			{
				trackHeight += rowHeights[i];
				if(trackHeight > height)
				{
					gameCanvas.setMax(track, i + 1);
					break;
				}
			}
			gameCanvas.setOffset(track, maxHeight / 25);
			if(hilightCurrent)
			{
				final String name = getSlotName(currentSlot);
				for(int j = 0; j < players.length; j++)
				{
					if(!players[j].equals(name)) continue;
					current = j;
					break;
				}
				// Scroll so the player's row sits about mid-list
				int half = height / 2;
				int start;
				for(start = current; start > 0; start--)
				{
					half -= rowHeights[start];
					if(half < 0)
					{
						break;
					}
				}
				gameCanvas.setCurrent(track, start);
			}
			gameCanvas.setPosition(track, maxWidth + 4, 0);
		}
		// Widget data layout read by paintScoreList and forwardWidgetEvent: track id (-1 if none),
		// names, scores, first rank.
		final Object data[] = new Object[4];
		data[0] = new Integer(track);
		data[1] = players;
		data[2] = score;
		data[3] = new Integer(startOffset);
		gameCanvas.addWidget(112, listRoot, maxWidth, height, 15, data);
		gameCanvas.packChildren(listRoot, 0, 0, 0, 0);
		return(listRoot);
	}
	
	/**
	 * Draws the rows from the track's current row inside a clip one pixel inside the widget. The
	 * caller's clip is saved and restored at the end.
	 */
	private void paintScoreList(Graphics g, int widget)
	{
		final int clipX = g.getClipX();
		final int clipY = g.getClipY();
		final int clipW = g.getClipWidth();
		final int clipH = g.getClipHeight();
		g.setClip(gameCanvas.getPosX(widget) + 1, gameCanvas.getPosY(widget) + 1, gameCanvas.getWidth(widget) - 1, gameCanvas.getHeight(widget) - 1);
		final Object data[]    = (Object[])gameCanvas.getData(widget);
		final String players[] = (String[])data[1];
		final int score[]      = (int[])data[2];
		final int startOffset  = ((Integer)data[3]).intValue();
		BitmapFont f0      = getRoot().getFont(1);
		BitmapFont f1      = getRoot().getFont(32);
		int hilite    = -1;
		// The row is highlighted only after a slot login (type 5) and not for the last slot. Names
		// match case-insensitively, and the last match wins.
		if(requestType == 5 && !isLastSlot(currentSlot))
		{
			for(int i = 0; i < players.length; i++)
			{
				if(!players[i].toUpperCase().equals(getSlotName(currentSlot).toUpperCase())) continue;
				hilite = i;
			}
		}
		int track    = ((Integer)data[0]).intValue();
		int current= 0;
		if(track != -1)
		{
			current = gameCanvas.getCurrent(track);
		}
		int w = gameCanvas.getWidth(widget);
		int h = gameCanvas.getHeight(widget);
		int lhs = 0;
		lhs = gameCanvas.getAbsX(widget);
		int halfCol = maxScoreWidth / 2;
		int x0    = lhs + maxScoreWidth + 5;
		int x2    = lhs + w;
		int maxName  = availableWidth(w);
		int n     = players.length;
		int i;
		int height = 0;
		for(i = current; i < n; i++)
		{
			height += rowHeights[i];
		}
		int y = gameCanvas.getAbsY(widget);
		// If the rows from current to the end do not fill the widget, earlier rows are added back.
		// y is then moved up so the list ends flush with the bottom. Example: h 100, ten 25 px
		// rows, current 8 → 50 px, so rows 7 and 6 are added back and drawing starts at row 6.
		while(height < h && current > 0)
		{
			current--;
			height += rowHeights[current];
			if(height >= h)
			{
				y -= height - h;
				break;
			}
		}
		g.setColor(0xFFFF);
		for(i = current; i < n; i++)
		{
			// Row height is worked out again here from findFitIndex and not from rowHeights: a
			// name that does not fit in one line takes two 25 px lines.
			int fitLength = findFitIndex(f0, players[i], maxName);
			int lines = 1;
			if(fitLength < players[i].length())
			{ // Name does not fit on one line
				lines = 2;
			}
			final int itemHeight = lines * 25;
			if(hilite == i)
			{ // Highlight the player's row
				g.setColor(0xFFFFFF);
				g.fillRect(lhs, y + 2, w, itemHeight - 3);
				g.setColor(0xFFFF);
			}
			// Anchors 17, 36 and 40 equal the Graphics sums HCENTER|TOP, LEFT|BOTTOM and
			// RIGHT|BOTTOM. The rank is centred in its column and the score is right-aligned on
			// the row's last line.
			f1.drawString(g, Integer.toString(startOffset + i), lhs + halfCol + 2, y + 6, 17);
			f0.selectPalette(0);
			if(lines == 1)
			{
				f0.drawString(g, players[i], x0, y + 25 - 3, 36);
			}
			else
			{
				f0.drawString(g, players[i], x0, y + 25 - 3, 36);
			}
			f0.drawString(g, Integer.toString(score[i]), x2 - 1, y + itemHeight - 2, 40);
			g.drawLine(lhs, y + itemHeight, lhs + w, y + itemHeight);
			y += itemHeight;
		}
		g.setClip(clipX, clipY, clipW, clipH);
	}
	
	/**
	 * Binary search for how many leading characters of s fit within maxW pixels; an empty string
	 * gives 0. The result is compared with the string length to decide whether a name wraps.
	 */
	private static int findFitIndex(BitmapFont font, String s, int maxW)
	{
		int center;
		int minEnd = 0;
		int maxEnd = s.length();
		while(minEnd < maxEnd)
		{
			center = (minEnd + maxEnd) / 2;
			int width = font.stringWidth(s.substring(0, center));
			if(width > maxW)
			{
				if(width > maxW)
				{
					maxEnd = center - 1;
				}
				continue;
			}
			if(minEnd != center)
			{
				minEnd = center;
				continue;
			}
			if(font.stringWidth(s.substring(0, center + 1)) < maxW)
			{
				minEnd = center + 1;
			}
			break;
		}
		return(minEnd);
	}
	
	/**
	 * Key events go to the scroll track when the list has one. Without a track the widget consumes
	 * nothing and returns false.
	 */
	private boolean forwardWidgetEvent(int widget, int e, int arg, Object param)
	{
		int track = ((Integer)((Object[])gameCanvas.getData(widget))[0]).intValue();
		if(track == -1)
		{
			return(false);
		}
		if(gameCanvas.handleSpinnerKey(track, e, arg, param))
		{
			return(true);
		}
		return(false);
	}
	
	// Avatar Row
	private int createAvatarRow(int root, boolean animate)
	{
		SpriteSheet body = getRoot().getSpriteSheet(33);
		final int width = body.frameWidth / 3;
		final Object data[] = new Object[3];
		data[0] = new Integer(0);
		data[1] = new Integer(0);
		data[2] = new Boolean(animate);
		return(gameCanvas.addWidget(111, root, width, body.frameHeight, 11, data));
	}
	
	/**
	 * Centres the head sprite in the widget, then draws the slice of the body sheet for the
	 * current frame at x = frame × frame width.
	 */
	private void paintAvatarRow(Graphics g, int widget)
	{
		final Object data[] = (Object[])gameCanvas.getData(widget);
		SpriteSheet head = getRoot().getSpriteSheet(34);
		SpriteSheet body = getRoot().getSpriteSheet(33);
		final int animFrame = ((Integer)data[0]).intValue();
		final int x0  = gameCanvas.getAbsX(widget);
		final int y0  = gameCanvas.getAbsY(widget);
		final int fw  = body.frameWidth / 3;
		final int fx1 = animFrame * fw;
		final int fx2 = 0;
		final int w = gameCanvas.getWidth(widget);
		final int h = gameCanvas.getHeight(widget);
		head.drawFrame(g, x0 + (w - head.frameWidth) / 2, y0 + (h - head.frameHeight) / 2);
		body.drawClipped(g, x0, y0, fx1, fx2, fw, body.frameHeight);
	}
	
	/**
	 * Event 3 adds arg to the elapsed time. Past 200 the frame steps 0 → 1 → 2 → 0, the timer
	 * resets and true is returned. Example: ticks of 50 advance on the fifth tick (250). Rows
	 * created with the flag true return false at once and never advance.
	 */
	private boolean updateAnimation(int widget, int e, int arg)
	{
		if(e == 3)
		{
			final Object data[]    = (Object[])gameCanvas.getData(widget);
			if(((Boolean)data[2]).booleanValue())
			{
				return(false);
			}
			final int time  = ((Integer)data[1]).intValue() + arg;
			arg = time;
			if(time > 200)
			{
				int frame = ((Integer)data[0]).intValue() + 1;
				if(frame >= 3)
				{
					frame = 0;
				}
				data[0] = new Integer(frame);
				data[1] = new Integer(0);
				return(true);
			}
			data[1] = new Integer(arg);
		}
		return(false);
	}
	
	// Generic
	public final boolean handleWidget(int widget, int e, int arg, Object param)
	{
		switch(gameCanvas.getType(widget))
		{
			case 111:
			return(updateAnimation(widget, e, arg));
			
			case 112:
			return(forwardWidgetEvent(widget, e, arg, param));
		}
		return(false);
	}
	
	public final void paintWidget(Graphics g, int widget)
	{
		switch(gameCanvas.getType(widget))
		{
			case 111:
			paintAvatarRow(g, widget);
			break;
			
			case 112:
			paintScoreList(g, widget);
			break;
		}
	}
	
	/**
	 * Looks up a string in the table for the current menu state.
	 */
	private String getString(int id)
	{
		return(getRoot().getStrings(GameScreen.getMenuState()).getString(id));
	}
	
	private void resetStack()
	{
		stackDepth = 0;
	}
	
	/**
	 * Replaces the current screen without recording it, so back skips it.
	 */
	private void navigateTo(int state)
	{
		gameCanvas.setSelected(state);
	}
	
	/**
	 * Records the current screen and focus before moving on. The stack has ten entries, so depth
	 * must stay below 10.
	 */
	private void pushAndNavigate(int state)
	{
		savedStateIds[stackDepth] = gameCanvas.cursor;
		savedStateArgs[stackDepth] = gameCanvas.focusIndex;
		stackDepth++;
		gameCanvas.setSelected(state);
	}
	
	/**
	 * Returns to the screen recorded last. An empty stack or a recorded id below 100 (not a menu
	 * screen) leaves the menu instead.
	 */
	private void popAndNavigate()
	{
		if(stackDepth <= 0)
		{
			stackDepth = 0;
			restoreCursor();
			return;
		}
		stackDepth--;
		int state = savedStateIds[stackDepth];
		int arg = savedStateArgs[stackDepth];
		if(state < 100)
		{
			restoreCursor();
			return;
		}
		gameCanvas.setSelected(state);
		gameCanvas.setFocus(arg);
	}
	
	private int firstItemId;
	private int secondItemId;
	private int thirdItemId;
	
	private GameServerClient scoreService;
	private int leaderboardId;
	
	/**
	 * Two entries each, which caps the number of profiles at two; addSlot and dispatch depend on
	 * this.
	 */
	private String slotNames[]				= new String[2];
	private String slotPasswords[]			= new String[2];
	private int	slotScores[]			= new int[2];
	/**
	 * Shared by measureRows, createScoreList and paintScoreList. It is replaced whenever a score
	 * list is built.
	 */
	private int	rowHeights[];
	private int	savedStateIds[]	= new int[10];
	private int	savedStateArgs[]	= new int[10];
	private int	maxNameWidth;
	private int	maxScoreWidth;
	private int stackDepth				= 0;
	private String lastMessage				= "";
	/**
	 * Flow set by the entry points: 0 main menu, 1 slot list, 6 score posting, 7 leaderboard.
	 */
	private int stage				= -1;
	/**
	 * Pending request kind: 2 credentials, 4 top scores, 5 slot login, 6 score post, 8 neighbors;
	 * read by handleResponse and retryRequest.
	 */
	private int requestType				= -1;
	private boolean loggingIn;
	public int savedCursorA;
	public int		savedCursorB;
	private int	numSlots;
	public int	currentSlot;
	private int lastSlot;
	private boolean loginSucceeded;
	private boolean	registerSucceeded;
	private boolean	showTutorial			= true;
	/**
	 * Score passed to postScore; it is compared with the slot's best and uploaded.
	 */
	private int pendingScore			= 0;
	private int messageId				= 0;
	private boolean noSaveData;
	private int screenWidth;
	private int screenHeight;
	private Game2 gameCanvas;
	private String username				= "";
	private String password			= "";
	private String message				= "";
	private int nextState				= 0;
	private boolean showIcon				= false;
	/**
	 * Filled from code-22 replies and shown at random on the progress screen; null until then.
	 */
	public String neighborNames[]			= null;
	/**
	 * Progress keys indexed by saveKeyFor: the second belongs to the last slot.
	 */
	private String	saveKeys[]				= new String[]
	{
		"rollit_sav1", "rollit_sav2"
	};
}
