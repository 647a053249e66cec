/*
 * Binds TextSearchScreen to the search-titles page and names the results page it leads to.
 */
package unnamed;

/**
 * Represents the search titles page.
 */
public final class SearchTitlesPage extends TextSearchScreen {
	public SearchTitlesPage(final String name, final boolean cached) {
		super(name, cached);
	}

	public final String getPageName() {
		return "searchTitles.mobi";
	}

	public final String getResultsUrl() {
		return "searchTitlesResults.mobi";
	}
}
