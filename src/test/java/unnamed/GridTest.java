package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The main page grid: the cursor, opening an item, the "Next" icon to main pages 2 and 3, and their icons. */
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
		// a grid page shown again, on a new canvas (back from Help) or the same one (back from a
		// list), takes the same icons: main page 2 the three after page 1's four, page 3 the next two
		Phone.press(Phone.RIGHT, Phone.FIRE);
		Phone.waitForPage("Help");
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitForList(12, "Geography", "Sport", "Nature", "Next");
		assertEquals(7, MenuCanvas.iconCount);
		Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		Phone.waitForList(13, "Travel", "Food");
		Phone.press(Phone.FIRE);
		Phone.waitForList(2, "Cities");
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitForList(13, "Travel", "Food");
		assertEquals(9, MenuCanvas.iconCount);
	}
}
