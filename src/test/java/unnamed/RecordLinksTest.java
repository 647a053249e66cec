package unnamed;

import static org.junit.Assert.assertEquals;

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
		Phone.press(Phone.LEFT_SOFT);
		assertEquals("Isaac Newton", Phone.waitForPage("Isaac Newton").subtitle);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitForList(5, "Isaac Newton", "Galileo Galilei");
	}
}
