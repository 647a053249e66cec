package unnamed;

import java.io.IOException;

public final class TitleParser {

	/**
	 * Collects child elements into one BookInfo until the closing title tag or event 1.
	 */
	public final Object parse(XmlDocument reader) throws IOException,
			PositionedException {
		int event = reader.next();
		BookInfo titleData = new BookInfo();
		while (event != 1) {
			if (event == 2) {
				titleData.setProperty(reader.name, reader.readText());
			} else if (event == 3) {
				if (reader.name.equals("title")) {
					return titleData;
				}
			}
			event = reader.next();
		}
		return titleData;
	}
}
