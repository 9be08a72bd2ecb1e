/*
 * Runs TextPainter and LayerBuffer inside the headless host and reads back pixels or offsets. The
 * scroll tests check that scrollTo clamps to 0..(lines × step − box height). The pixel tests check
 * that flush draws only inside its box and that addLayer puts an image's top-left corner at the
 * given point.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class DrawingTest {

	@BeforeClass
	public static void startTheHost() throws Exception {
		GameDriver.start();
	}

	private static int rgb(Image image, int x, int y) {
		int[] pixel = new int[1];
		image.getRGB(pixel, 0, 1, x, y, 1, 1);
		// getRGB gives ARGB, so the mask drops the alpha byte and colors compare as plain RGB.
		return pixel[0] & 0xFFFFFF;
	}

	@Test
	public void theBoxHoldsItsOffsetAndScrollsByTheStep() {
		TextPainter painter = new TextPainter(Font.getDefaultFont());
		int step = painter.getScrollStep();
		painter.drawBox("one line", 0, 0, 200, 3 * step);
		// One line is shorter than the three-line box, so any offset, up or down, clamps to 0.
		assertEquals(0, painter.scrollTo(step));
		assertEquals(0, painter.scrollTo(-step));
		// Six lines in a three-line box leave 6 × step − 3 × step = 3 steps of scroll, so ten
		// steps clamp to 3.
		painter.drawBox("1\n2\n3\n4\n5\n6", 0, 0, 200, 3 * step);
		assertEquals(step, painter.scrollTo(step));
		assertEquals(3 * step, painter.scrollTo(10 * step));
		assertEquals(0, painter.scrollTo(-1));
		// At width 40 the text must wrap into at least four lines, giving a largest offset of
		// three steps or more over a one-step box.
		painter.drawBox("words that wrap in a narrow box", 0, 0, 40, step);
		assertTrue(painter.scrollTo(10 * step) >= 3 * step);
	}

	@Test
	public void flushDrawsTheBoxFromTheOffsetClippedToIt() {
		LayerBuffer buffer = new LayerBuffer(100, 100);
		Graphics graphics = buffer.getImage().getGraphics();
		graphics.setColor(0);
		graphics.fillRect(0, 0, 100, 100);
		TextPainter painter = new TextPainter(Font.getDefaultFont());
		painter.setGraphics(graphics);
		int step = painter.getScrollStep();
		// Four lines in a one-line box at y 20, scrolled one step, show only the second line, so
		// every lit pixel must lie in rows 20 to 20 + step − 1.
		painter.drawBox("MMMM\nMMMM\nMMMM\nMMMM", 0, 20, 100, step);
		painter.scrollTo(step);
		painter.flush();
		boolean inside = false;
		for (int y = 0; y < 100; y++) {
			for (int x = 0; x < 100; x++) {
				boolean lit = rgb(buffer.getImage(), x, y) != 0;
				assertTrue("drawn outside the box at " + x + "," + y, !lit || y >= 20 && y < 20 + step);
				inside |= lit;
			}
		}
		assertTrue(inside);
	}

	@Test
	public void layersLandWhereAddLayerPutsThem() {
		LayerBuffer buffer = new LayerBuffer(60, 40);
		buffer.addLayer("/training/cards2.png", 5, 7);
		Image layer = Image.createImage(4, 4);
		Graphics graphics = layer.getGraphics();
		graphics.setColor(0xFF0000);
		graphics.fillRect(0, 0, 4, 4);
		buffer.addLayer(layer, 30, 20);
		assertEquals(40, buffer.getHeight());
		Image image = buffer.getImage();
		// The loaded image is expected at (5,7) and (20,28) but not one pixel left of the first or
		// right of the second, so its corner lands at (5,7).
		assertEquals(0xF0F0F0, rgb(image, 5, 7));
		assertEquals(0xF0F0F0, rgb(image, 20, 28));
		assertNotEquals(0xF0F0F0, rgb(image, 4, 7));
		assertNotEquals(0xF0F0F0, rgb(image, 21, 28));
		// The 4×4 red square at (30,20) covers 30..33 and 20..23, so (34,23) and (30,19) fall just
		// outside it.
		assertEquals(0xFF0000, rgb(image, 30, 20));
		assertEquals(0xFF0000, rgb(image, 33, 23));
		assertNotEquals(0xFF0000, rgb(image, 34, 23));
		assertNotEquals(0xFF0000, rgb(image, 30, 19));
	}
}
