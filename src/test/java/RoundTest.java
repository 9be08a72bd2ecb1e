/*
 * Plays whole rounds through GameDriver and checks the screen against the test's own count of the
 * cards dealt. Both painters are swapped for recorders, so the shown texts can be checked by
 * equality. The tests cover a right answer and its rank, a wrong answer with the true count and a
 * replay from zero, and a sound-off choice that carries over to a new screen.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.game.Sprite;

import org.junit.Before;
import org.junit.Test;

public class RoundTest {

	private static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, STAR = 42;
	private static final int SELECT = KeyCodes.keyOk, BACK = KeyCodes.keyBack;

	private GameCore game;
	private final List<String> texts = new ArrayList<String>();

	@Before
	public void start() throws Exception {
		game = GameDriver.start();
		// Every text handed to either painter through setText is kept in texts, and it is still
		// drawn as before.
		game.textPainter = recording();
		game.titlePainter = recording();
	}

	private TextPainter recording() {
		return new TextPainter(Font.getDefaultFont()) {
			public void setText(String text) {
				texts.add(text);
				super.setText(text);
			}
		};
	}

	/** From mode selection: sets the cards and the difficulty, and starts the round. */
	private CardDeck startRound(int cards, int difficulty) throws Exception {
		GameDriver.press(SELECT);
		GameDriver.waitForPhase(0, 7);
		// The card count starts from 5 here: one right or left press per step until i reaches
		// cards, so 8 takes three rights and 2 takes three lefts.
		for (int i = 5; i != cards; i += cards > 5 ? 1 : -1) {
			GameDriver.press(cards > 5 ? RIGHT : LEFT);
		}
		GameDriver.press(DOWN);
		// The loop counts difficulty from 1, so a difficulty d takes d − 1 right presses.
		for (int i = 1; i < difficulty; i++) {
			GameDriver.press(RIGHT);
		}
		GameDriver.press(SELECT);
		return (CardDeck) GameDriver.get(game.screen, "deck");
	}

	/** Waits for the answer, noting each card dealt; returns its running count in the mode. */
	private int watchCards(CardDeck deck, int mode, int cards) throws Exception {
		// Keyed by roundCounter, the map holds one card per round even when the poll sees the same
		// phase-5 frame many times.
		Map<Integer, Integer> dealt = new TreeMap<Integer, Integer>();
		GameDriver.waitFor("the answer", () -> {
			if (game.screen.state == 1 && GameDriver.screenInt("phase") == 5) {
				dealt.put(GameDriver.screenInt("roundCounter"), deck.getCard());
			}
			return game.screen.state == 1 && GameDriver.screenInt("phase") == 12;
		});
		// Exactly one card per requested round must have been seen before phase 12 asks for the
		// count.
		assertEquals(cards, dealt.size());
		int count = 0;
		for (int card : dealt.values()) {
			count += CardDeckTest.VALUES[mode][card / 4];
		}
		return count;
	}

	private void answer(int value) throws Exception {
		// Up raises the entered value one step at a time from 0, and star flips its sign, so −3
		// takes three ups and then one star.
		GameDriver.pressAt(1, 12, UP, Math.abs(value));
		if (value < 0) {
			GameDriver.pressAt(1, 12, STAR, 1);
		}
		assertEquals(value, GameDriver.screenInt("value"));
		GameDriver.press(SELECT);
		GameDriver.waitForPhase(1, 14);
	}

	@Test
	public void theRunningCountIsCorrectAndRanksBySettings() throws Exception {
		GameDriver.pressAt(0, 4, LEFT, 1);
		CardDeck deck = startRound(8, 5);
		int count = watchCards(deck, 3, 8);
		answer(count);
		assertTrue(texts.contains(Strings.correctText));
		assertFalse(texts.contains(Strings.wrongText));
		// Eight cards at difficulty 5 are expected to give rank 2, and its title shows on the rank
		// screen, state 2 phase 1.
		assertEquals(2, GameDriver.get(game.screen, "rank"));
		GameDriver.press(SELECT);
		GameDriver.waitForPhase(2, 1);
		assertTrue(texts.contains(Strings.rankTitle2));
	}

	@Test
	public void aWrongAnswerShowsTheCountAndAReplayDealsFromZero() throws Exception {
		CardDeck deck = startRound(2, 5);
		int count = watchCards(deck, 0, 2);
		answer(count + 1);
		assertTrue(texts.contains(Strings.wrongText));
		// The wrong-answer text is answerPrefix joined with the true count, for example "The count
		// was -3".
		assertTrue(texts.contains(Strings.answerPrefix + count));
		GameDriver.press(SELECT);
		GameDriver.waitForPhase(2, 1);
		// Back on the rank screen deals again from a count of 0, and the next two cards must sum
		// to the deck's target.
		GameDriver.press(BACK);
		assertEquals(0, deck.getTarget());
		assertEquals(0, watchCards(deck, 0, 2) - deck.getTarget());
	}

	@Test
	public void soundOffShowsTheOffIconAndStaysForTheNextScreen() throws Exception {
		startRound(1, 5);
		GameDriver.waitForPhase(1, 5);
		GameDriver.press(BACK);
		GameDriver.waitFor("the menu", () -> GameDriver.get(game.screen, "soundIcon") != null);
		GameDriver.press(DOWN, SELECT);
		assertFalse(game.soundOn);
		// Frame 3 is the icon expected while sound is off, and soundMode 3 must reach the fresh
		// screen after Main menu.
		assertEquals(3, ((Sprite) GameDriver.get(game.screen, "soundIcon")).getFrame());
		GameDriver.press(DOWN, SELECT);
		GameDriver.waitForPhase(0, 4);
		assertFalse(game.soundOn);
		assertEquals(3, GameDriver.screenInt("soundMode"));
	}
}
