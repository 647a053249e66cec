/*
 * Browses a server list of names or subcategories, nine per page, with static state shared by
 * every instance. run fetches names.mobi, keeps the list and ids, and copies the other fields into
 * the viewer's params. showScreen runs it under a timeout and then either hands off to the viewer
 * or builds a ListScreen for the current page. Picking an entry puts its id and the saved category
 * ids into the params and starts the viewer thread.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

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
		this.pageName = label;
		this.loading = enabled;
	}

	public final int getPageIndex() {
		return pageIndex;
	}

	public final void run() {
		if (loading == false) {
			pageIndex = 0;
			String nameUrl = App.buildPageUrl(getNextUrl(), viewer);
			ResultParser parser = new ResultParser();
			Hashtable rec;
			try {
				rec = parser.parse(nameUrl, new String[] { "subs", "ids",
						"names", "footnote" });
			} catch (Exception e) {
				this.showError(e);
				return;
			}
			// The list comes from names when present, otherwise from subs; with neither, items
			// keeps its earlier value.
			if (rec.containsKey("names"))
				(items) = (Vector) rec.remove("names");
			else if (rec.containsKey("subs"))
				(items) = (Vector) rec.remove("subs");
			ids = (Vector) rec.remove("ids");
			// An empty remainder keeps the previous viewer params; otherwise they are replaced by
			// this response.
			if (rec != null && rec.size() != 0)
				viewer.stateParams = rec;
			// next is read after any replacement, so it comes from this response whenever the
			// response had other fields.
			String nextPage = (String) viewer.stateParams.get("next");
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
			if (viewer.stateParams.get("data") != null) {
				hasData = true;
				viewer.stateParams.put("next", "record.mobi");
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
		if (commandBusy == true)
			return;
		commandBusy = true;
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
			viewer.showPage(getNextUrl());
			return;
		}
		// A selection past the list releases commandBusy so later commands are accepted.
		if (selected >= screen.getItemCount()) {
			commandBusy = false;
			screen.resetFontSize();
			return;
		}
		// Nine entries per page: on page 2, selected 4 maps to id 22.
		int index = selected + (pageIndex * 9);
		String paramValue = (useSubCategory == true) ? "subCategoryId" : "nameId";
		viewer.stateParams.put(paramValue, ids.elementAt(index));
		if (subjectId != null)
			viewer.stateParams.put("subjectId", subjectId);
		if (categoryId != null)
			viewer.stateParams.put("categoryId", categoryId);
		if (subCategoryId != null)
			viewer.stateParams.put("subCategoryId", subCategoryId);
		// Paging and breadcrumb params from an earlier list are dropped before the viewer runs the
		// request.
		viewer.stateParams.remove("iteration");
		viewer.stateParams.remove("listSize");
		viewer.stateParams.remove("recordsLeft");
		viewer.stateParams.remove("breadCrumb");
		Thread thr = new Thread(viewer);
		thr.start();
		return;

	}

	public final String getNextUrl() {
		return "names.mobi";
	}

	public final void showScreen() {
		// run executes under a timeout, and expiry reports ErrorCodeException 15.
		if (runWithTimeout(this) == false) {

			showError(new ErrorCodeException(15));
		}
		if (errorShown) {
			return;
		}
		// When a record is pending, the viewer runs straight away and no list is built.
		if (hasData == true) {
			Thread th = new Thread(viewer);
			th.start();
			return;
		}
		// An empty list triggers a reload, and no screen is built from it.
		if (items == null || items.size() == 0) {
			viewer.prepareLoad();
			return;
		}
		String[] strItems = pageOf(items, pageIndex);
		screen = new ListScreen(strItems, this);
		screen.addCommand(okCommand);
		screen.addCommand(backCommand);
		screen.setCommandListener(this);
		viewer.display.setCurrent(screen);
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
