import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ImageLoader {

	/**
	 * The image at that resource path, or null when it can't be read.
	 */
	public static Image load(String path) {
		try {
			// A missing or unreadable resource gives null, so callers must allow for it.
			return Image.createImage(path);
		} catch (IOException e) {
			return null;
		}
	}
}
