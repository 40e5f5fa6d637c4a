import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the game's short clips through the MIDP media API.
 */
public final class Sound
{
	/**
	 * Clips by id: 0 menu click, 1 crash, 2 countdown tick, 3 start, 4 turbo.
	 */
	private static final String[] clips = { "click", "crash", "tick", "start", "turbo" };

	static Player player;

	/**
	 * False only while the clip before still plays; callers retry or drop the key.
	 */
	public static boolean play(final int id) {
		if (!GameCanvas.soundOn) {
			return true;
		}
		if (player != null && player.getState() == Player.STARTED) {
			return false;
		}
		try {
			if (player != null) {
				player.close();
			}
			player = null;
			player = Manager.createPlayer(Sound.class.getResourceAsStream("/" + clips[id] + ".wav"), "audio/x-wav");
			player.start();
		} catch (Exception e) {
			// A host with no audio device throws here: the clip counts as played.
		}
		return true;
	}
}
