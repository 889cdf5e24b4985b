package unnamed;

import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import net.norvalix.boulderdash.BoulderDashMIDlet;

/**
 * The cave play screen: the caves of /levels/caves.txt played one step a frame, three lives, a
 * game left unfinished saved in the "savegame" record store.
 */
public final class LevelScreen extends FullCanvas implements Activity, Runnable {
	/**
	 * Tiles as the caves write them, in the order of tiles16x16.png, whose tile 7 is the open exit.
	 */
	static final String TILE_CHARS = " .wWrdXP";
	/**
	 * Each value is the tile's index in TILE_CHARS, so setCave stores indexOf as it stands; the
	 * tile sits in the low four bits, FALLING and SCANNED above them.
	 */
	static final byte EMPTY = 0, DIRT = 1, BRICK = 2, STEEL = 3, BOULDER = 4, DIAMOND = 5,
			EXIT = 6, PLAYER = 7;
	/** A boulder or diamond in motion, which kills the player it lands on. */
	static final byte FALLING = 0x10;
	/** Marks what rolled left, into a tile the bottom-up scan has not reached yet. */
	static final byte SCANNED = 0x20;
	static final int CAVES = 16;

	private static final Texts strings = Texts.getInstance();

	private Display display;
	private volatile boolean running;
	private boolean completed;

	int level;
	boolean hard;
	int lives;
	int score;
	boolean over;

	byte[] map;
	int width;
	int height;
	int px;
	int py;
	int needed;
	int collected;
	int time;
	boolean alive;
	boolean finished;
	private int frameCounter;

	private volatile int dx;
	private volatile int dy;
	private volatile boolean held;

	/** /levels/caves.txt, read once for every cave of the game. */
	private String caves;

	/** Drawn in place of the cave while not null. */
	private String message;
	private String message2;

	public void init(MIDlet m, Display d, int theLevel, boolean theHard, boolean theCompleted) {
		display = d;
		level = theLevel;
		hard = theHard;
		completed = theCompleted;
		lives = 3;
	}

	public void start() {
		new Thread(this).start();
	}

	public void stop() {
		running = false;
	}

	/**
	 * The score of a game that is over; 0 for one that was left, and for a hard game, which the
	 * high scores do not take.
	 */
	public int getScore() {
		return over && !hard ? score : 0;
	}

	public void run() {
		display.setCurrent(this);
		running = true;

		if (240 == level) {
			// cheat: every level opens
			Storage settings = Storage.getInstance();
			for (int i = 0; i < CAVES; ++i) {
				settings.unlockedLevels[i] = 1;
			}
			settings.save();
			showMessage(strings.getString(3), null);
		} else {
			if (completed) {
				loadGame();
			}
			play();
			saveGame();
		}

		// Reached after the cheat as after play, so whoever waits on the lock wakes once this
		// screen is done and saved.
		synchronized (BoulderDashMIDlet.lock) {
			BoulderDashMIDlet.lock.notifyAll();
		}
	}

	private void play() {
		while (running && !over) {
			loadCave(level);
			showMessage(strings.getString(0) + " " + level, null);

			while (running && alive && !finished) {
				final long frameStart = System.currentTimeMillis();
				step();
				// A tap released within a frame still moves one tile, as the step runs before the
				// direction is cleared.
				if (!held) {
					dx = dy = 0;
				}
				nextFrame(frameStart);
			}

			if (finished) {
				score += time;
				// Levels count from 1, so unlockedLevels[level] is the entry of the next cave:
				// finishing cave 1 sets entry 1.
				if (level < CAVES) {
					Storage settings = Storage.getInstance();
					settings.unlockedLevels[level] = 1;
					settings.save();
				}
				over = ++level > CAVES;
				showMessage(strings.getString(2), over ? strings.getString(5) : null);
			} else if (!alive) {
				showMessage(null, null);
				over = 0 == --lives;
				if (over) {
					showMessage(strings.getString(1), String.valueOf(score));
				}
			}
		}
	}

	/**
	 * One frame of play: the clock, the player's move, then every boulder and diamond from the
	 * bottom row up, so that each falls at most one tile.
	 */
	void step() {
		// At 125 ms a frame, eight frames make a second: time 2 runs out on the 16th step.
		if (0 == ++frameCounter % 8 && 0 >= --time) {
			alive = false;
		}
		if (alive && 0 != (dx | dy)) {
			movePlayer();
		}
		// The top and bottom rows are never scanned, which keeps i + width inside the map.
		for (int i = map.length - 1 - width; i >= width; --i) {
			// A tile rolled left into i - 1 is met again here; skipping it once keeps it to one
			// move a frame. A roll right needs no mark, as the scan has passed i + 1.
			if (0 != (map[i] & SCANNED)) {
				map[i] &= ~SCANNED;
				continue;
			}
			final int tile = map[i] & 0x0F;
			if (BOULDER != tile && DIAMOND != tile) {
				continue;
			}
			final int below = map[i + width] & 0x0F;
			// boulders, diamonds and walls are round: what rests on them rolls off
			final boolean round = below >= BRICK && below <= DIAMOND;
			if (EMPTY == below) {
				map[i + width] = (byte) (tile | FALLING);
				map[i] = EMPTY;
			} else if (PLAYER == below && 0 != (map[i] & FALLING)) {
				alive = false;
			} else if (round && EMPTY == map[i - 1] && EMPTY == map[i - 1 + width]) {
				map[i - 1] = (byte) (tile | FALLING | SCANNED);
				map[i] = EMPTY;
			} else if (round && EMPTY == map[i + 1] && EMPTY == map[i + 1 + width]) {
				map[i + 1] = (byte) (tile | FALLING);
				map[i] = EMPTY;
			} else {
				// Comes to rest, which drops FALLING.
				map[i] = (byte) tile;
			}
		}
	}

	private void movePlayer() {
		final int from = py * width + px;
		final int to = from + dy * width + dx;
		final int tile = map[to];
		if (DIAMOND == (tile & 0x0F)) {
			++collected;
			score += 10;
		} else if (BOULDER == tile && 0 == dy && EMPTY == map[to + dx]) {
			// only a resting boulder is pushed, and only sideways
			map[to + dx] = BOULDER;
		} else if (EXIT == tile && collected >= needed) {
			finished = true;
		} else if (EMPTY != tile && DIRT != tile) {
			return;
		}
		// Every branch but the blocked one gets here; a pushed boulder already stands on to + dx.
		map[from] = EMPTY;
		map[to] = PLAYER;
		px += dx;
		py += dy;
	}

	/**
	 * Caves stand in /levels/caves.txt one after another, a blank line between two.
	 */
	private void loadCave(int number) {
		if (null == caves) {
			final StringBuffer buf = new StringBuffer();
			try {
				InputStream is = getClass().getResourceAsStream("/levels/caves.txt");
				int ch;
				while (-1 != (ch = is.read())) {
					// Dropping carriage returns lets a file with CRLF endings split on "\n\n" as
					// well.
					if ('\r' != ch) {
						buf.append((char) ch);
					}
				}
				is.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			caves = buf.toString();
		}
		int start = 0;
		for (int i = 1; i < number; ++i) {
			// Cave 1 starts at 0, cave n just after the (n - 1)th blank line.
			start = caves.indexOf("\n\n", start) + 2;
		}
		final int end = caves.indexOf("\n\n", start);
		// The last cave has no blank line after it and runs to the end of the text.
		setCave(caves.substring(start, end < 0 ? caves.length() : end));
	}

	/**
	 * Takes one cave: a first line with the diamonds needed and the seconds allowed, then its rows
	 * of equal length, one character a tile.
	 */
	void setCave(String cave) {
		final int eol = cave.indexOf('\n');
		final int space = cave.indexOf(' ');
		needed = Integer.parseInt(cave.substring(0, space));
		time = Integer.parseInt(cave.substring(space + 1, eol));
		if (hard) {
			// Integer halving: 150 seconds become 75, 2 become 1.
			time /= 2;
		}
		// For "0 100\nWWW\nWPW\nWWW" eol is 5 and the next newline 9, so width is 3; height counts
		// the newline at eol, (17 - 5) / 4 = 3, so a last row without a newline fits.
		width = cave.indexOf('\n', eol + 1) - eol - 1;
		height = (cave.length() - eol) / (width + 1);
		map = new byte[width * height];
		for (int i = 0; i < map.length; ++i) {
			// Row r, column c sits at eol + 1 + r * (width + 1) + c, stepping over each row's
			// newline.
			map[i] = (byte) TILE_CHARS.indexOf(cave.charAt(eol + 1 + i / width * (width + 1) + i % width));
			if (PLAYER == map[i]) {
				px = i % width;
				py = i / width;
			}
		}
		collected = 0;
		frameCounter = 0;
		alive = true;
		finished = false;
	}

	private void showMessage(String row1, String row2) {
		message = row1;
		message2 = row2;
		// Twelve frames of 125 ms, about 1.5 s; stopping the screen cuts it short.
		for (int i = 0; i < 12 && running; ++i) {
			nextFrame(System.currentTimeMillis());
		}
		message = null;
	}

	private void nextFrame(long frameStart) {
		repaint();
		serviceRepaints();
		BoulderDashMIDlet.busyWait(125L - (System.currentTimeMillis() - frameStart));
	}

	/**
	 * Record 1 holds level, hard flag and lives, record 2 the score as decimal text. A game that is
	 * over leaves no record store behind.
	 */
	private void saveGame() {
		try {
			RecordStore.deleteRecordStore("savegame");
		} catch (Exception e) {
		}
		if (over) {
			return;
		}
		try {
			RecordStore store = RecordStore.openRecordStore("savegame", true);
			byte[] data = { (byte) level, (byte) (hard ? 1 : 0), (byte) lives };
			store.addRecord(data, 0, data.length);
			data = String.valueOf(score).getBytes();
			store.addRecord(data, 0, data.length);
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void loadGame() {
		try {
			RecordStore store = RecordStore.openRecordStore("savegame", false);
			// A new record store numbers its records from 1, so the two records saveGame adds are
			// 1 and 2.
			byte[] data = store.getRecord(1);
			level = data[0];
			hard = 0 != data[1];
			lives = data[2];
			score = Integer.parseInt(new String(store.getRecord(2)));
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void paint(Graphics g) {
		Gfx.setGraphics(g);
		if (null != message) {
			Gfx.drawMessage(message, message2);
		} else if (null != map) {
			Gfx.setClip(0, 0, 128, 128);
			Gfx.setColor(0x000000);
			Gfx.fillRect(0, 0, 128, 128);

			// The cave scrolls to keep the player in the middle of the 128x119 view below the
			// status bar.
			final int viewX = scroll(px, width, 128);
			final int viewY = scroll(py, height, 119);
			Gfx.translate(-viewX, 9 - viewY);
			Gfx.setClip(viewX, viewY, 128, 119);
			for (int i = 0; i < map.length; ++i) {
				int tile = map[i] & 0x0F;
				if (PLAYER == tile) {
					tile = EMPTY;
				} else if (EXIT == tile && collected >= needed) {
					// Tile 7 of the image, the open exit; PLAYER never reaches drawTile, having
					// been turned into EMPTY above.
					tile = 7;
				}
				Gfx.drawTile(tile, i % width * 16, i / width * 16);
			}
			if (alive) {
				Gfx.drawRockford(0, px * 16, py * 16 - 3);
			}
			Gfx.translate(viewX, viewY - 9);

			// status bar: diamonds still needed, time, score, lives
			Gfx.setClip(0, 0, 128, 9);
			Gfx.setColor(0x000000);
			Gfx.fillRect(0, 0, 128, 9);
			Gfx.drawIcon(0, 0, 0);
			Gfx.drawNumber(Math.max(needed - collected, 0), 11, 1, 2, 0);
			Gfx.drawIcon(1, 22, 0);
			Gfx.drawNumber(time, 33, 1, 3, 0);
			Gfx.drawIcon(2, 48, 0);
			Gfx.drawNumber(score, 63, 1, 5, 0);
			Gfx.drawIcon(3, 104, 0);
			Gfx.drawNumber(lives, 115, 1, 1, 0);
		}
		Gfx.setBacklight();
	}

	/**
	 * Centres a tile in the view, clamped to the cave: tile 20 of 40 in 128 pixels gives 20 * 16 +
	 * 8 - 64 = 264, inside 0..512. A cave narrower than the view gives 0.
	 */
	private static int scroll(int tile, int tiles, int view) {
		final int pos = tile * 16 + 8 - view / 2;
		return Math.max(0, Math.min(pos, tiles * 16 - view));
	}

	public void keyPressed(int keyCode) {
		held = true;
		switch (keyCode) {
		case -1:
		case KEY_NUM2:
			dx = 0;
			dy = -1;
			break;
		case -2:
		case KEY_NUM8:
			dx = 0;
			dy = 1;
			break;
		case -3:
		case KEY_NUM4:
			dx = -1;
			dy = 0;
			break;
		case -4:
		case KEY_NUM6:
			dx = 1;
			dy = 0;
			break;
		case -7:
		case -11:
			// leaves the game, which is saved
			running = false;
			break;
		}
	}

	public void keyReleased(int keyCode) {
		held = false;
	}
}
