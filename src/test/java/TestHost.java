import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.microemu.app.Headless;

/**
 * Sets up the headless MicroEmulator host once per test JVM (surefire forks one per class) and
 * drives the game's canvas frame by frame, as its frame loop does.
 */
final class TestHost
{
	static GameCanvas canvas;

	static final Graphics screen = start();

	private static Graphics start() {
		Headless.main(new String[] { "--rms", "memory" });
		canvas = new GameCanvas(null);
		return Image.createImage(240, 320).getGraphics();
	}

	/** A first run: no record store yet. */
	static void freshStore() throws Exception {
		try {
			RecordStore.deleteRecordStore("settings");
		} catch (RecordStoreNotFoundException e) {
			// nothing stored yet
		}
	}

	static void frame(final int keys) {
		GameCanvas.keys = keys;
		canvas.paint(screen);
	}

	/** The main menu of a fresh game whose tips were already shown, New game picked. */
	static void newGame() throws Exception {
		freshStore();
		final byte[][] settings = Resources.loadSettings();
		settings[0][1] = 0;
		Resources.saveSettings(settings);
		MainMenu.init();
		// every way back to the menu leaves level 0, as a test that ends mid-race does not
		GameScene.level = 0;
		frame(16);
	}

	/** Runs frames until the countdown is over and the race is on. */
	static void runIntro() throws Exception {
		final long end = System.currentTimeMillis() + 20000;
		while (GameScene.introPlaying && System.currentTimeMillis() < end) {
			frame(0);
			Thread.sleep(2);
		}
	}
}
