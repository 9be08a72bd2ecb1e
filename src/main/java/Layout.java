/**
 * The screen bands from the top: the header of height topY, the card band of contentHeight, the
 * bar band of bottomHeight, the bottom panel, and the soft-key band of footerHeight.
 */
public final class Layout {

	public static int width;
	public static int height;
	public static int topY;
	public static int contentHeight;
	public static int middleY;
	public static int bottomHeight;
	public static int bottomY;
	public static int footerHeight;
	public static int padding;
	public static int barX;
	public static int arrowSize;
	public static int arrowMargin;

	public static void init(int screenWidth, int screenHeight) {
		width = screenWidth;
		height = screenHeight;
		// The bands are fixed pixel sizes whatever the screen; together they take 78 px of height.
		topY = 24;
		footerHeight = 24;
		bottomHeight = 30;
		padding = 4;
		barX = 10;
		arrowSize = 12;
		// (30 - 12) / 2 = 9, which centers the arrow in the bar band.
		arrowMargin = (bottomHeight - arrowSize) / 2;
		// The card band takes a little over half of what the fixed bands leave, the bottom
		// panel the rest.
		contentHeight = (height - topY - bottomHeight - footerHeight) * 54 / 100;
		// On 240x320: (320 - 24 - 30 - 24) * 54 / 100 = 13068 / 100 = 130, so middleY = 154 and
		// bottomY = 184.
		middleY = topY + contentHeight;
		bottomY = middleY + bottomHeight;
	}
}
