package unnamed;

/**
 * Represents the search data page.
 */
public final class SearchDataPage extends RecordListScreen {

	/**
	 * Construct the object and store as cached == true if this page is being
	 * viewed from the caching dialog.
	 * 
	 * @param cached Whether this was cached.
	 * @param name The Screen name.
	 */
	public SearchDataPage(final String name, final boolean cached) {
		super(name, cached);
	}

	/**
	 * The query page differs from the page name, which is the results page.
	 */
	public final String getQueryUrl() {
		return "searchData.mobi";
	}

	/**
	 * Showing this page again shows the results, not the query form.
	 */
	public final String getPageName() {
		return "searchDataResults.mobi";
	}

	public final String getResultsUrl() {
		return "searchDataResults.mobi";
	}

	public final void onRefresh() {
		++pageIndex;
	}
}
