package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStoreFullException;

/**
 * Names a bookmark for the record on show ("bookmark.mobi") and stores it, then goes back to the
 * record, where the outcome shows as its message.
 */
public final class BookmarkPage extends BaseBrowser {

	private TextBox nameBox;

	public BookmarkPage(String name) {
		pageName = name;
	}

	public final void showScreen() {
		nameBox = new TextBox(Strings.get("bookmark"), (String) viewer.stateParams.get("title"), 40, TextField.ANY);
		nameBox.addCommand(okCommand);
		nameBox.addCommand(backCommand);
		nameBox.setCommandListener(this);
		viewer.display.setCurrent(nameBox);
	}

	public final void handleCommand(int code) {
		if (code == 0) {
			String name = nameBox.getString();
			if (name.trim().length() < 2) {
				showAlert(Strings.get("min_search"), Strings.get("bookmark"), nameBox);
				return;
			}
			viewer.stateParams.put("errorMessage", addBookmark(name));
		}
		if (code == 0 || code == 5) {
			viewer.stateParams.put("backToRecord", "true");
			viewer.stateParams.put("next", "record.mobi");
			new Thread(viewer).start();
		} else {
			super.handleCommand(code);
		}
	}

	/** A status message: a name already used is refused, as are a full or failing store. */
	private String addBookmark(String name) {
		String titleId;
		if (viewer.navigator != null && viewer.navigator.bookId != null) {
			titleId = viewer.navigator.bookId;
		} else {
			String autoDrm = Strings.find("auto_drm");
			titleId = autoDrm.substring(autoDrm.indexOf(",") + 1);
		}
		BookmarkStore store = null;
		try {
			store = new BookmarkStore();
			Vector bookmarks = store.readAll();
			for (int i = 0; i < bookmarks.size(); i++) {
				if (((Bookmark) bookmarks.elementAt(i)).address.equals(name)) {
					return "Bookmark name already exist.";
				}
			}
			store.addBookmark(titleId, viewer.stateParams.get("recordId").toString(), name);
			return "Bookmarked Successfully";
		} catch (RecordStoreFullException e) {
			return "RecordStore Full.";
		} catch (Exception e) {
			return "Bookmarked failed";
		} finally {
			if (store != null) {
				store.close();
			}
		}
	}
}
