package unnamed;

import java.io.IOException;

public final class TitleParser {

	/**
	 * Collects child elements into one TitleData until the closing title tag or event 1.
	 */
	public final Object parse(XmlReader reader) throws IOException,
			ParseException {
		int event = reader.nextEvent();
		TitleData titleData = new TitleData();
		while (event != 1) {
			if (event == 2) {
				titleData.put(reader.tagName, reader.readText());
			} else if (event == 3) {
				if (reader.tagName.equals("title")) {
					return titleData;
				}
			}
			event = reader.nextEvent();
		}
		return titleData;
	}
}
