/*
 * Shared base for the app's canvases: static fonts and screen size, key-to-digit mapping, a tiled
 * background with logo, and a centred message box with word-wrapped text. The constructor writes
 * the screen size into static fields, and paintBackground writes the logo height into the static
 * fontSize, so painting one canvas changes values that every subclass reads. paintMessage sizes
 * its box with countLines before drawing with drawWrappedText, and both use the same break rules.
 * Subclasses supply run.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class CanvasScreen extends javax.microedition.lcdui.Canvas implements Runnable {
	public Thread refreshThread = null;
	public boolean running = false;

	/**
	 * Static and a byte: the cast in paintBackground keeps only the low eight bits, so a logo
	 * taller than 127 pixels is stored as a negative value.
	 */
	public static byte fontSize = 0;
	public static int screenHeight;
	public static int screenWidth;
	public static int linesPerScreen;
	public static Font smallFont;
	public static Font boldFont;
	public static Font italicFont;
	public static Font plainFont;
	public static Font largeFont;
	public static Font headerFont;
	public String title = null;
	public boolean busy = false;
	public int state = 0;
	public String url;
	public String errorText;
	public String name;
	public short lineHeight;
	public boolean dirty = false;
	public boolean pressed = false;
	public boolean visible = true;

	static {
		linesPerScreen = 0;
		Font.getDefaultFont();
		smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
				Font.SIZE_SMALL);
		boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
				Font.SIZE_SMALL);
		italicFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC,
				Font.SIZE_SMALL);
		plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
				Font.SIZE_SMALL);
		largeFont = Font.getFont(Font.FACE_PROPORTIONAL,
				Font.STYLE_UNDERLINED, Font.SIZE_SMALL);
		headerFont = Font.getFont(Font.FACE_PROPORTIONAL,
				Font.STYLE_UNDERLINED | Font.STYLE_BOLD, Font.SIZE_SMALL);
		// Rounds up to whole lines, e.g. fontSize 20 with 13-pixel lines gives 1 plus 1 for the
		// remainder, so 2; at class load fontSize is still 0, so this yields 0.
		linesPerScreen = fontSize / plainFont.getHeight();
		if (fontSize % plainFont.getHeight() > 0)
			linesPerScreen++;
	}

	public CanvasScreen() {
		// Screen size goes into static fields, so the most recently constructed canvas sets it for
		// all of them.
		screenHeight = this.getHeight();
		screenWidth = this.getWidth();
		clearFontSize();
	}

	private static void clearFontSize() {
		fontSize = 0;
	}

	/**
	 * Maps KEY_NUM0 through KEY_NUM9 to 0 through 9 and any other key code to -1.
	 */
	static public int digitValue(int keyCode) {
		int digit = -1;
		switch (keyCode) {
		case Canvas.KEY_NUM0:
			digit = 0;
			break;
		case Canvas.KEY_NUM1:
			digit = 1;
			break;
		case Canvas.KEY_NUM2:
			digit = 2;
			break;
		case Canvas.KEY_NUM3:
			digit = 3;
			break;
		case Canvas.KEY_NUM4:
			digit = 4;
			break;
		case Canvas.KEY_NUM5:
			digit = 5;
			break;
		case Canvas.KEY_NUM6:
			digit = 6;
			break;
		case Canvas.KEY_NUM7:
			digit = 7;
			break;
		case Canvas.KEY_NUM8:
			digit = 8;
			break;
		case Canvas.KEY_NUM9:
			digit = 9;
			break;
		}
		return digit;
	}

	public abstract void run();

	public final void paintBackground(Graphics g) {
		if (App.background == null)
			return;
		// One extra tile per axis covers the remainder: width 176 with 50-pixel tiles gives 3, and
		// 4 tiles reach 200. The height count adds one bold line height before dividing.
		int xCount = screenWidth / App.background.getWidth();
		int yCount = (screenHeight + boldFont.getHeight())
				/ App.background.getHeight();
		for (int j = 0; j < yCount + 1; j++) {
			for (int i = 0; i < xCount + 1; i++) {
				g.drawImage(App.background, i * (App.background.getWidth()),
						j * (App.background.getHeight()), g.TOP | g.LEFT);
			}
		}
		/* paint logo */
		if (this.visible == true && App.logo != null) {
			g.drawImage(App.logo, this.screenWidth / 2, 0, g.TOP | g.HCENTER);
			setFontSize((byte) App.logo.getHeight());
		}
	}

	public final void setFontSize(byte size) {
		fontSize = size;
	}

	public void repaintNow() {
		this.repaint();
		this.serviceRepaints();
	}

	public final void markLoading() {
		state = 1;
	}

	public final void paintMessage(Graphics g, String msg) {
		int msgWidth = smallFont.stringWidth(msg);
		// Lines are counted at screenWidth minus 9 so the box can be sized before any text is
		// drawn.
		int numlines = countLines(g, msg, screenWidth - (2 + 3) - 4);
		System.out.println("numlines..." + numlines);
		int pad = smallFont.stringWidth("W");
		int w = smallFont.stringWidth(msg);
		int x, th;
		g.setClip(0, 0, this.getWidth(), this.getHeight());
		// Wider than the screen, the box starts at x 2 and spans screenWidth minus 5; otherwise it
		// is centred on the measured text with one W-width of padding per side. Its height is one
		// line more than the counted lines, placed around the screen's vertical middle.
		if (w > screenWidth) {
			x = 2;
			th = (screenWidth - (2 + 3));
			g.setColor(223, 223, 223);
			g.fillRoundRect(2, screenHeight / 2 - numlines * lineHeight / 2, th,
					numlines * lineHeight + lineHeight, 10, 10);
		} else {
			x = (screenWidth / 2 - w / 2) - (2 + 2);
			th = (msgWidth + pad * 2);
			g.setColor(223, 223, 223);
			g.fillRoundRect(x - pad / 2, screenHeight / 2 - numlines
					* lineHeight / 2, th, numlines * lineHeight + lineHeight,
					10, 10);
		}
		g.setColor(255, 0, 0);
		g.setFont(smallFont);
		drawWrappedText(g, Graphics.TOP | Graphics.LEFT, msg, th - 4,
				x + 5, screenHeight / 2 - numlines * lineHeight / 2);
		g.setFont(plainFont);
	}

	/**
	 * Greedy wrap: the line grows while its width fits, and on overflow it breaks at the last
	 * space past the line's first character, or at the search position when there is none,
	 * splitting the word. The space itself starts the next line. Each line moves y down by
	 * lineHeight plus 2, the y of the last drawn line is returned, and an empty string draws one
	 * empty line.
	 */
	public final int drawWrappedText(Graphics g, int anchor, String s,
			int width, int x, int y) {
		int lastBreakPos = -1;
		int endOfLine = 0;
		int startOfLine = 0;
		int stringLen = s.length();
		int search = 0;

		g.setFont(smallFont);

		while (true) {
			/*
			 * Extend the line while it still fits, remembering the last space
			 * as a possible word break
			 */
			if (search < stringLen
					&& g.getFont().stringWidth(s.substring(endOfLine, search)) <= width) {
				if (s.charAt(search) == ' ') {
					lastBreakPos = search;
				}
				++search;
				continue;
			}

			if (search == stringLen) {
				endOfLine = search;
			} else if (lastBreakPos <= endOfLine) {
				endOfLine = search;
			} else {
				endOfLine = lastBreakPos;
			}

			g.drawString(s.substring(startOfLine, endOfLine), x, y, anchor);

			if (endOfLine == stringLen) {
				/* Change it back to the old font */
				g.setFont(plainFont);
				return y;
			}

			startOfLine = endOfLine;

			y += lineHeight + 2;
		}
	}

	/**
	 * Same break rules as drawWrappedText, counting lines instead of drawing them; an empty string
	 * counts as 1.
	 */
	public static int countLines(Graphics g, String s, int width) {
		int lastBreakPt = -1;
		int position = 0;
		int stringLen = s.length();
		System.out.println("length:" + stringLen + ":s" + s + "");

		int search = 0;
		int lines = 0;

		g.setFont(smallFont);
		while (true) {
			if (search < stringLen
					&& g.getFont().stringWidth(s.substring(position, search)) <= width) {
				if (s.charAt(search) == ' ') {
					lastBreakPt = search;
				}
				++search;
				continue;
			}

			if (search == stringLen) {
				position = search;
			} else if (lastBreakPt <= position) {
				position = search;
			} else {
				position = lastBreakPt;
			}
			System.out.println("position...." + position);

			++lines;
			if (position == stringLen) {
				g.setFont(smallFont);
				return lines;
			}
		}
	}

	/**
	 * Clears the error both on the canvas and in the viewer params, so it does not reappear on the
	 * next request.
	 */
	public final void clearError(BaseScreen core) {
		errorText = null;
		core.viewer.stateParams.remove("errorMessage");
		this.repaintNow();
	}
}
