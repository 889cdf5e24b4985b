/*
 * Starts the game's MIDlet in MicroEmulator's headless host and lets tests drive whichever screen
 * is current, reaching its key handlers by reflection. The tests find out where the game has got
 * to by looking at live thread stacks instead of screen state: waitFor polls every thread for a
 * frame of a class in package unnamed running one of the named methods. levelScreen polls until
 * the current Displayable is a LevelScreen. Both poll every 50 ms and fail the test after 30
 * seconds.
 */
package unnamed;

import static org.junit.Assert.fail;

import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import net.norvalix.boulderdash.BoulderDashMIDlet;

/**
 * Runs the real MIDlet in MicroEmulator's headless host and drives its current screen.
 */
final class Host {
	/**
	 * The negative codes are those LevelScreen.keyPressed switches on (-1 up, -2 down, -3 left, -4
	 * right, -7 leave), and 48 is the character '0'.
	 */
	static final int KEY_0 = 48, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, BACK = -7;

	static void start() {
		// Both test classes call this, so the check keeps a second class from launching the MIDlet
		// again in the same JVM.
		if (!(MIDletBridge.getCurrentMIDlet() instanceof BoulderDashMIDlet)) {
			Headless.main(new String[] { "--usesystemclassloader", BoulderDashMIDlet.class.getName() });
		}
	}

	static Displayable current() {
		return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
	}

	static void send(Displayable screen, String method, int key) throws Exception {
		// getMethod finds only public methods, so the screen's class must declare keyPressed and
		// keyReleased public, as LevelScreen does.
		screen.getClass().getMethod(method, int.class).invoke(screen, key);
	}

	/** Holds a key for a few frames, as a thumb does. */
	static void press(int... keys) throws Exception {
		for (int key : keys) {
			Displayable screen = current();
			send(screen, "keyPressed", key);
			// 300 ms spans two or more 125 ms frames, so the move repeats while held; the 200 ms
			// after release lets a frame clear it before the next key.
			Thread.sleep(300);
			send(screen, "keyReleased", key);
			Thread.sleep(200);
		}
	}

	/** Waits until a thread of the game runs one of these methods, and names it. */
	static String waitFor(String... methods) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
				for (StackTraceElement frame : stack) {
					// A match anywhere in a stack counts, not only the top frame, and any thread
					// of the package may supply it.
					if (frame.getClassName().startsWith("unnamed.")
							&& Arrays.asList(methods).contains(frame.getMethodName())) {
						return frame.getMethodName();
					}
				}
			}
		}
		fail("the game never ran " + Arrays.toString(methods));
		// Unreachable, since fail throws; it only satisfies the compiler.
		return null;
	}

	static LevelScreen levelScreen() throws InterruptedException {
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			if (current() instanceof LevelScreen) {
				return (LevelScreen) current();
			}
		}
		fail("no level screen");
		return null;
	}
}
