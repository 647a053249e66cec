/*
 * Drives a record page through three paths. run fetches the page picked by the numeric "next"
 * state parameter, or takes text already in stateParams, and builds a MarkupLoader. refresh passes
 * itself to runWithTimeout, then builds or reloads the PageScreen and its command list.
 * handleCommand dispatches actions and starts viewer threads for navigation. Before leaving a
 * record, the code pushes a PageContent snapshot onto the static history; back actions pop it with
 * restoreHistoryEntry. Actions 17 and 18 set pendingMode to 10, so the next run sends an email
 * instead of loading a page.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStoreFullException;

public final class RecordController extends MobiBasePage implements Runnable {

    /**
     * Shared by all instances. pushRecordHistory creates it on demand and caps it at 15 entries,
     * and clearHistory sets it back to null.
     */
    public static Vector<PageContent> history;

    /**
     * Kept from stateParams in run and written back when no recordId is present, so the request
     * still carries them.
     */
    public String subjectId;
    public String categoryId;
    public String pageTitle;
    /**
     * Id of the following record, taken from the "nextRecordId" parameter or from history; when it
     * is null, actions 0 and 1 cannot advance.
     */
    public Integer nextRecordId;
    /**
     * Static copy of the "iteration" parameter, saved on each history push; decrementIteration
     * returns it when the parameter is not numeric.
     */
    public static String lastIteration;

    public String data;

    public String nextPage = "";

    public MarkupLoader pageData;

    public String[] items = null;

    /**
     * Set to 1 by restoreHistoryEntry so the next run only clears data and resets this to 0, with
     * no fetch.
     */
    public byte navigationStep = 0;
    public String recordId;

    public String[][] rows = null;
    /**
     * Set true by refresh when it starts image loading with no screen; run sets it back to false
     * once pageData is rebuilt.
     */
    public static boolean loadingNewRecord = false;

    public RecordController (byte pendingMode)
    {
	this.pendingMode = pendingMode;
    }

    /**
     * Reuses the page title as the mail subject, then requests mail.mobi with the current
     * stateParams.
     */
    private void sendEmail () {
	viewer.stateParams.put("subject", viewer.stateParams.get("pageTitle"));

	String url = AppContext.buildUrl("mail.mobi", this.viewer);

	ResponseParser parser = new ResponseParser ();

	try {
	    // A ServerException falls through to the status check below; any other exception shows the
	    // error and returns early with pendingMode 4.
	    parser.parse(url);
	} catch (ServerException e1) {
	    // nothing to do really
	} catch (Exception e) {
	    showError(e);
	    pendingMode = 4;
	    return;
	} 

        // The status depends only on whether the response holds an errorMessage key.
        if (null != parser.values.get("errorMessage")) {
	    pageScreen.errorMessage = "Email not sent";
        } else {
	    pageScreen.errorMessage = "Email sent";
        }
        // Leaving mode 10 lets handleCommand accept actions again and lets run load pages.
        pendingMode = 4;
        busy = false;
	TextEntryCanvas.actionPending = false;
	pageScreen.repaintNow();

    }    

    /** Bookmarks the current record under the typed name, in the title that auto_drm names. */
    private String addBookmark() {
        String titleId;
        String autoDrm = LocaleStrings.find ("auto_drm");
        // The title id is the text after the first comma, so "a,b" gives "b"; with no comma
        // indexOf is -1 and the whole string is used.
        titleId = autoDrm.substring(autoDrm.indexOf(",")+1, autoDrm.length());
        return addBookmark(titleId, pageScreen.getInputText());
    }

    /**
     * Stores a bookmark named name for the current record under the title titleId. Returns a
     * status message for display instead of throwing. The store is closed in finally on every
     * path, including the early duplicate return.
     */
    final String addBookmark(String titleId, String name) {
        // Precondition: stateParams must hold "recordId". Action 14 puts it there just before
        // calling this, and the line runs outside the try.
        String recordId = viewer.stateParams.get("recordId").toString();
        BookmarkStore store = null;
        try {
            store = new BookmarkStore ();
	    Vector<Bookmark> bookmarks = store.readAll();
            for(int i=0;i<bookmarks.size();i++)
            { 
                Bookmark book = bookmarks.elementAt(i);
                // An entry counts as a duplicate when its stored name equals the name.
                if(book.name.equals(name))
                { 
                    busy = false;
                 return "Bookmark name already exist.";
                    
                }
            }
            store.addBookmark (titleId, recordId, name);
            return "Bookmarked Successfully";

        } catch (RecordStoreFullException e) {
            return "RecordStore Full.";
        } catch (Exception e) {
            return "Bookmarked failed";
        } finally {
            if (store != null) store.close();
        }

    }

    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    public final void run() {

	// Mode 10 only sends the email; every other mode loads page content.
	switch (pendingMode)
	{
	case 10:
	    sendEmail();
	    return;
	default:

	    if (errorShown == true)
	    {
		return;
	    }

	    if (navigationStep == 1) {
		data = null;
		navigationStep = 0;
		return;
	    }

	    String page;

	    // "next" must be a numeric string: 7 selects about.mobi, 6 selects help.mobi, and any
	    // other number selects record.mobi.
	    int iNextPage = Integer.parseInt( (String)viewer.stateParams.get("next"));
	    if (7 == iNextPage)
	    {
		page = "about.mobi";
	    }
	    else if (6 == iNextPage)
	    {
		page = "help.mobi";
	    }
	    else
	    {
		page = "record.mobi";
	    }

	    this.nextPage = page;

	    // Text is already loaded, so nothing is fetched.
	    if (data != null) {
		return;
	    }

	    // The "backToRecord" flag is consumed here. A trailing "record.mobi" marker is dropped
	    // from the back stack, and the record comes back from history with no network call.
	    if (viewer.stateParams.remove("backToRecord") != null) {

		if (viewer.backStack.lastElement().equals("record.mobi")) {
		    viewer.backStack.removeElementAt(viewer.backStack.size() - 1);
		}
		
		restoreHistoryEntry();
		return;				
	    }

	    // Text supplied directly in the parameters, for example by another page, is used as is.
	    // nextRecordId and recordId are removed from the table as they are read.
	    if (viewer.stateParams.get("data") != null) {
		data = (String)viewer.stateParams.get("data");

		Object oNextRecordId = viewer.stateParams.remove("nextRecordId");
		if (null != oNextRecordId) {
		    nextRecordId = Integer.valueOf(oNextRecordId.toString());
		}

		recordId = (String)viewer.stateParams.remove("recordId");

		loadingNewRecord = false;
		pageData = new MarkupLoader(viewer.stateParams);
		return;
	    }

	    viewer.stateParams.remove("title");

	    if (viewer.stateParams.get("subjectId") != null) {
		subjectId = (String)viewer.stateParams.get("subjectId");
	    }
	    if (viewer.stateParams.get("categoryId") != null) {
		categoryId = (String)viewer.stateParams.get("categoryId");
	    }

	    if (viewer.stateParams.get("recordId") == null && categoryId != null && subjectId != null) {
		viewer.stateParams.put("categoryId", categoryId);
		viewer.stateParams.put("subjectId", subjectId);
	    }

	    // These keys are removed before the URL is built from the viewer's state.
	    viewer.stateParams.remove("subjectsMain");
	    viewer.stateParams.remove("subject");

	    String url = AppContext.buildUrl(page, this.viewer);

	    AppContext.gcAndPause ();

	    ResponseParser parser = new ResponseParser ();

	    try {
		parser.parse(url);
	    } catch (Exception e) {
		e.printStackTrace();
		showError(e);
		return;
	    } 

	    // A missing response, or a canvas paused meanwhile, discards the result and leaves
	    // stateParams untouched.
	    if (parser.values == null) return;
	    if (TextEntryCanvas.paused == true) {
		return;
	    }

	    // The whole response replaces stateParams, and the record ids are then removed from it
	    // into fields.
	    viewer.stateParams = parser.values;

	    Object nextId = viewer.stateParams.remove("nextRecordId");
	    if (null != nextId) {
		nextRecordId = Integer.valueOf(nextId.toString());
	    }

	    recordId = (String)viewer.stateParams.remove("recordId");

	    loadingNewRecord  = false;
	    pageData = new MarkupLoader(viewer.stateParams);
	    break;
	}

    }

    public final void onAction(int action) {
        handleCommand(action);
    }

    /**
     * busy blocks re-entry, and the finally clears it on every exit. While an email is pending
     * (mode 10), actions are ignored.
     */
    public final void handleCommand(int action) {
	String str = null;
	try
	{
	    if (busy) return;
	    busy = true;

	    if (pendingMode == 10) return;

	    // Actions 0 and 1 advance to the next record. A "record.mobi" marker is pushed first so
	    // back can return here.
	    if (action == 1 || action == 0) {
	    	viewer.backStack.addElement("record.mobi");
            // Without a next record id, the marker is dropped again and only text input is enabled.
            if (nextRecordId == null) {
                viewer.popRecord ();
                pageScreen.inputEnabled = true;
                pageScreen.repaintNow();
                return;
            } else {
    		    showLoading (true, false);
    		    openRecord(nextRecordId);
    		    return;
            }
		} else if (action == 5) {
			commandLabels.removeAllElements();
		    commandIds.removeAllElements();
			if (TextEntryCanvas.displayedText == null && pageScreen != null) {
				showLoading(false, true);
			}
			
        if (null != viewer.backStack && viewer.backStack.size () != 0 && "searchDataResults.mobi".equals (viewer.backStack.lastElement())) {
        	viewer.stateParams.put ("next", "searchDataResults.mobi");
        	super.handleCommand(action);
        	return;
        }
	    
			// refresh then reruns run, which sees navigationStep 1 and skips the fetch, so the
			// screen is rebuilt from the restored snapshot.
			if (history != null && history.size() > 0) {
				viewer.popRecord ();
				restoreHistoryEntry ();
				refresh ();
		        busy = false;
		        return;
		    } else {
		    	clearHistory();
		    	super.handleCommand(action);
				return;
		    }
		} else if (action == 10 ) {
            // Action 10 leaves the record flow, so history is dropped.
            clearHistory();
		    super.handleCommand(action);
		    return;
        } else if (action == 12) {
            // Action 12 clears history and loads a start page chosen by navigationFlag, on the
            // viewer's thread.
            clearHistory ();
        	
            String next;
        	if (MobiBasePage.navigationFlag == 0) {
            	next = "mainPage1.mobi";
            } else {
            	next = "titles.mobi";
            }

			viewer.stateParams.put("next", next);
    		Thread t = new Thread (viewer);
    		t.start();
		   return;
        } else if (action == 14) {
			// Action 14 bookmarks the record under the typed name and shows the result message.
			if (isSearchTooShort()) return;
            str = pageTitle;
            viewer.stateParams.put("title", str);
            viewer.stateParams.put("recordId", recordId);
	        str = Integer.toString(11);
	        viewer.stateParams.put("next", str);
	        
	       pageScreen.errorMessage = addBookmark();
	        pageScreen.repaintNow();
		    return;
		} else if (action == 15) {
			handleSelect();
			return;
		} else if (action == 18 || action == 17) {

			if (isSearchTooShort()) { return; }

			viewer.stateParams.put("address",
					pageScreen.getInputText());
			str = Integer.toString(10);
			viewer.stateParams.put("next", str);
			pendingMode = 10;
			
			Thread t = new Thread (this);
			t.start();
            return;
		} else if (action == 19) {
			if (isSearchTooShort()) { return; }

            // Action 19 snapshots the record so back returns here, then opens the editor with the
            // page title as its text.
            pushRecordHistory();

			viewer.stateParams.put("data", pageScreen.title);
			viewer.stateParams.put("splitId",
					viewer.stateParams.get("splitId"));
			viewer.stateParams.put("next", "editor.mobi");
            str = pageTitle;
            viewer.stateParams.put("title", str);
            viewer.stateParams.put("recordId", recordId);

    		Thread t = new Thread (viewer);
    		t.start();
    		return;
        } else if(action == 21){
			if (isSearchTooShort()) { return; }
			
			// Action 21 snapshots the record, then runs a name search for the typed text.
			pushRecordHistory();
			
			viewer.currentScreen = pageScreen;

			str = pageScreen.getInputText();
				viewer.stateParams.put("search", str);
				viewer.stateParams.put("searchType", "name");
				viewer.stateParams.put("next", pageTypeFor("searchDataResults.mobi"));
				Thread t = new Thread(viewer);
				t.start();
				return;
		} else if (action == 13) {
            // Exit only flags confirmShown and sets confirmKind 2, and isConfirmShown reports this flag.
            confirmShown = true;
        	confirmKind = 2;
            pageScreen.repaintNow();
        	return;
        }

        // Any other action goes to the base class with bookmark.mobi as the next page.
        str = pageTitle;
        viewer.stateParams.put("title", str);
        viewer.stateParams.put("recordId", recordId);
        str = "bookmark.mobi";
        viewer.stateParams.put("next", str);
		super.handleCommand (action);
		return;
		
	} finally {
		busy = false;
	}
		
    }

    private boolean isSearchTooShort () {
		// Input counts as too short when it has fewer than 2 characters after trimming, so " a "
		// (length 1 once trimmed) shows the min_search message.
		if (pageScreen.getInputText().trim().length() < 2) 
		{
	        pageScreen.errorMessage = LocaleStrings.get("min_search");
	        busy = false;
	        pageScreen.repaintNow();
	        return true;
		} else {
			return false;
	    }
    }

    public final void handleSelect() {
	// Cursor mode 1 loads the selected link's content with this as listener. Mode 4 opens the
	// record whose id is the linkTargets string at the selected index. Mode 5 jumps to the last
	// selectable row.
	int action = pageScreen.cursorMode;
	if (action == 1) {
	    pageScreen.markActionPending(0);
	    pageData.startLoading(pageScreen.selectedLinkIndex, this);				
	} else if (action == 4) {

	    pageScreen.markActionPending(0);
	    openRecord(new Integer( Integer.parseInt( (String)pageData.linkTargets.elementAt(RecordController.getCurrentIndex()) )));
	} else if (action == 5) {
	    int pageType = pageScreen.findLastSelectableRow();
	    pageScreen.jumpToPage(pageType);
	}
    }

    public final void showImage(Image image) {
	ImageZoomCanvas imageView = new ImageZoomCanvas(image, this, pageScreen);				
 	viewer.display.setCurrent(imageView);
    }

    /**
     * Precondition: history is non-empty, since lastElement throws otherwise. The snapshot's
     * fields are restored, the iteration is stepped back by one, and the snapshot is removed.
     */
    private void restoreHistoryEntry() {
	String iteration;

	PageContent entry = history.lastElement();
	items = entry.lines;
	pageData = entry.kind;
	MarkupLoader.scrollTags = pageData.pageScrollTags;
	pageTitle = entry.title;
	nextRecordId = entry.pageNumber;
	recordId = entry.url;
	rows = entry.extras;

	iteration = decrementIteration ((String) viewer.stateParams.get("iteration"));
	viewer.stateParams.put("iteration", iteration);
	
	navigationStep = 1;
	history.removeElementAt(history.size() - 1);
    }

    /**
     * "3" gives "2", null gives "", and a non-numeric value gives lastIteration, or "" when that
     * is unset.
     */
    private static String decrementIteration (String iteration) {
    	try {
	    	if (iteration == null) {
	    		return "";
	    	} else {
				return Integer.toString(Integer.parseInt(iteration) - 1);
			}
		} catch (NumberFormatException e) {
        	if (lastIteration != null) {
				return lastIteration;
			} else {
				return "";
			}
		}
    }

	
	/**
	 * Only modes 6 and 7 replace the title; other modes keep it.
	 */
	private void loadPageTitle() {
		switch (pendingMode) {
		case 6 :
			pageTitle = LocaleStrings.get("help");
			break;

		case 7 :
			pageTitle = LocaleStrings.get("about");
			break;
		}
	}

public final void refresh() {

	// run executes only when not paused; a false result from runWithTimeout is reported as error
	// code 1.
	if( (!paused) && (!runWithTimeout(this))) {
		showError (new ErrorCodeException (1));
	}

	if(errorShown == true)
	{
		busy = false;
		errorShown = false;
		return;
	}
	
    // A paused canvas undoes the navigation. With history it pops the record and drops its
    // snapshot; otherwise it restores the previous stateParams table and trims pageTypes and
    // pageIndexes in step with backStack.
    if (TextEntryCanvas.paused) {
        TextEntryCanvas.scrolling = false;
        TextEntryCanvas.transitioning = false;
        if (viewer.backStack.lastElement() == "searchDataResults.mobi") {
            viewer.backStack.removeElementAt (viewer.backStack.size() - 1);
        } else {
			if (history != null && history.size() > 0) {
				viewer.popRecord ();
				history.removeElementAt(history.size() - 1);
                busy = false;
                TextEntryCanvas.paused = false;
                return;
            }
            viewer.popRecord ();
    	}
        viewer.stateParams = (Hashtable)viewer.backStack.lastElement();
        viewer.backStack.removeElementAt(viewer.backStack.size() - 1);
        viewer.pageTypes.removeElementAt(viewer.pageTypes.size() - 1);
        viewer.pageIndexes.removeElementAt(viewer.pageIndexes.size() - 1);
        TextEntryCanvas.paused =  false;
        return;
    }

	// The email modes do not rebuild the screen.
	if (pendingMode == 10 || pendingMode == 11) {
        return;
    }

	if (data == null) {
	    data = (String)viewer.stateParams.get("data");
	}
    
    if (pageTitle == null) {
        pageTitle = (String)viewer.stateParams.get("pageTitle");
    }

	loadPageTitle();

	// Bookmark, menu and email commands appear only on record-type pages. Search and exit appear
	// everywhere except the about and help pages.
	if (!(nextPage.equals("about.mobi")) && !(nextPage.equals("help.mobi")) && !(nextPage.equals ("titlesDrmFormatted.mobi")))
	{
        commandLabels.addElement (LocaleStrings.get("bookmark"));
        commandIds.addElement(Integer.toString(14));
		
		commandLabels.addElement(MobiBasePage.menuLabel);
		commandIds.addElement(Integer.toString(10));
		
		commandLabels.addElement(MobiBasePage.emailLabel);
		commandIds.addElement(Integer.toString(17));
	}

	if (!(nextPage.equals("about.mobi")) && !(nextPage.equals("help.mobi")))
	{
		addSearchCommand ();

		commandLabels.addElement(LocaleStrings.get("exit"));
		commandIds.addElement(Integer.toString(13));
	}

	// "data" is consumed so a later navigation does not reuse this text.
	viewer.stateParams.remove("data");

	// With no text or lines but with images, the screen is dropped and image loading starts at
	// index 0, and nothing is shown yet.
	if (items == null && (data == null || data.trim().equals("")) && null != pageData.images) {
		pageScreen = null; 
		loadingNewRecord = true;
        pageData.startLoading(0, this);
		return;
	}
	
	try {

		if (pageScreen == null) {
			pageScreen = new PageScreen (data, pageData, this, pageTitle, items);
                } else {
	            pageScreen.reload (data, pageData, this, pageTitle, items);
        }
        // Press state 1 shows the prompt once and is then reset.
        if (TextEntryCanvas.pressState == 1) {
        
        	pageScreen.showPrompt();
        	TextEntryCanvas.pressState = 0;
		}
	} catch (Throwable th) {
		th.printStackTrace();
	}
	viewer.display.setCurrent(pageScreen);
}

	private static void clearHistory () {
        history = null;
	}

    /**
     * The snapshot holds lines, loader, title and ids. Past 15 entries the oldest is dropped, so
     * the 16th push removes index 0.
     */
    private void pushRecordHistory() {
	if (history == null) {
	    history = new Vector();
	}

	history.addElement(new PageContent(items, pageData, pageTitle, nextRecordId, recordId, rows));
	if (history.size() > 15) {
	    history.removeElementAt(0);
	}

	Object iterationObj = viewer.stateParams.get("iteration");
	if (iterationObj != null) {
	    lastIteration = iterationObj.toString();
	}
    }

    /**
     * "next" 4 asks the viewer for a record page. The snapshot is pushed before the thread starts
     * so back returns here.
     */
    private void openRecord(Integer pageId) {

	viewer.stateParams.remove("title");
	viewer.stateParams.put("recordId", pageId.toString());
	viewer.stateParams.put("next", Integer.toString(4));

	pushRecordHistory();
	Thread t = new Thread (viewer);
	t.start();
    }

	public final String getCurrentPage() {
		return "record.mobi";
	}

    /**
     * Returns 0 while no screen exists.
     */
    public static int getCurrentIndex() {
        if (pageScreen == null) {
            return 0;
        } else {
            return pageScreen.selectedLinkIndex;
        }
    }

	public final byte getPageType() {
		return pendingMode;
	}

    public final String[] getMenuItems() {
    	return null;
    }

	public final boolean isConfirmShown() {
		return confirmShown;
	}

    public final String getUpdateUrl() {
        return "";
    }

	/**
	 * Because paused is set, the refresh below skips run and rebuilds the screen from the current
	 * fields.
	 */
	public final void reset() {
		confirmShown = false;
		TextEntryCanvas.firstDraw = true;
		paused = true;
		pageScreen = null;
		confirmKind = 0;
		refresh ();
	}

	public final void deleteBookmark (int row) {
	}

	public final void showLoading (boolean cancellable, boolean cached) {
		if (pageScreen != null) pageScreen.startTransition(cancellable, cached);
	}

	public final void dismissConfirm () {

		confirmShown = false;
		TextEntryCanvas.firstDraw = true;
		paused = true;
        confirmKind = 0;
		if (menuCanvas != null) {
		    menuCanvas.repaintNow ();
        }
	}
    
    public final void setParams (Hashtable params)
    {
        pageData = new MarkupLoader (params);        
    }

	public final Integer getNextRecordId() {
		return nextRecordId;
	}

}
