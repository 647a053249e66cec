/*
 * Provides an abstract full-screen canvas base that draws a bottom strip of command icons with a
 * sliding selector, soft-key icons, a pop-up text prompt fed by multi-tap keypad input, wrapped
 * dialog text and frame-by-frame transition effects. Most drawing methods are called once per
 * paint and advance their own animation state (selectorPhase and phaseStep, slideState and
 * promptY, blendStep, scrollX), so repeated repaints step the animations. buildItemStrip must run
 * before drawItemStrip. handleMenuSelection or showPrompt set the state that drawInputBox and
 * onKeyTyped then use. Much state is static and shared with AppContext, SplashCanvas and the page
 * objects, such as awaitingResponse, the fonts and SplashCanvas.canvasHeight.
 */
package unnamed;

import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class TextEntryCanvas
    extends Canvas {
    public static Font titleFont;
    public static Font boldFont;
    public static Font smallFont;
    public static Font italicFont;
    public static Font underlinedFont;
    public static Font smallUnderlinedFont;
    public static Font plainFont;
    public static boolean actionPending = false;
    public static boolean scrolling = false;
    public static short scrollOffset;
    public static short canvasWidth;
    public static String hintLabel = null;
    public boolean inputEnabled = false;
    public String hintText = "";
    public boolean pendingRedraw;
    public String errorMessage = null;

    public byte phase = 1;
    public byte lineHeight;
    public boolean busy = false;
    public boolean cacheValid = false;
    public Image headerImage;
    public byte headerHeight = 0;
    public Image scrollImage;
    public Image scrollImageTail;
    public short scrollX;
    public short scrollTailX = 0;
    public boolean isSelecting = false;
    public byte actionCode = 0;
    public byte keyState = 0;

    public static void setCanvasWidth(int width) {
        canvasWidth = (short) width;
    }

    public byte menuLevel = 1;
    public byte subState;
    public short offsetY = 0;
    public static Image topBarImage = null;
    /**
     * Icons for the strip, one per command, in seven slots filled by buildItemStrip; items[1] also
     * sets the prompt's resting height.
     */
    public Image[] items;

    /**
     * X where the strip image is drawn so that its middle slot is centred on the canvas.
     */
    public short selectorStartX;
    public byte itemTotal = 5;
    /**
     * Index of the selected command, or -1 for none.
     */
    public byte selectedItem = -1;

    public byte itemWidth;
    public byte itemHeight;
    public Image itemStripImage;
    public Image selectorImage;

    public Graphics stripGraphics;
    public byte selectorPhase = 0; // 0=idle, 1=slide left, 2=slide right
    public byte phaseStep = 0; // sub-step within each selectorPhase: 0-2
    public short selectorX;
    public short selectorPrevX;
    public byte dpadDirection = 0;
    public Image shiftImage;
    public Thread workerThread;
    /**
     * 1 when the icon strip is being navigated, so selectedItem picks the command
     * handleMenuSelection runs.
     */
    public byte inputMode = 0;
    public byte itemStripHeight = 0;
    public static boolean transitioning = false;
    public static boolean hasBack = false;
    public static boolean cancelVisible = false;
    public boolean scrollingText = false;
    public byte buttonIndex = 0;
    public boolean needsRepaint = false;
    public static boolean paused = false;
    public static boolean smallScreen = false;
    public static boolean bhgDevice = false;

    /**
     * Loads the shared images by numeric id; the reads below need the header and scroll images to
     * be non-null.
     */
    public TextEntryCanvas() {
        this.setFullScreenMode(true);
        cursorImage = ImageLoader.loadImage(12);
        keypadImage = ImageLoader.loadImage(32);
        headerImage = ImageLoader.loadImage(36);
        ImageLoader.loadImage(39);
        scrollImage = ImageLoader.loadImage(30);
        scrollImageTail = ImageLoader.loadImage(30);
        // Header height plus a 2-pixel margin. scrollX starts one band width in, so the
        // right-anchored scroll image covers x 0 to its width, next to the tail copy at 0.
        headerHeight = (byte)(headerImage.getHeight() + 2);
        scrollX = (short) scrollImage.getWidth();

        SplashCanvas.animating = false;
        AppContext.currentIndex = 0; // animation label selector: 1 = sending, otherwise loading
        // promptY is the bottom edge of the input strip drawn by drawInputBox; starting at the
        // canvas height keeps the strip just below the visible area until a prompt slides it up.
        promptY = (short) SplashCanvas.canvasHeight;
        // Both device flags are reread on each construction from locale strings compared to
        // "true"; any other value leaves the flag false.
        smallScreen = LocaleStrings.get("issmallscreen").equals("true");
        bhgDevice = LocaleStrings.get("isBHG").equals("true");
        System.gc();
    }

    /**
     * Maps a numeric command id string to an icon from AppContext.genreIcons through the
     * AppContext mode indexes; ids without a case fall back to index 0. A non-numeric id makes
     * Integer.parseInt throw NumberFormatException, which buildItemStrip catches.
     */
    private static Image get(String commandId) {
        byte iconIndex;
        switch (Integer.parseInt(commandId)) {
            case 3 -> iconIndex = AppContext.modeStart;
            case 4 -> iconIndex = AppContext.modeBrowse;
            case 10 -> iconIndex = AppContext.modeSettings;
            case 13 -> iconIndex = AppContext.modeDetails;
            case 14 -> iconIndex = AppContext.modeCart;
            case 16 -> iconIndex = AppContext.modeAccount;
            case 17 -> iconIndex = AppContext.modeCategories;
            case 21 -> iconIndex = AppContext.modeNews;
            case 25 -> iconIndex = AppContext.modeBookmarks;
            default -> iconIndex = 0;
        }

        return AppContext.genreIcons[iconIndex];
    }

    /**
     * Builds the icon strip for the page's commands: one icon per label, then two strip images one
     * slot wider than the command count, and the X where the strip starts so its middle slot sits
     * at the screen centre. Nothing happens when the page has no labels. Any exception, such as
     * more than seven commands overflowing items, is printed and leaves the strip partly built.
     */
    public final void buildItemStrip(MobiBasePage page) {
        if (page.commandLabels != null) {
            if (page.commandLabels.size() != 0) {
                this.items = new Image[7];

                try {
                    int index = 0;

                    while (true) {
                        if (index >= page.commandLabels.size()) {
                            // All slot sizes are taken from the first icon, so every icon is
                            // expected to share its size.
                            this.itemWidth = (byte) this.items[0].getWidth();
                            this.itemHeight = (byte) this.items[0].getHeight();
                            this.itemTotal = (byte) page.commandLabels.size();
                            if (this.itemStripImage != null) {
                                this.itemStripImage = null;
                            }

                            // The spare slot past the last icon is the room the slides in
                            // drawItemStrip use to bring a new icon in before shifting the strip
                            // by one slot.
                            this.itemStripImage = Image.createImage(this.itemWidth * (this.itemTotal + 1), this.itemHeight);
                            this.selectorImage = Image.createImage(this.itemWidth * (this.itemTotal + 1), this.itemHeight);
                            // With a 240-pixel canvas, 30-pixel icons and five commands this gives
                            // 120 - (30 * 2 + 15) = 45, so the slots span 45 to 195 and the third
                            // one spans 105 to 135, centred on 120. Icon sizes must stay at or
                            // below 127 pixels since they are stored in bytes.
                            this.selectorStartX = (short) (this.getWidth() / 2
                                - (this.itemWidth * (this.itemTotal / 2) + this.itemWidth / 2));
                            this.selectorX = this.selectorStartX;
                            // selectorPrevX starts one slot left of the strip; the right slide in
                            // drawItemStrip moves it back up to selectorStartX.
                            this.selectorPrevX = (short) (this.selectorStartX - this.itemWidth);
                            this.stripGraphics = this.itemStripImage.getGraphics();
                            // Drawing the icons also copies them into selectorImage, so both
                            // images hold the same row afterwards.
                            this.drawItemsBackground(this.stripGraphics, page);
                            break;
                        }

                        // commandIds is read at the same indexes as commandLabels, so the two
                        // lists must line up.
                        this.items[index] = get((String) page.commandIds.elementAt(index));
                        ++index;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Queues a repaint and blocks until it has been serviced, so the screen is redrawn before the
     * caller's next step, such as handleMenuSelection dispatching a command.
     */
    public final void repaintNow() {
        this.repaint();
        this.serviceRepaints();
    }

    /**
     * Anchor 6 is Graphics.VCENTER | Graphics.LEFT, so x is the left edge and y the vertical
     * centre of the image.
     */
    public static void drawImageAt(Graphics graphics, Image image, int x, int y) {
        graphics.drawImage(image, x, y, 6);
    }

    public byte animFrame = 0;
    public byte tickCount = 0;

    public short promptY = 0;

    /**
     * Draws one frame of the busy indicator: two copies of the scroll image, anchored bottom-right
     * (40) at the canvas bottom, each move one pixel right per call, under a spaced label centred
     * on the bottom edge. With a 100-pixel image, scrollX starts at 100 and scrollTailX at 0, so
     * the copies cover -100 to 100; after 101 calls they reach 201 and 101 and wrap back to 100
     * and 0.
     */
    public final void drawAnimationFrame(Graphics graphics) {
        graphics.setColor(0xFFFFFF);
        graphics.drawImage(this.scrollImage, this.scrollX, this.getHeight(), 40);
        graphics.drawImage(this.scrollImageTail, this.scrollTailX, this.getHeight(), 40);
        ++this.scrollX;
        ++this.scrollTailX;
        // Both copies wrap on the same call, so they stay one image width apart.
        if (this.scrollX > this.scrollImage.getWidth() * 2) {
            this.scrollX = (short) this.scrollImage.getWidth();
        }

        if (this.scrollTailX > this.scrollImage.getWidth()) {
            this.scrollTailX = 0;
        }

        // Font.getFont(64, 1, 8) asks for a proportional, bold, small font, the same parameters
        // boldFont uses.
        graphics.setFont(Font.getFont(64, 1, 8));
        String label = null;
        // The constructor and drawDialog set AppContext.currentIndex to 0, so the label reads
        // LOADING unless it has been set to 1 since.
        switch (AppContext.currentIndex) {
            case 1 -> label = "S E N D I N G";
            default -> label = "L O A D I N G";
        }

        graphics.drawString(label, this.getWidth() / 2, this.getHeight(), 33);
    }

    /**
     * Runs the current selection, but only on pages whose type is neither 6 nor 7 and that have
     * menu items or are of type 4. In inputMode 1 the command comes from commandIds at
     * selectedItem, which must then be a valid index rather than -1; otherwise the page gets
     * command 0, unless it is type 4 with no next record id.
     */
    public final void handleMenuSelection(MobiBasePage page) {
        if (page.getPageType() != 6 && page.getPageType() != 7
            && (page.getMenuItems() != null && page.getMenuItems().length != 0 || page.getPageType() == 4)) {
            String commandId = null;
            if (this.inputMode == 1) {
                commandId = (String) page.commandIds.elementAt(this.selectedItem);
                switch (Integer.parseInt(commandId)) {
                    case 13, 16 ->
                        page.handleCommand(Integer.parseInt(commandId));
                    // Commands 14, 17 and 21 do not dispatch yet: they open the text prompt by
                    // starting its upward slide, choosing pendingAction 3, 2 or 1 so drawInputBox
                    // loads the matching title image, and setting actionDirty so that image is
                    // composed on the next paint.
                    case 14 ->
                        {
                            awaitingResponse = true;
                            this.slideState = 1;
                            this.actionDirty = 1;
                            this.pendingAction = 3;
                            this.repaintNow();
                        }
                    case 17 ->
                        {
                            awaitingResponse = true;
                            this.slideState = 1;
                            this.pendingAction = 2;
                            this.actionDirty = 1;
                            this.repaintNow();
                        }
                    case 21 ->
                        {
                            awaitingResponse = true;
                            this.pendingAction = 1;
                            this.actionDirty = 1;
                            this.slideState = 1;
                            this.repaintNow();
                        }
                    // Any other command is dispatched after a synchronous repaint; slideStartTime
                    // 0 makes the bubble timer in drawItemStrip read as expired.
                    default ->
                        {
                            this.needsRepaint = true;
                            this.slideStartTime = 0L;
                            this.repaintNow();
                            this.markActionPending(0);
                            this.keyState = 0;
                            page.handleCommand(Integer.parseInt(commandId));
                        }
                }

                // Collects garbage through AppContext after any inputMode 1 command, including
                // those that only open the prompt.
                AppContext.gcAndPause();
            } else if (page.getPageType() != 4 || page.getNextRecordId() != null) {
                this.needsRepaint = true;
                this.repaintNow();
                this.markActionPending(0);
                page.showLoading(true, false);
                page.handleCommand(0);
            }
        }
    }

    // commands 13 and 16 do not mark an action as pending
    public final void markActionPending(int command) {
        // Both calls in this class pass 0, so they set the static actionPending flag and
        // actionCode 1.
        if (command != 13) {
            if (command != 16) {
                actionPending = true;
                this.actionCode = 1;
            }
        }
    }

    /**
     * Cuts text to what fits in maxWidth in smallFont, measured one character at a time, then
     * drops up to three more characters and appends "...", even when the whole text fits. With
     * 6-pixel characters and maxWidth 50, "Hello world" stops at the ninth character, whose
     * running width 54 reaches the limit, keeps "Hello wo", trims it to "Hello" and returns
     * "Hello...". Empty text returns "...".
     */
    public static String truncateToWidth(int maxWidth, String text) {
        int width = 0;
        StringBuffer buffer = new StringBuffer();

        int index;
        char ch;
        for (index = 0; index < text.length(); ++index) {
            ch = text.charAt(index);
            width += smallFont.stringWidth("" + ch);
            if (width >= maxWidth) {
                break;
            }

            buffer.append(ch);
        }

        for (index = 0; index < 3 && buffer.length() > 0; ++index) {
            buffer.delete(buffer.length() - 1, buffer.length());
        }

        buffer.append("...");
        return buffer.toString();
    }

    /**
     * Converts the key codes of '0' to '9', which equal their character values 48 to 57, into
     * digits 0 to 9; any other code gives -1.
     */
    public static int digitValue(int keyCode) {
        int digit = -1;
        switch (keyCode) {
            case 48 -> digit = 0; // '0'
            case 49 -> digit = 1; // '1'
            case 50 -> digit = 2; // '2'
            case 51 -> digit = 3; // '3'
            case 52 -> digit = 4; // '4'
            case 53 -> digit = 5; // '5'
            case 54 -> digit = 6; // '6'
            case 55 -> digit = 7; // '7'
            case 56 -> digit = 8; // '8'
            case 57 -> digit = 9; // '9'
        }

        return digit;
    }

    /**
     * Paints a black screen with three icons loaded by id: the top one bottom-anchored (33) 10
     * pixels above the vertical middle, the other two top-anchored (17) 10 pixels below it at one
     * third and two thirds of canvasWidth. drawIconOverlay puts its cursor on those two points, so
     * the positions must change together. For a 240-pixel width the lower icons centre on x 80 and
     * 160.
     */
    public final void drawThreeIcons(Graphics graphics, int topImageId, int leftImageId, int rightImageId) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.getWidth(), SplashCanvas.canvasHeight);
        graphics.setColor(255, 255, 255);
        Image topImage = ImageLoader.loadImage(topImageId);
        Image leftImage = ImageLoader.loadImage(leftImageId);
        Image rightImage = ImageLoader.loadImage(rightImageId);
        AppContext.gcAndPause();
        graphics.drawImage(topImage, canvasWidth / 2, SplashCanvas.canvasHeight / 2 - 10, 33);
        graphics.drawImage(leftImage, canvasWidth / 3, SplashCanvas.canvasHeight / 2 + 10, 17);
        graphics.drawImage(rightImage, canvasWidth / 3 * 2, SplashCanvas.canvasHeight / 2 + 10, 17);
    }

    public Image dialogImage = null;

    /**
     * Composes the dialog image. Its height comes from a line count measured with the graphics'
     * current font at wrap width dialogWidth - 10, plus the modeHelp icon height and 25 pixels.
     * The text is drawn in titleFont from y 5 inside a rounded border inset 5 pixels, with the
     * modeGenres icon and cursor centred 10 pixels above the bottom. A 240-pixel canvas gives a
     * 220-pixel dialog; three 14-pixel lines and a 20-pixel icon give 42 + 20 + 25 = 87 pixels.
     */
    public final void drawDialog(Graphics graphics, String message) {
        int dialogWidth = this.getWidth() - 20;
        int lineCount = countWrappedLines(graphics, message, dialogWidth - 10, graphics.getFont());
        // countWrappedLines leaves the small font set, so the line height comes from it
        int dialogHeight = lineCount * graphics.getFont().getHeight() + AppContext.genreIcons[AppContext.modeHelp].getHeight();
        dialogHeight += 25;
        if (this.dialogImage != null) {
            this.dialogImage = null;
        }

        this.dialogImage = Image.createImage(dialogWidth, dialogHeight);
        Graphics dialogGraphics = this.dialogImage.getGraphics();
        dialogGraphics.setColor(0);
        dialogGraphics.fillRect(0, 0, this.dialogImage.getWidth(), this.dialogImage.getHeight());
        dialogGraphics.setColor(16777215);
        dialogGraphics.setFont(titleFont);
        drawWrappedText(dialogGraphics, 17, message, dialogWidth - 16, this.dialogImage.getWidth() / 2, 5);
        dialogGraphics.setColor(16764057);
        dialogGraphics.drawRoundRect(5, 5, this.dialogImage.getWidth() - 10, this.dialogImage.getHeight() - 10, 15, 15);
        dialogGraphics.drawImage(AppContext.genreIcons[AppContext.modeGenres], this.dialogImage.getWidth() / 2, this.dialogImage.getHeight() - 10, 33);
        dialogGraphics.drawImage(cursorImage, this.dialogImage.getWidth() / 2, this.dialogImage.getHeight() - 10, 33);
        // Resetting currentIndex makes the next drawAnimationFrame label read LOADING.
        AppContext.currentIndex = 0;
    }

    /**
     * Builds the dialog on first use only; later calls reuse dialogImage whatever message they
     * pass, so dialogImage must be set to null before showing different text.
     */
    public final void drawDialogOverlay(Graphics graphics, String message) {
        if (this.dialogImage == null) {
            this.drawDialog(graphics, message);
        }

        int stripHeight;
        if (this.itemStripImage == null) {
            stripHeight = 0;
        } else {
            stripHeight = this.itemStripImage.getHeight();
        }

        // The dialog is centred (anchor 3) in the area above the item strip: with a 320-pixel
        // canvas and a 30-pixel strip, centerY is (320 - 30) / 2 = 145.
        int centerY = (SplashCanvas.canvasHeight - stripHeight) / 2;
        graphics.drawImage(this.dialogImage, this.getWidth() / 2, centerY, 3);
    }

    /**
     * Counts the lines text needs at maxWidth by growing each line until it no longer fits, then
     * breaking at the last space after the line start or, without one, at the overflowing
     * character; the space begins the next line. Empty text counts as one line. It sets font on
     * the graphics and leaves smallFont set on return. With 6-pixel characters and maxWidth 20,
     * "ab cd" breaks at the space once "ab c" overflows and returns 2.
     */
    public static int countWrappedLines(Graphics graphics, String text, int maxWidth, Font font) {
        int lastSpace = -1;
        int lineStart = 0;
        int length = text.length();
        int pos = 0;
        int lines = 0;
        graphics.setFont(font);

        while (true) {
            // An empty substring is zero wide, so with maxWidth at least zero every line takes at
            // least one character and the loop ends.
            if (pos < length && graphics.getFont().stringWidth(text.substring(lineStart, pos)) <= maxWidth) {
                if (text.charAt(pos) == ' ') {
                    lastSpace = pos;
                }

                ++pos;
                continue;
            }

            if (pos == length) {
                lineStart = pos;
            } else if (lastSpace <= lineStart) {
                lineStart = pos;
            } else {
                lineStart = lastSpace;
            }

            ++lines;
            if (lineStart == length) {
                graphics.setFont(smallFont);
                return lines;
            }
        }
    }

    /**
     * Draws text wrapped to maxWidth with the given anchor, one line per smallFont height starting
     * 2 pixels below y. Lines may break before a space, hyphen, underscore, slash or colon; the
     * breaking character is not drawn at the end of the line but begins the next one. Measuring
     * uses the graphics' current font, and smallFont is set again on return.
     */
    public static int drawWrappedText(Graphics graphics, int anchor, String text, int maxWidth, int x, int y) {
        int breakPos = 0;
        int lineEnd = 0;
        int lineStart = 0;
        int length = text.length();
        int pos = 0;

        while (true) {
            if (pos < length && graphics.getFont().stringWidth(text.substring(lineEnd, pos)) < maxWidth) {
                if (text.charAt(pos) == ' '
                    || text.charAt(pos) == '-'
                    || text.charAt(pos) == '_'
                    || text.charAt(pos) == '/'
                    || text.charAt(pos) == ':') {
                    breakPos = pos;
                }

                ++pos;
                continue;
            }

            // a word wider than the line is split with a hyphen
            String suffix;
            if (breakPos == lineEnd && pos != length) {
                // With 6-pixel characters and maxWidth 20, "abcdefg" overflows at "abcd" (24) with
                // no break character seen, so pos backs up to 3 and the line is drawn as "abc-",
                // with "d" starting the next line. The same split happens when the only break
                // character found sits at the line start.
                --pos;
                breakPos = pos;
                suffix = "-";
            } else {
                suffix = "";
            }

            if (pos == length) {
                lineEnd = pos;
            } else if (breakPos < lineEnd) {
                lineEnd = pos;
            } else {
                lineEnd = breakPos;
            }

            graphics.drawString(text.substring(lineStart, lineEnd) + suffix, x, y + 2, anchor);
            if (lineEnd == length) {
                graphics.setFont(smallFont);
                // The value returned is the y used for the last line, before its 2-pixel offset,
                // not the position below it.
                return y;
            }

            lineStart = lineEnd;
            // Lines advance by smallFont's height whatever font the graphics uses; titleFont is
            // built with the same face, style and size.
            y += smallFont.getHeight();
        }
    }

    /**
     * Draws the bottom bar and, for pages with commands and a mode other than 3, the icon strip,
     * advancing the selector animation one step per call. Phase 0 shows the strip still and times
     * the label bubble; phases 1 and 2 slide the strip one slot left or right, two pixels per
     * call, bringing items[textIndex] in from the spare slot. The clip is narrowed here and not
     * restored on return.
     */
    public final void drawItemStrip(Graphics graphics, int mode, MobiBasePage page) {
        graphics.setClip(0, SplashCanvas.canvasHeight - AppContext.genreIcons[AppContext.modeList].getHeight(), this.getWidth(), AppContext.genreIcons[AppContext.modeList].getHeight());
        graphics.setColor(0);
        graphics.drawImage(AppContext.headerImage, 0, SplashCanvas.canvasHeight, 36);
        if (page.commandLabels != null && page.commandLabels.size() != 0 && mode != 3) {
            if (this.itemStripImage != null) {
                // With an even command count the leftmost slot is hidden, leaving an odd number of
                // visible slots so one sits at the centre: four 30-pixel icons starting at 45 on a
                // 240-pixel canvas show slots from 75 to 165, the middle one 105 to 135.
                if (this.itemTotal % 2 != 0) {
                    graphics.setClip(this.selectorStartX, SplashCanvas.canvasHeight - this.itemStripImage.getHeight(), this.itemTotal * this.itemWidth, this.itemStripImage.getHeight());
                } else {
                    graphics.setClip(this.selectorStartX + this.itemWidth, SplashCanvas.canvasHeight - this.itemStripImage.getHeight(), this.itemTotal * this.itemWidth - this.itemWidth, this.itemStripImage.getHeight());
                }
            }

            switch (this.selectorPhase) {
                case 0 -> {
                    if (this.selectorImage != null) {
                        graphics.drawImage(this.selectorImage, this.selectorStartX, this.getHeight(), 36);
                    }

                    // The bubble only shows while an item is selected, no prompt is open and
                    // inputMode is 1; the clip grows 20 pixels upward to leave room for it.
                    if (this.selectedItem != -1 && !awaitingResponse && this.inputMode == 1) {
                        graphics.setClip(this.selectorStartX, SplashCanvas.canvasHeight - (this.itemStripImage.getHeight() + 20), this.itemTotal * this.itemWidth, this.itemStripImage.getHeight() + 20);
                        // slideReady is set again when a slide ends, so after a slide the timer
                        // restarts and the bubble is rebuilt once.
                        if (this.slideReady) {
                            this.slideStartTime = this.currentTime = System.currentTimeMillis();
                            this.slideReady = false;
                            this.drawHintBubble(graphics, page);
                        }

                        // the hint bubble is shown for four seconds
                        if (this.currentTime - this.slideStartTime >= 0L && this.currentTime - this.slideStartTime < 4000L) {
                            graphics.setClip(0, 0, this.getWidth(), SplashCanvas.canvasHeight);
                            // The bubble is centred 5 pixels above the top of
                            // AppContext.headerImage, which sits at the canvas bottom.
                            graphics.drawImage(this.hintImage, this.getWidth() / 2, this.getHeight() - AppContext.headerImage.getHeight() - 5, 33);
                        }

                        this.currentTime = System.currentTimeMillis();
                        // Once four seconds have passed, the bubble image is dropped and
                        // needsRepaint is set.
                        if (this.currentTime - this.slideStartTime >= 4000L) {
                            this.needsRepaint = true;
                            this.hintImage = null;
                        }
                    }
                }
                case 1 -> { // sliding left
                    switch (this.phaseStep) {
                        case 0 -> {
                            if (this.currentTime - this.slideStartTime > 0L) {
                                this.needsRepaint = true;
                            }
                            graphics.drawImage(this.selectorImage, this.selectorX, this.getHeight(), 36);
                            this.shiftImage = Image.createImage(this.itemWidth * (this.itemTotal + 1), this.itemHeight);
                            Graphics shiftGraphics = this.shiftImage.getGraphics();
                            shiftGraphics.drawImage(this.selectorImage, 0, 0, 20);
                            // Step 0 puts items[textIndex] into the spare right-hand slot: anchor
                            // 24 (TOP | RIGHT) at the image width puts its right edge at the end
                            // of the widened copy. textIndex must index a built icon before a
                            // slide starts.
                            shiftGraphics.drawImage(this.items[this.textIndex], this.selectorImage.getWidth(), 0, 24);
                            this.selectorImage = this.shiftImage;
                            this.phaseStep = 1;
                        }
                        case 1 -> {
                            graphics.drawImage(this.shiftImage, this.selectorX, this.getHeight(), 36);
                            // The strip moves two pixels per call until it has travelled one slot:
                            // from 45 with 30-pixel icons it goes 45, 43, ... 15, and 15 < 16 ends
                            // the move after 15 moves. Step 2 then shifts the contents left one
                            // slot and resets selectorX, so redrawing at selectorStartX shows the
                            // same picture with the first icon gone.
                            if (this.selectorX < this.selectorStartX - this.itemWidth + 1) {
                                this.phaseStep = 2;
                            } else {
                                this.selectorX -= 2;
                            }
                        }
                        case 2 -> {
                            graphics.drawImage(this.selectorImage, this.selectorX, this.getHeight(), 36);
                            this.shiftImage = Image.createImage(this.itemWidth * (this.itemTotal + 1), this.itemHeight);
                            Graphics shiftGraphics = this.shiftImage.getGraphics();
                            shiftGraphics.drawImage(this.selectorImage, -this.itemWidth, 0, 20);
                            this.selectorImage = this.shiftImage;
                            this.selectorX = this.selectorStartX;
                            this.phaseStep = 0;
                            this.selectorPhase = 0;
                            this.slideReady = true;
                        }
                    }
                }
                case 2 -> { // sliding right
                    switch (this.phaseStep) {
                        case 0 -> {
                            if (this.currentTime - this.slideStartTime > 0L) {
                                this.needsRepaint = true;
                            }

                            graphics.drawImage(this.selectorImage, this.selectorPrevX + this.itemWidth, this.getHeight(), 36);
                            this.shiftImage = Image.createImage(this.itemWidth * (this.itemTotal + 1), this.itemHeight);
                            Graphics shiftGraphics = this.shiftImage.getGraphics();
                            // The right slide builds the widened copy with the old strip moved one
                            // slot right and items[textIndex] in slot 0; the icon pushed past the
                            // end is cut off by the image width. Drawn at selectorPrevX, one slot
                            // left of selectorStartX, it first shows the same picture as before.
                            shiftGraphics.drawImage(this.selectorImage, this.itemWidth, 0, 20);
                            shiftGraphics.drawImage(this.items[this.textIndex], 0, 0, 20);
                            this.selectorImage = this.shiftImage;
                            this.phaseStep = 1;
                        }
                        case 1 -> {
                            graphics.drawImage(this.shiftImage, this.selectorPrevX, this.getHeight(), 36);
                            // selectorPrevX climbs two pixels per call and the slide ends once it
                            // reaches selectorStartX, then resets one slot left for the next right
                            // slide; the copy stays as it is because its contents already line up
                            // with selectorStartX.
                            if (this.selectorPrevX > this.selectorStartX - 1) {
                                this.selectorPrevX = (short) (this.selectorStartX - this.itemWidth);
                                this.phaseStep = 0;
                                this.selectorPhase = 0;
                                this.slideReady = true;
                            } else {
                                this.selectorPrevX += 2;
                            }
                        }
                    }
                }
            }

            // In inputMode 1 the cursor image marks the centre slot.
            if (this.inputMode == 1) {
                graphics.drawImage(cursorImage, this.getWidth() / 2, SplashCanvas.canvasHeight, 33);
            }

        }
    }

    /**
     * Milliseconds from System.currentTimeMillis when the label bubble was last shown; 0 makes the
     * bubble read as expired.
     */
    public long slideStartTime = 0L;
    public Image hintImage = null;

    /**
     * Renders the selected command's label into a new hintImage sized to the label's boldFont
     * width plus 20 by the boldFont height plus 4, filled and edged on its bottom and right sides,
     * with the label in smallFont centred 2 pixels from the top. selectedItem must index
     * commandLabels. The caller's clip is opened to the whole canvas on return.
     */
    public final void drawHintBubble(Graphics graphics, MobiBasePage page) {
        if (this.hintImage != null) {
            this.hintImage = null;
        }

        this.hintImage = Image.createImage(boldFont.stringWidth(page.commandLabels.elementAt(this.selectedItem).toString()) + 20, boldFont.getHeight() + 4);
        Graphics bubbleGraphics = this.hintImage.getGraphics();
        bubbleGraphics.setColor(16358150);
        bubbleGraphics.fillRect(0, 0, this.hintImage.getWidth(), this.hintImage.getHeight());
        bubbleGraphics.setColor(16764057);
        bubbleGraphics.drawLine(0, this.hintImage.getHeight() - 1, this.hintImage.getWidth(), this.hintImage.getHeight() - 1);
        bubbleGraphics.drawLine(this.hintImage.getWidth() - 1, 0, this.hintImage.getWidth() - 1, this.hintImage.getHeight());
        bubbleGraphics.setColor(0);
        bubbleGraphics.setFont(smallFont);
        bubbleGraphics.drawString(page.commandLabels.elementAt(this.selectedItem).toString(), this.hintImage.getWidth() / 2, 2, 17);
        graphics.setClip(0, 0, this.getWidth(), this.getHeight());
    }

    /**
     * Draws soft-key icons into the bottom band: anchor 36 (BOTTOM | LEFT) at x 0 for the left
     * key, anchor 40 (BOTTOM | RIGHT) at the canvas width for the right key. The first block picks
     * an icon from the page type, menu items, RecordController.loadingNewRecord, hasOptions,
     * hasBack and the open prompt's pendingAction. The second draws modeNews on the left and
     * returns when mode is 1 and no prompt is open, and otherwise draws icons for cancelVisible,
     * the open prompt or the default left key.
     */
    public final void drawSoftKeys(Graphics graphics, int mode, MobiBasePage page) {
        graphics.setClip(0, SplashCanvas.canvasHeight - AppContext.genreIcons[AppContext.modeList].getHeight(), this.getWidth(), AppContext.genreIcons[AppContext.modeList].getHeight());
        // Page type 9 with menu items and no open prompt gets just the modeList icon on the right
        // from this block.
        if (page.getPageType() == 9 && page.getMenuItems() != null && page.getMenuItems().length != 0 && !awaitingResponse) {
            graphics.drawImage(AppContext.genreIcons[AppContext.modeList], this.getWidth(), SplashCanvas.canvasHeight, 40);
        } else if (page.getPageType() != 6 && page.getPageType() != 7
            && (page.getMenuItems() != null && page.getMenuItems().length != 0 || page.getPageType() == 4)) {
            if (RecordController.loadingNewRecord && page.getNextRecordId() != null) {
                graphics.drawImage(AppContext.genreIcons[AppContext.modeSearchResults], 0, SplashCanvas.canvasHeight, 36);
            } else if (this.hasOptions && hasBack) {
                graphics.drawImage(AppContext.genreIcons[AppContext.modeAbout], this.getWidth(), SplashCanvas.canvasHeight, 40);
            } else if (!this.hasOptions && !awaitingResponse && (page.getPageType() != 4 || page.getNextRecordId() != null)) {
                graphics.drawImage(AppContext.genreIcons[AppContext.modeList], this.getWidth(), SplashCanvas.canvasHeight, 40);
            } else if (awaitingResponse) {
                // While a prompt is open the icon follows the command that opened it:
                // pendingAction 1 draws on the left, 2 and 3 on the right.
                switch (this.pendingAction) {
                    case 1 -> graphics.drawImage(AppContext.genreIcons[AppContext.modeHelp], 0, SplashCanvas.canvasHeight, 36);
                    case 2 -> graphics.drawImage(AppContext.genreIcons[AppContext.modeDownloads], this.getWidth(), SplashCanvas.canvasHeight, 40);
                    case 3 -> graphics.drawImage(AppContext.genreIcons[AppContext.modeFeatured], this.getWidth(), SplashCanvas.canvasHeight, 40);
                }
            }
        }

        if (mode == 1) {
            if (!awaitingResponse) {
                try {
                    graphics.drawImage(AppContext.genreIcons[AppContext.modeNews], 0, SplashCanvas.canvasHeight, 36);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return;
            }
        }

        if (cancelVisible) {
            graphics.drawImage(AppContext.genreIcons[AppContext.modeHistory], 0, SplashCanvas.canvasHeight, 36);
            if (hasBack) {
                graphics.drawImage(AppContext.genreIcons[AppContext.modeAbout], this.getWidth(), SplashCanvas.canvasHeight, 40);
            }
        } else if (awaitingResponse && (page.getPageType() != 9 || awaitingResponse)) {
            if (awaitingResponse) {
                if (this.pendingAction == 2) {
                    graphics.drawImage(AppContext.genreIcons[AppContext.modeHelp], 0, SplashCanvas.canvasHeight, 36);
                } else if (this.pendingAction == 3) {
                    graphics.drawImage(AppContext.genreIcons[AppContext.modeHelp], 0, SplashCanvas.canvasHeight, 36);
                } else {
                    graphics.drawImage(AppContext.genreIcons[AppContext.modeGenres], this.getWidth(), SplashCanvas.canvasHeight, 40);
                }
            }
        } else {
            // With no cancel state and no open prompt the left key shows modeSearchResults.
            graphics.drawImage(AppContext.genreIcons[AppContext.modeSearchResults], 0, SplashCanvas.canvasHeight, 36);
        }
    }

    /**
     * True while the text prompt is open or opening; handleMenuSelection and showPrompt set it,
     * and drawInputBox clears it once the closing slide reaches the canvas bottom.
     */
    public static boolean awaitingResponse = false;

    /**
     * Paints the strip image white, draws the header at its top-left, then each icon
     * bottom-aligned in its slot from x 0, leaving the spare last slot without an icon;
     * selectorImage gets a black fill and then a copy of the strip. Needs items, itemWidth and
     * both strip images from buildItemStrip.
     */
    public final void drawItemsBackground(Graphics graphics, MobiBasePage page) {
        int x = 0;
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, this.getWidth(), SplashCanvas.canvasHeight);
        graphics.drawImage(AppContext.headerImage, 0, 0, 0);

        // x advances by itemWidth after each icon, so icon i starts at i * itemWidth.
        for (int index = 0; index < page.commandLabels.size(); x += this.itemWidth) {
            graphics.drawImage(this.items[index], x, this.itemStripImage.getHeight(), 36);
            ++index;
        }

        Graphics selectorGraphics = this.selectorImage.getGraphics();
        selectorGraphics.setColor(0);
        selectorGraphics.fillRect(0, 0, this.selectorImage.getWidth(), this.selectorImage.getHeight());
        selectorGraphics.drawImage(this.itemStripImage, 0, 0, 20);
    }

    public Image overlayCache = null;

    /**
     * The three-icon background is composed once into overlayCache while firstDraw is set; set
     * firstDraw again to rebuild it. A confirmKind other than 1 to 3 leaves the cache blank.
     */
    public final void drawIconOverlay(Graphics graphics, MobiBasePage page) {
        if (firstDraw) {
            if (this.overlayCache != null) {
                this.overlayCache = null;
            }

            this.overlayCache = Image.createImage(SplashCanvas.canvasWidth, SplashCanvas.canvasHeight);
            Graphics cacheGraphics = this.overlayCache.getGraphics();
            switch (page.confirmKind) {
                case 1 -> this.drawThreeIcons(cacheGraphics, 37, 3, 0);
                case 2 -> this.drawThreeIcons(cacheGraphics, 11, 3, 0);
                case 3 -> this.drawThreeIcons(cacheGraphics, 8, 3, 0);
            }

            firstDraw = false;
        }

        if (this.overlayCache != null) {
            graphics.drawImage(this.overlayCache, 0, 0, 20);
        }

        // buttonIndex 0 puts the cursor over the icon at two thirds of the width and 1 over the
        // one at one third, the points drawThreeIcons uses; other values draw no cursor.
        switch (this.buttonIndex) {
            case 0 ->
                {
                    graphics.drawImage(cursorImage, canvasWidth / 3 * 2, SplashCanvas.canvasHeight / 2 + 10, 17);
                }
            case 1 ->
                {
                    graphics.drawImage(cursorImage, canvasWidth / 3, SplashCanvas.canvasHeight / 2 + 10, 17);
                }
        }

    }

    /**
     * Each key table lists its multi-tap rows by capsMode: row 0 lower case, row 1 upper case, row
     * 2 the digit alone. Tables with fewer rows use their last row for higher modes, so in
     * upper-case mode key 1 types only '1', and key 0 cycles space and '0' in every mode.
     */
    public char[][] key1Chars = {{'.', ',', '-', '?', '!', '@', ':', '#', '$', '/', '_', '1'}, {'1'}};
    public char[][] key2Chars = {{'a', 'b', 'c', '2'}, {'A', 'B', 'C', '2'}, {'2'}};
    public char[][] key3Chars = {{'d', 'e', 'f', '3'}, {'D', 'E', 'F', '3'}, {'3'}};
    public char[][] key4Chars = {{'g', 'h', 'i', '4'}, {'G', 'H', 'I', '4'}, {'4'}};
    public char[][] key5Chars = {{'j', 'k', 'l', '5'}, {'J', 'K', 'L', '5'}, {'5'}};
    public char[][] key6Chars = {{'m', 'n', 'o', '6'}, {'M', 'N', 'O', '6'}, {'6'}};
    public char[][] key7Chars = {{'p', 'q', 'r', 's', '7'}, {'P', 'Q', 'R', 'S', '7'}, {'7'}};
    public char[][] key8Chars = {{'t', 'u', 'v', '8'}, {'T', 'U', 'V', '8'}, {'8'}};
    public char[][] key9Chars = {{'w', 'x', 'y', 'z', '9'}, {'W', 'X', 'Y', 'Z', '9'}, {'9'}};
    public char[][] key0Chars = {{' ', '0'}};
    /**
     * Counts repeated presses of one digit key; it is taken modulo the row length, so a fifth
     * press of key 2 wraps back to 'a'.
     */
    public byte repeatCount = 0;
    /**
     * 0, 1 or 2, cycled by '#'; drawInputBox shows it as "abc", "ABC" or "123".
     */
    public byte capsMode = 0;
    public byte lastKeyCode;
    public long currentTime;
    /**
     * Whole seconds, as set by onKeyTyped.
     */
    public long lastKeyTime;
    /**
     * Characters are inserted only while the buffer is shorter than maxInputLength - 1, so it
     * holds at most 39.
     */
    public byte maxInputLength = 40;
    public StringBuffer inputBuffer = new StringBuffer();
    private byte capsModeLimit = 3;

    /**
     * Handles one key press in the prompt. Digit keys insert a character from the key's table at
     * the caret; pressing the same digit again within a second replaces that character with the
     * next one in its row. '#' cycles capsMode, and key codes -4 and -3 move the caret one
     * character toward the end or start, shifting textX to keep the caret inside the strip. Needs
     * inputStripImage, which drawInputBox builds.
     */
    public final void onKeyTyped(int keyCode) {
        // Time is kept in whole seconds, so the repeat window compares second counts: presses in
        // the same or the next second count as a repeat.
        this.currentTime = (int) (new Date().getTime() / 1000L);
        // pressing the same digit key again within a second cycles through that key's characters
        if (this.lastKeyCode == keyCode && this.currentTime - this.lastKeyTime <= 1L && keyCode >= 48 && keyCode <= 57) {
            ++this.repeatCount;
            if (this.inputBuffer.length() < this.maxInputLength - 1) {
                // The character just before the caret is the one the previous press inserted, so
                // deleting it lets the insert below put the next letter in its place: two quick
                // presses of '2' give 'a' and then 'b'. At the length limit neither the delete nor
                // the insert happens, so repeats leave the text unchanged.
                this.inputBuffer.deleteCharAt(this.inputBuffer.length() - 1 - this.cursorPos);
            }
        } else {
            this.repeatCount = 0;
            // A fresh digit typed at the end of text already wider than the strip minus 30 pixels
            // shifts textX left by the width of the last character, keeping the new character in
            // view.
            if (keyCode >= 48 && keyCode <= 57
                && smallFont.stringWidth(this.inputBuffer.toString()) > this.inputStripImage.getWidth() - 30
                && this.cursorPos == 0 && this.inputBuffer.length() < this.maxInputLength - 1) {
                this.textX -= smallFont.stringWidth("" + this.inputBuffer.charAt(this.inputBuffer.length() - 1));
            }
        }

        this.lastKeyTime = this.currentTime;
        this.lastKeyCode = (byte) keyCode;
        int row;
        char ch;
        switch (keyCode) {
            case -4 -> {
                if (this.cursorPos > 0) {
                    --this.cursorPos;
                }

                // If the caret now lies beyond 15 pixels short of the strip's right edge, the text
                // shifts left by the width of the character the caret just passed.
                if (this.textX + smallFont.stringWidth(this.inputBuffer.toString().substring(0, this.inputBuffer.toString().length() - this.cursorPos))
                    > this.inputStripImage.getWidth() - 15) {
                    this.textX -= smallFont.stringWidth("" + this.inputBuffer.charAt(this.inputBuffer.length() - this.cursorPos - 1));
                }

                return;
            }
            case -3 -> {
                if (this.cursorPos < this.inputBuffer.length()) {
                    ++this.cursorPos;
                }

                // If the caret falls left of x 10, the text shifts right by the width of the
                // character just after the caret, the one it just passed.
                if (this.textX + smallFont.stringWidth(this.inputBuffer.toString().substring(0, this.inputBuffer.toString().length() - this.cursorPos)) < 10) {
                    this.textX += smallFont.stringWidth("" + this.inputBuffer.charAt(this.inputBuffer.length() - this.cursorPos));
                }

                return;
            }
            case 35 -> {
                ++this.capsMode;
                // capsModeLimit 3 makes the cycle 0, 1, 2, 0.
                this.capsMode = (byte) (this.capsMode % this.capsModeLimit);
            }
            case 48 -> {
                // The row index is capped at the table's last row, then repeatCount picks the
                // character within it; keys 1 to 9 below follow the same pattern.
                row = this.capsMode > this.key0Chars.length - 1 ? this.key0Chars.length - 1 : this.capsMode;
                ch = this.key0Chars[row][this.repeatCount % this.key0Chars[row].length];
                if (this.inputBuffer.length() < this.maxInputLength - 1) {
                    this.inputBuffer.insert(this.inputBuffer.length() - this.cursorPos, ch);
                }
            }
            case 49 -> {
                row = this.capsMode > this.key1Chars.length - 1 ? this.key1Chars.length - 1 : this.capsMode;
                ch = this.key1Chars[row][this.repeatCount % this.key1Chars[row].length];
                if (this.inputBuffer.length() < this.maxInputLength - 1) {
                    this.inputBuffer.insert(this.inputBuffer.length() - this.cursorPos, ch);
                }
            }
            case 50 -> {
                row = this.capsMode > this.key2Chars.length - 1 ? this.key2Chars.length - 1 : this.capsMode;
                ch = this.key2Chars[row][this.repeatCount % this.key2Chars[row].length];
                if (this.inputBuffer.length() < this.maxInputLength - 1) {
                    this.inputBuffer.insert(this.inputBuffer.length() - this.cursorPos, ch);
                }
            }
            case 51 -> {
                row = this.capsMode > this.key3Chars.length - 1 ? this.key3Chars.length - 1 : this.capsMode;
                ch = this.key3Chars[row][this.repeatCount % this.key3Chars[row].length];
                if (this.inputBuffer.length() < this.maxInputLength - 1) {
                    this.inputBuffer.insert(this.inputBuffer.length() - this.cursorPos, ch);
                }
            }
            case 52 -> {
                row = this.capsMode > this.key4Chars.length - 1 ? this.key4Chars.length - 1 : this.capsMode;
                ch = this.key4Chars[row][this.repeatCount % this.key4Chars[row].length];
                if (this.inputBuffer.length() < this.maxInputLength - 1) {
                    this.inputBuffer.insert(this.inputBuffer.length() - this.cursorPos, ch);
                }
            }
            case 53 -> {
                row = this.capsMode > this.key5Chars.length - 1 ? this.key5Chars.length - 1 : this.capsMode;
                ch = this.key5Chars[row][this.repeatCount % this.key5Chars[row].length];
                if (this.inputBuffer.length() < this.maxInputLength - 1) {
                    this.inputBuffer.insert(this.inputBuffer.length() - this.cursorPos, ch);
                }
            }
            case 54 -> {
                row = this.capsMode > this.key6Chars.length - 1 ? this.key6Chars.length - 1 : this.capsMode;
                ch = this.key6Chars[row][this.repeatCount % this.key6Chars[row].length];
                if (this.inputBuffer.length() < this.maxInputLength - 1) {
                    this.inputBuffer.insert(this.inputBuffer.length() - this.cursorPos, ch);
                }
            }
            case 55 -> {
                row = this.capsMode > this.key7Chars.length - 1 ? this.key7Chars.length - 1 : this.capsMode;
                ch = this.key7Chars[row][this.repeatCount % this.key7Chars[row].length];
                if (this.inputBuffer.length() < this.maxInputLength - 1) {
                    this.inputBuffer.insert(this.inputBuffer.length() - this.cursorPos, ch);
                }
            }
            case 56 -> {
                row = this.capsMode > this.key8Chars.length - 1 ? this.key8Chars.length - 1 : this.capsMode;
                ch = this.key8Chars[row][this.repeatCount % this.key8Chars[row].length];
                if (this.inputBuffer.length() < this.maxInputLength - 1) {
                    this.inputBuffer.insert(this.inputBuffer.length() - this.cursorPos, ch);
                }
            }
            case 57 -> {
                row = this.capsMode > this.key9Chars.length - 1 ? this.key9Chars.length - 1 : this.capsMode;
                ch = this.key9Chars[row][this.repeatCount % this.key9Chars[row].length];
                if (this.inputBuffer.length() < this.maxInputLength - 1) {
                    this.inputBuffer.insert(this.inputBuffer.length() - this.cursorPos, ch);
                }
            }
        }
    }

    /**
     * Opens the prompt at its resting position without the slide; that position is measured from
     * items[1], so at least two icons must be built.
     */
    public final void showPrompt() {
        awaitingResponse = true;
        this.promptY = (short) (SplashCanvas.canvasHeight - this.items[1].getHeight());
    }

    /**
     * 0 when the prompt is still, 1 while it slides up, 2 while it slides down and closes.
     */
    public byte slideState = 0;
    /**
     * X of the input text's left end inside the strip; key handling shifts it to keep the caret
     * visible, and closing the prompt resets it to 10.
     */
    public int textX = 10;
    public Image inputStripImage = null;
    /**
     * Set to 1 to make the next drawInputBox compose inputStripImage for pendingAction; cleared
     * once composed.
     */
    public byte actionDirty = 0;
    /**
     * drawItemStrip clears this when it builds the label bubble and sets it again when a slide
     * ends.
     */
    public boolean slideReady = true;

    /**
     * Draws the text prompt and steps its slide by two pixels per call. promptY is the strip's
     * bottom edge: opening moves it up until it rests at the canvas height minus the items[1]
     * height; closing moves it down to the canvas height, then clears the text, caret, caps mode
     * and awaitingResponse. Text and caret are drawn only when the strip is still.
     */
    public final void drawInputBox(Graphics graphics) {
        graphics.setClip(0, 0, this.getWidth(), SplashCanvas.canvasHeight + 4 - this.itemStripHeight);
        switch (this.slideState) {
            case 0 ->
                { }
            case 1 ->
                {
                    // With a 320-pixel canvas and 30-pixel icons the strip rests at 290, reached
                    // after 15 calls from 320.
                    if (this.promptY > SplashCanvas.canvasHeight - this.items[1].getHeight()) {
                        this.promptY -= 2;
                    } else {
                        this.promptY = (short) (SplashCanvas.canvasHeight - this.items[1].getHeight());
                        this.slideState = 0;
                    }
                }
            case 2 ->
                {
                    if (this.promptY >= SplashCanvas.canvasHeight) {
                        this.textX = 10;
                        this.inputBuffer.delete(0, this.inputBuffer.length());
                        this.cursorPos = 0;
                        this.promptY = (short) SplashCanvas.canvasHeight;
                        this.capsMode = 0;
                        this.slideState = 0;
                        pressState = 0;
                        awaitingResponse = false;
                        this.needsRepaint = true;
                    } else {
                        this.promptY += 2;
                    }
                }
        }

        // When actionDirty is set, the strip is recomposed as a title image chosen by
        // pendingAction (ids 2, 10 or 5 for 1, 2 or 3) above AppContext.splashImage, with a
        // bordered box at the top right as wide as "ABC" plus 4 to hold the mode label. The three
        // cases differ only in the title image.
        switch (this.pendingAction) {
            case 1 -> {
                if (this.actionDirty == 0) {
                    break;
                }

                Image titleImage = ImageLoader.loadImage(2);
                if (this.inputStripImage != null) {
                    this.inputStripImage = null;
                }

                this.inputStripImage = Image.createImage(AppContext.splashImage.getWidth(), AppContext.splashImage.getHeight() + titleImage.getHeight());
                Graphics stripGraphics = this.inputStripImage.getGraphics();
                stripGraphics.setColor(0);
                stripGraphics.fillRect(0, 0, this.inputStripImage.getWidth(), this.inputStripImage.getHeight());
                stripGraphics.drawImage(titleImage, 0, 0, 20);
                stripGraphics.drawImage(AppContext.splashImage, 0, titleImage.getHeight(), 20);
                stripGraphics.setColor(0);
                stripGraphics.fillRect(this.inputStripImage.getWidth() - (stripGraphics.getFont().stringWidth("ABC") + 4), 0, stripGraphics.getFont().stringWidth("ABC") + 4, titleImage.getHeight());
                stripGraphics.setColor(7237230);
                stripGraphics.drawRect(this.inputStripImage.getWidth() - (stripGraphics.getFont().stringWidth("ABC") + 4), 0, stripGraphics.getFont().stringWidth("ABC") + 3, titleImage.getHeight());
                this.actionDirty = 0;
                AppContext.gcAndPause();
            }
            case 2 -> {
                if (this.actionDirty == 0) {
                    break;
                }

                Image titleImage = ImageLoader.loadImage(10);
                if (this.inputStripImage != null) {
                    this.inputStripImage = null;
                }

                this.inputStripImage = Image.createImage(AppContext.splashImage.getWidth(), AppContext.splashImage.getHeight() + titleImage.getHeight());
                Graphics stripGraphics = this.inputStripImage.getGraphics();
                stripGraphics.setColor(0);
                stripGraphics.fillRect(0, 0, this.inputStripImage.getWidth(), this.inputStripImage.getHeight());
                stripGraphics.drawImage(titleImage, 0, 0, 20);
                stripGraphics.drawImage(AppContext.splashImage, 0, titleImage.getHeight(), 20);
                stripGraphics.setColor(0);
                stripGraphics.fillRect(this.inputStripImage.getWidth() - (stripGraphics.getFont().stringWidth("ABC") + 4), 0, stripGraphics.getFont().stringWidth("ABC") + 4, titleImage.getHeight());
                stripGraphics.setColor(7237230);
                stripGraphics.drawRect(this.inputStripImage.getWidth() - (stripGraphics.getFont().stringWidth("ABC") + 4), 0, stripGraphics.getFont().stringWidth("ABC") + 3, titleImage.getHeight());
                this.actionDirty = 0;
                AppContext.gcAndPause();
            }
            case 3 -> {
                if (this.actionDirty == 0) {
                    break;
                }

                Image titleImage = ImageLoader.loadImage(5);
                if (this.inputStripImage != null) {
                    this.inputStripImage = null;
                }

                this.inputStripImage = Image.createImage(AppContext.splashImage.getWidth(), AppContext.splashImage.getHeight() + titleImage.getHeight());
                Graphics stripGraphics = this.inputStripImage.getGraphics();
                stripGraphics.setColor(0);
                stripGraphics.fillRect(0, 0, this.inputStripImage.getWidth(), this.inputStripImage.getHeight());
                stripGraphics.drawImage(titleImage, 0, 0, 20);
                stripGraphics.drawImage(AppContext.splashImage, 0, titleImage.getHeight(), 20);
                stripGraphics.setColor(0);
                stripGraphics.fillRect(this.inputStripImage.getWidth() - (stripGraphics.getFont().stringWidth("ABC") + 4), 0, stripGraphics.getFont().stringWidth("ABC") + 4, titleImage.getHeight());
                stripGraphics.setColor(7237230);
                stripGraphics.drawRect(this.inputStripImage.getWidth() - (stripGraphics.getFont().stringWidth("ABC") + 4), 0, stripGraphics.getFont().stringWidth("ABC") + 3, titleImage.getHeight());
                this.actionDirty = 0;
                AppContext.gcAndPause();
            }
        }

        // inputStripImage must exist here, so a prompt needs pendingAction and actionDirty set
        // before its first paint.
        graphics.drawImage(this.inputStripImage, 0, this.promptY, 36);
        graphics.setColor(16777215);
        graphics.setFont(smallFont);
        // The clip keeps the mode label inside the strip from x 10; the label is right-aligned
        // (anchor 40) 2 pixels from the strip's right edge, its bottom 1 pixel below the title
        // band.
        graphics.setClip(10, this.promptY - this.inputStripImage.getHeight(), AppContext.splashImage.getWidth(), this.inputStripImage.getHeight());
        if (this.capsMode == 0) {
            graphics.drawString("abc", this.inputStripImage.getWidth() - 2, this.promptY - AppContext.splashImage.getHeight() + 1, 40);
        } else if (this.capsMode == 1) {
            graphics.drawString("ABC", this.inputStripImage.getWidth() - 2, this.promptY - AppContext.splashImage.getHeight() + 1, 40);
        } else {
            graphics.drawString("123", this.inputStripImage.getWidth() - 2, this.promptY - AppContext.splashImage.getHeight() + 1, 40);
        }

        if (this.slideState == 0) {
            // The text clip leaves 10 pixels at each side of the splash area, so text shifted by
            // textX is cut off there.
            graphics.setClip(10, this.promptY - AppContext.splashImage.getHeight(), AppContext.splashImage.getWidth() - 20, AppContext.splashImage.getHeight());
            graphics.setColor(16777215);
            graphics.drawString(this.inputBuffer.toString(), this.textX, this.promptY - 2, 36);
            // The caret is a vertical line at textX plus the width of the text before it, from 2
            // pixels below the splash area's top to 2 pixels above its bottom.
            graphics.drawLine(
                this.textX + smallFont.stringWidth(this.inputBuffer.toString().substring(0, this.inputBuffer.toString().length() - this.cursorPos)),
                this.promptY - AppContext.splashImage.getHeight() + 2,
                this.textX + smallFont.stringWidth(this.inputBuffer.toString().substring(0, this.inputBuffer.toString().length() - this.cursorPos)),
                this.promptY - 2
            );
            graphics.setColor(0);
        }
    }

    public final String getInputText() {
        return this.inputBuffer.toString();
    }

    // nearest-neighbour scaling of an ARGB pixel array
    private static int[] scaleRgb(int[] source, int sourceWidth, int sourceHeight, int targetWidth, int targetHeight) {
        // Each target pixel takes the source pixel at the proportional position, rounded down:
        // halving a 100-pixel row maps target x 10 to source x 20.
        int[] target = new int[targetWidth * targetHeight];

        for (int y = 0; y < targetHeight; ++y) {
            int sourceY = y * sourceHeight / targetHeight;

            for (int x = 0; x < targetWidth; ++x) {
                int sourceX = x * sourceWidth / targetWidth;
                target[x + targetWidth * y] = source[sourceX + sourceWidth * sourceY];
            }
        }

        AppContext.gcAndPause();
        return target;
    }

    // scales the image quarter by quarter to keep the pixel buffers small
    public final Image scaleImage(Image source, int width, int height) {
        // Each source quarter, sourceWidth / 2 by sourceHeight / 2, is read with getRGB, scaled to
        // width / 2 by height / 2, turned into an opaque RGB image and drawn into its corner. With
        // odd sizes the last source column or row is not read and the result keeps one unpainted
        // column or row.
        int sourceWidth = source.getWidth();
        int sourceHeight = source.getHeight();
        int[] pixels = new int[sourceWidth / 2 * sourceHeight / 2];
        source.getRGB(pixels, 0, sourceWidth / 2, 0, 0, sourceWidth / 2, sourceHeight / 2);
        int[] scaled = scaleRgb(pixels, sourceWidth / 2, sourceHeight / 2, width / 2, height / 2);
        Image topLeft = Image.createRGBImage(scaled, width / 2, height / 2, false);
        AppContext.gcAndPause();
        pixels = new int[sourceWidth / 2 * sourceHeight / 2];
        source.getRGB(pixels, 0, sourceWidth / 2, sourceWidth / 2, 0, sourceWidth / 2, sourceHeight / 2);
        scaled = scaleRgb(pixels, sourceWidth / 2, sourceHeight / 2, width / 2, height / 2);
        Image topRight = Image.createRGBImage(scaled, width / 2, height / 2, false);
        AppContext.gcAndPause();
        pixels = new int[sourceWidth / 2 * sourceHeight / 2];
        source.getRGB(pixels, 0, sourceWidth / 2, 0, sourceHeight / 2, sourceWidth / 2, sourceHeight / 2);
        scaled = scaleRgb(pixels, sourceWidth / 2, sourceHeight / 2, width / 2, height / 2);
        Image bottomLeft = Image.createRGBImage(scaled, width / 2, height / 2, false);
        AppContext.gcAndPause();
        pixels = new int[sourceWidth / 2 * sourceHeight / 2];
        source.getRGB(pixels, 0, sourceWidth / 2, sourceWidth / 2, sourceHeight / 2, sourceWidth / 2, sourceHeight / 2);
        scaled = scaleRgb(pixels, sourceWidth / 2, sourceHeight / 2, width / 2, height / 2);
        Image bottomRight = Image.createRGBImage(scaled, width / 2, height / 2, false);
        AppContext.gcAndPause();
        Image result = Image.createImage(width, height);
        Graphics resultGraphics = result.getGraphics();
        resultGraphics.drawImage(topLeft, 0, 0, 0);
        AppContext.gcAndPause();
        resultGraphics.drawImage(topRight, width / 2, 0, 0);
        resultGraphics.drawImage(bottomLeft, 0, height / 2, 0);
        AppContext.gcAndPause();
        resultGraphics.drawImage(bottomRight, width / 2, height / 2, 0);
        AppContext.gcAndPause();
        return result;
    }

    /**
     * Frames drawn by drawFrame; frameIndex starts at -1, so it must be set to a valid index
     * before the first draw.
     */
    public Image[] frames = null;
    public byte frameIndex = -1;
    public Image menuBarImage = null;

    public final void drawFrame(Graphics graphics) {
        int topOffset = 0;
        if (this.menuBarImage != null) {
            if (topBarImage != null) {
                topOffset = topBarImage.getHeight() + this.menuBarImage.getHeight();
            }
        }

        // The frame is centred (anchor 3) between the top bars and the canvas bottom: 40 pixels of
        // bars on a 320-pixel canvas put it at y 180. frameIndex moves on after each draw without
        // wrapping, so the caller keeps it in range.
        graphics.drawImage(this.frames[this.frameIndex], this.getWidth() / 2, (SplashCanvas.canvasHeight + topOffset) / 2, 3);
        ++this.frameIndex;
    }

    /**
     * Shrinks an image by an integer factor in two passes of one-pixel strips: columns into a
     * narrowed image, then rows into the result. Source column c lands in column c / factor and
     * later columns overwrite earlier ones, so each target column keeps the last copied column of
     * its group; the final source column and row are never copied. With width 10 and factor 5,
     * target columns 0 and 1 come from source columns 4 and 8.
     */
    public static Image shrinkImage(Image source, int factor) {
        int sourceX = 0;
        int targetX = 0;
        int sourceY = 0;
        int targetY = 0;
        Image narrowed = Image.createImage(source.getWidth() / factor, source.getHeight());
        Graphics graphics = narrowed.getGraphics();

        for (int column = 1; column < source.getWidth(); ++column) {
            graphics.drawRegion(source, sourceX, 0, 1, source.getHeight(), 0, targetX, 0, 20);
            ++sourceX;
            if (column % factor == 0) {
                ++targetX;
            }
        }

        Image result = Image.createImage(source.getWidth() / factor, source.getHeight() / factor);
        graphics = result.getGraphics();

        for (int row = 1; row < source.getHeight(); ++row) {
            // Rows are copied from the narrowed image at the result's width, so only the kept
            // columns are read.
            graphics.drawRegion(narrowed, 0, sourceY, result.getWidth(), 1, 0, 0, targetY, 20);
            ++sourceY;
            if (row % factor == 0) {
                ++targetY;
            }
        }

        return result;
    }

    public static Image bgImage;
    public static Image overlayImage;
    public static String displayedText = null;

    static {
        // titleFont and smallFont are both proportional, plain and small (64, 0, 8);
        // smallUnderlinedFont and plainFont use the system face (0).
        titleFont = Font.getFont(64, 0, 8);
        boldFont = Font.getFont(64, 1, 8);
        italicFont = Font.getFont(64, 2, 8);
        smallFont = Font.getFont(64, 0, 8);
        underlinedFont = Font.getFont(64, 4, 8);
        smallUnderlinedFont = Font.getFont(0, 4, 8);
        plainFont = Font.getFont(0, 0, 8);
        pressState = 0;
        scrollPos = 10;
        firstDraw = true;
    }

    public byte textIndex = -1;
    public boolean enabled = true;
    public boolean dismissed = false;
    public boolean menuOpen = false;
    public static int barHeight;
    public static byte pressState;
    public static short scrollPos;

    /**
     * Number of characters between the caret and the end of inputBuffer; 0 puts the caret after
     * the last character.
     */
    public short cursorPos = 0;
    /**
     * 1, 2 or 3 for the prompt opened by command 21, 17 or 14; it picks the strip's title image
     * and the soft-key icons.
     */
    public byte pendingAction = 0;
    public Image cursorImage = null;
    /**
     * Set in the static block; drawIconOverlay clears it after composing its cache.
     */
    public static boolean firstDraw;
    public Image keypadImage = null;

    public boolean hasOptions = false;

    public static boolean inputOpen = false;

    /**
     * Draws text into menuBarImage, which must already exist: the bar background is restored from
     * AppContext.placeholderImage, then the text is clipped 3 pixels inside each side. With
     * scrollingText it is drawn at the shared static scrollPos and moves one pixel left per call;
     * otherwise it is centred.
     */
    public final void renderText(String text) {
        // Vertical centring offset: a 20-pixel header and a 14-pixel bold font give 3.
        int textY = (headerImage.getHeight() - boldFont.getHeight()) / 2;
        Graphics barGraphics = menuBarImage.getGraphics();
        barGraphics.setClip(0, 0, canvasWidth, headerImage.getHeight());
        barGraphics.setFont(boldFont);
        barGraphics.setColor(255, 255, 255);
        barGraphics.drawImage(AppContext.placeholderImage, 0, 0, 20);
        barGraphics.setClip(3, 0, canvasWidth - 6, headerImage.getHeight());
        if (this.scrollingText) {
            // Scrolling text is drawn at y 3 rather than textY. For text 100 pixels wide the jump
            // back happens once scrollPos reaches -97, and it restarts at canvasWidth - 3.
            barGraphics.drawString(text, scrollPos, 3, 20);
            // once the text has scrolled out on the left it restarts at the right edge
            scrollPos = (short) (scrollPos + boldFont.stringWidth(text) - 3 <= 0 ? canvasWidth - 3 : scrollPos - 1);
        } else {
            barGraphics.drawString(text, canvasWidth / 2, textY, 17);
        }

        barGraphics.setColor(0);
    }

    public Image blendLeft = null;

    public Image blendRight = null;
    /**
     * Step of the shrinking transition, 1 to 5; each drawSlideLeft or drawSlideRight call moves it
     * on, and step 5 puts it back at 1.
     */
    public byte blendStep = 1;

    /**
     * Draws one frame of a five-call transition in the band below the top bars. Steps 1 to 4
     * rebuild both shrunken copies, leftImage at one fifth, quarter, third, then half size and
     * rightImage the other way round; step 5 redraws the step-4 copies, clears transitioning and
     * resets. The rightImage copy is drawn vertically centred at the left edge (anchor 6), the
     * leftImage copy at the right edge (anchor 10). topBarImage and menuBarImage must exist.
     */
    public final void drawSlideLeft(Graphics graphics, Image leftImage, Image rightImage) {
        graphics.setColor(0);
        graphics.fillRect(0, topBarImage.getHeight() + this.menuBarImage.getHeight(), this.getWidth(), barHeight);
        switch (this.blendStep) {
            case 1 -> {
                this.blendLeft = shrinkImage(leftImage, 5);
                this.blendRight = shrinkImage(rightImage, 2);
                this.blendStep = 2;
            }
            case 2 -> {
                this.blendLeft = shrinkImage(leftImage, 4);
                this.blendRight = shrinkImage(rightImage, 3);
                this.blendStep = 3;
            }
            case 3 -> {
                this.blendLeft = shrinkImage(leftImage, 3);
                this.blendRight = shrinkImage(rightImage, 4);
                this.blendStep = 4;
            }
            case 4 -> {
                this.blendLeft = shrinkImage(leftImage, 2);
                this.blendRight = shrinkImage(rightImage, 5);
                this.blendStep = 5;
            }
            case 5 -> {
                this.blendStep = 1;
                transitioning = false;
            }
        }

        if (this.blendLeft != null) {
            graphics.drawImage(this.blendRight, 0, topBarImage.getHeight() + this.menuBarImage.getHeight() + barHeight / 2, 6);
            graphics.drawImage(this.blendLeft, this.getWidth(), topBarImage.getHeight() + this.menuBarImage.getHeight() + barHeight / 2, 10);
        }

    }

    /**
     * Mirrors drawSlideLeft with the shrink factors reversed, leftImage going from half to one
     * fifth size, and step 5 clears scrolling instead of transitioning; its band height comes from
     * leftImage rather than barHeight.
     */
    public final void drawSlideRight(Graphics graphics, Image leftImage, Image rightImage) {
        graphics.setColor(0);
        graphics.fillRect(0, topBarImage.getHeight() + this.menuBarImage.getHeight(), this.getWidth(), leftImage.getHeight());
        switch (this.blendStep) {
            case 1 -> {
                this.blendLeft = shrinkImage(leftImage, 2);
                this.blendRight = shrinkImage(rightImage, 5);
                this.blendStep = 2;
            }
            case 2 -> {
                this.blendLeft = shrinkImage(leftImage, 3);
                this.blendRight = shrinkImage(rightImage, 4);
                this.blendStep = 3;
            }
            case 3 -> {
                this.blendLeft = shrinkImage(leftImage, 4);
                this.blendRight = shrinkImage(rightImage, 3);
                this.blendStep = 4;
            }
            case 4 -> {
                this.blendLeft = shrinkImage(leftImage, 5);
                this.blendRight = shrinkImage(rightImage, 2);
                this.blendStep = 5;
            }
            case 5 -> {
                this.blendStep = 1;
                scrolling = false;
            }
        }

        if (this.blendLeft != null) {
            graphics.drawImage(this.blendRight, 0, topBarImage.getHeight() + this.menuBarImage.getHeight() + leftImage.getHeight() / 2, 6);
            graphics.drawImage(this.blendLeft, this.getWidth(), topBarImage.getHeight() + this.menuBarImage.getHeight() + leftImage.getHeight() / 2, 10);
        }

    }
}
