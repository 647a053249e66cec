package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;

/**
 * Items, ids, page index and the category ids are static, so all names screens share one list and
 * one position.
 */
public final class NamesScreen extends BaseBrowser implements Runnable {
	public static Vector items;
	static public int pageIndex = 0;
	public boolean hasData = false;
	public static Vector ids = null;
	public static String subjectId;
	public static String categoryId;
	public static String subCategoryId;
	public static boolean useSubCategory = false;

	public NamesScreen(String label, boolean enabled) {
		super();
		this.label = label;
		this.enabled = enabled;
	}

	public final int getPageIndex() {
		return pageIndex;
	}

	public final void run() {
		// Fetches only when enabled is false and restarts at the first page. "names" takes
		// priority over "subs" for the item list.
		if (enabled == false) {
			pageIndex = 0;
			String nameUrl = App.buildUrl(getNextUrl(), worker);
			ResultParser parser = new ResultParser();
			Hashtable rec;
			try {
				rec = parser.parse(nameUrl, new String[] { "subs", "ids",
						"names", "footnote" });
			} catch (Exception e) {
				this.showError(e);
				return;
			}
			if (rec.containsKey("names"))
				(items) = (Vector) rec.remove("names");
			else if (rec.containsKey("subs"))
				(items) = (Vector) rec.remove("subs");
			ids = (Vector) rec.remove("ids");
			// An empty remainder keeps the previous worker params; otherwise they are replaced by
			// this response.
			if (rec != null && rec.size() != 0)
				worker.params = rec;
			// Read after the params may have been replaced, so it reflects this response whenever
			// that response carried extra fields.
			String nextPage = (String) worker.params.get("next");
			// Each id is reset to null when absent, so values from an earlier response are not
			// carried into openItem.
			if (rec.get("categoryId") != null)
				categoryId = rec.get("categoryId").toString();
			else
				categoryId = null;
			if (rec.get("subCategoryId") != null)
				subCategoryId = rec.get("subCategoryId").toString();
			else
				subCategoryId = null;
			if (rec.get("subjectId") != null)
				subjectId = rec.get("subjectId").toString();
			else
				subjectId = null;
			// A "data" field means the next step opens the record directly instead of another
			// list.
			if (worker.params.get("data") != null) {
				hasData = true;
				worker.params.put("next", "record.mobi");
				return;
			} else if (nextPage == null) {
				return;
			} else if (nextPage.equals(getNextUrl())) {
				useSubCategory = true;
				return;
			} else {
				useSubCategory = false;
				return;
			}
		}
	}

	public final void handleCommand(int command) {
		if (busy == true)
			return;
		busy = true;
		if (command == 0) {
			openItem(screen.selectedIndex);
			return;
		} else {
			super.handleCommand(command);
			return;
		}
	}

	public final void openItem(int selected) {
		// the last entry of a full page leads to the next page
		if (screen.getItemCount() == 10
				&& selected == 9) {
			nextPage();
			worker.load(getNextUrl());
			return;
		}
		// Clears busy so the next command is accepted again.
		if (selected >= screen.getItemCount()) {
			busy = false;
			screen.resetFontSize();
			return;
		}
		// Each page holds 9 ids, so pageIndex 1 with selected 4 gives index 13.
		int index = selected + (pageIndex * 9);
		String paramValue = (useSubCategory == true) ? "subCategoryId" : "nameId";
		worker.params.put(paramValue, ids.elementAt(index));
		if (subjectId != null)
			worker.params.put("subjectId", subjectId);
		if (categoryId != null)
			worker.params.put("categoryId", categoryId);
		if (subCategoryId != null)
			worker.params.put("subCategoryId", subCategoryId);
		// Paging and breadcrumb params are dropped so they are not sent with the selection
		// request.
		worker.params.remove("iteration");
		worker.params.remove("listSize");
		worker.params.remove("recordsLeft");
		worker.params.remove("breadCrumb");
		Thread thr = new Thread(worker);
		thr.start();
		return;

	}

	public final String getNextUrl() {
		return "names.mobi";
	}

	public final void show() {
		if (isOnline(this) == false) {

			showError(new ErrorMessage(15));
		}
		if (exiting) {
			return;
		}
		// When a record is pending, the worker runs straight away and no list is built.
		if (hasData == true) {
			Thread th = new Thread(worker);
			th.start();
			return;
		}
		// An empty list triggers a reload, but the screen is still built from the current items.
		if (items == null || items.size() == 0) {
			worker.reload();
		}
		String[] strItems = pageItems(items, pageIndex);
		screen = new ListScreen(strItems, this);
		screen.addCommand(selectCommand);
		screen.addCommand(backCommand);
		screen.setCommandListener(this);
		worker.display.setCurrent((Displayable) screen);
	}

	public final void previousPage() {
		--(pageIndex);
		return;
	}

	public final void nextPage() {
		++(pageIndex);
		return;
	}
}
