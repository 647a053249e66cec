package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

/** A record's text with bold, italic and links, its title, paging down and up, and an image row. */
public class RecordTextTest {

	@Test
	public void textIsLaidOutWithMarkupAndPages() {
		PageScreen page = Phone.openMechanicsRecord('1', "Isaac Newton");
		String codes = Arrays.deepToString(page.lineSegments);
		assertTrue(codes, codes.contains("3|0"));
		assertTrue(codes, codes.contains("2|"));
		// each span is drawn trimmed, so none may start with the space after a run
		for (int line = 0; line < page.lines.length; line++) {
			for (String code : page.lineSegments[line] == null ? new String[0] : page.lineSegments[line]) {
				int at = Integer.parseInt(code.substring(code.indexOf('|') + 1));
				assertTrue(code + " in " + page.lines[line], at >= page.lines[line].length() || page.lines[line].charAt(at) != ' ');
			}
		}
		assertTrue(page.lines.length > page.visibleLineCount);
		assertTrue(page.lines[page.lines.length - 1].endsWith(" symbol N"));
		Phone.press(Phone.DOWN);
		Phone.waitFor("the second page", () -> page.topLine == page.visibleLineCount);
		Phone.press(Phone.UP);
		Phone.waitFor("the first page", () -> page.topLine == 0);
		assertEquals("Isaac Newton", page.subtitle);
		// no character is lost where the width runs out on the last one
		String text = "The Loire is France's longest river, and it flows into the Atlantic.";
		for (int end = 1; end <= text.length(); end++) {
			LineBreaker breaker = new LineBreaker(text.substring(0, end), page.getWidth(), new Vector(), new Vector(), new Vector());
			while (breaker.hasMoreElements()) {
				breaker.nextElement();
			}
			assertEquals(text.substring(0, end), end, breaker.offset);
		}
	}
}
