import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the card-counting trainer: one GameCore, made current, with its frame loop running.
 */
public final class TrainerMIDlet extends MIDlet {

	GameCore game;

	protected void startApp() {
		// startApp also runs after a pause, so the one game is kept rather than rebuilt.
		if (game == null) {
			game = new GameCore(this);
		}
		Display.getDisplay(this).setCurrent(game);
		// Does nothing when the loop is already running.
		game.start();
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		if (game != null) {
			// The loop thread ends on its next frame.
			game.stop();
		}
	}
}
