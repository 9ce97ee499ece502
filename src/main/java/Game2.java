/*
 * Builds and drives the game's menu screens, its in-game dialog screens, a staged intro animation
 * and three custom widgets, all on top of the WidgetContainer base. Commands come in through
 * typeMultiTap, and navigation goes through gotoScreen or showText. When onAction receives event
 * 30 it builds the widgets for the screen whose id is in key, using buildMenuScreen or
 * buildDialogScreen. Later key events pass through handleEvent and onAction into handleMenuKey or
 * handleScreenKey, chosen by the base class's cursor. Most of those handlers post numbered events
 * to GameScreen. The ScoreboardMenu is created only by command 3, so every path that touches menu
 * needs that command first; options persist in the "opt_roll" record.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Screens are told apart by the base class's cursor value. isMenuScreen and isDialogScreen split
 * them into two disjoint id sets, and screens 8 and 9 belong to neither because they show the
 * staged intro drawn by drawStage.
 */
public final class Game2 extends WidgetContainer {
	/**
	 * Chooses which patternsN/sizesN pair the sprite widget plays and offsets strings 73 and 77 on
	 * screen 24. At -1 no case matches, so currentSize returns 0 and currentPatterns returns null.
	 */
	public int variant = -1;
	/**
	 * Set by setMode. In mode 0, event 32 on a screen that is not a dialog pops state; in mode 1,
	 * events no screen handles go to menu.handleEvent.
	 */
	private int mode;

	/**
	 * Ids of entries made by addImageEntry in the constructor. The first three go to addTextLine
	 * labels and the last three to addCenteredLabel labels; paintImage reads the entries back.
	 */
	private int bodyStyle;
	private int titleStyle;
	private int captionStyle;
	private int noticeStyle;
	private int panelStyle;
	private int dialogStyle;

	/**
	 * Together with the next two fields, forms a focus trail. On event 38 handleMenuKey moves the
	 * old focus into previousWidget. paint then moves it on to highlightWidget and clears it a
	 * frame later, so paintLabel draws a left label with frame 1, then frame 2, then nothing.
	 */
	public int focusedWidget = -1;

	public int previousWidget = -1;

	public int highlightWidget = -1;

	public GameScreen gameScreen;

	/**
	 * Stays null until command 3, and getStatusText, refreshMenu and command 1 dereference it.
	 */
	private ScoreboardMenu menu = null;

	/**
	 * Cached from GameCanvas and the footer sheet on every typeMultiTap call. All layout and
	 * drawing code uses these cached values.
	 */
	private int screenW, screenH, footerH;

	/**
	 * Set together with subMode by subMenu and read when screen 3 is built: this is the string id
	 * for its title row. A subMode of 4 shows the scrolling settings text; any other value picks
	 * an entry of string table 30.
	 */
	private int titleImageId;

	private int subMode;

	/**
	 * Identifies the mode picked on screen 10 (keys 14, 15, 16, 17 give 0, 1, 2, 3) and is sent as
	 * the Integer parameter of event 102. Building screens 12 to 14 sets it again to screen minus
	 * 11.
	 */
	private int selectedIndex = -1;
	private int pendingIndex = -1;
	private boolean soundOn = true;
	public boolean hintsOn = true;
	public boolean tutorialOn = true;
	public static long timeStamp = 0;
	public boolean showTips = true;
	/**
	 * Saved as one byte, so only the low 8 bits survive a save, and it reads back signed.
	 */
	public int volume = 0;
	/**
	 * Passed to menu.postScore by command 1.
	 */
	public int lastSlot = -1;

	/**
	 * Makes typeMultiTap call loadOptions only on the first command 3 or 2.
	 */
	public boolean firstRun = true;

	/**
	 * Set by showText together with titleStringId. Read when dialog screens 22, 25 and 27 to 34
	 * are built: the first is the headline text and the second the id of the body string.
	 */
	private String pendingText;
	private int titleStringId = 0;

	/**
	 * Screen rebuilt when the in-game menu (screen 20) closes with key 3. openMain sets it to -1,
	 * which makes returnToScreen post event 111 instead.
	 */
	private int returnScreen;

	/**
	 * stageTimer adds up milliseconds since the stage began, at most 200 per tick. Stages 0 and 2
	 * end once it reaches 3000.
	 */
	private long lastTickTime = 0;
	private int stageTimer;

	/**
	 * -1 before the intro, 2 for the result card, 0 for the countdown, 1 for the cell animation.
	 * stageTime is a timestamp in most substages of stage 1 but a frame counter in substages 5 and
	 * 7.
	 */
	private int stage = -1;
	private int subStage = 0;
	private long stageTime;

	/**
	 * Read while stage 1 draws, so delays, offsetsX and offsetsY need at least 19 entries.
	 * dropOffsets is indexed by frames 0 to 7 of substage 5, so it needs at least 8. finishStage
	 * sets all of them to null.
	 */
	public int[] delays;
	public int[] offsetsX, offsetsY;
	public int[] dropOffsets;
	/**
	 * One state per cell: -1 hidden, 0 appearing (drawn from sheet 21), 1 to 3 the frames of sheet
	 * 20.
	 */
	private int[] cellStates = new int[19];
	/**
	 * Recomputed by drawStage in substage 0 and read by tickStage, so the intro moves on only when
	 * paint runs.
	 */
	private boolean allSettled = false;
	private int spinStep = 0;
	/**
	 * Text widgets of screens 12 to 14. startSpin shows first/fourth/fifth for an unlocked level,
	 * or second/third for a locked one.
	 */
	private int firstRowId = -1, secondRowId = -1, thirdRowId = -1,
			fifthRowId = -1, fourthRowId = -1;
	private int selectedItemId = -1;
	public int contentId;
	/**
	 * Widgets on screen 26 that handleScreenKey shows and hides together on event 3.
	 */
	private int blinkIdA = 0, blinkIdB = 0, blinkIdC = 0;
	public int currentSet = 0;
	public boolean saveAvailable = false;
	/**
	 * State of the scrolling text widget (type 16), reset by buildSettings and advanced on every
	 * paintScrollList.
	 */
	public int scrollPos, scrollIndex, scrollSpeed;
	public boolean scrollForward;
	/**
	 * Carousel state (type 18 widget). spinFrame runs 0 to 2 during a spin. spinDirection is -1
	 * when idle, 0 after a move left and 1 after a move right. starIndex is the level shown, 0 to
	 * 5.
	 */
	private int spinFrame = 0;
	private int spinDirection = -1;
	private int starIndex = 0;

	/**
	 * Playback state of the sprite widget (type 17): sprites and junctions are rebuilt per
	 * pattern, and stepIndex and patternStartTime track the current step.
	 */
	public int[] spriteImages = null, spriteFrames = null;
	public Sprite[] sprites;
	public Junction[] junctions;
	private int patternIndex = 0;
	private int stepIndex = 0;
	private long patternStartTime = 0;

	/**
	 * Each sizesN entry is the junction count of pattern N of that variant. currentSize indexes it
	 * with patternIndex, which cycles through patternsN, so patternsN may not hold more patterns
	 * than sizesN has entries.
	 */
	private int[] sizes0 = { 3, 5, 5 };
	public int[][][][] patterns0;
	private int[] sizes1 = { 5, 5 };
	public int[][][][] patterns1;
	private int[] sizes2 = { 6 };
	public int[][][][] patterns2;
	private int[] sizes3 = { 4, 5, 5 };
	public int[][][][] patterns3;

	/**
	 * Starts in mode 0. The call order of addImageEntry fixes the style ids that later labels
	 * refer to.
	 */
	public Game2(GameScreen gameScreen) {
		super(gameScreen);
		mode = 0;
		this.gameScreen = gameScreen;
		titleStyle = addImageEntry(-1, 0, 1, 0, -1, -1, -1);
		bodyStyle = addImageEntry(6, 0, 1, 2, -1, -1, -1);
		captionStyle = addImageEntry(-1, 0, 1, 1, -1, -1, -1);
		panelStyle = addImageEntry(-1, 0, 1, 3, 0, 5, 0);
		noticeStyle = addImageEntry(186, 0, 1, 3, 0, 5, 0);
		dialogStyle = addImageEntry(-1, 0, 1, 3, 0, 5, 0);
	}

	/**
	 * Returns the menu's save key for its current slot, so menu must already exist.
	 */
	public final String getStatusText() {
		return menu.saveKeyFor(menu.currentSlot);
	}

	private void setTutorialOn(boolean tutorialOn) {
		this.tutorialOn = tutorialOn;
		saveOptions();
	}

	/**
	 * Reads the number and payload from the MIDlet properties "SMSNumber" and "GameCode". It opens
	 * a MessageConnection with the number as the URL, sends one text message and pauses 100 ms. It
	 * returns true only if all of that ran without an exception; any exception yields false. An
	 * opened connection is closed in both cases.
	 */
	private static boolean sendSms() {
		boolean ok = false;
		MessageConnection mCon = null;
		String str = ((MIDlet) RollIt.instance).getAppProperty("SMSNumber");
		String payload = ((MIDlet) RollIt.instance).getAppProperty("GameCode");
		try {
			new StringBuffer().append("Send SMS to ").append(str).toString();
			mCon = (MessageConnection) Connector.open(str);
			TextMessage mess = (TextMessage) mCon.newMessage("text");
			mess.setAddress(str);
			mess.setPayloadText(payload);
			mCon.send(mess);
			Thread.sleep(100);
			ok = true;
		} catch (Exception e) {
		}
		if (null != mCon) {
			try {
				mCon.close();
			} catch (Exception ignored) {
			}
		}
		return ok;
	}

	/**
	 * Persists the new value first. It then plays the default sound if hints are now on and the
	 * current screen is 6 or 7, and stops sound otherwise.
	 */
	private void setHintsOn(boolean hintsOn) {
		this.hintsOn = hintsOn;
		saveOptions();
		int cur = cursor;
		if (this.hintsOn && (cur == 7 || cur == 6)) {
			GameScreen.playDefaultSound();
		} else {
			GameScreen.stopSound();
		}
	}

	private void setSoundOn(boolean soundOn) {
		this.soundOn = soundOn;
		saveOptions();
	}

	/**
	 * Writes hints, sound, volume as a byte, tips and tutorial, in that order, which loadOptions
	 * must mirror. Any exception is swallowed, so a failed save leaves the previous record as it
	 * was.
	 */
	private void saveOptions() {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeBoolean(hintsOn);
			dos.writeBoolean(soundOn);
			dos.writeByte(volume);
			dos.writeBoolean(showTips);
			dos.writeBoolean(tutorialOn);
			GameCanvas.saveRecord("opt_roll", baos.toByteArray());
			dos.close();
		} catch (Exception e) {
		}
	}

	/**
	 * With no record every field keeps its default. If the data ends early, fields read before the
	 * failure keep their new values and the rest stay unchanged, because the exception is
	 * swallowed.
	 */
	private void loadOptions() {
		try {
			byte[] data = GameCanvas.loadRecord("opt_roll");
			if (data != null) {
				ByteArrayInputStream bais = new ByteArrayInputStream(data);
				DataInputStream dis = new DataInputStream(bais);
				hintsOn = dis.readBoolean();
				soundOn = dis.readBoolean();
				volume = dis.readByte();
				showTips = dis.readBoolean();
				tutorialOn = dis.readBoolean();
				dis.close();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * The switch handles the special events; cases that break fall through to the trailing
	 * dispatch. That dispatch reads cursor again, so it routes by whatever screen is current after
	 * the switch ran.
	 */
	public final void onAction(int evt, int key, Object data) {
		switch (evt) {
		// Event 3 matters only for screen 26, where it drives the score blink.
		case 3:
			if (cursor == 26) {
				handleScreenKey(cursor, evt, key);
			}
			return;
		// key holds the id of the screen to build.
		case 30:
			new StringBuffer().append("Event Create Screen ").append(key).toString();
			if (isMenuScreen(key)) {
				buildMenuScreen(key);
			} else if (isDialogScreen(key)) {
				buildDialogScreen(key);
			}
			break;
		// The list is every dialog screen except 20, 21 and 35. Those three break out and still
		// reach handleScreenKey through the trailing dispatch.
		case 31:
			if (cursor == 23 || cursor == 22 || cursor == 24 || cursor == 25
					|| cursor == 26 || cursor == 27 || cursor == 28
					|| cursor == 29 || cursor == 30 || cursor == 31
					|| cursor == 33 || cursor == 34 || cursor == 32) {
				handleScreenKey(cursor, evt, key);
				return;
			}

			else if (cursor == 17) {
				handleMenuKey(cursor, evt, key);
				return;
			}
			break;
		// Event 32 moves back from the current screen. Screen 0 asks for quit confirmation on
		// screen 5, and screens 11 to 14 return to screen 10 with their own mode button focused.
		// Other dialogs open the in-game menu and remember where to come back.
		case 32:
			if (cursor == 0) {

				gotoScreen(5);
				break;
			} else if (cursor == 17) {
				handleMenuKey(cursor, evt, key);
				break;
			} else if (cursor == 7) {
				gameScreen.stop();
				break;
			} else if (cursor == 20) {
				// In game type 4 with a save available, leaving the in-game menu ends the game
				// with Integer 2 instead of posting event 113.
				if (gameScreen.screen.gameType == 4 && saveAvailable) {
					Integer value = new Integer(2);
					gameScreen.screen.endGame(false, value);
					break;
				}
				gameScreen.postEvent(113, 0, null);
				break;
			} else if (cursor == 21) {
				gameScreen.postEvent(113, 1, null);
				break;
			} else if (cursor == 35) {
				gameScreen.postEvent(113, 0, null);
				break;
			} else if (cursor == 10) {
				gotoScreenWithSelection(0, 4);
				break;
			} else if (cursor == 11) {
				gotoScreenWithSelection(10, 14);
				break;
			} else if (cursor == 13) {
				gotoScreenWithSelection(10, 16);
				break;
			} else if (cursor == 12) {
				gotoScreenWithSelection(10, 15);
				break;
			} else if (cursor == 14) {
				gotoScreenWithSelection(10, 17);
				break;
			} else if (isDialogScreen(cursor)) {
				returnScreen = cursor;
				gameScreen.screen.dirty = true;
				gotoScreen(20);
				break;
			} else if (mode == 0 && !isDialogScreen(cursor)) {
				popState();
				break;
			} else
				break;
		default:
			break;
		}
		int cur = cursor;
		if (isMenuScreen(cur)) {
			handleMenuKey(cur, evt, key);
		} else if (isDialogScreen(cur)) {
			handleScreenKey(cur, evt, key);
		} else if (mode == 1) {
			menu.handleEvent(evt, key);
		}
	}

	/**
	 * command is tested first, from 1 through 19. Only if no command matched are the x values 5,
	 * 1, 2, 3, 4 and 10 tested, and anything else shows the main menu. The sound check skips the
	 * commands that open screens with their own handling.
	 */
	public final void typeMultiTap(int command, int x) {
		screenW = GameCanvas.screenWidth;
		screenH = GameCanvas.screenHeight;
		footerH = getSheet(3).frameHeight;
		if (command != 3 && command != 2 && command != 7 && command != 8
				&& command != 16 && command != 10 && command != 9
				&& command != 13 && command != 11 && command != 12
				&& command != 14 && command != 15 && command != 17
				&& command != 18 && command != 19) {
			GameScreen.playDefaultSound();
		}
		if (command == 1) {
			menu.postScore(lastSlot);
			return;
		}
		// Loads options only once, on whichever of commands 3 or 2 comes first.
		if ((command == 3 || command == 2) && firstRun) {
			loadOptions();
			firstRun = false;
		}
		if (command == 3) {
			if (menu == null) {
				menu = new ScoreboardMenu(this);
			}

			clearState();
			gotoScreen(7);
			return;
		}
		if (command == 7) {
			openMain();
			return;
		}
		if (command == 8) {
			gotoScreen(21);
			return;
		}
		if (command == 16) {
			gotoScreen(35);
			return;
		}
		if (command == 9) {
			gotoScreen(23);
			return;
		}
		if (command == 13) {
			showText(22, getString(71), 72);
			return;
		}
		if (command == 11) {
			showText(25, getString(85), 86);
			return;
		}
		// For example, with currentSet 2 the title reads string 98 followed by " 3", and the body
		// uses string 97.
		if (command == 12) {
			showText(27, new StringBuffer().append(getString(98)).append(" ")
					.append(currentSet + 1).toString(), 95 + currentSet);
			return;
		}
		if (command == 10) {
			gotoScreen(24);
			return;
		}
		if (command == 14) {
			showText(29, getString(110), 111);
			return;
		}
		if (command == 15) {
			showText(32, getString(16), 117);
			return;
		}
		if (command == 17) {
			showText(31, getString(115), 116);
			return;
		}
		if (command == 18) {
			showText(33, getString(15), 113);
			return;
		}
		if (command == 19) {
			showText(34, getString(17), 114);
			return;
		}
		if (command == 4) {
			gotoScreen(17);
			return;
		}
		if (x == 5) {
			gotoScreen(11);
			return;
		}
		// On screen 16 it goes to screen 10. Otherwise it reselects the current screen to rebuild
		// it and then restores the focus index read before the rebuild.
		if (x == 1) {
			if (cursor == 16) {
				gotoScreen(10);
				return;
			}
			int saved = focusIndex;
			setSelected(cursor);
			setFocus(saved);
			return;
		}
		// Goes to screen 4 if a save is available, otherwise to screen 10.
		if (x == 2) {
			if (saveAvailable) {
				gotoScreen(4);
				return;
			}
			gotoScreen(10);
			return;
		}
		if (x == 3) {
			gotoScreen(13);
			return;
		}
		if (x == 4) {
			gotoScreen(12);
			return;
		}
		if (x == 10) {
			gotoScreen(51);
			return;
		}
		refreshMenu();
	}

	private void refreshMenu() {
		menu.showMainMenu();
	}

	/**
	 * History is pushed only when neither side is a dialog, so popState from a menu never lands on
	 * a dialog. The listed targets clear the stack right after the push, so they start fresh
	 * histories.
	 */
	private void gotoScreen(int idx) {
		int c = cursor;
		if (!isDialogScreen(c) && !isDialogScreen(idx)) {
			pushState();
		}
		if (idx == 0 || idx == 17 || idx == 10 || idx == 11 || idx == 12
				|| idx == 14 || idx == 13) {
			clearState();
		}
		setSelected(idx);
	}

	/**
	 * Focuses the button tagged tag on the new screen if it exists. Screen 10's description
	 * depends on focus, so it is refreshed afterwards.
	 */
	private void gotoScreenWithSelection(int screen, int tag) {
		gotoScreen(screen);
		int idx = indexOfTag(tag);
		if (idx != -1) {
			setFocus(idx);
		}
		if (screen == 10) {
			updateLabelText();
		}
	}

	/**
	 * Draws an entry as three horizontal slices. leftW pixels come from source x 0, the middle
	 * centreW-wide strip is tiled across width minus both caps, and rightW pixels come from source
	 * x leftW + centreW. For panelStyle (0, 5, 0) only the 5-pixel strip is tiled across the whole
	 * width. An entry whose sheet is -1 draws nothing.
	 */
	public final void paintImage(Graphics g, int id, int x, int y, int width) {
		int[] entry = entries[id];
		if (entry[0] == -1) {
			return;
		}
		SpriteSheet sheet = getSheet(entry[0]);
		sheet.setFrame(entry[1]);
		int leftW = entry[4];
		int centerW = entry[5];
		int rightW = entry[6];
		int h = sheet.frameHeight;
		if (leftW > 0) {
			sheet.drawClipped(g, x, y, 0, 0, leftW, h);
		}
		if (centerW > 0) {
			sheet.drawTiledRegion(g, x + leftW, y, width - leftW - rightW, h,
					leftW, 0, centerW, h);
		}
		if (rightW > 0) {
			sheet.drawClipped(g, (x + width) - rightW, y, leftW + centerW, 0,
					rightW, h);
		}
	}

	private void subMenu(int titleId, int textIndex) {
		titleImageId = titleId;
		subMode = textIndex;
		gotoScreen(3);
	}

	private static boolean isMenuScreen(int screen) {
		if (screen == 0 || screen == 1 || screen == 2 || screen == 3
				|| screen == 4 || screen == 5 || screen == 6 || screen == 7
				|| screen == 10 || screen == 11 || screen == 13
				|| screen == 12 || screen == 14 || screen == 15
				|| screen == 16 || screen == 17 || screen == 51
				|| screen == 52 || screen == 53) {
			return true;
		}
		return false;
	}

	public static boolean isDialogScreen(int screen) {
		if (screen == 20 || screen == 21 || screen == 35 || screen == 23
				|| screen == 22 || screen == 24 || screen == 25
				|| screen == 26 || screen == 27 || screen == 28
				|| screen == 29 || screen == 30 || screen == 31
				|| screen == 33 || screen == 34 || screen == 32) {
			return true;
		}
		return false;
	}

	/**
	 * On intro screens 8 and 9, event 0 with the right soft key stops the game. Any other key
	 * skips ahead: stage 1 finishes at once, and stages 0 and 2 advance. With stage -1 the event
	 * is dropped. Every other event goes through the chain below.
	 */
	public final void handleEvent(int type, int id, Object data) {
		if (type == 0 && (cursor == 9 || cursor == 8)) {
			if (id == GameCanvas.KEY_SOFT_RIGHT) {
				gameScreen.stop();
				return;
			}
			if (stage == 1) {
				finishStage();
				return;
			}
			if (stage == 0) {
				advanceStage();
				return;
			}
			if (stage == 2) {
				advanceStage();
				return;
			}
		} else {
			if (type == 3 && cursor == 26) {
				onAction(type, id, data);
				return;
			}
			if (type == 36) {
				gameScreen.setRightSoftLabel(getString(7));
				return;
			}
			if (type == 37) {
				gameScreen.setRightSoftLabel(getString(36));
				return;
			}

			else if (type == 145 || type == 146 || type == 147 || type == 148) {
				onAction(type, id, data);
				return;
			}
			if (type == 30) {
				setSelected(id);
				return;
			}
			super.handleEvent(type, id, data);
		}
	}

	private void showText(int screenId, String text, int stringId) {
		pendingText = text;
		titleStringId = stringId;
		gotoScreen(screenId);
	}

	private void openMain() {
		returnScreen = -1;
		gotoScreen(20);
	}

	/**
	 * Rebuilds the remembered screen after marking the game screen dirty. A return screen of -1
	 * means the menu was opened by command 7 and hands control back with event 111.
	 */
	private void returnToScreen() {
		if (returnScreen == -1) {
			gameScreen.postEvent(111, 0, null);
			return;
		}
		gameScreen.screen.dirty = true;
		gotoScreen(returnScreen);
	}

	/**
	 * Hides all 19 cells and restarts the substage sequence at 0, so delays counts from the next
	 * paint.
	 */
	private void beginPlay() {
		stage = 1;
		subStage = 0;
		for (int i = 0; i < 19; i++) {
			cellStates[i] = -1;
		}
		allSettled = false;
		lastTickTime = System.currentTimeMillis();
		setSelected(9);
		stageTimer = 3000;
	}

	/**
	 * Timed substages compare wall-clock time with stageTime: 500 ms for 1 and 2, 300 ms for 6 and
	 * 8, 2000 ms for 9 and 10. Substages 3 and 4 last one tick each, while 5 and 7 count 8 and 6
	 * ticks in stageTime. Substage 0 waits for allSettled, which only drawStage sets.
	 */
	private void tickStage() {
		long now = System.currentTimeMillis();
		int dt = (int) (now - lastTickTime);
		// cap the step so a stalled frame does not skip the animation
		if (dt > 200) {
			dt = 200;
		}
		lastTickTime = now;
		stageTimer += dt;
		if (stage == 1) {
			switch (subStage) {
			case 0:
				if (allSettled) {
					subStage = 1;
					stageTime = now;
					break;
				} else
					break;
			case 1:
				if (now - stageTime > 500) {
					subStage = 2;
					stageTime = now;
					break;
				} else
					break;
			case 2:
				if (now - stageTime > 500) {
					subStage = 3;
					stageTime = now;
					break;
				} else
					break;
			// Resets stageTime to 0 so substage 5 can use it as a frame counter starting at 0.
			case 3:
			case 4:
				subStage++;
				stageTime = 0;
				break;
			// Sets stageTime back to a timestamp, because substage 6 measures elapsed
			// milliseconds.
			case 5:
				stageTime++;
				if (stageTime >= 8) {
					subStage++;
					stageTime = now;
					break;
				} else
					break;
			case 6:
				if (now - stageTime > 300) {
					subStage++;
					stageTime = 0;
					break;
				} else
					break;
			case 7:
				stageTime++;
				if (stageTime >= 6) {
					subStage++;
					stageTime = now;
					break;
				} else
					break;
			case 8:
				if (now - stageTime > 300) {
					subStage++;
					stageTime = now;
					break;
				} else
					break;
			case 9:
				if (now - stageTime > 2000) {
					subStage++;
					stageTime = now;
					break;
				} else
					break;
			case 10:
				if (now - stageTime > 2000) {
					finishStage();
					break;
				} else
					break;
			default:
				break;
			}
		}
		// Stages 0 and 2 use the capped stageTimer rather than wall-clock time, so a stalled
		// device stretches them.
		if (stage == 0 && stageTimer >= 3000) {
			advanceStage();
		}
		if (stage == 2 && stageTimer >= 3000) {
			beginStage();
		}
	}

	/**
	 * Frees the intro arrays and resource pack 3, then shows the main menu, so menu must exist.
	 */
	private void finishStage() {
		cellStates = null;
		delays = null;
		offsetsX = null;
		offsetsY = null;
		dropOffsets = null;
		gameScreen.unloadPack(3);
		refreshMenu();
	}

	/**
	 * In substage 0, drawing advances the cells as well. A cell becomes visible on the paint where
	 * its delay is exactly 0, is drawn, and then steps up one state per paint until capped at 3. A
	 * delay of 2 appears on the third paint and settles four paints later. Cells still hidden do
	 * not keep allSettled false.
	 */
	private void drawStage(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, screenW, screenH);
		if (stage == 2) {
			drawResult(g);
			return;
		}
		if (stage == 0) {
			drawCountdown(g, 26, (stageTimer * 100) / 3000);
			return;
		}
		if (stage == 1) {
			switch (subStage) {
			case 0:
				allSettled = true;
				for (int i = 0; i < 19; i++) {
					if (delays[i] == 0) {
						cellStates[i] = 0;
					}
					delays[i]--;
					if (cellStates[i] != -1) {
						drawCell(g, i);
						cellStates[i]++;
						if (cellStates[i] > 3) {
							cellStates[i] = 3;
						} else {
							allSettled = false;
						}
					}
				}
				return;
			case 1:
				drawCells(g);
				return;
			// The bar grows from 0 to (screenW >> 1) - 6 over 500 ms. With screenW 240 it reaches
			// 114, and at 250 ms it is 57.
			case 2:
				drawCells(g);
				int elapsed = (int) (System.currentTimeMillis() - stageTime);
				drawBar(g, (((screenW >> 1) - 6) * elapsed) / 500);
				return;
			// Full bar plus a 200-pixel disc at the centre, filled with colour 0 in substage 3 and
			// 16777215 in substage 4.
			case 3:
			case 4:
				drawBar(g, (screenW >> 1) - 6);
				if (subStage == 3) {
					g.setColor(0);
				} else {
					g.setColor(16777215);
				}
				g.fillArc((screenW >> 1) - 100, (screenH >> 1) - 100, 200, 200,
						0, 360);
				return;
			// In substage 5 the dial's y is shifted by dropOffsets[frame] for frames 0 to 7;
			// substage 6 holds it at the centre.
			case 5:
			case 6:
				int cx = screenW >> 1;
				int cy = screenH >> 1;
				drawBar(g, cx - 6);
				int yy = cy;
				if (subStage == 5) {
					yy += dropOffsets[(int) stageTime];
				}
				drawDial(g, yy, 0);
				return;
			// In substage 7 the bar width grows by the frame count 0 to 5 while the dial cycles
			// cells 0, 1, 2. Substage 8 freezes it at +5 and cell 0, so the motion continues
			// without a jump.
			case 7:
			case 8:
				int cx2 = screenW >> 1;
				int cy2 = screenH >> 1;
				int offset = cx2 - 6;
				if (subStage == 7) {
					offset += (int) stageTime;
				} else {
					offset += 5;
				}
				drawBar(g, offset);
				int dialFrame = (int) (stageTime % 3);
				if (subStage == 8) {
					dialFrame = 0;
				}
				drawDial(g, cy2, dialFrame);
				return;
			// A wipe from left to right: clipRight runs from 0 to screenW + 60 over 2000 ms. With
			// screenW 240, at 1000 ms clipRight is 150. Sheet 44 frame 0 fills x up to 90, and
			// frames 1 and 2 fill the 30-pixel strips 90–120 and 120–150. Sheet 25 is revealed up
			// to 150, with lines and glow drawn at the edge.
			case 9:
				int centerX = screenW >> 1;
				int centerY = screenH >> 1;
				drawBar(g, centerX - 1);
				drawDial(g, centerY, 0);
				SpriteSheet glow = getSheet(24);
				int hlWidth = glow.frameWidth / 3;
				int elapsedT = (int) (System.currentTimeMillis() - stageTime);
				int clipRight = (screenW + 60) * elapsedT / 2000;
				g.setClip(0, 0, clipRight, screenH);
				SpriteSheet sheet = getSheet(25);
				sheet.drawFrameAnchored(g, centerX, centerY, 3);
				sheet = getSheet(44);
				sheet.setFrame(0);
				g.setClip(0, 0, clipRight - 60, screenH);
				sheet.drawFrameAnchored(g, centerX, centerY, 3);
				sheet.setFrame(1);
				g.setClip(clipRight - 60, 0, 30, screenH);
				sheet.drawFrameAnchored(g, centerX, centerY, 3);
				sheet.setFrame(2);
				g.setClip(clipRight - 30, 0, 30, screenH);
				sheet.drawFrameAnchored(g, centerX, centerY, 3);
				g.setClip(0, 0, screenW, screenH);
				g.setColor(64764);
				g.drawLine(clipRight - 1, 0, clipRight - 1, screenH);
				g.drawLine(clipRight + 1, 0, clipRight + 1, screenH);
				g.setColor(16777215);
				g.drawLine(clipRight, 0, clipRight, screenH);
				glow.setTransform(0);
				glow.drawClippedAnchored(g, clipRight, centerY, spinStep * hlWidth,
						0, hlWidth, glow.frameHeight, 33);
				glow.setTransform(2);
				glow.drawClippedAnchored(g, clipRight, centerY, spinStep * hlWidth,
						0, hlWidth, glow.frameHeight, 17);
				// Cycles the glow column 0, 1, 2 on each paint.
				spinStep++;
				if (spinStep >= 3) {
					spinStep = 0;
					return;
				}
				return;
			case 10:
				int midX = screenW >> 1;
				int midY = screenH >> 1;
				drawBar(g, midX - 1);
				drawDial(g, midY, 0);
				SpriteSheet light = getSheet(25);
				light.drawFrameAnchored(g, midX, midY, 3);
				light = getSheet(44);
				light.setFrame(0);
				light.drawFrameAnchored(g, midX, midY, 3);
				return;
			default:
				return;
			}
		}
	}

	/**
	 * Tiles frame 0 of sheet 9 over width pixels from each screen edge and puts frame 1 at the
	 * inner edge of the left half. As width grows the halves close in on the centre.
	 */
	private void drawBar(Graphics g, int width) {
		SpriteSheet sheet = getSheet(9);
		sheet.setFrame(0);
		sheet.drawTiled(g, 0, 0, width, screenH);
		sheet.setFrame(1);
		sheet.drawFrame(g, width, 0);
		sheet.setFrame(0);
		sheet.drawTiled(g, screenW - width, 0, width, screenH);
		g.setColor(16777215);
		g.drawLine(screenW - width - 1, 0, screenW - width - 1, screenH);
	}

	/**
	 * Draws sheet 22 twice about the same point, once plain and once with transform 1, using
	 * different anchors. On top it draws the dialFrame-th 128-by-128 cell of sheet 23, whose
	 * source x is dialFrame * 128.
	 */
	private void drawDial(Graphics g, int cy, int dialFrame) {
		int cx = screenW >> 1;
		SpriteSheet sheet;
		sheet = getSheet(22);
		sheet.setTransform(0);
		sheet.drawFrameAnchored(g, cx, cy, 10);
		sheet.setTransform(1);
		sheet.drawFrameAnchored(g, cx, cy, 6);
		sheet = getSheet(23);
		sheet.drawClippedAnchored(g, cx, cy, dialFrame * 128, 0, 128, 128, 3);
	}

	private void drawCells(Graphics g) {
		for (int i = 0; i < 19; i++) {
			drawCell(g, i);
		}
	}

	/**
	 * Cell positions are offsets from the screen centre. State 0 draws the 22-pixel sheet 21.
	 * States 1 to 3 draw 26-pixel cells of sheet 20 at source x 0, 26 and 52.
	 */
	private void drawCell(Graphics g, int i) {
		int state = cellStates[i];
		int cx = screenW >> 1;
		int cy = screenH >> 1;
		if (state == 0) {
			SpriteSheet sheet = getSheet(21);
			sheet.drawClippedAnchored(g, cx + offsetsX[i], cy + offsetsY[i], 0,
					0, 22, 22, 3);
			return;
		}
		SpriteSheet sheet = getSheet(20);
		sheet.drawClippedAnchored(g, cx + offsetsX[i], cy + offsetsY[i],
				(state - 1) * 26, 0, 26, 26, 3);
	}

	/**
	 * Moves the intro forward one stage: result card (2), then countdown (0), then cell play (1).
	 * From stage 1 or -1 it finishes.
	 */
	private void advanceStage() {
		if (stage == 2) {
			beginStage();
			return;
		}
		if (stage == 0) {
			beginPlay();
			return;
		}
		finishStage();
	}

	/**
	 * Entered from beginStage while the stage is still -1; the result card is the first stage
	 * shown.
	 */
	private void beginResult() {
		stage = 2;
		lastTickTime = System.currentTimeMillis();
		setSelected(9);
		stageTimer = 0;
	}

	/**
	 * Stacks sheets 28 and 29 centred with a gap of 5% of the screen height. With height 320 and
	 * frame heights 40 and 60, the gap is 16, the top is at 102 and the second image at 158.
	 */
	private void drawResult(Graphics g) {
		g.setColor(12765132);
		g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		SpriteSheet sheetA = gameScreen.getSpriteSheet(28);
		SpriteSheet sheetB = gameScreen.getSpriteSheet(29);
		int gap = (GameCanvas.screenHeight * 5) / 100;
		int totalH = sheetA.frameHeight + sheetB.frameHeight + gap;
		int startY = (GameCanvas.screenHeight - totalH) / 2;
		sheetA.drawFrameAnchored(g, GameCanvas.screenWidth >> 1, startY, 17);
		int y2 = startY + (sheetA.frameHeight + gap);
		sheetB.drawFrameAnchored(g, GameCanvas.screenWidth >> 1, y2, 17);
	}

	/**
	 * From -1 it shows the result card first; from any other stage it starts the countdown.
	 */
	private void beginStage() {
		if (stage == -1) {
			beginResult();
			return;
		}
		stage = 0;
		lastTickTime = System.currentTimeMillis();
		setSelected(9);
		stageTimer = 0;
	}

	/**
	 * Draws the image centred, then black bands every 6 pixels from y 0 down past its bottom, each
	 * bandH high and centred on its row. bandH shrinks from 7 to 3 below 25%, there are no bands
	 * from 25% to 74%, and it grows from 3 to 7 from 75% to 99%. The final adjustment makes even
	 * values one smaller, so 10% gives 8 - 2 = 6, drawn as 5.
	 */
	private void drawCountdown(Graphics g, int imgId, int percent) {
		SpriteSheet sheet = getSheet(imgId);
		int x = (screenW - sheet.frameWidth) >> 1;
		int y = (screenH - sheet.frameHeight) >> 1;
		int h = sheet.frameHeight;
		int w = sheet.frameWidth;
		sheet.drawFrame(g, x, y);
		int bandH = 0;
		if (percent < 25) {
			bandH = 8 - (percent / 5);
		} else {
			if (percent < 75) {
				return;
			}
			if (percent < 100) {
				bandH = (percent - 60) / 5;
			}
		}
		bandH += (bandH % 2) - 1;
		g.setColor(0);
		for (int py = 0; py < y + h + 6; py += 6) {
			g.fillRect(x, py - (bandH >> 1), w, bandH);
		}
	}

	/**
	 * The trail shift runs after drawing, so a label set by event 38 is drawn once as previous and
	 * once as highlight before it disappears.
	 */
	public final void paint(Graphics g) {
		if (cursor != 9 && cursor != 8) {
			super.paint(g);
		} else {
			drawStage(g);
		}
		if (!isDialogScreen(cursor)) {
			if (highlightWidget != -1) {
				highlightWidget = -1;
			}
			if (previousWidget != -1) {
				highlightWidget = previousWidget;
				previousWidget = -1;
			}
		}
	}

	public final void tickAnimation() {
		if (cursor == 9 || cursor == 8) {
			tickStage();
		}
	}

	/**
	 * With event 20, key is the tag of the chosen button, matching the tag arrays given to
	 * addButtons in buildMenuScreen. On the carousel screens, key is the level index handed over
	 * by handleSpin.
	 */
	private void handleMenuKey(int screen, int evt, int key) {
		if (evt == 38) {
			if (focusedWidget != -1) {
				previousWidget = focusedWidget;
			}
			focusedWidget = focusIndex;
		}
		switch (screen) {
		case 0:
			if (evt == 20) {
				if (key == 155) {
					gotoScreen(51);
					return;
				} else if (key == 3) {
					gameScreen.postEvent(104, 0, null);
					return;
				} else if (key == 4) {
					if (!gameScreen.levelDone) {
						saveAvailable = false;
						gameScreen.postEvent(109, -1, null);
						gameScreen.levelDone = true;
						gameScreen.saveToStore(getStatusText());
					} else {
						gotoScreen(10);
					}
					return;
				} else if (key == 8) {
					gotoScreen(4);
					return;
				} else if (key == 9) {
					gotoScreen(5);
					return;
				} else if (key == 5) {
					gotoScreen(6);
					return;
				} else if (key == 6) {
					menu.showLeaderboard();
					return;
				}
			}
			break;
		// Tag 84 makes a save available and posts event 109. The other tags open screen 3 with
		// that string as its title and a text index.
		case 4:
			if (evt == 20) {
				if (key == 84) {
					saveAvailable = true;
					gameScreen.postEvent(109, -1, null);
					return;
				}
				if (key == 119) {
					subMenu(119, 1);
					return;
				}
				if (key == 120) {
					subMenu(120, 0);
					return;
				}
				if (key == 121) {
					subMenu(121, 2);
					return;
				}
				if (key == 6) {
					subMenu(6, 3);
					return;
				}
			}
			break;
		case 5:
			if (evt == 20) {
				if (key == 1) {
					gameScreen.stop();
					return;
				}
				popState();
				return;
			}
			break;
		// Tag 27 toggles hints on events 20, 21 or 22. Tags 29 and 30 react only to event 20.
		case 6:
			if (evt == 20 || evt == 21 || evt == 22) {
				if (key == 27) {
					setHintsOn(!hintsOn);
					updateHintsLabel();
				}
				if (evt == 20 && key == 29) {
					menu.showSlotList();
				}

			}
			if (evt == 20 && key == 30) {
				subMenu(30, 4);
			}
			break;
		// Button 1 turns hints on and any other button turns them off. The history is then cleared
		// and the intro sequence starts with its result card.
		case 7:
			if (evt == 20) {
				setHintsOn(key == 1);
				clearState();
				beginStage();
				return;
			}
			break;
		case 10:
			if (evt == 38) {
				updateLabelText();
			}

			// Each tag maps to a selectedIndex and a follow-up screen: 14→0/11, 15→1/12, 16→2/13,
			// 17→3/14. Tags 15 and 17 need lives ≥ 0, and tag 14 with no score posts event 107 at
			// once.
			if (evt == 20) {
				if (key == 14 && gameScreen.score <= 0) {
					selectedIndex = 0;
					saveAvailable = false;
					gameScreen.postEvent(107, -1, null);
					return;
				} else if (key == 14) {
					selectedIndex = 0;
					gotoScreen(11);
				}
				if (key == 16) {
					selectedIndex = 2;
					gotoScreen(13);
				}
				if (key == 15 && gameScreen.lives >= 0) {
					selectedIndex = 1;
					gotoScreen(12);
				}
				if (key == 17 && gameScreen.lives >= 0) {
					selectedIndex = 3;
					gotoScreen(14);
					return;
				}
			}
			break;
		case 11:
			if (evt == 20) {
				// Posts event 102 with score * 100 as the value and the chosen mode as the
				// parameter.
				if (key == 24) {
					gameScreen.postEvent(102,
							gameScreen.score * 100, new Integer(selectedIndex));
					return;
				} else if (key == 25) {
					if (gameScreen.score > 0) {
						gotoScreen(16);
					} else {
						saveAvailable = false;
						gameScreen.postEvent(107, -1, null);
					}
					return;
				}
			}
			break;
		// Encodes the level as key * 100 + 1, so level 3 gives 301.
		case 12:
			if (evt == 20) {
				pendingIndex = key;
				gameScreen.postEvent(102, pendingIndex * 100 + 1,
						new Integer(selectedIndex));
				return;
			}
			break;
		// Level 1 is sent as 600 and level 5 as 700. Any other level k is sent as k * 100, so
		// level 2 gives 200.
		case 13:
			if (evt == 20) {
				pendingIndex = key;
				if (pendingIndex == 1) {
					gameScreen.postEvent(102, 600, new Integer(
							selectedIndex));
					return;
				} else if (pendingIndex == 5) {
					gameScreen.postEvent(102, 700, new Integer(
							selectedIndex));
					return;
				} else {
					gameScreen.postEvent(102,
							pendingIndex * 100, new Integer(selectedIndex));
					return;
				}

			}
			break;
		case 14:
			if (evt == 20) {
				pendingIndex = key;
				gameScreen.postEvent(102, pendingIndex * 100 + 1,
						new Integer(selectedIndex));
				return;
			}
			break;
		case 16:
			if (evt == 20) {
				if (key == 1) {
					saveAvailable = false;
					gameScreen.postEvent(107, -1, null);
					return;
				}
				popState();
				return;
			}
			break;
		case 17:
			if (evt == 31 || evt == 32) {
				gotoScreen(0);
				return;
			}

			break;
		// On a successful send the tutorial flag is switched off and saved, so main menus built
		// afterwards drop tag 155.
		case 51:
			if (evt == 20) {
				if (key == 1) {

					if (sendSms()) {
						setTutorialOn(false);
						gotoScreen(52);
					} else {
						gotoScreen(53);
					}

				} else {
					gotoScreen(0);
				}
				return;
			}
			break;
		case 52:
			if (evt == 20) {
				gotoScreen(0);
				return;
			}
			break;
		case 53:
			if (evt == 20) {
				gotoScreen(0);
				return;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Dialogs mostly react to event 31 by posting a GameScreen event or chaining to another dialog
	 * (22→23, 25→26, 29→30). Tags handled for event 20 match those given to addButtons in
	 * buildDialogScreen.
	 */
	private void handleScreenKey(int screen, int evt, int key) {
		switch (screen) {
		case 20:
			if (evt == 20 || evt == 21 || evt == 22) {
				if (key == 27) {
					setHintsOn(!hintsOn);
					updateHintsLabel();
				}

			}
			if (evt == 20) {
				if (key == 42) {
					gameScreen.screen.gameType = 0;
					gameScreen.postEvent(103, 0, null);
					return;
				} else if (key == 3) {
					returnToScreen();
					return;
				} else if (key == 40) {
					gameScreen.postEvent(112, 0, null);
					return;
				} else if (key == 41) {
					gameScreen.postEvent(113, 0, null);
					return;
				} else if (key == 38) {
					Integer value = new Integer(2);
					gameScreen.screen.endGame(false, value);
					return;
				}
			}
			break;
		case 21:
			if (evt == 20) {
				if (key == 60) {
					gameScreen.postEvent(116, 0, null);
					return;
				} else if (key == 9) {
					gameScreen.postEvent(113, 1, new Integer(4));
					return;
				}
			}
			break;
		case 22:
			if (evt == 31) {
				gameScreen.screen.dirty = true;
				gotoScreen(23);
				return;
			}
			break;
		case 23:
			if (evt == 31) {
				gameScreen.postEvent(118, 0, null);
				return;
			}
			break;
		case 24:
			if (evt == 31) {
				gameScreen.postEvent(120, 0, null);
			}
			break;
		case 25:
			if (evt == 31) {
				gameScreen.screen.dirty = true;
				gotoScreen(26);
				return;
			}
			break;
		case 26:
			if (evt == 3) {
				// blink the score display
				boolean visible = gameScreen.frameCount % 20 < 10;
				setVisible(blinkIdB, visible);
				setVisible(blinkIdA, visible);
				setVisible(blinkIdC, visible);
			}
			if (evt == 31) {
				if (saveAvailable) {
					Integer value = new Integer(2);
					gameScreen.screen.endGame(false, value);
				} else {
					gameScreen.screen.dirty = true;
					showText(28, getString(99), 100);
				}
				return;
			}
			break;
		case 27:
			if (evt == 31) {
				gameScreen.postEvent(123, 0, null);
				return;
			}
			break;
		case 28:
			if (evt == 31) {
				gameScreen.screen.gameType = 0;
				gameScreen.postEvent(103, 0, null);
				return;
			}
			break;
		case 29:
			if (evt == 31) {
				gameScreen.screen.dirty = true;
				showText(30, getString(110), 112);
				return;
			}
			break;
		case 30:
			if (evt == 31) {
				gameScreen.postElapsedTime();
				gameScreen.screen.endGame(false, null);
				gameScreen.bonusPending = true;
				return;
			}
			break;
		case 31:
			if (evt == 31) {
				gameScreen.postEvent(127, 0, null);
				return;
			}
			break;
		case 32:
			// In world 6 this marks the tutorial done, stores it and chains to screen 31; other
			// worlds post event 127.
			if (evt == 31) {
				if (gameScreen.screen.world == 6) {
					gameScreen.tutorialDone = true;
					gameScreen.saveToStore(getStatusText());
					showText(31, getString(115), 116);
				} else {
					gameScreen.postEvent(127, 0, null);
				}
				return;
			}
			break;
		case 33:
		case 34:
			if (evt == 31) {
				gameScreen.postEvent(132, 0, null);
				return;
			}
			break;
		case 35:
			if (evt == 20) {
				if (key == 60) {
					gameScreen.postEvent(128, 0, null);
					return;
				}
				if (key == 9) {
					gameScreen.postEvent(113, 0, new Integer(3));
					return;
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Builds a framed background from sheets 36 to 42 and 44. The panel is cut from the bottom of
	 * sheet 36 (srcY = frameHeight - panelH). With screenH 320 and a logo, panelH is 320 - 21 - 64
	 * = 235 at top 64; without a logo it is 269 at top 30. The side pieces are cut from the bottom
	 * of sheet 38 in the same way. Returns the background id.
	 */
	public final int buildMainMenu(boolean withLogo) {
		int back = addImageFixed(rootId, 9, screenW, screenH);
		alignHorizontal(back, rootId, rootId, 0, 0, 0, 128);
		SpriteSheet panel = getSheet(36);
		int panelH = screenH - 21;
		int panelTop = 30;
		if (withLogo) {
			panelH -= 64;
			panelTop = 64;
		} else {
			panelH -= 30;
		}
		int srcY = panel.frameHeight - panelH;
		int panelId = addImageScaled(rootId, 36, screenW - 42, panelH, 0, srcY,
				panel.frameWidth, panelH);
		alignVertical(panelId, rootId, -1, 0, panelTop, 0, -1);
		alignHorizontal(panelId, rootId, rootId, 0, 0, 0, 128);
		int topY;
		if (withLogo) {
			topY = 61;
		} else {
			topY = 27;
		}
		int topLeft = addImage(rootId, 40);
		alignVertical(topLeft, rootId, rootId, 0, topY, 0, 0);
		alignHorizontal(topLeft, rootId, -1, 0, 0, 0, -1);
		setMirror(topLeft, 0);
		int topRight = addImage(rootId, 40);
		alignVertical(topRight, rootId, rootId, 0, topY, 0, 0);
		alignHorizontal(topRight, -1, rootId, 0, 0, 0, -1);
		setMirror(topRight, 1);
		SpriteSheet corner = getSheet(40);
		SpriteSheet topEdge = getSheet(37);
		int top = addImageFixed(rootId, 37, screenW - corner.frameWidth * 2,
				topEdge.frameHeight);
		alignVertical(top, rootId, rootId, 0, topY, 0, 0);
		alignHorizontal(top, rootId, rootId, 0, 0, 0, 128);
		int bottomLeft = addImage(rootId, 41);
		alignVertical(bottomLeft, -1, rootId, 0, 0, 12, -1);
		alignHorizontal(bottomLeft, rootId, -1, 0, 13, 0, -1);
		setMirror(bottomLeft, 0);
		int bottomRight = addImage(rootId, 41);
		alignVertical(bottomRight, -1, rootId, 0, 0, 12, -1);
		alignHorizontal(bottomRight, -1, rootId, 0, 0, 13, -1);
		setMirror(bottomRight, 1);
		SpriteSheet bottomCorner = getSheet(41);
		SpriteSheet bottomEdge = getSheet(39);
		int bottom = addImageFixed(rootId, 39, screenW - bottomCorner.frameWidth
				* 2 - 26, bottomEdge.frameHeight);
		alignVertical(bottom, -1, rootId, 0, 0, 12, -1);
		alignHorizontal(bottom, rootId, rootId, 0, 0, 0, 128);
		SpriteSheet side = getSheet(38);
		int sideTop = topY + corner.frameHeight;
		// Side height fills the gap between the top and bottom corners, less the 12-pixel bottom
		// margin.
		int sideH = screenH - topY - corner.frameHeight - bottomCorner.frameHeight - 12;
		int sideSrcY = side.frameHeight - sideH;
		int left = addSizedImage(rootId, 38, 0, sideSrcY, side.frameWidth,
				sideH);
		alignVertical(left, rootId, -1, 0, sideTop, 0, -1);
		alignHorizontal(left, rootId, -1, 0, 13, 0, -1);
		setMirror(left, 0);
		int right = addSizedImage(rootId, 38, 0, sideSrcY, side.frameWidth,
				sideH);
		alignVertical(right, rootId, -1, 0, sideTop, 0, -1);
		alignHorizontal(right, -1, rootId, 0, 0, 13, -1);
		setMirror(right, 1);
		if (withLogo) {
			int logo = addImage(rootId, 42);
			alignVertical(logo, rootId, rootId, 0, 61, 0, 0);
			alignHorizontal(logo, rootId, rootId, 0, (screenW >> 1) - 90, 0, 0);
			int logoTop = addImage(rootId, 44);
			alignVertical(logoTop, rootId, rootId, 0, 1, 0, 0);
			alignHorizontal(logoTop, rootId, rootId, 0, (screenW >> 1) - 86, 0,
					0);
		}
		return back;
	}

	/**
	 * The description string is 18 plus the focused value from indexOfTagSafe minus 14, so values
	 * 14 to 17 pick strings 18 to 21, and 16 gives string 20. While lives are negative, 15 and 17
	 * show string 23 instead.
	 */
	private void updateLabelText() {
		if (gameScreen.lives < 0
				&& (indexOfTagSafe(focusIndex) == 15 || indexOfTagSafe(focusIndex) == 17)) {
			setTextBlock(selectedItemId, getString(23));
			return;
		}
		int stringId = 18 + indexOfTagSafe(focusIndex) - 14;
		setTextBlock(selectedItemId, getString(stringId));
	}

	/**
	 * Screens 7 and 1 get a plain coloured background with content spanning the width above the
	 * footer. All others get the framed menu, with a logo only on screen 0, and content inset by
	 * 21 pixels on each side and 75 or 30 from the top.
	 */
	private void buildMenuScreen(int screen) {
		previousWidget = -1;
		highlightWidget = -1;
		if (screen != 7 && screen != 1) {
			buildMainMenu(screen == 0);
		} else {
			addValueWidget(rootId, screenW, screenH, 8818842);
		}
		int root = rootId;
		if (screen == 0) {
			contentId = createRootWidget(root, screenW - 42, screenH - 75 - 21);
			setPosition(contentId, 21, 75);
		} else if (screen != 7 && screen != 1) {
			contentId = createRootWidget(root, screenW - 42, screenH - 30 - 21);
			setPosition(contentId, 21, 30);
		} else {
			contentId = createRootWidget(root, screenW, screenH - footerH);
		}
		switch (screen) {
		// The array always has room for the -1 terminator that stops addButtons. With the tutorial
		// on and save data present it holds 155, 3, 4, 5, 6, 8, 9, -1. Without save data the last
		// slot is left at 0 behind the terminator.
		case 0: {
			int count = 7;
			if (tutorialOn) {
				count++;
			}
			int tags[] = new int[count];
			int pos = 0;
			if (tutorialOn) {
				pos++;
				tags[0] = 155;
			}
			if (gameScreen.hasSaveData()) {
				tags[pos] = 3;
				pos++;
			}
			tags[pos++] = 4;
			tags[pos++] = 5;
			tags[pos++] = 6;
			tags[pos++] = 8;
			tags[pos++] = 9;
			tags[pos] = -1;
			placeRow(addButtons(contentId, tags, false), contentId);
			break;
		}
		case 3: {
			addTitleRow(titleImageId);
			int list;
			if (subMode == 4) {
				list = buildSettings(contentId);
			} else {
				String text = gameScreen.getStrings(30)
						.getString(subMode);
				list = addList(contentId, getMenuFont().wrapText(text, screenW - 54));
			}
			placeRow(list, contentId);
			break;
		}
		case 4:
			addTitleRow(8);
			placeRow(addButtons(contentId, new int[] { 84, 119, 120, 6, 121 },
					false), contentId);
			break;
		case 5: {
			addTitleRow(9);
			int message = addTextBlock(contentId, getString(10), 32, 0, screenW - 42);
			setScale(message, 128, 128);
			int buttons = addButtons(contentId, new int[] { 1, 2 }, false);
			setFocus(indexOfTag(2));
			alignHorizontal(message, contentId, contentId, 0, 0, 0, 128);
			alignHorizontal(buttons, contentId, contentId, 0, 0, 0, 128);
			distributeChildren(contentId, -1, -1, false);
			break;
		}
		case 6: {
			addTitleRow(5);
			int buttons = addButtons(contentId, new int[] { 27, 29, 30 },
					new boolean[] { true, true, true }, false);
			updateHintsLabel();
			placeRow(buttons, contentId);
			break;
		}
		case 7: {
			int header = createRootWidget(contentId, 0, 0);
			int logo = addImage(header, 27);
			int title = addTextBlock(header, getString(0), 1, 0, -1);
			alignHorizontal(title, logo, logo, 0, 0, 0, 128);
			alignVertical(title, logo, -1, 0, 5, 0, -1);
			packChildren(header, 0, 0, 0, 0);
			alignHorizontal(header, contentId, contentId, 0, 0, 0, 128);
			int buttons = addButtons(contentId, new int[] { 1, 2 }, false);
			setFocus(indexOfTag(hintsOn ? 1 : 2));
			alignHorizontal(buttons, contentId, contentId, 0, 0, 0, 128);
			distributeChildren(contentId, -1, -1, false);
			break;
		}
		case 10: {
			addTitleRow(13);
			alignHorizontal(addButtons(contentId, new int[] { 14, 16, 15, 17 },
					false), contentId, contentId, 0, 0, 0, 128);
			// size the label by its widest possible text
			int widest = 0;
			int widestId = 18;
			for (int i = 0; i < 4; i++) {
				int w;
				if ((w = getMenuFont().stringWidth(getString(18 + i))) > widest) {
					widest = w;
					widestId = 18 + i;
				}
			}
			selectedItemId = addTextBlock(contentId, getString(widestId), 32, 0,
					screenW - 42 - 4);
			setScale(selectedItemId, 128, 0);
			alignHorizontal(selectedItemId, contentId, contentId, 0, 0, 0, 128);
			distributeChildren(contentId, -1, -1, false);
			// lastScore chooses the initially focused button: 1→15, 2→16, 3→17, and anything
			// else→14. Negative values are stored back as 0.
			if (gameScreen.lastScore < 0) {
				gameScreen.lastScore = 0;
			}
			int last = gameScreen.lastScore;
			int tag = 14;
			if (last == 1) {
				tag = 15;
			} else if (last == 2) {
				tag = 16;
			} else if (last == 3) {
				tag = 17;
			}
			setFocus(indexOfTag(tag));
			updateLabelText();
			break;
		}
		case 11:
			addTitleRow(14);
			placeRow(addButtons(contentId, new int[] { 24, 25 }, false),
					contentId);
			break;
		case 12:
		case 13:
		// The title string is 15 plus screen minus 12, so 15, 16 or 17. The carousel unlocks up to
		// gameScreen.lives, raised to 0 on screen 13.
		case 14: {
			addTitleRow(15 + screen - 12);
			boolean aflag[] = new boolean[6];
			for (int i = 0; i < 6; i++) {
				aflag[i] = i <= gameScreen.lives;
			}
			int box = createRootWidget(contentId, getWidth(contentId), 0);
			firstRowId = addTextBlock(box,
					new StringBuffer().append(getString(81)).append(" 1")
							.toString(), 1, 0, -1);
			alignHorizontal(firstRowId, box, box, 0, 0, 0, 128);
			int unlocked;
			if ((unlocked = gameScreen.lives) < 0 && screen == 13) {
				unlocked = 0;
			}
			alignHorizontal(addTitleBox(box, unlocked, 0), box, box, 0, 0, 0, 128);
			distributeChildren(box, 5, 5, false);
			packChildren(box, 0, 0, 0, 0);
			alignHorizontal(box, contentId, contentId, 0, 0, 0, 128);
			// addTitleBox has just set starIndex to 0; the carousel opens on the stored star index
			// only when this screen's mode was the last one used.
			if (screen - 11 == gameScreen.lastScore) {
				starIndex = gameScreen.stars;
			}
			thirdRowId = addTextBlock(contentId, getString(82), 32, 0,
					screenW - 42);
			setScale(thirdRowId, 128, 0);
			alignHorizontal(thirdRowId, contentId, contentId, 0, 0, 0, 128);
			distributeChildren(contentId, -1, -1, false);
			secondRowId = addTextBlock(contentId,
					new StringBuffer().append(getString(81)).append(" 1")
							.toString(), 1, 1, -1);
			alignHorizontal(secondRowId, contentId, contentId, 0, 0, 0, 128);
			// The second row sits exactly over the first. The fourth and fifth rows take the third
			// row's y and the line below it, so startSpin can swap each pair in place.
			setPosition(secondRowId, getPosX(firstRowId), getPosY(firstRowId));
			fourthRowId = addTextBlock(contentId, new StringBuffer().append(
					getString(63)).append(" ").append(
					gameScreen.levelScores[0]).toString(), 1, 0, -1);
			alignHorizontal(fourthRowId, contentId, contentId, 0, 0, 0, 128);
			setPosition(fourthRowId, getPosX(fourthRowId), getPosY(thirdRowId));
			fifthRowId = addTextBlock(contentId, new StringBuffer().append(
					getString(64)).append(" ").append(gameScreen.totalScore())
					.toString(), 1, 0, -1);
			alignHorizontal(fifthRowId, contentId, contentId, 0, 0, 0, 128);
			setPosition(fifthRowId, getPosX(fifthRowId), getPosY(thirdRowId)
					+ getSmallFont().height);
			selectedIndex = screen - 11;
			startSpin(-1);
			break;
		}
		case 16: {
			addTitleRow(25);
			int message = addTextBlock(contentId, getString(26), 32, 0, screenW - 42);
			setScale(message, 128, 128);
			int buttons = addButtons(contentId, new int[] { 1, 2 }, false);
			setFocus(indexOfTag(2));
			alignHorizontal(message, contentId, contentId, 0, 0, 0, 128);
			alignHorizontal(buttons, contentId, contentId, 0, 0, 0, 128);
			distributeChildren(contentId, -1, -1, false);
			break;
		}
		case 17:
			placeRow(buildSettings(contentId), contentId);
			break;
		case 51: {
			addTitleRow(155);
			int message = addTextBlock(contentId, getString(156), 32, 0, screenW - 42);
			setScale(message, 128, 128);
			int buttons = addButtons(contentId, new int[] { 1, 2 }, false);
			setFocus(indexOfTag(2));
			alignHorizontal(message, contentId, contentId, 0, 0, 0, 128);
			alignHorizontal(buttons, contentId, contentId, 0, 0, 0, 128);
			distributeChildren(contentId, -1, -1, false);
			break;
		}
		case 52: {
			addTitleRow(155);
			int message = addTextBlock(contentId, getString(157), 32, 0, screenW - 42);
			setScale(message, 128, 128);
			int buttons = addButtons(contentId, new int[] { 35 }, false);
			setFocus(indexOfTag(2));
			alignHorizontal(message, contentId, contentId, 0, 0, 0, 128);
			alignHorizontal(buttons, contentId, contentId, 0, 0, 0, 128);
			distributeChildren(contentId, -1, -1, false);
			break;
		}
		case 53: {
			addTitleRow(155);
			int message = addTextBlock(contentId, getString(158), 32, 0, screenW - 42);
			setScale(message, 128, 128);
			int buttons = addButtons(contentId, new int[] { 35 }, false);
			setFocus(indexOfTag(2));
			alignHorizontal(message, contentId, contentId, 0, 0, 0, 128);
			alignHorizontal(buttons, contentId, contentId, 0, 0, 0, 128);
			distributeChildren(contentId, -1, -1, false);
			break;
		}
		default:
			break;
		}
		// Screen 3 has no left soft label.
		setSoftLabels(rootId, screen != 3, true);
	}

	/**
	 * Dialog screens are built over the game view, each as a stack of rows centred vertically.
	 * Band widgets (type 13) are added first so they paint underneath. They are moved and resized
	 * only after the rows are packed, because getAbsY and getHeight give final values only then.
	 */
	private void buildDialogScreen(int screen) {
		new StringBuffer().append("Create Screen ").append(screen).toString();
		int root = rootId;
		switch (screen) {
		case 20: {
			placeAt(addValueWidget(root, screenW, 24, 2766151), root);
			int box = createRootWidget(root, screenW, 0);
			int band = addIconRow(box, 1);
			int[] tags;
			// Game type 4 offers tag 38 in place of 41, and handleScreenKey answers 38 by ending
			// the game.
			if (gameScreen.screen.gameType == 4)
				tags = (new int[] { 3, 40, 27, 38 });
			else
				tags = (new int[] { 3, 40, 27, 41 });
			placeRow(addButtons(box, tags, true), box);
			updateHintsLabel();
			packChildren(box, 0, 3, 0, 3);
			placeRow(box, root);
			setPosition(band, 0, getAbsY(box));
			setSize(band, screenW, getHeight(box));
			break;
		}
		case 21:
		case 35: {
			placeAt(addValueWidget(root, screenW, 24, 2766151), root);
			int box = createRootWidget(root, screenW, 0);
			int band = addIconRow(box, 1);
			int info = createRootWidget(box, screenW, 0);
			int firstLine;
			int secondLine;
			if (screen == 21) {
				firstLine = addTextBlock(
						info,
						new StringBuffer().append(getString(62))
								.append(" ")
								.append(gameScreen.screen.score)
								.toString(), 1, 3, -1);
				secondLine = addTextBlock(
						info,
						new StringBuffer()
								.append(getString(63))
								.append(" ")
								.append(
										gameScreen.levelScores[gameScreen.screen.world])
								.toString(), 1, 3, -1);
			} else {
				// Maps worlds 7 and 6 onto the levelTimes entries of worlds 5 and 1.
				int world = gameScreen.screen.world;
				if (world == 7)
					world = 5;
				if (world == 6)
					world = 1;
				firstLine = addTextBlock(info, new StringBuffer().append(
						getString(66)).append(" ").append(
						GameScreen
								.formatTime((int) gameScreen.screen.elapsedTime))
						.toString(), 1, 3, -1);
				secondLine = addTextBlock(info,
						new StringBuffer().append(getString(67)).append(" ")
								.append(
										GameScreen
												.formatTime((int) gameScreen.levelTimes[world]))
								.toString(), 1, 3, -1);
			}
			distributeChildren(info, 2, 2, false);
			packChildren(info, 0, 0, 0, 0);
			alignHorizontal(firstLine, info, info, 0, 0, 0, 128);
			alignHorizontal(secondLine, info, info, 0, 0, 0, 128);
			alignHorizontal(info, box, box, 0, 0, 0, 128);
			placeRow(addButtons(box, new int[] { 60, 9 }, true), box);
			distributeChildren(box, 7, 7, false);
			packChildren(box, 0, 2, 0, 2);
			placeRow(box, root);
			setPosition(band, 0, getAbsY(box));
			setSize(band, screenW, getHeight(box));
			break;
		}
		case 22:
		case 25:
		case 27:
		case 28:
		case 29:
		case 30:
		case 31:
		case 32:
		case 33:
		case 34: {
			// Shared layout for text dialogs: a header (string 59 for screen 28, 58 otherwise), a
			// coloured strip with pendingText, and a body with titleStringId. A thin divider is
			// stretched over the body after packing, and an edge band extends 2 pixels above and
			// below the whole row.
			if (screen == 28) {
				buildHeader(root, 59);
			} else {
				buildHeader(root, 58);
			}
			int row = createRootWidget(root, screenW, 0);
			int rowEdge = addIconRow(row, 0);

			int inner = createRootWidget(row, screenW, 0);
			addValueWidget(inner, screenW, 30, 42231);
			packChildren(inner, 0, 0, 0, 0);
			placeRow(addTextBlock(inner, pendingText, 1, 3, -1), inner);

			int innerRow = createRootWidget(row, screenW, 0);
			int innerRow2 = createRootWidget(innerRow, screenW, 0);
			int textDiv = addValueWidget(innerRow2, screenW, 1, 25791);
			int boxRow = createRootWidget(innerRow, screenW, 0);
			int infoText = addTextBlock(boxRow, getString(titleStringId), 1, 3,
					screenW - 10);
			distributeChildren(boxRow, 3, 3, false);
			packChildren(boxRow, 0, 0, 0, 0);
			setScale(infoText, 128, 0);
			alignHorizontal(infoText, boxRow, boxRow, 0, 0, 0, 128);
			packChildren(innerRow, 0, 0, 0, 10);
			placeRow(boxRow, innerRow);
			packChildren(innerRow2, 0, 0, 0, 10);
			distributeChildren(row, 0, 0, false);
			packChildren(row, 0, 0, 0, 0);
			alignHorizontal(innerRow, row, row, 0, 0, 0, 128);
			setPosition(textDiv, 0, getAbsY(innerRow));
			setSize(textDiv, screenW, getHeight(innerRow));
			setPosition(rowEdge, 0, getAbsY(row) - 2);
			setSize(rowEdge, screenW, getHeight(row) + 4);
			packChildren(row, 0, 0, 0, 0);
			placeRow(row, root);
			break;
		}
		case 23: {
			buildHeader(root, 58);
			int row = createRootWidget(root, screenW, 0);
			int rowEdge = addIconRow(row, 0);

			int inner = createRootWidget(row, screenW, 0);
			addValueWidget(inner, screenW, 30, 42231);
			packChildren(inner, 0, 0, 0, 0);
			placeRow(addTextBlock(inner, getString(69), 1, 3, -1), inner);

			int innerRow = createRootWidget(row, screenW, 0);
			int innerRow2 = createRootWidget(innerRow, screenW, 0);
			int textDiv = addValueWidget(innerRow2, screenW, 1, 25791);
			int boxRow = createRootWidget(innerRow, screenW, 0);
			// Same layout as the text dialogs, with level art from sheet 10 plus the screen kind
			// above string 70.
			int levelArt = addImage(boxRow, 10 + gameScreen.screen.kind);
			int infoText = addTextBlock(boxRow, getString(70), 1, 3, screenW - 10);
			distributeChildren(boxRow, 3, 3, false);
			packChildren(boxRow, 0, 0, 0, 0);
			alignHorizontal(levelArt, boxRow, boxRow, 0, 0, 0, 128);
			setScale(infoText, 128, 0);
			alignHorizontal(infoText, boxRow, boxRow, 0, 0, 0, 128);
			packChildren(innerRow, 0, 0, 0, 10);
			placeRow(boxRow, innerRow);
			packChildren(innerRow2, 0, 0, 0, 10);
			distributeChildren(row, 0, 0, false);
			packChildren(row, 0, 0, 0, 0);
			alignHorizontal(innerRow, row, row, 0, 0, 0, 128);
			setPosition(textDiv, 0, getAbsY(innerRow));
			setSize(textDiv, screenW, getHeight(innerRow));
			setPosition(rowEdge, 0, getAbsY(row) - 2);
			setSize(rowEdge, screenW, getHeight(row) + 4);
			packChildren(row, 0, 0, 0, 0);
			placeRow(row, root);
			break;
		}
		case 24: {
			buildHeader(root, 58);
			int row = createRootWidget(root, screenW, 0);
			int rowEdge = addIconRow(row, 0);

			int inner = createRootWidget(row, screenW, 0);
			addValueWidget(inner, screenW, 30, 42231);
			packChildren(inner, 0, 0, 0, 0);
			placeRow(addTextBlock(inner, getString(73 + variant), 1, 3, -1),
					inner);

			int innerRow = createRootWidget(row, screenW, 0);
			int innerRow2 = createRootWidget(innerRow, screenW, 0);
			int textDiv = addValueWidget(innerRow2, screenW, 1, 25791);
			int boxRow = createRootWidget(innerRow, screenW, 0);
			// Builds the animated sprite widget for the current variant and titles it with strings
			// 73 + variant and 77 + variant.
			int miniArt = addSpriteWidget(boxRow, variant);
			int infoText = addTextBlock(boxRow, getString(77 + variant), 1, 3,
					screenW - 10);
			distributeChildren(boxRow, 3, 3, false);
			packChildren(boxRow, 0, 0, 0, 0);
			alignHorizontal(miniArt, boxRow, boxRow, 0, 0, 0, 128);
			setScale(infoText, 128, 0);
			alignHorizontal(infoText, boxRow, boxRow, 0, 0, 0, 128);
			packChildren(innerRow, 0, 0, 0, 10);
			placeRow(boxRow, innerRow);
			packChildren(innerRow2, 0, 0, 0, 10);
			distributeChildren(row, 0, 0, false);
			packChildren(row, 0, 0, 0, 0);
			alignHorizontal(innerRow, row, row, 0, 0, 0, 128);
			setPosition(textDiv, 0, getAbsY(innerRow));
			setSize(textDiv, screenW, getHeight(innerRow));
			setPosition(rowEdge, 0, getAbsY(row) - 2);
			setSize(rowEdge, screenW, getHeight(row) + 4);
			packChildren(row, 0, 0, 0, 0);
			placeRow(row, root);
			break;
		}
		case 26: {
			buildHeader(root, 58);
			int row = createRootWidget(root, screenW, 0);
			int rowEdge = addIconRow(row, 0);
			int inner = createRootWidget(row, screenW, 0);
			addValueWidget(inner, screenW, 30, 42231);
			packChildren(inner, 0, 0, 0, 0);
			placeRow(addTextBlock(inner, getString(87), 1, 3, -1), inner);
			int innerRow = createRootWidget(row, screenW, 0);
			int innerRow2 = createRootWidget(innerRow, screenW, 0);
			int textDiv = addValueWidget(innerRow2, screenW, 1, 25791);
			int boxRow = createRootWidget(innerRow, screenW, 0);
			int boxRow2 = createRootWidget(boxRow, 0, 0);
			// The three blinking parts of the score are laid out in one row. handleScreenKey
			// toggles them through these ids.
			blinkIdA = addImage(boxRow2, 189);
			blinkIdB = addTextBlock(boxRow2, "1500/", 1, 3, -1);
			blinkIdC = addTextBlock(boxRow2, "1500", 183, 6, -1);
			distributeChildren(boxRow2, 0, 0, true);
			packChildren(boxRow2, 0, 0, 0, 0);
			alignVertical(blinkIdA, -1, boxRow2, 0, 0, 1, -1);
			alignVertical(blinkIdB, -1, boxRow2, 0, 0, -1, -1);
			alignVertical(blinkIdC, -1, boxRow2, 0, 0, 1, -1);
			int infoText = addTextBlock(boxRow, getString(88), 1, 3, screenW - 10);
			distributeChildren(boxRow, 3, 3, false);
			packChildren(boxRow, 0, 0, 0, 0);
			alignHorizontal(boxRow2, boxRow, boxRow, 0, 0, 0, 128);
			setScale(infoText, 128, 0);
			alignHorizontal(infoText, boxRow, boxRow, 0, 0, 0, 128);
			packChildren(innerRow, 0, 0, 0, 10);
			placeRow(boxRow, innerRow);
			packChildren(innerRow2, 0, 0, 0, 10);
			distributeChildren(row, 0, 0, false);
			packChildren(row, 0, 0, 0, 0);
			alignHorizontal(innerRow, row, row, 0, 0, 0, 128);
			setPosition(textDiv, 0, getAbsY(innerRow));
			setSize(textDiv, screenW, getHeight(innerRow));
			setPosition(rowEdge, 0, getAbsY(row) - 2);
			setSize(rowEdge, screenW, getHeight(row) + 4);
			packChildren(row, 0, 0, 0, 0);
			placeRow(row, root);
			break;
		}
		default:
			break;
		}
		setSoftLabels(rootId, true, true);
	}

	/**
	 * A 24-pixel bar containing string 57, icon 193 and string textId side by side, each aligned
	 * the same way inside the row, placed with placeAt.
	 */
	private void buildHeader(int parent, int textId) {
		int box = createRootWidget(parent, screenW, 24);
		addValueWidget(box, screenW, 24, 2766151);
		packChildren(box, 0, 0, 0, 0);
		int row = createRootWidget(box, screenW, 24);
		int iconText = addTextBlock(row, getString(57), 1, 3, -1);
		int icon = addImage(row, 193);
		int label = addTextBlock(row, getString(textId), 1, 3, -1);
		distributeChildren(row, 3, 3, true);
		alignVertical(iconText, row, -1, 0, 2, 0, -1);
		alignVertical(icon, row, -1, 0, 2, 0, -1);
		alignVertical(label, row, -1, 0, 2, 0, -1);
		packChildren(row, 0, 0, 0, 0);
		placeRow(row, box);
		placeAt(box, parent);
	}

	/**
	 * Rebuilds the label for tag 27 as string 27 followed by string 31 when hints are on and
	 * string 32 when off.
	 */
	private void updateHintsLabel() {
		setLabel(indexOfTag(27), new StringBuffer().append(getString(27))
				.append(hintsOn ? getString(31) : getString(32)).toString());
	}

	public final void addTitleRow(int stringId) {
		int title = addTextBlock(rootId, getString(stringId), 1, 2, -1);
		alignVertical(title, rootId, -1, 0, 5, 0, -1);
		alignHorizontal(title, rootId, rootId, 0, 0, 0, 128);
	}

	/**
	 * The default height leaves room for the frame (30 top, 21 bottom) and 23 more pixels.
	 */
	private int addList(int parent, String[] items) {
		return addList(parent, items, screenH - 30 - 21 - 23);
	}

	private int addList(int parent, String[] items, int height) {
		return super.addPagedWidget(parent, screenW - 46, height, items,
				getMenuFont().height, 36, 32, 0, 35, 4, 2, 5, 2);
	}

	/**
	 * Aligns id against the parent on both axes, passing the same arguments to each.
	 */
	public final void placeRow(int id, int parent) {
		alignHorizontal(id, parent, parent, 0, 0, 0, 128);
		alignVertical(id, parent, parent, 0, 0, 0, 128);
	}

	/**
	 * Aligns id vertically against the parent's far side only, and horizontally against both
	 * sides.
	 */
	public final void placeAt(int id, int parent) {
		alignVertical(id, -1, parent, 0, 0, 0, -1);
		alignHorizontal(id, parent, parent, 0, 0, 0, 128);
	}

	/**
	 * Custom widget types 16 to 18 are handled here. For any other type the menu gets the first
	 * chance, then the base class.
	 */
	public final boolean dispatchEvent(int id, int eventId, int keyCode, Object param) {
		switch (getType(id)) {
		case 16:
			return handleArrowKey(id, eventId, keyCode);
		case 17:
			return handleSpriteWidget(id, eventId);
		case 18:
			return handleSpin(id, eventId, keyCode);
		default:
			if (menu != null && menu.handleWidget(id, eventId, keyCode, param))
				return true;
			if (super.dispatchEvent(id, eventId, keyCode, param))
				return true;
			return false;
		}
	}

	public final void paintItem(Graphics g, int widgetId) {
		switch (getType(widgetId)) {
		case 13:
			paintBand(g, widgetId);
			break;

		case 16:
			paintScrollList(g, widgetId);
			break;

		case 17:
			paintSpriteWidget(g, widgetId);
			break;

		case 18:
			paintSpin(g, widgetId);
			break;

		default:
			super.paintItem(g, widgetId);
			break;
		}
		// Runs after every widget, so the menu can draw over any of them.
		if (menu != null) {
			menu.paintWidget(g, widgetId);
		}
	}

	/**
	 * Formats entry 4 of string table 30 with the MIDlet version and build properties. It wraps
	 * the text to screenW - 54 and resets the scroller, so the text starts just below the widget's
	 * bottom edge at the slowest speed.
	 */
	private int buildSettings(int parent) {
		int height = screenH - 30 - 21;
		int width = screenW - 46;
		String version = RollIt.instance.getAppProperty("MIDlet-Version");
		String build = RollIt.instance.getAppProperty("Reaxion-Build");
		String text = gameScreen.getStrings(30).getFormatted(4,
				new String[] { version, build });
		String lines[] = getMenuFont().wrapText(text, screenW - 54);
		scrollPos = height;
		scrollIndex = 0;
		scrollSpeed = 2;
		scrollForward = false;
		return addWidget(16, parent, width, height, 15, lines);
	}

	/**
	 * Pressing a key other than FIRE or the right soft key (event 0) sets the scroller to speed
	 * up, and releasing it (event 1) to slow down. Those cases and every event 3 return true.
	 */
	private boolean handleArrowKey(int id, int eventId, int keyCode) {
		boolean flag = false;
		if (eventId == 0) {
			int action = gameScreen.getGameAction(keyCode);
			if (action != Canvas.FIRE && keyCode != GameCanvas.KEY_SOFT_RIGHT) {
				flag = true;
				scrollForward = true;
			}
		} else if (eventId == 1) {
			int action = gameScreen.getGameAction(keyCode);
			if (action != Canvas.FIRE && keyCode != GameCanvas.KEY_SOFT_RIGHT) {
				flag = true;
				scrollForward = false;
			}
		} else if (eventId == 3) {
			flag = true;
		}
		return flag;
	}

	/**
	 * Each paint moves speed 2 toward 10 or toward 2 and shifts the text up by that speed. When a
	 * line has fully left the top, the index moves on, and after the last line the text restarts
	 * from the bottom. With line height 12 and speed 2, a line scrolls off every 6 paints. The
	 * caller's clip is saved and restored.
	 */
	private void paintScrollList(Graphics g, int id) {
		String lines[] = (String[]) getData(id);
		int lineH = getMenuFont().height;
		if (scrollForward && scrollSpeed < 10) {
			scrollSpeed += 2;
		} else if (!scrollForward && scrollSpeed > 2) {
			scrollSpeed -= 2;
		}
		if (scrollSpeed < 2) {
			scrollSpeed = 2;
		}
		scrollPos -= scrollSpeed;
		if (scrollPos <= -lineH) {
			scrollPos += lineH;
			scrollIndex++;
			if (scrollIndex >= lines.length) {
				scrollIndex = 0;
				scrollPos = getHeight(id);
			}
		}
		int y = scrollPos + getPosY(id);
		int bottom = getPosY(id) + getHeight(id);
		int line = scrollIndex;
		int x = getPosX(id) + getWidth(id) / 2;
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		g.clipRect(getAbsX(id), getAbsY(id), getWidth(id), getHeight(id));
		for (; y < bottom; y += lineH) {
			getMenuFont().drawString(g, lines[line], x, y, 17);
			line++;
			if (line >= lines.length) {
				break;
			}
		}
		g.setClip(clipX, clipY, clipW, clipH);
	}

	/**
	 * The carousel's widget data is the highest unlocked level, and the carousel is reset to level
	 * 0 and idle.
	 */
	private int addTitleBox(int parent, int unlocked, int index) {
		int id = addWidget(18, parent, screenW - 42, 80, 15, new Integer(unlocked));
		starIndex = index;
		spinFrame = 0;
		spinDirection = -1;
		return id;
	}

	/**
	 * Screen 13 shows its own art for levels 1 and 5 (sheets 16 and 17); every other case uses
	 * sheet 10 plus level.
	 */
	private SpriteSheet levelSprite(int level) {
		if (cursor == 13 && level == 1)
			return getSheet(16);
		if (cursor == 13 && level == 5)
			return getSheet(17);
		else
			return getSheet(10 + level);
	}

	/**
	 * When idle, sheet 48 is drawn behind the current level. A spin plays three paints of sheet 49
	 * cells at source x 0, 80 and 160, then returns to idle. Arrows from sheet 47 sit 50 pixels
	 * either side and are pushed outward by 12, 6 and 2 on the side moved toward. Neighbour levels
	 * sit 120 pixels out, and locked levels use sheet 18.
	 */
	private void paintSpin(Graphics g, int id) {
		int i = getPosX(id) + (getWidth(id) >> 1);
		int j = getPosY(id) + (getHeight(id) >> 1);
		g.setClip(getPosX(id), getPosY(id), getWidth(id), getHeight(id));
		int leftShift = 0;
		int rightShift = 0;
		int shift = 0;
		int unlocked = ((Integer) getData(id)).intValue();
		SpriteSheet current;
		if (starIndex <= unlocked)
			current = levelSprite(starIndex);
		else
			current = getSheet(18);
		if (spinDirection == -1) {
			SpriteSheet back = getSheet(48);
			back.drawFrameAnchored(g, i, j, 3);
			current.drawFrameAnchored(g, i, j, 3);
		} else {
			int transform = 0;
			int dir = 1;
			int anchor = 4;
			if (spinDirection == 1) {
				transform = 1;
				dir = -1;
				anchor = 8;
			}
			if (spinFrame == 0) {
				SpriteSheet spin = getSheet(49);
				spin.drawClippedAnchored(g, i, j, spinFrame * 80, 0, 80, 80,
						3);
				SpriteSheet trail = getSheet(50);
				trail.setTransform(transform);
				trail.drawFrameAnchored(g, i + dir * 8, j, anchor | 2);
				SpriteSheet arrow = getSheet(51);
				arrow.setTransform(transform);
				arrow.drawFrameAnchored(g, i + dir * 25, j, anchor | 2);
				shift = 12;
			} else if (spinFrame == 1) {
				current.drawFrameAnchored(g, i, j, 3);
				shift = 6;
				SpriteSheet spin = getSheet(49);
				spin.drawClippedAnchored(g, i, j, spinFrame * 80, 0, 80, 80,
						3);
				SpriteSheet arrow = getSheet(51);
				arrow.setTransform(transform);
				arrow.drawFrameAnchored(g, i + dir * 3, j, anchor | 2);
			} else if (spinFrame == 2) {
				current.drawFrameAnchored(g, i, j, 3);
				SpriteSheet spin = getSheet(49);
				spin.drawClippedAnchored(g, i, j, spinFrame * 80, 0, 80, 80,
						3);
				shift = 2;
			}
			if (spinDirection == 1) {
				rightShift = shift;
			} else {
				leftShift = shift;
			}
			spinFrame++;
			if (spinFrame > 2) {
				spinFrame = 0;
				spinDirection = -1;
			}
		}
		SpriteSheet sheet = getSheet(47);
		// The arrow and the neighbour on each side are drawn only when a level exists there,
		// within 0 to 5.
		if (starIndex > 0) {
			sheet.setTransform(1);
			sheet.drawFrameAnchored(g, i - 50 - leftShift, j, 10);
			SpriteSheet previous;
			if (starIndex - 1 <= unlocked)
				previous = levelSprite(starIndex - 1);
			else
				previous = getSheet(18);
			previous.drawFrameAnchored(g, i - 120, j, 3);
		}
		if (starIndex < 5) {
			sheet.setTransform(0);
			sheet.drawFrameAnchored(g, i + 50 + rightShift, j, 6);
			SpriteSheet next;
			if (starIndex + 1 <= unlocked)
				next = levelSprite(starIndex + 1);
			else
				next = getSheet(18);
			next.drawFrameAnchored(g, i + 120, j, 3);
		}
		g.setClip(0, 0, screenW, screenH);
	}

	/**
	 * FIRE on an unlocked level passes it to handleMenuKey as event 20 with key = starIndex and
	 * returns false. Screen 13 also allows level 0 when lives are negative. The four directions
	 * step within 0 to 5, start a spin and return true.
	 */
	private boolean handleSpin(int id, int eventId, int keyCode) {
		if (eventId == 0) {
			int action = gameScreen.getGameAction(keyCode);
			if (action == Canvas.FIRE
					&& (starIndex <= gameScreen.lives || (gameScreen.lives < 0
							&& starIndex == 0 && cursor == 13))) {
				handleMenuKey(cursor, 20, starIndex);
				return false;
			} else if ((action == Canvas.LEFT || action == Canvas.UP) && starIndex > 0) {
				starIndex--;
				startSpin(0);
				return true;
			} else if ((action == Canvas.RIGHT || action == Canvas.DOWN) && starIndex < 5) {
				starIndex++;
				startSpin(1);
				return true;
			}
		}
		return false;
	}

	/**
	 * An unlocked level shows "string 81 n" (starIndex 2 gives " 3") with its best time on screen
	 * 13 (string 68 when none is stored), its stars on screen 14, or its score and the total
	 * otherwise. A locked level shows the overlaid second row and string 82.
	 */
	private void startSpin(int direction) {
		spinDirection = direction;
		spinFrame = 0;
		int i = starIndex;
		if (isUnlocked(i)) {
			setLabel(firstRowId, new StringBuffer().append(getString(81))
					.append(" ").append(i + 1).toString());
			setVisible(firstRowId, true);
			setVisible(secondRowId, false);
			setVisible(thirdRowId, false);
			if (cursor == 13) {
				if (gameScreen.levelTimes[i] == 0L)
					setTextBlock(fourthRowId, new StringBuffer().append(getString(67))
							.append(" ").append(getString(68)).toString());
				else
					setTextBlock(fourthRowId, new StringBuffer().append(getString(67))
							.append(" ").append(
									GameScreen
											.formatTime((int) gameScreen.levelTimes[i]))
							.toString());
				setVisible(fifthRowId, false);
			} else if (cursor == 14) {
				setTextBlock(fourthRowId, new StringBuffer().append(getString(65))
						.append(" ").append(gameScreen.levelStars[i])
						.toString());
				setVisible(fifthRowId, false);
			} else {
				setTextBlock(fourthRowId, new StringBuffer().append(getString(63))
						.append(" ").append(gameScreen.levelScores[i])
						.toString());
				setVisible(fifthRowId, true);
				alignHorizontal(fifthRowId, contentId, contentId, 0, 0, 0, 128);
			}
			setVisible(fourthRowId, true);
			alignHorizontal(fourthRowId, contentId, contentId, 0, 0, 0, 128);
			return;
		}
		setLabel(secondRowId, new StringBuffer().append(getString(81))
				.append(" ").append(i + 1).toString());
		setVisible(secondRowId, true);
		setVisible(firstRowId, false);
		setVisible(thirdRowId, true);
		setVisible(fourthRowId, false);
		setVisible(fifthRowId, false);
	}

	/**
	 * Uses the same rule as handleSpin's FIRE test: up to gameScreen.lives, plus level 0 on screen
	 * 13.
	 */
	private boolean isUnlocked(int idx) {
		if (idx > gameScreen.lives && (cursor != 13 || idx != 0)) {
			return false;
		} else {
			return true;
		}
	}

	private int currentSize() {
		switch (variant) {
		case 0:
			return sizes0[patternIndex];
		case 1:
			return sizes1[patternIndex];
		case 2:
			return sizes2[patternIndex];
		case 3:
			return sizes3[patternIndex];
		default:
			return 0;
		}
	}

	private int[][][][] currentPatterns() {
		switch (variant) {
		case 0:
			return patterns0;
		case 1:
			return patterns1;
		case 2:
			return patterns2;
		case 3:
			return patterns3;
		default:
			return null;
		}
	}

	/**
	 * Builds seven sprites from spriteImages and spriteFrames, so both arrays need at least 7
	 * entries. It starts at pattern 0 and sizes the widget to sheet 19.
	 */
	private int addSpriteWidget(int parent, int variantId) {
		sprites = new Sprite[7];
		for (int i = 0; i < 7; i++) {
			sprites[i] = new Sprite(spriteImages[i], spriteFrames[i]);
		}
		patternIndex = 0;
		resetPattern();
		SpriteSheet div = getSheet(19);
		return addWidget(17, parent, div.frameWidth, div.frameHeight, 11,
				new Integer(variantId));
	}

	/**
	 * Playback advances once per paint. Junctions are drawn with the origin moved to the widget
	 * centre, so their coordinates are relative to it; the translation is undone afterwards.
	 */
	private void paintSpriteWidget(Graphics g, int id) {
		advancePattern();
		SpriteSheet sheet = getSheet(19);
		int x = getPosX(id) + (getWidth(id) >> 1);
		int y = getPosY(id) + (getHeight(id) >> 1);
		sheet.drawFrameAnchored(g, x, y, 3);
		g.translate(x, y);
		for (int i = 0; i < junctions.length; i++) {
			junctions[i].paintSprite(g);
		}
		g.translate(-x, -y);
	}

	/**
	 * Makes a fresh set of junctions for the pattern, all in state 2, then applies its first step.
	 */
	private void resetPattern() {
		stepIndex = 0;
		patternStartTime = gameScreen.elapsedMillis;
		int count = currentSize();
		junctions = new Junction[count];
		for (int i = 0; i < count; i++) {
			junctions[i] = new Junction(gameScreen.screen);
			junctions[i].state = 2;
		}
		applyPattern();
	}

	/**
	 * Each entry of a step is an op code followed by a junction index and arguments. 0 attaches to
	 * a sprite with a kind and slot, and kind 4 sets rank 3. 1 reattaches, 2 and 3 switch
	 * animation and state, 4 lowers the rank, 5 moves to a new slot, and 6 restarts the step
	 * timer.
	 */
	private void applyPattern() {
		int[][] steps = currentPatterns()[patternIndex][stepIndex];
		for (int i = 0; i < steps.length; i++) {
			switch (steps[i][0]) {
			case 0:
				int j1 = steps[i][1];
				int kind = steps[i][2];
				int slot = steps[i][3];
				int spriteIndex = steps[i][4];
				junctions[j1].attachTo(sprites[spriteIndex], kind, slot);
				junctions[j1].state = 0;
				junctions[j1].setAnim(3, -1);
				if (kind == 4)
					junctions[j1].rank = 3;
				break;
			case 1:
				int k1 = steps[i][1];
				int k2 = steps[i][2];
				junctions[k1].attachTo(sprites[k2]);
				break;
			case 2:
				int l1 = steps[i][1];
				junctions[l1].setAnim(5, 0);
				junctions[l1].state = 1;
				break;
			case 3:
				int i2 = steps[i][1];
				junctions[i2].setAnim(4, -1);
				junctions[i2].state = 2;
				break;
			case 4:
				int i1 = steps[i][1];
				junctions[i1].rank--;
				junctions[i1].setAnim(7, 0);
				break;
			case 5:
				int j3 = steps[i][1];
				junctions[j3].slot = steps[i][2];
				junctions[j3].setAnim(8, 0);
				break;
			case 6:
				patternStartTime = gameScreen.elapsedMillis;
				break;
			default:
				break;
			}
		}
	}

	/**
	 * A step is still running while any junction it names is moving. An op 6 entry instead waits
	 * 250 ms from its start, and its result replaces whatever earlier entries of the same step
	 * reported. After the last step of the last pattern, playback wraps to pattern 0.
	 */
	private void advancePattern() {
		boolean flag = false;
		int[][] steps = currentPatterns()[patternIndex][stepIndex];
		for (int i = 0; i < steps.length; i++) {
			switch (steps[i][0]) {
			case 0:
				int j = steps[i][1];
				flag |= junctions[j].isMoving(true);
				break;
			case 1:
				int k = steps[i][1];
				flag |= junctions[k].isMoving(true);
				break;
			case 2:
				int l = steps[i][1];
				flag |= junctions[l].isMoving(true);
				break;
			case 3:
				int i1 = steps[i][1];
				flag |= junctions[i1].isMoving(true);
				break;
			case 4:
				int j1 = steps[i][1];
				flag |= junctions[j1].isMoving(true);
				break;
			case 5:
				int k1 = steps[i][1];
				flag |= junctions[k1].isMoving(true);
				break;
			case 6:
				flag = gameScreen.elapsedMillis - patternStartTime <= 250L;
				break;
			default:
				break;
			}
		}
		// when every step of the current frame is done, move on to the next one
		if (!flag) {
			if (stepIndex < currentPatterns()[patternIndex].length - 1) {
				stepIndex++;
				applyPattern();
			} else {
				if (patternIndex < currentPatterns().length - 1) {
					patternIndex++;
				} else {
					patternIndex = 0;
				}
				resetPattern();
			}
		}
	}

	private boolean handleSpriteWidget(int widgetId, int type) {
		return false;
	}

	public final int addWidget(int type, int parent, int width, int height,
			int flags, Object data) {
		return super.addWidget(type, parent, width, height, flags, data);
	}

	/**
	 * Goes straight to the base class, bypassing the custom widget handling in dispatchEvent.
	 */
	public final boolean processEvent(int id, int eventId, int keyCode, Object param) {
		return super.dispatchEvent(id, eventId, keyCode, param);
	}

	/**
	 * In mode 0, arg 0 opens the main menu and arg 6 opens screen 12; any other arg only changes
	 * the mode.
	 */
	public final void setMode(int idx, int arg) {
		mode = idx;
		if (idx == 0) {
			if (arg == 0) {
				gotoScreen(0);
			} else if (arg == 6) {
				gotoScreen(12);
			}
		}
	}

	public final int addButtons(int parent, int[] tags, boolean centered) {
		return addButtons(parent, tags, null, centered);
	}

	/**
	 * Adds one label per tag until the array ends or a -1 is reached. selectable, when given, is
	 * read in parallel with tags. Spacing is -10, tightened to -17 on the main menu below 250
	 * pixels of height and to -13 below 270.
	 */
	public final int addButtons(int parent, int[] tags, boolean[] selectable, boolean centered) {
		int box = createRootWidget(parent, getWidth(parent), getHeight(parent));
		for (int j = 0; j < tags.length && tags[j] != -1; j++) {
			int label;
			if (centered) {
				label = addCenteredLabel(box, tags[j], getString(tags[j]));
			} else {
				label = addTextLine(box, tags[j], getString(tags[j]));
			}
			if (selectable != null)
				setSelectable(label, selectable[j]);
		}
		// tighter spacing on short screens
		int spacing = -10;
		if (cursor == 0) {
			if (GameCanvas.screenHeight < 250) {
				spacing -= 7;
			} else if (GameCanvas.screenHeight < 270) {
				spacing -= 3;
			}
		}
		distributeChildren(box, spacing, spacing, false);
		packChildren(box, 0, 0, 0, 0);
		return box;
	}

	/**
	 * The width is screenW - 42 + 4 inside the framed menus and screenW + 4 on screens 7 and 1, so
	 * 202 for a 240-pixel screen.
	 */
	public final int addTextLine(int parent, int tag, String text) {
		return super.addLabel(parent, tag, screenW
				- (cursor != 7 && cursor != 1 ? 42 : 0) + 4, text, bodyStyle,
				titleStyle, captionStyle);
	}

	private int addCenteredLabel(int parent, int tag, String text) {
		return super.addLabel(parent, tag, screenW, text, noticeStyle, panelStyle,
				dialogStyle);
	}

	/**
	 * Selection boxes use frame 0 for focus, 1 for the previous focus and 2 for the highlight.
	 * Drawing the focused label also records it in focusedWidget for the trail.
	 */
	public final void paintLabel(Graphics g, int id) {
		if (!isDialogScreen(cursor)) {
			int i = getAbsX(id);
			int j = getAbsY(id);
			int k = getWidth(id);
			if (id == focusIndex) {
				focusedWidget = id;
				drawSelectionBox(g, i, j, k, 0);
			} else if (previousWidget == id) {
				drawSelectionBox(g, i, j, k, 1);
			} else if (highlightWidget == id) {
				drawSelectionBox(g, i, j, k, 2);
			}
			if (cursor != 10 || gameScreen.lives >= 0
					|| (indexOfTagSafe(id) != 15 && indexOfTagSafe(id) != 17)) {
				super.paintLabel(g, id);
				return;
			}
			// locked entries are drawn with the caption style
			int slot;
			if (id == focusIndex)
				slot = 1;
			else
				slot = 2;
			Object payload[] = (Object[]) getData(id);
			payload[slot] = new Integer(captionStyle);
			super.paintLabel(g, id);
			payload[slot] = new Integer(bodyStyle);
		} else {
			super.paintLabel(g, id);
		}
	}

	/**
	 * Draws 2-pixel end caps from column frame * 2 of sheet 7 around a middle tiled from the
	 * 11-pixel column frame * 11 of sheet 6.
	 */
	private void drawSelectionBox(Graphics g, int x, int y, int width, int frame) {
		SpriteSheet sheet = getSheet(6);
		SpriteSheet edge = getSheet(7);
		edge.drawClippedAnchored(g, x, y, frame * 2, 0, 2, edge.frameHeight, 20);
		x += 2;
		sheet.drawTiledRegion(g, x, y, width - 4, sheet.frameHeight, frame * 11, 0, 11,
				sheet.frameHeight);
		edge.drawClippedAnchored(g, x + (width - 4), y, frame * 2, 0, 2,
				edge.frameHeight, 20);
	}

	public final int addIconRow(int parent, int height) {
		return addWidget(13, parent, screenW, height, 11, null);
	}

	/**
	 * Fills the band and draws two lines, 1 pixel inside its top edge and 2 pixels inside its
	 * bottom edge.
	 */
	private void paintBand(Graphics g, int id) {
		int y = getPosY(id);
		int h = getHeight(id);
		g.setColor(2766151);
		g.fillRect(0, y, screenW, h);
		g.setColor(16777215);
		g.drawLine(0, y + 1, screenW, y + 1);
		g.drawLine(0, (y + h) - 2, screenW, (y + h) - 2);
	}

	/**
	 * Dialogs other than 20, 21 and 35 get icon 192 on the right and no left icon; other screens
	 * get icons 3 and 4. The right text is string 9 on screens 0, 7, 8 and 9, string 38 on dialogs
	 * and string 36 otherwise. Screen 1 reads it from table -1.
	 */
	public final void setSoftLabels(int parent, boolean showLeft, boolean showRight) {
		if (showLeft) {
			if (!isDialogScreen(cursor) || cursor == 20 || cursor == 21
					|| cursor == 35) {
				int icon = addImage(parent, 3);
				alignVertical(icon, -1, parent, 0, 0, 1, -1);
				alignHorizontal(icon, parent, -1, 0, 1, 0, -1);
			}
			gameScreen.setLeftSoftLabel(getString(35));
		} else {
			gameScreen.setLeftSoftLabel(null);
		}
		if (showRight) {
			if (isDialogScreen(cursor) && cursor != 20 && cursor != 21
					&& cursor != 35) {
				int icon = addImage(parent, 192);
				alignVertical(icon, -1, parent, 0, 0, 2, -1);
				alignHorizontal(icon, -1, parent, 0, 0, 2, -1);
			} else {
				int icon = addImage(parent, 4);
				alignVertical(icon, -1, parent, 0, 0, 1, -1);
				alignHorizontal(icon, -1, parent, 0, 0, 1, -1);
			}
			int textId = 36;
			switch (cursor) {
			case 0:
			case 7:
			case 8:
			case 9:
				textId = 9;
				break;
			case 20:
				textId = 38;
				break;
			default:
				if (isDialogScreen(cursor)) {
					textId = 38;
				}

			}
			if (cursor != 1) {
				gameScreen.setRightSoftLabel(getString(textId));
			} else {
				gameScreen.setRightSoftLabel(gameScreen.getStrings(-1)
								.getString(textId));
			}
		} else {
			gameScreen.setRightSoftLabel(null);
		}
	}

	private SpriteSheet getSheet(int imgId) {
		return gameScreen.getSpriteSheet(imgId);
	}

	/**
	 * The table is chosen from GameScreen.getMenuState() on every call, so strings follow the
	 * state at call time.
	 */
	private String getString(int textId) {
		return gameScreen.getStrings(GameScreen.getMenuState())
				.getString(textId);
	}

	private BitmapFont getSmallFont() {
		return gameScreen.getFont(1);
	}

	private BitmapFont getMenuFont() {
		return gameScreen.getFont(32);
	}
}
