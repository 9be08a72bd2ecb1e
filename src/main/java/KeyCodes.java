/**
 * The soft and select key codes. The screen's arrow codes are Motorola's (up -1, down -6, left -2,
 * right -5), and these follow the same phone.
 */
public final class KeyCodes {

	/**
	 * Negative like the arrow codes, so they never clash with character codes such as '*' (42).
	 */
	public static final int keyOk = -20;
	public static final int keyAlt = -21;
	public static final int keyBack = -22;
}
