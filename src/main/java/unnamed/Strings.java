package unnamed;

/**
 * The strings table under the name the other versions' pages use; its lookups are LocaleStrings'.
 */
public class Strings extends LocaleStrings {

	/**
	 * The string of key with its first "{0}" replaced by arg. Without a "{0}", arg is appended
	 * after a space.
	 */
	public static String format(String key, String arg) {
		String text = get(key);
		int at = text.indexOf("{0}");
		if (at == -1) {
			return text + " " + arg;
		}
		return text.substring(0, at) + arg + text.substring(at + 3);
	}
}
