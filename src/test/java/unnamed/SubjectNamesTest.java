package unnamed;

import org.junit.Test;

/** A subjects reply that lists names instead of subjects: its rows open records. */
public class SubjectNamesTest {

	@Test
	public void namesInASubjectsReplyOpenRecords() {
		Phone.startBrowsing();
		Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		Phone.waitForList(2, "Johann Sebastian Bach", "Hildegard of Bingen");
		Phone.press('2');
		Phone.waitForPage("Hildegard of Bingen");
	}
}
