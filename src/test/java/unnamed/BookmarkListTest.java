package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Two bookmarks added from record pages, listed (command 25), one opened, one deleted. */
public class BookmarkListTest {

	private static void bookmark(PageScreen page, char... keys) {
		Phone.press(Phone.RIGHT, Phone.LEFT, Phone.LEFT);
		Phone.waitFor("Bookmark chosen on the strip", () -> page.selectedItem == 0);
		Phone.press(Phone.FIRE);
		for (char key : keys) {
			Phone.press(key);
		}
		Phone.press(Phone.FIRE);
		Phone.waitFor("stored", () -> "Bookmarked Successfully".equals(page.errorMessage));
		Phone.press(Phone.FIRE, Phone.LEFT_SOFT);
		Phone.waitFor("the prompt closed", () -> !TextEntryCanvas.awaitingResponse);
	}

	@Test
	public void addListOpenAndDelete() {
		bookmark(Phone.openMechanicsRecord('1', "Isaac Newton"), '2', '3');
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitForList(5, "Isaac Newton", "Galileo Galilei");
		Phone.press('2');
		PageScreen galileo = Phone.waitForPage("Galileo Galilei");
		bookmark(galileo, '4', '5');
		Phone.press(Phone.RIGHT);
		Phone.waitFor("Main menu chosen", () -> galileo.selectedItem == 1);
		Phone.press(Phone.FIRE);
		MenuCanvas grid = Phone.waitForList(1, "Science", "History", "Arts", "Music", "Next");
		Phone.press(Phone.RIGHT, Phone.LEFT, Phone.LEFT);
		Phone.waitFor("Bookmarks chosen", () -> grid.selectedItem == 0);
		assertEquals("25", grid.navigator.commandIds.elementAt(0));
		Phone.press(Phone.FIRE);
		Phone.waitForList(9, "gj", "ad");
		Phone.press('1');
		Phone.waitForPage("Galileo Galilei");
		Phone.press(Phone.LEFT_SOFT);
		MenuCanvas list = Phone.waitForList(9, "gj", "ad");
		Phone.press(Phone.DOWN, Phone.RIGHT, Phone.LEFT);
		Phone.waitFor("Delete chosen", () -> list.selectedItem == 0 && list.selected == 1);
		assertEquals("16", list.navigator.commandIds.elementAt(0));
		Phone.press(Phone.FIRE);
		Phone.waitFor("the confirm prompt", () -> list.navigator.canGoBack());
		Phone.press(Phone.FIRE);
		Phone.waitFor("no keeps it", () -> !list.navigator.canGoBack());
		Phone.press(Phone.FIRE);
		Phone.waitFor("the confirm prompt", () -> list.navigator.canGoBack());
		Phone.press(Phone.RIGHT, Phone.FIRE);
		Phone.waitForList(9, "gj");
	}
}
