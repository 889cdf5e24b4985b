/*
 * Checks the cave rules by building LevelScreen objects directly from literal caves and calling
 * step and keyPressed on the test thread, with no frame loop or display. A cave literal is the
 * needed diamonds and seconds, then rows of tile characters, for example "W" steel, "r" boulder,
 * "d" diamond, "P" player and "X" exit. The texts, font width and the high-score record store are
 * checked too, once Host has started the emulator.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.LevelScreen.*;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules that play, the texts and the stored high scores rest on.
 */
public class RulesTest {
	@BeforeClass
	public static void startHost() {
		Host.start();
	}

	/**
	 * init with null MIDlet and Display suffices because run is never called; setCave alone builds
	 * the map.
	 */
	private static LevelScreen cave(boolean hard, String cave) {
		LevelScreen screen = new LevelScreen();
		screen.init(null, null, 1, hard, false);
		screen.setCave(cave);
		return screen;
	}

	private static int at(LevelScreen screen, int x, int y) {
		// The byte is compared whole, so FALLING and SCANNED bits show in the assertions.
		return screen.map[y * screen.width + x];
	}

	@Test
	public void bouldersAndDiamondsFallOneTileAStepAndRollOffRoundThings() {
		LevelScreen screen = cave(false, "0 100\nWWWWWWW\nW  r dW\nW     W\nW  r  W\nW.....W\nWWWWWWW");
		// Width 7: the boulder at (3,1) and diamond at (5,1) each drop one row; the bottom-up scan
		// has already passed the rows they drop into, so neither moves twice.
		screen.step();
		assertEquals(BOULDER | FALLING, at(screen, 3, 2));
		assertEquals(DIAMOND | FALLING, at(screen, 5, 2));
		assertEquals(EMPTY, at(screen, 3, 1));
		// landing on a boulder it rolls left, and falls only in the next step
		screen.step();
		assertEquals(BOULDER | FALLING, at(screen, 2, 2));
		assertEquals(EMPTY, at(screen, 3, 2));
		screen.step();
		screen.step();
		// Step 3 drops the rolled boulder to (2,3); step 4 finds dirt below, which is not round,
		// and clears FALLING, as it does for the boulder on dirt at (3,3) and the diamond that
		// stopped at (5,3) in step 3.
		assertEquals(BOULDER, at(screen, 2, 3));
		assertEquals(BOULDER, at(screen, 3, 3));
		assertEquals(DIAMOND, at(screen, 5, 3));
	}

	@Test
	public void onlyAFallingBoulderKillsThePlayer() {
		// The boulder at (1,1) rests on the player without FALLING, and the player is not round,
		// so it stays; in the second cave the boulder falls to (2,2) first, then lands on the
		// player while falling.
		LevelScreen screen = cave(false, "0 100\nWWWWW\nWr rW\nWP  W\nW  PW\nWWWWW");
		screen.step();
		assertTrue(screen.alive);
		assertEquals(BOULDER, at(screen, 1, 1));
		screen = cave(false, "0 100\nWWWWW\nW r W\nW   W\nW P W\nWWWWW");
		screen.step();
		assertTrue(screen.alive);
		screen.step();
		assertFalse(screen.alive);
	}

	@Test
	public void playerPushesABoulderOnlyIntoEmptySpace() {
		LevelScreen screen = cave(false, "0 100\nWWWWWWW\nWPr  .W\nWWWWWWW");
		// Nothing releases the key and step never clears dx, so every step moves right: the
		// boulder is pushed to (3,1), then (4,1), and the third push fails on the dirt at (5,1).
		screen.keyPressed(-4);
		screen.step();
		screen.step();
		screen.step();
		assertEquals(3, screen.px);
		assertEquals(BOULDER, at(screen, 4, 1));
		assertEquals(DIRT, at(screen, 5, 1));
	}

	@Test
	public void exitOpensOnceEnoughDiamondsAreCollected() {
		LevelScreen screen = cave(false, "2 100\nWWWWWW\nWddPXW\nWWWWWW");
		// The exit at (4,1) stays shut with 0 of 2 diamonds, so the first move right is refused
		// and px stays 3.
		screen.keyPressed(-4);
		screen.step();
		assertEquals(3, screen.px);
		screen.keyPressed(-3);
		screen.step();
		screen.step();
		assertEquals(2, screen.collected);
		assertEquals(20, screen.score);
		screen.keyPressed(-4);
		// Two steps walk back over the emptied diamond squares to (3,1); the third enters the now
		// open exit.
		screen.step();
		screen.step();
		assertFalse(screen.finished);
		screen.step();
		assertTrue(screen.finished);
	}

	@Test
	public void timeRunsOutAfterItsSecondsAndHardModeHalvesThem() {
		// The clock drops every eighth step: 2 becomes 1 after 8 steps and 0 after 16, which
		// kills.
		LevelScreen screen = cave(false, "0 2\nWWW\nWPW\nWWW");
		for (int i = 0; i < 8; ++i) {
			screen.step();
		}
		assertEquals(1, screen.time);
		assertTrue(screen.alive);
		for (int i = 0; i < 8; ++i) {
			screen.step();
		}
		assertFalse(screen.alive);
		screen = cave(true, "0 2\nWWW\nWPW\nWWW");
		// 2 seconds halved by integer division leaves 1.
		assertEquals(1, screen.time);
	}

	@Test
	public void textsHold154LinesAndTheLanguageCodeAndMeasureInEitherCase() {
		Texts texts = Texts.getInstance();
		// With 154 lines counted from 0, the last, index 153, holds the language code.
		assertEquals("EN", texts.getString(153));
		assertTrue(texts.english);
		assertNull(texts.getString(152));
		assertEquals("YES", texts.getString(150));
		assertEquals(Gfx.stringWidth("CAVE"), Gfx.stringWidth("Cave"));
	}

	@Test
	public void hiscoresRoundTripAndAnEmptyStoreLeavesTheTable() throws Exception {
		Storage storage = Storage.getInstance();
		String[] names = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J" };
		int[] scores = { 90, 80, 70, 60, 50, 40, 30, 20, 10, 0 };
		try {
			// Deleting first makes the load meet an absent store; the exception when none exists
			// is ignored.
			RecordStore.deleteRecordStore("hiscores");
		} catch (Exception e) {
		}
		String[] loadedNames = { "-", "-", "-", "-", "-", "-", "-", "-", "-", "-" };
		int[] loadedScores = new int[10];
		storage.loadHiscores(loadedNames, loadedScores);
		// Loading from the absent store leaves the arrays as they were.
		assertEquals("-", loadedNames[0]);
		storage.saveHiscores(names, scores);
		storage.loadHiscores(loadedNames, loadedScores);
		assertArrayEquals(names, loadedNames);
		assertArrayEquals(scores, loadedScores);
	}
}
