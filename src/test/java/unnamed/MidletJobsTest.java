/*
 * Runs the MIDlet's jobs as tests in name order against one MIDlet started once, so each test
 * begins on the main menu where the one before it left off. Menu positions, unlocked levels, the
 * saved game and the high-score table carry over from test to test. The f test leaves cave 1
 * through the exit and then quits the game, g continues that saved game, and h relies on the
 * unlock made in f. i seeds the high-score table that j checks again. Every test gets 90 seconds.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Host.*;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import net.norvalix.boulderdash.BoulderDashMIDlet;

/**
 * The jobs of the MIDlet, one after another in one run of it, each from the main menu back to it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MidletJobsTest {
	/**
	 * The same singleton the game writes, so its fields show the game's changes at once; d also
	 * reloads it to see what was stored.
	 */
	private static final Storage storage = Storage.getInstance();
	/**
	 * The score when cave 1 was left in f, which g expects the continued game to restore.
	 */
	private static int leftScore;

	@Rule
	public Timeout timeout = Timeout.seconds(90);

	@BeforeClass
	public static void startMidlet() {
		start();
	}

	@Test
	public void a_splashThenMainMenu() throws Exception {
		// The splash screen is waiting inside waitMillis, so it is showing before keys are sent.
		waitFor("waitMillis");
		assertTrue(current() instanceof SplashCanvas);
		// each key cuts one stage of the splash short
		press(SELECT, SELECT, SELECT);
		assertEquals("runMenu", waitFor("runMenu"));
		assertTrue(current() instanceof BoulderDashCanvas);
	}

	@Test
	public void b_menuSkipsDisabledContinueToHighScores() throws Exception {
		press(DOWN, SELECT);
		waitFor("showHighScores");
		press(KEY_0);
		assertEquals("runMenu", waitFor("runMenu"));
	}

	@Test
	public void c_helpPagesAndScrolls() throws Exception {
		press(UP, UP, UP, UP, SELECT);
		Thread.sleep(300);
		press(SELECT);
		waitFor("showHelp");
		press(RIGHT, RIGHT, LEFT, DOWN, UP);
		assertEquals("showHelp", waitFor("showHelp"));
		press(BACK);
		press(BACK);
		waitFor("runMenu");
	}

	@Test
	public void d_musicSwitchIsSaved() throws Exception {
		// Read first so the test passes whichever way the switch starts.
		final boolean before = storage.musicOn;
		press(UP, UP, UP, SELECT);
		waitFor("runToggleMenu");
		press(SELECT, BACK);
		waitFor("runMenu");
		assertEquals(!before, storage.musicOn);
		// Reloading replaces the fields with the stored values, so the second assertion checks the
		// saved copy, not memory.
		storage.load();
		assertEquals(!before, storage.musicOn);
	}

	@Test
	public void e_creditsStopOnKey() throws Exception {
		press(UP, UP, SELECT);
		waitFor("showCredits");
		press(KEY_0);
		assertEquals("runMenu", waitFor("runMenu"));
	}

	@Test
	public void f_caveToExitOpensNextLevel() throws Exception {
		press(SELECT, SELECT, SELECT);
		LevelScreen screen = levelScreen();
		assertEquals(1, screen.level);
		// unlockedLevels is indexed from 0, and play sets entry [level] after cave level, so index
		// 1 is cave 2's entry and is set by finishing cave 1.
		assertEquals(0, storage.unlockedLevels[1]);
		// cave 1 is one row of diamonds ending at the exit
		send(screen, "keyPressed", RIGHT);
		while (screen.level < 2) {
			Thread.sleep(50);
		}
		send(screen, "keyReleased", RIGHT);
		assertEquals(1, storage.unlockedLevels[1]);
		// Diamonds give 10 each, and finishing adds the seconds left to the score, so the total
		// exceeds 50.
		assertTrue(screen.score > 50);
		leftScore = screen.score;
		// Leaving stops the game while it is not over, so saveGame stores level 2, the lives and
		// the score.
		press(BACK);
		waitFor("runMenu");
		// getScore gives 0 for a game that is not over.
		assertEquals(0, screen.getScore());
	}

	@Test
	public void g_continueResumesLeftGameWhichHostPauseSavesAgainAndResumeGoesOn() throws Exception {
		// A saved game now exists, so the first step down lands on Continue instead of skipping
		// it.
		press(DOWN, SELECT);
		LevelScreen screen = levelScreen();
		// loadGame runs before play, so once play is on a stack the saved fields have been read
		// back.
		waitFor("play");
		assertEquals(2, screen.level);
		assertEquals(leftScore, screen.score);
		assertEquals(3, screen.lives);
		BoulderDashMIDlet midlet = (BoulderDashMIDlet) MIDletBridge.getCurrentMIDlet();
		// Pausing is expected to leave the level, save it and return to the menu.
		midlet.pauseApp();
		waitFor("runMenu");
		assertTrue(hasSavedGame());
		// resuming goes on with the one screen loop there is
		midlet.startApp();
		Thread.sleep(500);
		int loops = 0;
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement frame : stack) {
				if (frame.getClassName().equals(BoulderDashMIDlet.class.getName()) && frame.getMethodName().equals("run")) {
					loops++;
				}
			}
		}
		// Exactly one thread must be in BoulderDashMIDlet.run; a second would mean resuming
		// started another screen loop.
		assertEquals(1, loops);
	}

	@Test
	public void h_newGameOffersOnlyUnlockedLevels() throws Exception {
		// levels 3 and 4 are locked, so the second step down lands on level 5
		press(SELECT, SELECT, DOWN, DOWN, SELECT);
		assertEquals(5, levelScreen().level);
		press(BACK);
		waitFor("runMenu");
	}

	@Test
	public void i_lostGameEntersHighScore() throws Exception {
		final String[] names = new String[11];
		// Ten seeded scores descending from 500; a lost game scoring between 100 and 5 goes in at
		// index 5, pushing SEED5 to 6 and dropping the 1, so index 9 then holds 2.
		final int[] scores = { 500, 400, 300, 200, 100, 5, 4, 3, 2, 1, 0 };
		for (int i = 0; i < 10; ++i) {
			names[i] = "SEED" + i;
		}
		storage.saveHiscores(names, scores);
		press(SELECT, SELECT, SELECT);
		final int score = loseGame(false);
		assertEquals("enterHighScore", waitFor("enterHighScore", "runMenu"));
		press(SELECT, SELECT, SELECT, SELECT, SELECT, SELECT, SELECT, SELECT, SELECT);
		waitFor("showHighScores");
		press(SELECT);
		waitFor("runMenu");
		storage.loadHiscores(names, scores);
		assertEquals(score, scores[5]);
		assertEquals("AAAAAAAA", names[5]);
		assertEquals("SEED5", names[6]);
		assertEquals(2, scores[9]);
		// saveGame deletes the store and writes nothing for a game that is over.
		assertFalse(hasSavedGame());
	}

	@Test
	public void j_hardGameScoreSkipsHighScores() throws Exception {
		final String[] names = new String[10];
		final int[] scores = new int[10];
		press(SELECT, DOWN, SELECT, SELECT);
		loseGame(true);
		// getScore returns 0 for a hard game, so the menu comes back without the name entry.
		assertEquals("runMenu", waitFor("enterHighScore", "runMenu"));
		storage.loadHiscores(names, scores);
		// The table is unchanged from i, its lowest entry still 2.
		assertEquals(2, scores[9]);
	}

	@Test
	public void k_cheatKeysOpenEveryLevel() throws Exception {
		// The key codes are the characters of the digits; they start level 240, which unlocks
		// every cave instead of playing.
		press('7', '6', '2', '5', '3', '6', '7', '3');
		assertEquals(240, levelScreen().level);
		waitFor("runMenu");
		for (int i = 0; i < 16; ++i) {
			assertEquals(1, storage.unlockedLevels[i]);
		}
	}

	@Test
	public void z_exitAsksFirst() throws Exception {
		// back jumps to the last entry, the exit
		press(BACK);
		waitFor("runConfirm");
		press(DOWN, SELECT);
		// Choosing the second entry declines, and the menu comes back.
		assertEquals("runMenu", waitFor("runConfirm", "runMenu"));
		press(BACK);
		waitFor("runConfirm");
		press(SELECT);
		// Polls up to ten seconds for the MIDlet to be gone.
		for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() instanceof BoulderDashMIDlet; ++i) {
			Thread.sleep(100);
		}
		assertFalse(MIDletBridge.getCurrentMIDlet() instanceof BoulderDashMIDlet);
	}

	/** Collects a diamond of cave 1, then lets the time run out for every life. */
	private static int loseGame(boolean hard) throws Exception {
		final LevelScreen screen = levelScreen();
		// alive turns true only once setCave has built the first cave.
		while (!screen.alive) {
			Thread.sleep(20);
		}
		assertEquals(hard, screen.hard);
		// Cave 1 allows 150 seconds, and setCave halves that for a hard game by integer division.
		assertEquals(hard ? 75 : 150, screen.time);
		send(screen, "keyPressed", RIGHT);
		while (0 == screen.score) {
			Thread.sleep(20);
		}
		send(screen, "keyReleased", RIGHT);
		// For each life, waits for the new cave with that many lives, then sets the clock to 1;
		// the next eighth frame takes it to 0 and kills Rockford, and play takes a life, three
		// times in all.
		for (int lives = 3; lives > 0; --lives) {
			while (!screen.alive || screen.lives != lives) {
				Thread.sleep(20);
			}
			screen.time = 1;
			while (screen.lives == lives) {
				Thread.sleep(20);
			}
		}
		assertTrue(screen.over);
		return screen.score;
	}

	private static boolean hasSavedGame() {
		try {
			// Opening without create throws when the store is absent, which reads as no saved
			// game.
			RecordStore.openRecordStore("savegame", false).closeRecordStore();
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
