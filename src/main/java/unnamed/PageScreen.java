/*
 * Lays out a marked-up text page with embedded images into an off-screen image one screenful at a
 * time. It lets the keypad move a cursor over links, footnotes and image rows, change pages with a
 * squeeze animation, and pan through full-size images. The constructor and reload both run
 * initPage, which splits the loader's comma lists into parallel vectors, sorts them, passes them
 * with the text to LineBreaker, turns the per-line codes into lineSegments and draws the first
 * page with drawPage. keyPressed changes the shared cursor and page fields and repaints, and paint
 * reads the same fields to choose what to draw. Several threads run this object, and run picks its
 * loop from state fields set just before each thread starts.
 */
package unnamed;

import java.util.NoSuchElementException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every thread this class starts runs this same object. run therefore chooses its work from
 * frameIndex, selectorPhase, animState, scrollingUp, scrollingDown, actionCode and keyState, which
 * keyPressed and paint also read and change.
 */
public final class PageScreen extends TextEntryCanvas implements Runnable {
    /**
     * Page text. parseIndents prefixes it with two spaces when the first image position is "1".
     */
    public String title = null;
    /**
     * Index into recordImages and listener.imageUrls of the image row under the cursor, or -1 when
     * there is none. drawSelection clamps it to 0..imageUrls.length-1 before use, and
     * computeSelection resets it to the last image at or before the page end.
     */
    public byte highlightIndex = -1;
    /**
     * Running image counter for drawPage. It starts one below the index of the page's first image
     * and is raised on each "-1" row, so it indexes scaledItemImages for the row being drawn.
     */
    public byte selectedRow = -1;
    /**
     * Index of the link or footnote reached by the cursor, or -1 when there is none. scrollDown
     * raises it up to linkTargets.size() - 1 while stepping, and pushes it to size() once the end
     * of the text is passed.
     */
    public short selectedLinkIndex = -1;
    public String subtitle = null;
    public MarkupLoader listener = null;
    public RecordController pageContext = null;
    /**
     * One string per laid-out line. "-1" marks a line that holds an image instead of text.
     */
    public String[] lines = null;
    /**
     * Parallel to lines: each entry lists that line's "type|offset" codes in order. It is null
     * when the line has no codes or is an image row.
     */
    public String[][] lineSegments = null;
    public short lineCount = 0;
    public byte leftMargin = 5;
    /**
     * Y at which the next line or highlight is drawn. drawPage uses coordinates inside pageImage,
     * starting at 4, while the selection code uses screen coordinates.
     */
    public short drawY = 0;
    public int topLine = 0;
    /**
     * Number of lines on the current page. drawPage resets it to defaultVisibleLines and lowers it
     * for each image row, so a page holding images covers fewer lines.
     */
    public byte visibleLineCount = 0;
    /**
     * Line index just past the current page. scrollDown compares it with lineCount to see whether
     * a later page exists, and scrollUp compares it with visibleLineCount to see whether an
     * earlier one does.
     */
    public short scrollTarget = 0;
    /**
     * Set by scrollUp while the earlier page slides in. run clears it once drawSlideOut has
     * brought subState down to -1.
     */
    public boolean scrollingDown = false;
    /**
     * Set by scrollDown and jumpToPage while the later page slides in. run clears it once
     * drawSlideIn has brought subState up to 7.
     */
    public boolean scrollingUp = false;
    /**
     * Off-screen image of the page body, sized to the screen minus the header, top bar and item
     * strip. paint copies it below the bars.
     */
    public Image pageImage = null;
    /**
     * What the cursor is on: 0 is nothing, 1 an image row, 4 a link and 5 a footnote. The last two
     * equal the segment type codes that select them.
     */
    public byte cursorMode = 0;
    /**
     * True once drawSelection has drawn the cursor. A select key reaches handleSelect only while
     * it is true.
     */
    public boolean cursorDrawn = false;
    /**
     * Set by refresh so that the next paint draws the current selection again over a freshly drawn
     * page, after which paint clears it. While it is set, drawLabel picks white for underlined
     * fonts and drawEnlargedLabel draws highlights.
     */
    public boolean redrawRequested = false;
    /**
     * While true, paint calls drawSlideOut, which counts subState down to -1 for a backward page
     * change.
     */
    public boolean slidingIn = false;
    /**
     * While true, paint calls drawSlideIn, which counts subState up to 7 for a forward page
     * change.
     */
    public boolean slidingOut = false;
    /**
     * Index into MarkupLoader.scrollTags of the focused footnote. The link searches move it by one
     * within 0..scrollTags.size()-1, and findLastSelectableRow maps it back to a line.
     */
    public short focusIndex = -1;
    private int indentWidth = 0;
    /**
     * Created by initPage when keyState is 0 and started once, by drawOverlays, on the first paint
     * that reaches it. Its run loop then repaints every 10 ms while keyState is 1.
     */
    private Thread repaintThread = null;
    private Thread animThread = null;
    /**
     * Set to 1 by startScrollThread. The page-slide loops in run continue only while it is 1.
     */
    private byte animState = 0;
    /**
     * lineTexts, lineValues and lineTypes are parallel: position, value and type code of each
     * bold, italic, link or footnote mark. sortLines keeps them in step, and parseLines hands them
     * to LineBreaker and then drops them.
     */
    private Vector lineTexts = new Vector();
    private Vector lineValues = new Vector();
    private Vector lineTypes = new Vector();
    /**
     * Link positions and values alone, sorted together by sortActions.
     */
    private Vector actionLabels = new Vector();
    private Vector actionValues = new Vector();
    /**
     * Line positions, as strings, at which parseLines inserts an image row.
     */
    private Vector indentFlags = new Vector();
    /**
     * 1 after a backward move key and 2 after a forward one. drawPage and drawSelection use it to
     * decide which way the image and link counters move.
     */
    private byte scrollDirection = 0;
    /**
     * 1 from initPage until the first full paint of the page body. keyPressed ignores every key
     * while it is 1.
     */
    private byte inputLocked = 0;
    /**
     * Set by computeSelection so that drawSelection keeps highlightIndex on the next backward step
     * instead of lowering it a second time. drawSelection clears it.
     */
    private byte justMovedUp = 0;
    /**
     * Set by computeLinkSelection so that the next backward step in scrollUp keeps
     * selectedLinkIndex. scrollUp clears it.
     */
    private byte justMovedDown = 0;
    /**
     * Set when a highlighted link runs past the end of its line onto following lines.
     * drawEnlargedLabel uses it to learn that the previous highlight covered more than one line.
     */
    private boolean wrapPending = false;
    /**
     * Line and segment of the cursor, -1 when no cursor is placed. The link searches resume from
     * here.
     */
    private short cursorLine = -1;
    private short cursorSegment = -1;
    private boolean inLinkMode = false;
    /**
     * Screen y of the cursor line, computed by setCursorY.
     */
    private short cursorY = 0;
    private int cursorRow = 0;
    /**
     * Y of the last highlight drawn by drawEnlargedLabel, or 0 when there is none. A non-zero
     * value makes the next highlight first copy pageImage back to erase the old one.
     */
    private short savedY = 0;
    private int wrapRow = 0;
    /**
     * Set after a selection or an enlarged image is drawn, so that later paints keep it instead of
     * redrawing the plain page. keyPressed and showNotify clear it.
     */
    private boolean suppressPaint = false;
    /**
     * Full-size images from the loader, indexed like listener.imageUrls.
     */
    private Image[] recordImages = null;
    /**
     * Copies of recordImages scaled to the row width and rowSpan lines high. These are the images
     * drawn inline in the page.
     */
    private Image[] scaledItemImages = null;
    /**
     * Height of an inline image, counted in text lines.
     */
    public byte rowSpan = 4;
    /**
     * Lines per page when the page holds no image.
     */
    public byte defaultVisibleLines = 0;
    /**
     * When false, the next paint first clears the whole screen and redraws the top bar, then sets
     * it to true.
     */
    public boolean fullRepaint = false;
    public Image backIcon = null;
    /**
     * Copy of the page with the full-size selected image drawn at the cursor position, taller than
     * the page. paint shows it shifted up by enlargeOffset.
     */
    public Image enlargedImage = null;
    public boolean enlargeRequested = false;
    /**
     * Number of pixels by which the enlarged image is panned up. advanceEnlarge changes it by at
     * most 20 per key.
     */
    public int enlargeOffset = 0;
    private byte linkFlag = 0;
    /**
     * Set by jumpToPage when the target is already on screen, so that the next paint restarts
     * drawY at the top of the page body.
     */
    private boolean resetScroll = false;
    /**
     * Copy of the outgoing page, taken before drawPage overwrites pageImage. drawSlideIn squeezes
     * it during a forward page change.
     */
    public Image scrollSnapshot = null;
    private Image upArrowIcon = null;
    private Image downArrowIcon = null;
    /**
     * Set by drawLabel when it draws an inline image. paint then draws scroll arrows for that
     * image.
     */
    public boolean imageDrawn = false;
    /**
     * Set when an inline image runs past the bottom of the page during a forward draw. It makes
     * drawScrollArrows show the down arrow.
     */
    public boolean overflowFlag = false;

    /**
     * Zeroes the keyState of the menu canvas held in MobiBasePage and drops that reference, frees
     * memory, then lays out the page.
     */
    public PageScreen(String text, MarkupLoader loader, RecordController context, String subtitleText, String[] preLines) {
        if (MobiBasePage.menuCanvas != null) {
            MobiBasePage.menuCanvas.keyState = 0;
            MobiBasePage.menuCanvas = null;
        }
        AppContext.gcAndPause();
        initPage(text, loader, context, subtitleText, preLines);
    }

    /**
     * Lays out a new page on this same canvas after returning every layout, cursor, selector and
     * input field to its starting value. keyState is left as it is, so initPage creates a new
     * repaint thread only if keyState is already 0.
     */
    public final void reload(String text, MarkupLoader loader, RecordController context, String subtitleText, String[] preLines) {
        if (MobiBasePage.menuCanvas != null) {
            MobiBasePage.menuCanvas.navigator = null;
            MobiBasePage.menuCanvas.itemStripImage = null;
            MobiBasePage.menuCanvas.selectorImage = null;
        }
        itemStripImage = null;
        selectorImage = null;
        selectorStartX = 0;
        itemTotal = 5;
        selectedItem = -1;
        selectorPhase = 0;
        phaseStep = 0;
        selectorX = 0;
        selectorPrevX = 0;
        dpadDirection = 0;
        inputMode = 0;
        textIndex = -1;
        enabled = true;
        dismissed = false;
        menuOpen = false;
        scrollingText = false;
        scrollPos = 0;
        title = null;
        highlightIndex = -1;
        selectedRow = -1;
        selectedLinkIndex = -1;
        subtitle = null;
        listener = null;
        pageContext = null;
        imageDrawn = false;
        overflowFlag = false;
        lines = null;
        lineSegments = (String[][]) null;
        lineCount = 0;
        leftMargin = 5;
        drawY = 0;
        topLine = 0;
        visibleLineCount = 0;
        scrollTarget = 0;
        scrollingDown = false;
        scrollingUp = false;
        pageImage = null;
        AppContext.gcAndPause();
        cursorMode = 0;
        cursorDrawn = false;
        redrawRequested = false;
        slidingIn = false;
        slidingOut = false;
        focusIndex = -1;
        scrollDirection = 0;
        inputLocked = 0;
        justMovedUp = 0;
        justMovedDown = 0;
        wrapPending = false;
        cursorLine = -1;
        cursorSegment = -1;
        inLinkMode = false;
        cursorY = 0;
        cursorRow = 0;
        savedY = 0;
        wrapRow = 0;
        suppressPaint = false;
        defaultVisibleLines = 0;
        fullRepaint = false;
        backIcon = null;
        hasOptions = false;
        // enlargeOffset and enlargedImage are kept while displayedText is set. paint turns that
        // text into errorMessage and shows it as a dialog.
        if (displayedText == null) {
            enlargeOffset = 0;
            enlargedImage = null;
        }
        textX = 10;
        inputBuffer.delete(0, inputBuffer.length());
        AppContext.gcAndPause();
        initPage(text, loader, context, subtitleText, preLines);
        // With actionCode 0, paint takes the normal page branch instead of drawAnimationFrame.
        actionCode = 0;
        repaintNow();
    }

    /**
     * Shared by the constructor and reload. It reads the loader's markup lists and images, works
     * out how many lines fit, and lays out the text or takes preLines and context.rows as they
     * are. It then draws the first page into pageImage and prepares the subtitle, the animation
     * and the repaint thread.
     */
    private void initPage(String text, MarkupLoader loader, RecordController context, String subtitleText, String[] preLines) {
        // Small screens get no slide or zoom animation.
        if (smallScreen) {
            transitioning = false;
            scrolling = false;
            inputOpen = false;
        }
        if (MobiBasePage.menuCanvas != null) {
            MobiBasePage.menuCanvas.keyState = 0;
        }
        // New vectors are needed because parseLines sets the old ones to null.
        lineTexts = new Vector();
        lineValues = new Vector();
        lineTypes = new Vector();
        actionLabels = new Vector();
        actionValues = new Vector();
        indentFlags = new Vector();
        RecordController.loadingNewRecord = false;
        this.title = text;
        this.listener = loader;
        this.pageContext = context;
        this.subtitle = subtitleText;
        this.recordImages = loader.images;
        canvasWidth = (short) getWidth();
        SplashCanvas.canvasHeight = (short) getHeight();
        // Blank text with no preLines leaves the page empty: nothing is measured, drawn or
        // started.
        if (text == null || text.trim().length() != 0 || preLines != null) {
            this.lineHeight = (byte) smallUnderlinedFont.getHeight();
            this.backIcon = ImageLoader.loadImage(7);
            this.upArrowIcon = ImageLoader.loadImage(38);
            this.downArrowIcon = ImageLoader.loadImage(9);
            buildItemStrip(context);
            this.itemStripHeight = this.itemStripImage != null ?
                    (byte) this.itemStripImage.getHeight() : (byte) AppContext.genreIcons[AppContext.modeList].getHeight();
            // Example: canvasHeight 320, header 30, top bar 20, item strip 40 and 4 px of margin
            // leave 226 px, which at 15 px per line gives 15 lines.
            this.visibleLineCount =
                    (byte) ((SplashCanvas.canvasHeight - (headerImage.getHeight() + topBarImage.getHeight() + this.itemStripHeight + 4)) / this.lineHeight);
            // The first page ends after visibleLineCount lines until drawPage shrinks it for
            // images.
            this.scrollTarget = visibleLineCount;
            this.defaultVisibleLines = this.visibleLineCount;
            // Order matters. parseIndents fills indentFlags, where parseLines inserts image rows,
            // and the mark lists must be sorted by position before LineBreaker reads them.
            if (preLines == null) {
                parseIndents(loader.imageStart);
                addLines(loader.boldStart.trim(), loader.boldEnd.trim(), 'B');
                addLines(loader.italicStart.trim(), loader.italicEnd.trim(), 'I');
                addLines(loader.linkStart.trim(), loader.linkEnd.trim(), 'A');
                addLines(loader.footnoteStart.trim(), loader.footnoteEnd.trim(), 'F');
                sortLines();
                sortActions();
                // NoSuchElementException and IndexOutOfBoundsException from parsing are only
                // logged. Any other Throwable stores the out-of-memory message in
                // viewer.stateParams and abandons the rest of initPage.
                try {
                    if (text.trim().length() != 0) {
                        parseLines(text);
                    }
                } catch (NoSuchElementException err) {
                    err.printStackTrace();
                } catch (IndexOutOfBoundsException err) {
                    err.printStackTrace();
                } catch (Throwable err) {
                    err.printStackTrace();
                    context.viewer.stateParams.put("errorMessage", LocaleStrings.get("outofmemory"));
                    return;
                }
                // A logged parse error leaves no lines: the page is laid out without text.
                if (this.lines == null) {
                    this.lines = new String[0];
                }
                this.lineCount = (short) this.lines.length;
                buildImages();
                // Stored on the context so that a later load can pass them back as preLines and
                // context.rows and skip parsing.
                context.items = this.lines;
                context.rows = this.lineSegments;
            } else {
                // buildImages needs only recordImages and lineHeight, so it can run before lines are
                // assigned.
                buildImages();
                this.lines = preLines;
                this.lineSegments = context.rows;
                this.lineCount = (short) this.lines.length;
            }
            // The first page counts as reached by a forward move.
            this.scrollDirection = 2;
            if (this.menuBarImage == null) {
                // menuBarImage is created only once, with the same size as the header.
                this.menuBarImage = Image.createImage(canvasWidth, this.headerImage.getHeight());
            }
            this.pageImage =
                    Image.createImage(canvasWidth, SplashCanvas.canvasHeight - (this.headerImage.getHeight() + topBarImage.getHeight() + this.itemStripHeight));
            drawPage();
            renderText(subtitleText);
            // Zoom-in start: ten shrinking copies of the page are built and a thread is started.
            // Because frameIndex is 0, that thread runs the frame loop in run.
            if (inputOpen) {
                inputOpen = false;
                transitioning = false;
                scrolling = false;
                this.frameIndex = 0;
                buildSlides();
                this.actionCode = 0;
                new Thread(this).start();
            }
            // bgImage is used only by slide transitions, so it is released when none is running.
            if (!transitioning && !scrolling) {
                bgImage = null;
                AppContext.gcAndPause();
            }
            // The subtitle starts three "W" widths in, and it scrolls when it is wider than the
            // canvas less six "W" widths.
            scrollPos = (short) (boldFont.stringWidth("W") * 3);
            if (boldFont.stringWidth(subtitleText) > canvasWidth - boldFont.stringWidth("W") * 6) {
                this.scrollingText = true;
            }
            // The thread is only created here. drawOverlays starts it on the first paint, with
            // isSelecting marking that it is still pending.
            if (this.keyState == 0) {
                repaintThread = new Thread(this);
                this.keyState = 1;
                this.isSelecting = true;
            }
            // cacheValid is set only when the text needs more than one page.
            if (this.lineCount > visibleLineCount) {
                this.cacheValid = true;
            }
            highlightIndex = -1;
            // Keys stay locked until paint has drawn the page body once.
            this.inputLocked = 1;
            actionPending = false;
            resetDrawY();
        }
    }

    /**
     * Scales each full-size image to the row width less 15 and to rowSpan lines high. For example,
     * width 240, lineHeight 15 and rowSpan 4 give 225 by 60. Without recordImages,
     * scaledItemImages is left as it was.
     */
    private void buildImages() {
        if (this.recordImages != null) {
            this.scaledItemImages = new Image[this.recordImages.length];
            for (int idx = 0; idx < this.recordImages.length; idx++) {
                this.scaledItemImages[idx] =
                        this.scaleImage(this.recordImages[idx], this.getWidth() - 15, this.lineHeight * this.rowSpan);
            }
        }
    }

    /**
     * Splits the comma list of image positions into indentFlags, but only while the loader is
     * loading images and the list is not empty. For example, "1,7" becomes "1" and "7". A first
     * entry of "1" indents the title by two spaces.
     */
    private void parseIndents(String indents) {
        if (this.listener.loadingImages && !indents.equals("")) {
            while (true) {
                // Each pass takes the text before the next comma. After the last comma the
                // remainder is taken whole, and an empty remainder ends the loop.
                if (indents.indexOf(",") != -1) {
                    int comma = indents.indexOf(",");
                    this.indentFlags.addElement(indents.substring(0, comma));
                    indents = indents.substring(comma + 1);
                    continue;
                }
                if (indents.equals("")) {
                    break;
                }
                this.indentFlags.addElement(indents);
                indents = "";
            }
            if ((this.indentFlags.elementAt(0)).equals("1")) {
                this.title = new StringBuffer().append("  ").append(this.title).toString();
                this.indentWidth += 2;
            }
            return;
        }
    }

    /**
     * Splits ids and values, comma lists read in step, into lineTexts and lineValues, and records
     * a type code for each pair: 3 bold, 2 italic, 4 link, 5 footnote. These are the codes fontFor
     * turns into fonts. Links are also copied to actionLabels and actionValues. Example with ids
     * "3,9", values "a,b" and kind 'A': the first pass takes "3" and "a", the second takes "9" and
     * "b" whole and empties both, and the third returns.
     */
    private void addLines(String ids, String values, char kind) {
        if (!ids.equals("")) {
            while (true) {
                if (ids.indexOf(",") != -1) {
                    int comma = ids.indexOf(",");
                    this.lineTexts.addElement(ids.substring(0, comma));
                    if (kind == 'A') {
                        this.actionLabels.addElement(ids.substring(0, comma));
                    }
                    ids = ids.substring(comma + 1);
                    // values must hold a comma wherever ids still does. Otherwise indexOf gives -1
                    // and substring throws StringIndexOutOfBoundsException, which leaves initPage.
                    int valueComma = values.indexOf(",");
                    String value = values.substring(0, valueComma);
                    this.lineValues.addElement(value);
                    if (kind == 'A') {
                        this.actionValues.addElement(value);
                    }
                    values = values.substring(valueComma + 1);
                } else {
                    if (ids.equals("")) {
                        return;
                    }
                    this.lineTexts.addElement(ids);
                    if (kind == 'A') {
                        this.actionLabels.addElement(ids);
                    }
                    this.lineValues.addElement(String.valueOf(values));
                    if (kind == 'A') {
                        this.actionValues.addElement(values);
                    }
                    ids = "";
                    values = "";
                }
                // A type is appended after every pair, so the three vectors stay the same length.
                if (kind == 'B') {
                    this.lineTypes.addElement(Integer.toString(3));
                    continue;
                }
                if (kind == 'I') {
                    this.lineTypes.addElement(Integer.toString(2));
                    continue;
                }
                if (kind == 'A') {
                    this.lineTypes.addElement(Integer.toString(4));
                    continue;
                }
                if (kind == 'F') {
                    this.lineTypes.addElement(Integer.toString(5));
                }
            }
        }
    }

    /**
     * Sorts lineTexts by numeric value, ascending, comparing each element with every later one. It
     * swaps lineValues and lineTypes at the same positions, so each mark keeps its value and type.
     * Example: positions "12" then "3" become "3" then "12". Only Error is caught, so a
     * NumberFormatException from a non-numeric position leaves the method.
     */
    private void sortLines() {
        try {
            for (int idx = 0; idx < this.lineTexts.size(); idx++) {
                for (int other = idx + 1; other < this.lineTexts.size(); other++) {
                    Object first = this.lineTexts.elementAt(idx);
                    Object second = this.lineTexts.elementAt(other);
                    if (Integer.parseInt(first.toString()) > Integer.parseInt(second.toString())) {
                        Object temp = this.lineTexts.elementAt(other);
                        this.lineTexts.setElementAt(this.lineTexts.elementAt(idx), other);
                        this.lineTexts.setElementAt(temp, idx);
                        Object tempValue = this.lineValues.elementAt(other);
                        this.lineValues.setElementAt(this.lineValues.elementAt(idx), other);
                        this.lineValues.setElementAt(tempValue, idx);
                        Object tempType = this.lineTypes.elementAt(other);
                        this.lineTypes.setElementAt(this.lineTypes.elementAt(idx), other);
                        this.lineTypes.setElementAt(tempType, idx);
                    }
                }
            }
            return;
        } catch (Error err) {
            return;
        }
    }

    /**
     * Sorts the link positions in the same way, moving actionValues with them. key holds the value
     * now at idx and is refreshed after each swap, so later comparisons use the smaller value.
     */
    private void sortActions() {
        for (int idx = 0; idx < this.actionLabels.size(); idx++) {
            int key = Integer.parseInt((String) this.actionLabels.elementAt(idx));
            for (int other = idx + 1; other < this.actionLabels.size(); other++) {
                if (key > Integer.parseInt((String) this.actionLabels.elementAt(other))) {
                    Object temp = this.actionLabels.elementAt(other);
                    this.actionLabels.setElementAt(this.actionLabels.elementAt(idx), other);
                    this.actionLabels.setElementAt(temp, idx);
                    key = Integer.parseInt((String) temp);
                    Object tempValue = this.actionValues.elementAt(other);
                    this.actionValues.setElementAt(this.actionValues.elementAt(idx), other);
                    this.actionValues.setElementAt(tempValue, idx);
                }
            }
        }
    }

    /**
     * Collects laid-out lines and their code vectors from LineBreaker, which wraps the text to
     * canvasWidth using the mark vectors. Lines are interleaved with image rows at the positions
     * in indentFlags. The result is stored in lines, and buildSegments then fills lineSegments.
     */
    private void parseLines(String text) {
        Vector texts = new Vector();
        // LineBreaker.totalPos is static and counts emitted lines, so it is reset here to let the
        // indentFlags positions count from the start of this text.
        LineBreaker.totalPos = 0;
        Vector codes = new Vector();
        Vector nullRow = new Vector();
        nullRow.addElement(null);
        LineBreaker breaker = new LineBreaker(text, canvasWidth, this.lineTexts, this.lineValues, this.lineTypes);
        // The fields are released before memory is collected. The breaker was handed the vectors
        // when it was built.
        this.lineTexts = null;
        this.lineValues = null;
        this.lineTypes = null;
        AppContext.gcAndPause();
        // The loop goes on after the breaker is exhausted while the last image position equals
        // totalPos, so an image at the very end still gets its row.
        while (breaker.hasMoreElements() ||
                (this.indentFlags.size() > 0 &&
                        Integer.parseInt((String) this.indentFlags.lastElement()) == LineBreaker.totalPos)) {
            System.gc();
            Runtime.getRuntime().gc();
            // a "-1" line stands for an embedded image
            if (indentFlags.indexOf("" + LineBreaker.totalPos + "") != -1) {
                // An image row gets the shared nullRow as its codes, and totalPos is advanced here
                // because the breaker is not asked for a line.
                texts.addElement("-1");
                codes.addElement(nullRow);
                LineBreaker.totalPos++;
                continue;
            }
            String line = breaker.nextElement().toString();
            codes.addElement(breaker.lineCodes);
            texts.addElement(line);
        }
        // Trailing blank lines are dropped. An empty result makes lastElement throw
        // NoSuchElementException, which initPage catches.
        while (texts.lastElement().equals("")) {
            texts.removeElementAt(texts.size() - 1);
        }
        this.lines = new String[texts.size()];
        texts.copyInto(this.lines);
        buildSegments(codes);
        AppContext.gcAndPause();
    }

    /**
     * Moves a leading "8|-2" code to the end of the previous row, with the offset set to the
     * trimmed length of the previous line. For example, a previous line "Hello world  " gets
     * "8|11". drawWrappedRow starts each row in the font of the last code of the nearest coded row
     * above, so the current row begins in font 8, plainFont. A row left with no codes gets a
     * single null, which buildSegments turns into a null row.
     */
    private void fixSpacers(Vector rows) {
        for (int idx = 0; idx < rows.size(); idx++) {
            Vector row = (Vector) rows.elementAt(idx);
            if (null != row.elementAt(0) && row.elementAt(0).equals("8|-2")) {
                row.removeElementAt(0);
                Vector prev;
                if ((prev = (Vector) rows.elementAt(idx - 1)) == null) {
                    prev = new Vector();
                }
                prev.addElement("8|" + this.lines[idx - 1].trim().length());
                // Removing and inserting puts the updated vectors back at the same positions.
                rows.removeElementAt(idx - 1);
                rows.insertElementAt(prev, idx - 1);
                rows.removeElementAt(idx);
                if (row.size() == 0) {
                    row.addElement(null);
                }
                rows.insertElementAt(row, idx);
            }
        }
    }

    /**
     * Copies each code vector into lineSegments in order. A row containing a null code becomes
     * null; this covers image rows and rows emptied by fixSpacers.
     */
    private void buildSegments(Vector codes) {
        fixSpacers(codes);
        this.lineSegments = new String[codes.size()][];
        if (codes != null) {
            for (int idx = 0; idx < codes.size(); idx++) {
                if (null != (Vector) codes.elementAt(idx)) {
                    this.lineSegments[idx] = new String[((Vector) codes.elementAt(idx)).size()];
                }
                for (int seg = 0; seg < ((Vector) codes.elementAt(idx)).size(); seg++) {
                    if (null != (Vector) codes.elementAt(idx)) {
                        if (null != ((Vector) codes.elementAt(idx)).elementAt(seg)) {
                            this.lineSegments[idx][seg] = ((Vector) codes.elementAt(idx)).elementAt(seg).toString();
                        } else {
                            this.lineSegments[idx] = null;
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws the current page, lines topLine up to topLine + visibleLineCount, into
     * pageImage. drawY starts at 4 within the image. visibleLineCount goes back to the default and
     * shrinks again for each image row met.
     */
    private void drawPage() {
        // A 4 px top margin inside the image.
        this.drawY = 4;
        this.visibleLineCount = this.defaultVisibleLines;
        Graphics graphics = this.pageImage.getGraphics();
        // The background is 16777215, white, on bhgDevice and 0, black, elsewhere.
        if (bhgDevice) {
            graphics.setColor(16777215);
        } else {
            graphics.setColor(0);
        }
        graphics.fillRect(0, 0, this.getWidth(), SplashCanvas.canvasHeight);
        if (!bhgDevice) {
            // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the back icon sits at (3,3).
            graphics.drawImage(this.backIcon, 3, 3, 20);
        }
        graphics.setColor(0);
        // A black line along the bottom edge and one along the right edge.
        graphics.drawLine(0, this.pageImage.getHeight() - 1, this.pageImage.getWidth(), this.pageImage.getHeight() - 1);
        graphics.drawLine(this.pageImage.getWidth() - 1, 0, this.pageImage.getWidth() - 1, this.pageImage.getHeight());
        graphics.setFont(smallFont);
        // On a backward page change the image and link counters are rebuilt by counting from the
        // start of the text.
        if (this.scrollDirection == 1) {
            this.computeSelection();
            this.computeLinkSelection();
        }
        for (int line = this.topLine;
             line < this.visibleLineCount + this.topLine && line < this.lineCount; line++) {
            // Example: a 60 px image with 15 px lines. drawY moves 60 less the font height here,
            // plus the font height below, so 60 in all. visibleLineCount drops by 60 / 15 - 1 = 3,
            // so the page holds three fewer lines.
            if (this.lines[line].equals("-1")) {
                if (this.selectedRow < this.listener.imageUrls.length - 1) {
                    ++this.selectedRow;
                }
                this.drawItem(graphics, this.selectedRow);
                this.drawY += this.scaledItemImages[this.selectedRow].getHeight() - graphics.getFont().getHeight();
                this.visibleLineCount -= this.scaledItemImages[this.selectedRow].getHeight() / this.lineHeight - 1;
                // The page always reaches at least as far as this image row.
                if (this.visibleLineCount + this.topLine <= line) {
                    this.visibleLineCount = (byte) (line - this.topLine + 1);
                }
                // The first shrink of the first page also pulls scrollTarget down to the shorter
                // page.
                if (this.scrollTarget == this.defaultVisibleLines && line <= this.visibleLineCount) {
                    this.scrollTarget = this.visibleLineCount;
                }
                // An image that runs past the bottom builds the enlarged image on a backward draw,
                // which needs a valid highlightIndex. On a forward draw it only sets overflowFlag
                // for the down arrow.
                if (this.scrollDirection == 1) {
                    if (this.drawY > this.pageImage.getHeight()) {
                        this.makeEnlargedImage();
                    }
                } else if (this.drawY > this.pageImage.getHeight()) {
                    this.overflowFlag = true;
                }
            } else if (this.lineSegments[line] == null) {
                // A line without codes is drawn whole at leftMargin in the font left from the
                // previous row. Lines with codes switch font per segment in drawWrappedRow.
                this.drawLabel(graphics, this.lines[line], null, this.leftMargin);
            } else {
                this.drawWrappedRow(graphics, line);
            }
            this.drawY += smallUnderlinedFont.getHeight();
            // Drawing stops once drawY passes the screen height less the item strip, even if fewer
            // than visibleLineCount lines were drawn.
            if (this.drawY > SplashCanvas.canvasHeight - this.itemStripHeight) {
                return;
            }
        }
    }

    /**
     * Builds an image as wide as the page and taller by the full-size image at highlightIndex. It
     * holds a copy of pageImage with a band at the cursor row filled in the background colour and
     * the full image drawn over it at x 5. cursorY is a screen y, so the menu bar and top bar
     * heights are subtracted to reach image coordinates. highlightIndex must be a valid index.
     */
    private void makeEnlargedImage() {
        this.enlargedImage = Image.createImage(this.pageImage.getWidth(),
                this.pageImage.getHeight() + this.recordImages[this.highlightIndex].getHeight());
        Graphics graphics = this.enlargedImage.getGraphics();
        if (bhgDevice) {
            graphics.setColor(16777215);
        } else {
            graphics.setColor(0);
        }
        graphics.fillRect(0, 0, this.getWidth(), this.enlargedImage.getHeight());
        // The clip keeps the 3 px margin on the left and top.
        graphics.setClip(3, 3, this.enlargedImage.getWidth(), this.enlargedImage.getHeight());
        graphics.drawImage(this.pageImage, 0, 0, 0);
        graphics.fillRect(3, this.cursorY -
                (this.menuBarImage.getHeight() + topBarImage.getHeight()), this.getWidth(), this.recordImages[this.highlightIndex].getHeight());
        graphics.setColor(0);
        graphics.drawLine(0, this.enlargedImage.getHeight() - 1, this.enlargedImage.getWidth(),
                this.enlargedImage.getHeight() - 1);
        graphics.drawLine(this.enlargedImage.getWidth() - 1, 0, this.enlargedImage.getWidth() - 1,
                this.enlargedImage.getHeight());
        graphics.setFont(smallFont);
        graphics.drawImage(this.recordImages[this.highlightIndex], 5,
                this.cursorY - (this.menuBarImage.getHeight() + topBarImage.getHeight()), 0);
    }

    private void computeSelection() {
        int count = -1;
        for (int idx = 0; idx < this.visibleLineCount + this.topLine && idx < this.lineCount; idx++) {
            if (this.lines[idx].equals("-1")) {
                count++;
            }
        }
        this.highlightIndex = (byte) count;
        int row = 0;
        for (int line = this.topLine;
             line < this.visibleLineCount + this.topLine && line < this.lineCount; line++) {
            if (this.lines[line].equals("-1")) {
                ++row;
            }
        }
        this.selectedRow = (byte) (this.highlightIndex - row);
        this.justMovedUp = 1;
    }

    /**
     * Counts image rows and type 4 and 5 codes from the first line up to the page end, starting at
     * -1. The result is the index of the last such item on or before the page end. justMovedDown
     * tells scrollUp not to step back again on its next move.
     */
    private void computeLinkSelection() {
        int count = -1;
        for (int idx = 0;
             idx < this.visibleLineCount + this.topLine && idx < this.lineCount; idx++) {
            if (this.lines[idx].equals("-1")) {
                ++count;
            }
            if (this.lineSegments[idx] != null) {
                for (int seg = 0; seg < this.lineSegments[idx].length; seg++) {
                    int[] parts;
                    switch ((parts = this.parseSegment(idx, seg))[0]) {
                        case 4:
                        case 5:
                            ++count;
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        this.selectedLinkIndex = (short) count;
        this.justMovedDown = 1;
    }

    // segment codes have the form "type|offset"
    private int[] parseSegment(int line, int seg) {
        int[] parts = new int[2];
        String text = this.lineSegments[line][seg];
        parts[0] = Integer.parseInt(text.substring(0, text.indexOf("|")).trim());
        parts[1] = Integer.parseInt(text.substring(text.indexOf("|") + 1).trim());
        return parts;
    }

    /**
     * Draws one piece of text, or an inline image, at drawY. plainFont text is white and raised by
     * a quarter of the font height. For other fonts linkFlag is reset to 0, an image is drawn with
     * a border and imageDrawn is set, and text gets black on bhgDevice or 16764057 elsewhere. The
     * colour picked for underlined fonts at the top therefore lasts only for an image's border.
     */
    private void drawLabel(Graphics graphics, String text, Image image, int x) {
        if (!this.inLinkMode && ((graphics.getFont()).equals(smallUnderlinedFont) ||
                (graphics.getFont()).equals(underlinedFont))) {
            if (this.redrawRequested) {
                graphics.setColor(16777215);
            } else {
                graphics.setColor(75, 169, 191);
            }
        } else if (this.inLinkMode && ((graphics.getFont()).equals(smallUnderlinedFont) ||
                (graphics.getFont()).equals(underlinedFont))) {
            if (this.linkFlag == 0) {
                graphics.setColor(16777215);
            }
        }
        if ((graphics.getFont()).equals(plainFont)) {
            graphics.setColor(16777215);
            graphics.drawString(text, x, this.drawY - plainFont.getHeight() / 4, 20);
        } else {
            this.linkFlag = 0;
            if (image != null) {
                graphics.drawImage(image, x, this.drawY, 20);
                graphics.drawRect(x - 2, this.drawY - 2, image.getWidth() + 2, image.getHeight() + 2);
                this.imageDrawn = true;
            } else {
                if (bhgDevice) {
                    graphics.setColor(0);
                } else {
                    graphics.setColor(16764057);
                }
                graphics.drawString(text, x, this.drawY, 20);
            }
        }
    }

    /**
     * Screen y of the first line of the page body: top bar, header and a 4 px margin.
     */
    private void resetDrawY() {
        this.drawY = (short) (topBarImage.getHeight() + this.headerImage.getHeight() + 4);
    }

    /**
     * Which loop a thread runs depends on the state when it starts, and conditions that are false
     * are skipped in order. The loops cover zoom frames, selector animation, the two page slides,
     * action animation, and finally either the repaint loop or the offsetY transition.
     */
    public final void run() {
        // Zoom-in frames: repaint every 10 ms until frameIndex leaves the range 0..9.
        while (this.frameIndex < 10 && this.frameIndex != -1) {
            this.repaintNow();
            try {
                Thread.sleep(10L);
            } catch (InterruptedException err) {
                err.printStackTrace();
            }
            if (this.frameIndex == 10) {
                return;
            }
        }
        // Selector movement started by keys -3 and -4: repaint every 10 ms until selectorPhase is
        // back to 0.
        while (this.selectorPhase != 0) {
            try {
                Thread.sleep(10L);
            } catch (InterruptedException err) {
                err.printStackTrace();
            }
            this.repaint();
            if (this.selectorPhase == 0) {
                return;
            }
        }
        // Page slides: each repaint makes drawSlideIn or drawSlideOut advance subState, and
        // reaching 7 or -1 ends the slide. drawY is reset to the top of the page body before each
        // frame.
        while (this.scrollingUp && this.animState == 1) {
            if (this.subState == 7) {
                this.scrollingUp = false;
                this.animThread = null;
                this.slidingOut = false;
                return;
            }
            try {
                Thread.sleep(20L);
            } catch (InterruptedException err) {
                err.printStackTrace();
            }
            this.drawY = (short) (this.headerImage.getHeight() + topBarImage.getHeight() + 4);
            this.repaintNow();
        }
        while (this.scrollingDown && this.animState == 1) {
            if (this.subState == -1) {
                this.scrollingDown = false;
                this.animThread = null;
                this.slidingIn = false;
                return;
            }
            try {
                Thread.sleep(20L);
            } catch (InterruptedException err) {
                err.printStackTrace();
            }
            this.drawY = (short) (this.headerImage.getHeight() + topBarImage.getHeight() + 4);
            this.repaintNow();
        }
        // Action animation: repaint every 20 ms while an action is pending with actionCode 1.
        while (actionPending && this.actionCode == 1) {
            this.repaintNow();
            try {
                Thread.sleep(20L);
            } catch (InterruptedException err) {
                err.printStackTrace();
            }
        }
        // With no transition, this is the repaint thread's loop, running every 10 ms while
        // keyState is 1. During a transition offsetY moves 8 px per frame, up when scrolling and
        // down when transitioning, with no sleep between frames.
        do {
            if (!transitioning && !scrolling) {
                while (this.keyState == 1) {
                    try {
                        this.repaintNow();
                        Thread.sleep(10L);
                    } catch (Exception err) {
                        err.printStackTrace();
                    }
                }
                return;
            }
            this.offsetY = scrolling ? (short) (this.offsetY + 8) : (short) (this.offsetY - 8);
            this.repaintNow();
        } while (transitioning || scrolling);
    }

    /**
     * Walks segments backward from the end, counting code 7 segments down from scrollTags.size() - 1.
     * It returns the line of the one whose count equals focusIndex, the focused footnote's body. It
     * returns 0 if there are fewer, and rows without codes are skipped.
     */
    public final int findLastSelectableRow() {
        int row = 0;
        int tagIndex = MarkupLoader.scrollTags.size() - 1;
        boolean found = false;
        for (int line = this.lineSegments.length - 1; line >= 0; line--) {
            if (this.lineSegments[line] != null) {
                for (int seg = this.lineSegments[line].length - 1; seg >= 0; seg--) {
                    if (this.lineSegments[line][seg].substring(0, this.lineSegments[line][seg].indexOf("|")).equals(String
                            .valueOf(7))) {
                        if (this.focusIndex == tagIndex) {
                            found = true;
                            row = line;
                            break;
                        }
                        --tagIndex;
                    }
                }
                if (found) {
                    return row;
                }
            }
        }
        return row;
    }

    /**
     * A repeated key acts like a fresh press, so holding a direction key keeps stepping.
     */
    public final void keyRepeated(int keyCode) {
        this.keyPressed(keyCode);
    }

    /**
     * Handles one key in order of precedence: an error dialog, the confirm prompt, text entry
     * while awaitingResponse, and otherwise page navigation.
     */
    public final void keyPressed(int keyCode) {
        // Any key lets the next paint draw the page body again.
        this.suppressPaint = false;
        this.menuLevel = 1;
        // Keys are ignored during action animation, before the first full paint, and while
        // slideState is not 0.
        if (actionPending || this.inputLocked == 1 || this.slideState != 0) {
            return;
        }
        // While a message is shown only -7 and -5 dismiss it. displayedText is cleared as well,
        // otherwise paint would turn it back into errorMessage.
        if (this.errorMessage != null) {
            if (keyCode != -7 && keyCode != -5) {
                return;
            }
            this.fullRepaint = false;
            this.errorMessage = null;
            this.dialogImage = null;
            this.actionCode = 0;
            displayedText = null;
            this.repaintNow();
            return;
        }
        // Back prompt: -7 and -5 act only when confirmKind is 2. Every other key toggles buttonIndex
        // between 0 and 1.
        if (this.pageContext.isConfirmShown()) {
            switch (keyCode) {
                case -7:
                case -5:
                    if (this.pageContext.confirmKind == 2) {
                        if (this.buttonIndex == 1) {
                            this.pageContext.viewer.quit();
                        } else {
                            this.fullRepaint = false;
                            this.pageContext.dismissConfirm();
                        }
                    }
                    return;
                default:
                    this.buttonIndex = this.buttonIndex == 1 ? (byte) 0 : (byte) 1;
                    this.repaintNow();
                    return;
            }
        } else if (awaitingResponse) {
            // Deletes the character cursorPos places from the end of the buffer. textX moves right
            // by that character's width while it is below 10, its reset value.
            if ((keyCode == -8 || keyCode == 42) && this.inputBuffer.length() > 0 && this.errorMessage == null) {
                if (this.textX < 10) {
                    this.textX += smallFont.stringWidth("" + this.inputBuffer.charAt(this.inputBuffer.length() - 1));
                }
                if (this.inputBuffer.length() - this.cursorPos - 1 >= 0) {
                    this.inputBuffer.deleteCharAt(this.inputBuffer.length() - this.cursorPos - 1);
                }
                this.repeatCount = 0;
                this.lastKeyCode = 0;
                this.lastKeyTime = 0L;
            } else if (keyCode == -5 || keyCode == -7) {
                // Submits the entry. pendingAction picks the code for onAction: 1 gives 21 and
                // also starts a slide transition, 2 gives 18 and sets currentIndex to 1, 3 gives
                // 14, and any other value gives 0. Codes 1 and 2 also mark the action pending.
                int actionValue = 0;
                switch (this.pendingAction) {
                    case 1:
                        startTransition(true, false);
                        actionValue = 21;
                        markActionPending(0);
                        break;
                    case 2:
                        actionValue = 18;
                        AppContext.currentIndex = 1;
                        markActionPending(0);
                        break;
                    case 3:
                        actionValue = 14;
                        break;
                    default:
                        break;
                }
                this.pageContext.onAction(actionValue);
            } else if (keyCode == -6) {
                // Leaves text entry by setting slideState to 2, which also blocks further keys,
                // and clears the buffer.
                this.slideState = 2;
                this.inputBuffer.delete(0, this.inputBuffer.length());
                this.repaintNow();
            } else if (this.inputBuffer.length() <= this.maxInputLength && this.errorMessage == null) {
                this.onKeyTyped(keyCode);
                this.repaintNow();
            }
        } else {
            switch (keyCode) {
                case -7:
                case -5:
                    // -5 on a drawn link or footnote calls handleSelect, while -7 never does. With
                    // an image row selected (hasOptions) either key opens the full-size image;
                    // otherwise the menu handles the key.
                    if (this.cursorDrawn && (this.cursorMode == 5 || this.cursorMode == 4) && keyCode != -7 &&
                            !this.pendingRedraw) {
                        this.pageContext.handleSelect();
                    } else if (this.hasOptions) {
                        this.pageContext.showImage(this.recordImages[this.highlightIndex]);
                    } else {
                        if (keyCode == -7 && this.inputMode == 1) {
                            this.inputMode = 0;
                        }
                        this.handleMenuSelection(this.pageContext);
                    }
                    break;
                case -6:
                    this.pageContext.handleCommand(5);
                    break;
                default:
                    break;
                case -4:
                    // The first press only centres selectedItem at itemTotal / 2, which is 2 for 5
                    // items. Later presses start the selector thread with selectorPhase 1 and wrap
                    // selectedItem to 0 past the end. textIndex moves on the very first move and
                    // on each move in the same direction as the last, so a change of direction
                    // leaves it in place once.
                    if (this.selectorPhase == 0 && !this.scrollingDown && !this.scrollingUp && this.pageContext.commandLabels != null) {
                        if (this.pageContext.commandLabels.size() == 0) {
                            return;
                        }
                        if (this.selectedItem == -1) {
                            this.selectedItem = (byte) (this.itemTotal / 2);
                        } else {
                            this.selectorPhase = 1;
                            ++this.selectedItem;
                            if (this.enabled) {
                                ++this.textIndex;
                                this.enabled = false;
                            }
                            if (this.dismissed) {
                                ++this.textIndex;
                            }
                            this.dismissed = true;
                            if (this.textIndex > this.itemTotal - 1) {
                                this.textIndex = 0;
                            }
                            this.workerThread = new Thread(this);
                            this.workerThread.start();
                        }
                        this.menuOpen = false;
                        this.inputMode = 1;
                        if (this.selectedItem >= this.itemTotal) {
                            this.selectedItem = 0;
                        }
                    }
                    break;
                case -3:
                    // Mirror of the previous key: selectorPhase 2, selectedItem and textIndex wrap
                    // to itemTotal - 1, and menuOpen records that the last move was this way.
                    if (this.selectorPhase == 0 && !this.scrollingDown && !this.scrollingUp && this.pageContext.commandLabels != null) {
                        if (this.pageContext.commandLabels.size() == 0) {
                            return;
                        }
                        if (this.selectedItem == -1) {
                            this.selectedItem = (byte) (this.itemTotal / 2);
                        } else {
                            this.selectorPhase = 2;
                            --this.selectedItem;
                            if (this.enabled) {
                                --this.textIndex;
                                this.enabled = false;
                            }
                            if (this.menuOpen) {
                                --this.textIndex;
                            }
                            this.menuOpen = true;
                            if (this.textIndex < 0) {
                                this.textIndex = (byte) (this.itemTotal - 1);
                            }
                            this.workerThread = new Thread(this);
                            this.workerThread.start();
                        }
                        this.dismissed = false;
                        this.inputMode = 1;
                        if (this.selectedItem < 0) {
                            this.selectedItem = (byte) (this.itemTotal - 1);
                        }
                    }
                    break;
                // -2 and -1 step forward and back, but only while no page slide or selector
                // animation is running.
                case -2:
                    this.inputMode = 0;
                    this.scrollDirection = 2;
                    if (!this.scrollingDown && !this.scrollingUp && this.selectorPhase == 0) {
                        this.scrollDown();
                    }
                    break;
                case -1:
                    this.inputMode = 0;
                    this.scrollDirection = 1;
                    if (!this.scrollingDown && !this.scrollingUp && this.selectorPhase == 0) {
                        this.scrollUp();
                    }
                    break;
            }
        }
    }

    /**
     * A backward step takes the first of these that applies: pan the enlarged image up, move to
     * the previous image, link or footnote on the page, change to the previous page with a slide,
     * or clear the selection at the top of the text.
     */
    private void scrollUp() {
        boolean redraw = false;
        if (this.hasOptions && this.advanceEnlarge()) {
            this.enlargeRequested = true;
            redraw = true;
            // When panning reaches the top, the screen is repainted and the same key goes on to
            // the previous item, because advanceEnlarge then returns false.
            if (this.enlargeOffset == 0) {
                this.repaintNow();
                this.suppressPaint = false;
                this.menuLevel = 1;
                this.scrollUp();
                return;
            }
        } else if (this.selectPreviousLink() && this.selectedLinkIndex > -1) {
            // selectedLinkIndex steps back unless computeLinkSelection has just set it or it is
            // already 0.
            if (this.justMovedDown == 0 && this.selectedLinkIndex > 0) {
                --this.selectedLinkIndex;
            }
            this.justMovedDown = 0;
            this.enlargedImage = null;
            this.inLinkMode = true;
            redraw = true;
        } else if (this.scrollTarget > this.visibleLineCount) {
            this.imageDrawn = false;
            this.overflowFlag = false;
            this.scrollingDown = true;
            this.cursorDrawn = false;
            this.enlargedImage = null;
            this.savedY = 0;
            this.drawY = (short) (topBarImage.getHeight() + this.headerHeight + 2);
            this.scrollTarget = (short) (this.scrollTarget - this.visibleLineCount);
            if (this.topLine > 0) {
                this.visibleLineCount = this.defaultVisibleLines;
                // image is the index of the last image row above this page, counted down as the
                // walk passes each one.
                int image = -1;
                for (int idx = 0; idx < this.topLine; idx++) {
                    if (this.lines[idx].equals("-1")) {
                        image++;
                    }
                }
                for (int idx = this.topLine - 1; idx > this.topLine - this.defaultVisibleLines; idx--) {
                    if (this.lines[idx].equals("-1")) {
                        this.visibleLineCount -= this.scaledItemImages[image--].getHeight() / this.lineHeight - 1;
                    }
                    if (idx <= 0) {
                        break;
                    }
                }
            }
            this.topLine -= this.visibleLineCount;
            // Placing the cursor just after the new page's last line, with segment 0, makes the
            // next backward search start at the bottom of that page.
            this.cursorLine = (short) (this.topLine + this.visibleLineCount);
            this.cursorSegment = 0;
            this.cacheValid = true;
            redraw = true;
            this.drawPage();
            // subState 5 with slidingIn makes paint run drawSlideOut from 5 down to -1.
            this.slidingIn = true;
            this.subState = 5;
            this.startScrollThread();
        } else {
            // At the top with nothing earlier the cursor is cleared. The screen is repainted only
            // if something was highlighted, busy was set, or the page is not the first.
            this.enlargedImage = null;
            if (this.cursorLine > -1) {
                --this.cursorLine;
            }
            if (this.busy) {
                this.busy = false;
                redraw = true;
            }
            if (this.selectedLinkIndex > -1 || this.topLine != 0) {
                redraw = true;
            }
            this.drawY = (short) (topBarImage.getHeight() + this.headerHeight + 2);
            this.cursorDrawn = false;
            this.highlightIndex = -1;
            this.selectedLinkIndex = -1;
            this.cursorSegment = -1;
        }
        if (redraw) {
            this.repaintNow();
        }
    }

    /**
     * Searches backward from the cursor, within the current page, for an image row, a link or a
     * footnote. When one is found it moves the cursor there and returns true. It returns false
     * when no cursor is placed or nothing earlier is on the page. hasOptions is cleared first, so
     * afterwards it is true only when an image row was found.
     */
    private boolean selectPreviousLink() {
        boolean found = false;
        this.hasOptions = false;
        int start = this.topLine + this.visibleLineCount;
        int seg = 0;
        if (this.cursorLine == -1) {
            return false;
        }
        if (this.cursorLine != -1) {
            // From an image row the search starts one line up; otherwise it starts on the cursor
            // line before cursorSegment. With cursorSegment 0, seg is -1 and the rest of that line
            // is skipped.
            start = this.cursorMode == 1 ? this.cursorLine - 1 : this.cursorLine;
        }
        if (this.cursorSegment != -1) {
            seg = this.cursorSegment - 1;
        }
        for (int idx = start; idx >= this.topLine && idx < this.lines.length; idx--) {
            if (this.lines[idx].equals("-1")) {
                this.hasOptions = true;
                hasBack = true;
                this.cursorMode = 1;
                this.cursorRow = idx;
                this.cursorLine = (short) idx;
                this.setCursorY(idx - this.topLine);
                return true;
            }
            if (this.lineSegments[idx] != null) {
                for (int segIdx = seg; segIdx >= 0; segIdx--) {
                    int[] parts;
                    switch ((parts = this.parseSegment(idx, segIdx))[0]) {
                        case 4:
                            this.cursorMode = 4;
                            found = true;
                            this.cursorSegment = (short) segIdx;
                            this.cursorLine = (short) idx;
                            this.setCursorY(idx - this.topLine);
                            this.cursorRow = idx;
                            break;
                        case 5:
                            // Stepping back onto a footnote moves focusIndex down by one, but not
                            // below 0.
                            if (this.focusIndex > 0) {
                                --this.focusIndex;
                            }
                            this.cursorMode = 5;
                            found = true;
                            this.cursorSegment = (short) segIdx;
                            this.cursorLine = (short) idx;
                            this.setCursorY(idx - this.topLine);
                            this.cursorRow = idx;
                            break;
                        default:
                            break;
                    }
                    if (found) {
                        break;
                    }
                }
                if (found) {
                    return found;
                }
                // The line above is scanned from its last segment.
                seg = 0;
                if (idx > 0 && this.lineSegments[idx - 1] != null) {
                    seg = this.lineSegments[idx - 1].length - 1;
                }
            } else {
                seg = 0;
                if (idx > 0 && this.lineSegments[idx - 1] != null) {
                    seg = this.lineSegments[idx - 1].length - 1;
                }
            }
        }
        return found;
    }

    /**
     * animState is set before start so that the new thread enters the page-slide loop in run.
     */
    private void startScrollThread() {
        Thread thread = new Thread(this);
        this.animState = 1;
        this.animThread = thread;
        thread.start();
    }

    /**
     * A forward step takes the first of these that applies: pan the enlarged image down, move to
     * the next image, link or footnote on the page, change to the next page with a slide, or move
     * the cursor past the end of the text.
     */
    private void scrollDown() {
        if (this.hasOptions && this.advanceEnlarge()) {
            this.enlargeRequested = true;
        } else if (this.selectNextLink() && this.listener.linkTargets != null &&
                this.selectedLinkIndex < this.listener.linkTargets.size()) {
            if (this.selectedLinkIndex < this.listener.linkTargets.size() - 1) {
                ++this.selectedLinkIndex;
            }
            this.enlargedImage = null;
            this.inLinkMode = true;
        } else if (this.scrollTarget < this.lineCount) {
            this.imageDrawn = false;
            this.overflowFlag = false;
            this.scrollingUp = true;
            this.cursorDrawn = false;
            this.savedY = 0;
            if (this.cursorMode == 1) {
                this.cursorMode = 0;
            }
            // The snapshot must be taken before drawPage overwrites pageImage. scrollTarget is
            // raised after drawPage, so it uses the new page's line count after images are allowed
            // for.
            this.topLine += this.visibleLineCount;
            this.cursorLine = (short) this.topLine;
            this.cursorSegment = -1;
            this.busy = true;
            if (this.scrollSnapshot != null) {
                this.scrollSnapshot = null;
            }
            this.scrollSnapshot = Image.createImage(this.pageImage);
            this.drawPage();
            this.enlargedImage = null;
            this.scrollTarget += this.visibleLineCount;
            this.subState = 1;
            this.slidingOut = true;
            this.startScrollThread();
        } else {
            // At the end of the text the cursor moves on by a line, and selectedLinkIndex is
            // pushed past the last link.
            if (this.cursorLine < this.lineCount - 1) {
                ++this.cursorLine;
            }
            if (this.cacheValid) {
                this.cacheValid = false;
            }
            this.cursorSegment = (short) -1;
            this.cursorDrawn = false;
            this.drawY = (short) (topBarImage.getHeight() + this.headerHeight + 2);
            if (!this.inLinkMode && this.listener.imageUrls != null &&
                    this.highlightIndex == this.listener.imageUrls.length - 1) {
                this.highlightIndex = (byte) (this.listener.imageUrls.length - 1);
            }
            if (!this.inLinkMode && this.listener.linkTargets != null &&
                    this.selectedLinkIndex == this.listener.linkTargets.size() - 1) {
                this.selectedLinkIndex = (short) (this.listener.linkTargets.size());
            }
        }
        this.repaintNow();
    }

    /**
     * Searches forward from the cursor, or from topLine when there is none, up to the page end for
     * an image row, a link or a footnote. It moves the cursor and returns true on a hit.
     * hasOptions is cleared first and set only for an image row.
     */
    private boolean selectNextLink() {
        boolean found = false;
        this.hasOptions = false;
        int start = this.topLine;
        int seg = 0;
        if (this.cursorLine != -1) {
            // From an image row the search starts on the next line; otherwise it starts on the
            // cursor line just after cursorSegment.
            start = this.cursorMode == 1 ? this.cursorLine + 1 : this.cursorLine;
        }
        if (this.cursorSegment != -1) {
            seg = this.cursorSegment + 1;
        }
        for (int idx = start;
             idx < this.topLine + this.visibleLineCount && idx < this.lineCount; idx++) {
            if (this.lines[idx].equals("-1")) {
                this.hasOptions = true;
                hasBack = true;
                this.cursorMode = 1;
                this.cursorRow = idx;
                this.cursorLine = (short) idx;
                this.setCursorY(idx - this.topLine);
                return true;
            }
            if (this.lineSegments[idx] != null) {
                for (int segIdx = seg; segIdx < this.lineSegments[idx].length; segIdx++) {
                    int[] parts;
                    switch ((parts = this.parseSegment(idx, segIdx))[0]) {
                        case 4:
                            this.cursorMode = 4;
                            found = true;
                            this.cursorLine = (short) idx;
                            this.cursorSegment = (short) segIdx;
                            this.setCursorY(idx - this.topLine);
                            this.cursorRow = idx;
                            break;
                        case 5:
                            // Each footnote reached moves focusIndex up by one, but not past the
                            // last scrollTags index.
                            if (this.focusIndex < MarkupLoader.scrollTags.size() - 1) {
                                ++this.focusIndex;
                            }
                            this.cursorMode = 5;
                            found = true;
                            this.cursorLine = (short) idx;
                            this.cursorSegment = (short) segIdx;
                            this.setCursorY(idx - this.topLine);
                            this.cursorRow = idx;
                            break;
                        default:
                            break;
                    }
                    if (found) {
                        break;
                    }
                }
                if (found) {
                    return found;
                }
                // Later lines are scanned from their first segment.
                seg = 0;
            }
        }
        return found;
    }

    /**
     * Turns a line offset within the page into a screen y. On a page shortened by images the
     * offset is shifted down by the lines the images took, except on an image row. Example: 15
     * default lines, 12 visible and offset 5 give 8, so y is 8 line heights below the menu bar and
     * top bar plus 4.
     */
    private void setCursorY(int line) {
        if (this.visibleLineCount != this.defaultVisibleLines && this.cursorMode != 1) {
            line = line + this.defaultVisibleLines - this.visibleLineCount;
        }
        this.cursorY = (short) (line * smallUnderlinedFont.getHeight() +
                this.menuBarImage.getHeight() + topBarImage.getHeight() + 4);
    }

    /**
     * Draws the first case that applies: selector animation, error dialog, confirm prompt, action
     * animation, slide transition, page slide, selection step, image panning, zoom frames, or the
     * plain page with input box and overlays.
     */
    public final void paint(Graphics graphics) {
        graphics.setClip(0, 0, this.getWidth(), this.getHeight());
        switch (this.selectorPhase) {
            // During selector animation only the header, item strip and soft keys are redrawn.
            case 1:
            case 2:
                this.renderText(this.subtitle);
                graphics.drawImage(this.menuBarImage, 0, topBarImage.getHeight(), 20);
                this.drawItemStrip(graphics, 0, this.pageContext);
                this.drawSoftKeys(graphics, 0, this.pageContext);
                return;
            default:
                // A pending displayedText becomes the dialog message, and showing it stops pending
                // actions and transitions.
                if (this.errorMessage == null && displayedText != null) {
                    this.errorMessage = displayedText;
                }
                if (this.errorMessage != null) {
                    actionPending = false;
                    scrolling = false;
                    transitioning = false;
                    this.actionCode = 0;
                    this.drawDialogOverlay(graphics, this.errorMessage);
                    this.drawOverlays(graphics);
                    return;
                } else if (this.pageContext != null && this.pageContext.isConfirmShown()) {
                    this.drawIconOverlay(graphics, this.pageContext);
                    return;
                } else if (this.actionCode == 1) {
                    this.drawAnimationFrame(graphics);
                    // A pending restore draws the top bar and the page under the animation frame
                    // once.
                    if (this.pageContext != null && this.pageContext.viewer != null && this.pageContext.viewer.pendingRestore) {
                        this.pageContext.viewer.pendingRestore = false;
                        graphics.drawImage(topBarImage, this.getWidth() / 2, 0, 17);
                        if (this.pageImage != null) {
                            graphics.drawImage(this.pageImage, 0, this.menuBarImage.getHeight() + topBarImage.getHeight(),
                                    0);
                        }
                        this.drawOverlays(graphics);
                    }
                } else {
                    // The whole screen is cleared when fullRepaint is false or the viewer is
                    // restoring.
                    if (!this.fullRepaint || this.pageContext.viewer.restoring) {
                        this.pageContext.viewer.restoring = false;
                        if (bhgDevice) {
                            graphics.setColor(16777215);
                        } else {
                            graphics.setColor(0);
                        }
                        graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
                        graphics.drawImage(topBarImage, this.getWidth() / 2, 0, 17);
                        this.fullRepaint = true;
                    }
                    this.renderText(this.subtitle);
                    graphics.drawImage(this.menuBarImage, 0, topBarImage.getHeight(), 20);
                    // Slide transition between the current page and bgImage. Two strips the screen
                    // width by barHeight are created on each paint; drawSlideLeft is used for
                    // transitioning and drawSlideRight for scrolling.
                    if ((scrolling || transitioning) && !inputOpen) {
                        Image leftImage;
                        Graphics leftGraphics = (leftImage = Image.createImage(this.getWidth(), barHeight)).getGraphics();
                        Image rightImage;
                        Graphics rightGraphics = (rightImage = Image.createImage(this.getWidth(), barHeight)).getGraphics();
                        leftGraphics.drawImage(this.pageImage, 0, 0, 0);
                        rightGraphics.drawImage(bgImage, 0, 0, 0);
                        if (transitioning) {
                            this.drawSlideLeft(graphics, leftImage, rightImage);
                        } else if (scrolling) {
                            this.drawSlideRight(graphics, rightImage, leftImage);
                        }
                        this.drawOverlays(graphics);
                        return;
                    }
                    if (overlayImage != null && !inputOpen) {
                        overlayImage = null;
                    }
                    if (this.slidingIn) {
                        this.drawSlideOut(graphics);
                    }
                    if (this.slidingOut) {
                        this.drawSlideIn(graphics);
                    }
                    // A selection step has just happened, so draw it with its arrows. overflowFlag
                    // is cleared so the down arrow depends only on the image position.
                    if (this.inLinkMode && this.menuLevel == 1) {
                        this.drawSelection(graphics);
                        this.overflowFlag = false;
                        this.drawScrollArrows(graphics, this.highlightIndex);
                        this.drawOverlays(graphics);
                    } else {
                        // Panning: the enlarged image is drawn shifted up by enlargeOffset inside
                        // the page clip, with a border at the image's shifted top and the caption
                        // at the page bottom.
                        if (this.enlargeRequested) {
                            this.enlargeRequested = false;
                            this.suppressPaint = true;
                            graphics.setClip(0, this.menuBarImage.getHeight() + topBarImage.getHeight() + 2, this.getWidth(),
                                    this.pageImage.getHeight());
                            graphics.setColor(255, 102, 0);
                            graphics.drawImage(this.enlargedImage, 0,
                                    this.menuBarImage.getHeight() + topBarImage.getHeight() - this.enlargeOffset, 0);
                            graphics.drawRect(3, this.cursorY - this.enlargeOffset - 2, this.recordImages[this.highlightIndex].getWidth() +
                                    2, this.recordImages[this.highlightIndex].getHeight() + 2);
                            graphics.setFont(boldFont);
                            graphics.fillRect(3, SplashCanvas.canvasHeight - this.itemStripHeight - boldFont.getHeight(),
                                    boldFont.stringWidth("CLICK TO ENLARGE") + 4, boldFont.getHeight());
                            graphics.setColor(0);
                            graphics.drawString("CLICK TO ENLARGE", 5, SplashCanvas.canvasHeight - this.itemStripHeight, 36);
                            this.drawScrollArrows(graphics, this.highlightIndex);
                        } else {
                            // While zoom frames remain, paint draws only the frame. Once
                            // frameIndex reaches 10 the frames are released.
                            if (this.frameIndex != -1 && this.frameIndex < 10) {
                                this.drawFrame(graphics);
                                if (this.frameIndex != 10) {
                                    return;
                                }
                                this.frames = null;
                                AppContext.gcAndPause();
                            }
                            // A drawn selection stays on screen until a key clears suppressPaint.
                            if (this.suppressPaint) {
                                return;
                            }
                            this.wrapPending = false;
                            this.savedY = 0;
                            graphics.setClip(0, topBarImage.getHeight() + this.menuBarImage.getHeight(), canvasWidth,
                                    this.getHeight() - (this.itemStripHeight + topBarImage.getHeight() + this.menuBarImage.getHeight()));
                            if (this.resetScroll) {
                                this.drawY = (short) (topBarImage.getHeight() + this.menuBarImage.getHeight() + 4);
                                this.resetScroll = false;
                            }
                            // The page, or its enlarged copy, is drawn only when no slide is
                            // running.
                            if (!this.slidingIn && !this.slidingOut && !scrolling) {
                                if (this.enlargedImage != null) {
                                    graphics.setClip(0, this.menuBarImage.getHeight() + topBarImage.getHeight() + 2, this.getWidth(),
                                            this.pageImage.getHeight());
                                    graphics.drawImage(this.enlargedImage, 0,
                                            this.menuBarImage.getHeight() + topBarImage.getHeight() - this.enlargeOffset, 0);
                                } else {
                                    graphics.drawImage(this.pageImage, 0, this.menuBarImage.getHeight() + topBarImage.getHeight(), 0);
                                }
                                if (this.imageDrawn) {
                                    this.drawScrollArrows(graphics, this.selectedRow);
                                }
                            }
                            if (awaitingResponse) {
                                graphics.setClip(0, 0, this.getWidth(), SplashCanvas.canvasHeight);
                                this.drawInputBox(graphics);
                            }
                            // After refresh the selection is drawn again over the fresh page.
                            if (this.redrawRequested) {
                                hasBack = true;
                            }
                            this.drawOverlays(graphics);
                            if (this.redrawRequested) {
                                this.drawSelection(graphics);
                                this.drawScrollArrows(graphics, this.selectedRow);
                                this.redrawRequested = false;
                            }
                            // The first paint that reaches this point unlocks keys.
                            this.inputLocked = 0;
                        }
                    }
                }
                return;
        }
    }

    /**
     * Draws the item strip and soft keys. It also starts the repaint thread, at most once, because
     * isSelecting is cleared before start and starting a Thread twice throws
     * IllegalThreadStateException.
     */
    private void drawOverlays(Graphics graphics) {
        this.drawItemStrip(graphics, 0, this.pageContext);
        this.drawSoftKeys(graphics, 0, this.pageContext);
        if (this.repaintThread != null && this.isSelecting) {
            this.isSelecting = false;
            this.actionCode = 0;
            this.repaintThread.start();
        }
    }

    /**
     * Draws the highlight for the current cursor and sets suppressPaint so that it stays on
     * screen.
     */
    private void drawSelection(Graphics graphics) {
        this.suppressPaint = true;
        graphics.setClip(0, this.headerImage.getHeight(), canvasWidth, SplashCanvas.canvasHeight - this.headerHeight);
        switch (this.cursorMode) {
            case 1:
                // Forward steps raise highlightIndex and backward steps lower it, unless a refresh
                // is redrawing or computeSelection has just set it. The result is then clamped to
                // 0..imageUrls.length-1.
                if (!this.redrawRequested && this.scrollDirection == 2 &&
                        this.highlightIndex < this.listener.imageUrls.length - 1) {
                    ++this.highlightIndex;
                }
                if (this.justMovedUp == 0 && !this.redrawRequested && this.scrollDirection == 1 &&
                        this.highlightIndex > 0) {
                    --this.highlightIndex;
                }
                this.highlightIndex = this.highlightIndex < 0 ? (byte) 0 : this.highlightIndex;
                this.highlightIndex = this.highlightIndex > this.listener.imageUrls.length - 1 ?
                        (byte) (this.listener.imageUrls.length - 1) : this.highlightIndex;
                // Example: the page ends at 280 (menu 30, top bar 20, page 230), cursorY is 200
                // and the image is 120 px high. The offset is 200 + 120 + 2 - 280 = 42, under the
                // cap of 200 - 50 = 150, so the image is panned 42 px up.
                if (this.cursorY + this.recordImages[this.highlightIndex].getHeight() >
                        this.menuBarImage.getHeight() + topBarImage.getHeight() +
                                this.pageImage.getHeight() || (this.scrollDirection == 1 && this.enlargeOffset > 0)) {
                    if (this.scrollDirection == 2) {
                        this.enlargeOffset = this.cursorY + this.recordImages[this.highlightIndex].getHeight() + 2 - (this.menuBarImage.getHeight() + topBarImage.getHeight() + this.pageImage.getHeight());
                        this.enlargeOffset = this.enlargeOffset < this.cursorY - (this.menuBarImage.getHeight() +
                                topBarImage.getHeight()) ? this.enlargeOffset : this.cursorY - (this.menuBarImage.getHeight() + topBarImage.getHeight());
                    }
                    this.makeEnlargedImage();
                    graphics.setClip(0, this.menuBarImage.getHeight() + topBarImage.getHeight() + 2, this.getWidth(),
                            this.pageImage.getHeight());
                    graphics.drawImage(this.enlargedImage, 0, this.menuBarImage.getHeight() + topBarImage.getHeight() - this.enlargeOffset, 20);
                }
                this.drawItem(graphics, this.highlightIndex);
                this.justMovedUp = 0;
                break;
            case 4:
            case 5:
                // A link or footnote is highlighted from its segment to its end, which may run
                // onto later lines.
                this.drawWrappedTail(graphics, this.cursorRow);
                break;
            default:
                break;
        }
        this.inLinkMode = false;
        this.cursorDrawn = true;
    }

    /**
     * Paints the screen background and the page into the given graphics. startTransition uses it
     * to fill bgImage.
     */
    private void drawBackground(Graphics graphics) {
        if (bhgDevice) {
            graphics.setColor(16777215);
        } else {
            graphics.setColor(0);
        }
        graphics.fillRect(0, 0, this.getWidth(), SplashCanvas.canvasHeight);
        if (this.pageImage != null) {
            graphics.drawImage(this.pageImage, 0, topBarImage.getHeight() + this.menuBarImage.getHeight(), 20);
        }
    }

    /**
     * Used on a forward page change: draws the new page, then the old snapshot squeezed by
     * drawSlice. Each paint advances one stage, from subState 1 to 6, and 6 becomes 7, which ends
     * run's loop.
     */
    private void drawSlideIn(Graphics graphics) {
        graphics.drawImage(this.pageImage, 0, this.headerImage.getHeight() + topBarImage.getHeight(), 20);
        switch (this.subState) {
            case 0:
                graphics.drawImage(this.pageImage, 0, this.headerImage.getHeight() + topBarImage.getHeight(), 20);
                return;
            case 1:
                this.drawSlice(graphics, 20, 4, this.scrollSnapshot);
                this.subState = 2;
                return;
            case 2:
                this.drawSlice(graphics, 8, 3, this.scrollSnapshot);
                this.subState = 3;
                return;
            case 3:
                this.drawSlice(graphics, 4, 2, this.scrollSnapshot);
                this.subState = 4;
                return;
            case 4:
                this.drawSlice(graphics, 2, 2, this.scrollSnapshot);
                this.subState = 5;
                return;
            case 5:
                this.drawSlice(graphics, 4, 2, this.scrollSnapshot);
                this.subState = 6;
                return;
            case 6:
                this.subState = 7;
            default:
        }
    }

    /**
     * Used on a backward page change: squeezes the new page, or its enlarged copy, with subState
     * counting down from 5 to 1. At 0 it draws the page whole and sets -1, which ends run's loop.
     */
    private void drawSlideOut(Graphics graphics) {
        switch (this.subState) {
            case 0:
                if (this.enlargedImage != null) {
                    graphics.drawImage(this.enlargedImage, 0, this.headerImage.getHeight() + topBarImage.getHeight(), 20);
                } else {
                    graphics.drawImage(this.pageImage, 0, this.headerImage.getHeight() + topBarImage.getHeight(), 20);
                }
                this.subState = -1;
                return;
            case 1:
                if (this.enlargedImage != null) {
                    this.drawSlice(graphics, 20, 4, this.enlargedImage);
                } else {
                    this.drawSlice(graphics, 20, 4, this.pageImage);
                }
                this.subState = 0;
                return;
            case 2:
                if (this.enlargedImage != null) {
                    this.drawSlice(graphics, 8, 3, this.enlargedImage);
                } else {
                    this.drawSlice(graphics, 8, 3, this.pageImage);
                }
                this.subState = 1;
                return;
            case 3:
                if (this.enlargedImage != null) {
                    this.drawSlice(graphics, 4, 2, this.enlargedImage);
                } else {
                    this.drawSlice(graphics, 4, 2, this.pageImage);
                }
                this.subState = 2;
                return;
            case 4:
                if (this.enlargedImage != null) {
                    this.drawSlice(graphics, 2, 2, this.enlargedImage);
                } else {
                    this.drawSlice(graphics, 2, 2, this.pageImage);
                }
                this.subState = 3;
                return;
            case 5:
                if (this.enlargedImage != null) {
                    this.drawSlice(graphics, 4, 2, this.enlargedImage);
                } else {
                    this.drawSlice(graphics, 4, 2, this.pageImage);
                }
                this.subState = 4;
            default:
                return;
        }
    }

    /**
     * Copies image column by column, each column 1 px wide. Outside stage 5 the target x advances
     * on columns that are not multiples of everyX; in stage 5 it advances only on multiples. For a
     * 240 px image with everyX 4 that gives about 180 px and 60 px of width. Every everyY columns
     * the source top moves down a row, so the right side loses more of its top.
     */
    private void drawSlice(Graphics graphics, int everyX, int everyY, Image image) {
        int srcX = 0;
        int srcY = 0;
        int imageHeight = image.getHeight();
        int dstX = 0;
        int dstY = this.headerImage.getHeight() + topBarImage.getHeight();
        for (int col = 0; col < image.getWidth(); col++) {
            // srcY is clamped so the drawn height, imageHeight - srcY, stays at least 1.
            if (srcY >= imageHeight) {
                srcY = imageHeight - 1;
            }
            graphics.drawRegion(image, srcX, srcY, 1, imageHeight - srcY, 0, dstX, dstY, 20);
            srcX++;
            if (this.subState != 5) {
                if (col % everyX != 0) {
                    dstX++;
                }
            } else if (col % everyX == 0) {
                dstX++;
            }
            if (col % everyY == 0) {
                srcY++;
            }
        }
    }

    /**
     * Fills frames with copies of the page made by shrinkImage, with factors from 10 down to 1.
     */
    private void buildSlides() {
        this.frames = new Image[10];
        this.scaleImage(this.pageImage, this.pageImage.getWidth() / 10, this.pageImage.getHeight() / 10);
        for (int idx = 0; idx < 10; idx++) {
            this.frames[idx] = shrinkImage(this.pageImage, 10 - idx);
        }
    }

    /**
     * Draws one coded line piece by piece, switching font at each segment offset, and in link mode
     * highlights only the underlined pieces. Example: "see the link" with codes "4|4" and "1|12"
     * draws "see " in the carried-over font, "the link" underlined, then an empty tail in small
     * font.
     */
    private void drawWrappedRow(Graphics graphics, int row) {
        int prevEnd = 0;
        int end = 0;
        int x = 5;
        int length = this.lineSegments[row].length;
        int lineLength = this.lines[row].length();
        int prev = row;
        // The line starts in the font set by the last code of the nearest coded line above.
        while (--prev >= 0 && this.lineSegments != null) {
            if (this.lineSegments[prev] != null) {
                graphics.setFont(fontFor((byte) this.parseSegment(prev, this.lineSegments[prev].length - 1)[0]));
                break;
            }
        }
        for (int seg = 0; seg < length; seg++) {
            int[] parts;
            end = (parts = this.parseSegment(row, seg))[1];
            String text = this.lines[row].substring(prevEnd, end);
            // In link mode only underlined pieces are drawn, each over its highlight.
            if (this.inLinkMode &&
                    ((graphics.getFont()).equals(underlinedFont) || (graphics.getFont()).equals(smallUnderlinedFont))) {
                this.drawEnlargedLabel(graphics, text, null, x);
                this.drawLabel(graphics, text, null, x);
            }
            if (!this.inLinkMode) {
                this.drawLabel(graphics, text.trim(), null, x);
            }
            x += graphics.getFont().stringWidth(text);
            prevEnd = end;
            graphics.setFont(fontFor((byte) parts[0]));
        }
        boolean wrapped = false;
        String tail = this.lines[row].substring(prevEnd, lineLength);
        if (end <= lineLength) {
            if (this.inLinkMode &&
                    ((graphics.getFont()).equals(underlinedFont) || (graphics.getFont()).equals(smallUnderlinedFont))) {
                wrapped = true;
                this.drawEnlargedLabel(graphics, tail, null, x);
            }
            this.drawLabel(graphics, tail, null, x);
        }
        // When the underlined tail runs on, the highlight goes on over later lines without codes
        // and stops after the head of the next coded line, up to its first offset.
        if (wrapped) {
            row++;
            this.wrapPending = true;
            this.drawY += this.lineHeight;
            int next = row;
            while (next < this.lineCount) {
                if (this.lineSegments[next] == null) {
                    graphics.setColor(255, 102, 0);
                    graphics.fillRect(this.leftMargin, this.drawY, graphics.getFont().stringWidth(this.lines[next]), graphics.getFont().getHeight());
                    graphics.setColor(16777215);
                    this.drawLabel(graphics, this.lines[next], null, this.leftMargin);
                    this.drawY += this.lineHeight;
                    ++next;
                } else {
                    int[] parts;
                    int cut = (parts = this.parseSegment(next, 0))[1];
                    String head = this.lines[next].substring(0, cut);
                    graphics.setColor(255, 102, 0);
                    graphics.fillRect(this.leftMargin, this.drawY, graphics.getFont().stringWidth(head.trim()), graphics.getFont().getHeight());
                    graphics.setColor(16777215);
                    this.drawLabel(graphics, head.trim(), null, this.leftMargin);
                    return;
                }
            }
        }
    }

    /**
     * Sets the transition flags. On larger screens it also paints the current page into a new
     * bgImage for the slide; on small screens it clears both flags, so no slide runs.
     */
    public final void startTransition(boolean transitioningFlag, boolean scrollingFlag) {
        transitioning = transitioningFlag;
        scrolling = scrollingFlag;
        if (!smallScreen) {
            if (bgImage != null) {
                bgImage = null;
            }
            bgImage = Image.createImage(this.getWidth(), SplashCanvas.canvasHeight);
            this.drawBackground(bgImage.getGraphics());
        } else {
            transitioning = false;
            scrolling = false;
        }
    }

    /**
     * Draws the highlight of the selected link or footnote, starting at cursorSegment. It computes
     * the piece's x from the widths of the earlier pieces in their fonts and continues onto later
     * lines when the piece is the line's last. Example: "see the link" with codes "4|4" and
     * "1|12", cursorSegment 0, and small font above: x is 5 plus the width of "see ", and "the
     * link" is highlighted.
     */
    private void drawWrappedTail(Graphics graphics, int row) {
        int prevEnd = 0;
        int end = 0;
        int x = 5;
        int length = this.lineSegments[row].length;
        int lineLength = this.lines[row].length();
        // Leaves graphics in the font of the line's last code.
        for (int idx = 0; idx < length; idx++) {
            graphics.setFont(fontFor((byte) (this.parseSegment(row, idx)[0])));
        }
        boolean wrapFlag = false;
        for (int seg = this.cursorSegment; seg < length; seg++) {
            int[] parts;
            int startCut;
            if ((startCut = (parts = this.parseSegment(row, seg))[1]) != 0) {
                int fontCode = 0;
                int[] first;
                // When the first code is not at offset 0, the text before it is in the font
                // carried over from the coded line above.
                if ((first = this.parseSegment(row, 0))[1] != 0) {
                    for (int prev = row - 1; prev >= 0; prev--) {
                        if (this.lineSegments[prev] != null) {
                            fontCode = this.parseSegment(prev, this.lineSegments[prev].length - 1)[0];
                            break;
                        }
                    }
                } else {
                    fontCode = first[0];
                }
                int cut = first[1];
                x += fontFor((byte) fontCode).stringWidth(this.lines[row].substring(0, cut));
                int fontId = first[0];
                for (int idx = 1; idx <= this.cursorSegment; idx++) {
                    int[] nextSegment = this.parseSegment(row, idx);
                    x += fontFor((byte) fontId).stringWidth(this.lines[row].substring(cut, nextSegment[1]));
                    fontId = nextSegment[0];
                    cut = nextSegment[1];
                }
            }
            graphics.setFont(fontFor((byte) (parts[0])));
            String text;
            if (seg < length - 1) {
                end = this.parseSegment(row, seg + 1)[1];
                text = this.lines[row].substring(startCut, end);
            } else {
                text = this.lines[row].substring(startCut);
                wrapFlag = true;
            }
            if (this.inLinkMode &&
                    ((graphics.getFont()).equals(underlinedFont) || (graphics.getFont()).equals(smallUnderlinedFont))) {
                this.drawEnlargedLabel(graphics, text, null, x);
                this.drawLabel(graphics, text, null, x);
                prevEnd = end;
                break;
            } else {
                prevEnd = end;
            }
        }
        String tail = this.lines[row].substring(prevEnd, lineLength);
        if (wrapFlag) {
            row++;
            // The run-on highlight stops when the next line belongs to another page.
            if (row >= this.topLine + this.visibleLineCount) {
                return;
            }
            this.wrapPending = true;
            this.drawY += this.lineHeight;
            int next = row;
            while (next < this.lineCount) {
                if (this.lineSegments[next] == null) {
                    graphics.setColor(255, 102, 0);
                    graphics.fillRect(this.leftMargin, this.drawY, graphics.getFont().stringWidth(this.lines[next]), graphics.getFont().getHeight());
                    graphics.setColor(16777215);
                    this.drawLabel(graphics, this.lines[next], null, this.leftMargin);
                    this.drawY += this.lineHeight;
                    ++next;
                } else {
                    int[] parts;
                    int cut = (parts = this.parseSegment(next, 0))[1];
                    String head = this.lines[next].substring(0, cut);
                    graphics.setColor(255, 102, 0);
                    graphics.fillRect(this.leftMargin, this.drawY, graphics.getFont().stringWidth(head.trim()), graphics.getFont().getHeight());
                    graphics.setColor(16777215);
                    this.drawLabel(graphics, head.trim(), null, this.leftMargin);
                    return;
                }
            }
        }
    }

    /**
     * Asks paint to draw the current selection again on a freshly cleared screen, and sets
     * keyState to 1 so that the repaint thread keeps looping.
     */
    public final void refresh() {
        this.redrawRequested = true;
        this.drawY = (short) this.headerImage.getHeight();
        this.keyState = 1;
        this.actionCode = 0;
        this.fullRepaint = false;
        this.repaintNow();
    }

    public final void jumpToPage(int target) {
        this.cursorDrawn = false;
        byte pageIndex;
        int pageStart;
        if ((pageStart = (pageIndex = (byte) (target / this.visibleLineCount)) * this.visibleLineCount)
                + this.visibleLineCount > this.topLine && pageStart <= this.topLine) {
            this.resetScroll = true;
            this.drawPage();
            this.repaintNow();
        } else {
            this.topLine = pageStart;
            this.scrollingUp = true;
            this.savedY = 0;
            this.scrollTarget = (short) (this.visibleLineCount * (pageIndex + 1));
            this.cursorLine = (short) (this.topLine - 1);
            this.cursorSegment = 0;
            // The counters are set one past the last image and the last link.
            this.highlightIndex = (this.listener.imageUrls == null) ? (byte) -1 : (byte) this.listener.imageUrls.length;
            this.selectedLinkIndex = (this.listener.linkTargets == null) ?
                    (short) -1 : (short) this.listener.linkTargets.size();
            this.busy = true;
            if (this.scrollSnapshot != null) {
                this.scrollSnapshot = null;
            }
            this.scrollSnapshot = Image.createImage(this.pageImage);
            this.drawPage();
            this.subState = 1;
            this.slidingOut = true;
            this.startScrollThread();
        }
    }

    /**
     * Moves enlargeOffset one step and returns whether it moved. Backward, it reduces the offset
     * by at most 20, or sets it to 0 once the image top is inside the page. Forward, it adds at
     * most 20 while the image bottom is below the page. Example: 42 px over the page bottom takes
     * steps of 20, 20 and 2.
     */
    private boolean advanceEnlarge() {
        boolean moved = false;
        switch (this.scrollDirection) {
            case 1:
                if (this.enlargeOffset > 0) {
                    int step = this.enlargeOffset > 20 ? 20 : this.enlargeOffset;
                    if (this.cursorY - this.enlargeOffset > this.menuBarImage.getHeight() +
                            topBarImage.getHeight()) {
                        this.enlargeOffset = 0;
                    } else {
                        this.enlargeOffset -= step;
                    }
                    moved = true;
                }
                break;
            case 2:
                if ((this.cursorY + this.recordImages[this.highlightIndex].getHeight()) - this.enlargeOffset >
                        this.menuBarImage.getHeight() + topBarImage.getHeight() + this.pageImage.getHeight()) {
                    int diff = this.cursorY + this.recordImages[this.highlightIndex].getHeight() - this.enlargeOffset -
                            (this.menuBarImage.getHeight() + topBarImage.getHeight() + this.pageImage.getHeight());
                    int step = diff > 20 ? 20 : diff;
                    this.enlargeOffset += step;
                    moved = true;
                }
                break;
            default:
                return moved;
        }
        return moved;
    }

    /**
     * Draws a down arrow at the bottom right (anchor 40, BOTTOM | RIGHT) when the image runs below
     * the page or overflowFlag is set. Draws an up arrow (anchor 24, TOP | RIGHT) at the image
     * top, held at least 5 px under the bars, when the image is panned.
     */
    private void drawScrollArrows(Graphics graphics, int index) {
        if (index >= 0 && this.recordImages[index] != null) {
            if ((this.cursorY + this.recordImages[index].getHeight()) - this.enlargeOffset >
                    this.menuBarImage.getHeight() + topBarImage.getHeight() + this.pageImage.getHeight() ||
                    this.overflowFlag) {
                graphics.drawImage(this.downArrowIcon, this.getWidth() - 2, SplashCanvas.canvasHeight - this.itemStripHeight, 40);
            }
            if (this.enlargeOffset > 0) {
                int arrowY;
                if ((arrowY = this.cursorY - this.enlargeOffset) < this.menuBarImage.getHeight() +
                        topBarImage.getHeight() + 5) {
                    arrowY = this.menuBarImage.getHeight() + topBarImage.getHeight() + 5;
                }
                graphics.drawImage(this.upArrowIcon, this.getWidth() - 2, arrowY, 24);
            }
        }
    }

    public final void showNotify() {
        this.fullRepaint = false;
        this.suppressPaint = false; // the whole screen is drawn again, the page body too
    }

    public final void hideNotify() {
    }

    /**
     * Draws the inline image at index with its label. When iflag is "1" the label is replaced by
     * the "lname" string for "View - logo" and by "iname" otherwise. Unless an image row is
     * selected, an image that would pass the bottom is rescaled to the rows left, and the smaller
     * copy is kept. Example: bottom 230, drawY 200 and 15 px lines give (230 - 200 - 6) / 15 = 1
     * row.
     */
    private void drawItem(Graphics graphics, int index) {
        String label;
        if (!(label = this.itemTitle(index)).equals("View - logo") && LocaleStrings.get("iflag").equals("1")) {
            label = LocaleStrings.get("iname");
        } else if (label.equals("View - logo") && LocaleStrings.get("iflag").equals("1")) {
            label = LocaleStrings.get("lname");
        }
        graphics.setColor(75, 169, 191);
        graphics.setFont(fontFor((byte) 4));
        if (this.scaledItemImages[index] != null) {
            if (!this.hasOptions) {
                if (this.drawY + this.scaledItemImages[index].getHeight() + 2 >
                        SplashCanvas.canvasHeight - (this.menuBarImage.getHeight() + topBarImage.getHeight() + this.itemStripHeight)) {
                    int rows = (SplashCanvas.canvasHeight -
                            (this.menuBarImage.getHeight() + topBarImage.getHeight() + this.itemStripHeight) -
                            this.drawY - 6) / this.lineHeight;
                    this.scaledItemImages[index] =
                            this.scaleImage(this.scaledItemImages[index], this.getWidth() - 15, rows * this.lineHeight);
                }
                this.drawLabel(graphics, label, this.scaledItemImages[index], 5);
            }
            // Does nothing unless in link mode or redrawing after refresh.
            this.drawEnlargedLabel(graphics, label, this.scaledItemImages[index], 5);
        }
        graphics.setColor(0);
        graphics.setFont(fontFor((byte) 1));
    }

    /**
     * Takes the file name from the image URL without directory or extension. For example,
     * "img/logo.png" gives "logo" and then the label "View - logo".
     */
    private String itemTitle(int index) {
        String path;
        int dot;
        if ((dot = (path = this.listener.imageUrls[index]).lastIndexOf(".")) == -1) {
            dot = path.length();
        }
        String stem;
        int slash = (stem = path.substring(0, dot)).lastIndexOf(47) + 1;
        String label;
        return label = this.imageForKey(stem.substring(slash));
    }

    /**
     * Prefixes "View - " and truncates the result to the canvas width less 10.
     */
    private String imageForKey(String name) {
        int maxWidth = canvasWidth - 10;
        String text = new StringBuffer().append("View - ").append(name.trim()).toString();
        if (smallFont.stringWidth(text) > maxWidth) {
            text = truncateToWidth(maxWidth, text);
        }
        return text;
    }

    /**
     * Highlights text or an image at cursorY, but only in link mode or while redrawing after
     * refresh. If an earlier highlight exists it first copies pageImage back to erase it. An image
     * gets a border at its panned top and a "CLICK TO ENLARGE" caption, on the image when not
     * panned and at the page bottom when panned. Text gets a filled rectangle behind it.
     */
    private void drawEnlargedLabel(Graphics graphics, String text, Image image, int x) {
        if (this.inLinkMode || this.redrawRequested) {
            if (this.savedY > 0) {
                graphics.drawImage(this.pageImage, 0, this.menuBarImage.getHeight() + topBarImage.getHeight(), 0);
                this.drawY = this.savedY;
                this.linkFlag = 1;
                if (this.wrapPending) {
                    this.drawY += this.lineHeight;
                    this.wrapRow++;
                    this.wrapPending = false;
                    for (int row = this.wrapRow; row < this.lineCount; row++) {
                        if (this.lineSegments[row] != null) {
                            this.linkFlag = 0;
                            int[] parts;
                            int cut = (parts = this.parseSegment(row, 0))[1];
                            String head = this.lines[this.wrapRow].substring(0, cut);
                            break;
                        }
                        this.drawY += this.lineHeight;
                    }
                }
            }
            if (image != null) {
                graphics.setColor(255, 102, 0);
                graphics.drawRect(x - 2, this.cursorY - this.enlargeOffset - 2, image.getWidth() + 2, image.getHeight() +
                        2);
                graphics.setFont(boldFont);
                if (this.enlargeOffset == 0) {
                    graphics.fillRect(x - 2, this.cursorY + image.getHeight() -
                            boldFont.getHeight(), boldFont.stringWidth("CLICK TO ENLARGE") + 4, boldFont.getHeight());
                    graphics.setColor(0);
                    graphics.drawString("CLICK TO ENLARGE", x, this.cursorY + image.getHeight() - this.enlargeOffset, 36);
                } else {
                    graphics.fillRect(x - 2, SplashCanvas.canvasHeight - this.itemStripHeight - boldFont.getHeight(),
                            boldFont.stringWidth("CLICK TO ENLARGE") + 4, boldFont.getHeight());
                    graphics.setColor(0);
                    graphics.drawString("CLICK TO ENLARGE", x, SplashCanvas.canvasHeight - this.itemStripHeight, 36);
                }
            } else {
                graphics.setColor(255, 102, 0);
                graphics.fillRect(x, this.cursorY, graphics.getFont().stringWidth(text), graphics.getFont().getHeight());
            }
            // The new position is recorded so that the next highlight can erase this one.
            this.drawY = this.cursorY;
            this.savedY = this.cursorY;
            this.wrapRow = this.cursorRow;
        }
    }

    /**
     * Maps a segment type code to its font: 1 and 7 small, 2 italic, 3 bold, 4 underlined, 5 small
     * underlined, 8 plain. Any other code gives null.
     */
    private static Font fontFor(byte fontCode) {
        Font font = null;
        switch (fontCode) {
            case 1:
                font = smallFont;
                break;
            case 2:
                font = italicFont;
                break;
            case 3:
                font = boldFont;
                break;
            case 4:
                font = underlinedFont;
                break;
            case 5:
                font = smallUnderlinedFont;
                break;
            case 7:
                font = smallFont;
                break;
            case 8:
                font = plainFont;
                break;
            default:
                break;
        }
        return font;
    }
}
