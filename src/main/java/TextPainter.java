import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws text in one font. drawAt draws at once; drawBox lays a text out in lines for a box,
 * scrollTo picks the first pixel row shown, and flush draws the box clipped to it.
 */
public class TextPainter {

	/**
	 * White text; nothing here draws a background behind it.
	 */
	private static final int COLOR = 0xFFFFFF;

	private Font font;
	private Graphics graphics;
	/**
	 * Empty rather than null, so getWidth works before any setText.
	 */
	private String text = "";

	private Vector lines;
	private int boxX;
	private int boxY;
	private int boxWidth;
	private int boxHeight;
	private int offset;

	public TextPainter(Font font) {
		this.font = font;
	}

	public void setGraphics(Graphics graphics) {
		this.graphics = graphics;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void drawAt(int x, int y) {
		drawAt(text, x, y);
	}

	public void drawAt(String text, int x, int y) {
		graphics.setFont(font);
		graphics.setColor(COLOR);
		graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public int getWidth() {
		return font.stringWidth(text);
	}

	public int getHeight() {
		return font.getHeight();
	}

	/**
	 * One line height, so each step scrolls a whole line.
	 */
	public int getScrollStep() {
		return font.getHeight();
	}

	/**
	 * Breaks the text into lines no wider than w, at spaces and at line feeds.
	 */
	public void drawBox(String text, int x, int y, int w, int h) {
		boxX = x;
		boxY = y;
		boxWidth = w;
		boxHeight = h;
		offset = 0;
		lines = new Vector();
		int start = 0;
		// <= keeps a last, empty line after a trailing line feed; empty text gives one empty line.
		while (start <= text.length()) {
			int end = text.indexOf('\n', start);
			if (end < 0) {
				end = text.length();
			}
			String line = "";
			int wordStart = start;
			while (wordStart < end) {
				int wordEnd = text.indexOf(' ', wordStart);
				// A space past the line feed belongs to a later line, so the word stops at end.
				if (wordEnd < 0 || wordEnd > end) {
					wordEnd = end;
				}
				String word = text.substring(wordStart, wordEnd);
				String joined = line.length() == 0 ? word : line + " " + word;
				// Only a non-empty line is broken, so a word wider than the box gets a line of its
				// own and overflows it.
				if (line.length() > 0 && font.stringWidth(joined) > boxWidth) {
					lines.addElement(line);
					line = word;
				} else {
					line = joined;
				}
				wordStart = wordEnd + 1;
			}
			lines.addElement(line);
			start = end + 1;
		}
	}

	/**
	 * Holds the offset in 0..(the laid-out height - the box height), 0 where the text fits.
	 */
	public int scrollTo(int offset) {
		// Needs the lines from drawBox; after flush there are none. e.g. 6 lines in a 3-line box
		// give last = 3 steps; text that fits gives a negative last, so the next check brings it
		// back to 0.
		int last = lines.size() * font.getHeight() - boxHeight;
		if (offset > last) {
			offset = last;
		}
		if (offset < 0) {
			offset = 0;
		}
		this.offset = offset;
		return offset;
	}

	public void flush() {
		if (lines == null) {
			return;
		}
		// The caller's clip is saved and restored, since clipRect narrows it and clipping to the
		// box must not reach later drawing.
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		graphics.clipRect(boxX, boxY, boxWidth, boxHeight);
		for (int i = 0; i < lines.size(); i++) {
			drawAt((String) lines.elementAt(i), boxX, boxY + i * font.getHeight() - offset);
		}
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
		// The lines are dropped, so each frame needs drawBox again; a second flush draws nothing.
		lines = null;
	}
}
