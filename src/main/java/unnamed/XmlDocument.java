package unnamed;

import java.io.IOException;
import java.io.InputStream;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A reply document read with kXML's pull parser. name holds the element name after each step.
 */
public final class XmlDocument {

	public String name;
	private final KXmlParser parser = new KXmlParser();
	private InputStream input;

	public final void load(InputStream in, String encoding) throws PositionedException {
		input = in;
		try {
			parser.setInput(in, encoding);
		} catch (XmlPullParserException e) {
			throw new PositionedException(null, this, e);
		}
	}

	/**
	 * Steps onto the root element.
	 */
	public final int parse() throws IOException, PositionedException {
		try {
			int event = parser.nextTag();
			name = parser.getName();
			return event;
		} catch (XmlPullParserException e) {
			throw new PositionedException(null, this, e);
		}
	}

	public final int next() throws IOException, PositionedException {
		try {
			int event = parser.next();
			name = parser.getName();
			return event;
		} catch (XmlPullParserException e) {
			throw new PositionedException(null, this, e);
		}
	}

	/**
	 * Reads the text of the current element and leaves the parser on its end tag.
	 */
	public final String readText() throws IOException, PositionedException {
		try {
			String text = parser.nextText();
			name = parser.getName();
			return text;
		} catch (XmlPullParserException e) {
			throw new PositionedException(null, this, e);
		}
	}

	public final String getPosition() {
		return parser.getPositionDescription();
	}

	public final void close() {
		try {
			input.close();
		} catch (IOException ignore) {
		}
	}
}
