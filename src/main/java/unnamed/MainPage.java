package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

/**
	Main page screen.
*/
public final class MainPage extends ListPage
{

	/** Whether the page has a next page. */
	public static boolean hasNext;

	/** Stored pages. */
	public static Vector pages = null;

	/** Stored history. */
	public static Vector history = null;

	/**
		Sets whether the page has a next page.
		@param hasNext true when it has.
	*/
	public final void setHasNext( final boolean hasNext )
	{
		// The instance setter writes a static field, so every MainPage shares one hasNext flag. The
		// same holds for pages and history.
		MainPage.hasNext = hasNext;
	}

	/**
		Gets whether the page has a next page.
		@return true if it has.
	*/
	public final boolean hasNextPage()
	{
		return hasNext;
	}

	public final Vector getSubjects()
	{
		return pages;
	}

	public final void setSubjects( final Vector pages )
	{
		MainPage.pages = pages;
	}

	public final Vector getItemIds()
	{
		return history;
	}

	public final void setItemIds( final Vector history )
	{
		MainPage.history = history;
	}

	public final String getPageName()
	{
		return "mainPage2.mobi";
	}

	/**
	 * -1 marks this screen as having no pages, which is why nextPage and previousPage do nothing.
	 */
	public final int getPageIndex()
	{
		return -1;
	}

	public final void nextPage()
    {
    }

	public final void previousPage()
    {
    }

	/**
		Constructor.
	*/
	public MainPage( final String pageName, boolean loading )
	{
		super( pageName, loading );
	}

	public final String getNextPage()
	{
		return "mainPage3.mobi";
	}

	/**
	 * Two pages: this one, "mainPage2.mobi", and the next, "mainPage3.mobi". The home page is this
	 * same page.
	 */
	public final int getMainPageId()
    {	return 2;
    }

	public final String getDataPage()
	{
		return "mainPage2.mobi";
	}

	public final void commandAction( final Command c, final Displayable d )
	{
		super.commandAction( c, d );
	}
}
