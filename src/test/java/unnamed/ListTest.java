/*
 * Walks History down to its names with digit keys, pages on through "More...", and backs out one
 * level for each left soft press to main page 1. It then opens Science's Chemistry, Elements and
 * Gases by digits.
 */
package unnamed;

import org.junit.Test;

/**
 * Subject, category, subcategory and name lists: digits open rows, "More..." pages on, Back steps
 * back.
 */
public class ListTest {

	/**
	 * waitForList compares whole arrays, so this must hold all nine names in order plus "More...".
	 */
	private static final String[] FIRST_NINE = { "Augustus", "Cleopatra", "Hammurabi", "Ramesses II",
			"Cyrus the Great", "Ashoka", "Qin Shi Huang", "Pericles", "Hannibal", "More..." };

	@Test
	public void digitsOpenRowsMorePagesOnAndBackReturns() {
		Phone.openHistory();
		Phone.press('1');
		Phone.waitForList(3, "Rulers");
		Phone.press('1');
		Phone.waitForList(5, FIRST_NINE);
		// Digit '0' picks the tenth row, "More...", which replaces the rows with the next names.
		Phone.press('0');
		Phone.waitForList(5, "Boudica", "Nebuchadnezzar II", "Darius the Great");
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitForList(5, FIRST_NINE);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitForList(3, "Rulers");
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitForList(2, "Ancient", "Modern");
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitForList(1, "Science", "History", "Arts", "Music", "Next");
		Phone.press(Phone.FIRE);
		Phone.waitForList(2, "Physics", "Chemistry");
		Phone.press('2');
		Phone.waitForList(3, "Elements");
		Phone.press('1');
		Phone.waitForList(5, "Metals", "Gases");
		Phone.press('2');
		Phone.waitForList(5, "Joseph Priestley");
	}
}
