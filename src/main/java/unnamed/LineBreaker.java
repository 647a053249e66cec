package unnamed;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Splits text into lines that fit lineWidth. Each nextElement consumes the returned line from text
 * and rebuilds lineCodes with that line's style tags. totalPos is static, so all instances share
 * it.
 */
public final class LineBreaker implements Enumeration {

	private String text;
	private short lineWidth;
	private short lineEnd;
	private short pos = 0;
	private Vector fontChanges = new Vector();
	private Vector ends = new Vector();
	private Vector fontIds = new Vector();
	private boolean hasMarker = false;
	public Vector lineCodes; // contains set of 3|index, 1|index, 3|index...
	public static short totalPos = 0;
	// style codes: 1=small, 2=italic, 3=bold, 4=underline,
	// 5=underline & small
	public Font currentFont = null;
	public Font previousFont = null;

	public boolean inLink = false;
	public short linkIndex = 0;
	public short matchIndex = 0;
	public short offset = 0;
	private byte pendingBreak = 0; // number of underlined small runs ended so far
	private boolean markerPending = false;

	public LineBreaker(String text, int lineWidth, Vector fontChanges,
			Vector ends, Vector fontIds) {
		this.text = text;
		this.lineWidth = (short) lineWidth;
		text.length();
		this.fontChanges = fontChanges;
		this.ends = ends;
		this.fontIds = fontIds;
	}

	public final boolean hasMoreElements() {
		// lineEnd is 0 between calls, so this holds while any text remains.
		if (lineEnd < text.length()) {
			return true;
		} else {
			return false;
		}
	}

	public final Object nextElement() throws NoSuchElementException {
		try {
			short end = findBreak();
			String element = text.substring(pos, end);
			pos = end;
			// One space or newline at the break is skipped. It is counted into lineEnd so offset
			// keeps matching positions in the full original text.
			if (text.length() > pos
					&& (text.charAt(pos) == ' ' || text.charAt(pos) == '\n')) {
				lineEnd++;
				pos++;
			}
			text = text.substring(pos);
			// offset is the absolute index of the remaining text's start. fontChanges, ends and
			// scrollTags hold absolute positions as decimal strings, hence the lookups by (pos +
			// offset) + "".
			offset += lineEnd;
			totalPos = offset;
			pos = 0;
			lineEnd = 0;
			return element;
		} catch (IndexOutOfBoundsException ioob) {
			throw new NoSuchElementException(ioob.getMessage());
		} catch (Exception e) {
			throw new NoSuchElementException(e.getMessage());
		}
	}

	private static Font fontFor(byte id) {
		Font font = null;
		switch (id) {
		case 1:
			font = TextEntryCanvas.smallFont;
			break;
		case 2:
			font = TextEntryCanvas.italicFont;
			break;
		case 3:
			font = TextEntryCanvas.boldFont;
			break;
		case 4:
			font = TextEntryCanvas.underlinedFont;
			break;
		case 5:
			font = TextEntryCanvas.smallUnderlinedFont;
			break;
		}
		return font;
	}

	private static String trimTrailingSpaces(String text) {
		String returnText = text;
		while (returnText.substring(returnText.length() - 1).equals(" ")) {
			returnText = returnText.substring(0, returnText.length() - 1);
		}
		return returnText;
	}

	// returns the point (relative to string start) of the next forced line
	// end.
	private short findBreak() {
		// Example: a lineWidth of 176 breaks once the measured width reaches 166.
		int maxLineWidth = this.lineWidth - 10;// buffer for insets
		short pos = 0;
		short lastBreak = -1; // last break char (\n, '-', _, or space)
		int width = 0;
		lineCodes = new Vector();
		byte lineWidthAdjust = 0;
		boolean addStart = true; // add the 0|0 tag to ensure we have one in
		// the vector.
		short fPos = 0; // used when flagging text changes

		// individual characters.
		while (pos < text.length()) {

			// Scroll marker positions win over font changes. Marker characters are always measured
			// in the small font.
			if (MarkupLoader.scrollTags.indexOf((pos + offset) + "") != -1) {
				hasMarker = true;
				fPos = pos;
				currentFont = TextEntryCanvas.smallFont;
				width += currentFont.stringWidth(text.substring(pos, pos + 1));

			} else if (fontChanges.indexOf((pos + offset) + "") != -1
					|| inLink == true) {

				// first check if we are starting a link/def, and then set the
				// font accordingly
				matchIndex = (short) fontChanges.indexOf(pos + offset + "");
				// The same index selects the font id (1 to 5) in fontIds and the run's end
				// position in ends.
				if (matchIndex != -1)
				{
					inLink = true;
					linkIndex = matchIndex;
					fPos = pos;
					currentFont = fontFor(Byte.parseByte((String) fontIds
							.elementAt((linkIndex))));
				} else if (inLink) { // we must be in a link already
					if (pos + offset >= Integer.parseInt((String) ends
							.elementAt(linkIndex))) { // we're at the end
						// of the current link
						if (currentFont.equals(fontFor((byte) 5)))
						{
							markerPending = true;
							pendingBreak++;
							if (text.substring(0, pos).trim().length() == 0) {
								lineWidthAdjust = (byte) (-2);
							} else
								lineWidthAdjust = (byte) (trimTrailingSpaces(
										text.substring(0, pos)).length() - String
										.valueOf(pendingBreak).length());
						} else
							currentFont = TextEntryCanvas.smallFont; // the run ends before this character
						inLink = false;
						fPos = pos;
					}
				}
				width += currentFont.stringWidth(text.substring(pos, pos + 1));
			} else {
				currentFont = TextEntryCanvas.smallFont;
				if (MarkupLoader.scrollTags.indexOf((pos + offset) + "") != -1) {

					hasMarker = true;
					fPos = pos;

				}
				width += currentFont.stringWidth(text.substring(pos, pos + 1));
			}

			// A tag is recorded only on a font change or when a marker is waiting, so runs in one
			// font share one tag.
			if (!currentFont.equals(previousFont) || hasMarker || markerPending) {
				if (!markerPending)
					recordLine(currentFont, fPos);
				else
					recordLine(currentFont, lineWidthAdjust);
				addStart = false; // we've added a font tag/font change, don't
				// overwrite it.
			}
			previousFont = currentFont;

			if (text.charAt(pos) == ' ' || text.charAt(pos) == '-'
					|| text.charAt(pos) == '_' || text.charAt(pos) == '/'
					|| text.charAt(pos) == ':' || text.charAt(pos) == '.'
					|| text.charAt(pos) == '@') {
				// break at directories, colons, e-mail and web addresses.
				// once we find a breaking char, set our last break to be
				// it. if we go over the width, use that to break the
				// string.
				lastBreak = pos;
			}
			// A newline ends the line at once. Once the width limit is reached, the break moves to
			// the latest font change if that is later than the last break character.
			if (text.charAt(pos) == '\n') { // break here
				lastBreak = pos;
				break;
			} else if (width < maxLineWidth) {
				pos++;
			} else {
				if (fPos > lastBreak)
					lastBreak = fPos;
				break;
			}
		}
		if (pos >= text.length() - 1) {
			lineEnd = pos;
		} else if (lastBreak < lineEnd) {
			lineEnd = pos;
		} else if (lastBreak < pos) {
			// search for the next space char, get the string from lastBreak to
			// the next space, and get the width of that string.
			// if the width of that string is not more than maxLineWidth,
			// then lineEnd = lastBreak; otherwise lineEnd=pos
			int next = text.indexOf(" ", lastBreak);
			if (next == -1
					|| currentFont.stringWidth(text.substring(lastBreak, next)) > maxLineWidth)
				lineEnd = pos;
			else
				lineEnd = lastBreak;
		} else {
			lineEnd = lastBreak;
		}
		// Ensures lineCodes has at least one entry, null, for a line with no tags.
		if (addStart)
			recordLine(null, 0);
		return (short) lineEnd;
	}

	/**
	 * Tags read "code|offset". 8 marks a pending marker and is always used for offset -2. 7 marks
	 * a scroll marker. 1 to 5 match fontFor. Any other font adds a null entry.
	 */
	private void recordLine(Font font, int offset) {
		String tag = null;
		if (offset == -2) {
			tag = "8|" + offset;
			markerPending = false;
		} else if (font == null)
			tag = null;
		else if (markerPending) {
			tag = "8|" + offset;
			markerPending = false;
		} else if (hasMarker) {
			tag = "7|" + offset;
			hasMarker = false;
		} else if (font.equals(TextEntryCanvas.boldFont)) {
			tag = "3|" + offset;
		} else if (font.equals(TextEntryCanvas.smallFont)) {
			tag = "1|" + offset;
		} else if (font.equals(TextEntryCanvas.italicFont)) {
			tag = "2|" + offset;
		} else if (font.equals(TextEntryCanvas.underlinedFont)) {
			tag = "4|" + offset;
		} else if (font.equals(TextEntryCanvas.smallUnderlinedFont)) {
			tag = "5|" + offset;
		}
		lineCodes.addElement(tag);
	}

}
