package unnamed;

import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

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

	/**
	 * Stores the bookmark as a record page does and returns its status message. The title is the
	 * current one, else auto_drm's.
	 */
	private String addBookmark(String name) {
		String titleId;
		if (viewer.navigator != null && viewer.navigator.bookId != null) {
			titleId = viewer.navigator.bookId;
		} else {
			String autoDrm = Strings.find("auto_drm");
			titleId = autoDrm.substring(autoDrm.indexOf(",") + 1);
		}
		RecordController record = new RecordController((byte) 4);
		record.viewer = viewer;
		return record.addBookmark(titleId, name);
	}
}
