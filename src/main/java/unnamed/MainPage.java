package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

/**
	Main page screen.
*/
public final class MainPage extends ListPage
{

	/** Whether the main page is ready. */
	public static boolean ready;

	/** Stored pages. */
	public static Vector pages = null;

	/** Stored history. */
	public static Vector history = null;

	/**
		Sets whether the main page is ready.
		@param ready true for ready.
	*/
	public final void setHasNext( final boolean ready )
	{
		// The instance setter writes a static field, so every MainPage shares one ready flag. The
		// same holds for pages and history.
		MainPage.ready = ready;
	}

	/**
		Gets whether the main page is ready.
		@return true if ready.
	*/
	public final boolean hasNextPage()
	{
		return ready;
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
