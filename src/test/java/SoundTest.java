/*
 * Checks Sound.play's result and its player field with Proxy-made Players that answer getState
 * with a fixed state and return null for every other method.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;

import javax.microedition.media.Player;

import org.junit.Test;

public class SoundTest
{
	/** A player that reports state and plays nothing. */
	private static Player playerIn(final int state) {
		return (Player)Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] { Player.class },
			(proxy, method, args) -> method.getName().equals("getState") ? Integer.valueOf(state) : null);
	}

	@Test
	public void withSoundOffPlayReturnsTrueAndStartsNothing() {
		GameCanvas.soundOn = false;
		final Player playing = playerIn(Player.STARTED);
		Sound.player = playing;
		assertTrue(Sound.play(1));
		// With sound off, play returns before it looks at the player, even a started one.
		assertTrue(Sound.player == playing);
		Sound.player = null;
		assertTrue(Sound.play(1));
		assertNull(Sound.player);
	}

	@Test
	public void aClipStillPlayingRefusesTheNextUntilItEnds() {
		GameCanvas.soundOn = true;
		Sound.player = playerIn(Player.STARTED);
		assertFalse(Sound.play(0));
		// PREFETCHED is not STARTED, so play goes on to close this player and create a new one.
		Sound.player = playerIn(Player.PREFETCHED);
		// this host has no audio device: the clip counts as played
		assertTrue(Sound.play(0));
	}
}
