/*
 * Fetches XML through HttpFetcher and copies element text into values, keyed by element name.
 * parse stores every start tag's text, while parseKeys gathers the listed tags into Vectors. Both
 * close the connection when the document ends, then throw ServerException if an errorMessage
 * element was read.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class ResponseParser {

	/**
	 * Never cleared here, so keys from an earlier response remain and a repeated tag overwrites
	 * earlier text.
	 */
	public Hashtable values;
	private HttpFetcher connection;
	private KXmlParser reader;

	public ResponseParser() {
		values = new Hashtable();
		reader = null;
	}

	public final void parse(String url)
			throws XmlPullParserException, ServerException,
			HttpStatusException, IOException, DataException,
			ParserException {

		readRecords(url, null);
	}

	private void finishReader() {
		connection.close();
		AppContext.gcAndPause();
	}

	/**
	 * With recordType null, as parse passes it, every start tag goes into values and the returned
	 * Vector stays empty.
	 */
	private Vector readRecords(String url, String recordType)
			throws XmlPullParserException,
			ServerException, HttpStatusException, DataException, ParserException {

		Vector resultList = new Vector();
		String key = null;
		try {
			reader = openReader(url);
		} catch (IOException e) {
			// An open failure becomes ParserException 16, and a read failure becomes 17.
			throw new ParserException(e.getMessage(), 16);
		}
		if (reader == null) {
			return resultList;
		}
		// Starts at START_TAG so the loop runs at least once. END_DOCUMENT ends it.
		int eventType = XmlPullParser.START_TAG;
		try {
			while (eventType != XmlPullParser.END_DOCUMENT) {
				eventType = reader.next();
				key = reader.getName();
				if (eventType == XmlPullParser.START_TAG
						&& recordType != null
						&& recordType.equals(key)) {
					// nextText needs text-only content, so an element with child elements makes it
					// throw XmlPullParserException.
					resultList.addElement(reader.nextText());
				} else if (eventType == XmlPullParser.START_TAG) {
					values.put(key, reader.nextText());
				}
			}
		} catch (IOException e) {
			throw new ParserException(e.getMessage(), 17);
		}
		finishReader();
		// The error check runs only after the connection is closed, so it is released even
		// when this throws.
		if (hasError()) {
			String errorText = (String) values
					.get("errorMessage");
			if (errorText == null) {
				errorText = "server threw error";
			}
			throw new ServerException(errorText, 2);
		}
		return resultList;
	}

	private KXmlParser openReader(String url) throws IOException,
			XmlPullParserException, HttpStatusException, DataException,
			ParserException {

		connection = new HttpFetcher(url);
		KXmlParser reader = connection.fetch();
		return reader;
	}

	private boolean hasError() {
		return values.containsKey("errorMessage");
	}

	/**
	 * For a listed key, the text is appended to a Vector under that key, so with keys {"item"} two
	 * item tags give two elements. Other keys keep only their latest string, and null entries in
	 * keys are skipped.
	 */
	private void collectValue(KXmlParser reader, String key, String[] keys)
			throws IOException, XmlPullParserException {

		boolean match = false;
		for (int k = 0; k < keys.length; k++) {
			String tmpKey;
			if ((tmpKey = keys[k]) != null && tmpKey.equals(key)) {
				Vector children;
				if ((children = (Vector) values.get(tmpKey)) == null) {
					children = new Vector();
					values.put(tmpKey, children);
				}
				children.addElement(reader.nextText());
				match = true;
			}
		}
		if (match == false) {
			values.put(key, reader.nextText());
		}

	}

	public final Hashtable parseKeys(String url, String[] keysToLookFor)
			throws IOException,
			XmlPullParserException,
			ServerException, HttpStatusException, DataException,
			ParserException {

		// Unlike readRecords, an IOException here is not wrapped, and a null reader returns null
		// instead of the table.
		reader = openReader(url);
		if (reader == null) {
			return null;
		}
		String key = null;
		int eventType = XmlPullParser.START_TAG;
		while (eventType != XmlPullParser.END_DOCUMENT) {
			eventType = reader.next();
			key = reader.getName();
			if (eventType == XmlPullParser.START_TAG) {
				collectValue(reader, key, keysToLookFor);
			}
		}
		finishReader();
		if (hasError()) {
			String errorText = (String) values
					.get("errorMessage");
			if (errorText == null) {
				errorText = "server threw error";
			}
			throw new ServerException(errorText, 4);
		}
		return values;
	}

}
