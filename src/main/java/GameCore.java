import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * The full-screen canvas and its frame loop. Each frame paints the training screen into the
 * off-screen buffer and flushes it; keys are handed to the screen between two frames.
 */
public final class GameCore extends GameCanvas implements Runnable {

	public static boolean cardsActive;

	public TrainerMIDlet midlet;
	public int displayWidth;
	public int speedUnit = 1;
	public TextPainter textPainter;
	public TextPainter titlePainter;
	public boolean soundOn = true;
	public SoundPlayer[] soundPlayers = new SoundPlayer[3];

	TrainingScreen screen;
	private int soundMode;
	private int frameDelay = 100;
	private Thread loop;

	public GameCore(TrainerMIDlet midlet) {
		// false leaves key events on, so presses reach keyPressed.
		super(false);
		setFullScreenMode(true);
		this.midlet = midlet;
		displayWidth = getWidth();
		Layout.init(getWidth(), getHeight());
		textPainter = new TextPainter(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
				Font.SIZE_MEDIUM));
		titlePainter = new TextPainter(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
				Font.SIZE_SMALL));
		newScreen();
	}

	private void newScreen() {
		screen = new TrainingScreen(getGraphics(), this);
		screen.setSoundMode(soundMode);
	}

	public void start() {
		if (loop == null) {
			loop = new Thread(this);
			loop.start();
		}
	}

	public void stop() {
		// run sees loop no longer its own thread and returns, so the loop ends within one frame.
		loop = null;
	}

	public void run() {
		Thread current = Thread.currentThread();
		while (true) {
			// keyPressed, openMenu and quit hold the same lock, so a key or a screen swap never
			// lands in the middle of a paint.
			synchronized (this) {
				if (loop != current) {
					return;
				}
				screen.paint();
			}
			// Flushed outside the lock, so keys can be handled while the frame goes to the
			// display.
			flushGraphics();
			// An interrupted sleep only shortens this pause.
			try {
				Thread.sleep(frameDelay);
			} catch (InterruptedException e) {
			}
		}
	}

	protected synchronized void keyPressed(int keyCode) {
		screen.handleKey(keyCode);
	}

	/**
	 * The pause between two frames becomes n hundredths of a second.
	 */
	public void setFrameDelay(int n) {
		// e.g. n = 5 gives 50 ms; the default of 100 ms is n = 10.
		frameDelay = n * 10;
	}

	public boolean isRightToLeft() {
		// The property can be unset, hence the null check; a locale such as "he-IL" matches on its
		// language prefix.
		String locale = System.getProperty("microedition.locale");
		return locale != null
				&& (locale.startsWith("ar") || locale.startsWith("he")
						|| locale.startsWith("fa") || locale.startsWith("ur"));
	}

	public void applySoundMode(int mode) {
		// Only stored: the next screen that newScreen builds takes it.
		soundMode = mode;
	}

	public void stopMusic() {
		for (int i = 0; i < soundPlayers.length; i++) {
			if (soundPlayers[i] != null) {
				soundPlayers[i].stop();
			}
		}
	}

	/**
	 * The training screen is this program's main menu: a new one starts at mode selection.
	 */
	public synchronized void openMenu() {
		screen.dispose();
		newScreen();
	}

	public synchronized void quit() {
		screen.dispose();
		// destroyApp stops the frame loop before the MIDlet is destroyed.
		midlet.destroyApp(true);
		midlet.notifyDestroyed();
	}
}
