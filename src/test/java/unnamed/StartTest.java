/*
 * Starts the MIDlet without starting ContentServer, so its first request fails, and checks the
 * exact text shown.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The job "start", with no content server listening. */
public class StartTest {

	@Test
	public void keyOnSplashLoadsMainPageAndShowsConnectError() {
		Phone.start();
		Phone.waitFor("the error message", () -> Phone.current() instanceof MenuCanvas
				&& TextEntryCanvas.displayedText != null);
		// The expected text is the unable_to_connect string, then " (#20) ".
		assertEquals(LocaleStrings.get("unable_to_connect") + " (#20) ", TextEntryCanvas.displayedText);
	}
}
