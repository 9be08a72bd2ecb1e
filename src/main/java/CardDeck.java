import java.util.Random;

/**
 * One shuffled deck of 52 cards. A card is 0..51 and its rank is card / 4: rank 0 is the ace,
 * 1..8 the two to the nine, 9..12 the ten, jack, queen and king. The running count adds each dealt
 * card's value in the counting system that mode picks.
 */
public final class CardDeck {

	// One row a counting system, one value a rank from the ace to the king.
	private static final int[][] VALUES = {
			{ -1, 1, 1, 1, 1, 1, 0, 0, 0, -1, -1, -1, -1 },
			{ -1, 1, 1, 1, 1, 1, 1, 0, 0, -1, -1, -1, -1 },
			{ 0, 0, 1, 1, 1, 1, 1, 0, 0, -1, -1, -1, -1 },
			{ 0, 1, 1, 2, 2, 1, 1, 0, 0, -2, -2, -2, -2 } };

	public byte mode;

	private final Random random = new Random();
	private final int[] cards = new int[52];
	private int dealt;
	private int card;
	private int target;

	public CardDeck() {
		reset();
	}

	/**
	 * Shuffles a whole deck and sets the running count to 0.
	 */
	public void reset() {
		for (int i = 0; i < cards.length; i++) {
			cards[i] = i;
		}
		// Fisher-Yates shuffle: j is drawn from 0..i, the slots not yet fixed, so every order of
		// the 52 cards is equally likely.
		for (int i = cards.length - 1; i > 0; i--) {
			int j = random.nextInt(i + 1);
			int swap = cards[i];
			cards[i] = cards[j];
			cards[j] = swap;
		}
		dealt = 0;
		target = 0;
	}

	/**
	 * Deals the next card and adds its value to the running count.
	 */
	public void deal() {
		// Call only while isEmpty() is false: after 52 deals dealt is 52 and the next read is out
		// of bounds.
		card = cards[dealt++];
		// mode must be 0..3, a row of VALUES. card / 4 gives the rank, e.g. card 37 is rank 9, a
		// ten.
		target += VALUES[mode][card / 4];
	}

	public int getCard() {
		return card;
	}

	public int getTarget() {
		return target;
	}

	/**
	 * True when the deck has no card left to deal.
	 */
	public boolean isEmpty() {
		return dealt == cards.length;
	}
}
