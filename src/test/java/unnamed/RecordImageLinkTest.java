package unnamed;

import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** A link below an image row is highlighted on its own line, and it ends before the full stop. */
public class RecordImageLinkTest {

	@Test
	public void linkIsHighlightedOnItsLine() {
		PageScreen page = Phone.openCarnotRecord();
		String[] last = page.lineSegments[page.lines.length - 1];
		assertTrue(Arrays.toString(last), last != null && last[last.length - 1].startsWith("1|"));
		Phone.press(Phone.DOWN, Phone.DOWN);
		Phone.waitFor("the link focused", () -> page.cursorMode == 4 && page.cursorDrawn);
		// the link's underline, a long run of one colour, lies on the page image's line that the cursor marks
		int top = (short) Phone.field(page, "cursorY") - page.menuBarImage.getHeight() - TextEntryCanvas.topBarImage.getHeight();
		int width = page.pageImage.getWidth(), run = 0;
		int[] band = new int[width * page.lineHeight];
		page.pageImage.getRGB(band, 0, width, 0, top, width, page.lineHeight);
		for (int at = 1; at < band.length && run < 40; at++) {
			run = at % width != 0 && band[at] == band[at - 1] && (band[at] & 0xffffff) != 0 ? run + 1 : 0;
		}
		assertTrue("an underline at y " + top, run >= 40);
	}
}
