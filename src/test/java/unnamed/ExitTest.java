/*
 * Chooses Exit (command 13) on Newton's record page and answers No with fire, which keeps the
 * page. It then chooses Exit on the list page and answers Yes, which must end the MIDlet.
 */
package unnamed;

import org.junit.Test;

/** Exit (command 13) asks to confirm on record and list pages: no stays, yes ends the MIDlet. */
public class ExitTest {

	@Test
	public void exitAsksNoStaysYesQuits() {
		PageScreen page = Phone.openMechanicsRecord('1', "Isaac Newton");
		Phone.press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
		Phone.waitFor("Exit chosen on the record page", () -> page.selectedItem == 4
				&& "13".equals(page.pageContext.commandIds.elementAt(4)));
		Phone.press(Phone.FIRE);
		Phone.waitFor("the confirm prompt", () -> page.pageContext.isConfirmShown());
		Phone.press(Phone.FIRE);
		Phone.waitFor("back on the page", () -> !page.pageContext.isConfirmShown());
		Phone.press(Phone.LEFT_SOFT);
		MenuCanvas list = Phone.waitForList(5, "Isaac Newton", "Galileo Galilei");
		Phone.press(Phone.RIGHT, Phone.LEFT);
		Phone.waitFor("Exit chosen on the list", () -> list.selectedItem == 0
				&& "13".equals(list.navigator.commandIds.elementAt(0)));
		Phone.press(Phone.FIRE);
		Phone.waitFor("the confirm prompt", () -> list.navigator.isConfirmShown());
		// Recording starts before Yes so that notifyDestroyed is captured; right moves the
		// prompt's choice to Yes.
		Phone.recordHostCalls();
		Phone.press(Phone.RIGHT, Phone.FIRE);
		Phone.waitFor("the MIDlet ended", () -> Phone.hostCalls.contains("notifyDestroyed"));
	}
}
