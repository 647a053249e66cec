/*
 * List page that keeps its item labels, item ids and has-next flag in static fields, so every
 * instance reads and writes the same values. The next, data and page names are all the same page
 * name. Refresh and enter do nothing here.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

public final class MainPage2 extends ListPage {
	/**
	 * Static, so a setHasNext call on any instance changes the flag for all of them.
	 */
	public static boolean hasNext;
	public static Vector pageItems = null;
	public static Vector pageLinks = null;

	public final void setHasNext(boolean hasNext) {
		MainPage2.hasNext = hasNext;
	}

	public final boolean hasNextPage() {
		return hasNext;
	}

	public final Vector getSubjects() {
		return pageItems;
	}

	public final void setSubjects(Vector v) {
		pageItems = v;
	}

	public final Vector getItemIds() {
		return pageLinks;
	}

	public final void setItemIds(Vector v) {
		pageLinks = v;
	}

	public MainPage2(String pageName, boolean loading) {
		super(pageName, loading);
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

	public final String getPageName() {
		return "mainPage3.mobi";
	}

	public final int getDefaultIndex() {
		return -1;
	}

	public final void onRefresh() {
	}

	public final void onEnter() {
	}

	public final void commandAction(Command c, Displayable d) {
		super.commandAction(c, d);
	}
}
