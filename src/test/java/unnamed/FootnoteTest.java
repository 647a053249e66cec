package unnamed;

import org.junit.Test;

/** Fire on a footnote reference jumps to the page that holds its body. */
public class FootnoteTest {

	@Test
	public void secondFootnoteJumpsToItsOwnBody() {
		PageScreen page = Phone.openMechanicsRecord('2', "Galileo Galilei");
		Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN);
		Phone.waitFor("the second footnote focused", () -> page.cursorMode == 5 && page.focusIndex == 1);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the page of footnote 2", () -> page.topLine > 0
				&& page.topLine == page.lines.length / page.visibleLineCount * page.visibleLineCount);
	}
}
