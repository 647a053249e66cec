package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas of the BaseScreen pages. The bar at the bottom shows the page's commands
 * (menuLabels, menuCodes): the left soft key runs command 0, the right one command 1 when there
 * are two, or opens them as a menu under "Options" when there are more. It also draws a Yes/No
 * prompt, a message box and a busy screen.
 */
public abstract class BaseCanvas extends Canvas implements Runnable {

	/** Fonts by markup code: 1 plain, 2 italic, 3 bold, 4 underlined, 5 small underlined. */
	public static final Font normalFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static final Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, Font.SIZE_SMALL);
	public static final Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
	public static final Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED, Font.SIZE_SMALL);
	public static final Font linkFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_UNDERLINED, Font.SIZE_SMALL);
	public static final Font menuFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	/** A page load is under way. */
	public static boolean loading = false;

	public int lineHeight = normalFont.getHeight();
	public Image headerImage = ImageLoader.loadImage(36);
	public int headerHeight = headerImage.getHeight() + 2;
	public int menuHeight = menuFont.getHeight() + 4;

	/** 1 asks for a full redraw. */
	public int dirty = 1;
	public boolean busy = false;
	/** 1 shows the message box. */
	public int state = 0;
	public String errorMessage;

	public boolean showMessage = false;
	/** 0 the last-record notice, 1 infoMessage. */
	public int messageType = 0;
	public String infoMessage;
	/** 1 shows the busy screen. */
	public int busyScreen = 0;
	private int dots = 0;

	public boolean menuOpen = false;
	public boolean subMenuOpen = false;
	public boolean menuBarHidden = false;
	public int menuY;
	private int menuIndex = 0;
	public String leftLabel = "";
	public String rightLabel = "";
	public boolean optionsRequested = false;
	/** 1 opens the commands, 2 the extra commands. */
	public int optionsLevel = 1;
	public int threadState = 0;
	public boolean startThread = false;
	public boolean hasMoreAbove = false;
	public boolean hasMoreBelow = false;

	public boolean confirmPending = false;
	/** "No" while a prompt shows. */
	public String confirmValue = "";
	public String exitMessage;
	public String deleteMessage;
	private int confirmCode;
	/** Keys wait after a row is chosen, until the page lets them go. */
	public boolean waiting = false;

	public BaseCanvas() {
		setFullScreenMode(true);
	}

	public final void refresh() {
		repaint();
		serviceRepaints();
	}

	/** Cuts text to width, ending in "...". */
	public final String truncate(int width, String text) {
		if (menuFont.stringWidth(text) <= width) {
			return text;
		}
		int end = text.length();
		while (end > 0 && menuFont.stringWidth(text.substring(0, end) + "...") > width) {
			end--;
		}
		return text.substring(0, end) + "...";
	}

	/** A box in the middle of the screen with the text wrapped in red. */
	public final void paintMessage(Graphics g, String text) {
		int width = getWidth() - 20;
		int lines = TextEntryCanvas.countWrappedLines(g, text.trim(), width - 6, smallFont);
		int height = (lines + 1) * smallFont.getHeight();
		int top = (getHeight() - height) / 2;
		g.setColor(0xFFFFFF);
		g.fillRect(10, top, width, height);
		g.setColor(0);
		g.drawRect(10, top, width, height);
		g.setColor(0xFF0000);
		g.setFont(smallFont);
		TextEntryCanvas.drawWrappedText(g, Graphics.TOP | Graphics.HCENTER, text.trim(), width - 6, getWidth() / 2,
				top + smallFont.getHeight() / 2 - 2);
		g.setFont(normalFont);
	}

	/** The error, else the info message. */
	public final void paintMessage(Graphics g) {
		paintMessage(g, errorMessage != null ? errorMessage : infoMessage == null ? "" : infoMessage);
	}

	/** "loading" and the dots that tick advances. */
	public final void paintBusy(Graphics g) {
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(0);
		g.setFont(normalFont);
		String dotText = "...".substring(0, dots);
		g.drawString(Strings.get("loading") + dotText, getWidth() / 2, getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
	}

	public final void tick() {
		dots = (dots + 1) % 4;
		refresh();
	}

	/** Leaves the message state. */
	public final void clearState(int newState) {
		state = newState;
		busy = false;
		refresh();
	}

	/** As markActionPending: every command but exit (13) and delete (16) starts a load. */
	public final void setCommandMode(int code) {
		if (code != 13 && code != 16) {
			loading = true;
			busyScreen = 1;
		}
	}

	/** Drops the error from the canvas and from the page's state. */
	public final void dismissError(BaseScreen page) {
		errorMessage = null;
		page.viewer.stateParams.remove("errorMessage");
		dirty = 1;
		refresh();
	}

	/** Sets up the Yes/No prompt: delete when a delete message is set, else exit. */
	public final void redraw() {
		confirmCode = deleteMessage != null ? 16 : 13;
		infoMessage = deleteMessage != null ? deleteMessage : exitMessage;
		confirmValue = "No";
		messageType = 1;
	}

	/** Shows what is pending: a prompt, or the last-record notice once. */
	public final void reloadView() {
		if (confirmPending) {
			showMessage = true;
		} else if (messageType == 0) {
			showMessage = !showMessage;
		}
		dirty = 1;
		refresh();
	}

	public final void showPrompt() {
		redraw();
		reloadView();
	}

	/** "No" was pressed: the prompt goes. */
	public final void clearMessage() {
		confirmPending = false;
		confirmValue = "";
		showMessage = false;
		messageType = 0;
		infoMessage = null;
	}

	/** Opens the menu asked for, or closes the menus and ends the load; "Cancel" comes here. */
	public final void updateCommands() {
		if (optionsRequested) {
			optionsRequested = false;
			menuOpen = optionsLevel == 1;
			subMenuOpen = optionsLevel == 2;
			menuIndex = 0;
			menuY = getHeight();
		} else {
			menuOpen = false;
			subMenuOpen = false;
			loading = false;
			busyScreen = 0;
		}
		dirty = 1;
		refresh();
	}

	/** Moves the menu highlight: 1 up, 0 down, over count rows with wrap-around. */
	public final void moveMenu(int direction, int count) {
		if (count > 0) {
			menuIndex = (menuIndex + (direction == 1 ? count - 1 : 1)) % count;
		}
		refresh();
	}

	/** A digit runs that row of the open menu. */
	public final void menuKey(int keyCode, BaseScreen page) {
		int row = keyCode - KEY_NUM1;
		if (row >= 0 && row < page.menuCodes.size()) {
			menuIndex = row;
			handleLeftKey(page);
		}
	}

	/** Runs the menu row, or answers Yes to the prompt, or runs command 0. */
	public final void handleLeftKey(BaseScreen page) {
		if (menuOpen || subMenuOpen) {
			Vector codes = menuOpen ? page.menuCodes : page.menuExtras;
			menuOpen = false;
			subMenuOpen = false;
			runCommand(page, Integer.parseInt((String) codes.elementAt(menuIndex)));
		} else if (confirmPending) {
			showMessage = false;
			page.handleCommand(confirmCode);
		} else if (page.menuCodes.size() > 0) {
			runCommand(page, Integer.parseInt((String) page.menuCodes.elementAt(0)));
		}
	}

	/** Closes the menu, or runs command 1. */
	public final void handleRightKey(BaseScreen page) {
		if (menuOpen || subMenuOpen) {
			updateCommands();
		} else if (page.menuCodes.size() > 1) {
			runCommand(page, Integer.parseInt((String) page.menuCodes.elementAt(1)));
		}
	}

	private void runCommand(BaseScreen page, int code) {
		setCommandMode(code);
		dirty = 1;
		refresh();
		page.handleCommand(code);
	}

	/** Sets the soft-key labels from the state: loading, prompt, open menu or the commands. */
	public final void paintMenuBar(Graphics g, Vector labels) {
		if (loading) {
			leftLabel = "";
			rightLabel = "";
		} else if (confirmPending && showMessage) {
			leftLabel = "Yes";
			rightLabel = "No";
		} else if (menuOpen || subMenuOpen) {
			leftLabel = "Select";
			rightLabel = "Cancel";
		} else {
			leftLabel = labels.size() > 0 ? (String) labels.elementAt(0) : "";
			rightLabel = labels.size() > 2 ? "Options" : labels.size() > 1 ? (String) labels.elementAt(1) : "";
		}
	}

	/** The bar with its labels. */
	public final void paintMenu(Graphics g, Vector labels) {
		paintMenuBar(g, labels);
		paintCommands(g);
	}

	/** The open menu, above the bar, with the highlighted row. */
	public final void paintMenu(Graphics g, BaseScreen page) {
		Vector labels = menuOpen ? page.menuLabels : page.menuExtras;
		int rowHeight = menuFont.getHeight() + 1;
		int top = Math.max(menuY, getHeight() - menuHeight - labels.size() * rowHeight);
		g.setFont(menuFont);
		for (int i = 0; i < labels.size(); i++) {
			g.setColor(i == menuIndex ? 0x4BA9BF : 0xFFFFFF);
			g.fillRect(0, top + i * rowHeight, getWidth() / 2, rowHeight);
			g.setColor(0);
			g.drawString((i + 1) + ". " + truncate(getWidth() / 2 - 4, (String) labels.elementAt(i)), 2, top + i * rowHeight,
					Graphics.TOP | Graphics.LEFT);
		}
	}

	/** The soft-key labels in the bar, and the marks for more text above and below. */
	public final void paintCommands(Graphics g) {
		int top = getHeight() - menuHeight;
		g.setColor(0);
		g.fillRect(0, top, getWidth(), menuHeight);
		g.setColor(0xFFFFFF);
		g.setFont(menuFont);
		g.drawString(truncate(getWidth() / 2 - 4, leftLabel), 2, top + 2, Graphics.TOP | Graphics.LEFT);
		g.drawString(truncate(getWidth() / 2 - 4, rightLabel), getWidth() - 2, top + 2, Graphics.TOP | Graphics.RIGHT);
		if (hasMoreAbove) {
			g.drawString("^", getWidth() / 2, top + 2, Graphics.TOP | Graphics.HCENTER);
		}
		if (hasMoreBelow) {
			g.drawString("v", getWidth() / 2 + 8, top + 2, Graphics.TOP | Graphics.HCENTER);
		}
	}
}
