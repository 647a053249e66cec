package unnamed;

import org.junit.Test;

/** Search from main page 1: the prompt, multi-tap typing, the results, a record and Back. */
public class SearchTest {

	static final String[] RESULTS = { "Isaac Newton", "Nebuchadnezzar II", "Claude Monet", "Peregrine falcon" };

	@Test
	public void findsNamesAndOpensOne() {
		Phone.startBrowsing();
		Phone.press(Phone.LEFT_SOFT);
		Phone.press('6', '6', '3', '3', '3', '*', '3', '3');
		Phone.waitFor("typed text", () -> Phone.menu().getInputText().equals("ne"));
		Phone.press(Phone.FIRE);
		Phone.waitForList(8, RESULTS);
		Phone.press('3');
		Phone.waitForPage("Claude Monet");
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitForList(8, RESULTS);
	}
}
