/*
 * Opens Newton's record and fires the strip's third command. Text without '@' is sent first and
 * refused; then multi-tap input of "a@b" is sent. The last line appended to target/mail.log is
 * then checked.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.Test;

/** E-mail (command 17) on a record page sends mail.mobi with the address and the record's title. */
public class MailTest {

	@Test
	public void addressWithoutAtIsNotSentAndAValidOneIs() throws Exception {
		PageScreen page = Phone.openMechanicsRecord('1', "Isaac Newton");
		Phone.press(Phone.RIGHT);
		Phone.waitFor("E-mail chosen on the strip", () -> page.selectedItem == 2);
		assertEquals("17", page.pageContext.commandIds.elementAt(2));
		Phone.press(Phone.FIRE);
		Phone.press('2', '3');
		Phone.press(Phone.FIRE);
		// ContentServer.mail rejects any address whose '@' is missing or first, replying with
		// errorMessage instead of status.
		Phone.waitFor("not sent", () -> "Email not sent".equals(page.errorMessage));
		Phone.press(Phone.FIRE, '*');
		Phone.press('1', '1', '1', '1', '1', '1', '2', '2');
		Phone.waitFor("the address", () -> page.getInputText().equals("a@b"));
		Phone.press(Phone.FIRE);
		Phone.waitFor("sent", () -> "Email sent".equals(page.errorMessage));
		List<String> mails = Files.readAllLines(Path.of("target/mail.log"));
		assertEquals("a@b\tIsaac Newton", mails.get(mails.size() - 1));
	}
}
