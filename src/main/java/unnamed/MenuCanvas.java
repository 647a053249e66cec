/*
 * Shows one menu page at a time, either as a vertical text list with optional per-row icons or,
 * for page types 1, 12 and 13, as a centred grid of icons cut from a strip image. The content sits
 * below a top bar image and a title bar and above an item strip. The constructor and open build a
 * page the same way: they choose the title, then either size and render listImage and
 * highlightImage through drawList, or split the icon strip and render menuImage through
 * buildIconGrid. keyPressed turns keys into list or grid moves, digit picks, confirm-dialog
 * answers and text entry, and passes the chosen index to the navigator's onAction. paint draws
 * from the cached images and starts run on a new thread when it is not already looping; run
 * repeats while keyState is 1, so setting keyState to 0 stops it. Much of the state it reads and
 * writes is static on TextEntryCanvas (transitioning, scrolling, actionPending, displayedText,
 * hintLabel) and is shared with other canvases.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The Runnable side is the animation loop in run; paint launches it, and other methods steer it
 * through keyState, the slide flags and the row scroll offsets.
 */
public final class MenuCanvas extends TextEntryCanvas
implements Runnable {

    //   menu item list
    public String[] items;
    //   currently highlighted item index
    public int selected;
    //   true once a numeric selection was made; blocks further keys
    public boolean repaintPending;
    //   number of list rows that fit on screen
    public int visibleRows;
    //   reference to the parent browsing page
    public MobiBasePage navigator;

    //   true when the header must be redrawn
    public boolean redraw = true;
    //   rendered list image (double-buffered)
    public Image listImage = null;
    //   highlighted item overlay image
    public Image highlightImage = null;
    //   true when scrolling upward
    public boolean scrollingUp = false;
    //   total pixel height of the full list
    private int totalHeight = 0;
    //   title string for the current page
    public String title = null;
    //   index of the next icon taken from the icon strip
    public static int iconCount = 0;
    //   the strip index of each grid page's first icon, by page type, once it has been opened
    private static Hashtable iconStarts = new Hashtable();
    //   true while the opening stripe effect runs; keys are ignored meanwhile
    public static boolean active = true;
    //   Y offset of the even stripe columns
    private short stripeOffsetEven = 0;
    //   Y offset of the odd stripe columns
    private short stripeOffsetOdd = 0;

    //  vertical scroll offset of the icon grid
    public int gridScrollY = 0;
    //  optional full-screen background image
    public Image backgroundImage = null;
    //  Y offset for list scroll
    private int scrollY = 0;
    //  width of the last drawn item icon, used to offset labels
    public short textOffset = 0;
    //  index of first visible item in scroll window
    public short firstVisible = 0;
    //  pixel offset for partial item scroll
    public int scrollPixels = 0;
    //  pixel offset of the row scroll animation
    public int itemPixels = 0;
    //  true once the whole list was drawn; later draws clip to the selection
    public boolean needsFullRepaint = false;
    //  Shared horizontal scroll offset for marquee list animation
    public static short marqueeX = 0;
    /*  ---- layout / icon grid fields -------------------------------- */
    //   array of icon images
    public Image[] icons;
    //    cursor highlight icon image
    public Image gridCursorImage = null;
    //    rendered icon grid
    public Image menuImage;
    //    Y position where the content area starts
    public int menuTop = 0;
    //    true when icon grid needs rebuilding
    public boolean iconsDirty = true;
    //    X position of the first grid column
    public int iconStartX;
    //    pixel gap between icons
    public byte iconGap;
    //    width of a single icon
    public byte iconWidth;
    //    cursor pixel X position
    public int cursorX;
    //    cursor pixel Y position
    public int cursorY;
    //    number of icons per row
    public byte iconsPerRow = 0;
    //    height of a single icon
    public byte iconHeight;
    //    index of last icon in list
    public byte lastIconIndex;
    //    total number of icon rows
    public byte rowCount;
    //    1-based current row
    public byte currentRow = 1;
    //    1-based current column
    public byte currentColumn = 1;
    //    icon count in last (partial) row
    public byte lastRowColumns;
    //    number of fully-visible icon rows
    public byte visibleIconRows = 0;

    /**
     * Builds the first page for items. Two early exits leave the canvas unbuilt with active
     * cleared: no items while a confirm prompt or message is up, or a top bar image that could not
     * be loaded. Otherwise items is kept, the header images and heights are set, and the list or
     * grid image is rendered so the first paint has something to draw.
     */
    public MenuCanvas(String[] items, MobiBasePage navigator) {
        this.navigator = navigator;
        // A previous canvas left in pageScreen gets keyState 0, which ends a loop like run here that
        // only spins while keyState is 1. Clearing pageScreen keeps this from happening twice.
        if (MobiBasePage.pageScreen != null) {
            MobiBasePage.pageScreen.keyState = 0;

            MobiBasePage.pageScreen = null;
        }
        // On small screens slides are switched off entirely; otherwise offsetY starts one screen
        // width back when a scrolling slide is under way, and run then adds 8 to it on each frame.
        if (TextEntryCanvas.smallScreen) {
            TextEntryCanvas.transitioning = false;
            TextEntryCanvas.scrolling = false;
        } else {
            this.offsetY = TextEntryCanvas.scrolling
                    ? (short) (-getWidth())
                    : (short) 0;
            TextEntryCanvas.inputOpen = true;
        }
        // Both operands are always evaluated (non-short-circuit &). With no list and a way back,
        // construction stops here and clears active, the pending action and any slide so
        // keyPressed is not blocked; keyPressed then goes back because items is null.
        boolean noList = (items == null);
        boolean hasBack = (navigator.isConfirmShown() || TextEntryCanvas.displayedText != null);
        boolean shouldBail = noList & hasBack;

        if (shouldBail) {
            active = false;
            TextEntryCanvas.actionPending = false;
            TextEntryCanvas.transitioning = false;
            TextEntryCanvas.scrolling = false;
            return;
        }
        // topBarImage is static, so it is fetched once and shared by later canvases. The URL joins
        // image_url, iurl, the part of the auto_drm entry after its first comma, and logoname in
        // that order; an entry "x,y" contributes "y", and an entry without a comma contributes all
        // of itself because indexOf returns -1 and substring then starts at 0.
        if (TextEntryCanvas.topBarImage == null) {
            try {
                String drmConfig = LocaleStrings.find("auto_drm");
                StringBuffer lsb = new StringBuffer();
                lsb.append(LocaleStrings.get("image_url"));
                lsb.append(LocaleStrings.get("iurl"));
                int commaIdx = drmConfig.indexOf(",");
                String drmUrl = drmConfig.substring(commaIdx + 1, drmConfig.length());
                lsb.append(drmUrl);
                lsb.append(LocaleStrings.get("logoname"));
                String topImgUrl = lsb.toString();
                TextEntryCanvas.topBarImage = AppContext.loadImageFromUrl(topImgUrl);
            } catch (IOException io) {
                // Both catches only log; a failed load leaves topBarImage null, which the check
                // below turns into an early return.
                io.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Image check = TextEntryCanvas.topBarImage;
        // Returning here leaves items and every cached image unset; active is cleared so
        // keyPressed does not discard keys.
        if (check == null) {
            active = false;
            return;
        }
        // items is only stored once both early exits are passed, so a canvas that returned early
        // still has items null.
        this.items = items;
        RecordController.loadingNewRecord = false;
        // menuBarImage spans the canvas width at headerImage's height; paint draws it just under
        // the top bar after each renderText(title) call.
        this.menuBarImage = Image.createImage(TextEntryCanvas.canvasWidth, this.headerImage.getHeight());
        TextEntryCanvas.actionPending = false;
        // menuTop is where content begins, the sum of both bar heights; the grid is drawn from it
        // and the grid cursor's rows are measured from it.
        this.menuTop = (TextEntryCanvas.topBarImage.getHeight() + this.menuBarImage.getHeight());
        // scrollPos starts at half the width here; open and drawHomeView instead set it to 10
        // whenever they find the title too wide.
        TextEntryCanvas.scrollPos = (short) (this.getWidth() / 2);
        // selected is still 0 here, so a non-bookmark page is first titled with its first item;
        // list pages then replace that with hintLabel below.
        boolean isBookmarkPage = navigator.getPageType() == 9;
        if (isBookmarkPage) {
            this.title = LocaleStrings.get("bookmark");
        } else {
            this.title = items[this.selected];
        }
        int titleWidth = TextEntryCanvas.boldFont.stringWidth(this.title);
        int wideCharWidth = TextEntryCanvas.boldFont.stringWidth("W");
        // A title scrolls when it is wider than the canvas less two "W" widths; with a 176-pixel
        // canvas and a 12-pixel "W", titles over 152 pixels scroll.
        if (titleWidth > TextEntryCanvas.canvasWidth - wideCharWidth * 2) {
            this.scrollingText = true;
        }
        // buildItemStrip must set itemStripImage before its height is read; both heights are kept
        // as bytes, so values of 128 or more would turn negative.
        this.buildItemStrip(navigator);
        this.itemStripHeight = (byte) this.itemStripImage.getHeight();
        this.lineHeight = (byte) TextEntryCanvas.boldFont.getHeight();
        int canvasH = SplashCanvas.canvasHeight;
        // barHeight is the content area between the header and the item strip; setAnimating and
        // the slide branch of paint size their images to it.
        int bar = canvasH - (this.menuTop + this.itemStripHeight);
        TextEntryCanvas.barHeight = bar;
        // Page types 1, 12 and 13 take the else branch and get the icon grid; every other type
        // gets the text list.
        if (navigator.getPageType() != 1
                && navigator.getPageType() != 12
                && navigator.getPageType() != 13) {
            if (navigator.getPageType() != 1
                    && navigator.getPageType() != 12
                    && navigator.getPageType() != 13) {
                if (navigator.getPageType() != 9) {
                    // List pages other than the bookmark page (type 9) take hintLabel as
                    // their title.
                    String msg = TextEntryCanvas.hintLabel;
                    this.title = msg;
                }
                this.icons = new Image[10];
                // calc total visible rows
                int headerH = (TextEntryCanvas.topBarImage.getHeight() + this.headerHeight + this.itemStripHeight);
                int usableH = SplashCanvas.canvasHeight - headerH;
                int itemH = this.keypadImage.getHeight();
                this.visibleRows = (usableH / itemH);
                this.isSelecting = true;
                this.scrollY = 0;
                int itemCount = items.length;
                int itemTotal = itemCount * this.keypadImage.getHeight();
                int visibleH = SplashCanvas.canvasHeight - (TextEntryCanvas.topBarImage.getHeight() + this.headerHeight + this.itemStripHeight);
                // When all rows fit, listImage is made 4 pixels taller than the content area so it
                // covers it completely; otherwise it holds every row plus one spare row, so 10
                // rows of 24 pixels give 264.
                if (itemTotal < visibleH) {
                    this.totalHeight = (SplashCanvas.canvasHeight + 4 - (TextEntryCanvas.topBarImage.getHeight() + this.headerHeight + this.itemStripHeight));
                } else {
                    // list taller than the view: one extra row of room
                    itemCount = (items.length * this.keypadImage.getHeight());
                    itemH = this.keypadImage.getHeight();
                    this.totalHeight = (itemCount + itemH);
                }
                // The old image is released before the new one is allocated, so both are not
                // referenced at once.
                if (this.listImage != null) {
                    this.listImage = null;
                }
                int w = TextEntryCanvas.canvasWidth;
                this.listImage = Image.createImage(w, totalHeight);
                if (this.highlightImage != null) {
                    this.highlightImage = null;
                }
                w = TextEntryCanvas.canvasWidth;
                itemH = this.keypadImage.getHeight();
                // highlightImage is one row tall; updateMarquee repaints it with the selected
                // label at marqueeX and paint lays it over the selected row.
                this.highlightImage = Image.createImage(w, itemH);
                // needsFullRepaint is still false at this point, so drawList fills and draws the
                // whole list rather than a two-row band.
                this.drawList();
            }
        } else {
            // needsRepaint makes paint take drawHomeView for the grid, which titles the page with
            // the selected item and redraws the grid and cursor.
            this.needsRepaint = true;
            this.title = items[this.selected];
            // Image 14 is drawn as the grid cursor and image 15 is the strip whose pieces become
            // the icons; nohomeicons gives the number of pieces splitImage cuts it into.
            this.gridCursorImage = ImageLoader.loadImage(14);
            Image strip = ImageLoader.loadImage(15);
            String noHomeIcons = LocaleStrings.get("nohomeicons");
            int cols = Integer.parseInt(noHomeIcons);
            Image[] split = AppContext.splitImage(strip, cols);
            // Room for at most 10 items. "Next" always uses the strip's last piece, and the others
            // follow from the page's first icon.
            this.icons = new Image[10];
            iconCount = iconStart(navigator);
            int i = 0;
            // Example with items "A", "Next", "B" and a page start of 4: icons[0] is piece 4,
            // icons[1] is the strip's last piece, icons[2] is piece 5, and iconCount is left at 6
            // for the next grid page.
            while (i < items.length) {
                String item = items[i];
                boolean isItem = item.equals("Next");
                if (isItem) {
                    icons[i] = split[split.length - 1];
                } else {
                    icons[i] = split[iconCount];
                    iconCount++;
                }
                i++;
            }
            // gc
            AppContext.gcAndPause();
            // layout params
            buildIconGrid();
        }
        // Clearing the pending action and actionCode lets the first paint start the animation
        // thread, since paint's usual check requires actionCode 0.
        TextEntryCanvas.actionPending = false;
        this.actionCode = 0;
        AppContext.gcAndPause();
    }

    /**
     * The strip index of the grid page's first icon: the static iconCount when the page is first
     * shown, the same index each time after that.
     */
    private static int iconStart(MobiBasePage page) {
        // The boxed page type is the key. The first call for a type records the current iconCount
        // and later calls return that record, so iconCount only matters the first time. Example: a
        // type-1 page opened first with five icons starts at 0 and leaves iconCount at 5; a
        // type-12 page then starts at 5; reopening the type-1 page starts at 0 again.
        Integer key = new Integer(page.getPageType());
        if (iconStarts.get(key) == null) {
            iconStarts.put(key, new Integer(iconCount));
        }
        return ((Integer) iconStarts.get(key)).intValue();
    }

    /**
     * Reuses the canvas for a new page. this.items must already hold the new page's items, because
     * open reads only them. Selection, scrolling, selector and animation state are reset, every
     * cached content image is dropped, and the list or grid is rebuilt as in the constructor
     * before the page is repainted or handed on to the viewer.
     */
    public final void open(MobiBasePage navigator) {
        this.navigator = navigator;

        // As in the constructor, any previous canvas's loop is stopped through its keyState.
        if (MobiBasePage.pageScreen != null) {
            MobiBasePage.pageScreen.keyState = 0;
            MobiBasePage.pageScreen = null;
        }

        if (TextEntryCanvas.smallScreen) {
            TextEntryCanvas.transitioning = false;
            TextEntryCanvas.scrolling = false;
        }
        RecordController.loadingNewRecord = false;
        this.needsFullRepaint = false;
        // (byte) 255 is -1; keyPressed treats selectedItem -1 as no selector step yet, so the
        // first left or right press only jumps to the middle item.
        this.textIndex = (byte) 255;
        // These flags decide whether a selector step also moves textIndex; with enabled true and
        // the other two false, the first real step right moves textIndex from -1 to 0, and the
        // first step left wraps it to itemTotal - 1.
        this.enabled = true;
        this.dismissed = false;
        this.menuOpen = false;
        this.selectedItem = (byte) 255;
        this.listImage = null;
        // While paused, slides are cancelled and the slide background is dropped; paused is
        // cleared here as well.
        if (TextEntryCanvas.paused) {
            // resume activity
            TextEntryCanvas.scrolling = false;
            TextEntryCanvas.transitioning = false;
            TextEntryCanvas.bgImage = null;
            TextEntryCanvas.paused = false;
        } else {
            this.redraw = true;
        }
        // Typed text survives only while a message is shown.
        if (TextEntryCanvas.displayedText == null) {
            // clear transient state
            this.inputBuffer.delete(0, this.inputBuffer.length());
        }
        // Selection goes back to the first item and digit picks are unblocked, so the grid title
        // below reads items[0].
        this.resetSelection();
        boolean shouldSetTitle;

        shouldSetTitle = navigator.getPageType() != 1
                && navigator.getPageType() != 12
                && navigator.getPageType() != 13;
        if (shouldSetTitle) {
            String msg = TextEntryCanvas.hintLabel;
            this.title = msg;
        } else {
            // Grid pages are titled with the selected item and list pages with hintLabel; the
            // bookmark page (type 9) always gets the bookmark label.
            String pageItem = this.items[this.selected];
            this.title = pageItem;
        }
        if (navigator.getPageType() == 9) {
            String bookmarkLabel = LocaleStrings.get("bookmark");
            this.title = bookmarkLabel;
        }
        int titleWidth = TextEntryCanvas.boldFont.stringWidth(title);
        int textW = TextEntryCanvas.canvasWidth;
        int spaceW = TextEntryCanvas.boldFont.stringWidth("W");

        // Same width test as the constructor; a long title starts scrolling at scrollPos 10, and a
        // short one clears a scrollingText left over from the previous page.
        if (titleWidth > textW - spaceW * 2) {
            this.scrollingText = true;
            TextEntryCanvas.scrollPos = (short) 10;
        } else {
            this.scrollingText = false;
        }

        // reset touch/animation state
        TextEntryCanvas.pressState = 0;
        this.promptY = (short) SplashCanvas.canvasHeight;
        this.phaseStep = 0;
        this.dpadDirection = 0;
        // Starting marqueeX at 0 puts the highlighted label at the left edge of its row; each list
        // move resets it the same way.
        MenuCanvas.marqueeX = 0;
        this.firstVisible = (short) 0;
        this.inputMode = (byte) 0;
        this.slideReady = true;
        this.slideStartTime = 0L;
        // Unlike the constructor this runs on small screens too, but their slide flags were
        // cleared above, so offsetY comes out 0 there.
        this.offsetY = TextEntryCanvas.scrolling
                ? (short) (-this.getWidth())
                : (short) 0;
        TextEntryCanvas.inputOpen = true;
        // free cached images
        super.items = null;
        // super.items, cleared just above, is the inherited field that this class's items hides;
        // this.items, the page's list, is kept while the cached images are dropped.
        this.menuImage = null;
        this.listImage = null;
        this.itemStripImage = null;
        this.selectorImage = null;
        this.gridCursorImage = null;

        // bgImage is the incoming picture of a running slide, so it is kept while a slide flag is
        // set.
        boolean keepBg = TextEntryCanvas.scrolling || TextEntryCanvas.transitioning;
        if (!keepBg) {
            TextEntryCanvas.bgImage = null;
        }
        // suggest GC
        AppContext.gcAndPause();
        // rebuild item strip for new page
        this.buildItemStrip(navigator);

        // Same grid test as in the constructor: types 1, 12 and 13.
        boolean hasFeatures = navigator.getPageType() == 1 || navigator.getPageType() == 12;
        hasFeatures = hasFeatures || navigator.getPageType() == 13;

        if (!hasFeatures) {
            // The list sizing matches the constructor: visibleRows from the content height, and
            // listImage either 4 pixels taller than the content area or every row plus one spare
            // row.
            this.icons = new Image[10];
            int chromeH = this.headerHeight + this.itemStripHeight;
            int topH = TextEntryCanvas.topBarImage.getHeight();
            int usable = SplashCanvas.canvasHeight - (topH + chromeH);
            this.visibleRows = usable / this.keypadImage.getHeight();
            this.isSelecting = true;
            this.scrollY = 0;
            int itemHTotal = this.items.length * this.keypadImage.getHeight();
            int topPlusHeader = this.headerHeight + this.itemStripHeight;
            topH = TextEntryCanvas.topBarImage.getHeight();
            usable = SplashCanvas.canvasHeight - (topH + topPlusHeader);
            if (itemHTotal < usable) {
                // The locals are reused for unrelated values; here topPlusHeader holds the canvas
                // height plus 4, and below it holds the canvas width.
                topPlusHeader = SplashCanvas.canvasHeight + 4;
                topH = TextEntryCanvas.topBarImage.getHeight();
                this.totalHeight = topPlusHeader - (topH + this.headerHeight + this.itemStripHeight);
            } else {
                topPlusHeader = this.items.length * this.keypadImage.getHeight();
                usable = this.keypadImage.getHeight();
                this.totalHeight = topPlusHeader + usable;
            }
            if (this.listImage != null) {
                this.listImage = null;
            }
            topPlusHeader = TextEntryCanvas.canvasWidth;
            this.listImage = Image.createImage(topPlusHeader, this.totalHeight);
            if (this.highlightImage != null) {
                this.highlightImage = null;
            }
            topPlusHeader = TextEntryCanvas.canvasWidth;
            usable = this.keypadImage.getHeight();
            this.highlightImage = Image.createImage(topPlusHeader, usable);
            // paint items
            this.drawList();
        } else {
            // The cursor is put on the first icon before the grid is rebuilt; buildIconGrid sets
            // cursorX and cursorY again from its own layout.
            this.selected = 0;
            this.currentColumn = 1;
            this.currentRow = 1;
            this.cursorX = this.iconStartX;
            this.cursorY = this.iconGap + this.menuTop;
            this.gridScrollY = 0;
            try {
                gridCursorImage = ImageLoader.loadImage(14);
                // One slot more than there are items. Non-"Next" icons come from the strip at the
                // static iconCount, which continues after the icons that earlier grid pages took;
                // a grid page opened again starts where it started the first time. Failures are
                // only logged.
                icons = new Image[items.length + 1];
                iconCount = iconStart(navigator);
                Image strip = ImageLoader.loadImage(15);
                String nat = LocaleStrings.get("nohomeicons");
                int icPerStripe = Integer.parseInt(nat);
                Image[] split = AppContext.splitImage(strip, icPerStripe);
                int i = 0;
                while (i < this.items.length) {
                    String item = this.items[i];
                    boolean isItem = item.equals("Next");
                    if (isItem) {
                        icons[i] = split[split.length - 1];
                    } else {
                        icons[i] = split[iconCount];
                        iconCount++;
                    }
                    i++;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // buildIconGrid only increments iconsPerRow, so it must start at 0 or the new
                // count would add onto the previous page's; iconsDirty is raised to match a grid
                // that is being rebuilt.
                iconsPerRow = 0;
                iconsDirty = true;
                buildIconGrid();
                this.needsRepaint = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Only now, with the list or grid image rebuilt, may paint restart the animation thread
        // and draw slide frames from it.
        TextEntryCanvas.actionPending = false;
        this.actionCode = 0;
        // With paused set, the slide flags are cleared, navigating is raised and the viewer's
        // navigate(null) takes over instead of a repaint.
        if (TextEntryCanvas.paused) {
            TextEntryCanvas.transitioning = false;
            TextEntryCanvas.scrolling = false;
            this.redraw = false;
            MobiBasePage.navigating = true;
            TextEntryCanvas.paused = false;
            navigator.viewer.navigate(null);
        } else {
            AppContext.gcAndPause();
            this.repaintNow();
        }
    }

    /*
     * base-canvas loop. runs while keyState == 1.
     *
     * each tick:
     *   - if transitioning / scrolling: advance one animation frame then repaint
     *   - else: advance the list scroll animation then repaint
     * once keyState drops to 0, the second loop keeps repainting the
     * loading screen while an action is pending.
     */
    public final void run() {
        /* main animation loop while active */
        while (this.keyState == 1) {
            try {
                /* slide loop: step offsetY and repaint every tick */
                while (TextEntryCanvas.transitioning || TextEntryCanvas.scrolling) {
                    // Each frame moves offsetY by 8, forward while scrolling and backward while
                    // transitioning, with no pause between frames; the loop ends only when other
                    // code clears both flags.
                    if (TextEntryCanvas.scrolling) {
                        this.offsetY = (short) (this.offsetY + 8);
                    } else {
                        this.offsetY = (short) (this.offsetY - 8);
                    }
                    this.repaintNow();
                }
                /* no slide in progress: advance list animation and repaint */
                this.animateScroll();
                this.repaintNow();
                // The 1 ms sleep yields between list frames; animateScroll does nothing once both
                // row offsets are 0, so idle frames only repaint.
                Thread.sleep(1L);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /* loading screen: keep repainting while the action is pending */
        while (TextEntryCanvas.actionPending && this.actionCode == 1) {
            // This second loop only runs after keyState has dropped to 0, and repaints the loading
            // overlay every 20 ms until the action is no longer pending or actionCode changes.
            try {
                this.repaintNow();
                Thread.sleep(20L);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Called from open; after a digit pick, repaintPending blocks keyPressed until this runs.
     */
    public final void resetSelection() {
        this.repaintPending = false;
        this.selected = 0;
    }

    /* Called when a key is held and repeated. */
    public final void keyRepeated(int keyCode) {
        // In MIDP, game actions 1 and 6 are Canvas.UP and Canvas.DOWN; only they auto-repeat, by
        // running keyPressed again with the raw key code.
        int code = this.getGameAction(keyCode);
        switch (code) {
            case 1:
            case 6:
                this.keyPressed(keyCode);
                break;
            default:
                break;
        }
    }

    /**
     * Starts a slide or keeps the loop going. startTransition sets keyState to 0, so run's outer
     * loop ends once its current pass finishes, while false keeps it at 1. Unless the screen is
     * small, bgImage becomes a snapshot of the current content, width by barHeight, which the
     * slide branch of paint uses as its incoming image; on small screens both flags are cleared at
     * once instead.
     */
    public final void setAnimating(boolean startTransition, boolean startScroll) {
        this.keyState = (byte) (startTransition ? 0 : 1);
        TextEntryCanvas.transitioning = startTransition;
        TextEntryCanvas.scrolling = startScroll;
        // On grid pages the chosen item's label becomes hintLabel, which open uses as a list
        // page's title.
        if (this.navigator.getPageType() == 1
                || this.navigator.getPageType() == 12
                || this.navigator.getPageType() == 13) {
            TextEntryCanvas.hintLabel = this.items[this.selected];
        }

        if (!TextEntryCanvas.smallScreen) {
            if (TextEntryCanvas.bgImage != null) {
                TextEntryCanvas.bgImage = null;
            }

            TextEntryCanvas.bgImage = Image.createImage(this.getWidth(),
                    TextEntryCanvas.barHeight);
            Graphics g = TextEntryCanvas.bgImage.getGraphics();
            this.drawBackground(g);
        } else {
            TextEntryCanvas.transitioning = false;
            TextEntryCanvas.scrolling = false;
        }
    }

    /**
     * Routes a key press. Keys are dropped while the stripe effect runs. Without an error or
     * message, and with no action, slide or row animation in progress, the key goes in turn to the
     * confirm dialog, to text entry, to list handling, or to grid movement. With an error or
     * message up, the tail of the method either quits, when there are no items, or dismisses the
     * message on -7 or -5.
     */
    public final void keyPressed(int keyCode) {
        // active starts true and is cleared only when drawStripes finishes or the constructor
        // returns early, so no key is handled before then.
        if (active) {
            return;
        }
        if (this.errorMessage == null && TextEntryCanvas.displayedText == null) {
            // Keys that arrive while an action is pending, a slide runs, a row is still sliding or
            // slideState is set are dropped, not queued.
            if (!TextEntryCanvas.actionPending
                    && !TextEntryCanvas.transitioning
                    && !TextEntryCanvas.scrolling
                    && this.scrollPixels == 0
                    && this.itemPixels == 0
                    && this.slideState == 0) {
                this.menuLevel = 1;
                // With the confirm dialog up, -6 and -5 act according to confirmKind: buttonIndex 1
                // takes the first action, 0 the other. Any other key toggles buttonIndex between 1
                // and 0.
                if (this.navigator.isConfirmShown()) {
                    switch (keyCode) {
                        case -6:
                        case -5:
                            // For confirmKind 1 the first choice opens the link and the other
                            // resets the page; for 2 it quits or dismisses; for 3 it deletes the
                            // bookmark at selected or dismisses; other kinds do nothing.
                            if (this.navigator.confirmKind == 1) {
                                if (this.buttonIndex == 1) {
                                    this.navigator.viewer.openLink(this.navigator);
                                    return;
                                }
                                this.navigator.reset();
                                return;
                            }
                            if (this.navigator.confirmKind == 2) {
                                if (this.buttonIndex == 1) {
                                    this.navigator.viewer.quit();
                                    return;
                                }
                                this.navigator.dismissConfirm();
                                return;
                            }
                            if (this.navigator.confirmKind == 3) {
                                if (this.buttonIndex == 1) {
                                    this.navigator.deleteBookmark(this.selected);
                                    return;
                                }
                                this.navigator.dismissConfirm();
                            }
                            return;
                        default:
                            // Any buttonIndex other than 1 becomes 1.
                            byte mode = (this.buttonIndex == 1) ? (byte) 0 : (byte) 1;
                            this.buttonIndex = mode;
                            this.repaintNow();
                            return;
                    }
                }
                // In text entry: -8 or 42 (Canvas.KEY_STAR) with a non-empty buffer deletes a
                // character; -5 and -7 submit through action 21 after starting a slide; -6 sets
                // slideState 2; any other key is typed while the buffer is at most maxInputLength
                // long.
                if (TextEntryCanvas.awaitingResponse) {
                    if (keyCode != -8 && keyCode != 42 || this.inputBuffer.length() <= 0
                            || this.errorMessage != null || TextEntryCanvas.displayedText != null) {
                        if (keyCode != -5 && keyCode != -7) {
                            if (keyCode == -6) {
                                this.slideState = 2;
                                this.repaintNow();
                                return;
                            }
                            if (this.inputBuffer.length() <= this.maxInputLength
                                    && this.errorMessage == null && TextEntryCanvas.displayedText == null) {
                                this.onKeyTyped(keyCode);
                                this.repaintNow();
                            }
                            return;
                        }
                        this.setAnimating(true, false);
                        this.markActionPending(0);
                        this.navigator.onAction(21);
                        return;
                    }
                    // delete the character before the cursor
                    if (this.textX < 10) {
                        // textX is raised by the width of the buffer's last character while textX
                        // is under 10; the width used is always that of the last character.
                        StringBuffer sb = new StringBuffer();
                        sb.append("");
                        char ch = this.inputBuffer.charAt(this.inputBuffer.length() - 1);
                        sb.append(ch);
                        this.textX += TextEntryCanvas.smallFont.stringWidth(sb.toString());
                    }
                    // cursorPos counts back from the end: with "abc", cursorPos 0 removes "c" and
                    // 1 removes "b"; an index below 0 removes nothing.
                    if (this.inputBuffer.length() - this.cursorPos - 1 >= 0) {
                        this.inputBuffer.deleteCharAt(this.inputBuffer.length() - this.cursorPos - 1);
                    }
                    this.repeatCount = 0;
                    this.lastKeyCode = 0;
                    this.lastKeyTime = 0L;
                    return;
                }
                // List handling covers every key on list pages and all keys but -1 and -2 on grid
                // pages; on grid pages those two fall through to handleGridKey at the end.
                if (this.navigator.getPageType() != 1
                        && this.navigator.getPageType() != 12
                        && this.navigator.getPageType() != 13
                        || keyCode != -1 && keyCode != -2) {
                    // While inputEnabled is set, or the current page is error.mobi, only -7, -5
                    // and -6 get past this point.
                    if (this.inputEnabled && keyCode != -7 && keyCode != -5 && keyCode != -6
                            || this.navigator.getCurrentPage().equals("error.mobi")
                            && keyCode != -7 && keyCode != -5 && keyCode != -6) {
                        return;
                    }
                    // An empty or missing list still accepts -6, -7 and -5.
                    if (this.items != null && this.items.length != 0
                            || keyCode == -6 || keyCode == -7 || keyCode == -5) {
                        int previous = this.selected;
                        // A digit pick sets repaintPending, and every later key is ignored here
                        // until resetSelection clears it in open.
                        if (this.repaintPending) {
                            return;
                        }
                        boolean accepted = true;
                        if (keyCode != -7 && keyCode != -5) {
                            if (keyCode != -7 && keyCode != -5 || !this.hintText.equals("No")) {
                                // -6 sets phase 1; on page type 1 it opens text entry with
                                // slideState 1 instead of running command 5.
                                if (keyCode == -6) {
                                    this.phase = 1;
                                    if (this.navigator.getPageType() == 1) {
                                        TextEntryCanvas.awaitingResponse = true;
                                        this.pendingAction = 1;
                                        this.actionDirty = 1;
                                        this.slideState = 1;
                                        this.repaintNow();
                                        return;
                                    }
                                    this.navigator.handleCommand(5);
                                    return;
                                }
                                // Up and down both leave selector mode (inputMode 0) before moving
                                // the list highlight.
                                if (keyCode == -1) {
                                    this.inputMode = 0;
                                    this.moveUp();
                                    return;
                                }
                                if (keyCode == -2) {
                                    this.inputMode = 0;
                                    this.moveDown();
                                    return;
                                }
                                // -4 and -3 step selectedItem through itemTotal with wrap-around.
                                // The first press after open, when selectedItem is -1, only jumps
                                // to the middle, for example 3 of 7. selectorPhase must be 0, so only
                                // one step is taken per animation.
                                if (keyCode == -4 && this.selectorPhase == 0) {
                                    if (this.selectedItem == -1) {
                                        this.selectedItem = (byte) (this.itemTotal / 2);
                                    } else {
                                        this.selectorPhase = 1;
                                        this.selectedItem++;
                                        // textIndex holds still for one step on a change of
                                        // direction. With itemTotal 7: the first -4 sets
                                        // selectedItem 3; the next raises selectedItem to 4 and
                                        // textIndex from -1 to 0; another gives 5 and 1; a -3 then
                                        // gives selectedItem 4 but leaves textIndex at 1, since
                                        // menuOpen was false; a further -3 gives 0. Past itemTotal
                                        // - 1 textIndex wraps to 0.
                                        if (this.enabled) {
                                            this.textIndex++;
                                            this.enabled = false;
                                        }
                                        if (this.dismissed) {
                                            this.textIndex++;
                                        }
                                        this.dismissed = true;
                                        if (this.textIndex > this.itemTotal - 1) {
                                            this.textIndex = 0;
                                        }
                                    }
                                    this.menuOpen = false;
                                    this.inputMode = 1;
                                    // selectedItem wraps too: with itemTotal 7, stepping right
                                    // from 6 gives 0, and stepping left from 0 gives 6.
                                    if (this.selectedItem >= this.itemTotal) {
                                        this.selectedItem = 0;
                                    }
                                    return;
                                }
                                if (keyCode == -3 && this.selectorPhase == 0) {
                                    if (this.selectedItem == -1) {
                                        this.selectedItem = (byte) (this.itemTotal / 2);
                                    } else {
                                        this.selectorPhase = 2;
                                        this.selectedItem--;
                                        if (this.enabled) {
                                            this.textIndex--;
                                            this.enabled = false;
                                        }
                                        if (this.menuOpen) {
                                            this.textIndex--;
                                        }
                                        this.menuOpen = true;
                                        if (this.textIndex < 0) {
                                            this.textIndex = (byte) (this.itemTotal - 1);
                                        }
                                    }
                                    this.dismissed = false;
                                    this.inputMode = 1;
                                    if (this.selectedItem < 0) {
                                        this.selectedItem = (byte) (this.itemTotal - 1);
                                    }
                                    return;
                                }
                                // digit keys pick an item directly; 0 stands for the tenth
                                this.selected = TextEntryCanvas.digitValue(keyCode);
                                // A digit d from 1 to 9 is accepted when there are at least d
                                // items, 0 only with 10 or more, and -1 never; a rejected key
                                // restores the previous selection. With 4 items, 4 selects index 3
                                // and 5 is ignored.
                                if (this.selected != -1 && this.items.length >= this.selected
                                        && (this.selected != 0 || this.items.length >= 10)) {
                                    this.dpadDirection = 0;
                                } else {
                                    this.selected = previous;
                                    accepted = false;
                                }
                                if (accepted) {
                                    this.repaint();
                                    this.repaintPending = true;
                                    // Digits become 0-based indexes: 0 becomes 9 and d becomes d -
                                    // 1.
                                    if (this.selected == 0) {
                                        this.selected = 9;
                                    } else {
                                        this.selected--;
                                    }
                                    if (this.items.length > this.selected) {
                                        this.needsRepaint = true;
                                        this.slideStartTime = 0L;
                                        this.repaintNow();
                                        // Index 9, the tenth item, neither marks an action pending
                                        // nor stops the loop, unlike indexes 0 to 8.
                                        if (this.selected != 9) {
                                            this.markActionPending(0);
                                        }
                                    }
                                    // A full-height snapshot of the current content is taken and
                                    // transitioning is set, so paint slides away from this page.
                                    if (!TextEntryCanvas.smallScreen) {
                                        if (TextEntryCanvas.bgImage != null) {
                                            TextEntryCanvas.bgImage = null;
                                        }
                                        TextEntryCanvas.bgImage = Image.createImage(this.getWidth(), SplashCanvas.canvasHeight);
                                        Graphics g = TextEntryCanvas.bgImage.getGraphics();
                                        TextEntryCanvas.transitioning = true;
                                        this.drawBackground(g);
                                    }
                                    if (this.navigator.getPageType() == 1
                                            || this.navigator.getPageType() == 12
                                            || this.navigator.getPageType() == 13) {
                                        TextEntryCanvas.hintLabel = this.items[this.selected];
                                    }
                                    if (this.selected != 9) {
                                        this.keyState = 0;
                                    }
                                    // dpadDirection 0 stops the marquee of the old selection.
                                    if (previous != this.selected && this.listImage != null) {
                                        this.dpadDirection = 0;
                                    }
                                    // The navigator receives the 0-based index.
                                    this.navigator.onAction(this.selected);
                                }
                                return;
                            }
                            this.inputEnabled = true;
                            if (MobiBasePage.navigationFlag == 0 && this.navigator.getCurrentPage().equals("mainPage1.mobi")
                                    || this.navigator.getCurrentPage().equals("titles.mobi")) {
                                this.navigator.handleCommand(13);
                                return;
                            }
                            if (this.navigator.getCurrentPage().equals("bookmarks.mobi")) {
                                this.navigator.handleCommand(16);
                            }
                            return;
                        }
                        // -7 also leaves selector mode. After handleMenuSelection the page is
                        // repainted when phase is 5 or the command label at index phase is
                        // "Delete".
                        if (keyCode == -7 && this.inputMode == 1) {
                            this.inputMode = 0;
                        }
                        this.handleMenuSelection(this.navigator);
                        if (this.phase == 5 || this.navigator.commandLabels != null
                                && this.navigator.commandLabels.size() != 0
                                && ((String) this.navigator.commandLabels.elementAt(this.phase)).equals("Delete")) {
                            this.repaintNow();
                        }
                        return;
                    }
                    return;
                }
                // Grid pages redraw through drawHomeView after each grid move.
                this.needsRepaint = true;
                this.handleGridKey(keyCode);
                return;
            }
            return;
        }
        // With an error or message up, any key quits when the page has no items; otherwise -7 or
        // -5 dismisses the message, clears the pending action and forces the header and content to
        // redraw.
        if (this.items == null) {
            this.navigator.viewer.quit();
            return;
        }
        if (keyCode == -7 || keyCode == -5) {
            this.errorMessage = null;
            this.dialogImage = null;
            this.actionCode = 0;
            TextEntryCanvas.actionPending = false;
            TextEntryCanvas.displayedText = null;
            this.needsRepaint = true;
            this.redraw = true;
            this.repaintNow();
        }
    }

    /**
     * items is null when construction returned early, so this must only be called on a built page.
     */
    public final int getItemCount() {
        return this.items.length;
    }

    /**
     * Chooses one screen per call, in order: a message over the background, an error dialog, the
     * confirm dialog, the loading overlay when actionCode is 1, the normal list or grid, or a
     * slide frame when a slide flag is set. The header is only redrawn when redraw is set or the
     * title scrolls, and list frames repaint only the clipped list area.
     */
    public final void paint(Graphics g) {
        /* message screen: show the displayed text over the background */
        if (TextEntryCanvas.displayedText != null) {
            // The message screen ends any action and slide, so run's slide loop stops and its
            // loading loop does not continue.
            TextEntryCanvas.actionPending = false;
            this.actionCode = 0;
            this.repaintPending = false;
            TextEntryCanvas.transitioning = false;
            TextEntryCanvas.scrolling = false;

            // pressState 1 marks the no-search-results message in particular.
            String noResponse = LocaleStrings.get("no_search_items_found");
            if (noResponse.equals(TextEntryCanvas.displayedText)) {
                TextEntryCanvas.pressState = 1;
            }

            /* load the background image if not yet cached. */
            if (this.items == null && this.backgroundImage == null) {
                // The background is loaded and drawn only on the first such paint, since
                // backgroundImage stays set afterwards; any failure, such as a colour entry that
                // is not a number, is ignored.
                try {
                    this.backgroundImage = ImageLoader.loadImage(35);
                    g.setColor(Integer.parseInt(LocaleStrings.get("bgr")), Integer.parseInt(LocaleStrings.get("bgg")),
                            Integer.parseInt(LocaleStrings.get("bgb")));
                    g.fillRect(0, 0, this.getWidth(), this.getHeight());
                    // Anchor 3 is HCENTER | VCENTER, so the image is centred on the canvas.
                    g.drawImage(this.backgroundImage, this.getWidth() / 2, this.getHeight() / 2, 3);
                    g.setColor(0);
                } catch (Exception e) {
                }
            }
            this.drawDialogOverlay(g, TextEntryCanvas.displayedText);
            // Page type 1 draws the item strip and soft keys in style 1; other pages with items
            // use style 0, and a page without items draws neither.
            if (this.navigator.getPageType() == 1 && this.items != null) {
                this.drawItemStrip(g, 1, this.navigator);
                this.drawSoftKeys(g, 1, this.navigator);
            } else if (this.items != null) {
                this.drawItemStrip(g, 0, this.navigator);
                this.drawSoftKeys(g, 0, this.navigator);
            }

            /* start the canvas animation thread if not already running. */
            if (this.keyState == 0) {
                // Here the thread is started whenever keyState is 0, with no actionCode test,
                // since actionCode was just cleared.
                this.keyState = 1;
                new Thread(this).start();
            }
            return;
        }
        /* full-repaint request from the viewer */
        if (this.navigator.viewer.restoring) {
            // After a restore the viewer asks for a full redraw of header and content.
            this.navigator.viewer.restoring = false;
            this.redraw = true;
            this.needsRepaint = true;
        }
        if (this.errorMessage != null) {
            this.drawDialogOverlay(g, this.errorMessage);
            return;
        }
        // While the page's confirm prompt is up, only the confirm dialog is drawn; keyPressed routes
        // keys to it as well.
        if (this.navigator.isConfirmShown()) {
            this.drawIconOverlay(g, this.navigator);
            return;
        }
        if (this.redraw) {
            this.redraw = false;
            // Anchor 0x11 is HCENTER | TOP, so the top bar is centred at the top; 0x14 below is
            // TOP | LEFT.
            g.drawImage(TextEntryCanvas.topBarImage, this.getWidth() / 2, 0, 0x11);
            this.renderText(this.title);
            g.drawImage(this.menuBarImage, 0, TextEntryCanvas.topBarImage.getHeight(), 0x14);
        }

        /* start the canvas animation thread if not already running. */
        if (this.keyState != 1 && this.actionCode == 0) {
            // The thread is not started while a loading action (actionCode 1) is showing.
            this.keyState = 1;
            new Thread(this).start();
        }
        if (this.actionCode == 1) {
            /* loading overlay over the current page */
            this.drawAnimationFrame(g);
            // During loading, the page content is drawn once when the viewer has a restore
            // pending, then the flag is cleared: the list image, or for a grid page with
            // needsRepaint set, the home view.
            if (this.navigator != null && this.navigator.viewer != null && this.navigator.viewer.pendingRestore) {
                this.navigator.viewer.pendingRestore = false;
                if (this.navigator.getPageType() != 1
                        && this.navigator.getPageType() != 12
                        && this.navigator.getPageType() != 13
                        || !this.needsRepaint) {
                    if (this.listImage != null) {
                        g.drawImage(this.listImage, 0,
                                TextEntryCanvas.topBarImage.getHeight() + this.menuBarImage.getHeight() + this.scrollY, 20);
                    }
                } else {
                    this.drawHomeView(g);
                }
                if (this.navigator.getPageType() == 1) {
                    this.drawItemStrip(g, 1, this.navigator);
                    this.drawSoftKeys(g, 1, this.navigator);
                    return;
                }
                this.drawItemStrip(g, 0, this.navigator);
                this.drawSoftKeys(g, 0, this.navigator);
            }
            return;
        }
        if (!TextEntryCanvas.transitioning && !TextEntryCanvas.scrolling) {
            // overlayImage is released once no slide is running.
            if (TextEntryCanvas.overlayImage != null) {
                TextEntryCanvas.overlayImage = null;
                AppContext.gcAndPause();
            }
            // A scrolling title is re-rendered and its bar redrawn on every frame.
            if (this.scrollingText) {
                this.renderText(this.title);
                g.drawImage(this.menuBarImage, 0, TextEntryCanvas.topBarImage.getHeight(), 20);
            }
            MobiBasePage nav = this.navigator;
            boolean isCustomLayout = nav.getPageType() == 1
                    || nav.getPageType() == 12
                    || nav.getPageType() == 13;
            // On grid pages drawHomeView runs only when needsRepaint is set, and otherwise the
            // grid is not redrawn this frame; list pages always take the first branch.
            if (!isCustomLayout || !this.needsRepaint) {
                if (!isCustomLayout) {
                    // The clip starts under the header image and runs 4 pixels past the content
                    // area, so the list cannot draw over the top bars.
                    g.setClip(0, TextEntryCanvas.topBarImage.getHeight() + this.headerImage.getHeight(), this.getWidth(),
                            this.getHeight() + 4 - (TextEntryCanvas.topBarImage.getHeight() + this.headerHeight + this.itemStripHeight));
                    // While the marquee runs, the full list is copied only when needsRepaint or
                    // slideState asks for it; the highlight row is then laid over the selected
                    // row. With scrollY -48, selected 3 and 24-pixel rows, it lands 26 pixels
                    // below the menu bar.
                    if (this.keyState == 1 && this.dpadDirection == 1 && this.highlightImage != null) {
                        if (this.needsRepaint || this.slideState != 0) {
                            g.drawImage(this.listImage, 0,
                                    TextEntryCanvas.topBarImage.getHeight() + this.menuBarImage.getHeight() + this.scrollY, 20);
                            this.needsRepaint = false;
                        }
                        this.updateMarquee();
                        g.drawImage(this.highlightImage, this.textOffset + 10,
                                this.scrollY + this.menuBarImage.getHeight() + TextEntryCanvas.topBarImage.getHeight() + 2
                                        + this.selected * this.keypadImage.getHeight(), 20);
                    } else if (this.listImage != null) {
                        g.drawImage(this.listImage, 0,
                                TextEntryCanvas.topBarImage.getHeight() + this.menuBarImage.getHeight() + this.scrollY, 20);
                    }
                    // Reaching list drawing ends any loading state for the page.
                    this.actionCode = 0;
                    /* start the marquee when the selected label is wider than the row */
                    if (this.selected >= 0 && this.items != null && this.items.length != 0
                            && TextEntryCanvas.boldFont.stringWidth(this.items[this.selected]) >= this.getWidth() - (this.textOffset + 10)
                            && this.scrollPixels == 0 && this.itemPixels == 0) {
                        // The marquee turns on when the selected label is at least as wide as the
                        // canvas less textOffset + 10 and no row animation is running; with a
                        // 176-pixel canvas and a 16-pixel icon, labels of 150 pixels or more
                        // scroll.
                        this.dpadDirection = 1;
                    }
                }
            } else {
                this.drawHomeView(g);
            }
            // During text entry on a grid page the grid is refilled and redrawn first, and the
            // input box is drawn over it.
            if (TextEntryCanvas.awaitingResponse) {
                if (isCustomLayout) {
                    g.setClip(0, this.menuTop, this.getWidth(), SplashCanvas.canvasHeight - (this.menuTop + this.itemStripHeight));
                    if (TextEntryCanvas.bhgDevice) {
                        g.setColor(0xFFFFFF);
                    } else {
                        g.setColor(0);
                    }
                    g.fillRect(0, 0, this.getWidth(), this.getHeight());
                    g.drawImage(this.menuImage, 0, this.menuTop - this.gridScrollY, 20);
                }

                this.drawInputBox(g);
            }
            if (nav.getPageType() == 1) {
                this.drawItemStrip(g, 1, this.navigator);
                this.drawSoftKeys(g, 1, this.navigator);
            } else {
                this.drawItemStrip(g, 0, this.navigator);
                this.drawSoftKeys(g, 0, this.navigator);
            }
            // While active, the whole grid and cursor are drawn without a clip and the stripes go
            // on top; redraw keeps the header repainting each frame until the effect ends.
            if (MenuCanvas.active) {
                /* opening stripe effect over the icon grid */
                g.setClip(0, 0, this.getWidth(), this.getHeight());
                this.redraw = true;
                g.drawImage(this.menuImage, 0, this.menuTop - this.gridScrollY, 20);
                g.drawImage(this.gridCursorImage, this.cursorX - 3, this.cursorY - 3 - this.gridScrollY, 20);
                this.drawStripes(g);
            }
            return;
        }
        /* slide transition between the current page and the cached background */
        int w = this.getWidth();
        int h = TextEntryCanvas.barHeight;
        // Each slide frame builds two fresh content-sized images: the outgoing one holds the list
        // image, or the grid when there is no list, and the incoming one holds bgImage.
        Image outImage = Image.createImage(w, h);
        Graphics outputGraphics = outImage.getGraphics();
        Image inImage = Image.createImage(this.getWidth(), TextEntryCanvas.barHeight);
        Graphics inputGraphics = inImage.getGraphics();
        g.setColor(0);
        outputGraphics.fillRect(0, 0, this.getWidth(), outImage.getHeight());
        inputGraphics.fillRect(0, 0, this.getWidth(), inImage.getHeight());
        if (this.listImage != null) {
            outputGraphics.drawImage(this.listImage, 0, 0, 0);
        } else {
            outputGraphics.drawImage(this.menuImage, 0, 0, 0);
        }
        inputGraphics.drawImage(TextEntryCanvas.bgImage, 0, 0, 0);
        // drawSlideLeft takes outgoing then incoming, while drawSlideRight takes them the other
        // way round.
        if (TextEntryCanvas.transitioning) {
            this.drawSlideLeft(g, outImage, inImage);
        } else if (TextEntryCanvas.scrolling) {
            this.drawSlideRight(g, inImage, outImage);
        }
        if (this.navigator.getPageType() == 1) {
            this.drawItemStrip(g, 1, this.navigator);
            this.drawSoftKeys(g, 1, this.navigator);
            return;
        }
        this.drawItemStrip(g, 0, this.navigator);
        this.drawSoftKeys(g, 0, this.navigator);
    }

    /**
     * Draws 1-pixel columns in the current colour, each the full canvas height: even columns from
     * stripeOffsetEven down, odd ones from stripeOffsetOdd down. Each call moves the even set 6
     * pixels up and the odd set 6 down; on a 220-pixel canvas the even offset passes -220 on the
     * 37th call (-222), which ends the effect.
     */
    private void drawStripes(Graphics g) {
        int i = 0;
        while (i < this.getWidth()) {
            short y = this.stripeOffsetEven;
            int h = this.getHeight();
            g.fillRect(i, y, 1, h);
            i += 2;
        }
        // even columns move up, odd columns move down
        this.stripeOffsetEven = (short) (this.stripeOffsetEven - 6);
        i = 1;
        while (i < this.getWidth()) {
            short y = this.stripeOffsetOdd;
            int h = this.getHeight();
            g.fillRect(i, y, 1, h);
            i += 2;
        }
        this.stripeOffsetOdd = (short) (this.stripeOffsetOdd + 6);
        /* exit: once everything has scrolled off, kill the effect */
        if ((int) this.stripeOffsetEven < -(this.getHeight())) {
            active = false;
        }
    }

    /**
     * Draws the grid page: title from the selected icon's label, the title bar, then the grid and
     * cursor clipped to the content area. The grid is rebuilt only while iconsDirty is set,
     * because buildIconGrid releases icons when it finishes and cannot run again until they are
     * reloaded.
     */
    private void drawHomeView(Graphics g) {
        this.needsRepaint = false;
        this.title = this.items[this.selected];
        if (TextEntryCanvas.boldFont.stringWidth(this.title) > TextEntryCanvas.canvasWidth - TextEntryCanvas.boldFont.stringWidth("W") * 2) {
            this.scrollingText = true;
            TextEntryCanvas.scrollPos = (short) 10;
        } else {
            this.scrollingText = false;
        }
        this.renderText(this.title);
        g.drawImage(this.menuBarImage, 0, TextEntryCanvas.topBarImage.getHeight(), 20);
        g.setClip(0, this.menuTop, this.getWidth(),
                SplashCanvas.canvasHeight + 4 - (this.menuTop + this.itemStripHeight));
        if (this.iconsDirty) {
            this.buildIconGrid();
        }
        if (TextEntryCanvas.bhgDevice) {
            g.setColor(0xFFFFFF);
        } else {
            g.setColor(0);
        }
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        g.drawImage(this.menuImage, 0,
                this.menuTop - this.gridScrollY, 20);
        // The cursor image is placed 3 pixels above and left of the selected icon's corner, and
        // scrolls with the grid.
        g.drawImage(this.gridCursorImage,
                this.cursorX - 3,
                this.cursorY - 3 - this.gridScrollY, 20);
    }

    /**
     * Renders the rows into listImage. With needsFullRepaint false the whole image is redrawn;
     * once true, only a band two rows plus 4 pixels tall from clipY. Moving down to row 4 with
     * 24-pixel rows and scrollPixels 24, clipY is 96 - 24 = 72; moving up to row 4, clipY is 96.
     */
    private void drawList() {
        /* clip row for the partial repaint, differs by direction */
        int clipY = this.scrollingUp
                ? this.selected * this.keypadImage.getHeight()
                : this.selected * this.keypadImage.getHeight() - this.scrollPixels;

        Graphics g = this.listImage.getGraphics();

        if (!this.needsFullRepaint) {
            g.setClip(0, 0, this.getWidth(), this.listImage.getHeight());
        } else {
            g.setClip(0, clipY, this.getWidth(),
                    2 * this.keypadImage.getHeight() + 4);
        }
        // Background and text colours are swapped on bhgDevice.
        if (TextEntryCanvas.bhgDevice) {
            g.setColor(0xFFFFFF);
        } else {
            g.setColor(0);
        }
        g.fillRect(0, 0, this.getWidth(), this.listImage.getHeight());
        if (TextEntryCanvas.bhgDevice) {
            g.setColor(0);
        } else {
            g.setColor(0xFFCC99);
        }
        g.setFont(TextEntryCanvas.boldFont);

        // Rows start 2 pixels down and are one keypadImage height apart.
        short labelY = 2;

        // The row loop runs whenever the page is not the bookmark page or the list has items; only
        // an empty bookmark page gets the no_bookmarks text instead.
        if ((this.items != null) && (this.items.length != 0) ||
                this.navigator.getPageType() != 9) {
            /* draw each row; the selected row gets the highlight bar and,
             * while scrolling, the previous row is drawn above it. */
            int i = 0;
            while (i < this.items.length) {
                String item = this.items[i];
                int half = this.keypadImage.getHeight() / 2;

                // The highlight is drawn scrollPixels above the row and slides onto it as
                // animateScroll shrinks scrollPixels. Moving down it starts over row i - 1, so
                // that label is drawn again on top of it; moving up it starts over row i + 1,
                // whose label is drawn later in the loop anyway.
                if (i == this.selected) {
                    g.drawImage(this.keypadImage, 0, labelY - this.scrollPixels, 20);
                    if (i > this.firstVisible) {
                        if (AppContext.navIcons[i - 1] != null) {
                            TextEntryCanvas.drawImageAt(g, AppContext.navIcons[i - 1], 5,
                                    labelY + half - (this.itemPixels + this.keypadImage.getHeight()));
                            // textOffset follows the last icon drawn; a row without an icon reuses
                            // the previous row's offset.
                            this.textOffset = (short) AppContext.navIcons[i - 1].getWidth();
                        }
                        g.drawString(this.items[i - 1], 10 + this.textOffset,
                                labelY + half - (this.itemPixels + this.keypadImage.getHeight()
                                        + TextEntryCanvas.boldFont.getHeight() / 2), 20);
                    }
                    if (AppContext.navIcons[i] != null) {
                        TextEntryCanvas.drawImageAt(g, AppContext.navIcons[i], 5, labelY + half - this.itemPixels);
                        this.textOffset = (short) AppContext.navIcons[i].getWidth();
                    }
                    g.drawString(item, 10 + this.textOffset,
                            labelY + half - (this.itemPixels + TextEntryCanvas.boldFont.getHeight() / 2), 20);
                } else {
                    if (AppContext.navIcons[i] != null) {
                        TextEntryCanvas.drawImageAt(g, AppContext.navIcons[i], 5, labelY + half - this.itemPixels);
                        this.textOffset = (short) AppContext.navIcons[i].getWidth();
                    }
                    g.drawString(item, 10 + this.textOffset,
                            labelY + half - (this.itemPixels + TextEntryCanvas.boldFont.getHeight() / 2), 20);
                }
                labelY += this.keypadImage.getHeight();
                i++;
            }

            // After a draw with no row scroll left, later draws clip to the band around the
            // selection.
            if (this.itemPixels == 0) {
                this.needsFullRepaint = true;
            }
            return;
        }
        TextEntryCanvas.drawWrappedText(g, 20, LocaleStrings.get("no_bookmarks"), this.listImage.getWidth(),
                10 + this.textOffset, 2);
    }

    /**
     * Redraws the highlight row with the selected label at marqueeX and moves it 1 pixel left per
     * call. A 200-pixel label runs from 0 to -200, at which point marqueeX jumps to the canvas
     * width and the label comes back in from the right.
     */
    private void updateMarquee() {
        Graphics g = this.highlightImage.getGraphics();
        if (TextEntryCanvas.bhgDevice) {
            g.setColor(0);
        } else {
            g.setColor(0xFFCC99);
        }
        g.setFont(TextEntryCanvas.boldFont);
        g.drawImage(this.keypadImage, 0, 0, 20);
        g.drawString(this.items[this.selected], MenuCanvas.marqueeX,
                this.keypadImage.getHeight() / 2 - TextEntryCanvas.boldFont.getHeight() / 2, 20);
        /* wrap around once the label has scrolled fully off the left edge */
        if (MenuCanvas.marqueeX + TextEntryCanvas.boldFont.stringWidth(this.items[this.selected]) == 0) {
            MenuCanvas.marqueeX = (short) TextEntryCanvas.canvasWidth;
        } else {
            MenuCanvas.marqueeX--;
        }
    }

    /**
     * Moves the highlight one row up and returns true. At the top it wraps to the last item and
     * scrolls so that item is the last visible row: with 10 items, 6 rows and 24-pixel rows,
     * selected becomes 9, firstVisible 4 and scrollY -96. A one-item list does not move.
     */
    private boolean moveUp() {
        this.scrollingUp = true;
        int length = this.items.length;

        if (this.selected <= 0 && this.scrollY >= 0) {
            /* wrap from the first item to the last */
            if (this.selected == 0 && this.selected != length - 1) {
                this.selected = length - 1;
                this.dpadDirection = 0;
                MenuCanvas.marqueeX = 0;
                this.needsFullRepaint = false;
                this.firstVisible = this.visibleRows < length ? (short) (this.selected - this.visibleRows + 1) : 0;
                this.scrollY = -this.firstVisible * this.keypadImage.getHeight();
                this.drawList();
            }
        } else {
            this.dpadDirection = 0;
            MenuCanvas.marqueeX = 0;
            // When the selection is already the top visible row, the list itself scrolls down one
            // row and itemPixels animates it; otherwise only the highlight slides up via
            // scrollPixels.
            if (this.firstVisible == this.selected && this.selected > 0) {
                this.itemPixels = this.keypadImage.getHeight();
                this.scrollY += this.keypadImage.getHeight();
                this.firstVisible--;
                this.needsFullRepaint = false;
            } else {
                this.scrollPixels = -this.keypadImage.getHeight();
            }
            if (this.selected > 0) {
                this.selected--;
            }
            this.drawList();
        }
        return true;
    }

    /**
     * Moves the highlight one row down and returns whether it moved. Past the bottom of the window
     * the list scrolls up one row: with 6 visible rows and firstVisible 0, reaching index 6 gives
     * 7 - 0 > 6, so firstVisible becomes 1 and scrollY -24. From the last item it wraps to the
     * first, except when that item is also the top visible row, as in a one-item list.
     */
    private boolean moveDown() {
        boolean moved = false;
        this.scrollingUp = false;
        int length = this.items.length;

        if (this.selected + 1 < length) {
            this.dpadDirection = 0;
            MenuCanvas.marqueeX = 0;
            this.selected++;
            moved = true;
            if (this.selected + 1 - this.firstVisible > this.visibleRows) {
                this.firstVisible++;
                this.itemPixels = -this.keypadImage.getHeight();
                this.scrollY -= this.keypadImage.getHeight();
                this.needsFullRepaint = false;
            } else {
                this.scrollPixels = this.keypadImage.getHeight();
            }
            this.drawList();
        } else if (this.selected == length - 1 && this.selected != this.firstVisible) {
            /* wrap from the last item to the first */
            this.selected = 0;
            this.dpadDirection = 0;
            MenuCanvas.marqueeX = 0;
            this.firstVisible = 0;
            this.scrollY = 0;
            moved = true;
            this.needsFullRepaint = false;
            this.drawList();
        }
        return moved;
    }

    /**
     * Paints the current content for a slide snapshot: the list at its scrolled position under the
     * header, else the grid, else only the fill.
     */
    private void drawBackground(Graphics g) {
        if (TextEntryCanvas.bhgDevice) {
            g.setColor(0xFFFFFF);
        } else {
            g.setColor(0);
        }
        g.fillRect(0, 0, this.getWidth(), SplashCanvas.canvasHeight);
        if (this.listImage != null) {
            g.drawImage(this.listImage, 0,
                    this.scrollY + TextEntryCanvas.topBarImage.getHeight() + this.menuBarImage.getHeight(), 20);
            return;
        }
        if (this.menuImage != null) {
            g.drawImage(this.menuImage, 0, this.menuTop - this.gridScrollY, 20);
        }
    }

    /* moves the row scroll offsets two pixels towards zero */
    private void animateScroll() {
        // Both offsets move 2 pixels toward 0 per call, clamped at 0; a 24-pixel row and a
        // 23-pixel row both take 12 frames. scrollPixels is negative when moving up and positive
        // when moving down, itemPixels the reverse, which decides the sign of each step.
        if (this.scrollPixels != 0 || this.itemPixels != 0) {
            if (this.scrollingUp && this.scrollPixels != 0) {
                this.scrollPixels += 2;
                if (this.scrollPixels > 0) {
                    this.scrollPixels = 0;
                }
            } else if (this.scrollPixels != 0) {
                this.scrollPixels -= 2;
                if (this.scrollPixels < 0) {
                    this.scrollPixels = 0;
                }
            }
            if (!this.scrollingUp && this.itemPixels != 0) {
                this.itemPixels += 2;
                if (this.itemPixels > 0) {
                    this.itemPixels = 0;
                }
            } else if (this.itemPixels != 0) {
                this.itemPixels -= 2;
                if (this.itemPixels < 0) {
                    this.itemPixels = 0;
                }
            }
            this.drawList();
        }
    }

    /* lays the icons out in rows, centred, and renders them into menuImage */
    private void buildIconGrid() {
        // The layout is taken from icons[0] alone, so every icon is treated as that size; the gap
        // is a quarter of its width. With 32-pixel icons on a 176-pixel canvas the gap is 8 and
        // columns fit at 0, 40, 80 and 120, giving 4 per row.
        this.iconGap = (byte) (this.icons[0].getWidth() >> 2);
        this.iconWidth = (byte) this.icons[0].getWidth();
        this.iconHeight = (byte) this.icons[0].getHeight();
        this.lastIconIndex = (byte) (this.items.length - 1);
        int rowY = this.iconGap;
        this.visibleIconRows = (byte) ((SplashCanvas.canvasHeight - (this.menuTop + this.itemStripHeight)) / (this.iconHeight + this.iconGap));
        this.rowCount = 0;
        for (int x = 0; x + this.iconWidth < this.getWidth(); x += this.iconGap + this.iconWidth) {
            this.iconsPerRow++;
        }
        // rowCount is the number of rows needed: 10 icons at 4 per row start rows at 0, 4 and 8,
        // so 3.
        for (int i = 0; i <= this.lastIconIndex; i++) {
            if (i % this.iconsPerRow == 0) {
                this.rowCount++;
            }
        }
        // rowImage holds one row's icons with gaps between them, 4 × 32 + 3 × 8 = 152 pixels wide
        // in the example; menuImage has a gap above each row and one below the last.
        Image rowImage = Image.createImage(this.iconsPerRow * this.iconWidth + this.iconGap * (this.iconsPerRow - 1), this.iconHeight);
        Graphics rowGraphics = rowImage.getGraphics();
        if (TextEntryCanvas.bhgDevice) {
            rowGraphics.setColor(0xFFFFFF);
        } else {
            rowGraphics.setColor(0);
        }
        rowGraphics.fillRect(0, 0, rowImage.getWidth(), rowImage.getHeight());
        if (this.menuImage != null) {
            this.menuImage = null;
        }
        this.menuImage = Image.createImage(this.getWidth(), this.rowCount * this.iconHeight + this.iconGap * (this.rowCount + 1));
        Graphics menuGraphics = this.menuImage.getGraphics();
        if (TextEntryCanvas.bhgDevice) {
            menuGraphics.setColor(0xFFFFFF);
        } else {
            menuGraphics.setColor(0);
        }
        menuGraphics.fillRect(0, 0, this.menuImage.getWidth(), this.menuImage.getHeight());
        byte index = 0;
        for (int row = 1; row <= this.rowCount; row++) {
            int column = 0;
            int x = 0;
            while (column < this.iconsPerRow) {
                // Icons are drawn into rowImage, which is centred on menuImage (anchor 17 is
                // HCENTER | TOP) and then cleared for the next row; the last row stops at
                // lastIconIndex.
                rowGraphics.drawImage(this.icons[index], x, 0, 20);
                if (++index > this.lastIconIndex) {
                    break;
                }
                column++;
                x += this.iconWidth + this.iconGap;
            }
            menuGraphics.drawImage(rowImage, this.getWidth() / 2, rowY, 17);
            if (TextEntryCanvas.bhgDevice) {
                rowGraphics.setColor(0xFFFFFF);
            } else {
                rowGraphics.setColor(0);
            }
            rowGraphics.fillRect(0, 0, this.getWidth(), rowImage.getHeight());
            rowY += this.iconGap + this.iconHeight;
            if (index > this.lastIconIndex) {
                break;
            }
        }
        // icons is released here, so a later rebuild needs the icons loaded again; iconsDirty
        // false keeps drawHomeView from calling this again.
        this.icons = null;
        this.iconsDirty = false;
        AppContext.gcAndPause();
        // The first column starts where the centred row begins, rounding up for an odd margin:
        // (176 - 152) / 2 = 12. lastRowColumns is the count in the last row, 9 - 2 × 4 + 1 = 2 in
        // the example.
        this.cursorX = this.iconStartX = (this.getWidth() - rowImage.getWidth()) % 2 == 0
                ? (this.getWidth() - rowImage.getWidth()) / 2
                : (this.getWidth() - rowImage.getWidth()) / 2 + 1;
        this.cursorY = this.iconGap + this.menuTop;
        this.lastRowColumns = (byte) (this.lastIconIndex - (this.rowCount - 1) * this.iconsPerRow + 1);
    }

    /**
     * Moves the grid cursor in reading order: -2 to the next icon and -1 to the previous, wrapping
     * between the last icon and the first. The cursor position and selected are then recomputed,
     * and the grid scrolls so the cursor's row is visible.
     */
    private void handleGridKey(int keyCode) {
        if (this.errorMessage != null && (keyCode == -7 || keyCode == -5)) {
            this.errorMessage = null;
            this.repaintNow();
            return;
        }
        // Past the end of a full row the cursor moves to the next row's first column; past
        // lastRowColumns in the last row it wraps to row 1, column 1.
        if (keyCode == -2) {
            int i = this.currentColumn;
            this.currentColumn = (byte) (i + 1);
            if (this.currentRow != this.rowCount) {
                i = this.currentColumn;
                int iconsPerRow = this.iconsPerRow;
                if (i > iconsPerRow) {
                    this.currentColumn = 1;
                    this.currentRow = (byte) (this.currentRow + 1);
                }
            } else {
                i = this.currentColumn;
                int lastRow = this.lastRowColumns;
                if (i > lastRow) {
                    this.currentRow = 1;
                    this.currentColumn = 1;
                }
            }
        }
        // Before column 1 it moves to the previous row's last column; from row 1 it wraps to the
        // last icon.
        if (keyCode == -1) {
            this.currentColumn = (byte) (this.currentColumn - 1);
            if (this.currentRow != 1) {
                int colIdx = this.currentColumn;
                boolean isBelowFirst = colIdx < 1;
                if (isBelowFirst) {
                    this.currentColumn = this.iconsPerRow;
                    this.currentRow = (byte) (this.currentRow - 1);
                }
            } else {
                int columnIdx = this.currentColumn;
                boolean isBelowFirst = columnIdx < 1;
                if (isBelowFirst) {
                    this.currentRow = this.rowCount;
                    this.currentColumn = this.lastRowColumns;
                }
            }
        }
        this.cursorX = this.iconStartX + (this.currentColumn - 1) * this.iconWidth + (this.currentColumn - 1) * this.iconGap;
        this.cursorY = this.iconGap + ((this.currentRow - 1) * this.iconHeight) +
                ((this.currentRow - 1) * this.iconGap) + this.menuTop;
        // selected is the 0-based icon index: with 4 per row, row 2 column 3 gives 3 + 4 - 1 = 6.
        this.selected = (byte) (this.currentColumn + this.iconsPerRow * (this.currentRow - 1) - 1);
        this.inputMode = (byte) 0;
        // Rows below the visible ones scroll the grid so the cursor's row is the last visible:
        // with 3 visible rows, row 5 and a 40-pixel row pitch, gridScrollY is 80. Returning to row
        // 1 resets it to 0; rows in between keep the current scroll.
        if (this.currentRow > this.visibleIconRows) {
            this.gridScrollY = (this.currentRow - this.visibleIconRows) * (this.iconHeight + this.iconGap);
            return;
        }
        if (this.currentRow == 1) {
            this.gridScrollY = 0;
        }
    }

    /**
     * Makes the next paint redraw the list or grid content.
     */
    public final void requestRedraw() {
        this.needsRepaint = true;
    }

    /**
     * MIDP calls showNotify when the canvas becomes visible; both the header and the content are
     * then redrawn.
     */
    public final void showNotify() {
        this.needsRepaint = true;
        this.redraw = true;
    }
}
