import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game's canvas: the key state, the frame loop, and the switches between the menu and the race.
 */
public final class GameCanvas extends Canvas implements Runnable
{
	/**
	 * Bits held while pressed: 1 up, 2 down, 4 left, 8 right, 16 fire, 32 a soft key.
	 */
	public static int keys;

	public static boolean menuActive;

	public static boolean soundOn;

	public static boolean quitRequested;

	public static boolean sceneLoaded;

	private final GameMIDlet midlet;

	public GameCanvas(final GameMIDlet midlet) {
		this.midlet = midlet;
	}

	public static void clearKeys() {
		keys = 0;
	}

	public static void startGame(final boolean fullReset) {
		MainMenu.release();
		GameScene.resetGame(fullReset);
	}

	/**
	 * GameScene has already moved level on.
	 */
	public static void startNextLevel() {
		GameScene.resetGame(false);
	}

	/**
	 * Saves the race for Continue in record [1] (the flag, the level, the score; read back by
	 * Resources.restoreSavedRace), then leaves the race for the main menu.
	 */
	public static void returnToMenu() {
		final byte[][] data = Resources.loadSettings();
		final int score = GameScene.totalScore;
		data[1] = new byte[] { (byte)(MainMenu.canContinue ? 1 : 0), (byte)GameScene.level,
			(byte)(score >> 24), (byte)(score >> 16), (byte)(score >> 8), (byte)score };
		Resources.saveSettings(data);
		GameScene.releaseResources();
		MainMenu.init();
	}

	public void run() {
		while (!quitRequested) {
			repaint();
			serviceRepaints();
			try {
				Thread.sleep(40);
			} catch (InterruptedException e) {
				break;
			}
		}
		midlet.notifyDestroyed();
	}

	protected void paint(final Graphics g) {
		if (menuActive) {
			MainMenu.updateAndDraw(g);
		}
		else if (sceneLoaded) {
			GameScene.paint(g);
		}
	}

	protected void keyPressed(final int keyCode) {
		keys |= keyBit(keyCode);
	}

	protected void keyReleased(final int keyCode) {
		keys &= ~keyBit(keyCode);
	}

	private int keyBit(final int keyCode) {
		// -6 and -7 are the soft keys.
		if (keyCode == -6 || keyCode == -7) {
			return 32;
		}
		switch (getGameAction(keyCode)) {
			case UP:
				return 1;
			case DOWN:
				return 2;
			case LEFT:
				return 4;
			case RIGHT:
				return 8;
			case FIRE:
				return 16;
			default:
				return 0;
		}
	}

	/**
	 * The host interrupts the game: a race shows its pause box, which FIRE closes.
	 */
	protected void hideNotify() {
		if (!menuActive && sceneLoaded) {
			GameScene.showingPause = true;
		}
	}
}
