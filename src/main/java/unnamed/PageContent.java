/*
 * Holds one page's text lines, title, loader, page number, URL and an optional extras table. Only
 * lines and extras can be reassigned.
 */
package unnamed;

public final class PageContent {

	public String[] lines;
	public final String title;
	public final MarkupLoader kind;
	public final Integer pageNumber;
	public final String url;
	public String[][] extras = null;

	public PageContent(String[] lines, MarkupLoader kind, String title,
			Integer pageNumber, String url, String[][] extras) {
		this.lines = lines;
		this.kind = kind;
		this.title = title;
		this.pageNumber = pageNumber;
		this.url = url;
		this.extras = extras;
	}

}
