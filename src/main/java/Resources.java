import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Images, recoloured sprite sheets, the settings record store and the tracks.
 */
public final class Resources
{
	/**
	 * Entries in the score table, each an int and three chars.
	 */
	public static final int scoreCount = 10;

	/**
	 * The loaded track's blocks / 4.
	 */
	public static int trackBlocks;

	private static final String storeName = "settings";

	/**
	 * Track file characters by cell value: '.' empty, 1 2 3 the start of a small, mid and big hill,
	 * 4 5 6 the far side of that hill, d dirt, j junk.
	 */
	private static final String cells = ".123456.d.j";

	private static int[] sheetPixels;

	private static int sheetWidth;

	private static int sheetHeight;

	private static int shiftRed;

	private static int shiftGreen;

	private static int shiftBlue;

	public static Image loadImage(final String name) {
		try {
			return Image.createImage("/" + name);
		} catch (IOException e) {
			throw new RuntimeException(name + ": " + e);
		}
	}

	/**
	 * Reads a sheet's pixels for nextFrame, with no colour shift yet.
	 */
	public static void openSheet(final String name) {
		final Image sheet = loadImage(name);
		sheetWidth = sheet.getWidth();
		sheetHeight = sheet.getHeight();
		sheetPixels = new int[sheetWidth * sheetHeight];
		sheet.getRGB(sheetPixels, 0, sheetWidth, 0, 0, sheetWidth, sheetHeight);
		shiftRed = shiftGreen = shiftBlue = 0;
	}

	/**
	 * Adds to the colour shift of the frames that follow.
	 */
	public static void advance(final int red, final int green, final int blue) {
		shiftRed += red;
		shiftGreen += green;
		shiftBlue += blue;
	}

	/**
	 * The open sheet, each channel moved by the shift so far; alpha is kept.
	 */
	public static Image nextFrame() {
		final int[] pixels = new int[sheetPixels.length];
		for (int i = 0; i < pixels.length; ++i) {
			final int pixel = sheetPixels[i];
			pixels[i] = (pixel & 0xFF000000) | shifted(pixel >> 16, shiftRed) << 16
				| shifted(pixel >> 8, shiftGreen) << 8 | shifted(pixel, shiftBlue);
		}
		return Image.createRGBImage(pixels, sheetWidth, sheetHeight, true);
	}

	private static int shifted(final int channel, final int shift) {
		final int value = (channel & 0xFF) + shift;
		return value > 255 ? 255 : value < 0 ? 0 : value;
	}

	/**
	 * The three records: [0] settings {sound 1/0, flags (bit 0: show tips)}, [1] the saved race
	 * {continue flag, level, score as 4 bytes}, [2] the score table. The first run writes the
	 * defaults: sound and tips on, nothing to continue, scoreCount scores of 0.
	 */
	public static byte[][] loadSettings() {
		try {
			final RecordStore store = RecordStore.openRecordStore(storeName, true);
			if (store.getNumRecords() == 0) {
				final ByteArrayOutputStream table = new ByteArrayOutputStream();
				final DataOutputStream out = new DataOutputStream(table);
				for (int i = 0; i < scoreCount; i++) {
					out.writeInt(0);
					out.writeChars("AAA");
				}
				out.close();
				store.addRecord(new byte[] { 1, 1 }, 0, 2);
				store.addRecord(new byte[6], 0, 6);
				store.addRecord(table.toByteArray(), 0, table.size());
			}
			final byte[][] data = new byte[3][];
			for (int i = 0; i < 3; i++) {
				data[i] = store.getRecord(i + 1);
			}
			store.closeRecordStore();
			return data;
		} catch (IOException e) {
			throw new RuntimeException(e.toString());
		} catch (RecordStoreException e) {
			throw new RuntimeException(e.toString());
		}
	}

	public static void saveSettings(final byte[][] data) {
		try {
			final RecordStore store = RecordStore.openRecordStore(storeName, true);
			for (int i = 0; i < 3; i++) {
				store.setRecord(i + 1, data[i], 0, data[i].length);
			}
			store.closeRecordStore();
		} catch (RecordStoreException e) {
			throw new RuntimeException(e.toString());
		}
	}

	/**
	 * Puts the saved race's level and score (record [1], written by GameCanvas.returnToMenu) back
	 * into GameScene, for Continue.
	 */
	public static void restoreSavedRace() {
		final byte[] race = loadSettings()[1];
		GameScene.level = race[1];
		GameScene.score = GameScene.totalScore = (race[2] & 0xFF) << 24 | (race[3] & 0xFF) << 16
			| (race[4] & 0xFF) << 8 | (race[5] & 0xFF);
	}

	/**
	 * Reads level's track: four rows, one character a block (see cells). Sets trackBlocks and
	 * GameScene.trackLength, and adds two empty blocks after the end, so that the block after the
	 * last one the race checks (trackBlocks * 4 + 1) is inside.
	 */
	public static byte[][] loadTrack(final int level) {
		final byte[][] rows = Text.loadLines("track" + level);
		final int blocks = rows[0].length;
		trackBlocks = blocks / 4;
		GameScene.trackLength = blocks;
		final byte[][] track = new byte[blocks + 2][4];
		for (int block = 0; block < blocks; ++block) {
			for (int row = 0; row < 4; ++row) {
				track[block][row] = (byte)cells.indexOf(rows[row][block]);
			}
		}
		return track;
	}
}
