package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStoreException;

import org.xmlpull.v1.XmlPullParserException;

/**
	Class for bookmarks screen.
*/
public final class BookmarkScreen extends BaseScreen
{

	/** Page of current screen. */
	public static int pageIndex = 0;

	/** The delete prompt is waiting for its answer, so fire confirms it. */
	public static boolean specialMode = false;

	/** Titles for bookmarks on current page. */
	public String[] titles;

	/** Current bookmark records. */
	public Vector records;

	/**
		Resets to first page.
	*/
	public static void resetPageIndex()
	{
		// pageIndex is static, so this resets the page for every BookmarkScreen instance at once.
		pageIndex = 0;
	}

	/**
		Constructor.
		@param name page name of this screen.
		@param cached flag passed on to the base screen.
	*/
	public BookmarkScreen( String name, boolean cached )
	{
		pageName = name;
		loading = cached;
	}

	/**
		Returns index of current page.
		@return current page.
	*/
	public final int getDefaultIndex()
	{
		return pageIndex;
	}

	/**
		Performs selected action.
		@param command command to perform.
	*/
	public final void handleCommand( final int command )
	{
		// Prevent out of bounds.
		if( super.screens.itemOffset >= titles.length )
		{
			// Releases the busy flag, because this path returns without running the command.
			commandBusy = false;
			return;
		}
		// otherwise...

		switch( command )
		  {
		case 0:
			// User selected a bookmark.
			onCommand( super.screens.itemOffset );
			break;

		// Deletion goes ahead only when confirmValue equals "No"; any other value shows the prompt
		// and returns. The record index is the page-relative offset plus nine per page, so item 3
		// on page 2 is 3 + 18 = 21.
		case 16:
			// User is deleting bookmark.

			// Ask for confirmation.
			if( !( (BaseCanvas) super.screens ).confirmValue.equals( "No" ) )
			{
				( (BaseCanvas) super.screens ).confirmPending = true;
				specialMode = true;
				( (BaseCanvas) super.screens ).showPrompt();
				( (BaseCanvas) super.screens ).waiting = false;
				return;
			}
			specialMode = false;
			// Get index of bookmark record; nine bookmarks per page.
			final int index = super.screens.itemOffset +
							  ( pageIndex * 9 );

			// Get bookmark record.
			final Bookmark record = (Bookmark) records.elementAt( index );

			// A RecordStoreException is swallowed. The store is closed whenever it was
			// constructed, even if open failed, and the screen is refreshed either way.
			RecordStoreBase recordSession = null;
			try
			{
				recordSession = new BookmarkStore();

				// Pass the bookmark record to the store.
				recordSession.deleteRecord( record );
			}
			catch( RecordStoreException e )
			{ }
			finally
			{
				if( recordSession != null )
				{
					recordSession.close();
				}
			}

			// Refresh (and display) screen.
			super.viewer.stateParams.put( "next", "bookmarks.mobi" );
			// The viewer runs on its own thread with "next" set. Unlike onCommand, params is not
			// cleared first.
			final Thread thread = new Thread( super.viewer );
			thread.start();
			break;

		default:
			super.handleCommand( command );
			break;
		}
	}

	/**
		Called when user selects a bookmark.
		@param index index of bookmark being selected.
	*/
	public final void onCommand( int index )
	{
		// Code 10 with index 9 refreshes the list instead of opening a bookmark. Index 9 is one
		// past the nine per-page slots.
		if( super.screens.getItemCount() == 10 &&
			index == 9 )
		{
			refreshView();
			return;
		}
		// Otherwise.

		// Prevent out of bounds.
		if( index >= titles.length )
		{
			// An offset past this page's titles closes the list and releases the busy flag.
			commandBusy = false;
			super.screens.show();
			return;
		}
		// Otherwise...

		// Get index of bookmark in bookmarks list.
		index = index + ( pageIndex * 9 );

		final Bookmark bookmark = (Bookmark) records.elementAt( index );

		// allTitles is shared and loaded only once, when it is null or empty. A DRM title whose
		// name starts with the carrier name uses its own title list.
		if( BaseScreen.titles == null || BaseScreen.titles.size() == 0 )
		{
			final String currentTitle = Strings.find( "auto_drm" );
			  String carrierName = Strings.find( "carrier" );

			if( carrierName != null && currentTitle.startsWith( carrierName ) )
			{
				try
				{
					// Loads titles for the automatic DRM key.
					loadTitlesForKey( currentTitle );
				}
				catch( final Exception e )
				{ showError( e ); }
			}
			else
			{
				// If the DRM store cannot be opened or the key fails validation, the method
				// returns without opening the bookmark.
				AutoDrmStore drm;
				try
				{
					drm = new AutoDrmStore();
				}
				catch( final RecordStoreException e )
				{
				    return;
				}

				if( drm.isAutoDrmEnabled() )
				{
					if( !validateDrmKey( drm.key ) )
					{
						return ;
					}
				}

				// Load the list of titles.
				try
				{
					loadTitles();
				}
				catch( final Exception e )
				{ showError( e ); }
			}

	    }

		// Find title of this bookmark.
		final Vector titleList = BaseScreen.titles;
		// The scan does not stop at the first match, so if ids repeat, the last matching title is
		// used.
		BookInfo title = null;
		for( int i = 0; titleList != null && i < titleList.size(); ++i )
		{
			final BookInfo currentTitleData = (BookInfo) titleList.elementAt( i );
			if( currentTitleData.bookId.equals( bookmark.titleId ) )
			{
				title = currentTitleData;
			}
		}
		// No title matches, or the titles failed to load and their error is on show.
		if( title == null )
		{
			return;
		}

		applyTitleData( title );

		// This bookmark's record ID and titleId.
		super.viewer.stateParams.clear();
		// params was cleared just above, so only these three keys reach the next screen.
		super.viewer.stateParams.put( "recordId", bookmark.recordId );
		super.viewer.stateParams.put( "titleId", title.bookId );
		super.viewer.stateParams.put( "next", "record.mobi" );

		// Loads next screen.
		final Thread thread = new Thread( super.viewer );
		thread.start();
	}

	/**
		Shows current bookmarks screen.
	*/
	public final void showScreen()
	{
		// loadRecords may also load allTitles. Any failure shows an error and leaves the current
		// display unchanged.
		try
		{
			// First, load any local bookmark records.
			loadRecords();
		}
		catch( final Exception e )
		{
			showError( e );
			return;
		}
		// Otherwise...

		// Get all titles.
		Vector titleList = new Vector();

		// Names are kept in record order so that page slot i maps back to records index i +
		// pageIndex * 9.
		for( int i = 0; i < records.size(); ++i )
		{
			titleList.addElement( ( (Bookmark) records.elementAt( i ) ).name );
		}

		// Get titles for page index.
		this.titles = pageOf( titleList, pageIndex );

		// Show list.
		super.screens = new ListForm( this.titles, this );

		// An empty page other than the first steps back one page and reloads. This repeats until a
		// page has titles or page 0 is reached.
		if( ( titles == null || titles.length == 0 ) && pageIndex != 0 )
		{ // No titles for page.  Return to previous page.

			onEnter();
			showScreen();
			return;
		}
		// Otherwise...

		if( titles != null && titles.length != 0 )
		{
			// These menu codes are the ones handleCommand switches on: 0 selects, 16 deletes.
			super.menuLabels.addElement( BaseScreen.submitLabel );
			super.menuCodes.addElement( Integer.toString( 0 ) );

			super.menuLabels.addElement( BaseScreen.deleteLabel );
			super.menuCodes.addElement( Integer.toString( 16 ) );

			( (BaseCanvas) super.screens ).deleteMessage =
				Strings.get( "delete_confirm" );
		}
		else
		{
			// No bookmarks found.
			super.screens.setMessage( Strings.get( "no_bookmarks" ) );
			// With nothing to select or delete, an empty label with code "-51" takes the first
			// menu slot.
			super.menuLabels.addElement( "" );
			super.menuCodes.addElement( "-51" );
		}

		if( pageIndex == 0 )
		{ // Title home (or main menu) replaces "back" on the first page.

			// Layout mode 1 offers the main menu (code 12). Otherwise it offers title home (code
			// 10), which onCommand also checks for.
			if( layoutMode == 1 )
			{
				super.menuLabels.addElement( mainMenuLabel );
				super.menuCodes.addElement( Integer.toString( 12 ) );
			}
			else
			{
				super.menuLabels.addElement( titleHomeLabel );
				super.menuCodes.addElement( Integer.toString( 10 ) );
			}
		}
		else
		{
			super.menuLabels.addElement( backLabel );
			super.menuCodes.addElement( Integer.toString( 5 ) );
		}

		super.viewer.display.setCurrent( super.screens );
	}

	/**
		Loads the bookmark records and, if none are loaded yet,
		the list of titles.
	*/
	private void loadRecords() throws
		RecordStoreException,
		ServerException,
		IOException,
		HttpStatusException,
		XmlPullParserException,
		DataException,
		ParserException
	{
		final BookmarkStore keys = new BookmarkStore();

		// Get local bookmarks.
		records  = keys.readAll();

		// Titles are fetched only when the shared list is still empty.
		if( BaseScreen.titles == null || BaseScreen.titles.size() == 0 )
		{
			loadTitles();
		}
	}

	/**
		Sets bookmark screen to preceding page.
	*/
	public final void onEnter()
	{
		// No lower bound is applied here; callers keep pageIndex at or above 0.
		pageIndex--;
	}

	/**
		Returns name of this page.
		@return "bookmarks.mobi".
	*/
	public final String getPageName()
	{
		return "bookmarks.mobi";
	}

	/**
		Sets bookmark screen to following page.
	*/
	public final void onRefresh()
	{
		// No upper bound is applied here; showScreen steps back from a page past the last
		// bookmark.
		++pageIndex;
	}

	public final void commandAction( final Command c, final Displayable d )
	{}
}
