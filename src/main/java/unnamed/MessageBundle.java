/*
 * Loads key=value text resources into one static table on first lookup: message.properties, then
 * system.properties, then the file for the code found under the locale key. Later files overwrite
 * earlier keys.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class MessageBundle {
	private static boolean loaded = false;
	private static String locale = null;
	private static Hashtable strings = new Hashtable();
	
	/**
	 * Each byte read is cast straight to a char, and lines are split on newline only; characters
	 * after the last newline are never added. A carriage return at a line's end is removed later
	 * by trim.
	 */
	private static void loadResource(String fileName) throws IOException {
		InputStream i = strings.getClass().getResourceAsStream("/" + 
				fileName);
		if (i == null)
			throw new IOException("no resource " + fileName);
		StringBuffer line = new StringBuffer();
		Vector vec = new Vector();
		int total;
		try {
			for (total = i.read(); total != -1; total = i.read()) {
				char ch = (char) total;
				if (ch == '\n') {
					vec.addElement(line.toString());
					line = new StringBuffer();
				}
				else 
					line.append(ch);
			}
		} finally {
			i.close();
		}
		parseLines(vec);
	}

	public static void ensureLoaded() throws IOException {
		if (!loaded) {
			loadResource("message.properties");
			loadResource("system.properties");
			// Set before setLocale because getMessage calls lookup, which calls back into this
			// method and must find the table already loaded. If a load throws, loaded stays false
			// and the next lookup retries.
			loaded = true;
			setLocale(getMessage("locale"));
		}
	}

	private static void parseLine(String line) {
		int eq = line.indexOf('=');
		if (eq == -1)
			return;
		String key = line.substring(0, eq);
		String value = line.substring(eq + 1, line.length());
		strings.put(key.trim(), value.trim());
	}

	private static void parseLines(Vector lines) {
		for (Enumeration e = lines.elements(); e.hasMoreElements();)
			parseLine((String) e.nextElement());
	}

	/**
	 * For example, code fr loads message_fr.properties; if that is missing, message.properties is
	 * reloaded and the stored locale stays unchanged.
	 */
	public static void setLocale(String code) {
		code = code.trim();
		if (locale != null && code.equals(locale))
			return;
		String fileName = "message";
		if (!code.equals("en"))
			fileName = fileName + '_' + code;
		try {
			loadResource(fileName + ".properties");
			locale = code;
		}
		catch (IOException e) {
			try {
				loadResource("message.properties");
			}
			catch (IOException ignored) {
			}
		}
	}

	public static String getMessage(String key) {
		String value = lookup(key);
		if (value == null)
			return ("???" + key + "???");
		else
			return (value);
	}
	
	public static String lookup(String key) {
		try {
			ensureLoaded();
		} 
		catch (Exception exception) {
			return null;
		}
		return (String) strings.get(key);
	}
}
