/*
 * Shows a markup page as a paged, scrollable list on a MIDP canvas, with keyboard focus moving
 * over page titles and link segments. The constructor either wraps the content itself (page
 * markers, tag items, sorting, then loadContent and buildSegments) or reuses lines handed in
 * together with the segments stored on session, and then renders the first page into an off-screen
 * image. paint copies that image below a header whose subtitle scrolls, then draws menus, messages
 * and commands; a pending focus move is painted by paintPending alone, without copying the image
 * again. Up and down keys first try to move focus with findPrevLink or findNextLink and otherwise
 * turn a page of pageSize lines, calling renderBuffer before startAnimation so that run slides the
 * new image into place by changing drawY. drawY is shared state: it is both where paint places the
 * image and the y cursor drawText uses while rendering or highlighting.
 */
package unnamed;

import java.util.NoSuchElementException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ListCanvas extends BaseCanvas {

    /**
     * The content text passed to the constructor; when it is only whitespace, preparePaint returns
     * before drawing anything. parsePageMarkers may prefix it with two spaces.
     */
    public String title = null;

    /**
     * Supplies the tag lists read in the constructor, imageUrls for page titles (selectedIndex and
     * focusIndex index it), and linkTargets, whose size bounds itemIndex.
     */
    public MarkupLoader pageInfo = null;
    /**
     * Receives lines and segments as pageLinks and pageParts so a later canvas can be built from
     * them, and supplies menus, the error state and command handling.
     */
    public RecordScreen session = null;

    public String subtitle = null;
    /**
     * paintOverlay starts this thread on the first overlay paint after construction or onSelect;
     * its loop in run refreshes every 100 ms while threadState is 1.
     */
    private Thread loader = null;
    /**
     * One string per display line of the whole document; LINESEP entries stand for page breaks.
     */
    public String[] lines = null;
    /**
     * Parallel to lines: a null row for a plain line or a page break, otherwise "type|end" strings
     * read by parseSegment.
     */
    public String[][] segments = null;
    public int lineCount = 0; // number of lines in the listing
    /**
     * Position among the focusable items (titles, links, file links) counted from the first line;
     * -1 means nothing is focused. scrollDown can set it to linkTargets.size() at the end of the
     * document.
     */
    public int itemIndex = -1;
    // left margin for text
    public int itemX = 5;


    /**
     * drawY is where paint places buffer and also the text cursor drawText uses, so each page turn
     * sets it after renderBuffer has finished. width is read once in the constructor.
     */
    public int drawY = 0, width = 0;
    /**
     * topIndex is the first line of the current page and pageSize the lines per page;
     * selectedIndex indexes imageUrls for the focused title, and focusIndex is the running title
     * index renderBuffer uses at page breaks.
     */
    public int topIndex = 0, pageSize = 0, selectedIndex = -1, focusIndex = -1;
    /**
     * Kept equal to topIndex + pageSize, the line just past the current page; with pageSize 17 it
     * is 17 on the first page and 34 on the second. scrollDown turns the page only while it is
     * below lineCount.
     */
    public int scrollPos = 0;
    /**
     * Off-screen image holding the current page, sized to the area between the header and the
     * bottom bar.
     */
    public Image buffer = null;
    /**
     * Kind of item the link searches last focused; it decides what paintPending redraws and
     * whether fire activates the selection.
     */
    public byte actionState = ACTION_NONE;
    /**
     * Set by paintPending once a highlight is on screen and cleared by page turns and end-of-page
     * moves; fire activates the selection only while it is true.
     */
    public boolean ready = false;
    /**
     * Set by onSelect so the next full paint draws the highlight again over the freshly copied
     * buffer.
     */
    public boolean forceRedraw = false;

    /**
     * These three vectors stay parallel: addItems appends to each per item, sortItems swaps them
     * together, and loadContent hands them to TextPager and then drops them.
     */
    private Vector itemTexts = new Vector();// Links/bookmarks text
    private Vector itemValues = new Vector(); // Link/bookmark values/file names
    private Vector itemTypes = new Vector(); // Link item types

    /**
     * Label and value lists for 'A' tags only, kept in step and ordered by sortActions.
     */
    private Vector actionLabels = new Vector(); // actionscreen labels
    private Vector actionValues = new Vector(); // actionscreen file names
    /**
     * Character offsets, held as decimal strings, at which loadContent inserts a LINESEP line.
     */
    private Vector pageMarkers = new Vector(); // page boundries
    /**
     * While either flag is set, run moves drawY and isIdle ignores keys.
     */
    public boolean animatingUp = false, animatingDown = false;
    /**
     * run's slide loops continue only while this is 1; startAnimation sets it.
     */
    private byte animFlag = 0;
    private int navDirection = 0; // 0:no action, 1:up, 2: down
    /**
     * Set to 1 at the end of construction and cleared at the end of a full paint, so keys are
     * ignored until the first page is shown.
     */
    private byte busy = 0;
    /**
     * Set by countPageTitles after it recomputes selectedIndex, so paintPending does not step that
     * value back again for the same upward move.
     */
    private byte moved = 0;
    /**
     * Set by countLinks after it recounts itemIndex, so the next scrollUp skips its own decrement.
     */
    private byte selectionSet = 0;
    private static final byte ACTION_NONE = 0; // no action on canvas
    private static final byte ACTION_SCREEN = 1; // action screen links
    private static final byte ACTION_LINK = 4; // internal links
    private static final byte ACTION_FILE = 5; // file links
    /**
     * Set by paintItem when a highlighted link runs on to following lines, telling the next
     * paintHighlight to erase those continuation lines as well.
     */
    private boolean headerDrawn = false;
    /**
     * When 1, the next full paint tiles the background before copying the buffer; startAnimation
     * sets it and paintBackground clears it.
     */
    public byte needsBackground = 0;
    /**
     * Content of a line that stands for a page break; renderBuffer draws a page title there and
     * both link searches stop on it.
     */
    private final static String LINESEP = "-PageBreakMarker";
    /**
     * Type codes stored as strings in itemTypes for 'B' and 'I' tags.
     */
    private static final byte ITEM_BM = 3;
    private static final byte ITEM_LINK = 2;

    /**
     * indentOffset grows by two in parsePageMarkers. focusLine is the line holding the focus (-1
     * for none) and focusSegment its segment; the link searches start just after or just before
     * focusLine.
     */
    private int indentOffset = 0, focusLine = -1, focusSegment = -1;
    /**
     * X position of the scrolling subtitle; being static, it is shared by all instances.
     */
    private static int scrollX = 0;

    /**
     * Raw key codes compared in keyPressed.
     */
    private static final byte LEFT_SOFT_KEY = -6;
    private static final byte RIGHT_SOFT_KEY = -7;
    private static final byte KEY_FIRE = -5;
    private static final byte KEY_UP = -1;
    private static final byte KEY_DOWN = -2;
    /**
     * Set when focus moves within the page; the next paint then calls only paintPending instead of
     * redrawing the page.
     */
    private boolean highlighting = false;
    /**
     * highlightY is the screen y of the focused row from setFocusRow; highlightRow is that row's
     * line index.
     */
    private int highlightY = 0, highlightRow = 0;
    /**
     * Position, text and line of the last highlight, kept so the next paintHighlight can paint
     * over it in white and redraw it plain; highlightTop 0 means there is nothing to erase.
     */
    private int textX = 0, highlightTop = 0, segmentOffset = 0;
    private String highlightText = "";

    /**
     * Starts at -1; findNextLink raises it for each file link up to MarkupLoader.scrollTags.size()
     * - 1, findPrevLink lowers it but not below 0, and findFocusRow maps it back to a row.
     */
    public int linkIndex = -1;

    /**
     * Returns false while a slide, loading or the first paint is in progress; otherwise it uses up
     * the key to dismiss an error or the type-0 message, so the key that closes a message does
     * nothing else.
     */
    private boolean isIdle() {
        if (animatingUp || animatingDown || BaseCanvas.loading || busy == 1) {
          return false; 
         }
        if (errorMessage != null) {
          dismissError(session);
            return false;
        }
        if (showMessage && messageType == 0) {
            showMessage = false;
            refresh();
            return false;
        }
        return true;
    }

    /**
     * Constructor for opening a new session
     */
    public ListCanvas(String content, MarkupLoader fontTagsInfo, RecordScreen commandScreen, String urlSubTitle, String[] pageLines) {
        title = content;
        pageInfo = fontTagsInfo;
        session = commandScreen;
        subtitle = urlSubTitle;
        width = getWidth();
        getHeight();
        // Blank content without preset lines leaves lines, segments and buffer unset; preparePaint
        // then returns early because the title is blank.
        if (content != null && content.trim().length() == 0 && pageLines == null) {
            return;
        }
        // Line height is taken from the link font, the same font setFocusRow uses for row
        // positions.
        super.lineHeight = (short) linkFont.getHeight();
        // Lines per page: screen height minus the header and bottom bar (two header heights) and 4
        // pixels, divided by line height; e.g. (320 - 2*20 - 4) / 16 = 17.
        pageSize = (SplashCanvas.canvasHeight - super.headerImage.getHeight() * 2 - 4) / super.lineHeight;
        scrollPos = pageSize;

        if (pageLines == null) {
            this.parsePageMarkers(fontTagsInfo.imageStart);
            // Each call pairs a comma list of labels (the start string) with a comma list of
            // values (the end string); all tags must be collected and sorted before loadContent
            // hands them to TextPager.
            this.addItems(fontTagsInfo.boldStart.trim(), fontTagsInfo.boldEnd.trim(), 'B');
            this.addItems(fontTagsInfo.italicStart.trim(), fontTagsInfo.italicEnd.trim(), 'I');
            this.addItems(fontTagsInfo.linkStart.trim(), fontTagsInfo.linkEnd.trim(), 'A');
            this.addItems(fontTagsInfo.footnoteStart.trim(), fontTagsInfo.footnoteEnd.trim(), 'F');
            this.sortItems();
            this.sortActions();
            // NoSuchElementException and IndexOutOfBoundsException are only printed and
            // construction goes on; any other Throwable, such as running out of memory, shows the
            // error screen and ends construction.
            try {
                if (content.trim().length() != 0) {
                    loadContent(content);
                }
            } catch (NoSuchElementException nsee) {
                nsee.printStackTrace();
            } catch (IndexOutOfBoundsException ioobe) {
                ioobe.printStackTrace();

            } catch (Throwable t) {
                t.printStackTrace();
                session.viewer.stateParams.put("errorMessage", Strings.get("outofmemory"));
                session.viewer.showErrorScreen();
                return;
            }
            lineCount = lines.length;
            // Stored on the session so a later canvas can be constructed from them through the
            // pageLines branch below.
            session.pageLinks = lines; // Pass it to RecordScreen
            session.pageParts = segments;

        } else {
            // Reuse path: the session's segment rows must match these lines one for one.
            lines = pageLines;
            segments = session.pageParts;
            lineCount = lines.length;
        }

        // Direction 2 keeps renderBuffer from recounting, so the first page counts titles forward
        // from focusIndex -1.
        navDirection = 2;
        buffer = Image.createImage(width, SplashCanvas.canvasHeight - (super.headerImage.getHeight() * 2));
        this.renderBuffer();
        // The subtitle starts three W widths from the left edge.
        scrollX = smallFont.stringWidth("W") * 3;
        // Created here but started by paintOverlay during the first paint, once it sees
        // startThread.
        loader = new Thread(this);
        super.threadState = 1;
        super.startThread = true;

        if (lineCount > pageSize) {
            super.hasMoreBelow = true;
        }

        selectedIndex = -1;
        // Blocks keys through isIdle until paint finishes its first full pass.
        busy = 1;
        loading = false;
        // Places the buffer just below the header.
        this.resetScrollY();

    }

    /**
     * It paints the canvas, it draws title + management of line highlighting
     */
    public final void paint(Graphics graphics) {

        // Clip reset to the full screen, since the previous paint may have left a narrower one.
        graphics.setClip(0, 0, getWidth(), getHeight());

        // A pending focus move with dirty set repaints only the highlight over what is already on
        // screen, skipping the buffer copy.
        if (highlighting && super.dirty == 1) {
            paintPending(graphics);
            super.dirty = 0;
            return;
        }
        // preparePaint draws the header and returns false when nothing below it needs redrawing.
        if (!this.preparePaint(graphics)) {
            return;
        }

        // Reset for next iteration
        headerDrawn = false;
        // The whole page is copied now, so the next highlight has no earlier one to erase.
        highlightTop = 0;

        // Clip to the content area so a buffer sitting partly above or below during a slide cannot
        // cover the header or bottom bar.
        graphics.setClip(0, super.headerImage.getHeight(), width, getHeight() - (super.headerImage.getHeight() * 2));

        if (needsBackground == 1) {
            this.paintBackground(graphics);
        }
        // During a slide drawY moves step by step toward the header height, so each paint shows
        // the buffer further along.
        graphics.drawImage(buffer, 0, drawY, 0);

        // Clip widened to the bottom bar for the menu, messages and commands.
        graphics.setClip(0, super.headerImage.getHeight(), width, getHeight() - super.headerHeight);

        this.paintOverlay(graphics);

        // After onSelect the highlight is redrawn on top of the fresh copy.
        if (forceRedraw) {
            this.paintPending(graphics);
            forceRedraw = false;
        }
        // The first completed pass releases key handling.
        busy = 0;
    }

    /**
     * Used in case when header is already drawn but highlighting is required
     */
    private void paintPending(Graphics graphics) {
        graphics.setClip(0, super.headerImage.getHeight(), width, SplashCanvas.canvasHeight - (super.headerHeight * 2));
        // For a page title, selectedIndex steps forward on a down move and back on an up move
        // unless onSelect forced the redraw or countPageTitles already recomputed it, then is
        // clamped to 0..imageUrls.length-1; e.g. with three titles, 2 stays 2 on another down
        // move.
        switch (actionState) {
            case ACTION_SCREEN:
                if (!forceRedraw && navDirection == 2 && selectedIndex < pageInfo.imageUrls.length - 1) {
                    selectedIndex++; // focus next on forward
                }
                if (moved == 0 && !forceRedraw && navDirection == 1 && selectedIndex > 0) {
                    selectedIndex--; // focus previous on back
                }

                selectedIndex = selectedIndex < 0 ? 0 : selectedIndex;
                selectedIndex = selectedIndex > pageInfo.imageUrls.length - 1 ? pageInfo.imageUrls.length - 1 : selectedIndex;
                // paintHighlight leaves drawY at highlightY, so the title is redrawn on the
                // focused row.
                this.paintPageTitle(graphics, selectedIndex);
                moved = 0;
                break;


            case ACTION_FILE:
            // For links the whole focused line is redrawn with its link parts highlighted.
            case ACTION_LINK:
                this.paintItem(graphics, highlightRow);
                break;
            default:
                break;
        }
        // The focus is now visible, so fire may activate it.
        highlighting = false;
        ready = true;
    }

    /**
     * Prepare paint i.e. Paints header and menu bars only
     */
    private boolean preparePaint(Graphics g) {
        // The busy screen is painted instead of the page.
        if (super.busyScreen == 1) {
            paintBusy(g);
            return false;
        }
        if (title != null && title.trim().length() == 0) {
            return false;
        }
        if (BaseCanvas.loading) {
            return false;
        }

        // With a menu open only the overlay is repainted and menuY is not reset, so the slide in
        // paintOverlay continues across paints.
        if (super.subMenuOpen || super.menuOpen) { // a menu is open
            this.paintOverlay(g);
            return false;
        }

        // Bottom of the screen, where the menu starts sliding up from.
        super.menuY = getHeight() - super.headerImage.getHeight();
        this.paintHeader(g); //  Draws header at top of the screen
        // dirty 0 means only the header, with its scrolling subtitle, needed drawing.
        if (super.dirty == 0) {
            return false;
        }
        // During a slide dirty stays 1 so each refresh copies the buffer again at the new drawY.
        if (!animatingDown && !animatingUp) {
            super.dirty = 0;
        }
        return true;
    }

    /**
     * draws the tiled background image
     */
    private void paintBackground(Graphics g) {
        // Tiles App.background in 8-pixel steps over the whole screen; clearing the flag limits
        // this to one paint per page turn.
        for (int x = 0; x < getWidth(); x += 8) {
            for (int y = 0; y < getHeight(); y += 8) {
                g.drawImage(App.background, x, y, Graphics.TOP | Graphics.LEFT);
            }
        }
        needsBackground = 0;
    }

    /**
     * Counts the page titles up to the end of the current page
     */
    private void countPageTitles() {
        int count = -1;
        for (int line = 0; line < pageSize + topIndex && line < lineCount; line++) {
            if (lines[line].equals(LINESEP)) {
                count++;
            }
        }
        selectedIndex = count;
        int onPage = 0;
        for (int line = topIndex; line < pageSize + topIndex && line < lineCount; line++) {
            if (lines[line].equals(LINESEP)) {
                onPage++;
            }
        }
        focusIndex = selectedIndex - onPage;
        moved = 1;
    }

    /**
     * Counts page titles and link segments up to the end of the current page
     */
    private void countLinks() {
        // Like countPageTitles, but also counts bold (type 4) and link-font (type 5) segments, so
        // itemIndex becomes the index of the last focusable item at or before the page end.
        int count = -1;
        for (int line = 0; line < pageSize + topIndex && line < lineCount; line++) {
            if (lines[line].equals(LINESEP)) {
                count++;
            }
            if (segments[line] != null) {
                for (int segIndex = 0; segIndex < segments[line].length; segIndex++) {
                    int[] seg = parseSegment(line, segIndex);
                    switch (seg[0]) {
                        case ACTION_LINK:
                        case ACTION_FILE:
                            count++;
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        itemIndex = count;
        selectionSet = 1;
    }

    /**
     * Draws the lines of the current page into the off-screen buffer
     */
    private void renderBuffer() {
        // Here drawY is a 4-pixel top margin inside the buffer; page turns set the screen position
        // afterwards.
        drawY = 4;
        Graphics graphics = buffer.getGraphics();
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        graphics.setColor(0);
        graphics.setFont(BaseCanvas.normalFont);
        // Only upward turns recount; going down, focusIndex simply continues from the previous
        // page's titles.
        if (navDirection == 1) {
            countPageTitles();
            countLinks();
        }
        for (int line = topIndex; line < pageSize + topIndex && line < lineCount; line++) {
            if (lines[line].equals(LINESEP)) {
                // focusIndex is capped at the last title so pageTitle stays within imageUrls.
                if (focusIndex < pageInfo.imageUrls.length - 1) {
                    focusIndex++;
                }
                this.paintPageTitle(graphics, focusIndex);
            } else if (segments[line] == null) {
                this.drawText(graphics, lines[line], itemX);
            } else {
                this.paintItem(graphics, line);
            }
            // Advances by the font the line's drawing left set, so a line ending in another font
            // changes the spacing.
            drawY += graphics.getFont().getHeight();
        }
    }

    /**
     * Paint overlay
     */
    private void paintOverlay(Graphics g) {
        if (super.menuOpen) {
            // slide the menu up by two pixels until it fits on screen
            if (super.menuY >= getHeight() - smallFont.getHeight() - ((session.menuLabels.size() - 1) * menuFont.getHeight() + 1)) {
                super.menuY -= 2;
            }
            this.paintMenu(g, session);
        }

        if (!menuBarHidden) {
            this.paintMenuBar(g, session.menuLabels);
        }


        // update the information bar
        super.errorMessage = (String) session.viewer.stateParams.get("errorMessage");
        if (errorMessage != null) {
            if (!App.suppressAlert) {
                errorMessage += " " + Strings.get("press_any_key_to_continue");
            }
            this.paintMessage(g, errorMessage);
        }

        // messageType 1 shows infoMessage; type 0 shows the last-record prompt, which isIdle
        // clears on the next key.
        if (super.messageType == 1 && super.showMessage) {
            this.paintMessage(g, super.infoMessage); // display info message
        }

        if (super.showMessage && messageType == 0) {
            this.paintMessage(g, Strings.get("last_record") + " " + Strings.get("press_any_key_to_continue"));
        }

        this.paintCommands(g);
        // Starts loader once per Thread object; clearing startThread keeps later paints from
        // starting it again.
        if (loader != null && startThread) {
            busyScreen = 0;
            startThread = false;
            loader.start();
        }
    }

    private void paintPageTitle(Graphics g, final int index) {
        final String pTitle = this.pageTitle(index);
        // Centres the title using bold widths; width 240 and a 100-pixel title start at x 70.
        // Afterwards color and font return to black normal text for the following lines.
        final int start = width / 2 - boldFont.stringWidth(pTitle) / 2;

        g.setColor(25, 25, 112);
        g.setFont(fontFor((byte) 4));
        paintHighlight(g, pTitle, start);
        this.drawText(g, pTitle, start);
        g.setColor(0x00);
        g.setFont(fontFor((byte) 1));
    }

    private void paintHighlight(Graphics g, final String text, final int x) {
        // Does nothing unless highlighting or forceRedraw is set; the pink box is placed at
        // highlightY.
        if (!(highlighting || forceRedraw)) {
            return;
        }
        g.setColor(255, 192, 192);
        g.fillRect(x, highlightY, g.getFont().stringWidth(text), g.getFont().getHeight());
        g.setColor(25, 25, 112);

        // A previous highlight (highlightTop > 0) is first painted over in white and redrawn
        // plain.
        if (highlightTop > 0) {
            g.setColor(0xffffff);
            g.fillRect(textX, highlightTop, g.getFont().stringWidth(this.highlightText), g.getFont().getHeight());
            g.setColor(25, 25, 112);
            drawY = highlightTop;
            this.drawText(g, highlightText, textX);
            // If that highlight ran on beyond its line, the following plain lines are erased whole
            // and the next segmented line up to its first segment end, mirroring the continuation
            // paintItem drew.
            if (headerDrawn) {
                drawY += super.lineHeight;
                int length = 0;
                segmentOffset++;
                headerDrawn = false;
                for (int i = segmentOffset; i < lineCount; i++) {
                    if (segments[i] == null) {
                        g.setColor(0xffffff);
                        g.fillRect(itemX, drawY, g.getFont().stringWidth(lines[i]), g.getFont().getHeight());
                        g.setColor(25, 25, 112);
                        this.drawText(g, lines[i], itemX);
                        drawY += super.lineHeight;
                    } else {
                        int[] segment = parseSegment(i, 0);
                        length = segment[1];
                        String textSegment = lines[i].substring(0, length);
                        g.setColor(0xffffff);
                        g.fillRect(itemX, drawY, g.getFont().stringWidth(textSegment.trim()), g.getFont().getHeight());
                        g.setColor(25, 25, 112);
                        this.drawText(g, textSegment.trim(), itemX);
                        break;
                    }
                }
            }
        }

        // Recorded for the next call to erase; drawY is left at highlightY so the caller's
        // drawText lands on the focused row.
        drawY = highlightY;
        highlightText = text;
        textX = x;
        highlightTop = highlightY;
        segmentOffset = highlightRow;
    }

    /**
     * paints segmented links, and any string it finds unsegmented
     */
    private void paintItem(Graphics graphics, int lineIndex) {
        boolean segmented = false;
        int stringLength = 0, startPos = 0, endPos = 0, xPos = 5;
        String textSegment = null;

        final int segmentCount = this.segments[lineIndex].length;
        stringLength = this.lines[lineIndex].length();

        // start with the font of the last segment of the nearest segmented line above
        int lastLine = lineIndex;
        textSegment = null;
        // Font carries across lines: each segment's type sets the font of the text after it, so
        // the last segment above decides how this line begins; with no segmented line above, the
        // current font stays.
        while (--lastLine >= 0 && segments != null) {
            if (segments[lastLine] != null) {
                int[] lastSegment = parseSegment(lastLine, segments[lastLine].length - 1);
                final byte fontType = (byte) lastSegment[0];
                graphics.setFont(fontFor(fontType));
                break;
            }
        }

        // Each "type|end" segment closes the text drawn so far; for "see link here" with "5|4" and
        // "1|9", "see " uses the inherited font, "link " the link font and "here" the normal font.
        for (int i = 0; i < segmentCount; i++) { // draw all the segments
            int[] seg = parseSegment(lineIndex, i);
            endPos = seg[1];
            textSegment = lines[lineIndex].substring(startPos, endPos);
            // While highlighting, only bold or link-font parts are redrawn, inside a pink box;
            // other parts keep what is already on screen.
            if (highlighting && (graphics.getFont().equals(BaseCanvas.boldFont) || graphics.getFont().equals(BaseCanvas.linkFont))) {
                paintHighlight(graphics, textSegment, xPos);
                drawText(graphics, textSegment, xPos);
            }

            if (!highlighting) {
                drawText(graphics, textSegment.trim(), xPos);
            }			

            // x advances by the untrimmed width so trimmed text keeps its column.
            xPos += graphics.getFont().stringWidth(textSegment);
            startPos = endPos;
            graphics.setFont(fontFor((byte) seg[0]));
        }

        // Text after the last segment end, drawn in the font the last segment set.
        textSegment = lines[lineIndex].substring(startPos, stringLength);

        if (endPos <= stringLength) {
            // A highlighted tail means the link continues on the next lines.
            if (highlighting && (graphics.getFont().equals(BaseCanvas.boldFont) || graphics.getFont().equals(BaseCanvas.linkFont))) {
                segmented = true;
                paintHighlight(graphics, textSegment, xPos);
            }

            drawText(graphics, textSegment, xPos);
        }
        // Continuation: following plain lines are boxed whole, and the next segmented line up to
        // its first segment end; headerDrawn lets the next paintHighlight erase them.
        if (segmented) {
            lineIndex++;
            headerDrawn = true;
            drawY += super.lineHeight;
            for (int i = lineIndex; i < lineCount; i++) {
                if (segments[i] == null) {
                    graphics.setColor(255, 192, 192);
                    graphics.fillRect(itemX, drawY, graphics.getFont().stringWidth(lines[i]), graphics.getFont().getHeight());
                    graphics.setColor(25, 25, 112);
                    this.drawText(graphics, lines[i], itemX);
                    drawY += super.lineHeight;
                } else {
                    int[] segment = parseSegment(i, 0);
                    stringLength = segment[1];
                    String str = lines[i].substring(0, stringLength);
                    graphics.setColor(255, 192, 192);
                    graphics.fillRect(itemX, drawY, graphics.getFont().stringWidth(str.trim()), graphics.getFont().getHeight());
                    graphics.setColor(25, 25, 112);
                    this.drawText(graphics, str.trim(), itemX);
                    break;
                }
            }
        }
    }

    /**
     * draws the actual String
     */
    private void drawText(Graphics g, String text, int xPos) {
        g.drawString(text, xPos, drawY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Returns the font for a font type
     */
    private static Font fontFor(final byte fontType) {
        // Codes 1 to 5 map to normal, large, small, bold and link fonts; any other code returns
        // null. Codes 4 and 5 equal ACTION_LINK and ACTION_FILE, which is how the link searches
        // recognise links by font type.
        Font f = null;
        switch (fontType) {
            case 1:
                f = BaseCanvas.normalFont;
                break;
            case 2:
                f = BaseCanvas.largeFont;
                break;
            case 3:
                f = BaseCanvas.smallFont;
                break;
            case 4:
                f = BaseCanvas.boldFont;
                break;
            case 5:
                f = BaseCanvas.linkFont;
                break;
            default:
                break;
        }
        return f;
    }

    /**
     * Resets Scroll y
     */
    private void resetScrollY() {
        drawY = super.headerImage.getHeight();
    }

    /**
     * reuturns tag-info splits the segment info. It is of the form font|lengthToDraw
     */
    private int[] parseSegment(int lineIndex, int segmentIndex) {
        // Splits "type|end" at the bar into {type, end}; e.g. "5|12" gives {5, 12}. Spaces are
        // trimmed; a missing bar or a non-number throws.
        int[] range = new int[2];
        String segment = segments[lineIndex][segmentIndex];
        range[0] = Integer.parseInt(segment.substring(0, segment.indexOf("|")).trim());
        range[1] = Integer.parseInt(segment.substring(segment.indexOf("|") + 1).trim());
        return range;
    }

    /**
     * A held key acts like repeated presses.
     */
    public final void keyRepeated(int keyCode) {
        keyPressed(keyCode);
    }

    public final void keyPressed(final int keyCode) {
        // Any key marks the canvas dirty so the next paint redraws below the header; isIdle may
        // then consume the key.
        super.dirty = 1;
        if (!this.isIdle()) {
            return;
        }

        switch (keyCode) {

            // What the right soft key does depends on its current label.
            case RIGHT_SOFT_KEY:
                if (super.rightLabel.equals("Options")) {
                    optionsRequested = true;
                    optionsLevel = 1;
                    updateCommands();
                } else if (rightLabel.equals("Cancel")) {
                    drawY = super.headerImage.getHeight();
                    updateCommands();
                    AppContext.gcAndPause();
                } else if (rightLabel.equals("No")) {
                    showMessage = false;
                    clearMessage();
                    drawY = super.headerImage.getHeight();
                    refresh();
                } else {
                    handleRightKey(session);
                }
                break;
            case KEY_FIRE:
            case LEFT_SOFT_KEY:

                // Fire activates the focused item only when its highlight is shown, it is a title,
                // link or file link, and no menu is open; otherwise the left-label command runs,
                // or command 13 while the right label reads "No".
                if (!ready || actionState != ACTION_SCREEN && actionState != ACTION_FILE && actionState != ACTION_LINK || keyCode == LEFT_SOFT_KEY || super.menuOpen) {
                    if (leftLabel != null && leftLabel.length() != 0) {
                        if (super.rightLabel.equals("No")) {
                            session.handleCommand(13);
                        } else {
                        handleLeftKey(session);
                        }
                    }
                    return;
                }

                session.activateSelection();
                break;

            case KEY_UP:
                // With a menu or submenu open the arrows move within it; otherwise they scroll
                // only when messageType is 0.
                if (super.menuOpen) {
                    moveMenu(1, session.menuLabels.size());
                } else if (super.subMenuOpen) {
                    moveMenu(1, session.menuExtras.size());
                } else if (super.messageType == 0) {
                    navDirection = 1;
                    this.scrollUp();
                }
                break;

            case KEY_DOWN:
                if (super.menuOpen) {
                    moveMenu(0, session.menuLabels.size());
                } else if (super.subMenuOpen) {
                    moveMenu(0, session.menuExtras.size());
                } else if (super.messageType == 0) {
                    navDirection = 2;
                    this.scrollDown();
                }
                break;

            default:
                if (super.menuOpen) {
                    menuKey(keyCode, session);
                }

        }
    }

    private void scrollUp() {
        boolean call = false;
        // Three cases: focus an earlier item on this page, turn back a page, or at the top clear
        // the focus; findPrevLink updates the focus whenever it succeeds.
        if (this.findPrevLink() && itemIndex > -1) {
            // itemIndex is lowered unless countLinks has just recounted it.
            if (selectionSet == 0 && itemIndex > 0) {
                itemIndex--;
            }
            selectionSet = 0;
            highlighting = true;
            call = true;
        } else if (scrollPos > pageSize) {
            animatingUp = true;
            ready = false;
            textX = 0;
            highlightTop = 0;
            drawY = super.headerHeight + 2;
            // With pageSize 17, scrollPos 34 and topIndex 17 become 17 and 0; focusLine at the
            // line past the page makes findPrevLink start from the page's last line.
            scrollPos -= pageSize;
            topIndex -= pageSize;
            focusLine = topIndex + pageSize;
            focusSegment = 0;
            super.hasMoreBelow = true;
            call = true;
            this.renderBuffer();
            // The buffer starts a full page above the header so run slides it down into place.
            drawY = super.headerImage.getHeight() - (pageSize * super.lineHeight);
            this.startAnimation();

        } else {
            // Top of the document: focus and counters are reset, and a repaint happens only when
            // something changes.
            if (focusLine > -1) {
                focusLine--;
            }

            if (super.hasMoreAbove) {
                super.hasMoreAbove = false;
                call = true;
            }

            if (itemIndex > -1 || topIndex != 0) {
                call = true;
            }

            drawY = super.headerImage.getHeight();
            ready = false;
            selectedIndex = -1;
            itemIndex = -1;
        }
        if (call) {
            refresh();
        }
    }

    private void scrollDown() {
        // findNextLink runs first; the page turns when it finds nothing, when there are no link
        // targets, or when itemIndex has reached their count.
        if (!this.findNextLink() || pageInfo.linkTargets == null || itemIndex >= pageInfo.linkTargets.size()) {
            if (scrollPos < lineCount) {
                animatingDown = true;
                ready = false;
                textX = 0;
                highlightTop = 0;
                scrollPos += pageSize;
                topIndex += pageSize;
                // focusLine just before the new page so findNextLink starts at its first line.
                focusLine = topIndex - 1;
                focusSegment = 0;
                super.hasMoreAbove = true;
                this.renderBuffer();
                // The buffer starts at the bottom bar so run slides it up.
                drawY = getHeight() - super.headerImage.getHeight();
                this.startAnimation();

            } else {
                // Last page: focus advances and the counters are pushed one past the last title or
                // target, marking the end.
                if (focusLine < lineCount) {
                    focusLine++;
                }

                if (super.hasMoreBelow) {
                    super.hasMoreBelow = false;
                }

                ready = false;
                drawY = super.headerImage.getHeight();
                if (!highlighting && pageInfo.imageUrls != null && selectedIndex == pageInfo.imageUrls.length - 1) {
                    selectedIndex = pageInfo.imageUrls.length;
                }

                if (!highlighting && pageInfo.linkTargets != null && itemIndex == pageInfo.linkTargets.size() - 1) {
                    itemIndex = pageInfo.linkTargets.size();
                }
            }
			
        } else if (itemIndex < pageInfo.linkTargets.size()) {
            if (itemIndex < pageInfo.linkTargets.size() - 1) {
                itemIndex++;
            }
            highlighting = true;
        }
        refresh();
    }

    private void startAnimation() {
        // The new thread runs run(), whose slide loops act on the animating flag the caller has
        // already set; needsBackground has the first slide paint fill the screen behind the moving
        // buffer.
        Thread t = new Thread(this);
        animFlag = 1;
        needsBackground = 1;
        t.start();
    }

    // Thread Methods
    public final void run() {

        // Body of every thread created here. A slide moves drawY one line height per refresh until
        // it reaches the header height, then returns; from 300 with header 20 and line height 16
        // it goes 284, 268, and so on, clamped to 20.
        while (animatingDown && animFlag == 1) {
            try {
                if (drawY > headerImage.getHeight()) {
                    drawY -= super.lineHeight;
				
                    if (drawY < headerImage.getHeight()) {
                        drawY = headerImage.getHeight();
                    }
                } else {
                    animatingDown = false;
                    return;
                }
                this.refresh();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }


        // The upward slide mirrors it, coming from above the header.
        while (animatingUp && animFlag == 1) {
            try {
                if (drawY < headerImage.getHeight()) {
                    drawY += super.lineHeight;
                    if (drawY > headerImage.getHeight()) {
                        drawY = headerImage.getHeight();
                    }
                } else {
                    animatingUp = false;
                    return;
                }
                this.refresh();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // While loading with a busy screen, repaint every 2 seconds.
        while (loading && busyScreen == 1) {
            this.refresh();
            try {
                Thread.sleep(2000);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
        // Only the loader thread stays here, refreshing every 100 ms, which also scrolls the
        // subtitle; other threads fall through and end.
        while (threadState == 1 && Thread.currentThread() == loader) {
            try {
                this.refresh();
                Thread.sleep(100);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Paints the top banner area with scrolling text
     */
    private void paintHeader(Graphics g) {
        // gap is two W widths kept clear at each side of the header.
        final int gap = smallFont.stringWidth("W") * 2;
        g.setClip(0, 0, width, headerImage.getHeight());
        g.setFont(smallFont);
        g.setColor(255, 255, 255);
        // The header image is drawn at every x across the width, filling the bar.
        for (int i = 0; i < getWidth(); i++) {
            g.drawImage(headerImage, i, 0, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(gap, 0, width - gap * 2, headerImage.getHeight());
        g.drawString(subtitle, scrollX, 3, Graphics.TOP | Graphics.LEFT);
        // scrollX moves left one pixel per paint; when the text's right end meets the left clip
        // edge it restarts at the right edge; with gap 20 and a 150-pixel subtitle it wraps at
        // scrollX -130 to width - 20.
        scrollX = (scrollX + smallFont.stringWidth(subtitle) - gap) == 0 ? width - gap : --scrollX;
        g.setColor(0x00);
    }

    /**
     * Extracts the title from page
     */
    private String pageTitle(int index) {
        String url = null;
        String rawtitle = null;
        // Takes the name between the last '/' and the first '.', so "pages/intro.png" gives
        // "intro", shown as "View - intro".
        int endIndex = (rawtitle = pageInfo.imageUrls[index]).indexOf(".");
        if (endIndex == -1) {
            endIndex = rawtitle.length();
        }
        rawtitle = rawtitle.substring(0, endIndex);
        int startIndex = rawtitle.lastIndexOf('/') + 1;
        rawtitle = rawtitle.substring(startIndex);
        rawtitle = formatTitle(rawtitle);

        return rawtitle;
    }

    private String formatTitle(final String header) {
        String url = null;
        final int maxWidth = width - 10;
        url = "View - " + header.trim();

        // Truncated when wider than the screen less 10 pixels, measured in the normal font.
        if (normalFont.stringWidth(url) > maxWidth) {
            url = truncate(maxWidth, url);
        }
        return url;
    }

    private boolean findNextLink() {
        // Starts at the page top, or just after the current focus.
        int start = topIndex;
        boolean linkFound = false;
        if (focusLine != -1) {
            start = focusLine + 1;
        }

        // The first page break or the first bold or link-font segment wins; its line becomes
        // focusLine and highlightRow and setFocusRow places the highlight. Returns false when the
        // rest of the page has none.
        for (int line = start; line < topIndex + pageSize && line < lineCount; line++) {
            if (lines[line].equals(LINESEP)) {
                actionState = ACTION_SCREEN;
                highlightRow = line;
                focusLine = line;
                setFocusRow(line - topIndex);
                return true;
            }

            if (segments[line] != null) {
                for (int segIndex = 0; segIndex < segments[line].length; segIndex++) {
                    int[] seg = parseSegment(line, segIndex);
                    switch (seg[0]) {
                        case ACTION_LINK:
                            actionState = ACTION_LINK;
                            linkFound = true;
                            focusLine = line;
                            focusSegment = segIndex;
                            this.setFocusRow(line - topIndex);
                            highlightRow = line;
                            break;
                        case ACTION_FILE:
                            // linkIndex moves with each file link found but never past
                            // the footnote targets (MarkupLoader.scrollTags) less one.
                            if (linkIndex < MarkupLoader.scrollTags.size() - 1) {
                                linkIndex++;
                            }
                            actionState = ACTION_FILE;
                            linkFound = true;
                            focusLine = line;
                            focusSegment = segIndex;
                            this.setFocusRow(line - topIndex);
                            highlightRow = line;
                            break;
                        default:
                            break;
                    }
                    if (linkFound) {
                        break;
                    }
                }
                if (linkFound) {
                    return linkFound;
                }
            }
        }

        return linkFound;
    }

    private boolean findPrevLink() {
        int start = topIndex + pageSize;
        boolean linkFound = false;

        // With no focus there is nothing earlier to step back to, so the caller turns the page or
        // resets.
        if (focusLine == -1) {
            return false;
        }

        if (focusLine != -1) {
            start = focusLine - 1;
        }
        if (itemIndex == 0 && focusLine == -1) {
            start = -1;
            focusLine = 0;
        }
        // Scans back from the line above the focus to topIndex, and within each line from the last
        // segment, by the same rules as findNextLink.
        for (int line = start; line >= topIndex && line < lines.length; line--) {
            if (lines[line].equals(LINESEP)) {
                actionState = ACTION_SCREEN;
                highlightRow = line;
                focusLine = line;
                setFocusRow(line - topIndex);
                return true;
            }
            if (segments[line] != null) {
                for (int segIndex = segments[line].length - 1; segIndex >= 0; segIndex--) {
                    int[] seg = parseSegment(line, segIndex);
                    switch (seg[0]) {
                        case ACTION_LINK:
                            actionState = ACTION_LINK;
                            linkFound = true;
                            focusSegment = segIndex;
                            focusLine = line;
                            setFocusRow(line - topIndex);
                            highlightRow = line;
                            break;
                        case ACTION_FILE:
                            if (linkIndex > 0) {
                                linkIndex--;
                            }
                            actionState = ACTION_FILE;
                            linkFound = true;
                            focusSegment = segIndex;
                            focusLine = line;
                            setFocusRow(line - topIndex);
                            highlightRow = line;
                            break;
                        default:
                            break;
                    }
                    if (linkFound) {
                        break;
                    }
                }
                if (linkFound) {
                    return linkFound;
                }
            }
        }

        return linkFound;
    }

    public final void onSelect() {
        // With "Cancel" on the right soft key only the commands are updated.
        if (super.rightLabel.equals("Cancel")) {
            this.updateCommands();
            AppContext.gcAndPause();
            return;
        }

        // Otherwise a fresh loader thread is prepared for paintOverlay to start, and forceRedraw
        // makes the next paint redraw the highlight.
        forceRedraw = true;
        drawY = super.headerImage.getHeight();
        loader = new Thread(this);
        super.busyScreen = 0;
        startThread = true;
        threadState = 1;
        this.refresh();
    }

    private void setFocusRow(int rowIndex) {
        // Maps a row within the page to screen y; row 3 with 16-pixel lines and a 20-pixel header
        // gives 3*16 + 20 + 2 = 70.
        highlightY = rowIndex * linkFont.getHeight() + super.headerHeight + 2;
    }

    private void addItems(final String href, final String content, final char type) {
        // Pairs the n-th comma item of href with the n-th of content; "3,7" and "a,b" with type
        // 'F' add texts 3 and 7, values a and b, and types "5","5". An empty href adds nothing;
        // 'A' items also go to the action lists.
        if (!href.equals("")) {
            String src = null;
            String hrf = href;
            String cnt = content;

            while (true) {
                if (hrf.indexOf(",") != -1) {
                    int ix = hrf.indexOf(",");
                    itemTexts.addElement(hrf.substring(0, ix));
                    if (type == 'A') {
                        actionLabels.addElement(hrf.substring(0, ix));
                    }

                    hrf = hrf.substring(ix + 1);

                    // content must hold at least as many items as href, or this indexOf finds no
                    // comma and substring throws.
                    ix = cnt.indexOf(",");
                    src = cnt.substring(0, ix);
                    itemValues.addElement(src);

                    if (type == 'A') {
                        actionValues.addElement(src);
                    }

                    cnt = cnt.substring(ix + 1);
                } else {
                    if (hrf.equals("")) {
                        return;
                    }
                    itemTexts.addElement(hrf);
                    if (type == 'A') {
                        actionLabels.addElement(hrf);
                    }

                    itemValues.addElement(String.valueOf(cnt));
                    if (type == 'A') {
                        actionValues.addElement(cnt);
                    }
                    src = "";
                    hrf = "";
                    cnt = "";
                }
                if (type == 'B') {
                    itemTypes.addElement(Integer.toString(ITEM_BM));
                } else if (type == 'I') {
                    itemTypes.addElement(Integer.toString(ITEM_LINK));
                } else if (type == 'A') {
                    itemTypes.addElement(Integer.toString(ACTION_LINK));
                } else if (type == 'F') {
                    itemTypes.addElement(Integer.toString(ACTION_FILE));
                }
            }
        }
    }

    private void sortItems() {
        try {
            // Exchange sort, ascending by the numeric value of each text; values and types are
            // swapped in step so entries stay aligned. An Error during the sort is caught and
            // ignored, leaving the order as far as it got.
            Object one, two;
            for (int i = 0; i < itemTexts.size(); i++) {
                for (int j = i + 1; j < itemTexts.size(); j++) {
                    one = itemTexts.elementAt(i);
                    two = itemTexts.elementAt(j);
                    if (Integer.parseInt(one.toString()) > Integer.parseInt(two.toString())) {
                        Object obTemp = itemTexts.elementAt(j);
                        itemTexts.setElementAt(itemTexts.elementAt(i), j);
                        itemTexts.setElementAt(obTemp, i);

                        obTemp = itemValues.elementAt(j);
                        itemValues.setElementAt(itemValues.elementAt(i), j);
                        itemValues.setElementAt(obTemp, i);

                        obTemp = itemTypes.elementAt(j);
                        itemTypes.setElementAt(itemTypes.elementAt(i), j);
                        itemTypes.setElementAt(obTemp, i);
                    }
                }
            }
        } catch (Error e) {
        }
    }

    private void sortActions() {
        // Selection sort by numeric label: position i takes the smallest remaining label, swapped
        // in as each smaller one is found; 5,2,9,1 becomes 1,5,9,2 after i = 0 and 1,2,5,9 at the
        // end. Values move with their labels.
        int pos = 0;
        for (int i = 0; i < actionLabels.size(); i++) {
            pos = i;
            int sortKey = Integer.parseInt((String) actionLabels.elementAt(i));
            for (int j = i + 1; j < actionLabels.size(); j++) {
                if (sortKey > Integer.parseInt((String) actionLabels.elementAt(j))) {
                    Object obTemp = (String) actionLabels.elementAt(j);
                    actionLabels.setElementAt(actionLabels.elementAt(pos), j);
                    actionLabels.setElementAt(obTemp, pos);
                    sortKey = Integer.parseInt((String) obTemp);

                    obTemp = (String) actionValues.elementAt(j);
                    actionValues.setElementAt(actionValues.elementAt(pos), j);
                    actionValues.setElementAt(obTemp, pos);
                }
            }
        }
    }

    /**
     * Splits the content into lines and their segments
     */
    private void loadContent(final String pageText) {
        TextPager textPager = null;
        final Vector cacheVector = new Vector();
        // TextPager counts character offsets in the static totalOffset, so it is reset before each
        // document.
        TextPager.totalOffset = 0;
        Vector segmentVector = new Vector();
        Vector segmentsVector = new Vector();
        // This vector holding one null is the segment row of every page-break line; buildSegments
        // turns it into a null row.
        segmentsVector.addElement(null);
        String nextLine = null;

        textPager = new TextPager(pageText, width, itemTexts, itemValues, itemTypes);
        // Once TextPager holds the item lists, this canvas drops its references.
        itemTexts = null;
        itemValues = null;
        itemTypes = null;

        AppContext.gcAndPause();

        while (true) {
            // Stops when the pager is out of lines, unless the last marker sits exactly at the
            // current offset, so a page break at the very end is still added.
            if (!textPager.hasMoreElements() && (pageMarkers.size() <= 0 || Integer.parseInt((String) (String) pageMarkers.lastElement()) != TextPager.totalOffset)) {
                break;
            }

            System.gc();
            Runtime.getRuntime().gc();

            // A marker at the current offset inserts a page break and advances the offset by one
            // instead of taking a line.
            if (pageMarkers.indexOf(TextPager.totalOffset + "") != -1) {
                cacheVector.addElement(LINESEP);
                segmentVector.addElement(segmentsVector);
                TextPager.totalOffset++;
                continue;
            }
            nextLine = textPager.nextElement().toString();
            // Each wrapped line's markers become its segment row.
            segmentVector.addElement(textPager.markers);
            cacheVector.addElement(nextLine);
        }

        // Trailing empty lines are dropped from lines only, so segments may hold more rows than
        // lines; an empty result makes lastElement throw NoSuchElementException, which the
        // constructor catches.
        while (cacheVector.lastElement().equals("")) {
            cacheVector.removeElementAt(cacheVector.size() - 1);
        }

        lines = new String[cacheVector.size()];

        this.buildSegments(segmentVector);
        cacheVector.copyInto(lines);

        AppContext.gcAndPause();
    }

    private void buildSegments(final Vector segLines) {
        // One row per entry; a row whose vector contains a null element becomes null, as for page
        // breaks, otherwise it holds the elements' strings.
        segments = new String[segLines.size()][];
        if (segLines != null) {
            Vector seg = null;
            for (int i = 0; i < segLines.size(); i++) {
                seg = (Vector) segLines.elementAt(i);
                if (null != seg) {
                    segments[i] = new String[seg.size()];
                }
                for (int segIndex = 0; segIndex < seg.size(); segIndex++) {
                    seg = (Vector) segLines.elementAt(i);

                    if (null != seg) {
                        if (null != seg.elementAt(segIndex)) {
                            segments[i][segIndex] = seg.elementAt(segIndex).toString();
                        } else {
                            segments[i] = null;
                        }
                    }

                }
            }
        }
    }

    /**
     * Get all page markers and store them
     */
    private void parsePageMarkers(String markup) {
        // Runs only while pageInfo is loading images and there is markup; the comma list is split
        // into pageMarkers as strings.
        if (!pageInfo.loadingImages || markup.equals("")) {
            return;
        }
        while (true) {
            if (markup.indexOf(",") != -1) {
                int ix = markup.indexOf(",");
                pageMarkers.addElement(markup.substring(0, ix));
                markup = markup.substring(ix + 1);
            } else if (markup.equals("")) {
                break;
            } else {
                pageMarkers.addElement(markup);
                markup = "";
            }
        }
        // A first marker of "1" indents the title by two spaces and adds 2 to indentOffset.
        if (pageMarkers.elementAt(0).equals("1")) {
            title = "  " + title;
            indentOffset += 2;
        }
    }

    /**
     * Walks segments from the end, counting type-7 segments down from MarkupLoader.scrollTags.size() - 1, and
     * returns the row whose count equals linkIndex. If none matches, it returns 0.
     */
    public final int findFocusRow() {
        boolean found = false;
        int row = 0;
        int tagIndex = MarkupLoader.scrollTags.size() - 1;
        for (int i = segments.length - 1; i >= 0; i--) {
            if (segments[i] != null) {
                for (int j = segments[i].length - 1; j >= 0; j--) {
                    // The type is the text before the bar, compared as a string with "7".
                    String seg = segments[i][j].substring(0, segments[i][j].indexOf("|"));
                    if (seg.equals(String.valueOf(7))) {
                        if (linkIndex == tagIndex) {
                            row = i;
                            found = true;
                            break;
                        }

                        tagIndex--;
                    }
                }
                if (found) {
                    return row;
                }
            }
        }
        return row;
    }

    public final void scrollToItem(final int offset) {
        // Finds the 1-based page holding line offset, the smallest index with offset < index *
        // pageSize; pageSize 17 and offset 40 give 3.
        int index = 1;
        while (offset >= index * pageSize) {
            index++;
        }
        // scrollPos / pageSize is the current page number, so actual is the number of pages to
        // move; with scrollPos 17 it is 2, moving topIndex to 34. Only forward moves happen; a
        // target on or above the current page leaves the view as it is.
        int actual = index - scrollPos / pageSize;
        if (scrollPos < lineCount && actual > 0) {

            animatingDown = true;
            textX = 0;
            highlightTop = 0;
            scrollPos += pageSize * actual;
            topIndex += pageSize * actual;
            focusLine = topIndex - 1;
            focusSegment = 0;
            super.hasMoreAbove = true;
            // The new page is rendered before the slide starts, as scrollDown does.
            this.renderBuffer();
            // As in scrollDown, the buffer starts at the bottom bar and run slides it up.
            drawY = getHeight() - super.headerImage.getHeight();
            this.startAnimation();
        }
    }
}
