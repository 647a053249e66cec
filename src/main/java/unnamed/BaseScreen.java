/*
 * Base class for the app's screens. It holds state shared by every screen (static title lists,
 * localized labels, a return screen) and each screen's menu as parallel label and code vectors.
 * Numeric command codes become navigation on the MobiViewer: a "next" page name is written into
 * viewer.stateParams and a new thread is started on the viewer. Title loading and DRM key checks
 * parse content from AppContext.buildUrl and write records to the record stores. showError turns
 * failures into localized messages and sets errorShown, which subclasses check.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStoreException;

import mobi.calrero.MobiViewer;

import org.xmlpull.v1.XmlPullParserException;

public abstract class BaseScreen implements CommandListener {

	/**
	 * Shared by every screen. When going to titles, RecordScreen picks "mainPage1.mobi" for 0 and
	 * "titles.mobi" for any other value.
	 */
	public static byte layoutMode = 0;

	/**
	 * These label constants are resolved once, when the class is initialized, so a later
	 * Strings.setLocale call does not change them.
	 */
	public static final String backLabel = Strings.get("back");

	public static final String submitLabel = Strings.get("submit");

	public static final String titleHomeLabel = Strings.get("title_home");

	public static final String mainMenuLabel = Strings.get("main_menu");

	public static final String deleteLabel = Strings.get("delete");

	public static final String friendLabel = Strings.get("friend");

	static {
		Strings.get("email");
		Strings.get("sms");
	}

	public static final String sendLabel = Strings.get("send");
	
	public static final String searchLabel = Strings.get("search");

	public static final String selectTextLabel = Strings.get("selecttext");

	public static final String copyTextLabel = Strings.get("copytext");

	public static final String clearTextLabel = Strings.get("cleartext");

	public static final String bookmarksLabel = Strings.get("bookmarks");

	public static final String aboutLabel = Strings.get("about");

	public static final String helpLabel = Strings.get("help");

	/**
	 * Shared across all screens and replaced as a whole by loadTitles and loadTitlesForKey.
	 * loadTitlesIfEmpty reloads only when this is null or empty.
	 */
	public static Vector titles;

	public static Vector invalidTitles;

	public static Vector expiredTitles;

	public String pageName;

	public boolean loading;

	/**
	 * menuLabels and menuCodes are parallel: the label at index i belongs to the code at index i,
	 * and codes are kept as decimal strings such as "21".
	 */
	public Vector menuLabels = new Vector();

	public Vector menuCodes = new Vector();

	public Vector menuExtras = new Vector();

	/**
	 * Static, and set by showMessage, so the last message box opened by any screen decides its
	 * value.
	 */
	public static Displayable returnScreen = null;
	
	public MobiViewer viewer;

	/**
	 * Set while a command is handled. It is cleared by clearBusy, for codes handleCommand does not
	 * know, and by the default branch of navigateTo.
	 */
	public boolean commandBusy = false;

	public TextBox messageBox = null;
	
	public ListForm screens;
	
	/**
	 * Set by showError before the error screen appears; RecordScreen checks it after loading and
	 * resets it.
	 */
	public boolean errorShown;

	public abstract void showScreen();
	
	public void onEnter() {
	}
	
	public int getDefaultIndex() {
		return -1;
	}
	


	public BaseScreen() {
		new Vector();
	}
	
	/**
	 * Returns up to nine entries starting at page * 9, plus a localized "more" entry when items
	 * remain. Example: 20 entries, page 1 gives indexes 9 to 17 and then "more", because index 18
	 * exists. Page 2 gives only 18 and 19, with no "more". An empty vector or a page past the end
	 * gives an empty array.
	 */
	public static String[] pageOf(Vector vector, int page) {
		Vector result = new Vector();
		// nine entries per page
		int pageStart = page * 9;
		for (int i = pageStart; i < vector.size(); i++) {
			result.addElement(vector.elementAt(i));
			if (result.size() == 9) {
				if (i + 1 < vector.size()) {
					result.addElement(Strings.get("more"));
				}
				break;
			}
		}
		String[] items = new String[result.size()];
		result.copyInto(items);
		return items;
	}

	/**
	 * Runs the task on a new thread and polls it once a second. It returns false when the counter
	 * reaches AppContext.sizeLimit, which is one check before that many seconds have
	 * passed. The worker is not stopped and keeps running. A limit of zero or less never matches,
	 * so the call waits until the task ends.
	 */
	public static boolean runWithTimeout(Runnable task) {
		Thread worker = new Thread(task);
		worker.start();
		int seconds = 0;
		while (worker.isAlive()) {
			seconds++;
			if (seconds == AppContext.sizeLimit) {
				return false;
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
		}
		return true;
	}

	/**
	 * Sends the DRM store contents as "drms", then parses the result, mapping each "title" element
	 * through TitleParser and collecting the "invalid" and "expired" lists. It returns true on
	 * success and reports failures only by throwing.
	 */
	public final boolean loadTitles() throws ServerException, IOException,
			XmlPullParserException, HttpStatusException, DataException, ParserException {

		String drms = readDrmStore();
		viewer.stateParams.put("drms", drms);
		String xml = AppContext.buildUrl("titlesDrm.mobi", viewer);
		ResultParser parser = new ResultParser();
		Hashtable result = parser.parseWithMapper(xml, new TitleParser(),
				"title", new String[] { "invalid", "expired" });
		titles = (Vector) result.get("titles");
		invalidTitles = (Vector) result.get("invalid");
		expiredTitles = (Vector) result.get("expired");
		return true;
	}

	/**
	 * Same parse and field updates as loadTitles, but it sends the given key under "key" and does
	 * not read the DRM store.
	 */
	public final boolean loadTitlesForKey(final String drmKey)
			throws ServerException, IOException, XmlPullParserException, HttpStatusException,
			DataException, ParserException {

		viewer.stateParams.put("key", drmKey);
		String xml = AppContext.buildUrl("titlesKey.mobi", viewer);
		ResultParser parser = new ResultParser();
		Hashtable result = parser.parseWithMapper(xml, new TitleParser(),
				"title", new String[] { "invalid", "expired" });
		titles = (Vector) result.get("titles");
		invalidTitles = (Vector) result.get("invalid");
		expiredTitles = (Vector) result.get("expired");
		return true;
	}

	/**
	 * Runs in three steps: the server check, saving the key in AutoDrmStore, and adding each
	 * returned record to DrmStore. Only a parse failure shows an error; a record store failure
	 * just returns false. Each store is closed in finally, even when a step fails.
	 */
	public final boolean validateDrmKey(String drmKey) {
		Vector vector = null;
		viewer.stateParams.put("drmKey", drmKey);
		String _drmId = System.getProperty("microedition.platform");
		// The platform is sent as "NA" when the property is missing.
		if (System.getProperty("microedition.platform") == null) {
			_drmId = "NA";
		}
		viewer.stateParams.put("platform", _drmId);
		viewer.stateParams.put("contact", "NA");
		String xml = AppContext.buildUrl("drmJ2me.mobi", viewer);
		ResultParser parser = new ResultParser();
		try {
			vector = parser.parseTitles(xml, "drm");
		} catch (Exception e) {
			showError(e);
			return false;
		}
		RecordStoreBase session = null;
		try {
			session = new AutoDrmStore();
			((AutoDrmStore) session).saveRecord(drmKey);
		} catch (RecordStoreException rse) {
			return false;
		} finally {
			if (session != null) {
				session.close();
			}
		}

		DrmStore writer = null;
		try {
			writer = new DrmStore();
			for (int i = 0; i < vector.size(); i++) {
				String record = (String) vector.elementAt(i);
				writer.addEntry(record);
			}
		} catch (RecordStoreException rse) {
			return false;
		} finally {
			if (writer != null) {
				writer.closeStore();
			}
		}
		
		return true;
	}

	/**
	 * Stores the title data on the viewer, unless a title with the same id
	 * is already set there.
	 * 
	 * @param titleData
	 */
	public final void applyTitleData(BookInfo titleData) {
		if (titleData.locale != null) Strings.setLocale(titleData.locale);
		// The locale is applied even when the navigator is kept because the book id matches.
		if (viewer.navigator == null || viewer.navigator.bookId != titleData.bookId) {
		   viewer.navigator = titleData;
		}
	}

	public final void loadTitlesIfEmpty() throws ServerException, IOException,
			HttpStatusException, XmlPullParserException, RecordStoreException,
			DataException, ParserException {
		
		// With auto DRM enabled, the stored key is validated first. loadTitles runs whether
		// validation returned true or false.
		if (titles == null || titles.size() == 0) {
			AutoDrmStore drmStore = new AutoDrmStore();
			if (drmStore.isAutoDrmEnabled()) {

				validateDrmKey(drmStore.key);
			}
			loadTitles();
		}
	}

	/**
	 * Returns the DrmStore contents from openStore. If the store cannot be created, it records the
	 * message, shows the error and returns null.
	 */
	public final String readDrmStore() {
		DrmStore writer = null;
		try {
			writer = new DrmStore();
		} catch (RecordStoreException e) {
			viewer.stateParams.put("errrorMessage", StoreBase.errorMessage(e));
			showError(e);
			return null;
		}
		String storedDrms = writer.openStore();
		return storedDrms;
	}

	public abstract String getPageName();

	public void onCommand(int commandCode) {
	}

	public abstract void commandAction(Command cmd, Displayable d);
	
	public final void refreshView() {
		// onRefresh runs before showPage, so a subclass can update its state before the page is
		// shown again.
		onRefresh();
		viewer.showPage(getPageName());
	}

	public void onRefresh() {
		
	}

	/** The screen shows a message or an error: the page takes commands again. */
	public final void clearBusy() {
		commandBusy = false;
	}

	public void handleCommand(int commandCode) {
		if (commandCode == 12) {
			// titles
			viewer.stateParams.put("next", "titles.mobi");
			Thread thread = new Thread(viewer);
			thread.start();

		} else if (commandCode == 5) {
			viewer.goBack();
		} else if (commandCode == 10) {
			viewer.goHome();
		} else if (commandCode == 13) {
			viewer.quit();

		} else if (commandCode == 21) {
			// search
			viewer.stateParams.put("next", "searchData.mobi");
			Thread thread = new Thread(viewer);
			thread.start();
		}
		else if (commandCode == 14) {
			navigateTo(14);
		}
		else if (commandCode == 4) {
			navigateTo(4);
		} else if (commandCode == 3) {
			Displayable current = viewer.display.getCurrent();
			navigateTo(3);
		} else {
			// An unknown code frees the screen to take commands again.
			commandBusy = false;
		}

	}

	private void navigateTo(int commandCode) {
		// prepareLoad runs before any "next" value is written. The default branch returns early,
		// so no viewer thread starts there.
		viewer.prepareLoad();

		switch (commandCode) {
		case 4:
			viewer.stateParams.put("next", "about.mobi");
			break;
		case 3:
			viewer.stateParams.put("next", "help.mobi");
			break;
		case 0:
			viewer.stateParams.put("next", "titles.mobi");
			break;
		case 2:
			viewer.stateParams.put("next", "titlesDrmFormatted.mobi");
			break;
		case 14:
			BookmarkScreen.resetPageIndex();
			viewer.stateParams.put("next", "bookmarks.mobi");
			break;
		default:
			commandBusy = false;
			screens.show();
			return;
		}
		Thread thread = new Thread(viewer);
		thread.start();
	}

	/**
	 * Branches are tested in order and the first matching type wins. errorShown is set before the
	 * message screen appears. Only ResponseException adds the "(#code)" suffix.
	 */
	public final void showError(Exception e) {
		String errorDescription = "";
		if (e instanceof ResponseException) {
			// For example, a code of 7 gives the suffix " (#7) ".
			errorDescription = " (#" + ((ResponseException) e).code + ") ";
		}
		errorShown = true;
		// ConnectionNotFoundException is an IOException subclass. It is excluded here so it
		// reaches its own branch, which marks the app offline and appends the exception text.
		if (e instanceof IOException && !(e instanceof ConnectionNotFoundException)) {
			showErrorMessage(Strings.get("unable_to_connect")
					+ errorDescription);
		} else if (e instanceof ParserException) {
			showErrorMessage(Strings.get("unable_to_connect")
					+ errorDescription);
		} else if (e instanceof XmlPullParserException) {
			showErrorMessage(Strings.get("unable_to_process")
					+ errorDescription);
		} else if (e instanceof DataException) {
			showErrorMessage(Strings.get("bad_response") + errorDescription);
		} else if (e instanceof HttpStatusException) {
			showErrorMessage(httpErrorText(((HttpStatusException) e).statusCode)
					+ errorDescription);
		} else if (e instanceof ServerException) {
			showErrorMessage(e.getMessage() + errorDescription);
		} else if (e instanceof ErrorCodeException) {
			showErrorMessage(Strings.get("server_time_out") + errorDescription);
		} else if (e instanceof SecurityException) {
			AppContext.offline = true;
			showErrorMessage(Strings.get("unable_to_connect"));
		} else if (e instanceof ConnectionNotFoundException) {
			AppContext.offline = true;
			showErrorMessage(Strings.get("TCP_error") + ", Error:"+e);
		}  else {
			showErrorMessage(Strings.get("unknown_error"));
		}
	}

	/**
	 * Maps a status code to a localized text and appends the code. For example, 404 gives the
	 * not-found text followed by "(404)", and 502 falls to the default unable_to_connect text
	 * followed by "(502)".
	 */
	private static String httpErrorText(int code) {
		String base;
		switch (code) {
		case 400:
			base = Strings.get("http_bad_request");
			break;
		case 403:
			base = Strings.get("http_forbidden");
			break;
		case 401:
			base = Strings.get("http_unauthorized");
			break;
		case 404:
			base = Strings.get("http_not_found");
			break;
		case 503:
			base = Strings.get("http_unavilable");
			break;
		case 504:
			base = Strings.get("http_gateway_time_out");
			break;
		case 500:
			base = Strings.get("unable_to_process");
			break;
		default:
			base = Strings.get("unable_to_connect");
		}
		return base + "(" + code + ")";
	}

	public final void showErrorMessage(String message) {
		// The message travels to the error screen through stateParams under "errorMessage".
		viewer.stateParams.put("errorMessage", message);
		viewer.showErrorScreen();
	}

	public final void addSearchMenuItem() {
		String pageName = getPageName();
		// The search entry, code 21, is left out on the two search pages themselves.
		if (!pageName.equals("searchData.mobi")
				&& !pageName.equals("searchTitles.mobi")) {

			menuLabels.addElement(searchLabel);
			menuCodes.addElement(Integer
					.toString(21));
		}
	}

	
	public final void showMessage(String message, String type,
			Displayable returnTo) {
		// The title is "Confirm" only when type equals the localized "confirm" string. The TextBox
		// holds up to 90 characters with no input constraint. The single "Done" command goes to
		// this screen's commandAction, and returnScreen records where to go afterwards.
		String title = type.equals(Strings.get("confirm")) ? "Confirm"
				: "Error";
		messageBox = new TextBox(title, message, 90, 0);
		Command command = new Command("Done", Command.OK, 25);

		messageBox.addCommand(command);
		messageBox.setCommandListener(this);
		BaseScreen.returnScreen = returnTo;
		viewer.display.setCurrent(messageBox);
	}

}
