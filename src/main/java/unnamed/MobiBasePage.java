/*
 * Base for page controllers. It keeps a page's soft-key commands as a label vector and an id
 * vector, turns exceptions into localized messages, and dispatches command ids to navigation.
 * Navigation relies on three stacks on the viewer, backStack, pageTypes and pageIndexes:
 * pushHistory and openPageFor grow them together, and the back command pops them together. Most
 * forward moves set "next" in viewer.stateParams and then start the viewer as a thread, while back
 * and home rebuild a RecordPager from saved state. Subclasses supply the page-specific parts
 * through the abstract methods.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;

import mobi.calrero.MobiViewer;

import org.xmlpull.v1.XmlPullParserException;

public abstract class MobiBasePage
{
	public static final String backLabel;

	public static final String homeTitleLabel;

	public static final String exitLabel;

	public static final String deleteLabel;
	public static final String friendLabel;
	public static final String searchLabel;
	public static final String bookmarksLabel;
	public static final String aboutLabel;
	public static final String helpLabel;
	public static final String menuLabel;
	public static final String emailLabel;

	/**
	 * Labels are read once when the class initialises, so they keep the language in effect at that
	 * moment.
	 */
	static
	{
		LocaleStrings.get("submit");

		backLabel = LocaleStrings.get("back");

		homeTitleLabel = LocaleStrings.get("title_home");

		menuLabel = LocaleStrings.get("main_menu");

		deleteLabel = LocaleStrings.get("delete");

		friendLabel = LocaleStrings.get("friend");

		emailLabel = LocaleStrings.get("email");

		LocaleStrings.get("sms");

		LocaleStrings.get("send");

		searchLabel = LocaleStrings.get("search");

		LocaleStrings.get("selecttext");

		LocaleStrings.get("copytext");

		LocaleStrings.get("cleartext");

		bookmarksLabel = LocaleStrings.get("bookmarks");

		aboutLabel = LocaleStrings.get("about");

		helpLabel = LocaleStrings.get("help");

		exitLabel = LocaleStrings.get("exit");
	}

	public static final String[] pageFiles =
	{
		"",
		"mainPage1.mobi",
		"subjectsMain.mobi",
		"categories.mobi",
		"record.mobi",
		"names.mobi",
		"help.mobi",
		"about.mobi",
		"search.mobi",
		"bookmarks.mobi",
		"mail.mobi",
		"bookmark.mobi",
		"mainPage2.mobi",
		"mainPage3.mobi"
	};

	public MobiViewer viewer;
	/**
	 * Soft-key labels; the matching command ids are stored as strings, such as "21" for search.
	 */
	public Vector commandLabels = new Vector();

	public Vector commandIds = new Vector();

	/**
	 * 1 makes openPageFor clear the viewer's back stack before pushing new history.
	 */
	public byte pendingMode = 0;

	public static byte navigationFlag = 0;

	public static boolean navigating = false;

	public boolean busy = false;
	public static MenuCanvas menuCanvas;
	public static PageScreen pageScreen;
	public boolean confirmShown = false;

	public byte confirmKind = 0;
	public boolean paused = false;
	public boolean errorShown;

	public abstract boolean isConfirmShown();

	public abstract String[] getMenuItems();

	public abstract void refresh();

	public abstract void showLoading(boolean display, boolean titleOnly);

	public abstract void dismissConfirm();

	public abstract void deleteBookmark(int row);

	public abstract void reset();

	public abstract Integer getNextRecordId();

	public abstract byte getPageType();

	public abstract String getUpdateUrl();

	public abstract String getCurrentPage();

	public void onAction(int key)
	{
	}

	public final void showError(final Exception e)
	{
		// The first matching branch wins, so ConnectionNotFoundException, itself an IOException,
		// is kept out of the first test to reach its own message. A ResponseException adds its
		// code, so code 7 appends " (#7) "; the last three branches omit it.
		String serverCode = "";
		if (e instanceof ResponseException)
		{
			serverCode = " (#" + ((ResponseException) e).code + ") ";
		}

		this.errorShown = true;

		if (e instanceof IOException && !(e instanceof ConnectionNotFoundException))
		{
			this.showMessage(LocaleStrings.get("unable_to_connect") + serverCode);
		}
		else if (e instanceof ParserException)
		{
			this.showMessage(LocaleStrings.get("unable_to_connect") + serverCode);
		}
		else if (e instanceof XmlPullParserException)
		{
			this.showMessage(LocaleStrings.get("unable_to_process") + serverCode);
		}
		else if (e instanceof DataException)
		{
			this.showMessage(LocaleStrings.get("bad_response") + serverCode);
		}
		else if (e instanceof HttpStatusException)
		{
			this.showMessage(MobiBasePage.httpErrorText(((HttpStatusException) e).statusCode)
				+ serverCode);
		}
		else if (e instanceof ServerException)
		{
			this.showMessage(e.getMessage() + serverCode);
		}
		else if (e instanceof ErrorCodeException)
		{
			this.showMessage(LocaleStrings.get("server_time_out") + serverCode);
		}
		else if (e instanceof SecurityException)
		{
			if (getPageType() == 1)
			{
				this.showMessage(LocaleStrings.get("security_error"));
			}
			else
			{
				this.showMessage(LocaleStrings.get("unable_to_connect"));
			}
		}
		else if (e instanceof ConnectionNotFoundException)
		{
			this.showMessage(LocaleStrings.get("TCP_error") + ", Error:" + e);
		}
		else
		{
			this.showMessage(LocaleStrings.get("unknown_error"));
		}
	}

	/**
	 * Maps an HTTP status to localized text and appends the code, so 404 gives the not-found text
	 * followed by "(404)". 500 reuses the processing message, and unlisted codes use the
	 * connection message.
	 */
	private static String httpErrorText(final int statusCode)
	{

		String message = null;

		switch (statusCode)
		{
			case 400:
				message = LocaleStrings.get("http_bad_request");

				break;

			case 401:
				message = LocaleStrings.get("http_unauthorized");

				break;

			case 403:
				message = LocaleStrings.get("http_forbidden");

				break;

			case 404:
				message = LocaleStrings.get("http_not_found");

				break;

			case 500:
				message = LocaleStrings.get("unable_to_process");

				break;

			case 503:
				message = LocaleStrings.get("http_unavilable");

				break;

			case 504:
				message = LocaleStrings.get("http_gateway_time_out");

				break;

			default:
				message = LocaleStrings.get("unable_to_connect");
		}

		return (message + "(" + statusCode + ")");

	}

	/**
	 * Offers search as command 21, which handleCommand turns into a searchData.mobi request,
	 * except when the current page is already a search page.
	 */
	public final void addSearchCommand()
	{
		if (!getCurrentPage().equals("searchData.mobi")
		&& !getCurrentPage().equals("searchTitles.mobi"))
		{
			this.commandLabels.addElement(MobiBasePage.searchLabel);

			this.commandIds.addElement(Integer.toString(21));
		}
	}

	public final void showMessage(final String message)
	{
		this.viewer.navigate(message);
	}

	/**
	 * Dispatches a command id; ids not handled below only clear busy.
	 */
	public void handleCommand(int id)
	{
		if (id == 12)
		{
			this.viewer.stateParams.put("next", "titles.mobi");
			Thread thread = new Thread(this.viewer);
			thread.start();
		}
		else if (id == 5)
		{

			if (TextEntryCanvas.displayedText == null)
			{
				this.showLoading(false, true);
			}

			// Leaving search results pops only their back-stack entry. Otherwise any pending
			// record history goes to a RecordController in mode 4 instead of the general back
			// step.
			if (this.viewer.backStack.lastElement() == "searchDataResults.mobi")
			{
				this.viewer.backStack
					.removeElementAt(this.viewer.backStack.size() - 1);
			}
			else if (RecordController.history != null
			&& RecordController.history.size() > 0)
			{
				RecordController rcontroller = new RecordController((byte) 4);
				rcontroller.viewer = this.viewer;
				rcontroller.handleCommand(5);
				return;
			}

			{
				// The general back step restores stateParams, page type and page index from the
				// tops of the three stacks and pops each, so all three need matching entries.
				this.viewer.popRecord();
				this.viewer.stateParams =
					(Hashtable) this.viewer.backStack.lastElement();

				final byte pageType =
					Byte.parseByte((String) this.viewer.pageTypes.lastElement());
				this.viewer.backStack
					.removeElementAt(this.viewer.backStack.size() - 1);

				final RecordPager pager =
					new RecordPager(pageType, Integer
						.parseInt((String) this.viewer.pageIndexes.lastElement()));
				this.viewer.pageTypes
					.removeElementAt(this.viewer.pageTypes.size() - 1);
				this.viewer.pageIndexes
					.removeElementAt(this.viewer.pageIndexes.size() - 1);

				// Type 9 pages reload their records through the viewer; other types rebuild from
				// the saved parameters.
				switch (pageType)
				{
					case 9:
						pager.viewer = this.viewer;
						pager.loadRecords();
						break;
					default:
						pager.applyResponse(this.viewer.stateParams);
						break;
				}

				MobiBasePage.navigating = true;
				pager.showList();
			}
		}
		else if (id == 10)
		{
			// Home restores the first saved state and empties all three stacks;
			// Vector.firstElement throws if the back stack is empty.
			MenuCanvas.iconCount = 0;
			if (TextEntryCanvas.displayedText == null)
			{
				this.showLoading(false, true);
			}
			this.viewer.stateParams =
				(Hashtable) this.viewer.backStack.firstElement();
			this.viewer.backStack.removeAllElements();
			this.viewer.pageTypes.removeAllElements();
			this.viewer.pageIndexes.removeAllElements();

			final RecordPager pager = new RecordPager((byte) 1, 0);
			pager.applyResponse(this.viewer.stateParams);

			pager.showList();
			RecordPager.resetMainPageMode();
		}
		else if (id == 13)
		{
			this.viewer.quit();
		}
		else if (id == 21)
		{
			this.viewer.stateParams.put("next", "searchData.mobi");

			Thread thread = new Thread(this.viewer);
			thread.start();
		}
		else if (id == 25)
		{
			this.showLoading(true, false);
			this.openPageFor(25);

		}
		else if (id == 4)
		{

			this.openPageFor(4);
		}
		else if (id == 3)
		{
			this.openPageFor(3);
		}
		else
		{
			this.busy = false;
		}
	}

	private void openPageFor(int id)
	{
		if (this.pendingMode == 1)
		{
			this.viewer.clearBackStack();
		}

		MobiBasePage.navigating = true;
		// History is pushed before the page index so the three stacks stay aligned for back
		// navigation.
		this.pushHistory();

		this.viewer.pageIndexes.addElement(Integer
			.toString(RecordPager.pageStart));

		// Ids map to page numbers stored as text in "next": 3 to 6, 4 to 7 and 25 to 9. Unlisted
		// ids clear busy and reset the menu selection without starting the viewer.
		switch (id)
		{
			case 0:

				break;

			case 2:
				this.viewer.stateParams.put("next", "titlesDrmFormatted.mobi");
				break;

			case 3:
				this.viewer.stateParams.put("next", Integer.toString(6));
				break;


			case 4:
				this.viewer.stateParams.put("next", Integer.toString(7));
				break;


			case 25:
				this.viewer.stateParams.put("next", Integer.toString(9));
				break;

			default:
				this.busy = false;
				MobiBasePage.menuCanvas.resetSelection();
				return;
		}

		// The viewer thread starts only after "next" is set.
		final Thread thread = new Thread(this.viewer);
		thread.start();
	}

	// Runs the task in its own thread and polls once a second; gives up after AppContext.sizeLimit polls.
	public static boolean runWithTimeout(final Runnable threadRunnable)
	{
		final Thread thread = new Thread(threadRunnable);
		thread.start();

		// count rises before the check, so with sizeLimit 5 it gives up after 4 one-second sleeps;
		// a timed-out worker is not stopped and keeps running.
		int count = 0;
		while (thread.isAlive())
		{
			count++;
			if (count == AppContext.sizeLimit)
			{
				return false;
			}

			try
			{
				Thread.sleep(1000);
			}
			catch (final InterruptedException e)
			{

				// Ignore
			}
		}

		return true;
	}

	/**
	 * Maps a page file name to its page type as text. null counts as subjectsMain.mobi, giving
	 * "2", and unlisted names give an empty string.
	 */
	public static String pageTypeFor(String data)
	{
		String pageType = "";
		if (data == null || data.equals("subjectsMain.mobi"))
		{
			pageType = Integer.toString(2);
		}
		else if (data.equals("categories.mobi"))
		{
			pageType = Integer.toString(3);
		}
		else if (data.equals("record.mobi"))
		{
			pageType = Integer.toString(4);
		}
		else if (data.equals("names.mobi"))
		{
			pageType = Integer.toString(5);
		}

		else if (data.equals("searchDataResults.mobi"))
		{
			pageType = Integer.toString(8);
		}

		else if (data.equals("mainPage1.mobi"))
		{
			pageType = Integer.toString(1);
		}

		else if (data.equals("mail.mobi"))
		{
			pageType = Integer.toString(10);
		}

		else
		{
			pageType = "";
		}
		return pageType;
	}

	/**
	 * Saves a new table holding stateParams' entries, so later puts to the live table leave the
	 * saved entry unchanged, although the values themselves are shared. It also adds the viewer
	 * under "midp" and pushes the current page type onto pageTypes in step with backStack.
	 */
	public final void pushHistory()
	{
		Hashtable tmp = new Hashtable();
		Enumeration e = viewer.stateParams.keys();
		String key;
		while (e.hasMoreElements())
		{
			key = (String) e.nextElement();
			tmp.put(key, viewer.stateParams.get(key));
		}

		tmp.put("midp", this.viewer);
		viewer.backStack.addElement(tmp);
		viewer.pageTypes.addElement(Integer.toString(getPageType()));

	}


}
