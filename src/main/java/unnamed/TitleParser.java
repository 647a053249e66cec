package unnamed;

import java.io.IOException;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class TitleParser {

	/**
	 * Collects child elements into one BookInfo until the closing title tag or the end of the
	 * document.
	 */
	public final Object parse(KXmlParser reader) throws IOException,
			XmlPullParserException {
		int event = reader.next();
		BookInfo titleData = new BookInfo();
		while (event != XmlPullParser.END_DOCUMENT) {
			if (event == XmlPullParser.START_TAG) {
				titleData.setProperty(reader.getName(), reader.nextText());
			} else if (event == XmlPullParser.END_TAG) {
				if (reader.getName().equals("title")) {
					return titleData;
				}
			}
			event = reader.next();
		}
		return titleData;
	}
}
