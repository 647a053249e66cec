/*
 * Submits a bookmark name from Newton's record three times. The first time "ad" is stored, the
 * second it is refused as a duplicate, and after '*' the third attempt fails the two-character
 * rule. The store must end with a single bookmark.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Bookmark (command 14) on a record page: a stored name, the same name again, a name too short. */
public class BookmarkNameTest {

	@Test
	public void nameIsStoredOnceAndMustHaveTwoCharacters() throws Exception {
		PageScreen page = Phone.openMechanicsRecord('1', "Isaac Newton");
		Phone.press(Phone.RIGHT, Phone.LEFT, Phone.LEFT);
		Phone.waitFor("Bookmark chosen on the strip", () -> page.selectedItem == 0);
		assertEquals("14", page.pageContext.commandIds.elementAt(0));
		Phone.press(Phone.FIRE);
		Phone.press('2', '3');
		Phone.waitFor("typed name", () -> page.getInputText().equals("ad"));
		Phone.press(Phone.FIRE);
		Phone.waitFor("stored", () -> "Bookmarked Successfully".equals(page.errorMessage));
		Phone.press(Phone.FIRE, Phone.FIRE);
		Phone.waitFor("the duplicate message", () -> "Bookmark name already exist.".equals(page.errorMessage));
		Phone.press(Phone.FIRE, '*');
		Phone.press(Phone.FIRE);
		Phone.waitFor("the min_search message", () -> LocaleStrings.get("min_search").equals(page.errorMessage));
		// Reads the record store directly: it holds one bookmark, named "ad", pointing at record
		// id 5001.
		BookmarkStore store = new BookmarkStore();
		try {
			assertEquals(1, store.readAll().size());
			Bookmark stored = (Bookmark) store.readAll().elementAt(0);
			assertEquals("ad", stored.name);
			assertEquals("5001", stored.recordId);
		} finally {
			// Closed in finally so that a failed assertion still releases the store.
			store.close();
		}
	}
}
