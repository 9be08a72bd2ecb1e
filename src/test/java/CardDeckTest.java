/*
 * Checks CardDeck against the test's own copy of the four value rows. Dealing all 52 cards must
 * give each card once and move the count by exactly that card's value. It must then end on the
 * row's whole-deck sum with the deck empty, both for a new deck and after a reset in mid-deck.
 */
import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class CardDeckTest {

	// Each system's value, rank by rank from the ace to the king, as its reference grid shows.
	static final int[][] VALUES = {
			{ -1, 1, 1, 1, 1, 1, 0, 0, 0, -1, -1, -1, -1 },
			{ -1, 1, 1, 1, 1, 1, 1, 0, 0, -1, -1, -1, -1 },
			{ 0, 0, 1, 1, 1, 1, 1, 0, 0, -1, -1, -1, -1 },
			{ 0, 1, 1, 2, 2, 1, 1, 0, 0, -2, -2, -2, -2 } };

	private static void dealsAWholeDeckByItsValues(CardDeck deck, int mode, int sum) {
		Set<Integer> seen = new HashSet<Integer>();
		for (int i = 0; i < 52; i++) {
			assertFalse(deck.isEmpty());
			int before = deck.getTarget();
			deck.deal();
			assertTrue(seen.add(deck.getCard()));
			assertEquals(VALUES[mode][deck.getCard() / 4], deck.getTarget() - before);
		}
		assertEquals(52, seen.size());
		assertEquals(sum, deck.getTarget());
		assertTrue(deck.isEmpty());
	}

	@Test
	public void eachSystemCountsEachRankAndAWholeDeckSumsUp() {
		// A deck holds four cards of each rank, so each sum is four times a row's total: the first
		// and last rows add to 0, while the KO and Three-Seven rows add to 1 and give 4.
		int[] sums = { 0, 4, 4, 0 };
		for (int mode = 0; mode < 4; mode++) {
			CardDeck deck = new CardDeck();
			deck.mode = (byte) mode;
			assertEquals(0, deck.getTarget());
			dealsAWholeDeckByItsValues(deck, mode, sums[mode]);
		}
	}

	@Test
	public void resetShufflesAWholeDeckFromACountOfZero() {
		CardDeck deck = new CardDeck();
		deck.mode = 1;
		for (int i = 0; i < 30; i++) {
			deck.deal();
		}
		deck.reset();
		assertEquals(0, deck.getTarget());
		// Thirty deals under mode 1 leave the count away from 0; after reset the whole deck must
		// deal again and still sum to 4.
		dealsAWholeDeckByItsValues(deck, 1, 4);
	}
}
