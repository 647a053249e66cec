/*
 * Builds a book's menu list from one server fetch and opens the chosen entry. run fetches the data
 * page named by the subclass and stores subject names and IDs through the abstract setters, with
 * custom categories held in static vectors shared by all list pages. showScreen runs that fetch
 * under a timeout, then lays out entries as subjects, categories, the search-data entry, an
 * optional search-titles entry and an optional next entry. onCommand maps a selected index back
 * onto that same layout, so the two must change together.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;

/**
 * Base class for a scrollable list. Handles the basic state for a list page,
 * and event handling.
 */
public abstract class ListPage extends BaseBrowser implements Runnable {

	/** Category IDs. */
	public static Vector categoryIds = null;
	/** Category names. */
	public static Vector categoryNames = null;

	/** Entry values on the current page. */
	public String[] entries;

	public abstract void setHasNext(boolean hasNext);

	public abstract boolean hasNextPage();

	public abstract Vector getSubjects();

	public abstract void setSubjects(Vector subjects);

	public abstract Vector getItemIds();

	public abstract void setItemIds(Vector ids);

	/**
	 * @param name The page name.
	 * @param cached Indicates if this page is being viewed from the caching
	 * dialog.
	 */
	public ListPage(final String name, final boolean cached) {
		this.pageName = name;
		this.loading = cached;
	}

	/** Gets the list of subjects. */
	public void run() {

		// A cached view that already has item IDs for a known book reuses them instead of fetching
		// again.
		if (loading && getItemIds() != null && viewer.navigator != null
				&& viewer.navigator.bookId != null) {
			return;
		}
		viewer.stateParams.remove("drms");
		viewer.stateParams.remove("pageTitle");

		// When the book has a DRM value, it is sent in place of the title ID.
		if (viewer.navigator.drm != null) {
			viewer.stateParams.put("drm", viewer.navigator.drm);
		} else {
			viewer.stateParams.put("titleId", viewer.navigator.bookId);
		}
		final String url = App.buildPageUrl(getDataPage(), viewer);

		Hashtable parts = null;
		final ResultParser rp = new ResultParser();
		try {
			parts = rp.parse(url,
					new String[] { "page",
							"customCategoryId", "customCategoryName", "ids" });
		} catch (final Exception ex) {
			showError(ex);
			return;
		}
		setItemIds((Vector) parts.remove("ids"));
		setSubjects((Vector) parts.remove("page"));

		categoryIds = ((Vector) parts.remove("customCategoryId"));
		categoryNames = ((Vector) parts.remove("customCategoryName"));
		// Only the exact string "true" marks a further page.
		if (parts.get("nextList") != null && parts.get("nextList").equals("true")) {
			setHasNext(true);
		} else {
			setHasNext(false);
		}
		// Both vectors are replaced together so that the later size() calls in showScreen and
		// onCommand still work when the server sends no categories.
		if (categoryIds == null || categoryNames == null) {
			categoryIds = new Vector();
			categoryNames = new Vector();
		}
		if (parts == null || parts.size() == 0) {
			return;
		}
		// Fields left after the removals become the viewer's state for the next request; an empty
		// result keeps the current state.
		viewer.stateParams = parts;
	}

	/**
	 * Handle OK and show titles commands.
	 * 
	 * @param id The command ID.
	 */
	public final void handleCommand(final int id) {
		if (commandBusy) {
			return;
		}
		commandBusy = true;
		if (id == 0) {
			final int index = screen.selectedIndex;
			onCommand(index);
		} else if (id == 11) {
			viewer.showPage("titles.mobi");
		} else {
			super.handleCommand(id);
		}
	}

	/** Open the entry at the given index. */
	public final void onCommand(final int index) {
		if (index >= screen.getItemCount()) {
			commandBusy = false;
			screen.resetFontSize();
			return;
		}

		viewer.stateParams.remove("iteration");

		viewer.stateParams.remove("title");
		viewer.stateParams.remove("recordsLeft");
		viewer.stateParams.remove("drms");

		// Example: 3 subjects, 2 categories, search titles and a next page give 8 entries; index 3
		// opens category 0, 5 opens search data, 6 opens search titles and 7 opens the next page.
		final int firstSearch = getSubjects().size() + categoryIds.size();
		final int title = firstSearch + 1;
		if (index < getSubjects().size()) {
			viewer.stateParams.put("itemId", getItemIds()
							.elementAt(index));
			viewer.stateParams.put("mainPage", "" + getMainPageId());
			viewer.stateParams.put("next", "subjectsMain.mobi");
		} else if (index == firstSearch) {
			viewer.stateParams.put("next",
					"searchData.mobi");
		} else if (viewer.navigator.hasSearchTitles() && index == title) {
			viewer.stateParams.put("next",
					"searchTitles.mobi");
		} else if (hasNextPage() && index == entries.length - 1) {
			viewer.stateParams.put("next", getNextPage());
		} else {
			// Only category rows reach this branch, so subtracting the subject count gives the
			// category position.
			final int categoryIndex = index - getSubjects().size();
			viewer.stateParams.put("customCategoryId", categoryIds.elementAt(categoryIndex));
			viewer.stateParams.put("next",
					"customCategory.mobi");
		}

		// The viewer starts on its own thread after "next" has been set above.
		final Thread thread = new Thread(viewer);
		thread.start();
	}

	public abstract int getMainPageId();

	public abstract String getNextPage();

	/** Show the list of subjects. */
	public final void showScreen() {
		viewer.startLoading();
		final BookInfo bookInfo = viewer.navigator;

		// A fetch that does not finish in time reports error code 13; an error already shown by
		// the fetch stops here.
		if (!runWithTimeout(this)) {
			showError(new ErrorCodeException(13));
		}

		if (errorShown) {
			return;
		}
		// One slot for search data, a second when search titles exist, and one for the next entry.
		entries = new String[getSubjects().size() + categoryIds.size()
				+ (bookInfo.hasSearchTitles() ? 2 : 1) + (hasNextPage() ? 1 : 0)];
		for (int i = 0; i < getSubjects().size(); i++) {
			entries[i] = (String) getSubjects().elementAt(i);
		}
		for (int i = getSubjects().size(); i < (categoryNames.size() + getSubjects()
				.size()); i++) {
			String tempGenre = (String) categoryNames
					.elementAt(i - getSubjects().size());
			entries[i] = tempGenre;
		}
		entries[getSubjects().size() + categoryIds.size()]
				= bookInfo.searchDataTag;
		if (bookInfo.hasSearchTitles()) {
			entries[getSubjects().size() + categoryIds.size() + 1]
					= bookInfo.searchTitlesTag;
		}
		if (hasNextPage()) {
			entries[entries.length - 1] = MessageBundle.getMessage("next");
		}
		screen = new ListScreen(entries, this);
		screen.addCommand(super.okCommand);

		// The main page has no back step, so it offers a titles command instead.
		if (getMainPageId() == 1) {
			// Can't go back, but update titles.
			final String label = BaseScreen.layoutMode == 1 ? MessageBundle
					.getMessage("titles") : MessageBundle.getMessage("title");
			final Command c2 = new Command(label, Command.BACK,
					11);
			if (BaseScreen.layoutMode == 1) {
				screen.addCommand(c2);
			} else {
				screen.addCommand(super.titleCommand);
			}
		} else {
			screen.addCommand(super.backCommand);
		}
		screen.setCommandListener(this);

		viewer.display.setCurrent(screen);
	}

	public abstract String getDataPage();
}
