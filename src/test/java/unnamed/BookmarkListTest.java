/*
 * Bookmarks Newton's record as "ad" and Galileo's as "gj". It then reaches the bookmark list (page
 * 9) through the main grid's command 25, opens a bookmark, and deletes "ad" after first answering
 * No at the prompt. Last, it opens the exit prompt on a newly built main menu and waits until a
 * row across the prompt is a single colour.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/**
 * Two bookmarks added from record pages, listed (command 25), one opened, one deleted; the exit
 * prompt on a main menu built after the delete is drawn whole.
 */
public class BookmarkListTest {

	/**
	 * From a record page, moves the command strip to Bookmark, types the name with the given keys
	 * and submits it. Then waits for the success message, and for the text entry to stop awaiting
	 * a reply after fire and the left soft key.
	 */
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
		// Keys 2 and 3 type "ad", the name that BookmarkNameTest checks for the same keys.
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
		// Row 1 ("ad") is selected and the strip is on Delete, command 16.
		Phone.waitFor("Delete chosen", () -> list.selectedItem == 0 && list.selected == 1);
		assertEquals("16", list.navigator.commandIds.elementAt(0));
		Phone.press(Phone.FIRE);
		Phone.waitFor("the confirm prompt", () -> list.navigator.isConfirmShown());
		// Fire on the new prompt answers No and keeps the bookmark; right then fire answers Yes
		// and leaves only "gj".
		Phone.press(Phone.FIRE);
		Phone.waitFor("no keeps it", () -> !list.navigator.isConfirmShown());
		Phone.press(Phone.FIRE);
		Phone.waitFor("the confirm prompt", () -> list.navigator.isConfirmShown());
		Phone.press(Phone.RIGHT, Phone.FIRE);
		Phone.waitForList(9, "gj");
		Phone.press('1');
		PageScreen page = Phone.waitForPage("Galileo Galilei");
		Phone.press(Phone.RIGHT, Phone.LEFT);
		Phone.waitFor("Main menu chosen", () -> page.selectedItem == 1);
		Phone.press(Phone.FIRE);
		MenuCanvas menu = Phone.waitForList(1, "Science", "History", "Arts", "Music", "Next");
		Phone.press(Phone.RIGHT, Phone.RIGHT);
		Phone.waitFor("Exit chosen", () -> "13".equals(menu.navigator.commandIds.elementAt(menu.selectedItem)));
		Phone.press(Phone.FIRE);
		Phone.waitFor("the exit prompt", () -> menu.navigator.isConfirmShown());
		// The prompt's title image, one colour, covers the grid's row of icons.
		MutableImage screen = ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage();
		// 140 pixels centred across the display, 30 above the canvas middle, are read repeatedly
		// until every one matches the first.
		int[] row = new int[140];
		Phone.waitFor("the prompt drawn over the grid", () -> {
			screen.getRGB(row, 0, row.length, screen.getWidth() / 2 - 70, SplashCanvas.canvasHeight / 2 - 30, row.length, 1);
			return Arrays.stream(row).allMatch(pixel -> pixel == row[0]);
		});
	}
}
