package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Help (command 3) and About (command 4) on main page 1 open their pages; Back returns. */
public class HelpAboutTest {

	@Test
	public void helpAndAboutOpenAndBackReturns() {
		Phone.startBrowsing();
		MenuCanvas grid = Phone.menu();
		Phone.press(Phone.RIGHT);
		Phone.waitFor("Help chosen", () -> grid.selectedItem == 2);
		// Checking the command id at index 2 ties the selection to Help itself, not just to a
		// position on the strip.
		assertEquals("3", grid.navigator.commandIds.elementAt(2));
		Phone.press(Phone.FIRE);
		assertEquals("Choose an icon to open its lists.", Phone.waitForPage("Help").lines[0]);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitForList(1, "Science", "History", "Arts", "Music", "Next");
		Phone.press(Phone.RIGHT, Phone.LEFT);
		Phone.waitFor("About chosen", () -> Phone.menu().selectedItem == 1);
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitForPage("About").lines[0].startsWith("MobiViewer browses"));
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitForList(1, "Science", "History", "Arts", "Music", "Next");
	}
}
