/*
 * Third main list page, which keeps its subjects and ids in static vectors shared by all
 * instances. Paging is off here: the page index is always -1, nextPage and previousPage do
 * nothing, and every URL it reports, including the next page, is mainPage3.mobi.
 */
package unnamed;

import java.util.Vector;

public final class MainPage3Screen extends ListPage {
	public static boolean hasNext;
	public static Vector items = null;
	public static Vector extras = null;

	public final void setHasNext(boolean hasNext) {
		MainPage3Screen.hasNext = hasNext;
	}

	public final boolean hasNextPage() {
		return hasNext;
	}

	public final Vector getSubjects() {
		return items;
	}

	public final void setSubjects(Vector moreSubjects) {
		items = moreSubjects;
	}

	public final Vector getItemIds() {
		return extras;
	}

	public final void setItemIds(Vector moreSubjectId) {
		extras = moreSubjectId;
	}

	public final String getNextUrl() {
		return "mainPage3.mobi";
	}

	public final int getPageIndex() {
		return -1;
	}

	public final void nextPage() {
	}

	public final void previousPage() {
	}

	public MainPage3Screen(String label, boolean enabled) {
		super(label, enabled);
	}

	public final String getNextPage() {
		return "mainPage3.mobi";
	}

	public final int getMainPageId() {
		return 3;
	}

	public final String getDataPage() {
		return "mainPage3.mobi";
	}
}
