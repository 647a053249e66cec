package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Represents the subjects page and implements handling for the subject list.
 */
public final class SubjectsPage extends BaseBrowser implements Runnable {

	/** Subject names on the current page. */
	public static Vector subjects;
	/** Subject IDs on the current page. */
	public static Vector ids;

	public static String nextPage;
	public static int pageIndex = 0;
	public static boolean useRecordIds = false;

	/**
	 * @param name The page name.
	 * @param cached Indicates if this page is being viewed from the caching
	 * dialog.
	 */
	public SubjectsPage(final String name, final boolean cached) {
		this.pageName = name;
		this.loading = cached;
	}

	public final int getPageIndex() {
		return pageIndex;
	}

	/** Gets the list of subjects. */
	public final void run() {
		// A cached view keeps the previous static lists, next page and page number.
		if (loading) {
			return;
		}
		pageIndex = 0;
		final String url = App.buildPageUrl(getPageName(), viewer);

		Hashtable parts = null;
		final ResultParser rp = new ResultParser();
		try {
			parts = rp.parse(url,
					new String[] { "subjects",
							"ids", "footnote", "names" });
		} catch (final Exception t) {
			showError(t);
			return;
		}
		ids = (Vector) parts.remove("ids");
		subjects = (Vector) parts.remove("subjects");
		useRecordIds = false;
		// With no subjects field, names are shown instead and ids are sent as record IDs.
		if (subjects == null) {
			//  This means we are displaying records.
			useRecordIds = true;
			subjects = (Vector) parts.remove("names");
		}
		if (parts == null || parts.size() == 0) {
			return;
		}
		viewer.stateParams = parts;

		// nextPage keeps its previous value when the field is absent.
		if (parts.get("next") != null) {
			nextPage = parts.get("next").toString();
		}

	}

	/** Handle the OK command: deselect and open the selected subject. */
	public final void handleCommand(final int id) {
		if (commandBusy) {
			return;
		}
		commandBusy = true;
		if (id == 0) {
			final int index = screen.selectedIndex;
			onCommand(index);
		} else {
			super.handleCommand(id);
		}
	}

	/**
	 * Open the item at the given index.
	 * 
	 * @param index The index in the subjects list.
	 */
	public final void onCommand(final int index) {
		// With ten items shown, the tenth (index 9) is the next-page entry and opens no subject.
		if (screen.getItemCount() == 10 && index == 9) {
			// Next page.
			++pageIndex;
			viewer.showPage(getPageName());
			return;
		}

		if (index >= screen.getItemCount()) {
			commandBusy = false;
			screen.resetFontSize();
			return;
		}
		
		
		// ids holds every page and each page shows nine subjects, so page 2, index 4 gives 2 * 9 +
		// 4 = 22.
		final int itemIndex = index + (pageIndex * 9);

		viewer.stateParams.remove("iteration");

		viewer.stateParams.remove("title");
		viewer.stateParams.remove("recordsLeft");

		viewer.stateParams.put("next", nextPage);
		viewer.stateParams.put(
				useRecordIds ? "recordId"
						: "subjectId",
				ids.elementAt(itemIndex));

		final Thread thread = new Thread(viewer);
		thread.start();
	}

	public final String getPageName() {
		return "subjectsMain.mobi";
	}

	/** Show the list of subjects. */
	public final void showScreen() {
		if (!runWithTimeout(this)) {
			showError(new ErrorCodeException(14));
		}

		if (errorShown) {
			return;
		}

		// A data field skips the list and goes straight to the record page.
		if (viewer.stateParams.get("data") != null) {
			viewer.prepareLoad();
			viewer.stateParams.put("next",
					"record.mobi");
			final Thread recordThread = new Thread(viewer);
			recordThread.start();
			return;
		}
		final String[] items = pageOf(subjects, pageIndex);
		screen = new ListScreen(items, this);
		screen.addCommand(super.okCommand);
		screen.addCommand(super.homeCommand);

		screen.setCommandListener(this);

		viewer.display.setCurrent(screen);
	}

	public final void previousPage() {
		--pageIndex;
	}

	public final void nextPage() {
		pageIndex++;
	}
}
