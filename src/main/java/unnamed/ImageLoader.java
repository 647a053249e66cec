package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Loads the program's resources. They are addressed by number only, and each one is a file in
 * the JAR's root named after its number.
 */
public final class ImageLoader {

	private ImageLoader() {
	}

	/**
	 * A missing or unreadable image gives null.
	 */
	public static Image loadImage(int id) {
		try (InputStream in = openResource(id)) {
			return Image.createImage(in);
		} catch (IOException e) {
			return null;
		}
	}

	public static InputStream openResource(int id) throws IOException {
		InputStream in = ImageLoader.class.getResourceAsStream("/" + id);
		if (in == null) {
			throw new IOException("no resource " + id);
		}
		return in;
	}

	public static InputStream openStream(int id) throws IOException {
		return openResource(id);
	}
}
