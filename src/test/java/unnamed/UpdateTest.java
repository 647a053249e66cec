package unnamed;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

/** An update offer on a main page: no goes on to the page, yes hands the link to the platform. */
public class UpdateTest {

	@Test
	public void noGoesOnAndYesOpensTheLink() throws Exception {
		Path data = Path.of("target/update-content.txt");
		// The indented url line becomes a field of the appended page node. mainPage sends that
		// node's label and url with every main page reply.
		Files.writeString(data, Files.readString(Path.of("stubs/content.txt"))
				+ "page update A new version\n  url=http://localhost:8917/new.jad\n");
		Phone.startServer(data);
		Phone.start();
		Phone.waitFor("the update prompt", () -> Phone.current() instanceof MenuCanvas
				&& Phone.menu().navigator.isConfirmShown() && Phone.menu().navigator.confirmKind == 1);
		// FIRE on the offer as first shown declines it, and main page 1 follows.
		Phone.press(Phone.FIRE);
		Phone.waitForList(1, "Science", "History", "Arts", "Music", "Next");
		Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		Phone.waitFor("the update prompt on main page 2", () -> Phone.current() instanceof MenuCanvas
				&& Phone.menu().navigator.getPageType() == 12 && Phone.menu().navigator.confirmKind == 1);
		// The recorder goes in only now, so hostCalls sees only calls from the yes answer on.
		Phone.recordHostCalls();
		Phone.press(Phone.RIGHT, Phone.FIRE);
		Phone.waitFor("the link handed on", () -> Phone.hostCalls.contains("platformRequest http://localhost:8917/new.jad"));
	}
}
