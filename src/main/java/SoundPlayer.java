import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Holds MMAPI players of WAV resources. A sound that can't be made, as on a machine with no sound
 * device, is left out and the game goes on without it.
 */
public final class SoundPlayer {

	private Player[] players = new Player[3];

	/**
	 * index is 0..2. Realizing and prefetching here keeps the delay out of play; any failure
	 * leaves the slot null.
	 */
	public void load(String path, int index) {
		try {
			Player player = Manager.createPlayer(getClass().getResourceAsStream(path),
					"audio/x-wav");
			player.realize();
			player.prefetch();
			players[index] = player;
		} catch (Exception e) {
		}
	}

	/**
	 * A slot that failed to load is skipped, and any player error is dropped.
	 */
	public void play(int index) {
		try {
			if (players[index] != null) {
				players[index].start();
			}
		} catch (Exception e) {
		}
	}

	public void stop() {
		for (int i = 0; i < players.length; i++) {
			try {
				if (players[i] != null) {
					players[i].stop();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * After release every slot is null, so play and stop do nothing until load fills a slot again.
	 */
	public void release() {
		for (int i = 0; i < players.length; i++) {
			if (players[i] != null) {
				players[i].close();
				players[i] = null;
			}
		}
	}
}
