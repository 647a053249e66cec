package mobi.calrero;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.App;
import unnamed.AppContext;
import unnamed.BaseCanvas;
import unnamed.CanvasScreen;
import unnamed.MobiBasePage;
import unnamed.BookInfo;
import unnamed.PageScreen;
import unnamed.RecordController;
import unnamed.RecordPager;
import unnamed.SplashCanvas;
import unnamed.TextEntryCanvas;

/**
 * MIDlet entry point. It implements Runnable so that opening a page runs on a separate thread
 * started by openFirstPage, not on the UI thread.
 */
public class MobiViewer extends MIDlet implements Runnable {

	public Hashtable stateParams;

	public Display display;

	public Displayable lastDisplayable;

	public BookInfo navigator;

	public Vector backStack;

	public Vector pageTypes;

	public Vector pageIndexes;

	public PageScreen currentScreen = null;

	public boolean restoring = false;

	public boolean pendingRestore = false;

	public void startApp() throws MIDletStateChangeException {
		// lastDisplayable is null only on first start, because pauseApp sets it. A later startApp
		// shows that screen again instead of rebuilding the state, then clears it so the next
		// pause records a fresh screen.
		if (lastDisplayable == null) {
			AppContext.loadResources();
			AppContext.midletName = getAppProperty("MIDlet-Name");

			stateParams = new Hashtable();
			backStack = new Vector();
			pageTypes = new Vector();
			pageIndexes = new Vector();
			display = Display.getDisplay(this);
			showStartScreen();

		} else {
			pendingRestore = true;
			restoring = true;
			display.setCurrent(lastDisplayable);
			lastDisplayable = null;
		}

	}

	public final void showStartScreen() {
		display.setCurrent(new SplashCanvas(this, 1));

	}

	// queues the first page and opens it on a background thread
	public final void openFirstPage() {
		// Stored as a string because goToNext passes it to openPage, which parses it as a byte.
		stateParams.put("next", Integer.toString(1));
		Thread thread = new Thread(this);
		thread.start();
	}

	public void pauseApp() {
		lastDisplayable = display.getCurrent();
	}

	public void destroyApp(boolean unconditional) throws MIDletStateChangeException {

		notifyDestroyed();

	}

	public void run() {
		// Pending text takes priority over "next". It is opened with the link check bypassed and
		// then reset so the next run falls back to "next".
		if (AppContext.ready) {
			AppContext.ready = false;
			openPage(AppContext.pendingText, true);
			AppContext.pendingText = "";
		} else {
			goToNext();
		}
		AppContext.gcAndPause();
	}

	public final void clearBackStack() {
		if (backStack != null) {
			backStack.removeAllElements();
		}
	}

	public final void goToNext() {
		String next;
		if ((next = (String) stateParams.get("next")) == null)
			return;
		openPage(next, false);
	}

	public final void navigate(String name) {
		byte mode;

		// set text user entered for rendering when drawing buttons
		TextEntryCanvas.displayedText = name;
		// An empty pageTypes means there is no previous page to rebuild.
		if (pageTypes.isEmpty() == true)
			return;

		// Any entry in RecordController.history forces mode 4, so the record history is unwound
		// before the back stack.
		if (RecordController.history != null && RecordController.history.size() > 0
				&& backStack.lastElement() != "searchDataResults.mobi")
			mode = 4;
		else
			mode = AppContext.currentPage.pendingMode;

		switch (mode) {
		case 1:
		case 2:
		case 3:
		case 5:
		case 8:
		case 9:
		case 12:
		case 13:
			// rebuild the previous page from the back stack, below the search results marker
			if (backStack.lastElement() == "searchDataResults.mobi")
				backStack.removeElementAt(backStack.size() - 1);

			stateParams = (Hashtable) backStack.lastElement();

			backStack.removeElementAt(backStack.size() - 1); // remove
			// current
			// data

			TextEntryCanvas.displayedText = name;
			// pageTypes and pageIndexes run parallel to the back stack. The pager must be built
			// from their last elements before those are removed.
			RecordPager pager = new RecordPager(Byte
					.parseByte((String) (pageTypes.lastElement())), Integer
					.parseInt((String) (pageIndexes.lastElement())));
			pageTypes.removeElementAt(pageTypes.size() - 1);
			pageIndexes.removeElementAt(pageIndexes.size() - 1);
			pager.applyResponse(stateParams);
			pager.showList();
			break;

		case 4:
			if (RecordController.history != null && RecordController.history.size() > 0) {

				RecordController.history.removeElementAt(RecordController.history.size() - 1);
				display.setCurrent(currentScreen);

				TextEntryCanvas.displayedText = name;

				if (currentScreen != null)
					currentScreen
							.repaintNow();

			} else {
				if (backStack.lastElement() == "searchDataResults.mobi")
					backStack.removeElementAt(backStack.size() - 1);

				stateParams = (Hashtable) backStack.lastElement();

				backStack.removeElementAt(backStack.size() - 1); // remove
				// current
				// data

				TextEntryCanvas.displayedText = name;
				RecordPager listPager = new RecordPager(Byte
						.parseByte((String) (pageTypes.lastElement())), Integer
						.parseInt((String) (pageIndexes.lastElement())));
				pageTypes.removeElementAt(pageTypes.size() - 1);
				pageIndexes.removeElementAt(pageIndexes.size() - 1);
				listPager.applyResponse(stateParams);
				listPager.showList();
			}
			break;
		}
	}

	// drops the record page from the top of the back stack
	public final void popRecord() {
		// lastElement throws NoSuchElementException on an empty Vector, so the back stack must be
		// non-empty here.
		if ("record.mobi".equals(backStack.lastElement())) {
			backStack.removeElementAt(backStack.size() - 1);
		}
	}

	/**
	 * Opens a page of the other versions' screens by its name: App.openPage builds it, with the
	 * data already loaded.
	 */
	public final void showPage(String page) {
		App.openPage(page, true, this);
	}

	/**
	 * Saves the page on show before another one loads: a copy of stateParams on backStack, the
	 * page's name on pageTypes and its default index on pageIndexes.
	 */
	public final void prepareLoad() {
		Hashtable saved = new Hashtable();
		for (Enumeration keys = stateParams.keys(); keys.hasMoreElements();) {
			Object key = keys.nextElement();
			saved.put(key, stateParams.get(key));
		}
		backStack.addElement(saved);
		pageTypes.addElement(App.currentPage.getPageName());
		pageIndexes.addElement(Integer.toString(App.currentPage.getDefaultIndex()));
	}

	/**
	 * Drops the record and search-result markers, then shows the newest saved page with its saved
	 * state. The three stacks lose one entry each.
	 */
	public final void goBack() {
		popRecord();
		if ("searchDataResults.mobi".equals(backStack.lastElement())) {
			backStack.removeElementAt(backStack.size() - 1);
		}
		stateParams = (Hashtable) backStack.lastElement();
		String page = (String) pageTypes.lastElement();
		backStack.removeElementAt(backStack.size() - 1);
		pageTypes.removeElementAt(pageTypes.size() - 1);
		pageIndexes.removeElementAt(pageIndexes.size() - 1);
		showPage(page);
	}

	/** Restores the oldest saved state, empties the three stacks and shows main page 1. */
	public final void goHome() {
		stateParams = (Hashtable) backStack.firstElement();
		backStack.removeAllElements();
		pageTypes.removeAllElements();
		pageIndexes.removeAllElements();
		showPage("mainPage1.mobi");
	}

	/**
	 * The screen on show draws the "errorMessage" of stateParams: a list that says "loading" or a
	 * busy canvas gives way to it.
	 */
	public final void showErrorScreen() {
		Displayable shown = display.getCurrent();
		if (shown instanceof CanvasScreen) {
			((CanvasScreen) shown).state = 0;
			((CanvasScreen) shown).repaintNow();
		} else if (shown instanceof BaseCanvas) {
			((BaseCanvas) shown).busyScreen = 0;
			((BaseCanvas) shown).refresh();
		}
	}

	/** The list on show says "loading" until the next page replaces it. */
	public final void startLoading() {
		Displayable shown = display.getCurrent();
		if (shown instanceof CanvasScreen) {
			((CanvasScreen) shown).markLoading();
			((CanvasScreen) shown).repaintNow();
		}
	}

	/**
	 * A non-numeric action is ignored and no screen opens.
	 */
	private void openPage(String action, boolean bypassLinkCheck) {
		try {
			byte state = Byte.parseByte(action);
			AppContext.openScreen(state, bypassLinkCheck, this);
		} catch (NumberFormatException e) {
		}
	}

	public final void quit() {
		try {
			destroyApp(true);
			notifyDestroyed();
		} catch (Throwable t) {
		}
	}

	/**
	 * The page's update URL is used as the platform request target. Failures are only printed.
	 */
	public final void openLink(MobiBasePage page) {
		try {
			String target = page.getUpdateUrl();
			platformRequest(target);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
