package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** A record's text with bold and italic, its title, and paging down and up. */
public class RecordTextTest {

	@Test
	public void textIsLaidOutWithMarkupAndPages() {
		PageScreen page = Phone.openMechanicsRecord('1', "Isaac Newton");
		String codes = Arrays.deepToString(page.lineSegments);
		assertTrue(codes, codes.contains("3|0"));
		assertTrue(codes, codes.contains("2|"));
		assertTrue(page.lines.length > page.visibleLineCount);
		assertTrue(page.lines[page.lines.length - 1].endsWith(" symbol N"));
		Phone.press(Phone.DOWN);
		Phone.waitFor("the second page", () -> page.scrollOffset3 == page.visibleLineCount);
		Phone.press(Phone.UP);
		Phone.waitFor("the first page", () -> page.scrollOffset3 == 0);
		assertEquals("Isaac Newton", page.subtitle);
	}
}
