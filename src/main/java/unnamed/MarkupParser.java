package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Parses markup tags to find unique formatting tags. Each tag type holds a
 * list of positions; the positions are stored in the 'positionTags' table
 * with the tag type as value.
 */
public final class MarkupParser {
	/**
	 * Key is the position string and value is the tag name. A position tagged twice keeps the tag
	 * later in markupTags.
	 */
	public Hashtable positionTags = new Hashtable();
	public short anchorCount = 0;

	/**
	 * Link-up positions.
	 */
	public Integer[] linkUps = null;
	public short[] anchorPositions = null;

	/**
	 * Constants for parsing. These indicate which tags we want to parse and have
	 * an index used as an ID that we use.
	 * 
	 * Need to edit getTagType if adding new positions.
	 */
	public static final String markupTags[] = new String[] { "startBOLD",
			"startITALIC", "startimg", "starta", "startFN", "endBOLD",
			"endITALIC", "enda", "endFN" };

	/**
	 * Construct the parser and parse the tags.
	 * 
	 * @param parts The table of parsed fields.
	 */
	public MarkupParser(final Hashtable parts) {
		parseTags(parts);
		parseLinkUps(parts);
	}

	private void parseTags(final Hashtable parts) {
		// Iterate through each tag type and parse.
		Vector anchorEnds = new Vector();
		for (int i = 0; i < markupTags.length; ++i) {
			final String tagList = (String) parts.remove(markupTags[i]);
			if (tagList == null || tagList.length() <= 0) {
				continue;
			}
			// Right now we're storing a table with key = indexPosition
			// and value = tag type.
			final Vector positions = new CommaList(tagList);
			int j = 0;
			while (j < positions.size()) {
				positionTags.put(positions.elementAt(j), markupTags[i]);
				// anchorCount counts only starts. anchorPositions lists every starta position,
				// then every enda position, not paired.
				if (markupTags[i].equals(markupTags[3])) {
					anchorCount++;
					anchorEnds.addElement(positions.elementAt(j));
				} else if (markupTags[i].equals(markupTags[7])) {
					anchorEnds.addElement(positions.elementAt(j));
				}
				j++;
			}
		}
		anchorPositions = new short[anchorEnds.size()];
		for (int i = 0; i < anchorEnds.size(); i++) {
			// Each anchor position must fit in a short, or parsing throws NumberFormatException.
			anchorPositions[i] = Short.parseShort((String) anchorEnds.elementAt(i));
		}
	}

	private void parseLinkUps(final Hashtable parts) {
		final String tagList = (String) parts.remove("linkUps");
		// linkUps stays null when the field is absent or empty.
		if (tagList != null && tagList.length() > 0) {
			final Vector linkUpPosn = new CommaList(tagList);
			linkUps = new Integer[linkUpPosn.size()];
			for (int i = 0; i < linkUpPosn.size(); ++i) {
				
				linkUps[i]
						= Integer.valueOf(linkUpPosn.elementAt(i).toString());
			}
		}
	}

	/**
	 * Given the index, return the type of tag we insert.
	 * 
	 * @param index The real table index from the tags.
	 * @return The type of tag, -2 for an end tag, or -1 if invalid.
	 */
	public final int getTagType(final int index) {
		final String key = Integer.toString(index);
		final String value = (String) positionTags.get(key);
		if (!positionTags.containsKey(key) || value == null) {
			return -1;
		}
		int result = -1;
		for (int i = 0; i < markupTags.length; ++i) {
			if (markupTags[i].equals(value)) {
				result = i;
			}
		}
		if (result < 5) {
			return result;
		}
		return -2;
	}
}
