/*
 * Runs the game as a state machine on its own thread: run calls nextState while holding
 * BoulderDashMIDlet.lock to build and start one Activity screen, then waits until that screen
 * calls notifyAll on the lock. After the splash the states alternate between game screen and level
 * screen. The game screen's packed result decides whether play goes on or the MIDlet quits.
 */
package net.norvalix.boulderdash;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.Activity;
import unnamed.BoulderDashCanvas;
import unnamed.Gfx;
import unnamed.LevelScreen;
import unnamed.SplashCanvas;

/**
 * Boulderdash for J2ME java.
 */
public final class BoulderDashMIDlet extends MIDlet implements Runnable {

	private Activity currentScreen;
	/**
	 * Starts at -1 so that the first nextState call lands on 0, the splash.
	 */
	private int state = -1;
	private BoulderDashCanvas gameScreen;
	private LevelScreen levelScreen;

	/**
	 * Starts true, so the first move from splash to game never reads levelScreen, which is still
	 * null at that point.
	 */
	public static boolean hardMode = true;
	private boolean running;
	public static final Object lock = new Object();
	public static long splashUntil;

	public BoulderDashMIDlet() {
	}

	public void startApp() {
		// A resume after pauseApp goes on with the loop already running.
		if (!running) {
			running = true;
			new Thread(this).start();
		}
	}

	public void pauseApp() {
		if (null != currentScreen) {
			currentScreen.stop();
		}
	}

	public void destroyApp(boolean unconditional)
			throws MIDletStateChangeException {
		// A conditional destroy is refused by throwing; only an unconditional one stops the
		// current screen.
		if (!unconditional) {
			throw new MIDletStateChangeException();
		}
		if (null != currentScreen) {
			currentScreen.stop();
		}
	}

	public void quit() {
		running = false;
		try {
			destroyApp(true);
		} catch (MIDletStateChangeException e) {
		}
		notifyDestroyed();
	}

	private void nextState() {

		int result;
		boolean hard;
		int level;

		// Wraps 3 back to 1, so the splash is shown once and the game and level screens then
		// alternate.
		state++;
		if (state > 2) {
			state = 1;
		}
		switch (state) {
		case 0: { // splash
			Gfx.loadTitleImages();
			SplashCanvas splash;
			splash = new SplashCanvas();
			splash.init(this);
			currentScreen = splash;
			break;
		}
		case 1: { // game screen
			currentScreen = null;
			Gfx.releaseImages();
			int score = -1;
			if (!hardMode) {
				score = levelScreen.getScore();
			}
			levelScreen = null;
			collectGarbage();
			gameScreen = new BoulderDashCanvas();
			BoulderDashCanvas.pendingScore = score;
			gameScreen.initialize(this);
			currentScreen = gameScreen;
			break;
		}
		case 2: { // level screen
			result = gameScreen.getState();
			currentScreen = null;
			// In the low byte, 0 means died, 1 means completed and any other value quits. Bits 8
			// to 15 hold the level and bit 16 the hard flag.
			boolean died = 0 == (result & 0xFF);
			boolean completed = 1 == (result & 0xFF);
			gameScreen = null;
			collectGarbage();
			if (died || completed) {
			} else {
				quit();
				return;
			}
			Gfx.loadGameImages();
			level = ((result >> 8) & 0xFF);
			hard = (((result >> 16) & 0x01) != 0);
			// Example: result 0x001100 means died on level 17 with the hard bit clear. hardMode
			// still becomes true because 17 > 16, so the next game screen gets pendingScore -1.
			hardMode = hard | level > 16;
			levelScreen = new LevelScreen();
			levelScreen.init(this, Display.getDisplay(this), level, hard, completed);			
			currentScreen = levelScreen;
			break;
		}
		}
		currentScreen.start();
	}

	public void run() {
		running = true;
		while (running) {
			// Each screen calls notifyAll on lock when it finishes, which lets this loop advance
			// to the next state. The screen is started while the lock is held, so a screen that
			// finishes at once still waits for this loop to be waiting.
			synchronized (lock) {
				nextState();
				try {
					lock.wait();
				} catch (InterruptedException e) {
				}
			}
		}
	}

	public static void collectGarbage() {
		Runtime runtime = Runtime.getRuntime();
		long free = runtime.freeMemory();
		try {
			// The array asks for more bytes than are free, so it normally fails with
			// OutOfMemoryError; that error is caught before gc runs.
			byte[] filler = new byte[(int) free + 16];
		} catch (OutOfMemoryError e) {
		}
		runtime.gc();
	}

	public static void busyWait(long ms) {
		// ms becomes an absolute deadline, and the loop yields until the clock passes it.
		ms += System.currentTimeMillis();
		while (System.currentTimeMillis() < ms) {
			Thread.yield();
		}
	}
}
