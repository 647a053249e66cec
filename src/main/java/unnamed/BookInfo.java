package unnamed;

public final class BookInfo {

	/** Book ID. */
	public String bookId;
	/** Book name. */
	public String bookName;
	/** DRM value of this book. */
	public String drm;
	/** Text to display in the data search button. */
	public String searchDataTag;
	/** Text to display in the title search button. */
	public String searchTitlesTag;
	/** Locale. */
	public String locale;

	/**
	 * Returns true if the search titles field is set, meaning display the title
	 * search button.
	 */
	public final boolean hasSearchTitles() {
		// An empty tag counts as absent, so the title search button is hidden.
		return searchTitlesTag != null && searchTitlesTag.length() > 0;
	}

	/** Stores an object description and its value. */
	public final void setProperty(final String name, final String value) {
		if (name.equals("id")) {
			bookId = value;

		} else if (name.equals("productId")) {
			// not stored

		} else if (name.equals("name")) {
			this.bookName = value;

		} else if (name.equals("title")) {
			// not stored

		} else if (name.equals("searchDataTag")) {
			searchDataTag = value;

		} else if (name.equals("searchTitlesTag")) {
			searchTitlesTag = value;

		} else if (name.equals("locale")) {
			locale = value;
		} else if (name.equals("drm")) {
			drm = value;
		}
	}
}
