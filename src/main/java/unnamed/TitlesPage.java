package unnamed;

import java.util.Vector;

/**
 * The titles the phone may open ("titles.mobi"), nine a page with "more" after them. A chosen
 * title becomes the viewer's current title and main page 1 opens.
 */
public final class TitlesPage extends BaseBrowser {

	private int page = 0;

	public TitlesPage() {
		pageName = "titles.mobi";
	}

	public final void showScreen() {
		try {
			loadTitlesIfEmpty();
		} catch (Exception e) {
			showError(e);
			return;
		}
		Vector names = new Vector();
		for (int i = 0; i < titles.size(); i++) {
			names.addElement(((BookInfo) titles.elementAt(i)).bookName);
		}
		String[] rows = pageOf(names, page);
		screen = new ListScreen(rows, this);
		screen.addCommand(okCommand);
		screen.addCommand(backCommand);
		screen.setCommandListener(this);
		viewer.display.setCurrent(screen);
	}

	public final void handleCommand(int code) {
		if (code == 0) {
			int row = screen.selectedIndex;
			if (row == 9) {
				page++;
				showScreen();
				return;
			}
			applyTitleData((BookInfo) titles.elementAt(row + page * 9));
			viewer.stateParams.put("next", "mainPage1.mobi");
			new Thread(viewer).start();
		} else if (code == 5 && page > 0) {
			page--;
			showScreen();
		} else {
			super.handleCommand(code);
		}
	}
}
