/*
 * Abstract search prompt that shows a TextBox. On OK with at least two non-space characters, it
 * clears the viewer params, stores the text as search with getResultsUrl as next, drops the top
 * back-stack entry and starts the viewer thread.
 */
package unnamed;

import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public abstract class TextSearchScreen extends BaseBrowser {
	public TextBox searchBox;

	public TextSearchScreen(String label, boolean data) {
		this.pageName = label;
		this.loading = data;
	}

	public final void handleCommand(int command) {
		if (commandBusy == true)
			return;
		commandBusy = true;
		if (command == 0) {
			// Checked on the trimmed text: a followed by spaces trims to one character and gets
			// the min_search alert, while the stored search keeps the untrimmed text.
			if ((searchBox.getString().trim()).length() < 2) {
				showAlert(MessageBundle.getMessage("min_search"),
						MessageBundle.getMessage("error"), viewer.display.getCurrent());
				commandBusy = false;
				return;
			}
			viewer.stateParams.clear();
			viewer.stateParams.put("search", searchBox.getString());
			searchBox.getString();
			viewer.stateParams.put("next", getResultsUrl());
			viewer.backStack.removeElementAt(viewer.backStack.size() - 1);
			Thread thr = new Thread(viewer);
			thr.start();
			return;
		} else if (command == 5) {
			super.handleCommand(10);
			return;
		} else {
			super.handleCommand(command);
			return;
		}
	}

	public abstract String getResultsUrl();

	public final void showScreen() {
		searchBox = new TextBox(MessageBundle.getMessage("enter_text"), "", 50,
				TextField.ANY);
		searchBox.addCommand(okCommand);
		searchBox.addCommand(backCommand);
		searchBox.setCommandListener(this);
		// A noResults flag left by an empty search is consumed here, showing the alert over the
		// new search box, and the setCurrent below is skipped.
		if (viewer.stateParams.remove("noResults") != null) {
			showAlert(MessageBundle.getMessage("no_search_items_found"), MessageBundle.getMessage("confirm"),
					searchBox);
			return;
		}
		viewer.stateParams.get("empty");
		viewer.display.setCurrent(searchBox);
		return;
	}

}
