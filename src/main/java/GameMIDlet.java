import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: one canvas over the main menu, full screen, with its frame loop running.
 */
public final class GameMIDlet extends MIDlet
{
	private GameCanvas canvas;

	protected void startApp() {
		if (canvas != null) {
			return;
		}
		canvas = new GameCanvas(this);
		MainMenu.init();
		canvas.setFullScreenMode(true);
		Display.getDisplay(this).setCurrent(canvas);
		new Thread(canvas).start();
	}

	protected void pauseApp() {
		// The canvas's hideNotify pauses a race.
	}

	protected void destroyApp(final boolean unconditional) {
		GameCanvas.quitRequested = true;
	}
}
