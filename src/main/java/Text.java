import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws the game's byte texts with the system font. Texts are ASCII resource files, one line per
 * line. Every draw uses the whole screen as its clip and gives the caller's clip back afterwards.
 */
public final class Text
{
	private static Font font;

	public static int lineHeight;

	/**
	 * Width of a digit in the current font.
	 */
	public static int charWidth;

	/**
	 * 0 small (tips, result), 1 medium (menus, HUD), 3 large (track number, rank).
	 */
	public static void setFont(final int number) {
		final int size = number == 0 ? Font.SIZE_SMALL : number == 3 ? Font.SIZE_LARGE : Font.SIZE_MEDIUM;
		font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, size);
		lineHeight = font.getHeight();
		charWidth = font.charWidth('0');
	}

	public static byte[] loadText(final String name) {
		return loadLines(name)[0];
	}

	public static byte[][] loadLines(final String name) {
		final Vector lines = new Vector();
		try {
			final InputStream in = Text.class.getResourceAsStream("/" + name + ".txt");
			final ByteArrayOutputStream line = new ByteArrayOutputStream();
			int c;
			while ((c = in.read()) != -1) {
				if (c == '\n') {
					lines.addElement(line.toByteArray());
					line.reset();
				}
				else if (c != '\r') {
					line.write(c);
				}
			}
			if (line.size() > 0) {
				lines.addElement(line.toByteArray());
			}
			in.close();
		} catch (IOException e) {
			throw new RuntimeException(name + ": " + e);
		}
		final byte[][] result = new byte[lines.size()][];
		lines.copyInto(result);
		return result;
	}

	public static int drawText(final byte[] text, final int x, final int y, final Graphics g) {
		return draw(new String(text), x, y, g, false);
	}

	public static int drawBuffer(final StringBuffer text, final int x, final int y, final Graphics g) {
		return draw(text.toString(), x, y, g, false);
	}

	public static void drawTextCentered(final byte[] text, final int cx, final int y, final Graphics g) {
		draw(new String(text), cx, y, g, true);
	}

	public static void drawBufferCentered(final StringBuffer text, final int cx, final int y, final Graphics g) {
		draw(text.toString(), cx, y, g, true);
	}

	public static void drawLinesCentered(final byte[][] lines, final int cx, final int y, final Graphics g) {
		drawScrolled(lines, 0, lines.length, cx, y, g);
	}

	/**
	 * Draws count lines from first, lineHeight apart, each centred on cx.
	 */
	public static void drawScrolled(final byte[][] lines, final int first, final int count, final int cx, final int y, final Graphics g) {
		for (int i = 0; i < count && first + i < lines.length; ++i) {
			drawTextCentered(lines[first + i], cx, y + i * lineHeight, g);
		}
	}

	/**
	 * Draws from x, or centred on x, and returns the x where the text ends.
	 */
	private static int draw(final String s, final int x, final int y, final Graphics g, final boolean centred) {
		final int width = font.stringWidth(s);
		final int left = centred ? x - width / 2 : x;
		final int clipX = g.getClipX();
		final int clipY = g.getClipY();
		final int clipWidth = g.getClipWidth();
		final int clipHeight = g.getClipHeight();
		g.setClip(0, 0, 240, 320);
		g.setFont(font);
		g.setColor(255, 255, 255);
		g.drawString(s, left, y, Graphics.TOP | Graphics.LEFT);
		g.setClip(clipX, clipY, clipWidth, clipHeight);
		return left + width;
	}
}
