/*
 * Drives the real GameCore through GameDriver with key presses and reads the training screen's
 * fields between frames. The tests cover the start at mode selection on a 240×320 canvas and the
 * soft-key labels under a right-to-left locale. They also cover mode wrapping, help scrolling, the
 * ranges of the settings, and the in-round menu's Main menu and Quit paths.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class GameCoreTest {

	/**
	 * Arrow codes are the ones KeyCodes names for the same phone: up −1, down −6, left −2 and
	 * right −5.
	 */
	private static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5;
	private static final int SELECT = KeyCodes.keyOk, BACK = KeyCodes.keyBack;

	private GameCore game;

	@Before
	public void start() throws Exception {
		game = GameDriver.start();
	}

	private int screenInt(String name) {
		return GameDriver.screenInt(name);
	}

	/**
	 * The first select leaves mode selection for the settings phase 7; the second starts the
	 * round, which counts as begun once state 1 phase 5 shows.
	 */
	private void startRound() throws Exception {
		GameDriver.press(SELECT);
		GameDriver.waitForPhase(0, 7);
		GameDriver.press(SELECT);
		GameDriver.waitForPhase(1, 5);
	}

	@Test
	public void startsAtModeSelectionOnTheFullCanvas() {
		assertSame(game, Display.getDisplay(GameDriver.midlet).getCurrent());
		assertEquals(240, Layout.width);
		assertEquals(320, Layout.height);
		assertEquals(0, game.screen.state);
		assertEquals(0, screenInt("selectedIndex"));
		assertFalse(GameCore.cardsActive);
	}

	@Test
	public void aRightToLeftLocaleSwapsTheSoftKeyLabels() throws Exception {
		assertEquals(Strings.selectKeyLabel, GameDriver.get(game.screen, "leftLabel"));
		// The locale is read when a GameCore is built, so the property is set before
		// GameDriver.start and cleared afterwards so later tests see the default.
		System.setProperty("microedition.locale", "he-IL");
		try {
			game = GameDriver.start();
			assertEquals(Strings.backKeyLabel, GameDriver.get(game.screen, "leftLabel"));
		} finally {
			System.clearProperty("microedition.locale");
		}
	}

	@Test
	public void leftAndRightGoThroughTheFourModesAndWrap() throws Exception {
		// Right from index 0 visits 1, 2 and 3 and then wraps to 0; one left from 0 wraps to 3.
		int[] expected = { 1, 2, 3, 0 };
		for (int i = 0; i < 4; i++) {
			GameDriver.pressAt(0, 4, RIGHT, 1);
			assertEquals(expected[i], screenInt("selectedIndex"));
		}
		GameDriver.pressAt(0, 4, LEFT, 1);
		assertEquals(3, screenInt("selectedIndex"));
	}

	@Test
	public void upAndDownScrollTheHelpAndHoldAtTheTop() throws Exception {
		int step = game.titlePainter.getScrollStep();
		// Each down moves the help by one scroll step of the title painter, and three ups from two
		// steps stop at 0.
		GameDriver.pressAt(0, 4, DOWN, 2);
		assertEquals(2 * step, screenInt("scrollOffset"));
		GameDriver.pressAt(0, 4, UP, 3);
		assertEquals(0, screenInt("scrollOffset"));
	}

	@Test
	public void settingsHoldCardsAndDifficultyInRangeAndBackReturns() throws Exception {
		GameDriver.press(SELECT);
		GameDriver.waitForPhase(0, 7);
		// Five lefts from the starting count stop at the floor of 1, and twenty-five rights stop
		// at the ceiling of 20.
		GameDriver.press(LEFT, LEFT, LEFT, LEFT, LEFT);
		assertEquals(1, screenInt("cardCount"));
		for (int i = 0; i < 25; i++) {
			GameDriver.press(RIGHT);
		}
		assertEquals(20, screenInt("cardCount"));
		GameDriver.press(DOWN, DOWN, LEFT);
		// Lefts stop difficulty at 1, and six rights from there stop at 5.
		assertEquals(1, screenInt("difficulty"));
		GameDriver.press(RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT);
		assertEquals(5, screenInt("difficulty"));
		GameDriver.press(BACK);
		GameDriver.waitForPhase(0, 4);
	}

	@Test
	public void backInARoundOpensTheMenuWhoseMainMenuGivesAFreshScreen() throws Exception {
		GameDriver.pressAt(0, 4, RIGHT, 1);
		startRound();
		assertTrue(GameCore.cardsActive);
		TrainingScreen round = game.screen;
		GameDriver.press(BACK);
		assertTrue(round.menuOpen);
		// From the menu's first item, two downs reach Main menu, which is expected to replace the
		// screen with a new one at index 0 with the menu closed.
		GameDriver.press(DOWN, DOWN, SELECT);
		assertNotSame(round, game.screen);
		GameDriver.waitForPhase(0, 4);
		assertEquals(0, screenInt("selectedIndex"));
		assertFalse(game.screen.menuOpen);
	}

	@Test
	public void quitAsksFirstThenEndsTheMIDlet() throws Exception {
		startRound();
		// Back opens the menu and three downs reach Quit; selecting it only asks, and back then
		// cancels with the menu still open.
		GameDriver.press(BACK, DOWN, DOWN, DOWN, SELECT);
		assertTrue((Boolean) GameDriver.get(game.screen, "confirming"));
		GameDriver.press(BACK);
		assertFalse((Boolean) GameDriver.get(game.screen, "confirming"));
		assertTrue(game.screen.menuOpen);
		assertSame(GameDriver.midlet, MIDletBridge.getCurrentMIDlet());
		// Select on Quit asks again and the second select confirms. The MIDlet then stops being
		// current, and loop is null because destroyApp calls stop.
		GameDriver.press(SELECT, SELECT);
		assertNotSame(GameDriver.midlet, MIDletBridge.getCurrentMIDlet());
		assertNull(GameDriver.get(game, "loop"));
	}
}
