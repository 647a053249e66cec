package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Home (command 10 on a list's command strip) returns to main page 1. */
public class HomeTest {

	@Test
	public void homeReturnsToMainPage1() {
		Phone.openHistory();
		Phone.press('1');
		Phone.waitForList(3, "Rulers");
		Phone.press(Phone.RIGHT, Phone.RIGHT);
		Phone.waitFor("Home chosen on the strip", () -> Phone.menu().selectedItem == 2);
		assertEquals("10", Phone.menu().navigator.commandIds.elementAt(2));
		Phone.press(Phone.FIRE);
		Phone.waitForList(1, "Science", "History", "Arts", "Music", "Next");
	}
}
