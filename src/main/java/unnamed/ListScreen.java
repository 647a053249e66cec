package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Represents a screen from which the user can choose an item on the list
 * (displayed in a vertical column). Used for the menu, subjects page, and
 * bookmarks.
 */
public final class ListScreen extends CanvasScreen {

	/** The list of items to display. */
	public String[] items;
	/** Browser owning the list. */
	public BaseBrowser owner;
	/** The index of the top item that's visible. */
	public int topIndex;
	/** The number of lines that can fit on the screen. */
	public int visibleCount;
	/** Index of the currently selected item. */
	public int selectedIndex;
	/** Index of the highlighted item as last drawn. */
	public int highlightedIndex;

	/** Set while a selection is being opened; further keys are ignored. */
	public boolean repeating;

	/**
	 * Static, so it is shared by all list screens; each constructor resets it to three "W" widths.
	 */
	private static int titleScrollX = 10;

	private Thread scrollThread = null; //Thread to scroll title bar.
	public boolean firstPaint = true;
	private int pixelScroll = 0;
	public boolean scrolling = false;
	public boolean keyActive = false;

	/**
	 * Construct a scrolling list with items labeled 1, 2, 3, ... where the
	 * number corresponds to the keyboard number that can be used to select the
	 * item. The last item is labeled 0.
	 * 
	 * @param items the list of items to display.
	 * @param owner the browser owning this list.
	 */
	public ListScreen(final String[] items, final BaseBrowser owner) {
		// For null or empty input, items is left empty.
		buildItems(items);

		this.owner = owner;

		lineHeight = (short) boldFont.getHeight();
		// First estimate only; paint recomputes it from the space left below the title bar.
		visibleCount = CanvasScreen.screenHeight / lineHeight;

		titleScrollX = boldFont.stringWidth("W") * 3;

		if (items != null) {
			if ("bookmarks.mobi".equals(owner.getPageName())) {
				title = MessageBundle.getMessage("bookmarks");
			} else if ("titles.mobi"
					.equals(owner.getPageName())) {
				title = MessageBundle.getMessage("choose_title");
			} else if ("menu.mobi".equals(owner.getPageName())) {
				title = MessageBundle.getMessage("main_menu");
			} else {
				if (BaseScreen.layoutMode == 1) {
					title = owner.viewer.navigator.bookName;
				} else {
					title = MessageBundle.getMessage("app_title");
				}
			}
			// Don't bother with threaded scrolling if string already fits
			if (boldFont.stringWidth(title) > screenWidth - (boldFont.stringWidth("W") * 6)) {
				// The thread is created here but started on the first paint, when running is still
				// true.
				scrollThread = new Thread(this);
				refreshThread = scrollThread;
				running = true;
			}
		}
	}

	/**
	 * Prefixes each entry with its key label, e.g. "Sword" at index 0 becomes " 1. Sword" and
	 * index 9 becomes " 0. ...". Indexes from 10 get labels 11, 12 and so on.
	 */
	private void buildItems(String[] items) {
		if (items == null || items.length == 0) {
			this.items = new String[0];
			return;
		}
		this.items = new String[items.length];
		for (int i = 0; i < items.length; ++i) {
			// Keyboard number: 1, 2, 3, ... 9, 0
			final int key = i == 9 ? 0 : i + 1;
			this.items[i] = " " + key + ". " + items[i];
		}
	}

	/**
	 * Run method for this thread. Constantly repaints the screen while this
	 * thread is the refreshThread or the title is scrolling.
	 */
	public final void run() {
		// Keeps repainting every 100 ms while this is the refresh thread or the title scrolls;
		// exceptions are printed and the loop goes on.
		while (Thread.currentThread().equals(refreshThread) || scrolling) {
			try {
				repaintNow();
				Thread.sleep(100L);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Clears the key lock set after a digit selection and puts the highlight back on the first
	 * item.
	 */
	public final void resetFontSize() {
		repeating = false;
		selectedIndex = 0;
	}

	/**
	 * Ensure that pressing 3 moves to the third item in the list.
	 * 
	 * @param keyCode The code of the key being acted upon.
	 */
	public final void keyPressed(final int keyCode) {
		boolean moved = false;

		// While an error is shown, any key only dismisses it.
		if (errorText != null) {
			if (App.suppressAlert) {
				App.suppressAlert = false;
				owner.viewer.quit();
			} else {
				clearError(owner);
			}
			return;
		}

		if (items == null || items.length == 0) {
			return;
		}

		String keyName = getKeyName(keyCode);
		int gameAction = getGameAction(keyCode);

		// State 1 shows the loading message, and keys are ignored then.
		if (state == 1) return;
		if (errorText != null) return;
		synchronized (this) {
			// Set after a digit opens an item; every key is dropped until resetFontSize clears it.
			if (repeating) {
				return;
			}
			// Ignore left and right unless they come from the 4 and 6 keys
			if ((keyCode == getKeyCode(Canvas.LEFT) ||
					keyCode == getKeyCode(Canvas.RIGHT))
					&& !keyName.equals("4")
					&& !keyName.equals("6")) {
				return;
			}
			// The 5 key can report FIRE; excluding it lets 5 select the fifth item like the other
			// digits.
			if (gameAction == Canvas.FIRE && keyCode != '5') {
				if (MenuScreen.exitConfirmed || BookmarkScreen.specialMode) {
					if (MenuScreen.exitConfirmed) {
						MenuScreen.exitConfirmed = false;
						owner.viewer.quit();
						return;
					}
					if (BookmarkScreen.specialMode) {
						owner.handleCommand(18);
					}
				} else {
					owner.onCommand(selectedIndex);
				}
				return;
			}
			if (keyCode == '*') {
				owner.handleCommand(16);
			} else if (keyCode == '0' || keyCode == '1' || keyCode == '2' ||
					keyCode == '3' || keyCode == '4' || keyCode == '5' ||
					keyCode == '6' || keyCode == '7' || keyCode == '8' ||
					keyCode == '9' || keyName.equals("2")
					|| keyName.equals("4")
					|| keyName.equals("6")
					|| keyName.equals("8")) {
				// A result of -1 from digitValue, or a digit past the last row, leaves moved false,
				// so nothing opens.
				selectedIndex = digitValue(keyCode);
				moved = selectedIndex != -1 && (selectedIndex == 0 ? 10 : selectedIndex) <= items.length;
			} else if (gameAction == Canvas.UP) {
				keyActive = true;
				if (scrollUp()) {
					repaintNow();
				}
				return;
			} else if (gameAction == Canvas.DOWN) {
				keyActive = true;
				if (scrollDown()) {
					repaintNow();
				}
				return;
			}
			if (moved) {
				// The highlight is repainted and left visible for 75 ms before the item opens.
				repaint();
				try {
					Thread.sleep(75);
				} catch (InterruptedException ex) {
				}
				repeating = true;
				// Convert the key label (1..9, 0) to a zero-based index
				if (selectedIndex == 0) {
					selectedIndex = 9;
				} else selectedIndex--;
				owner.onCommand(selectedIndex);
			}
		}
	}

	/**
	 * Only up and down repeat while held; a held digit does not reopen an item.
	 */
	public final void keyRepeated(final int keyCode) {
		switch (getGameAction(keyCode)) {
		case Canvas.UP:
		case Canvas.DOWN:
			keyPressed(keyCode);
			break;
		}
	}

	/**
	 * Scrolls the window up one line when the highlight is on the top visible row. Returns true
	 * only if the selection moved.
	 */
	private boolean scrollUp() {
		// Handle scrolling.
		// Move up where the current index is below the top looking index.
		// If its not greater than 0 then we want to keep it
		if (highlightedIndex <= topIndex && topIndex > 0) {
			--topIndex;
			pressed = true;
		} else if (dirty && topIndex <= 0) {
			dirty = false;
			repaintNow();
		}
		if (topIndex == 0 && pixelScroll < 0) {
			pixelScroll += lineHeight;
		}
		if (selectedIndex > 0) {
			--selectedIndex;
			return true;
		}
		return false;
	}

	/**
	 * Scrolls the window down one line when the highlight is on the bottom visible row. topIndex
	 * can reach items.length - visibleCount, e.g. 7 for 12 items and 5 lines.
	 */
	private boolean scrollDown() {
		boolean moved = false;
		int items_size = items.length;
		// Handle scrolling
		// Pressing down when at the bottom moves a line.
		if (highlightedIndex >= (visibleCount - 1) && highlightedIndex < items_size
				&& topIndex < items_size - (visibleCount)) {
			dirty = true;
			++topIndex;
			moved = true;
		} else if (pressed && topIndex > 0) {
			pressed = false;
			repaintNow();
		}
		// The selection stops at the last item.
		if (selectedIndex + 1 < items.length) {
			++selectedIndex;
			moved = true;
		}
		return moved;
	}

	/**
	 * Row count.
	 */
	public final int getItemCount() {
		return items.length;
	}

	/**
	 * @see javax.microedition.lcdui.Canvas#paint(Graphics)
	 */
	public final void paint(final Graphics graphics) {
		// Drawing starts below the title bar, which is one boldFont line plus 2 pixels.
		int y = boldFont.getHeight() + 2;

		// While the title scrolls with no key pressed, the body is not cleared; only the title bar
		// is redrawn, and paint returns after it.
		if (!scrolling || keyActive) {  
			graphics.setColor(0xFFFFFF);
			graphics.fillRect(0, 0, CanvasScreen.screenWidth, getHeight());
			graphics.setColor(0, 0, 0);
			graphics.setFont(plainFont);
		}
		if (state == 1) {
			graphics.drawString(
					MessageBundle.getMessage("loading"),
					CanvasScreen.screenWidth / 2,
					CanvasScreen.screenHeight / 2,
					Graphics.HCENTER | Graphics.TOP);
			return;
		}
		// The very first paint always highlights the top item.
		if (firstPaint) {
			selectedIndex = 0;
			firstPaint = false;
		}
		if (title != null && refreshThread == null) {
			drawTitleBar(graphics);
		} else if (title != null && refreshThread != null && scrolling) {
			drawTitleBar(graphics);
			if (keyActive) {
				keyActive = false;
			} else {
				return;
			}
		}
		y += pixelScroll;

		// When body text is set, it is drawn wrapped in place of the list.
		if (url != null) {
			// A Thread can be started only once, so running is cleared as the scroll thread
			// starts.
			if (scrollThread != null && running) {
				scrolling = true;
				running = false;
				scrollThread.start();
			}
			graphics.setClip(0, 0, CanvasScreen.screenWidth,
					CanvasScreen.screenHeight);
			drawWrappedText(graphics, Graphics.LEFT | Graphics.TOP, url,
					CanvasScreen.screenWidth - 10,
					5, y);

			return;
		}

		if (errorText != null) {
			graphics.drawString(errorText, CanvasScreen.screenWidth / 2, y + 5 + lineHeight,
					Graphics.HCENTER | Graphics.TOP);
			// Cleared after drawing; the params check below can set it again.
			errorText = null;
		}

		// Lines left below y, less one line, e.g. (320 - 20 - 18) / 18 = 15.
		visibleCount = (CanvasScreen.screenHeight - y - lineHeight) / lineHeight;

		graphics.setClip(0, 0, CanvasScreen.screenWidth, CanvasScreen.screenHeight);

		int index = topIndex;
		// Every item from topIndex on is drawn; the clip hides rows past the screen.
		while (index < items.length) {
			final String itemText = items[index];
			if (selectedIndex == index) {
				graphics.setColor(0, 0, 255);
				graphics.setFont(boldFont);
				// The selected row wraps and can take several lines, so y comes back from the draw
				// call.
				y = drawWrappedText(graphics, Graphics.LEFT | Graphics.TOP,
						itemText, CanvasScreen.screenWidth - 10, 5, y);
				highlightedIndex = index;
			} else {
				drawItem(graphics, itemText, 5, y);
			}
			y += lineHeight + 2;
			++index;
		}
		// The error message is read from the viewer params on every paint, and showing it marks
		// the owner busy.
		errorText = (String) owner.viewer.stateParams.get("errorMessage");
		if (errorText != null) {
			if (!App.suppressAlert) {
				errorText += " " + MessageBundle.getMessage("press_any_key_to_continue");
			}
			owner.clearBusy();
			paintMessage(graphics, errorText);
		}
		if (busy) {
			owner.clearBusy();
			paintMessage(graphics, name);
		}
		if (scrollThread != null && running) {
			scrolling = true;
			running = false;
			scrollThread.start();
		}
	}

	private void drawItem(final Graphics graphics, String itemText,
			final int x, final int y) {

		int width = CanvasScreen.screenWidth - x;
		graphics.setFont(plainFont);
		if (plainFont.stringWidth(itemText) > width) {
			itemText = truncateText(width, itemText);
		}
		graphics.setColor(0, 0, 0);
		graphics.drawString(itemText, x, y, Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * Only called for text wider than width. Keeps characters while their summed single-character
	 * widths stay below width, then swaps the last three for "...".
	 */
	private static String truncateText(final int width, final String itemText) {
		// Truncate any text too long for the screen.
		int w = 0;
		final StringBuffer text = new StringBuffer();
		for (int i = 0; i < itemText.length(); ++i) {
			final char let = itemText.charAt(i);
			w += plainFont.stringWidth("" + let);
			if (w >= width) {
				break;
			}
			text.append(let);
		}
		text.delete(text.length() - 3, text.length());
		text.append("...");
		return text.toString();
	}

	/**
	 * Set message.
	 */
	public final void setMessage(final String message) {
		errorText = message;
	}

	/**
	 * Set body.
	 */
	public final void setBody(final String body) {
		url = body;
	}

	/**
	 * Clears the title strip, then clips it two "W" widths in from each side.
	 */
	private void drawTitleBar(final Graphics graphics) {
		int inset = 2 * (boldFont.stringWidth("W"));
		graphics.setClip(0, 0, CanvasScreen.screenWidth,
				boldFont.getHeight() + 2);
		graphics.setColor(0xFFFFFF);
		graphics.fillRect(0, 0, CanvasScreen.screenWidth,
				boldFont.getHeight() + 2);
		graphics.setFont(boldFont);
		graphics.setColor(0x000000);
		graphics.setClip(inset, 0, CanvasScreen.screenWidth - (2 * inset),
				boldFont.getHeight() + 2);
		// The title is centred when static. Otherwise it is drawn at titleScrollX, which moves 1
		// pixel left per paint.
		if (!Thread.currentThread().equals(refreshThread) && !running && !scrolling) {
			graphics.drawString(title, CanvasScreen.screenWidth / 2, 2,
					Graphics.HCENTER | Graphics.TOP);
		} else {
			graphics.drawString(title, titleScrollX, 2,
					Graphics.LEFT | Graphics.TOP);
			// Wraps to the right edge once titleScrollX + titleWidth - inset hits 0. With a title
			// 200 wide and an inset of 20, that is at x = -180.
			titleScrollX = (titleScrollX + (boldFont.stringWidth(title) - inset)) == 0
			? CanvasScreen.screenWidth - inset
			: --titleScrollX;
		}
	}
}
