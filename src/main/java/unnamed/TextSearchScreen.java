package unnamed;

import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public abstract class TextSearchScreen extends BaseBrowser {
	public TextBox searchBox;

	public TextSearchScreen(String label, boolean data) {
		this.label = label;
		this.enabled = data;
	}

	public final void handleCommand(int command) {
		// Ignores commands while busy, and sets busy before acting so repeated presses cannot
		// start several searches.
		if (busy == true)
			return;
		busy = true;
		if (command == 0) {
			// Needs at least 2 non-space characters. On failure busy is cleared so the user can
			// retry. The untrimmed text is what gets sent.
			if ((searchBox.getString().trim()).length() < 2) {
				showAlert(MessageBundle.getMessage("min_search"),
						MessageBundle.getMessage("error"), worker.display.getCurrent());
				busy = false;
				return;
			}
			worker.params.clear();
			worker.params.put("search", searchBox.getString());
			searchBox.getString();
			worker.params.put("next", getResultsUrl());
			// Removes the newest history entry, so going back skips this search box.
			worker.history.removeElementAt(worker.history.size() - 1);
			Thread thr = new Thread(worker);
			thr.start();
			return;
		} else if (command == 5) {
			// Back (command 5) is passed up as command 10.
			super.handleCommand(10);
			return;
		} else {
			super.handleCommand(command);
			return;
		}
	}

	public abstract String getResultsUrl();

	public final void show() {
		// Input is limited to 50 characters.
		searchBox = new TextBox(MessageBundle.getMessage("enter_text"), "", 50,
				TextField.ANY);
		searchBox.addCommand(selectCommand);
		searchBox.addCommand(backCommand);
		searchBox.setCommandListener(this);
		// The noResults flag is consumed here, so the alert over the box appears only once after
		// an empty search.
		if (worker.params.remove("noResults") != null) {
			showAlert(MessageBundle.getMessage("no_search_items_found"), MessageBundle.getMessage("confirm"),
					searchBox);
			return;
		}
		worker.params.get("empty");
		worker.display.setCurrent(searchBox);
		return;
	}

}
