/*
 * Shows a BaseScreen page's rows as a numbered list under the header image and a title, with
 * BaseCanvas's message box, open menu and soft-key bar drawn over them. Keys move the highlight,
 * work the menu or prompt, or run the owner's command 0. Choosing a row sets waiting, which drops
 * keys until show() clears it. An error put in the viewer's stateParams is read on every paint,
 * and the next key only dismisses it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The numbered list of a BaseScreen page, drawn on a BaseCanvas: digits or fire choose a row for
 * the page's command 0, up and down move, the soft keys run the commands in the bar.
 */
public final class ListForm extends BaseCanvas {

	public String[] items;

	public BaseScreen owner;

	/** The highlighted row. */
	public int itemOffset = 0;

	private String title;

	private String message;

	private int titleX = 2;

	/**
	 * run loops while this is non-null, and hideNotify clears it, so the thread ends after its
	 * current sleep.
	 */
	private Thread marquee;

	public ListForm(String[] items, BaseScreen owner) {
		this.items = items;
		this.owner = owner;
		if ("bookmarks.mobi".equals(owner.getPageName())) {
			title = Strings.get("bookmarks");
		} else if (BaseScreen.layoutMode == 1 && owner.viewer.navigator != null) {
			title = owner.viewer.navigator.bookName;
		} else {
			title = Strings.get("app_title");
		}
		// Only a title too wide for the 2-pixel margins gets the marquee; a title that fits stays
		// at titleX 2.
		if (smallFont.stringWidth(title) > getWidth() - 4) {
			marquee = new Thread(this);
			marquee.start();
		}
	}

	public final int getItemCount() {
		return items == null ? 0 : items.length;
	}

	/** The highlight goes back to the first row and keys are taken again. */
	public final void show() {
		itemOffset = 0;
		waiting = false;
		refresh();
	}

	/** Shows the text in place of the rows. */
	public final void setMessage(String text) {
		message = text;
		refresh();
	}

	/** Scrolls a title wider than the screen while the list is shown. */
	public final void run() {
		while (marquee != null) {
			// Moves the title 2 pixels left each pass. Once its right edge is past x 0 it restarts
			// at the right edge: a 200-wide title at -202 gives -2, so titleX becomes getWidth().
			titleX = titleX + smallFont.stringWidth(title) < 0 ? getWidth() : titleX - 2;
			if (isShown()) {
				refresh();
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	protected final void hideNotify() {
		marquee = null;
	}

	public final void paint(Graphics g) {
		g.setClip(0, 0, getWidth(), getHeight());
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.drawImage(headerImage, getWidth() / 2, 0, Graphics.TOP | Graphics.HCENTER);
		g.setColor(0xFFFFFF);
		g.setFont(smallFont);
		g.drawString(title, titleX, (headerHeight - smallFont.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
		g.setColor(0);
		g.setFont(normalFont);
		int y = headerHeight;
		if (message != null) {
			g.drawString(message, 4, y, Graphics.TOP | Graphics.LEFT);
		} else {
			for (int i = 0; i < getItemCount(); i++) {
				if (i == itemOffset) {
					g.setColor(0x4BA9BF);
					g.fillRect(0, y, getWidth(), lineHeight);
					g.setColor(0);
				}
				// Labels are (i + 1) % 10, so the tenth row shows 0, matching key 0 choosing row 9
				// in keyPressed.
				g.drawString(truncate(getWidth() - 4, " " + (i + 1) % 10 + ". " + items[i]), 2, y, Graphics.TOP | Graphics.LEFT);
				y += lineHeight;
			}
		}
		// Re-read on every paint, so an error the page stores shows on the next repaint and also
		// ends the owner's busy state.
		errorMessage = (String) owner.viewer.stateParams.get("errorMessage");
		if (errorMessage != null) {
			owner.clearBusy();
			paintMessage(g);
		} else if (showMessage) {
			paintMessage(g);
		}
		if (menuOpen || subMenuOpen) {
			paintMenu(g, owner);
		}
		// The bar is painted last; its call sets leftLabel and rightLabel, which keyPressed reads.
		paintMenu(g, owner.menuLabels);
	}

	public final void keyPressed(int keyCode) {
		if (errorMessage != null) {
			dismissError(owner);
			return;
		}
		if (waiting || loading) {
			return;
		}
		// -7 is handled as the right soft key, and its action follows the label that the last
		// paint put there.
		if (keyCode == -7) {
			if (rightLabel.equals("No")) {
				clearMessage();
				refresh();
			} else if (rightLabel.equals("Options")) {
				optionsRequested = true;
				optionsLevel = 1;
				updateCommands();
			} else {
				handleRightKey(owner);
			}
		} else if (keyCode == -6 || (keyCode == -5 && (menuOpen || confirmPending))) {
			handleLeftKey(owner);
		} else if (menuOpen || subMenuOpen) {
			if (getGameAction(keyCode) == UP || getGameAction(keyCode) == DOWN) {
				moveMenu(getGameAction(keyCode) == UP ? 1 : 0, (menuOpen ? owner.menuLabels : owner.menuExtras).size());
			} else {
				menuKey(keyCode, owner);
			}
		} else if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9 || getGameAction(keyCode) == FIRE) {
			// Key 1 gives row 0 and key 0 gives row 9 by (key - KEY_NUM0 + 9) % 10; fire takes the
			// highlighted row.
			int row = getGameAction(keyCode) == FIRE ? itemOffset : (keyCode - KEY_NUM0 + 9) % 10;
			if (row < getItemCount()) {
				itemOffset = row;
				// Set before the command runs, so presses made during the load are dropped until
				// show().
				waiting = true;
				refresh();
				owner.handleCommand(0);
			}
		} else if (getGameAction(keyCode) == UP && itemOffset > 0) {
			itemOffset--;
			refresh();
		} else if (getGameAction(keyCode) == DOWN && itemOffset < getItemCount() - 1) {
			itemOffset++;
			refresh();
		}
	}
}
