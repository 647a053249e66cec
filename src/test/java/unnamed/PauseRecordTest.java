/*
 * Pauses the MIDlet while Carnot's image row is focused, clears the current screen and paints the
 * emulator's display image black. It then starts the MIDlet again and polls the band under the two
 * bars for any non-black pixel.
 */
package unnamed;

import java.util.Arrays;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/** After pause and resume on a record whose image row is focused, the page's body is drawn again. */
public class PauseRecordTest {

	@Test
	public void resumeDrawsTheRecordBody() throws Exception {
		PageScreen page = Phone.openCarnotRecord();
		Phone.press(Phone.DOWN);
		Phone.waitFor("the image focused", () -> page.hasOptions);
		MIDletBridge.getMIDletAccess().pauseApp();
		// With no current screen and a black display, any colour found later can only come from
		// drawing after startApp.
		Phone.display().setCurrent(null);
		MutableImage screen = ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage();
		Graphics graphics = screen.getGraphics();
		graphics.setColor(0);
		graphics.fillRect(0, 0, screen.getWidth(), screen.getHeight());
		MIDletBridge.getMIDletAccess().startApp();
		// The band starts below both bar images and spans the page image's height, so pixels from
		// the bars cannot pass the check.
		int top = page.menuBarImage.getHeight() + TextEntryCanvas.topBarImage.getHeight();
		int[] body = new int[screen.getWidth() * page.pageImage.getHeight()];
		Phone.waitFor("the page body", () -> {
			screen.getRGB(body, 0, screen.getWidth(), 0, top, screen.getWidth(), page.pageImage.getHeight());
			// Masking with 0xffffff drops alpha, so only the colour decides.
			return Arrays.stream(body).anyMatch(pixel -> (pixel & 0xffffff) != 0);
		});
	}
}
