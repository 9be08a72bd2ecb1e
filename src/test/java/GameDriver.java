import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's Headless host, in this JVM, and drives its GameCore with
 * key presses as the emulator would, waiting on the screen's own fields.
 */
final class GameDriver {

	static TrainerMIDlet midlet;
	static GameCore game;

	/**
	 * A new MIDlet a call; the frame loop of the one before is stopped.
	 */
	static GameCore start() throws Exception {
		// The old loop is stopped, so only the newest MIDlet's frame loop paints in this JVM.
		if (game != null) {
			game.stop();
		}
		Headless.main(new String[] { "--usesystemclassloader", "--device", "device/trainer.xml",
				"TrainerMIDlet" });
		// The cast holds only if the MIDlet's classes come from the same loader as the tests'.
		midlet = (TrainerMIDlet) MIDletBridge.getCurrentMIDlet();
		game = midlet.game;
		// Returns once mode selection is painted and idle.
		waitForPhase(0, 4);
		return game;
	}

	static void press(int... keyCodes) {
		for (int keyCode : keyCodes) {
			// Called on the test thread; keyPressed takes the game lock, the same one painting
			// holds.
			game.keyPressed(keyCode);
		}
	}

	static Object get(Object owner, String name) {
		try {
			// Finds only fields declared on the owner's own class; setAccessible opens private
			// ones.
			Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static int screenInt(String name) {
		return (Integer) get(game.screen, name);
	}

	static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			// Checked under the game lock, so the screen neither paints, takes a key, nor is
			// swapped during the check.
			synchronized (game) {
				if (condition.call()) {
					return;
				}
			}
			// Polls every 5 ms, far more often than the 100 ms frames, so short phases are seen.
			Thread.sleep(5);
		}
		fail("timed out waiting for " + what);
	}

	/**
	 * Keys pressed one at a time, each once the screen has come back to that phase.
	 */
	static void pressAt(int state, int phase, int keyCode, int times) throws Exception {
		for (int i = 0; i < times; i++) {
			// Waiting first means each key lands in that phase, not while the key before is still
			// taking effect.
			waitForPhase(state, phase);
			press(keyCode);
		}
		waitForPhase(state, phase);
	}

	static void waitForPhase(int state, int phase) throws Exception {
		waitFor("state " + state + " phase " + phase,
				() -> game.screen.state == state && screenInt("phase") == phase);
	}
}
