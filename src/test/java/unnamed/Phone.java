package unnamed;

import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator's headless device inside the test JVM (one MIDlet a JVM) and
 * presses its keys the way the phone's keypad does.
 */
final class Phone {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	private Phone() {
	}

	/** Starts the content server stand-in (stubs/ContentServer.java) on the strings file's port. */
	static void startServer(Path data) {
		try {
			Class.forName("ContentServer").getMethod("start", int.class, Path.class, Path.class)
					.invoke(null, 8917, data, Path.of("target/mail.log"));
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Starts the MIDlet and gets past the splash: waits for the wipe, then presses a key. */
	static void start() {
		// MicroEmulator 2.0.4's EventDispatcher.put reads scheduledPaintEvent twice while its
		// dispatcher thread clears it under another lock, so a repaint from a MIDlet thread can throw
		// a NullPointerException there. The splash repaints in a tight loop; when that race ends its
		// thread, the splash's thread is started again.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
			e.printStackTrace();
			if (current() instanceof SplashCanvas && e.getStackTrace().length > 0
					&& e.getStackTrace()[0].getClassName().equals("org.microemu.device.ui.EventDispatcher")) {
				new Thread((SplashCanvas) current()).start();
			}
		});
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
				"--propertiesjad", "MobiViewer.jad", "mobi.calrero.MobiViewer" });
		waitFor("splash wipe", () -> current() instanceof SplashCanvas && ((SplashCanvas) current()).phase == 4);
		press('5');
	}

	/** Starts the stand-in and the MIDlet, and waits for main page 1. */
	static void startBrowsing() {
		startServer(Path.of("stubs/content.txt"));
		start();
		waitForList(1, "Science", "History", "Arts", "Music", "Next");
	}

	/** Starts browsing and opens History's subjects list from main page 1. */
	static MenuCanvas openHistory() {
		startBrowsing();
		press(DOWN, FIRE);
		return waitForList(2, "Ancient", "Modern");
	}

	/** From main page 1, opens Science, Physics and the category in this row, which lists these names. */
	static void openPhysicsCategory(char category, String... names) {
		startBrowsing();
		press(FIRE);
		waitForList(2, "Physics", "Chemistry");
		press('1');
		waitForList(3, "Mechanics", "Thermodynamics");
		press(category);
		waitForList(5, names);
	}

	/** From main page 1, opens Science, Physics, Mechanics and the record in row 1 or 2. */
	static PageScreen openMechanicsRecord(char row, String title) {
		openPhysicsCategory('1', "Isaac Newton", "Galileo Galilei");
		press(row);
		return waitForPage(title);
	}

	/** From main page 1, opens Science, Physics, Thermodynamics and its record, whose first row is an image. */
	static PageScreen openCarnotRecord() {
		openPhysicsCategory('2', "Sadi Carnot");
		press('1');
		return waitForPage("Sadi Carnot");
	}

	/** Waits for a record page with this title that takes keys. */
	static PageScreen waitForPage(String title) {
		waitFor("the page " + title, () -> current() instanceof PageScreen
				&& title.equals(((PageScreen) current()).subtitle) && takesKeys());
		return (PageScreen) current();
	}

	/** What the MIDlet asked of its host: "platformRequest url", "notifyDestroyed". */
	static final List<String> hostCalls = new CopyOnWriteArrayList<>();

	/** Puts a recorder between the MIDlet and the emulator, which still does all the work. */
	static void recordHostCalls() {
		MicroEmulator host = MIDletBridge.getMicroEmulator();
		MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
				new Class<?>[] { MicroEmulator.class }, (proxy, method, args) -> {
					if (method.getName().equals("platformRequest")) {
						hostCalls.add("platformRequest " + args[0]);
					} else if (method.getName().equals("notifyDestroyed")) {
						hostCalls.add("notifyDestroyed");
					}
					return method.invoke(host, args);
				}));
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	static Displayable current() {
		return display() == null ? null : display().getCurrent();
	}

	static MenuCanvas menu() {
		return (MenuCanvas) current();
	}

	/** Presses a key once the current screen takes keys again. */
	static void press(int keyCode) {
		waitFor("the screen to take keys", Phone::takesKeys);
		DisplayAccess display = display();
		display.keyPressed(keyCode);
		display.keyReleased(keyCode);
	}

	static void press(int... keyCodes) {
		for (int keyCode : keyCodes) {
			press(keyCode);
		}
	}

	private static boolean takesKeys() {
		Displayable screen = current();
		if (screen instanceof MenuCanvas && (((MenuCanvas) screen).errorMessage != null || TextEntryCanvas.displayedText != null)) {
			return !MenuCanvas.active; // a shown message takes the key that dismisses it
		}
		if (TextEntryCanvas.actionPending || TextEntryCanvas.transitioning || TextEntryCanvas.scrolling) {
			return false;
		}
		if (screen instanceof MenuCanvas) {
			MenuCanvas menu = (MenuCanvas) screen;
			return !MenuCanvas.active && menu.scrollPixels == 0 && menu.itemPixels == 0 && menu.slideState == 0
					&& menu.selectorPhase == 0;
		}
		if (screen instanceof PageScreen) {
			PageScreen page = (PageScreen) screen;
			return page.slideState == 0 && !page.scrollingDown && !page.scrollingUp && page.selectorPhase == 0
					&& (byte) field(screen, "inputLocked") == 0;
		}
		return true;
	}

	static Object field(Object owner, String name) {
		try {
			Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Waits for a list (or grid) page of the given page type showing exactly these rows. */
	static MenuCanvas waitForList(int pageType, String... rows) {
		try {
			waitFor(pageType + " " + Arrays.toString(rows), () -> current() instanceof MenuCanvas
					&& menu().navigator != null && menu().navigator.getPageType() == pageType
					&& Arrays.equals(rows, menu().items) && takesKeys());
		} catch (AssertionError e) {
			Object shown = current() instanceof MenuCanvas ? Arrays.toString(menu().items) + " type "
					+ menu().navigator.getPageType() + " pending " + TextEntryCanvas.actionPending + " sliding "
					+ TextEntryCanvas.transitioning + TextEntryCanvas.scrolling + MenuCanvas.active + menu().scrollPixels
					+ menu().itemPixels + menu().slideState + menu().selectorPhase : current();
			throw new AssertionError(e.getMessage() + ", showing " + shown, e);
		}
		return menu();
	}

	/** Waits until the condition holds on two checks in a row, 100 ms apart. */
	static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		boolean held = false;
		while (System.currentTimeMillis() < end) {
			try {
				if (condition.getAsBoolean()) {
					if (held) {
						return;
					}
					held = true;
				} else {
					held = false;
				}
			} catch (RuntimeException notYet) {
				held = false;
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				break;
			}
		}
		fail("timed out waiting for " + what);
	}
}
