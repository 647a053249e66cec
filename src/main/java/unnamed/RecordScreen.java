/*
 * Shows one record page and handles its commands. showScreen runs run() on a worker thread with a
 * timeout. run() picks the target page from the "next" value in stateParams, then restores a page
 * from history, takes data already in stateParams, or parses fresh content, and builds a
 * MarkupLoader. showScreen then builds the menu and shows a ListCanvas, or loads a lone image
 * directly. Before leaving a page, handleCommand snapshots it into the static history, so back can
 * restore it without loading again.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public final class RecordScreen extends BaseScreen implements Runnable {

	/**
	 * The last "iteration" value seen by pushHistory; decrementIteration returns it when the
	 * stored value is not a number.
	 */
	public static String lastIteration;

	/**
	 * Shared by all instances. It holds up to 15 PageContent snapshots, newest last, and is set to
	 * null by clearHistory.
	 */
	public static Vector history;

	public String data;

	public Integer nextRecordId;

	public String title;

	public String nextPage = "";

	public String recordId;

	public String categoryId;

	public String subjectId;

	public MarkupLoader pageData;

	public String[] pageLinks = null;
	
	public String[][] pageParts = null;

	public ListCanvas currentPage = null;

	/**
	 * Set to 1 by restorePreviousPage, so the next run() only clears data and returns, leaving the
	 * restored fields in place.
	 */
	public byte navState = 0;

	public RecordScreen(String pageName, boolean popupLoading) {
		this.pageName = pageName;
		this.loading = popupLoading;
	}

	public final void run() {
		String nextPage = null;
		// After an error, run() does nothing, and showScreen handles going back.
		if (errorShown) {
			return;
		} 
		if (navState == 1) {
			data = null;
			navState = 0;
			return;
		}

		// nextPage is chosen from "next"; any value other than the three special pages loads
		// "record.mobi".
		if ("about.mobi".equals(viewer.stateParams.get("next"))) {
			nextPage = "about.mobi";
		} else if ("help.mobi".equals(viewer.stateParams.get("next"))) {
			nextPage = "help.mobi";
		} else if ("titlesDrmFormatted.mobi".equals(viewer.stateParams.get("next"))) {
			nextPage = "titlesDrmFormatted.mobi";
			try {
				loadTitlesIfEmpty();
			} catch (Exception ex) {
				showError(ex);
				return;
			}
			// The DRM list is read only after the titles have loaded, and is stored under "drms".
			viewer.stateParams.put("drms", readDrmStore());
		} else {
			nextPage = "record.mobi";
		}
		this.nextPage = nextPage;

		// A screen that already holds data keeps it and skips loading.
		if (data != null) {
			return;
		}

		// "backToRecord" is consumed here. One "record.mobi" entry at the top of backStack is
		// dropped, then the page comes from history, which must not be empty.
		if (viewer.stateParams.remove("backToRecord") != null) {
			if (viewer.backStack.lastElement().equals("record.mobi")) {
				viewer.backStack.removeElementAt(viewer.backStack.size() - 1);
			}
			restorePreviousPage();

		} else if (viewer.stateParams.get("data") != null) {
			this.data = (String) viewer.stateParams.get("data");
			Object nextId = viewer.stateParams.remove("nextRecordId");
			if (nextId != null) {
				this.nextRecordId = Integer.valueOf(nextId.toString());
			}
			this.recordId = (String) viewer.stateParams.remove("recordId");
			pageData = new MarkupLoader(viewer.stateParams);

		} else {
			viewer.stateParams.remove("title");

			// subjectId and categoryId persist in fields across runs. When a later request has no
			// recordId, the last known pair is written back into stateParams.
			if (viewer.stateParams.get("subjectId") != null) {
				subjectId = (String) viewer.stateParams.get("subjectId");
			}
			if (viewer.stateParams.get("categoryId") != null) {
				categoryId = (String) viewer.stateParams.get("categoryId");
			}
			if (viewer.stateParams.get("recordId") == null
					&& categoryId != null && subjectId != null) {
				viewer.stateParams.put("categoryId", categoryId);
				viewer.stateParams.put("subjectId", subjectId);
			}
			viewer.stateParams.remove("subjectsMain");
			viewer.stateParams.remove("subject");

			String content = AppContext.buildUrl(nextPage, viewer);

			ResultParser parser = new ResultParser();
			try {
				parser.parse(content);
			} catch (Exception e) {
				e.printStackTrace();
				showError(e);
				return;
			}

			// The parse results replace stateParams entirely, so every earlier key, including
			// "next", is dropped.
			viewer.stateParams = parser.results;

			Object nextId = viewer.stateParams.remove("nextRecordId");
			if (nextId != null) {
				this.nextRecordId = Integer.valueOf(nextId.toString());
			}
			this.recordId = (String) viewer.stateParams.remove("recordId");
			pageData = new MarkupLoader(viewer.stateParams);

		}
	}

	public final void commandAction(Command cmd, Displayable d) {
	}

	/**
	 * commandBusy blocks re-entry, and finally always clears it. Every code except back (5) pushes
	 * "record.mobi" onto backStack.
	 */
	public final void handleCommand(int commandCode) {
		try {
			if (commandBusy) {
				return;
			}
			commandBusy = true;
			// Back pushes nothing, so the top of backStack is still the page before this one.
			if (commandCode != 5)
				viewer.backStack.addElement("record.mobi");
			// next
			if (commandCode == 1) {
				// With no next record, the canvas is asked to confirm instead of navigating.
				if (this.nextRecordId == null) {
					currentPage.confirmPending = true;
					currentPage.reloadView();
				} else {
					openRecord(nextRecordId);
				}
			}
			// back
			else if (commandCode == 5) {
				menuLabels.removeAllElements();
				menuCodes.removeAllElements();
				// Returning to search results is preferred only when the results list still has
				// ids. Otherwise the local history is used, and only then the viewer's own back.
				if ("searchDataResults.mobi".equals(viewer.backStack.lastElement())
						&& RecordListScreen.ids != null
						&& RecordListScreen.ids.size() > 0) {
					viewer.stateParams.put("next", "searchDataResults.mobi");
				} else if (history != null && history.size() > 0) {
					// A page restored from history is rebuilt locally, without starting the viewer
					// thread.
					viewer.popRecord();
					restorePreviousPage();
					showScreen();
					commandBusy = false;
					return;
				} else {
					clearHistory();
					if (!"searchDataResults.mobi".equals((String) viewer.backStack.lastElement())) {
						viewer.stateParams.put("next", "record.mobi");
					}
				}
				super.handleCommand(commandCode);
			} else if (commandCode == 10) {
				clearHistory();
				super.handleCommand(commandCode);

			} else if (commandCode == 12) {
				clearHistory();
				String next;
				if (BaseScreen.layoutMode == 0) {
					next = "mainPage1.mobi";
				} else {
					next = "titles.mobi";
				}
				viewer.stateParams.put("next", next);
				Thread t = new Thread(viewer);
				t.start();

			} else if (commandCode == 14) {
				// Each branch that leaves the page snapshots it first, so back can restore it.
				pushHistory();
				viewer.stateParams.put("title", this.title);
				viewer.stateParams.put("recordId", this.recordId);
				viewer.stateParams.put("next", "bookmark.mobi");
				Thread t = new Thread(viewer);
				t.start();

			} else if (commandCode == 15) {
				activateSelection();

			} else if (commandCode == 18
					|| commandCode == 17) {
				pushHistory();
				viewer.stateParams.put("title", this.title);
				viewer.stateParams.put("recordId", this.recordId);
				viewer.stateParams.put("next", "mail.mobi");
				Thread t = new Thread(viewer);
				t.start();
			} else if (commandCode == 19) {
				pushHistory();
				// The editor receives the canvas title as its "data".
				viewer.stateParams.put("data", this.currentPage.title);
				viewer.stateParams.put("splitId", viewer.stateParams.get("splitId"));
				viewer.stateParams.put("next", "editor.mobi");
				viewer.stateParams.put("title", this.title);
				viewer.stateParams.put("recordId", this.recordId);
				Thread t = new Thread(viewer);
				t.start();
			} else if (commandCode == 21) { 	
				viewer.stateParams.put("title", this.title);
				viewer.stateParams.put("recordId", this.recordId);
				viewer.stateParams.put("next", "bookmark.mobi");
				pushHistory();
				super.handleCommand(commandCode);	
			} else if (commandCode == 13) {
				// Exit takes two presses. The first sets confirmPending and redraws; a second
				// press while it is set quits.
				if (currentPage.confirmPending) {
					viewer.quit();
				} else {
					currentPage.waiting = false;
					currentPage.confirmPending = true;
					currentPage.redraw();
					commandBusy = false;
					currentPage.reloadView();
				}
			} else {
				 
				// Other codes go to the base class, which acts on known codes and otherwise frees
				// the screen.
				viewer.stateParams.put("title", this.title);
				viewer.stateParams.put("recordId", this.recordId);
				viewer.stateParams.put("next", "bookmark.mobi");
				super.handleCommand(commandCode);
			}	 
		} finally {
			commandBusy = false;
		}
	}

	/**
	 * Acts on the canvas's actionState. With 1, the selected item loads through pageData. With 4,
	 * the link target at the selection is parsed as a record id and opened. With 5, the canvas
	 * scrolls to its focus row. Any other value does nothing.
	 */
	public final void activateSelection() {
		byte selectionType = currentPage.actionState;
		if (selectionType == 1) {
			currentPage.setCommandMode(0);
			pageData.startLoading(currentPage.itemIndex, this);
		} else if (selectionType == 4) {
			currentPage.setCommandMode(0);
			int seletedRecordId = Integer.parseInt((String) pageData.linkTargets.elementAt(getSelectedIndex()));
			this.openRecord(new Integer(seletedRecordId));
		} else if (selectionType == 5) {
			int index = currentPage.findFocusRow();
			currentPage.scrollToItem(index);
		}
	}

	public final void showImage(Image image) {
		ImageViewer viewer = new ImageViewer(image, this, currentPage);
		this.viewer.display.setCurrent(viewer);
	}

	public final int getSelectedIndex() {
		return currentPage == null ? 0 : currentPage.itemIndex;
	}

	public final void restorePreviousPage() {
		Object iteration = null;		
		// lastElement throws when history is empty, so callers only reach this with at least one
		// snapshot.
		PageContent entry = (PageContent) history.lastElement();
		pageLinks = entry.lines;
		pageData = entry.kind;
		// scrollTags is static on MarkupLoader, so it follows whichever page was restored last.
		MarkupLoader.scrollTags = pageData.pageScrollTags;
		title = entry.title;
		nextRecordId = entry.pageNumber;
		recordId = entry.url;
		pageParts = entry.extras;
		iteration = viewer.stateParams.get("iteration");
		iteration = decrementIteration((String) iteration);
		viewer.stateParams.put("iteration", iteration);
		// Makes the following run() skip loading, so the restored fields are kept.
		navState = 1;
		history.removeElementAt(history.size() - 1);
	}

	/**
	 * Examples: null gives "", "3" gives "2" and "0" gives "-1". A non-numeric value gives
	 * lastIteration, or "" when that is unset.
	 */
	private static String decrementIteration(String value) {
		try {
			if (value == null) {
				return "";
			} 
			int number = Integer.parseInt(value);
			return Integer.toString(number - 1);
		} catch (NumberFormatException e) {
			if (lastIteration != null) {
				return lastIteration;
			}			
		}
		return "";
	}

	public final void showScreen() {

		// run() executes on a worker thread here. A timeout shows an ErrorCodeException with code
		// 1 and sets errorShown.
		if (!runWithTimeout(this)) {
			showError(new ErrorCodeException(1));
		}
		// After any error, the flags are reset and the screen goes back through handleCommand(5).
		if (errorShown) {
			commandBusy = false;
			errorShown = false;
			handleCommand(5);
			return;
		}

		// Fields already set take precedence over the values in stateParams.
		if (data == null) {
			data = (String) viewer.stateParams.get("data");
		}
		if (title == null) {
			title = (String) viewer.stateParams.get("pageTitle");
		}
	
		if (nextPage.equals("about.mobi")) {
			title = Strings.get("about");
		} else if (nextPage.equals("help.mobi")) {
			title = Strings.get("help");
		} else if (nextPage.equals("titlesDrmFormatted.mobi")) {
			title = Strings.get("license_details");
		}

		// The first slot is always filled, by "next" or by a blank entry with code "-51", so back
		// is always the second entry.
		if (nextPage.equals("about.mobi") || nextPage.equals("help.mobi") || nextPage.equals("titlesDrmFormatted.mobi")) {
			menuLabels.addElement("");
			menuCodes.addElement("-51");
			menuLabels.addElement(backLabel);
			menuCodes.addElement(Integer.toString(5));
		} else {
			if (nextRecordId != null) {
				menuLabels.addElement(Strings.get("next"));
				menuCodes.addElement(Integer.toString(1));
			} else {
				menuLabels.addElement("");
				menuCodes.addElement("-51");
			}
			menuLabels.addElement(backLabel);
			menuCodes.addElement(Integer.toString(5));
			menuLabels.addElement(Strings.get("bookmark"));
			menuCodes.addElement(Integer.toString(14));

			menuLabels.addElement(titleHomeLabel);
			menuCodes.addElement(Integer.toString(10));

			menuLabels.addElement(friendLabel);
			menuCodes.addElement(Integer.toString(17));
		}

		// About and help get no search or exit entries; the license page gets both.
		if (nextPage.equals("about.mobi") || nextPage.equals("help.mobi")) {
		} else {
			addSearchMenuItem();
			menuLabels.addElement(Strings.get("exit"));
			menuCodes.addElement(Integer.toString(13));
		}

		viewer.stateParams.remove("data");
		// With no saved lines, blank data and exactly one image, no canvas is built, and image 0
		// starts loading straight away.
		if (pageLinks == null
				&& (data == null || data.trim().equals(""))
				&& null != pageData.images && pageData.images.length == 1) {
			currentPage = null;
			pageData.startLoading(0, this);
		} else {
			try {
				// Any Throwable from building the canvas becomes a generic unable_to_process
				// message.
				currentPage = new ListCanvas(data, pageData, this, title,pageLinks);
				currentPage.exitMessage = Strings.get("exit_confirm");
			} catch (Throwable e) {
				e.printStackTrace();
				showErrorMessage(Strings.get("unable_to_process"));
				return;
			}
			viewer.display.setCurrent(currentPage);
		}
	}

	private static void clearHistory() {
		history = null;
	}

	private void pushHistory() {
		if (history == null) {
			history = new Vector();
		}
		// The snapshot holds this page's fields, not the new page's.
		history.addElement(new PageContent(pageLinks, pageData, title,
				nextRecordId, recordId, pageParts));
		// Caps history at 15 entries: the sixteenth push removes the oldest snapshot at index 0.
		if (history.size() > 15) {
			history.removeElementAt(0);
		}
		Object iteration = viewer.stateParams.get("iteration");
		if (iteration != null) {
			lastIteration = iteration.toString(); 
		}
	}

	/**
	 * The new id goes into stateParams before pushHistory. The snapshot uses fields, so it still
	 * holds the current record.
	 */
	public void openRecord(Integer recId) {
		viewer.stateParams.remove("title");
		viewer.stateParams.put("recordId", recId.toString());
		viewer.stateParams.put("next", "record.mobi");
		pushHistory();
		Thread thread = new Thread(viewer);
		thread.start();
	}

	public final String getPageName() {
		return "record.mobi";
	}

	public final int getPageCount() {
		// Returns the canvas's selectedIndex, or 0 when no canvas exists.
		return currentPage == null ? 0 : currentPage.selectedIndex;
	}

}
