package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.stream.IntStream;

import org.junit.Test;

/** Next record, a link to another record, and Back through them to the list. */
public class RecordLinksTest {

	@Test
	public void fireOpensNextRecordAndLinksAndBackStepsBack() {
		Phone.openMechanicsRecord('1', "Isaac Newton");
		Phone.press(Phone.FIRE);
		PageScreen galileo = Phone.waitForPage("Galileo Galilei");
		Phone.press(Phone.DOWN);
		Phone.waitFor("the first link focused", () -> galileo.cursorMode == 4 && galileo.cursorDrawn);
		Phone.press(Phone.DOWN);
		Phone.waitFor("the second link focused", () -> galileo.selectedLinkIndex == 1);
		Phone.press(Phone.FIRE);
		Phone.waitForPage("Sadi Carnot");
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitForPage("Galileo Galilei");
		// Back gives the record its own footnotes: footnote 1 opens note 1's page, not Carnot's count.
		Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN);
		Phone.waitFor("the first footnote focused", () -> galileo.cursorMode == 5 && galileo.focusIndex == 0);
		Phone.press(Phone.FIRE);
		int note = IntStream.range(0, galileo.lines.length)
				.filter(line -> galileo.lines[line].contains("first telescope")).findFirst().getAsInt();
		Phone.waitFor("the page of footnote 1", () -> galileo.topLine > 0
				&& galileo.topLine == note / galileo.visibleLineCount * galileo.visibleLineCount);
		Phone.press(Phone.LEFT_SOFT);
		assertEquals("Isaac Newton", Phone.waitForPage("Isaac Newton").subtitle);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitForList(5, "Isaac Newton", "Galileo Galilei");
	}
}
