/**
 * The texts of the training screen, in English.
 */
public final class Strings {

	/**
	 * The per-rank values in this help agree, system by system, with the rows of CardDeck.VALUES,
	 * with row 0 Hi-Lo through row 3 Hi-Opt II, so the text and the rows change together.
	 */
	public static final String practiceTitle = "Practice";
	public static final String practiceHelpText = "Pick a counting system with left and "
			+ "right; the cards above show what each card adds to the running count. "
			+ "Press select, set the number of cards and the difficulty, then keep the count "
			+ "as the cards pass and enter it at the end.\n"
			+ "Hi-Lo: 2 to 6 count +1, 7 to 9 count 0, tens and aces -1.\n"
			+ "KO: 2 to 7 count +1, 8 and 9 count 0, tens and aces -1.\n"
			+ "Three-Seven: 3 to 7 count +1, aces, 2, 8 and 9 count 0, tens -1.\n"
			+ "Hi-Opt II: 4 and 5 count +2, 2, 3, 6 and 7 count +1, 8, 9 and aces 0, "
			+ "tens -2.";

	/**
	 * The names follow mode indices 0 to 3. RoundTest picks index 3 with one left press from 0 and
	 * then counts by row 3, the Hi-Opt II row.
	 */
	public static final String modeName0 = "Hi-Lo";
	public static final String modeName1 = "KO";
	public static final String modeName2 = "Three-Seven";
	public static final String modeName3 = "Hi-Opt II";
	public static final String modeTitle0 = "Hi-Lo count";
	public static final String modeTitle1 = "KO count";
	public static final String modeTitle2 = "Three-Seven count";
	public static final String modeTitle3 = "Hi-Opt II count";

	/**
	 * GameCoreTest holds the card count in 1..20 and the difficulty in 1..5, and the rank hints
	 * below ask only for values inside those ranges.
	 */
	public static final String cardCountLabel = "Cards";
	public static final String difficultyLabel = "Difficulty";

	public static final String roundSeparator = "/";
	public static final String roundsDoneText = "Your count?";
	public static final String correctText = "Correct";
	public static final String wrongText = "Wrong";
	/**
	 * A wrong answer shows this prefix with the true running count after it, as in "The count was
	 * -3".
	 */
	public static final String answerPrefix = "The count was ";

	public static final String rankTitle1 = "Rank: Beginner";
	public static final String rankTitle2 = "Rank: Player";
	public static final String rankTitle3 = "Rank: Counter";
	public static final String rankTitle4 = "Rank: Expert";
	public static final String rankTitle5 = "Rank: Master";
	/**
	 * Each rank from 1 to 4 has two hint lines, split so each fits on its own line; rank 5 has a
	 * single line.
	 */
	public static final String rank1FirstLine = "Try 8 cards or more";
	public static final String rank1SecondLine = "at difficulty 2.";
	public static final String rank2FirstLine = "Try 12 cards or more";
	public static final String rank2SecondLine = "at difficulty 3.";
	public static final String rank3FirstLine = "Try 16 cards or more";
	public static final String rank3SecondLine = "at difficulty 4.";
	public static final String rank4FirstLine = "Try 20 cards";
	public static final String rank4SecondLine = "at difficulty 5.";
	public static final String rank5Line = "No count gets past you.";

	/**
	 * With the cursor on the first item when the menu opens, the tests reach Sound with one down,
	 * Main menu with two and Quit with three, which is the order listed here.
	 */
	public static final String menuTitle = "Menu";
	public static final String menuItemHelp = "Help";
	public static final String menuItemSound = "Sound";
	public static final String menuItemMainMenu = "Main menu";
	public static final String menuItemQuit = "Quit";
	/**
	 * On this question select confirms and ends the MIDlet, while back cancels and leaves the menu
	 * open.
	 */
	public static final String quitConfirmText = "Quit the game?";
	public static final String helpText = "Keep a running count of the cards as they pass: "
			+ "add each card's value in the chosen system.\n"
			+ "Then set your count with up and down (left and right on small screens), "
			+ "* changes the sign, and select checks it.\n"
			+ "Back opens the menu.";

	/**
	 * Under a right-to-left locale the left soft key shows backKeyLabel where it would otherwise
	 * show selectKeyLabel.
	 */
	public static final String selectKeyLabel = "Select";
	public static final String backKeyLabel = "Back";
	public static final String okKeyLabel = "OK";
	// Shown over the soft key that has no action on that screen.
	public static final String altKeyLabel = "";
	public static final String menuKeyLabel = "Menu";
	public static final String retryKeyLabel = "Retry";
	public static final String cancelKeyLabel = "No";
	public static final String confirmKeyLabel = "Yes";
	public static final String sceneStartKeyLabel = "Values";
	public static final String sceneEndKeyLabel = "Check";
	public static final String cardsKeyLabel = "Hide";
}
