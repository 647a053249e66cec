package unnamed;

import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** After the host pauses the MIDlet and starts it again, the same screen shows again. */
public class PauseTest {

	@Test
	public void resumeShowsTheSameScreen() throws Exception {
		MenuCanvas list = Phone.openHistory();
		MIDletBridge.getMIDletAccess().pauseApp();
		Phone.display().setCurrent(null);
		MIDletBridge.getMIDletAccess().startApp();
		Phone.waitFor("the list again", () -> Phone.current() == list);
		assertSame(list, Phone.waitForList(2, "Ancient", "Modern"));
		Phone.press('1');
		Phone.waitForList(3, "Rulers");
	}
}
