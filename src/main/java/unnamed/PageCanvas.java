/*
 * Shows a record's text under a title bar and lets keys scroll it and move between links. The
 * constructor wraps its first argument into lines with TextPager and records, for each line, the
 * text offset where that line ends; the fourth argument becomes the header title. paint walks the
 * visible lines character by character, asks the MarkupParser for the tag at each offset to switch
 * font and colour, and highlights the characters inside the anchor selected by cursor. A title
 * wider than the screen less four 'W' widths gets a thread, started by the first paint, that
 * repaints every 100 ms so that drawHeader scrolls it.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class PageCanvas extends CanvasScreen {

    /**
     * Offset in the model's text of the character being painted. getTagType and the anchor ranges
     * use this same index.
     */
    public short lineIndex = 0;

    private int scrollOffset = 0;
    public String[] lines = null;
    public int cursor = 0;

    private short numberCount = 0;
    /**
     * For each wrapped line, holds the text offset TextPager reported after it, which is where the
     * next line starts.
     */
    private short[] lineStarts = null;

    public boolean cursorVisible = false;
    private int anchorTotal = 0;

    public boolean keyScroll = false;
    public boolean scrolling = false;

    public short linkState = 0;
    
    /**
     * Static, so the marquee position carries over to the next canvas.
     */
    private static int scrollX = 10;

    /**
     * Filled from the model on each painted character. cursor indexes a start in the first half,
     * and the matching end lies half the array further on; for example, length 6 and cursor 1
     * cover offsets pos[1] to pos[4].
     */
    public short[] anchorPositions = null;

    private int highlightLine = 0;
    private int topLine = 0;
    private byte visibleLines = 0;
    public int lastLink = 0;
    private short scrollStep = 0;

    public RecordScreen owner;
    public MarkupParser textModel;

    private Thread scrollThread = null;

    public PageCanvas(String title, MarkupParser model, RecordScreen owner, String text) {
        this.owner = owner;
        this.textModel = model;
        this.title = text;
        // With a title, scrollStep 1 reserves one line height for the header, both in scrollOffset
        // and in the scroll-up limit.
        if (this.title != null) {
            this.scrollStep = 1;
        }

        int textWidth = this.title == null ? 0 : boldFont.stringWidth(this.title);
        int wBuffer = boldFont.stringWidth("W") * 4;
        // Example: if "W" is 10 px wide on a 240 px screen, titles wider than 200 px get the
        // scrolling thread. refreshThread points at that thread so that run keeps looping.
        if (textWidth > screenWidth - wBuffer) {
            scrollThread = new Thread(this);
            refreshThread = scrollThread;
            running = true;
        }

        lineHeight = (short)plainFont.getHeight();
        visible = false;
        setFontSize((byte)(fontSize + lineHeight + 2));
        scrollOffset = lineHeight * scrollStep + 2;
        visibleLines = (byte)((screenHeight + fontSize + (getHeight() / 8)) / lineHeight);

        // Here title is the parameter holding the body text, not the field. Blank text leaves
        // lines null, which paint and scrollDown check for.
        if (title.trim().length() != 0) {
            wrapText(title);
        }

        anchorTotal = model.anchorCount;
    }

    private void wrapText(String title) {
        Vector pieces = new Vector();

        Vector offsets = new Vector();
        // The width is the screen less 15 px, leaving room for the 5 px left margin that paint
        // uses.
        TextPager wrapper = new TextPager(boldFont, title, screenWidth - 5 - 10);

        while (wrapper.hasMoreElements()) {
            pieces.addElement(wrapper.nextElement().toString());
            offsets.addElement(wrapper.getOffsetText());
        }

        lines = new String[pieces.size()];
        lineStarts = new short[offsets.size()];

        pieces.copyInto(lines);
        for (int i = 0; i < offsets.size(); i++) {
            // Offsets come back as text and must fit a short, so each is at most 32767.
            lineStarts[i] = Short.parseShort((String)offsets.elementAt(i));
        }
    }

    /**
     * The loop ends only when this thread is no longer refreshThread and scrolling is false. Each
     * repaint moves the header one pixel through drawHeader.
     */
    public final void run() {
        while (Thread.currentThread().equals(refreshThread) || scrolling) {
            try {
                repaintNow();
                Thread.sleep(100);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public final void keyPressed(int keyCode) {
        // While an error is shown, any key does one thing only: it quits when App.suppressAlert is
        // set (clearing the flag first), and otherwise dismisses the error.
        if (errorText != null) {
            if (App.suppressAlert) {
                App.suppressAlert = false;
                owner.viewer.quit();
            } else {
                clearError(owner);
            }

            return;
        }

        int action = getGameAction(keyCode);

        // The last-record notice set through busy is likewise dismissed by any key.
        if (busy) {
            busy = false;
            repaintNow();
            return;
        } else {
            if (errorText != null) {
                return;
            }
        }

        Integer[] link = textModel.linkUps;

        try {
            action = this.getGameAction(keyCode);
            // Game action 8 is FIRE and, except on key 5, sends command 1; action 1 is UP. '#'
            // opens the link at cursor only while its text is highlighted, and '*' sends command
            // 14. Exceptions, such as a cursor past the end of linkUps, are dropped.
            if (action == 8 && keyCode != Canvas.KEY_NUM5) {
                owner.handleCommand(1);
            } else if (action == 1) {
                keyScroll = true;
                scrollUp();
            } else if (action == Canvas.DOWN) {
                keyScroll = true;
                scrollDown();
            } else if (keyCode == Canvas.KEY_POUND) {
                if (cursorVisible && link[cursor] != null) {
                    owner.openRecord(link[cursor]);
                }
            } else if (keyCode == Canvas.KEY_STAR) {
                owner.handleCommand(14);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Holding UP or DOWN keeps scrolling; other keys do not repeat.
     */
    public final void keyRepeated(int keyCode) {
        int action = getGameAction(keyCode);

        switch (action) {
            case Canvas.UP:
            case Canvas.DOWN:
                keyPressed(keyCode);
                break;
        }
    }

    /**
     * serviceRepaints waits for paint to finish, so cursorVisible and highlightLine are up to date
     * when the caller goes on.
     */
    public final void repaintNow() {
        repaint();
        serviceRepaints();
    }

    private void scrollUp() {
        // Scrolls up a line while content lies above the view, unless a visible highlight sits
        // near the bottom and is not the first anchor; otherwise it steps the cursor back. Example
        // with lineHeight 14 and scrollStep 1: the offset goes -12, 2, 16 and stops at 16, since
        // 16 - 14 is not negative.
        if (scrollOffset - lineHeight * scrollStep < 0 && (!(highlightLine >= topLine + visibleLines - 4 && cursorVisible && cursor != 0))) {
            scrollOffset = (short)(scrollOffset + lineHeight);
        } else if (cursor > 0) {
            cursor = (short)(cursor - 1);
        }

        resetSelection();
        topLine--;
    }

    private void resetSelection() {
        // cursorVisible is cleared before repainting, so paint sets it again only if the selected
        // anchor is actually drawn.
        numberCount = 0;
        cursorVisible = false;
        repaintNow();
    }

    private void scrollDown() {
        if (lines == null) {
            return;
        }

        // draw is 1 while the bottom of the view has not run past the last line, which stops
        // scrolling at the end.
        int draw = topLine + visibleLines - 2 <= lines.length ? 1 : 0;
        // Scrolls a line when there are no anchors, none is highlighted, or the highlight lies
        // beyond the screen. Otherwise it moves to the next anchor and scrolls only once the last
        // anchor is reached.
        if (draw != 0 && (highlightLine >= topLine + linesPerScreen + 1 || anchorTotal == 0 || !cursorVisible)) {
            scrollOffset -= lineHeight;
        } else {
            if (cursor < anchorTotal - 1) {
                cursor++;
            } else if (draw != 0 && cursor == anchorTotal - 1) {
                scrollOffset -= lineHeight;
            }
        }

        resetSelection();
    }
    
    //Painting
    public final void paint(Graphics g) {
        // Marquee-only repaints skip clearing the body; key scrolls still clear it.
        if (!scrolling || keyScroll) {
            g.setColor(0xffffff);
            g.fillRect(0, lineHeight + 2, screenWidth, getHeight());
            g.setColor(0, 0, 0);
            g.setFont(plainFont);
        }

        resetState();
        paintBackground(g);

        // While the marquee runs, a timer repaint redraws only the header and returns. A key
        // repaint (keyScroll) also redraws the body and clears the flag. Without a marquee thread
        // the header is drawn on every paint, and without a title it is never drawn.
        if (title == null || refreshThread != null ) {
            if (title != null && refreshThread != null && scrolling) {
                drawHeader(g);
                if (!keyScroll) {
                    return;
                }

                keyScroll = false;
            }
        } else {
            drawHeader(g);
        }

        int topOffset = boldFont.getHeight() + 2;
        g.setClip(0, topOffset, screenWidth, screenHeight - topOffset);
        g.setColor(0);

        firstLine = topLine < 0 ? 0 : topLine;

        // lineIndex resumes at the offset where the previous line ended.
        if (firstLine > 0) {
            lineIndex = lineStarts[firstLine - 1];
        }

        for (int line = firstLine; lines != null && line < lines.length && line < firstLine + visibleLines + 1; line++) {
            charIndex = 0;
            paintedWidth = 0;
            // Java division truncates: scrollOffset -26 with lineHeight 14 gives topLine 1.
            topLine = scrollOffset / lineHeight * -1;
            
            while (charIndex < lines[line].length()) {
                ch = lines[line].charAt(charIndex++);
                // A newline is not drawn; it moves lineIndex to the end offset of this line.
                if (ch == '\n') {
                    lineIndex = lineStarts[line];
                } else {
                    paintSegment(g, lineIndex);
                    xPos = 5 + paintedWidth;
                    anchorPositions = this.textModel.anchorPositions;
                    anchorMidIndex = anchorPositions.length / 2 + cursor;
                    drawY = scrollOffset + lineHeight * line;
                    // Only largeFont text (tag 3) whose offset lies in the cursor's anchor range
                    // is highlighted. This is where cursorVisible and highlightLine get set for
                    // the scroll logic.
                    if (g.getFont() == largeFont && lineIndex >= anchorPositions[cursor] && lineIndex <= anchorPositions[anchorMidIndex]) {
                        highlightLine = line;
                        cursorVisible = true;
                        g.setColor(0, 255, 255);
                        width = g.getFont().stringWidth(ch + "");
                        height = g.getFont().getHeight();
                        g.fillRect(xPos, drawY, width, height);
                        g.setColor(0, 0, 0);
                    }

                    // Looks back 1 plus the digit count of numberCount characters, clamped at 0.
                    // Header-font text whose character there is not ':' sets linkState and is
                    // drawn half a line lower, or a full line lower when the previous line ended
                    // in that state.
                    textIndex = charIndex - (1 + String.valueOf(numberCount).length());
                    textIndex = textIndex < 0 ? 0 : textIndex;
                    if (g.getFont() == headerFont && lines[line].charAt(textIndex) != ':') {
                        if(lastLink == 1){
                            yOffset = lineHeight;
                        }else{
                            yOffset = lineHeight / 2;
                        }
                        linkState = 1;
                        drawY = scrollOffset + lineHeight * line + yOffset;
                    } else if (ch != ' ' && linkState == 1) {
                        drawY = scrollOffset + lineHeight * line;
                        if(lastLink == 1){
                            drawY += lineHeight / 2;
                        }
                    } else {
                        linkState = 0;
                        drawY = scrollOffset + lineHeight * line + yOffset;
                    }

                    g.drawChar(ch, xPos, drawY, Graphics.TOP | Graphics.LEFT);
                    paintedWidth += g.getFont().stringWidth(ch + "");
                    lineIndex++;
                }
            }
            
            // Carries the state into the next line's vertical offset choice.
            lastLink = linkState == 1 ? 1 : 0;

            // Forcing lineIndex to the recorded end offset keeps the next line aligned with the
            // model even if fewer characters were drawn.
            if (lineIndex != lineStarts[line]) {
                paintSegment(g, lineIndex);
            }
            lineIndex = lineStarts[line];
        }

        // The error is read from stateParams on every paint. A non-null error also makes
        // keyPressed treat the next key as a dismissal.
        Object message = owner.viewer.stateParams.get("errorMessage");
        errorText = (String)message;
        if (errorText != null) {
            owner.clearBusy();
            if (!App.suppressAlert) errorText += " " + MessageBundle.getMessage("press_any_key_to_continue");
            paintMessage(g, errorText);
        }

        if (busy) {
            String text = MessageBundle.getMessage("last_record") + " " + MessageBundle.getMessage("press_any_key_to_continue");
            paintMessage(g, text);
        }

        // The thread starts only once: running is cleared here, because starting a Thread twice
        // throws IllegalThreadStateException.
        if (scrollThread != null && running) {
            scrolling = true;
            running = false;
            scrollThread.start();
        }
    }

    private void resetState() {
        linkState = 0;
        lastLink = 0;
        charIndex = 0;
        yOffset = 0;
        drawY = 0;
        firstLine = 0;
        lineIndex = 0;
    }
    
    private void paintSegment(Graphics g, int index) {
        // A tag of -1 means there is no tag at this offset, so the current style carries on.
        short tag = (short)textModel.getTagType(index);
        if (tag != -1) {
            setStyle(g, tag);
        }
    }

    /**
     * Tag 3 sets largeFont, which paint uses to recognise link text. Tag 4 also counts into
     * numberCount for the look-back in paint. Tag 2 and unknown tags fall back to plain black.
     */
    private void setStyle(Graphics g, int tag) {
        switch (tag) {
            case 0:
                g.setFont(boldFont);
                break;
            case 1:
                g.setFont(italicFont);
                break;
            case 3:
                g.setColor(0, 0, 255);
                g.setFont(largeFont);
                break;
            case 4:
                numberCount++;
                g.setColor(131, 1, 118);
                g.setFont(headerFont);
                break;
            default:
                g.setColor(0);
                g.setFont(plainFont);
                break;
        }
    }

    private void drawHeader(Graphics g) {
        // The title is clipped to a band that leaves two 'W' widths on each side. Example: screen
        // 240, x 20, title 300 px wide. scrollX falls one pixel per paint from 10 until scrollX +
        // 300 - 20 reaches 0 at -280, then restarts at 220.
        int x = boldFont.stringWidth("W") * 2;
        int topOffset = boldFont.getHeight() + 2;
        int tabWidth = screenWidth - (x * 2);
        
        g.setClip(0, 0, screenWidth, topOffset);
        g.setColor(0xffffff);
        g.fillRect(0, 0, screenWidth, topOffset);
        g.setFont(boldFont);
        g.setColor(0, 0, 0);
        g.setClip(x, 0, tabWidth, topOffset);

        boolean animate = Thread.currentThread().equals(refreshThread) || running || scrolling;
        if (!animate) {
            int center = screenWidth / 2;
            g.drawString(title, center, 2, Graphics.HCENTER | Graphics.TOP);
        } else {
            g.drawString(title, scrollX, 2, Graphics.TOP | Graphics.LEFT);
            // once the title has scrolled fully off the left edge, restart it from the right
            int niceTrick = scrollX + boldFont.stringWidth(title) - x;
            scrollX = (niceTrick <= 0 ? screenWidth - x : --scrollX);
        }
    }
    
    /**
     * Per-character working values of paint, kept as fields and partly reset by resetState.
     */
    public int charIndex = 0;
    public int yOffset = 0;
    public int drawY = 0;
    public int firstLine = 0;
    public int paintedWidth;
    public int xPos;
    public char ch;
    public int anchorMidIndex;
    public int width;
    public int height;
    public int textIndex;
    
}
