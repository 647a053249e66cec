/*
 * Keeps one static table of strings read from key=value resource files, loaded on the first
 * lookup. Type 34 is read first, then type 19, whose keys replace equal ones. A missing key is
 * returned marked rather than null.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class LocaleStrings {

	private static Hashtable strings = new Hashtable();
	private static boolean loaded = false;
	private static String currentLocale = null;

	public static void load() throws Exception {
		if (!loaded) {
			loadFile(34);
			// Set before get runs, so the nested find does not load again. If loadFile throws, it
			// stays false and the next lookup retries.
			loaded = true;
			String locale = get("locale");
			setLocale(locale);
		}
	}

	/**
	 * Turns each byte into one char and splits on '\n'. Text after the last newline is not kept as
	 * a line.
	 */
	private static void loadFile(int filetype) throws IOException {
		InputStream stream = ImageLoader.openStream(filetype);
		StringBuffer buffer = new StringBuffer();
		Vector lines = new Vector();
		try {
			int ch = stream.read();
			while (ch != -1) {
				if ((char) ch == '\n') {
					lines.addElement(buffer.toString());
					buffer = new StringBuffer();
				} else {
					buffer.append((char) ch);
				}
				ch = stream.read();
			}
		} finally {
			stream.close();
		}
		parseLines(lines);
	}

	private static void parseLines(Vector lines) {
		Enumeration e = lines.elements();
		while (e.hasMoreElements()) {
			parseLine((String) e.nextElement());
		}
	}

	/**
	 * Splits at the first '=', so "a = b=c" stores "b=c" under "a", and trim also drops a '\r'.
	 * Lines without '=' are skipped, and a later duplicate key wins.
	 */
	private static void parseLine(String line) {
		int eq = -1;
		if ((eq = line.indexOf('=')) == -1) {
			return;
		}
		String key = line.substring(0, eq);
		String value = line.substring(eq + 1, line.length());
		strings.put(key.trim(), value.trim());
	}

	static void setLocale(final String locale) {
		String localeToSet = locale.trim();
		if (currentLocale != null && localeToSet.equals(currentLocale)) {
			return;
		}

		try {
			loadFile(19);
		} catch (Exception e) {
		}
	}

	public static String get(String key) {
		String s;
		if ((s = find(key)) == null) {
			// For example, a missing key "title" gives "???title???".
			return new StringBuffer().append("???").append(key).append(
					"???").toString();
		}
		return s;
	}

	public static String find(String key) {
		try {
			load();
		} catch (Exception e) {
			return null;
		}
		return (String) strings.get(key);
	}
}
