/*
 * Runs the game's menu front end on a 128x128 Nokia canvas. A worker thread started by start()
 * moves through the main menu, its submenus, high score entry, help pages, credits and an exit
 * confirmation, then leaves a result code in state for getState(). Key events on the UI thread
 * only set or clear volatile flags, and each screen loop polls and clears them once per frame of
 * about 125 ms. Screen loops draw through Gfx inside screenLock, while paint hands the device
 * Graphics to Gfx and advances frameCounter, which drives blinking and cheat timing. initialize
 * must run before start, because it sets the display, high score table, images and music.
 */
package unnamed;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import net.norvalix.boulderdash.BoulderDashMIDlet;

public final class BoulderDashCanvas extends FullCanvas implements Activity, Runnable {
	/**
	 * Cleared by stop() from another thread and polled by every screen loop, so it is volatile;
	 * once it is false each loop exits and run finishes.
	 */
	private volatile boolean running;
	private MIDlet midlet;

	private Display display;

	private Image upArrow;
	private Image downArrow;
	private Image leftArrow;
	private Image rightArrow;

	/**
	 * Holds menu values while run loops, and the packed result once running is cleared; it starts
	 * at 6, the same value the confirmed exit leaves.
	 */
	private int state = 6;
	
	private static final Texts strings = Texts.getInstance();
	
	/**
	 * Item values 0..6 are the cases switched on in run; buildMainMenu replaces index 1 with a
	 * copy whose enabled flag follows hasSavedGame.
	 */
	private final MenuItem[] mainMenu = {
		new MenuItem(this,  0, strings.getString(8)),
		new MenuItem(this,  1, strings.getString(9)),
		new MenuItem(this,  2, strings.getString(10)),
		new MenuItem(this,  3, strings.getString(11)),
		new MenuItem(this,  4, strings.getString(4)),
		new MenuItem(this,  5, strings.getString(12)),
		new MenuItem(this,  6, strings.getString(6)),
	};

	/**
	 * The -1 value on the last entry is the cancel signal: run leaves this submenu when runMenu
	 * returns it, and Back returns it because Back picks the last entry.
	 */
	private final MenuItem[] gameMenu = {
			new MenuItem(this,  0, strings.getString(16)),
			new MenuItem(this,  1, strings.getString(15)),
			new MenuItem(this, -1, strings.getString(19)),
	};

	/**
	 * Shown through runToggleMenu, whose checked array has one slot per entry here; entry 0
	 * mirrors settings.musicOn.
	 */
	private final MenuItem[] infoMenu = {
			new MenuItem(this,  0, strings.getString(24)),
			new MenuItem(this, -1, strings.getString(19)),
	};

	private final MenuItem[] settingsMenu = {
		new MenuItem(this,  0, strings.getString(13)),
		new MenuItem(this,  1, strings.getString(14)),
		new MenuItem(this,  2, strings.getString(15)),
		new MenuItem(this, -1, strings.getString(19)),
	};

	/**
	 * An entry may be null; showCredits leaves an empty row for it and uses it to pick the colour
	 * of the line after it.
	 */
	private final String[] creditLines = {
			strings.getString(28), strings.getString(29), strings.getString(30), strings.getString(31),
			strings.getString(32), strings.getString(33), strings.getString(34), strings.getString(35),
			strings.getString(36), strings.getString(37), strings.getString(38), strings.getString(39),
			strings.getString(40), strings.getString(41), strings.getString(42), strings.getString(43),
			strings.getString(44), strings.getString(45), strings.getString(46), strings.getString(47),
			strings.getString(48), strings.getString(49), strings.getString(50), strings.getString(51),
			strings.getString(52), strings.getString(53), strings.getString(54), strings.getString(55),
			strings.getString(56), strings.getString(57), strings.getString(58),
	}; 
	
	/**
	 * Written on the UI thread by setKeyState and read and cleared on the menu thread, hence
	 * volatile; keyReleased clears all of them at once.
	 */
	private volatile boolean upPressed;
	private volatile boolean downPressed;
	private volatile boolean leftPressed;
	private volatile boolean rightPressed;
	private volatile boolean selectPressed;
	private volatile boolean gameAPressed;
	private volatile boolean backPressed;
	private volatile boolean key0Pressed;
	private volatile boolean key1Pressed;
	private volatile boolean key2Pressed;
	private volatile boolean key3Pressed;
	private volatile boolean key4Pressed;
	private volatile boolean key5Pressed;
	private volatile boolean key6Pressed;
	private volatile boolean key7Pressed;
	private volatile boolean key8Pressed;
	private volatile boolean key9Pressed;
	private volatile boolean keyStarPressed;
	private volatile boolean keyHashPressed;
	
	/**
	 * Sliding window of the last eight key codes, newest at index 7, compared against cheatCode.
	 */
	private int[] keyHistory = new int[8];

	/**
	 * A positive value here when run starts is offered to high score entry; run resets it to -1
	 * afterwards.
	 */
	public static int pendingScore = -1;
	
	/**
	 * Eleven slots: 0..9 form the table sorted highest first, and slot 10 holds a candidate until
	 * sortHighScores moves it into its rank.
	 */
	private String[] highScoreNames;
	private int[] highScores;
	
	private Storage settings = Storage.getInstance();
	
	/**
	 * Once true, paint draws the exit message; run sets it just before its final repaint.
	 */
	private boolean exiting;
	
	/**
	 * Incremented by each paint; blink phases index blinkPattern with it, and runMenu tests the
	 * cheat only when its low three bits are zero, on every eighth painted frame.
	 */
	private int frameCounter = 0;

	/**
	 * Serialises paint against the drawing blocks of the screen loops, which all go through the
	 * shared Gfx state.
	 */
	private static final Object screenLock = new Object();

	private Sound music;
	
	/**
	 * Table defaults of eight spaces and score 0 are set for slots 0..9 before
	 * settings.loadHiscores fills the arrays; slot 10 is left for a later candidate.
	 */
	public void initialize(final MIDlet app) {
		midlet = app;
		display = Display.getDisplay(midlet);
		
		exiting = false;
		
		highScoreNames = new String[11];
		highScores = new int[11];
		
		for (int i = 0; i < 10; ++i) {
			highScoreNames[i] = padString(" ", 8);
			highScores[i] = 0;
		}
		
		settings.load();
		settings.loadHiscores(highScoreNames, highScores);
		
		loadImages();		
		loadSound("/music/music.ott");
	}
	
	/**
	 * A failure is only printed and leaves the arrow fields null. drawArrows draws all four, so
	 * the menus need these loaded; credits and help null them to free memory and call this again
	 * afterwards.
	 */
	private void loadImages() {
		try {
			upArrow = Image.createImage("/images/up.png");
			downArrow = Image.createImage("/images/down.png");
			leftArrow = Image.createImage("/images/left.png");
			rightArrow = Image.createImage("/images/right.png");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * Starts the menu thread that executes run(); stop only clears running, so the thread ends at
     * its next loop check.
     */
    public void start() {
    	new Thread(this).start();
    }

    public void stop() {
    	running = false;
    }
    
	/**
	 * Called on entry to and exit from each screen so a key pressed in one screen does not act in
	 * the next.
	 */
	private void clearKeys() {
		backPressed = false;
		gameAPressed = false;
		selectPressed = false;
		rightPressed = false;
		leftPressed = false;
		downPressed = false;
		upPressed = false;
		key9Pressed = false;
		key8Pressed = false;
		key7Pressed = false;
		key6Pressed = false;
		key5Pressed = false;
		key4Pressed = false;
		key3Pressed = false;
		key2Pressed = false;
		key1Pressed = false;
		key0Pressed = false;
		keyHashPressed = false;
		keyStarPressed = false;
	}
    
    /**
     * Draws no menu content itself: it passes the Graphics to Gfx, shows the exit message once run
     * has finished, sets the backlight and counts the frame.
     */
    public void paint(final Graphics graphics) {
    	synchronized (screenLock) {
    		Gfx.setGraphics(graphics);

    		if (exiting) {
    			Gfx.drawMessage(strings.getString(20), null);
    		}

    		Gfx.setBacklight();
    		
    		++frameCounter;
    	}
    	
    }
    
    /**
     * repaint followed by serviceRepaints holds the menu thread until paint has run, so each loop
     * pass becomes one shown frame.
     */
    private void flush() {
    	this.repaint();
    	this.serviceRepaints();
    }

	/**
	 * Every code enters the history first. A 5 arriving right after 7, 6, 2 does not set its flag,
	 * so typing the cheat cannot confirm the highlighted menu item.
	 */
	public void keyPressed(final int keyCode) {
		pushKey(keyCode);
			
		// swallow the 5 that is part of the cheat sequence
		if (KEY_NUM5 == keyCode) {
			// cheatCode.length equals keyHistory.length (8), so i-2, i-3 and i-4 address the three
			// codes just before the new one at index 7.
			int i = cheatCode.length;
			if (keyHistory[i-2] == cheatCode[2] &&
				keyHistory[i-3] == cheatCode[1] &&
				keyHistory[i-4] == cheatCode[0]) {
				return;
			}
		}
		
		setKeyState(keyCode, true);
	}

	public void keyRepeated(final int keyCode) {
		setKeyState(keyCode, true);
	}
	
	/**
	 * Any release clears every flag, not only the released key, so lifting one of two held keys
	 * ends both.
	 */
	public void keyReleased(final int keyCode) {
		clearKeys();
	}

    /**
     * Number, star and pound keys map through the Canvas constants, the listed negative device
     * codes map directly, and any other code falls back to getGameAction.
     */
    private void setKeyState(final int keyCode, final boolean keyState) {
    	
    	switch (keyCode) {
		case KEY_NUM0:
			key0Pressed = keyState;
			break;
		case KEY_NUM1:
			key1Pressed = keyState;
			break;
		case KEY_NUM2:
			key2Pressed = keyState;
			break;
		case KEY_NUM3:
			key3Pressed = keyState;
			break;
		case KEY_NUM4:
			key4Pressed = keyState;
			break;
		case KEY_NUM5:
			key5Pressed = keyState;
			break;
		case KEY_NUM6:
			key6Pressed = keyState;
			break;
		case KEY_NUM7:
			key7Pressed = keyState;
			break;
		case KEY_NUM8:
			key8Pressed = keyState;
			break;
		case KEY_NUM9:
			key9Pressed = keyState;
			break;
		case KEY_STAR:
			keyStarPressed = keyState;
			break;
		case KEY_POUND:
			keyHashPressed = keyState;
			break;
		case -11:
		case -7:
			backPressed = keyState;
			break;
		case -10:
		case -5:
			selectPressed = keyState;
			break;
		case -6:
			gameAPressed = keyState;
			break;
		case -4:
			rightPressed = keyState;
			break;
		case -3:
			leftPressed = keyState;
			break;
		case -2:
			downPressed = keyState;
			break;
		case -1:
			upPressed = keyState;
			break;
		default:
			switch (this.getGameAction(keyCode)) {
			case FIRE:
				selectPressed = true;
				break;
			case GAME_A:
				gameAPressed = keyState;
				break;
			case GAME_B:
				backPressed = keyState;
				break;
			case GAME_C:
			case GAME_D:
				selectPressed = keyState;
				break;
			}
		}
    }
    
	/**
	 * Eight codes, the same length as keyHistory, so checkCheatCode compares the whole window.
	 */
	private final int[] cheatCode = {
			KEY_NUM7, KEY_NUM6, KEY_NUM2,
			KEY_NUM5, KEY_NUM3, KEY_NUM6,
			KEY_NUM7, KEY_NUM3
	};
	
	/**
	 * Shifts the window one place toward index 0, dropping the oldest code, and stores the new
	 * code at the end.
	 */
	private void pushKey(final int keyCode) {
		final int last = keyHistory.length;
		
		for (int i = 0; i < last-1; ++i) {
			keyHistory[i] = keyHistory[i+1];
		}
		
		keyHistory[last-1] = keyCode;
	}
	
	/**
	 * Returns 0 when all eight recorded codes match cheatCode in order, and -1 at the first
	 * mismatch; runMenu treats any value of 0 or more as a hit.
	 */
	private int checkCheatCode() {
		for (int i = 0; i < cheatCode.length; ++i) {
			if (keyHistory[i] != cheatCode[i]) {
				return -1;
			}
		}
		
		return 0;
	}

	public int getState() {
		return state;
	}

	/**
	 * Clears the whole screen to the background colour, then places the up arrow top left, the
	 * left and right arrows just below it at the two edges, and the down arrow bottom left; all
	 * four images must be loaded.
	 */
	private void drawArrows() {
		Gfx.setColor(13434726);
		Gfx.setClip(0, 0, 128, 128);
		Gfx.fillRect(0, 0, 128, 128);
		Gfx.drawImage(upArrow, 0, 0, Graphics.TOP|Graphics.LEFT);
		Gfx.drawImage(leftArrow, 0, upArrow.getHeight(), Graphics.TOP|Graphics.LEFT);
		Gfx.drawImage(rightArrow, 127, upArrow.getHeight(), Graphics.TOP|Graphics.RIGHT);
		Gfx.drawImage(downArrow, 0, 127, Graphics.BOTTOM|Graphics.LEFT);
	}

	// returns the value of the chosen item, or the cheat code
	private int runMenu(final MenuItem[] menu) {
		// At most seven rows show and offset is the first shown index. Selection starts at 0 even
		// when that item is disabled, because disabled items are skipped only on up or down.
		final int entries = menu.length;
		final int rows = entries > 7 ? 7 : entries;
		int offset = 0;
		int selectedIndex = 0;
		
		clearKeys();

		// Each pass polls keys, draws, then waits out the rest of a 125 ms frame. It ends on
		// confirm, Back or a cheat hit; if running clears first, the current item's value is
		// returned.
		for (;running;) {
			final long frameStart = System.currentTimeMillis();
			
			// handle keypad input
			if (gameAPressed || selectPressed || key5Pressed || keyStarPressed) {
				keyStarPressed = key5Pressed = selectPressed = gameAPressed = false;
				break;
			} else if (backPressed) {
				// Back picks the last entry, which is the -1 cancel item in each submenu and the
				// exit item in the main menu.
				selectedIndex = entries - 1;
				break;
			} else if (upPressed || key2Pressed) {
				key2Pressed = upPressed = false;
				// Moves up past disabled items. Wrapping from the top jumps to the last item and
				// shows the final page, so a 17-entry slot menu with 7 rows gets offset 10.
				do {
					if (--selectedIndex < 0) {
						selectedIndex = entries - 1;
						offset = entries - rows;
						if (offset < 0) {
							offset = 0;
						}
					}
				} while (!menu[selectedIndex].enabled);
			} else if (downPressed || key8Pressed) {
				key8Pressed = downPressed = false;
				do {
					if (++selectedIndex >= entries) {
						selectedIndex = 0;
						offset = 0;
					}
				} while (!menu[selectedIndex].enabled);
			}
			
			if (0 == (7 & frameCounter)) {
				// cheat sequence entered on the main menu
				if (mainMenu[0].equals(menu[0])) {
					final int ch = checkCheatCode();
					if (ch >= 0) {
						// Packs the hit so its low byte 0x80 cannot be an item index: with ch 0
						// this gives (240 << 8) | 0x80 = 61568 (0xF080), which the check after the
						// loop returns unchanged.
						selectedIndex = (240 + 2 * ch) << 8 | 0x80;
						break;
					}
				}
			}
			
			synchronized (screenLock) {
				drawArrows();

				// draw menu items
				final boolean blinkOff = Constants.blinkPattern[frameCounter % Constants.blinkPattern.length];
				int y = 51;
				int i;

				// Offset follows the selection by one row per frame, enough because the selection
				// moves one step per frame except on a wrap, where offset is set directly.
				if (selectedIndex - offset >= rows) {
					++offset;
				}

				if (selectedIndex - offset < 0) {
					--offset;
				}

				i = offset;

				// An arrow shows above the list when earlier items are hidden, and below it when
				// later ones are.
				if (i > 0) {
					// draw upper arrow
					Gfx.drawArrow(2, 39, 44, false);
				}

				if (i + rows < entries) {
					// draw lower arrow
					Gfx.drawArrow(3, 39, 114, false);
				}

				for (int card = 0; card < rows; ++card, ++i) {
					final String text = menu[i].label;
					final boolean enabled = menu[i].enabled;
					// Unselected items pass true as blink; the selected one follows blinkPattern,
					// which makes the highlight flash. Colour 2 marks the selection and colour 1 a
					// disabled item.
					final boolean blink = i != selectedIndex || blinkOff;
					final int color = i == selectedIndex ? 2 : (enabled ? 0 : 1);
					Gfx.drawLabel(text, 39 - Gfx.stringWidth(text) / 2, y, blink, color);
					y += 9;
				}
			}

			flush();
			final long frameEnd = System.currentTimeMillis();
			// Waits for what remains of 125 ms; a frame that took longer passes a negative value.
			BoulderDashMIDlet.busyWait(125L - (frameEnd - frameStart));
		}
		
		BoulderDashMIDlet.collectGarbage();
		clearKeys();

		// cheat code
		if (128 == (0xff & selectedIndex)) {
			return selectedIndex;
		}
		
		return menu[selectedIndex].value;
	}

	/**
	 * Toggle states for runToggleMenu, one per infoMenu entry; index 0 is loaded from and saved
	 * back to settings.musicOn.
	 */
	private final boolean[] checked = new boolean[2]; 
	
	// toggles on/off entries until the last entry is chosen
	private void runToggleMenu(final MenuItem[] menu) {
		// Confirm leaves only when the last entry is selected; on any other entry, confirm, left
		// or right flips that entry's checked flag. Back also leaves. On exit the music flag is
		// saved and music stops if it was switched off.
		final int entries = menu.length;
		final int rows = entries > 7 ? 7 : entries;
		int offset = 0;
		int selectedIndex = 0;
		
		checked[0] = settings.musicOn;
		
		clearKeys();

		for (;running;) {
			final long frameStart = System.currentTimeMillis();
			
			// handle keypad input
			if ((gameAPressed || selectPressed || key5Pressed || keyStarPressed) && (entries-1) == selectedIndex) {
				break;
			}
			
			if (backPressed) {
				selectedIndex = entries - 1;
				break;
			} else if (upPressed || key2Pressed) {
				key2Pressed = upPressed = false;
				do {
					if (--selectedIndex < 0) {
						selectedIndex = entries - 1;
						offset = entries - rows;
						if (offset < 0) {
							offset = 0;
						}
					}
				} while (!menu[selectedIndex].enabled);
			} else if (downPressed || key8Pressed) {
				key8Pressed = downPressed = false;
				do {
					if (++selectedIndex >= entries) {
						selectedIndex = 0;
						offset = 0;
					}
				} while (!menu[selectedIndex].enabled);
			} else if ((entries-1) != selectedIndex && 
					(gameAPressed || leftPressed || key4Pressed || rightPressed || key6Pressed || selectPressed || key5Pressed || keyStarPressed)) {
				keyStarPressed = key5Pressed = selectPressed = key6Pressed = 
					rightPressed = key4Pressed = leftPressed = gameAPressed = false;
				checked[selectedIndex] = !checked[selectedIndex];
			}

			synchronized (screenLock) {
				drawArrows();

				// draw menu items
				final boolean blinkOff = Constants.blinkPattern[frameCounter % Constants.blinkPattern.length];
				int y = 51;
				int i;

				if (selectedIndex - offset >= rows) {
					++offset;
				}

				if (selectedIndex - offset < 0) {
					--offset;
				}

				i = offset;

				for (int card = 0; card < rows; ++card, ++i) {
					String label = menu[i].label;
					final boolean enabled = menu[i].enabled;
					
					// Every label except the back item gets string 26 or 27 appended, chosen by
					// its checked flag.
					if (!label.startsWith(strings.getString(19))) {
						label += checked[i] ? (strings.getString(26)) : (strings.getString(27));
					}
					
					final boolean blink = i != selectedIndex || blinkOff;
					final int color = i == selectedIndex ? 2 : (enabled ? 0 : 1);									
					Gfx.drawLabel(label, 39 - Gfx.stringWidth(label) / 2, y, blink, color);
					y += 9;
				}
			}

			flush();
			final long frameEnd = System.currentTimeMillis();
			BoulderDashMIDlet.busyWait(125L - (frameEnd - frameStart));
		}
		
		settings.musicOn = checked[0];
		settings.save();
		if (!settings.musicOn) {
			stopMusic();
		}

		BoulderDashMIDlet.collectGarbage();
		clearKeys();
	}
	
	// returns 0 to confirm, 1 to cancel
	private int runConfirm() {
		// The box is the caption width plus 10, at least 64 pixels wide, centred on x 64.
		final String star = strings.spanish ? "*" : "";
		final String caption = star + strings.getString(6) + "?";
		int pw = 10 + Gfx.stringWidth(caption);
		
		if (pw < 64) {
			pw = 64;
		}

		Gfx.setClip(0, 0, 128, 128);
		final String[] options = {
				strings.getString(150), strings.getString(151)
		};
		int selectedIndex = 0;

		clearKeys();
		
		while (running) {
			final long frameStart = System.currentTimeMillis();

			// handle keypad input
			if (gameAPressed || selectPressed || key5Pressed || keyStarPressed) {
				break;
			} else if (backPressed) {
				selectedIndex = 1;
				break;
			} else if (upPressed || key2Pressed || downPressed || key8Pressed) {
				key8Pressed = downPressed = key2Pressed = upPressed = false;
				selectedIndex = 1 - selectedIndex;
			}

			synchronized (screenLock) {
				Gfx.drawBox(64 - pw / 2, 31, pw, 67, 13434726, 0);
				int y = 39;
				Gfx.drawCentered(caption, y, 2);
				y += 12;
				
				for (int i = 0; i < options.length; ++i) {
					final String text = options[i];
					final boolean blink = i != selectedIndex || Constants.blinkPattern[frameCounter % Constants.blinkPattern.length];
					final int color = i == selectedIndex ? 2 : 0;
					y += 8;
					Gfx.drawLabel(text, 64 - (Gfx.stringWidth(text) / 2), y, blink, color);
				}
			}

			flush();
			final long frameEnd = System.currentTimeMillis();
			BoulderDashMIDlet.busyWait(125L - (frameEnd - frameStart));
		}
		
		clearKeys();
		
		return selectedIndex;
	}
	
	// lets the player enter a name for a new high score
	private void enterHighScore(final int newScore) {
		// cursorIndex walks a seven-column grid: positions 0..27 on the first four rows, then 28
		// onward for the language's extra characters. name_index is the next free place in the
		// eight-character name.
		int cursorIndex = 0;
		int name_index = 0;
		final char[] name = "--------".toCharArray();
		String extra = "";
		
		if (strings.spanish) {
			extra += "\"%;<>" + '+';
		} else if (strings.italian) {
			extra += "%;<>";
		} else if (strings.german) {
			extra += "\"<>*";
		} else if (strings.french) {
			extra += "<%>*";
		}
		
		// Counts the extra characters plus one, so the cursor ranges over 0 .. 27 +
		// extra.length(); with the Italian set of four, positions 0..31.
		final int extras_count = 1 + extra.length();

		clearKeys();

		while (running) {
			final long frameStart = System.currentTimeMillis();

			if (downPressed || key8Pressed) {
				key8Pressed = downPressed = false;
				cursorIndex += 7;	
			} else if (upPressed || key2Pressed) {
				upPressed = key2Pressed = false;
				cursorIndex -= 7;	
			} else if (leftPressed || key4Pressed) {
				key4Pressed = leftPressed = false;
				--cursorIndex;
			} else if (rightPressed || key6Pressed) {
				key6Pressed = rightPressed = false;
				++cursorIndex;
			} else if (gameAPressed || selectPressed || key5Pressed || keyStarPressed) {
				keyStarPressed = key5Pressed = selectPressed = gameAPressed = false;

				// 27 finishes, 26 deletes the last letter
				if (cursorIndex == 27) {
					break;
				}

				if (cursorIndex == 26) {
					if (name_index > 0) {
						name[--name_index] = '-';
					}
				} else {
					if (name_index < 8) {
						// Below 28 the cursor appends 'A' + cursorIndex, so 2 gives 'C'; from 28
						// it indexes extra, so 29 gives the second extra character.
						if (cursorIndex < 28) {
							name[name_index++] = (char) ('A' + cursorIndex);
						} else {
							name[name_index++] = extra.charAt(cursorIndex - 28);
						}
					}
					
					// After the eighth character the cursor jumps to 27, so the next confirm
					// finishes.
					if (name_index > 7) {
						cursorIndex = 27;
					}
				}
			}

			// Wraps over 27 + extras_count positions; with no extras that is 28, so 27 + 1 becomes
			// 0 and moving up from 3 gives -4 + 28 = 24.
			if (cursorIndex > 27 + extras_count - 1) {
				cursorIndex -= 27 + extras_count;
			} else if (cursorIndex < 0) {
				cursorIndex += 27 + extras_count;
			}

			synchronized (screenLock) {
				Gfx.setColor(13434726);
				Gfx.setClip(0, 0, 128, 128);
				Gfx.fillRect(0, 0, 128, 128);
				
				Gfx.drawCentered(strings.getString(22) + " " + formatNumber(newScore, 5), 15, 0);

				final boolean blinkOff = Constants.blinkPattern[frameCounter % Constants.blinkPattern.length];
				int i = 0;

				for (; i < 27; ++i) {
					final int color = cursorIndex == i ? 2 : 0;
					// Cell i sits at column i % 7 and row i / 7, 10 px apart from (25, 42); cell 9
					// lands at (45, 52).
					Gfx.drawLabel(String.valueOf((char) ('A' + i)), 25 + 10 * (i % 7), 42 + 10 * (i / 7), cursorIndex == i ? blinkOff : true, color);
				}

				// Position 27 takes the next cell, column 6 of row 3 at (85, 72), and shows string
				// 18.
				Gfx.drawLabel(strings.getString(18), 25 + 10 * (i % 7), 42 + 10 * (i / 7), cursorIndex == i ? blinkOff : true, cursorIndex == i ? 2 : 0);

				if (extra.length() > 0) {
					for (int j = 0; j < extra.length(); ++j) {
						final int color = cursorIndex == j + 28 ? 2 : 0;
						// Extra characters use their own grid from y 82, so j 0 is drawn at (25,
						// 82) and is cursor position 28.
						Gfx.drawLabel(String.valueOf(extra.charAt(j)), 25 + 10 * (j % 7), 82 + 10 * (j / 7), cursorIndex == j + 28 ? blinkOff : true, color);
					}
				}

				Gfx.drawCentered(String.valueOf(name), 105, 0);
			}

			flush();
			final long frameEnd = System.currentTimeMillis();
			BoulderDashMIDlet.busyWait(125L - (frameEnd - frameStart));
		}

		// Unused dashes become spaces before the name is stored.
		for (int i = 0; i < 8; ++i) {
			if (name[i] == '-') {
				name[i] = ' ';
			}
		}

		// The candidate goes to slot 10; sorting moves it to its rank, and the lowest of the
		// eleven scores ends in slot 10, outside the shown table.
		highScores[10] = newScore;
		highScoreNames[10] = new String(name);

		sortHighScores();
		settings.saveHiscores(highScoreNames, highScores);

		BoulderDashMIDlet.collectGarbage();
		clearKeys();
	}

	// shows the high score table until a key is pressed
	private void showHighScores() {
		// The table is drawn once before the loop; each frame redraws only the blinking prompt.
		synchronized (screenLock) {
			Gfx.setColor(13434726);
			Gfx.setClip(0, 0, 128, 128);
			Gfx.fillRect(0, 0, 128, 128);

			Gfx.drawCentered(strings.getString(10), 5, 0);

			for (int i = 0; i < 10; ++i) {
				String line = "" + (i+1) + ". " + formatNumber(highScores[i], 4) + " " + highScoreNames[i];
							
				// Rows 1..9 start at x 10 and row 10 at x 4, so the wider "10." prefix fits the
				// same layout.
				Gfx.drawLabel(line, i < 9 ? 10 : 4, 26 + i * 8, true, 0);
			}
		}

		clearKeys();
		
		while (running) {
			final long frameStart = System.currentTimeMillis();
			if (anyKeyPressed()) {
				break;
			} else {
				
				synchronized (screenLock) {
					final boolean blink = Constants.blinkPattern[frameCounter % Constants.blinkPattern.length];
					final String txt = strings.getString(23);
					final int color = 2;
					
					Gfx.drawLabel(txt, 64 - Gfx.stringWidth(txt) / 2, 20 + 6 * 16, blink, color);
				}
				
				flush();
				final long frameEnd = System.currentTimeMillis();
				BoulderDashMIDlet.busyWait(125L - (frameEnd - frameStart));
			}
		}
		
		BoulderDashMIDlet.collectGarbage();
		clearKeys();
	}

	/**
	 * The table is sorted highest first, so slot 9 holds its lowest score and a new score must
	 * beat it strictly; a passing score is stored in slot 10 for the later sort.
	 */
	private boolean qualifiesForHighScore(final int score) {
		if (score <= highScores[9]) {
			return false;
		}

		highScores[10] = score;
		return true;
	}
	
	/**
	 * For each i, swaps any larger later score into slot i, moving its name with it, so after pass
	 * i slot i holds the largest of slots i..10.
	 */
	private void sortHighScores() {
		// sort all eleven entries, highest score first
		for (int i = 0; i < 10; ++i) {
			for (int j = i + 1; j < 11; ++j) {
				if (highScores[j] > highScores[i]) {
					final String name = highScoreNames[i];
					highScoreNames[i] = highScoreNames[j];
					highScoreNames[j] = name;
					final int score = highScores[i];
					highScores[i] = highScores[j];
					highScores[j] = score;
				}
			}
		}
	}
	
	public void run() {
		long t = System.currentTimeMillis();
		
		// Spins with yield until BoulderDashMIDlet.splashUntil has passed, then takes over the
		// display.
		while (t < BoulderDashMIDlet.splashUntil) {
			Thread.yield();
			t = System.currentTimeMillis();
		}
		
		clearKeys();
		display.setCurrent(this);
		
		running = true;
		
		// qualifiesForHighScore has already put the score in slot 10 when name entry begins.
		if (pendingScore > 0) {
			if (qualifiesForHighScore(pendingScore)) {
				enterHighScore(pendingScore);
				showHighScores();
			}
		}

		pendingScore = -1;
		
		playMusic();

		while (running) {
			// The main menu is rebuilt each pass, so the item tied to hasSavedGame reflects the
			// record store at that moment.
			state = runMenu(buildMainMenu());

			// Switching on the low byte lets a cheat result, whose low byte is 128, reach case
			// 128.
			switch (state & 0xff) {
			case 0:
				while (running) {
					state = runMenu(gameMenu);
					if (-1 == state) {
						// cancel back to main menu
						break;
					}

					switch (state) {
					case 0:
						if (running) {
							state = runMenu(buildSlotMenu(false, 16));
							if (-1 == state) {
								// Cancelling the slot menu returns to the game menu rather than
								// the main menu.
								continue;
							}

							// slot number goes into the second byte
							state = (1 + state) << 8 | 0;
							running = false;
						}
						break;
					case 1:
						if (running) {
							state = runMenu(buildSlotMenu(true, 10));
							if (-1 == state) {
								continue;
							}

							// Same packing plus bit 16: slot index 0 gives 0x10000 | 0x100 =
							// 65792.
							state = 0x10000 | (1 + state) << 8 | 0;
							running = false;
						}
						break;
					}
				} // while running
				break;
			case 1:
				// Ends the session with the fixed value 16777217 (0x01000001).
				state = 16777217;
				running = false;
				break;
			case 2:
				showHighScores();
				break;
			case 3:
				while (running) {
					state = runMenu(settingsMenu);
					if (-1 == state) {
						// cancel back to main menu
						break;
					}

					switch (state) {
					case 0:
						// Help pages come from strings 59..68 for item 0 and 69..74 for item 1.
						showHelp(59, 10);
						break;
					case 1:
						showHelp(69, 6);
						break;
					case 2:
						if (running) {
							state = runMenu(buildSlotMenu(true, 10));
							if (-1 == state) {
								continue;
							}

							state = 0x10000 | (1 + state) << 8 | 0;
							running = false;
						}
						break;
					}
				} // while running
				break;
			case 4:
				runToggleMenu(infoMenu);
				break;
			case 5:
				showCredits();
				break;
			case 6:
				// The session ends only when the dialog returns 0; cancelling goes back to the
				// main menu.
				if (runConfirm() == 0) {
					state = 6;
					running = false;
				}

				break;
			case 128:
				// cheat
				state &= 0xff00;
				state |= 0;
				running = false;
				break;
			}

		} //running

		stopMusic();

		// release image memory
		rightArrow = null;
		leftArrow = null;
		downArrow = null;
		upArrow = null;

		// Set before the last flush so that repaint shows the exit message.
		exiting = true;
		
		flush();
		
		BoulderDashMIDlet.collectGarbage();
		// Wakes any thread waiting on BoulderDashMIDlet.lock once the final frame has been
		// painted.
		synchronized (BoulderDashMIDlet.lock) {
			BoulderDashMIDlet.lock.notifyAll();
		}
	}

	/**
	 * Frees the arrow images to make room for one tall image holding every credit line, then
	 * scrolls it up one pixel per frame from y 128.
	 */
	private void showCredits() {
		// release memory
		rightArrow = null;
		leftArrow = null;
		downArrow = null;
		upArrow = null;

		// One 8 px row per line plus one: 32 rows, so 256 px high.
		Image image = createImageSafe(128, (1+creditLines.length) * 8);

		Graphics gimg = image.getGraphics();
		gimg.setClip(0, 0, image.getWidth(), image.getHeight());
		gimg.setColor(13434726);
		gimg.fillRect(0, 0, image.getWidth(), image.getHeight());
		int y = 0;
		boolean blank = true;
		
		for (int i = 0; i < creditLines.length; ++i) {
			final String line = creditLines[i];
			
			if (null != line) {
				Gfx.drawTextRows(gimg, line, blank ? 0 : 2, true, y);
			}
			
			// Sets the colour of the next line: 0 after a null line or after index 3, otherwise 2,
			// and from index 26, the last five lines, the following lines use 2. Index 0 uses 0
			// because blank starts true.
			if (3 == i) {
				blank = true;
			} else if (i >= creditLines.length-5) {
				blank = false;
			} else {
				blank = null == line;
			}
			
			y += 8;
		}

		int sy = image.getHeight();
		y = 128;

		while (running) {
			final long frameStart = System.currentTimeMillis();

			synchronized (screenLock) {
				Gfx.setClip(0, 0, 128, 128);
				Gfx.setColor(13434726);
				Gfx.fillRect(0, 0, 128, 128);
				Gfx.drawImage(image, 0, y, Graphics.TOP|Graphics.LEFT);
			}

			flush();

			final long frameEnd = System.currentTimeMillis();
			BoulderDashMIDlet.busyWait(125L - (frameEnd - frameStart));

			// Ends when the bottom of the image has left the top, at y -256, after 384 frames,
			// about 48 s at 125 ms each.
			if (0 >= y + sy) {
				break; // text fully scrolled
			}
			
			if (anyKeyPressed()) {
				break;
			}

			--y; // scroll it
		}
		
		image = null;
		gimg = null;
		
		BoulderDashMIDlet.collectGarbage();

		// Reloads the arrows that the menus after this screen draw.
		loadImages();
		clearKeys();
	}
	
	private MenuItem[] buildMainMenu() {
		final int ALEN = mainMenu.length;
		final MenuItem[] menu = new MenuItem[ALEN];
		int mi = 0;

		for (int i = 0; i < ALEN; ++i) {
			if (i == 1) {
				// A fresh item each call, so its enabled flag follows the current saved game state
				// while mainMenu stays unchanged.
				menu[mi++] = new MenuItem(this, mainMenu[i].value, mainMenu[i].label, this.hasSavedGame());
			} else {
				menu[mi++] = mainMenu[i];
			}
		}

		return menu;
	}
	
	/**
	 * Builds slotCount entries labelled with string 75 and a slot number from 1, followed by the
	 * -1 back item. In load mode it reads settings.unlockedLevels per slot, so that array needs at
	 * least slotCount entries (16 when run calls it).
	 */
	private MenuItem[] buildSlotMenu(boolean saveMode, int slotCount) {
		MenuItem[] menu = new MenuItem[1 + slotCount];
		int mi = 0, i;

		for (i = 0; i < slotCount; ++i) 
		{
			String label = strings.getString(75);
			label += " " + String.valueOf(i+1);
			// In load mode (saveMode false), a slot is selectable only when its level is unlocked.
			boolean enabled = saveMode ? true : (settings.unlockedLevels[i] != 0);
			menu[mi++] = new MenuItem(this, i, label, enabled);
		}
		menu[mi] = new MenuItem(this, -1, strings.getString(19));

		return menu;
	}

	/**
	 * Writes the ten-thousands, thousands, hundreds and tens digits whose place i is at most
	 * length, then the ones digit, dropping higher digits: 42 with length 5 gives "00042", and
	 * 12345 with length 4 gives "2345".
	 */
	private String formatNumber(int number, final int length) {
		String t = "";

		for (int i = 5, q = 10000; q > 1; q /= 10, --i) {
			if (length >= i) {
				t += (char) ('0' + ((number / q) % 10));
			}
		}

		t += (number % 10);
		return t;
	}
	
	/**
	 * Returns a copy padded with spaces up to length, leaving longer strings as they are; null is
	 * treated as a single space, so null with length 8 gives eight spaces.
	 */
	private String padString(String s, final int length) {
		if (null == s) {
			return padString(" ", length);
		} else {
			s = new String(s);
		}

		while (s.length() < length) { s += " "; }
		return s;
	}
	
	// pages through the existing texts stringID .. stringID+strings_count-1, plus the extra label if set
	private void showHelp(int stringID, int strings_count) {
		// make array of indexes to existing texts
		int[] valid_indexes = new int[strings_count];
		// valid_indexes keeps the offsets of the non-null strings in order and cnt counts them; if
		// only offset 3 of ten is null, page 4 shows offset 4.
		int cnt = 0;
		
		for (int si = 0; si < strings_count; ++si) {
			final String str = strings.getString(stringID + si);
			
			if (null != str) {
				valid_indexes[cnt++] = si;
			}
		}

		// One extra last page when Constants.extraHelpLabel is set.
		final int number_of_pages = cnt + (null != Constants.extraHelpLabel ? 1 : 0);

		// release memory
		rightArrow = null;
		leftArrow = null;
		downArrow = null;
		upArrow = null;
		
		int index = 0;
		int lastIndex = -1;
		
		String caption = "" + String.valueOf(1 + index) + "/" + number_of_pages;
	
		Image image = createImageSafe(128, 130);
		Graphics gimg = image.getGraphics();
		
		int offset = 0;
		int len = 0;

		while (running) {
			long frameStart = System.currentTimeMillis();

			// Select, 5, star or Back closes the help; left and right page through it, up and down
			// scroll it by 2 px.
			if (selectPressed || key5Pressed || keyStarPressed || backPressed) {
				break;
			}
			
			if (leftPressed || key4Pressed) {
				key4Pressed = leftPressed = false;
				--index;
				if (index < 0) {
					index = number_of_pages-1;
				}
			} else if (gameAPressed || rightPressed || key6Pressed) {
				key6Pressed = rightPressed = gameAPressed = false;
				++index;
				// The modulo wraps from the last page back to page 0.
				index = index % number_of_pages;
			} else if (upPressed || key2Pressed) {
				offset -= 2;
				
				if (offset < 0) {
					offset = 0;
				}
			} else if (downPressed || key8Pressed) {
				offset += 2;
				
				// The view is 120 px tall from y 8, so scrolling stops at len - 120, the point
				// where the text bottom reaches the view bottom; shorter text keeps offset at 0.
				if (offset > len - 128 + 8) {
					offset = len - 128 + 8;
					
					if (offset < 0) {
						offset = 0;
					}
				}
			}
			
			// initial paint or user pressed left or right button
			if (index != lastIndex) {
				image = createImageSafe(128, 130);
				gimg = image.getGraphics();
				gimg.setClip(0, 0, 128, 130);
				gimg.setColor(13434726);
				gimg.fillRect(0, 0, 128, 130);

				String text = null;
				
				if (null != Constants.extraHelpLabel && index == number_of_pages - 1) {
					text = Constants.extraHelpLabel;
				} else {
					text = strings.getString(stringID + valid_indexes[index]);
				}

				len = Gfx.drawText(gimg, text, 0, false);
				
				caption = "" + String.valueOf(1 + index) + "/" + number_of_pages;
				offset = 0;
				lastIndex = index;
			}

			synchronized (screenLock) {
				// page caption with left and right arrows
				Gfx.setClip(0, 0, 128, 8);
				Gfx.setColor(0);
				Gfx.fillRect(0, 0, 128, 8);
				Gfx.drawCentered(caption, 0, 0);
				Gfx.setClip(0, 0, 128, 8);
				Gfx.drawArrow(0, 1, 0, false);
				Gfx.drawArrow(1, 122, 0, false);

				// page text
				Gfx.setClip(0, 8, 128, 120);
				Gfx.setColor(13434726);
				Gfx.fillRect(0, 8, 128, 120);
				Gfx.drawImage(image, 0, 8 - offset, Graphics.TOP|Graphics.LEFT);
				
				Gfx.setClip(0, 0, 128, 128);
				
				// scroll up arrow
				if (offset > 0) {
	            	Gfx.drawArrow(2, 118, 10, false);
	        	}
	    
	    		// scroll down arrow
	    		if (offset < len - 128 + 8) {
	    			Gfx.drawArrow(3, 118, 122, false);
	    		}
			}

			flush();
			long frameEnd = System.currentTimeMillis();
			BoulderDashMIDlet.busyWait(125L - (frameEnd - frameStart));
		}

		image = null;
		gimg = null;
		
		BoulderDashMIDlet.collectGarbage();

		loadImages();
		clearKeys();
	}
	
	/**
	 * Opens savegame without creating it, so a missing store throws and counts as no saved game;
	 * only exactly two records count as saved.
	 */
	private boolean hasSavedGame() {
		boolean saved = false;

		try {
			RecordStore rs = RecordStore.openRecordStore("savegame", false);

			if (2 == rs.getNumRecords()) {
				saved = true;
			}

			rs.closeRecordStore();
		} catch (Throwable t) {
			// treat any failure as no saved game
		}

		return saved;
	}
	
	/**
	 * Collects garbage before each attempt and retries until creation succeeds; returns null if
	 * running goes false first.
	 */
	private Image createImageSafe(final int w, final int h) {
		Image i = null;
		
		while (running) {
			BoulderDashMIDlet.collectGarbage();

			try {
				i = Image.createImage(w, h);
				break;
			} catch (Throwable t) {
				// retry after the next garbage collection
			}
		}
		
		return i;
	}
	
	/**
	 * Bitwise OR reads every flag with no short cut and is true if any key flag is set.
	 */
	private boolean anyKeyPressed() {
		return 
			key0Pressed | key1Pressed | key2Pressed | key3Pressed | key4Pressed | 
			key5Pressed | key6Pressed | key7Pressed | key8Pressed | key9Pressed | 
			gameAPressed | selectPressed | backPressed | leftPressed | upPressed | 
			rightPressed | downPressed | keyStarPressed | keyHashPressed;
	}
	
	private void loadSound(final String fileName) {
		try {
			InputStream is = getClass().getResourceAsStream(fileName);
			// two byte little-endian length, then the tone data
			short length;
			// Length is two bytes, low byte first: bytes 0x34 then 0x01 give 0x0134, so 308 bytes
			// of tone data follow.
			length = (short) is.read();
			length |= (is.read() & 0xff) << 8;
			final byte[] buf = new byte[length];
			new DataInputStream(is).readFully(buf, 0, length);
			// Any failure while reading or setting up the sound switches music off in the saved
			// settings.
			music = new Sound(buf, 1);
			music.init(buf, 1);
			music.setGain(255);
			is.close();
			
			// wait while the sound is still uninitialized
			while (3 == music.getState()) {
				Thread.yield();
			}
		} catch (Exception e) {
			disableSound();
		}
	}
	
	/**
	 * Once musicOn is false, playMusic returns early.
	 */
	private void disableSound() {
		settings.musicOn = false;
		settings.save();
	}
	
	/**
	 * Starts playback only when music is on, the sound exists and getState reports 1; a failure
	 * during play switches music off.
	 */
	private void playMusic() {
		if (!settings.musicOn) {
			return;
		}
		
		if (null == music) {
			return;
		}
		
		if (1 != music.getState()) {
			return;
		}
		
		try {
			music.play(1);
		} catch (Exception e) {
			disableSound();
		}
	}
	
	/**
	 * Calls stop only when getState reports 0.
	 */
	private void stopMusic() {
		if (null == music) {
			return;
		}
		
		if (0 != music.getState()) {
			return;
		}
		
		music.stop();
	}
}
