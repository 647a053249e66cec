/*
 * Title search results: the query goes to searchTitles.mobi, paging uses searchTitlesResults.mobi,
 * and onRefresh advances the shared static pageIndex.
 */
package unnamed;

public final class SearchTitlesScreen extends RecordListScreen {

  public SearchTitlesScreen(String label, boolean enable) {
    super(label, enable);
  }
  
  public final String getQueryUrl() {
    return "searchTitles.mobi";
  }
	
  public final String getNextUrl() {
		return "searchTitlesResults.mobi";
	}
	
  public final String getResultsUrl() {
    return "searchTitlesResults.mobi";
  }
  
  public final void onRefresh() {
		++(pageIndex);
		return;
	}

}
