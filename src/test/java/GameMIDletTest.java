import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The MIDlet as the host starts it, its canvas thread running the frame loop.
 */
public class GameMIDletTest
{
	/** Sets a key as held, and waits for the game to take it. */
	private static void press(final int key) throws InterruptedException {
		GameCanvas.keys = key;
		for (int wait = 0; wait < 200 && GameCanvas.keys != 0; ++wait) {
			Thread.sleep(10);
		}
		assertEquals(0, GameCanvas.keys);
	}

	@Test
	public void confirmedExitEndsTheMidlet() throws Exception {
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "GameMIDlet" });
		assertTrue(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet);
		assertTrue(GameCanvas.menuActive);
		// down from New game to the last item, Exit
		for (int i = 0; i < 5; ++i) {
			press(2);
		}
		press(16);
		assertEquals(6, MainMenu.state);
		press(4);
		press(16);
		assertTrue(GameCanvas.quitRequested);
		for (int wait = 0; wait < 200 && MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet; ++wait) {
			Thread.sleep(10);
		}
		assertFalse(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet);
	}
}
