/*
 * Pages a list of rows, nine per screen, on the shared MenuCanvas and turns a chosen row into the
 * viewer's next request. run fills the list from bookmarks in mode 9, or else from a parsed server
 * reply, which may instead hold an update offer or record data; applyResponse keeps ids and names
 * in parallel arrays. refresh passes this Runnable to runWithTimeout and then draws with showList,
 * which leaves the static pageStart just past the rows shown. Back, More... and deletion move
 * pageStart and pageIndex together, and onAction builds fresh stateParams and starts the viewer's
 * thread.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStoreException;

import mobi.calrero.MobiViewer;

public final class RecordPager extends MobiBasePage implements Runnable {
    /**
     * Parallel to names: ids[i] is sent when entry i of the full list is chosen. Bookmark mode
     * does not fill it and reads records instead.
     */
    public String[] ids;
    /**
     * Every label across all pages; showList cuts nine per page. While it is null, refresh draws
     * nothing.
     */
    public String[] names;
    /**
     * Set when a subjects reply has no subjects list, so onAction sends recordId instead of
     * subjectId.
     */
    public boolean useRecordId;
    /**
     * Set by getListKey in mode 3 when the reply has names, so onAction sends nameId instead of
     * categoryId.
     */
    public boolean useNameId;
    /**
     * Static and shared by every pager. After showList it holds the index just past the last row
     * shown, not the page's first row. Example: the page from 9 leaves it at 18.
     */
    public static int pageStart;
    /**
     * Zero-based page number; row + pageIndex * 9 maps a visible row into the full list, so it
     * must stay in step with pageStart.
     */
    private static int pageIndex;
    /**
     * Makes the next refresh skip the fetch and only redraw; refresh clears it.
     */
    public boolean movedPage;
    /**
     * Adds a localized next slot after the last name; applyResponse only ever sets it to true.
     */
    private boolean hasNextList;
    private Hashtable updateData;
    /**
     * Static main-page step 1, 2 or 3: nextNavToken advances it, resetState steps it back, and
     * onAction sends it as mainPage.
     */
    private static byte mainPage;
    /**
     * Bookmarks read from the store in mode 9; records.elementAt(i) matches names[i].
     */
    public Vector records;

    public RecordPager(final byte pendingMode, final int pageStart) {
        this.ids = null;
        this.names = null;
        this.useRecordId = false;
        this.useNameId = false;
        this.movedPage = false;
        this.hasNextList = false;
        this.updateData = null;
        this.records = new Vector();
        this.pendingMode = pendingMode;
        // The value given is a position just past a page's last row, as showList leaves it, so it
        // is turned back into that page's first row. Examples: 5 or 9 give 0, 18 gives 9, 20 gives
        // 18.
        if (pageStart - 9 <= 0) {
            RecordPager.pageStart = 0;
        }
        else if (pageStart % 9 != 0) {
            RecordPager.pageStart = pageStart - pageStart % 9;
        }
        else {
            RecordPager.pageStart = pageStart - 9;
        }
        RecordPager.pageIndex = RecordPager.pageStart / 9;
    }

    /**
     * Mode 9 path: names gets each bookmark's name in the order readAll returns, and ids is left
     * untouched. If reading fails, names keeps its old value and the error goes to showError.
     */
    public final void loadRecords() {
        try {
            this.loadRecordsFromStore();
            final Vector bookmarkNames = new Vector();
            for (int i = 0; i < this.records.size(); ++i) {
                bookmarkNames.addElement(((Bookmark) this.records.elementAt(i)).name);
            }
            this.names = new String[bookmarkNames.size()];
            bookmarkNames.copyInto(this.names);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            this.showError(ex);
        }
    }

    /**
     * Mode 9 reads bookmarks locally; any other mode builds a URL and parses the fields from
     * getFieldNames. The reply is routed by its keys, and update takes precedence over data.
     */
    public final void run() {
        if (this.pendingMode != 9) {
            final String url = AppContext.buildPageUrl(this.pendingMode, this.viewer);
            Hashtable response = null;
            AppContext.gcAndPause();
            final ResponseParser responseParser = new ResponseParser();
            try {
                response = responseParser.parseKeys(url, getFieldNames(this.pendingMode));
            }
            catch (Exception ex) {
                this.showError(ex);
            }
            // A failed parse leaves response null, and a pause during the fetch discards the
            // result.
            if (response == null || TextEntryCanvas.paused) {
                return;
            }
            // Stored before dispatch because getListKey and handleDataResult read the reply
            // through viewer.stateParams.
            this.viewer.stateParams = response;
            if (this.viewer.stateParams.containsKey("update")) {
                this.handleUpdate(response);
            }
            else if (this.viewer.stateParams.containsKey("data")) {
                this.handleDataResult();
            }
            else {
                this.applyResponse(response);
            }
        }
        else {
            this.loadRecords();
        }
    }

    /**
     * A reply with data opens a record: a mode-4 RecordController takes the reply, and
     * nextRecordId is moved out of the parameters into its field.
     */
    private void handleDataResult() {
        final RecordController recordController = new RecordController((byte)4);
        recordController.setParams(this.viewer.stateParams);
        recordController.viewer = this.viewer;
        recordController.paused = true;
        final Object nextId;
        if ((nextId = recordController.viewer.stateParams.remove("nextRecordId")) != null) {
            // Integer.valueOf throws NumberFormatException unless the value is a decimal integer.
            recordController.nextRecordId = Integer.valueOf(nextId.toString());
        }
        recordController.recordId = (String)recordController.viewer.stateParams.get("recordId");
        recordController.refresh();
    }

    private void handleUpdate(final Hashtable updateData) {
        this.updateData = updateData;
        // The page's own rows come with the offer, so declining it goes on to the page.
        this.applyResponse(updateData);
        // Kind 1 marks the update prompt; with confirmShown set, a later refresh shows a canvas
        // without items instead of the list.
        this.confirmShown = true;
        this.confirmKind = 1;
    }

    /**
     * Rewinds mainPage to the value it had before nextNavToken returned this mode: 13 goes back to
     * 2 and 12 to 1. Other modes leave it unchanged.
     */
    private void resetState() {
        switch (this.pendingMode) {
            case 13: {
                RecordPager.mainPage = 2;
                break;
            }
            case 12: {
                RecordPager.mainPage = 1;
                break;
            }
            case 1: {
                break;
            }
            default: {}
        }
    }

    public final void handleCommand(final int command) {
        switch (command) {
            case 0: {
                this.onAction(MobiBasePage.menuCanvas.selected);
                return;
            }
            case 5: {
                // pageStart above 9 means the page shown is not the first, so back flips one page
                // instead of leaving. Example: 18, after showing rows 9 to 17, goes back to rows 0
                // to 8.
                if (RecordPager.pageStart > 9) {
                    if (TextEntryCanvas.displayedText == null) {
                        this.showLoading(false, true);
                    }
                    this.movedPage = true;
                    --RecordPager.pageIndex;
                    alignPageStart();
                    this.refresh();
                    return;
                }
                // On the first page, back leaves the list: mainPage is rewound and the base class
                // handles the command.
                MobiBasePage.navigating = true;
                this.resetState();
                break;
            }
            case 13: {
                // 13 is the command id addMenuCommands gives the exit entry; it only raises
                // confirm kind 2 and repaints.
                this.confirmShown = true;
                this.confirmKind = 2;
                MobiBasePage.menuCanvas.repaintNow();
                return;
            }
            case 16: {
                // 16 is the delete entry's command id, raising confirm kind 3 the same way.
                this.confirmShown = true;
                this.confirmKind = 3;
                MobiBasePage.menuCanvas.repaintNow();
                return;
            }
        }
        super.handleCommand(command);
    }

    /**
     * The store is closed in finally even if the delete fails, and a RecordStoreException is only
     * printed, so the list reloads either way.
     */
    public final void deleteBookmark(final int row) {
        final int index = row + RecordPager.pageIndex * 9;
        final Bookmark bookmark = (Bookmark) this.records.elementAt(index);
        BookmarkStore bookmarkStore = null;
        try {
            try {
                bookmarkStore = new BookmarkStore();
                bookmarkStore.deleteRecord(bookmark);
            }
            catch (RecordStoreException ex) {
                ex.printStackTrace();
            }
        }
        finally {
            if (bookmarkStore != null) {
                bookmarkStore.close();
            }
        }
        this.confirmShown = false;
        TextEntryCanvas.firstDraw = true;
        this.confirmKind = 0;
        // A remainder of 1 means the page held one row, now gone, so both counters step back.
        // Example: 19 with pageIndex 2 becomes 18 and 1.
        if (RecordPager.pageStart % 9 == 1) {
            --RecordPager.pageStart;
            --RecordPager.pageIndex;
        }
        // Turned into the first row of the page to redraw, as in the constructor: 18 gives 9, and
        // 20 gives 18.
        if (RecordPager.pageStart - 9 <= 0) {
            RecordPager.pageStart = 0;
        }
        else if (RecordPager.pageStart % 9 == 0) {
            RecordPager.pageStart -= 9;
        }
        else {
            RecordPager.pageStart -= RecordPager.pageStart % 9;
        }
        // names must be rebuilt from the store before showList reads it.
        this.loadRecords();
        this.showList();
    }

    /**
     * Only reached with pageStart above 9. pages counts the nines that fit before the remainder
     * drops to 9 or less, and pageStart becomes the first row of the previous page. Example: 27,
     * after showing rows 18 to 26, gives pages 2 and pageStart 9.
     */
    private static void alignPageStart() {
        int pages = 0;
        while (RecordPager.pageStart - pages * 9 > 9) {
            ++pages;
        }
        RecordPager.pageStart = (pages - 1) * 9;
    }

    /**
     * Row counts from the top of the page, and row + pageIndex * 9 indexes the full list.
     */
    public final void onAction(final int row) {
        // A row past the item count is ignored while not searching: the selection resets and the
        // page stays.
        if (row >= MobiBasePage.menuCanvas.getItemCount() && !TextEntryCanvas.awaitingResponse) {
            this.busy = false;
            MobiBasePage.menuCanvas.resetSelection();
            return;
        }
        // Row 9 is the "More..." slot. pageStart already points at the next page, so only
        // pageIndex advances. keyState stays as it is, so the list's paint restarts its animation
        // thread if the slide stopped it.
        if (row == 9 && RecordPager.pageStart < this.names.length) {
            this.movedPage = true;
            ++RecordPager.pageIndex;
            this.refresh();
            return;
        }
        // Saved with the navigation; refresh removes it again when a load is cancelled, as does
        // the short-search check below.
        this.viewer.pageIndexes.addElement(Integer.toString(RecordPager.pageStart));
        int index = row + RecordPager.pageIndex * 9;
        byte mode = 0;
        // Pending text entry makes the choice a name search (mode 8). A results list opens a
        // record (mode 4), and otherwise the list's own mode continues.
        if (TextEntryCanvas.awaitingResponse) {
            mode = 8;
            // The query needs at least two non-blank characters, otherwise the saved pageStart is
            // popped and an error shown.
            if (MobiBasePage.menuCanvas.getInputText().trim().length() < 2) {
                MobiBasePage.menuCanvas.errorMessage = LocaleStrings.get("min_search");
                this.viewer.pageIndexes.removeElementAt(this.viewer.pageIndexes.size() - 1);
                this.busy = false;
                MobiBasePage.menuCanvas.repaintNow();
                return;
            }
        }
        else if (this.pendingMode == 8) {
            mode = 4;
            this.viewer.stateParams.put("next", "record.mobi");
        }
        else {
            mode = this.pendingMode;
        }
        this.pushHistory();
        // The marker pushed here is what refresh removes from backStack if the load is cancelled.
        if (RecordController.history != null && RecordController.history.size() != 0) {
            this.viewer.backStack.addElement("searchDataResults.mobi");
        }
        // A fresh map, so only the keys put below and next reach the request.
        final Hashtable stateParams = new Hashtable();
        switch (mode) {
            case 2: {
                String idKey;
                if (this.useRecordId) {
                    idKey = "recordId";
                }
                else {
                    idKey = "subjectId";
                }
                stateParams.put(idKey, this.ids[index]);
                break;
            }
            case 5: {
                String idKey;
                // When the viewer's next equals pageFiles[5], the chosen id is a sub-category id.
                // Parent ids already known are copied on so the request keeps the path.
                if (this.viewer.stateParams.get("next").equals(MobiBasePage.pageFiles[5])) {
                    idKey = "subCategoryId";
                }
                else {
                    idKey = "nameId";
                }
                stateParams.put(idKey, this.ids[index]);
                if (this.viewer.stateParams.containsKey("subjectId")) {
                    stateParams.put("subjectId", this.viewer.stateParams.get("subjectId"));
                }
                if (this.viewer.stateParams.containsKey("categoryId")) {
                    stateParams.put("categoryId", this.viewer.stateParams.get("categoryId"));
                }
                if (this.viewer.stateParams.containsKey("subCategoryId")) {
                    stateParams.put("subCategoryId", this.viewer.stateParams.get("subCategoryId"));
                    break;
                }
                break;
            }
            case 3: {
                String idKey;
                if (this.useNameId) {
                    idKey = "nameId";
                }
                else {
                    idKey = "categoryId";
                }
                stateParams.put(idKey, this.ids[index]);
                if (this.viewer.stateParams.containsKey("subjectId")) {
                    stateParams.put("subjectId", this.viewer.stateParams.get("subjectId"));
                }
                if (this.viewer.stateParams.containsKey("categoryId")) {
                    stateParams.put("categoryId", this.viewer.stateParams.get("categoryId"));
                    break;
                }
                break;
            }
            // On the main pages the next-list row sits at index names.length and has no id, since
            // ids[index] would run past the array, so it sends no itemId.
            case 1:
            case 12:
            case 13: {
                if (this.hasNextList && index == this.names.length) {
                    break;
                }
                stateParams.put("itemId", this.ids[index]);
                stateParams.put("mainPage", Integer.toString(RecordPager.mainPage));
                break;
            }
            case 8: {
                // Setting the viewer's next here makes the page-type lookup below use the results
                // page.
                stateParams.put("search", MobiBasePage.menuCanvas.getInputText());
                stateParams.put("searchType", "name");
                this.viewer.stateParams.put("next", "searchDataResults.mobi");
                break;
            }
            case 4: {
                stateParams.put("recordId", this.ids[index]);
                break;
            }
            case 9: {
                // Bookmarks keep their record id in records, not in ids.
                stateParams.put("recordId", ((Bookmark)this.records.elementAt(index)).recordId);
                this.viewer.stateParams.put("next", "record.mobi");
                break;
            }
        }
        // The next-list row goes to the following main-page mode and advances mainPage through
        // nextNavToken; any other row maps the viewer's next page name to its type.
        if (this.hasNextList && index == this.names.length) {
            stateParams.put("next", nextNavToken());
        }
        else {
            stateParams.put("next", MobiBasePage.pageTypeFor((String)this.viewer.stateParams.get("next")));
        }
        // Replaced before the thread starts, so the thread sees only the new map.
        this.viewer.stateParams = stateParams;
        new Thread(this.viewer).start();
    }

    /**
     * Advances mainPage 1 → 2 → 3 and returns the mode that follows. From step 3 it goes back to
     * main page 1.
     */
    private static String nextNavToken() {
        switch (RecordPager.mainPage) {
            case 1: {
                RecordPager.mainPage = 2;
                return "12";
            }
            case 2: {
                RecordPager.mainPage = 3;
                return "13";
            }
            default: {
                RecordPager.mainPage = 1;
                return "1";
            }
        }
    }

    public final void refresh() {
        // Because of the && chain, runWithTimeout is skipped while paused or movedPage is set. A
        // false result with no displayed text rewinds mainPage and shows error 13.
        if (!this.paused && !this.movedPage && !MobiBasePage.runWithTimeout(this) && TextEntryCanvas.displayedText == null) {
            this.resetState();
            this.showError(new ErrorCodeException(13));
        }
        this.movedPage = false;
        // After an error, refresh only makes sure a canvas exists; the list is not drawn.
        if (this.errorShown) {
            if (MobiBasePage.menuCanvas == null) {
                MobiBasePage.menuCanvas = new MenuCanvas(null, this);
                this.viewer.display.setCurrent(MobiBasePage.menuCanvas);
            }
            return;
        }
        else if (TextEntryCanvas.paused) {
            TextEntryCanvas.scrolling = false;
            TextEntryCanvas.transitioning = false;
            this.resetState();
            if (this.viewer.backStack.lastElement() == "searchDataResults.mobi") {
                this.viewer.backStack.removeElementAt(this.viewer.backStack.size() - 1);
            }
            this.viewer.stateParams = (Hashtable)this.viewer.backStack.lastElement();
            this.viewer.backStack.removeElementAt(this.viewer.backStack.size() - 1);
            this.viewer.pageTypes.removeElementAt(this.viewer.pageTypes.size() - 1);
            this.viewer.pageIndexes.removeElementAt(this.viewer.pageIndexes.size() - 1);
            TextEntryCanvas.paused = false;
            return;
        }
        // A search with no names shows the not-found message instead of an empty list.
        if (this.pendingMode == 8 && (this.names == null || this.names.length == 0)) {
            TextEntryCanvas.awaitingResponse = true;
            this.viewer.navigate(LocaleStrings.get("no_search_items_found"));
            return;
        }
        if (this.confirmShown) {
            MobiBasePage.menuCanvas = new MenuCanvas(null, this);
            this.viewer.display.setCurrent(MobiBasePage.menuCanvas);
            return;
        }
        if (this.names == null) {
            return;
        }
        this.showList();
    }

    /**
     * Both arrays are sized from ids, so the names list must not be longer or copyInto throws; a
     * shorter one leaves trailing nulls.
     */
    public final void applyResponse(final Hashtable response) {
        if (this.viewer == null) {
            // A pager made without a viewer takes it from the reply's midp entry.
            this.viewer = (MobiViewer)response.get("midp");
        }
        if (response.get("nextList") != null && response.get("nextList").equals("true")) {
            this.hasNextList = true;
        }
        // Without ids, the previous arrays are kept.
        if (null == response.get("ids")) {
            return;
        }
        final Vector idList = (Vector)response.get("ids");
        Vector nameList = (Vector)response.get(this.getListKey(this.pendingMode));
        // A subjects reply without subjects lists names, whose rows open records.
        if (this.pendingMode == 2 && nameList == null) {
            this.useRecordId = true;
            nameList = (Vector)response.get("names");
        }
        final int size = idList.size();
        idList.copyInto(this.ids = new String[size]);
        nameList.copyInto(this.names = new String[size]);
    }

    /**
     * Fills at most ten slots: nine names from pageStart, then "More..." when rows remain, or on
     * the last page the localized "next" entry when hasNextList is set. Example: 20 names,
     * pageStart 18, no next list gives 2 slots.
     */
    public final void showList() {
        // Both command vectors are rebuilt on every draw.
        this.commandIds.removeAllElements();
        this.commandLabels.removeAllElements();
        TextEntryCanvas.awaitingResponse = false;
        // Nine entries per page; a tenth slot holds "More..." or the next-list entry
        final int count = (this.names.length > 9 + RecordPager.pageStart) ? 10 : (this.names.length - RecordPager.pageStart + (this.hasNextList ? 1 : 0));
        // Example: 20 names from 0 give 10 slots, nine names plus More...; 18 names from 9 with a
        // next list give nine names plus next in slot 9.
        final String[] rows = new String[(count == -1) ? 0 : count];
        int row = 0;
        int next = RecordPager.pageStart;
        for (int i = next; i < this.names.length && i < 9 + RecordPager.pageStart; ++i, ++row) {
            rows[row] = this.names[next];
            next++;
        }
        // pageStart now points just past the last row shown, which the More... check, the back
        // command and the constructor rely on.
        RecordPager.pageStart = next;
        if (RecordPager.pageStart < this.names.length) {
            // rows has 10 slots here: names remain only when a full nine were copied and the count
            // exceeded 9 + the old pageStart.
            rows[9] = "More...";
        }
        else if (this.hasNextList) {
            rows[rows.length - 1] = LocaleStrings.get("next");
        }
        this.addMenuCommands();
        if (MobiBasePage.menuCanvas == null) {
            MobiBasePage.menuCanvas = new MenuCanvas(rows, this);
        }
        else {
            // Arriving by back navigation or with text on screen adjusts the static icon counter
            // for modes 12 and 1.
            if (MobiBasePage.navigating || TextEntryCanvas.displayedText != null) {
                switch (this.pendingMode) {
                    case 12: {
                        MenuCanvas.iconCount -= rows.length;
                        break;
                    }
                    case 1: {
                        MenuCanvas.iconCount = 0;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                MobiBasePage.navigating = false;
            }
            MobiBasePage.menuCanvas.items = rows;
            MobiBasePage.menuCanvas.open(this);
            if (TextEntryCanvas.pressState == 1) {
                MobiBasePage.menuCanvas.showPrompt();
                TextEntryCanvas.pressState = 0;
            }
        }
        this.viewer.display.setCurrent(MobiBasePage.menuCanvas);
    }

    /**
     * Label and id pairs are appended in step, so elementAt(i) of commandLabels goes with that of
     * commandIds. Ids are decimal strings, and search is added for every mode except 1. An empty
     * bookmark list gets no commands.
     */
    private void addMenuCommands() {
        switch (this.pendingMode) {
            case 1:
            case 12:
            case 13: {
                this.commandLabels.addElement(MobiBasePage.bookmarksLabel);
                this.commandIds.addElement(Integer.toString(25));
                this.commandLabels.addElement(MobiBasePage.aboutLabel);
                this.commandIds.addElement(Integer.toString(4));
                this.commandLabels.addElement(MobiBasePage.helpLabel);
                this.commandIds.addElement(Integer.toString(3));
                this.commandLabels.addElement(MobiBasePage.exitLabel);
                this.commandIds.addElement(Integer.toString(13));
                if (this.pendingMode != 1) {
                    this.addSearchCommand();
                    return;
                }
                break;
            }
            case 9: {
                if (this.names == null || this.names.length == 0) {
                    break;
                }
                this.commandLabels.addElement(MobiBasePage.deleteLabel);
                this.commandIds.addElement(Integer.toString(16));
                this.commandLabels.addElement(MobiBasePage.exitLabel);
                this.commandIds.addElement(Integer.toString(13));
                this.addSearchCommand();
                break;
            }
            case 2:
            case 3:
            case 5:
            case 8: {
                this.commandLabels.addElement(MobiBasePage.exitLabel);
                this.commandIds.addElement(Integer.toString(13));
                this.addSearchCommand();
                this.commandLabels.addElement(MobiBasePage.homeTitleLabel);
                this.commandIds.addElement(Integer.toString(10));
            }
            default: {}
        }
    }

    public final String getCurrentPage() {
        return "";
    }

    public final byte getPageType() {
        return this.pendingMode;
    }

    /**
     * Modes without a case, such as 4, give null. Mode 9 never reaches here, since run reads
     * bookmarks instead.
     */
    private static String[] getFieldNames(final byte mode) {
        String[] fields = null;
        switch (mode) {
            case 1:
            case 12:
            case 13: {
                fields = new String[] { "page", "customCategoryId", "customCategoryName", "ids", "icons" };
                break;
            }
            case 2: {
                fields = new String[] { "subjects", "ids", "footnote", "names" };
                break;
            }
            case 3: {
                fields = new String[] { "categories", "ids", "names", "footnote" };
                break;
            }
            case 5: {
                fields = new String[] { "subs", "ids", "names", "footnote" };
                break;
            }
            case 8: {
                fields = new String[] { "ids", "names" };
                break;
            }
        }
        return fields;
    }

    /**
     * In modes 3 and 5 a names entry in the reply, already in viewer.stateParams, takes
     * precedence. Mode 3 also records the choice in useNameId, which onAction reads.
     */
    private String getListKey(final byte mode) {
        String key = null;
        switch (mode) {
            case 1:
            case 12:
            case 13: {
                key = "page";
                break;
            }
            case 2: {
                key = "subjects";
                break;
            }
            case 3: {
                if (this.viewer.stateParams.containsKey("names")) {
                    key = "names";
                }
                else {
                    key = "categories";
                }
                this.useNameId = this.viewer.stateParams.containsKey("names");
                break;
            }
            case 5: {
                if (this.viewer.stateParams.containsKey("names")) {
                    key = "names";
                }
                else {
                    key = "subs";
                }
                break;
            }
            case 8: {
                key = "names";
                break;
            }
        }
        return key;
    }

    /**
     * records is replaced only if readAll succeeds, and the store closes either way.
     */
    private void loadRecordsFromStore() throws RecordStoreException {
        final BookmarkStore bookmarkStore = new BookmarkStore();
        try {
            this.records = bookmarkStore.readAll();
        } finally {
            bookmarkStore.close();
        }
    }

    public final String[] getMenuItems() {
        return this.names;
    }

    public final boolean isConfirmShown() {
        return this.confirmShown;
    }

    public final String getUpdateUrl() {
        // updateData stays null until handleUpdate runs, and this then throws
        // NullPointerException.
        return (String)this.updateData.get("updateurl");
    }

    public final void dismissConfirm() {
        this.confirmShown = false;
        TextEntryCanvas.firstDraw = true;
        // paused makes the next refresh redraw without fetching again.
        this.paused = true;
        this.confirmKind = 0;
        MobiBasePage.menuCanvas.redraw = true;
        MobiBasePage.menuCanvas.requestRedraw();
        MobiBasePage.menuCanvas.repaintNow();
    }

    public final void showLoading(final boolean animating, final boolean paused) {
        MobiBasePage.menuCanvas.setAnimating(animating, paused);
    }

    /**
     * Drops the menuCanvas so that refresh builds a new one.
     */
    public final void reset() {
        // Set on the old canvas before it is dropped, so menuCanvas must not be null on entry.
        MobiBasePage.menuCanvas.redraw = true;
        this.confirmShown = false;
        TextEntryCanvas.firstDraw = true;
        this.paused = true;
        this.confirmKind = 0;
        MobiBasePage.menuCanvas = null;
        this.refresh();
    }

    public static void resetMainPageMode() {
        RecordPager.mainPage = 1;
    }

    public final Integer getNextRecordId() {
        return null;
    }

    static {
        // The constructor overwrites pageStart and pageIndex; mainPage changes only through
        // navigation.
        RecordPager.pageStart = 0;
        RecordPager.pageIndex = 0;
        RecordPager.mainPage = 1;
    }
}
