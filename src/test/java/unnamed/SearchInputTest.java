/*
 * Opens search from main page 1 and fires an input that is too short, then checks that nothing was
 * pushed on the back stack. It then fires an input that matches no name. After that message is
 * dismissed, the prompt must return with the input still held.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Search input that is too short shows min_search; input that matches nothing shows its message. */
public class SearchInputTest {

	@Test
	public void tooShortOrUnmatchedInputShowsItsMessage() {
		Phone.startBrowsing();
		Phone.press(Phone.LEFT_SOFT);
		Phone.press('6', '6');
		Phone.press(Phone.FIRE);
		Phone.waitFor("the min_search message", () -> LocaleStrings.get("min_search").equals(Phone.menu().errorMessage));
		assertEquals("nothing sent", 0, Phone.menu().navigator.viewer.backStack.size());
		// While a message is shown, Phone.takesKeys lets the key through, and this FIRE dismisses
		// it before more typing.
		Phone.press(Phone.FIRE);
		Phone.press('9', '9', '7', '7');
		Phone.press(Phone.FIRE);
		Phone.waitFor("no items found on screen", () -> TextEntryCanvas.pressState == 1
				&& LocaleStrings.get("no_search_items_found").equals(TextEntryCanvas.displayedText));
		Phone.press(Phone.FIRE);
		Phone.waitFor("the prompt again", () -> TextEntryCanvas.displayedText == null && TextEntryCanvas.awaitingResponse);
		assertEquals("nxq", Phone.menu().getInputText());
	}
}
