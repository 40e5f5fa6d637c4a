import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class TextTest
{
	private final Graphics screen = TestHost.screen;

	@Test
	public void helpScrollsToItsLastLineAndStopsAtBothEnds() throws Exception {
		TestHost.freshStore();
		MainMenu.init();
		// New game, then down to Help (item 3)
		TestHost.frame(2);
		TestHost.frame(2);
		TestHost.frame(16);
		assertEquals(0, MainMenu.state);
		final int lastFirst = MainMenu.helpText.length - (320 - 106) / Text.lineHeight;
		assertTrue(lastFirst > 0);
		for (int i = 0; i <= lastFirst; ++i) {
			TestHost.frame(2);
		}
		assertEquals(lastFirst, MainMenu.scrollOffset);
		for (int i = 0; i <= lastFirst; ++i) {
			TestHost.frame(1);
		}
		assertEquals(0, MainMenu.scrollOffset);
	}

	/** The race result draws its bonus below the clip it set; the HUD places the score at the label's end. */
	@Test
	public void drawsOutsideTheCallersClipAndReturnsTheEndX() {
		final Image image = Image.createImage(240, 320);
		final Graphics g = image.getGraphics();
		g.fillRect(0, 0, 240, 320);
		g.setClip(0, 160, 240, 20);
		Text.setFont(1);
		final int end = Text.drawBuffer(new StringBuffer("Score: "), 10, 200, g);
		assertEquals(160, g.getClipY());
		assertEquals(20, g.getClipHeight());
		final int[] pixels = new int[240 * Text.lineHeight];
		image.getRGB(pixels, 0, 240, 0, 200, 240, Text.lineHeight);
		int first = 240;
		int last = -1;
		for (int i = 0; i < pixels.length; ++i) {
			if ((pixels[i] & 0xFFFFFF) != 0) {
				first = Math.min(first, i % 240);
				last = Math.max(last, i % 240);
			}
		}
		// the ink lies in [10, end): the next text drawn at end does not overlap it
		assertTrue(first >= 10 && last >= 10 + 4 * Text.charWidth);
		assertTrue(last < end);
		assertTrue(end < 10 + 7 * 2 * Text.charWidth);
	}

	@Test
	public void loadLinesReadsATextBackLineByLine() {
		final byte[][] exit = Text.loadLines("exit");
		assertEquals(5, exit.length);
		assertEquals(0, exit[0].length);
		assertArrayEquals("want to quit?".getBytes(), exit[2]);
		assertArrayEquals("Score: ".getBytes(), Text.loadText("score"));
	}
}
