/*
 * Gives the inherited TextSearchScreen behaviour its search and results page names, passing the
 * constructor arguments through unchanged.
 */
package unnamed;

public final class SearchBrowser
    extends TextSearchScreen
{
    public SearchBrowser(String pageT, boolean isTop)
    {
        super(pageT, isTop);
    }
    
    public String getSearchFile()
    {
        return "searchData.mobi";
    }
    
    public String getResultsUrl()
    {
        return "searchDataResults.mobi";
    }
}
