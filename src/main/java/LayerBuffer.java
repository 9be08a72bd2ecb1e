import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An off-screen image that images are drawn into, top-left anchored, one layer over the other.
 */
public final class LayerBuffer {

	private Image image;

	public LayerBuffer(int width, int height) {
		// A new mutable MIDP image starts with every pixel white.
		image = Image.createImage(width, height);
	}

	public void addLayer(String path, int x, int y) {
		addLayer(ImageLoader.load(path), x, y);
	}

	public void addLayer(Image layer, int x, int y) {
		// A fresh Graphics each call, so no clip or color carries over from one layer to the next.
		image.getGraphics().drawImage(layer, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public Image getImage() {
		return image;
	}

	public int getHeight() {
		return image.getHeight();
	}

	public void clear() {
		// After this the buffer has no image, and every other method fails.
		image = null;
	}
}
