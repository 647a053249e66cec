package unnamed;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Flattens the text of each start tag into values. values is never cleared, so keys accumulate
 * across calls on one instance.
 */
public final class ResponseParser {

	public Hashtable values;
	private HttpFetcher connection;
	private XmlDocument reader;

	public ResponseParser() {
		values = new Hashtable();
		reader = null;
	}

	public final void parse(String url)
			throws PositionedException, ServerException,
			ErrorCodeException2, IOException, DataException,
			ParserException {

		readRecords(url, null);
	}

	private void finishReader(XmlDocument reader) {
		connection.close2();
		if (reader != null) {
			reader.close();
		}
		AppContext.gcAndPause();
	}

	private Vector readRecords(String url, String recordType)
			throws PositionedException,
			ServerException, ErrorCodeException2, DataException, ParserException {

		Vector resultList = new Vector();
		String key = null;
		try {
			// An I/O failure while opening becomes ParserException 16, and one while reading
			// becomes 17.
			reader = openReader(url);
		} catch (IOException e) {
			throw new ParserException(e.getMessage(), 16);
		}
		if (reader == null) {
			return resultList;
		}
		// Starts at 2 so the loop runs at least once. Event type 1 ends it.
		int eventType = 2;
		try {
			while (eventType != 1) {
				eventType = reader.next();
				key = reader.name;
				if (eventType == 2
						&& recordType != null
						&& recordType.equals(key)) {
					// Tags named recordType go to the returned list, not values. parse passes
					// null, so everything lands in values.
					resultList.addElement(reader.readText());
				} else if (eventType == 2) {
					values.put(key, reader.readText());
				}
			}
		} catch (IOException e) {
			throw new ParserException(e.getMessage(), 17);
		}
		finishReader(reader);
		// The error check runs only after the reader is closed, so the connection is released even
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

	private XmlDocument openReader(String url) throws IOException,
			PositionedException, ErrorCodeException2, DataException,
			ParserException {

		connection = new HttpFetcher(url);
		XmlDocument reader = connection.fetch();
		return reader;
	}

	private boolean hasError() {
		return values.containsKey("errorMessage");
	}

	/**
	 * Keys listed in keys gather every occurrence in a Vector. Any other key keeps only its latest
	 * text as a String, so values mixes both types.
	 */
	private void collectValue(XmlDocument reader, String key, String[] keys)
			throws IOException, PositionedException {

		boolean match = false;
		for (int k = 0; k < keys.length; k++) {
			String tmpKey;
			if ((tmpKey = keys[k]) != null && tmpKey.equals(key)) {
				Vector children;
				if ((children = (Vector) values.get(tmpKey)) == null) {
					children = new Vector();
					values.put(tmpKey, children);
				}
				children.addElement(reader.readText());
				match = true;
			}
		}
		if (match == false) {
			values.put(key, reader.readText());
		}

	}

	public final Hashtable parseKeys(String url, String[] keysToLookFor)
			throws IOException,
			PositionedException,
			ServerException, ErrorCodeException2, DataException,
			ParserException {

		// Unlike readRecords, IOException from opening propagates unwrapped, and a null reader
		// returns null rather than an empty result.
		reader = openReader(url);
		if (reader == null) {
			return null;
		}
		String key = null;
		int eventType = 2;
		while (eventType != 1) {
			eventType = reader.next();
			key = reader.name;
			if (eventType == 2) {
				collectValue(reader, key, keysToLookFor);
			}
		}
		finishReader(reader);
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
