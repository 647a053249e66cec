/*
 * Opens Carnot's record, checks its image row, focuses that row and fires into ImageZoomCanvas. It
 * zooms and pans there, then leaves with two left soft presses. Private fields are read by
 * reflection through Phone.field.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** An image row shows its image from image_url; fire opens the zoom: zoom, pan, back. */
public class ImageZoomTest {

	@Test
	public void imageRowZoomsPansAndReturns() {
		PageScreen page = Phone.openCarnotRecord();
		assertEquals("-1", page.lines[0]);
		assertEquals(120, ((Image[]) Phone.field(page, "recordImages"))[0].getWidth());
		Phone.press(Phone.DOWN);
		Phone.waitFor("the image focused", () -> page.hasOptions);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the zoom", () -> Phone.current() instanceof ImageZoomCanvas);
		ImageZoomCanvas zoom = (ImageZoomCanvas) Phone.current();
		Image source = (Image) Phone.field(zoom, "sourceImage");
		assertNotNull(source);
		Phone.press(Phone.FIRE, Phone.FIRE);
		// Two more FIRE presses must leave the current image wider than 176 pixels.
		Phone.waitFor("zoomed in", () -> ((Image) Phone.field(zoom, "currentImage")).getWidth() > 176);
		Phone.press(Phone.RIGHT);
		Phone.waitFor("panned right", () -> (int) Phone.field(zoom, "imageScrollX") < 0);
		Phone.press(Phone.LEFT_SOFT);
		// The first left soft press restores the source image itself, checked by identity, and
		// resets scroll and width. Only the second press returns to the same page object.
		Phone.waitFor("back to the source size", () -> Phone.field(zoom, "currentImage") == source);
		assertEquals(0, (int) Phone.field(zoom, "imageScrollX"));
		assertEquals(source.getWidth(), (int) Phone.field(zoom, "currentWidth"));
		Phone.press(Phone.LEFT_SOFT);
		assertTrue(Phone.waitForPage("Sadi Carnot") == page);
	}
}
