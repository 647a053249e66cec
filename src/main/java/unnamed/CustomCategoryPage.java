package unnamed;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Represents a custom category page.
 */
public final class CustomCategoryPage extends BaseBrowser {

	/**
	 * Static, so the page number outlives this object; it is reset to 0 only on a fresh,
	 * non-cached load.
	 */
	public static int pageIndex = 0;
	/** Category names on the current page. */
	public static Vector categoryNames;
	/** Category IDs on the current page. */
	public static Vector categoryIds;

	/**
	 * Construct the object and store as cached == true if this page is being
	 * viewed from the caching dialog.
	 */
	public CustomCategoryPage(final String pageName, final boolean cached) {
		this.pageName = pageName;
		this.loading = cached;
	}

	/**
	 * Show custom categories after loading.
	 */
	public final void showScreen() {
		try {
			loadCategories();
		} catch (final Exception t) {
			showError(t);
			return;
		}
		final String[] items = pageOf(categoryNames, pageIndex);

		screen = new ListScreen(items, this);
		screen.addCommand(super.okCommand);
		screen.addCommand(super.homeCommand);

		screen.setCommandListener(this);

		viewer.display.setCurrent(screen);

	}

	private void loadCategories() throws ServerException, IOException,
			HttpStatusException, XmlPullParserException, ParserException, DataException {
		if (!loading) {
			// A cached view keeps the previous page number and category lists and makes no
			// request.
			pageIndex = 0;
			final String locale = MessageBundle.getMessage("locale");
			viewer.stateParams.put("locale", locale);
			viewer.stateParams.put("titleId",
					viewer.navigator.bookId);
			final String url = App.buildPageUrl("customCategory.mobi", viewer);
			final ResultParser rp = new ResultParser();
			final Hashtable parts = rp.parse(url,
					new String[] { "list",
							"ids" });
			// The list fields are removed so that only the remaining fields can become the viewer
			// params.
			categoryIds = ((Vector) parts
					.remove("ids"));
			categoryNames = ((Vector) parts.remove("list"));
			// Viewer params are replaced only when other fields remain after removing the lists.
			if (parts != null && parts.size() != 0) {
				viewer.stateParams = parts;
			}
			// The result of this comparison is not used.
			viewer.stateParams.get("type").equals("browse.mobi");
		}
	}

	/** Move back. */
	public final void previousPage() {
		--pageIndex;
	}

	/**
	 * Called when the user selects an item: handled as the OK command.
	 */
	public final void onCommand(final int index) {
		handleCommand(0);
	}

	/** Handle the OK command: deselect and open the selected filter. */
	public final void handleCommand(final int id) {
		if (commandBusy) {
			return;
		}
		// Further commands are ignored until this flag is cleared; here that happens only on an
		// out-of-range selection.
		commandBusy = true;
		if (id == 0) {
			final int index = screen.selectedIndex;
			// With ten items shown, the tenth (index 9) acts as the next-page entry instead of a
			// category.
			if (screen.getItemCount() == 10 && index == 9) {
				// Next page.
				++pageIndex;
				viewer.showPage(getPageName());

			} else {
				// An index past the list clears the pending flag and the selection so the user can
				// choose again.
				if (index >= screen.getItemCount()) {
					commandBusy = false;
					screen.resetFontSize();
					return;
				}
				viewer.stateParams.remove("type");
				/*
				 * Category IDs and category names share the same index, nine
				 * names a page.
				 */
				viewer.stateParams.put("customRecordId",
						categoryIds.elementAt(index + pageIndex * 9));
				viewer.stateParams.put("next",
						"searchDataResults.mobi");
				final Thread thread = new Thread(viewer);
				thread.start();
			}
		} else {
			super.handleCommand(id);
		}
	}

	public final String getPageName() {
		return "customCategory.mobi";
	}

	public final int getPageIndex() {
		return pageIndex;
	}

	public final void nextPage() {
		++pageIndex;
	}
}
