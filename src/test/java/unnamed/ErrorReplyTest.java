/*
 * Runs a local HttpServer whose main reply lists items A, B and C, then chooses each item and
 * checks the text TextEntryCanvas shows. The three results are a server errorMessage with its
 * code, a 404 status, and a reply that is not well-formed XML.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** showError: a server's errorMessage with its code, a bad status, a reply that is not XML. */
public class ErrorReplyTest {

	/**
	 * Ids 1 to 3 come back as itemId in the subjectsMain.mobi request body, and the server picks
	 * the failure from that id.
	 */
	private static final String MAIN = "<?xml version=\"1.0\"?><reply><page>A</page><page>B</page><page>C</page>"
			+ "<ids>1</ids><ids>2</ids><ids>3</ids><next>subjectsMain.mobi</next></reply>";

	@Test
	public void eachFailureShowsItsMessage() throws Exception {
		ByteArrayOutputStream logo = new ByteArrayOutputStream();
		// A blank 176×26 PNG is served for any /images/ path, so image loads succeed.
		ImageIO.write(new BufferedImage(176, 26, BufferedImage.TYPE_INT_RGB), "png", logo);
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8917), 0);
		server.createContext("/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String path = exchange.getRequestURI().getPath();
			int status = 200;
			String reply = MAIN;
			if (path.endsWith("/subjectsMain.mobi")) {
				if (body.contains("itemId=1")) {
					reply = "<reply><errorMessage>No such item ThisItemNameIsFarTooLongForOneLine</errorMessage></reply>";
				} else if (body.contains("itemId=2")) {
					status = 404;
				} else {
					// The subjects element is never closed.
					reply = "<reply><subjects>x</reply>";
				}
			} else if (path.contains("/images/")) {
				reply = null;
			}
			byte[] bytes = reply == null ? logo.toByteArray() : reply.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(status, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		Phone.start();
		Phone.waitForList(1, "A", "B", "C");
		// a word wider than the dialog after a space is still wrapped
		assertEquals("No such item ThisItemNameIsFarTooLongForOneLine (#4) ", shownAfterChoosing(Phone.FIRE));
		// A 404 shows http_not_found with the status and a code appended; the malformed reply
		// shows unable_to_process with no code.
		assertEquals(LocaleStrings.get("http_not_found") + "(404) (#5) ", shownAfterChoosing(Phone.DOWN, Phone.FIRE));
		assertEquals(LocaleStrings.get("unable_to_process"), shownAfterChoosing(Phone.DOWN, Phone.DOWN, Phone.FIRE));
	}

	/**
	 * Presses the keys, captures the first message shown, dismisses it with fire and waits until
	 * the grid is current again.
	 */
	private static String shownAfterChoosing(int... keys) {
		Phone.press(keys);
		Phone.waitFor("a message", () -> TextEntryCanvas.displayedText != null);
		String shown = TextEntryCanvas.displayedText;
		Phone.press(Phone.FIRE);
		Phone.waitFor("the grid again", () -> TextEntryCanvas.displayedText == null && Phone.current() instanceof MenuCanvas);
		return shown;
	}
}
