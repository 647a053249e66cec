/*
 * Abstract list of records found by a query, nine per page behind a static page index shared by
 * subclasses. showScreen runs run under a timeout to fetch getQueryUrl. A null id list sends the
 * viewer back to the query with a noResults flag, and otherwise the names are shown. Choosing an
 * entry opens record.mobi for its id.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public abstract class RecordListScreen extends BaseBrowser implements
		Runnable {
	static public Vector ids;
	static public Vector names;
	static public int pageIndex = 0;

	public RecordListScreen(String label, boolean data) {
		this.pageName = label;
		this.loading = data;
	}

	public final int getPageIndex() {
		return pageIndex;
	}

	public void run() {
		// Fetches only when enabled is false. It resets to the first page, keeps the ids and names
		// vectors, and hands every other parsed field to the viewer as params.
		if (loading == false) {
			pageIndex = 0;
			String str = App.buildPageUrl(getQueryUrl(), viewer);
			ResultParser parser = new ResultParser();
			Hashtable rec;
			try {
				rec = parser.parse(str, new String[] { "ids", "names" });
			} catch (Exception e) {
				this.showError(e);
				return;
			}
			ids = (Vector) rec.remove("ids");
			names = (Vector) rec.remove("names");
			viewer.stateParams = parser.results;
			return;
		}
	}

	public final void handleCommand(int command) {
		if (commandBusy == true)
			return;
		commandBusy = true;
		if (command == 0) {
			openRecord(screen.selectedIndex);
			return;
		} else if (command == 5 && this.pageIndex != 0) {
			pageIndex--;
			viewer.showPage(getResultsUrl());
			return;
		} else if (command == 5 && this.pageIndex == 0) {
			super.handleCommand(10);
			return;
		} else {
			super.handleCommand(command);
			return;
		}
	}

	public final void openRecord(int selected) {
		// the last entry of a full page leads to the next page
		if (screen.getItemCount() == 10 && selected == 9) {
			refreshView();
			return;
		}
		if (selected >= screen.getItemCount()) {
			commandBusy = false;
			screen.resetFontSize();
			return;
		}
		// All params are cleared so that only recordId and next reach the viewer.
		viewer.stateParams.clear();
		// For example, page 1 with selected 3 gives id 12.
		int index = selected + (pageIndex * 9);
		String id = (String) ids.elementAt(index);
		viewer.stateParams.put("recordId", id);
		String next = "record.mobi";
		viewer.stateParams.put("next", next);
		Thread thr = new Thread(viewer);
		thr.start();

	}

	public abstract String getResultsUrl();

	public final void showScreen() {
		// Timeout expiry reports ErrorCodeException 10.
		if (runWithTimeout(this) == false) {
			this.showError(new ErrorCodeException(10));
		}

		if (errorShown) {
			return;
		}
		if (ids == null) {
			// TextSearchScreen.showScreen removes this noResults flag and shows its no-results
			// alert.
			viewer.stateParams.put("next", getQueryUrl());
			viewer.stateParams.put("noResults", "true");
			viewer.prepareLoad();
			Thread th = new Thread(viewer);
			th.start();
			return;
		}
		String[] items = pageOf(names, pageIndex);
		screen = new ListScreen(items, this);
		screen.title = MessageBundle.getMessage("search_results");
		screen.addCommand(okCommand);
		screen.addCommand(backCommand);
		screen.setCommandListener(this);
		viewer.display.setCurrent(screen);
		return;
	}

	public abstract String getQueryUrl();

	public final void previousPage() {
		--(pageIndex);
		return;
	}

}
