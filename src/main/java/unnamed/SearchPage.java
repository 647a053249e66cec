/*
 * Lets the user type a search term, checks its length, and stores it with the subclass's next
 * target in the viewer state before starting the viewer on a new thread. showScreen builds the
 * text box. When the state reports no results, showScreen instead shows a message and sets
 * searchState to 1. savedState keeps the state from before the last search, so the next command
 * after an empty search puts it back. Back and home commands reset or unwind record history before
 * the base class handles them.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public abstract class SearchPage extends BaseScreen implements CommandListener {
	public static String searchText;
	public static Displayable returnDisplay = null;
	// 0 while searching, 1 after a search that found no results
	public static byte searchState = 0;

	private Hashtable savedState = new Hashtable();

	public TextBox searchBox = null;

	public SearchPage(String pageName, boolean loading) {
		super.pageName = pageName;
		super.loading = loading;
	}

	public void commandAction(Command c, Displayable d) {
		// The command's priority carries its numeric code, such as 110 for submit or 108 for back.
		handleCommand(c.getPriority());
	}

	public final void handleCommand(int id) {
		if (id == 25) {
			super.viewer.display.setCurrent(BaseScreen.returnScreen);
			return;
		}

		// After an empty search the earlier state is put back, and the busy check below is skipped
		// because searchState is still 1.
		if (savedState != null && searchState == 1) {
			super.viewer.stateParams = savedState;
		}

		if (super.commandBusy && searchState == 0) {
			return;
		}

		super.commandBusy = true;
		searchState = 0;

		if (id == 110) {
			// The trimmed text must have at least 2 characters. The raw text may have at most 20,
			// the text box's own limit.
			if (searchBox.getString().trim().length() < 2) {
				showMessage(Strings.get("min_search"), Strings.get("error"), super.viewer.display.getCurrent());
				super.commandBusy = false;
				return;
			}

			if (searchBox.getString().length() > 20) {
				showMessage(Strings.format("max_message", Integer.toString(20)), Strings.get("error"), super.viewer.display.getCurrent());
				super.commandBusy = false;
				return;
			}

			// This keeps a reference to the same table, not a copy, so the puts below also change
			// savedState.
			savedState = super.viewer.stateParams;

			searchText = searchBox.getString();
			super.viewer.stateParams.put("search", searchText);
			super.viewer.stateParams.put("next", getNextTarget());
			returnDisplay = super.viewer.display.getCurrent();

			super.viewer.prepareLoad();
			Thread t = new Thread(super.viewer);
			t.start();
			return;
		}
		if (id == 109) {
			RecordScreen.history = null;
		} else {
			// Back (108) becomes code 5. If record history exists, a new RecordScreen handles code
			// 5 instead of the base class.
			if (id == 108) {
				id = 5;
			}
			super.viewer.prepareLoad();
			if (RecordScreen.history != null && RecordScreen.history.size() > 0) {
				RecordScreen newPage = new RecordScreen("record.mobi", true);
				newPage.viewer = super.viewer;
				newPage.handleCommand(5);
				return;
			}
		}
		super.handleCommand(id);
	}

	public abstract String getNextTarget();

	public final void showScreen() {
		if (super.viewer.stateParams.remove("noResults") != null) {
			searchState = 1;
			super.commandBusy = false;
			this.showMessage(Strings.get("no_search_items_found"), Strings.get("confirm"), returnDisplay);
			return;
		}

		this.searchBox = new TextBox(Strings.get("enter_text"), "", 20, TextField.ANY);
		Command cmdSubmit = new Command(BaseScreen.submitLabel, Command.OK, 110);
		Command cmdBack = new Command(BaseScreen.backLabel, Command.BACK, 108);
		Command cmdHome = null;

		if (BaseScreen.layoutMode == 1) {
			cmdHome = new Command(BaseScreen.mainMenuLabel, Command.BACK, 12);
		}
		this.searchBox.addCommand(cmdBack);
		if (BaseScreen.layoutMode == 1) {
			this.searchBox.addCommand(cmdHome);
		}

		super.addSearchMenuItem();
		this.searchBox.addCommand(cmdSubmit);

		this.searchBox.setCommandListener(this);
		super.viewer.display.setCurrent(searchBox);
	}
}
