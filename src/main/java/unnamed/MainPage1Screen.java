/*
 * First main list page: it hands its static subject and id vectors to ListPage, fetches from
 * mainPage1.mobi and names mainPage2.mobi as the page after it.
 */
package unnamed;

import java.util.Vector;

public final class MainPage1Screen extends ListPage {
	/**
	 * Static, so every MainPage1Screen instance shares one list, one next-page flag and one page
	 * counter; counter changes only through nextPage and previousPage, which do not bound it.
	 */
	public static boolean hasNext;
	public static Vector items = null;
	public static Vector extras = null;
	public static int counter = 0;

	public final void setHasNext(boolean hasNext) {
		MainPage1Screen.hasNext = hasNext;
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
		return "mainPage1.mobi";
	}

	public final int getPageIndex() {
		return counter;
	}

	public final void nextPage() {
		counter++;
	}

	public final void previousPage() {
		counter--;
	}

	public MainPage1Screen(String label, boolean enabled) {
		super(label, enabled);
	}

	public final String getNextPage() {
		return "mainPage2.mobi";
	}

	public final int getMainPageId() {
		return 1;
	}

	public final String getDataPage() {
		return "mainPage1.mobi";
	}
}
