package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The main page grid: the cursor, opening an item, and the "Next" icon to main pages 2 and 3. */
public class GridTest {

	@Test
	public void cursorOpensItemsAndNextIconOpensMainPages2And3() {
		Phone.startBrowsing();
		assertEquals(0, Phone.menu().selected);
		Phone.press(Phone.DOWN);
		Phone.waitFor("the cursor on History", () -> Phone.menu().selected == 1);
		Phone.press(Phone.UP, Phone.DOWN, Phone.FIRE);
		assertEquals("History", Phone.waitForList(2, "Ancient", "Modern").title);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitForList(1, "Science", "History", "Arts", "Music", "Next");
		Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		Phone.waitForList(12, "Geography", "Sport", "Nature", "Next");
		Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		Phone.waitForList(13, "Travel", "Food");
	}
}
