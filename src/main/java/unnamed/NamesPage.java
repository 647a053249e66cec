/*
 * Shows a paged list of names fetched by run. When the user picks an entry, onCommand puts its id
 * and the current subject, category and subcategory ids into the viewer state, then starts the
 * viewer on a new thread. showScreen calls run through runWithTimeout before it builds the list.
 * run fills the static names, ids and id fields that showScreen and onCommand later read. The
 * static pageOffset is set to zero by run and moved by onCommand, onEnter and onRefresh.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

public final class NamesPage extends BaseScreen implements Runnable {
	public static Vector names;
	public static int pageOffset = 0;

	public static Vector ids = null;

	public static String subjectId;
	public static String categoryId;
	public static String subCategoryId;
	public static boolean useSubCategory = false;

	public NamesPage(String pageName, boolean loading) {
		super.pageName = pageName;
		super.loading = loading;
	}

	public final int getDefaultIndex() {
		return pageOffset;
	}

	public final void commandAction(Command c, Displayable d) {
	}

	/**
	 * Set by run when the response carries data. showScreen then skips the list and starts the
	 * viewer directly.
	 */
	public boolean hasData = false;

	public final void handleCommand(int id) {
		// Input is ignored while an earlier command is still busy. In this class the flag is only
		// cleared when a position past the list closes it.
		if (super.commandBusy) {
			return;
		}

		super.commandBusy = true;
		if (id == 0) {
			onCommand(super.screens.itemOffset);
		} else {
			super.handleCommand(id);
		}
	}

	public final void onCommand(int position) {
		int numElements = super.screens.getItemCount();
		// The last of ten entries moves on to the next page
		if (numElements == 10 && position == 9) {
			pageOffset++;
			super.viewer.showPage(getPageName());
			return;
		}

		// Positions beyond the listed items close the list
		if (position >= super.screens.getItemCount()) {
			super.commandBusy = false;
			super.screens.show();
			return;
		}

		// A full page shows nine names plus a tenth "next" entry, so the index into ids adds nine
		// per page. For example, position 3 with pageOffset 2 gives 3 + 2*9 = 21.
		int correctPosition = position + (pageOffset * 9);
		// When run found that the server's next page is this same page, a choice is stored as a
		// subcategory id instead of a name id.
		String nameKey = (useSubCategory) ? "subCategoryId" : "nameId";

		super.viewer.stateParams.put(nameKey,  ids.elementAt(correctPosition));
		if (subjectId != null) {
			super.viewer.stateParams.put("subjectId",  subjectId);
		}
		if (categoryId != null) {
			super.viewer.stateParams.put("categoryId", categoryId);
		}
		if (subCategoryId != null) {
			super.viewer.stateParams.put("subCategoryId", subCategoryId);
		}
		// A search's names lead to the record page; "next" may be absent.
		if ("searchData.mobi".equals(super.viewer.stateParams.get("next"))) {
			super.viewer.stateParams.put("next", "record.mobi");
		}

		//Remove irrelevant params
		super.viewer.stateParams.remove("iteration");
		super.viewer.stateParams.remove("listSize");
		super.viewer.stateParams.remove("recordsLeft");
		super.viewer.stateParams.remove("breadCrumb");

		// The viewer runs on its own thread, so loading does not happen on the thread handling the
		// command.
		Thread t = new Thread(super.viewer);
		t.start();
	}

	public final String getPageName() {
		return "names.mobi";
	}

	public final void showScreen() {
		// A run that does not finish in time shows error code 15. If any error was shown, nothing
		// more is drawn.
		if (!runWithTimeout(this)) {
			this.showError(new ErrorCodeException(15));
		}
		if (super.errorShown) {
			return;
		}
		if (this.hasData) {
			Thread t = new Thread(super.viewer);
			t.start();
			return;
		}
		// With no names to list, the viewer is asked to load instead.
		if (names == null || names.size() == 0) {
			super.viewer.prepareLoad();
			return;
		}

		String[] pageNames = pageOf(names, pageOffset);
		super.screens = new ListForm(pageNames, this);

		// Code 0 is handled in handleCommand as submitting the highlighted item. Other codes go to
		// the base class.
		super.menuLabels.addElement(BaseScreen.submitLabel);
		super.menuCodes.addElement(Integer.toString(0));

		super.menuLabels.addElement(BaseScreen.backLabel);
		super.menuCodes.addElement(Integer.toString(5));

		super.menuLabels.addElement(BaseScreen.titleHomeLabel);
		super.menuCodes.addElement(Integer.toString(10));

		super.addSearchMenuItem();

		super.viewer.display.setCurrent(super.screens);
	}

	public final void run() {
		if (loading) {
			return;
		}
		// Every fetch starts again from the first page of names.
		pageOffset = 0;
		String url = AppContext.buildPageUrl((byte) 5, super.viewer);

		ResultParser rp = new ResultParser();
		Hashtable pageParams;
		try {
			String[] nfm = new String[4];
			nfm[0] = "subs";
			nfm[1] = "ids";
			nfm[2] = "names";
			nfm[3] = "footnote";
			pageParams = rp.parse(url, nfm);
		} catch (Exception e) {
			showError(e);
			return;
		}
		// The list comes under "names", or under "subs" when only subcategories are returned.
		if (pageParams.containsKey("names")) {
			names = (Vector)pageParams.remove("names");
		} else if (pageParams.containsKey("subs")) {
			names = (Vector)pageParams.remove("subs");
		}

		ids = (Vector)pageParams.remove("ids");

		// The state is replaced only if keys remain after the lists are removed. Otherwise "next"
		// below is read from the previous state.
		if (pageParams != null && pageParams.size() != 0) {
			super.viewer.stateParams = pageParams;
		}

		String nextPage = (String)super.viewer.stateParams.get("next");

		//Keep track of ids
		if (pageParams.get("categoryId") != null) {
			// A missing id clears the stored one, so onCommand does not send a value left over
			// from an earlier page.
			categoryId = pageParams.get("categoryId").toString();
		} else {
			categoryId = null;
		}
		if (pageParams.get("subCategoryId") != null) {
			subCategoryId = pageParams.get("subCategoryId").toString();
		} else {
			subCategoryId = null;
		}
		if (pageParams.get("subjectId") != null) {
			subjectId = pageParams.get("subjectId").toString();
		} else {
			subjectId = null;
		}

		if (super.viewer.stateParams.get("data") != null) {
			this.hasData = true;
			super.viewer.stateParams.put("next", "record.mobi");
			return;
		}
		if (nextPage == null) {
			return;
		}
		if (nextPage.equals(getPageName())) {
			useSubCategory = true;
		} else {
			useSubCategory = false;
		}
	}

	public final void onEnter() {
		// Moves back one page, undoing the increments made by onRefresh and onCommand.
		pageOffset--;
	}

	public final void onRefresh() {
		//Increment the page offset
		pageOffset++;
	}
}
