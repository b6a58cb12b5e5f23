package drasalia;

import java.util.Vector;

/**
 * String helpers that CLDC lacks.
 */
public class Utils {

	/**
	 * Splits text at each separator; empty pieces between two separators are kept.
	 */
	public static String[] splitString(String text, String separator) {
		Vector pieces = new Vector();
		int start = 0;
		int end;
		// The separator must not be empty, or indexOf finds it at start every time and the loop
		// never ends. Example: "a,,b" gives {"a", "", "b"}.
		while ((end = text.indexOf(separator, start)) != -1) {
			pieces.addElement(text.substring(start, end));
			start = end + separator.length();
		}
		pieces.addElement(text.substring(start));
		String[] result = new String[pieces.size()];
		pieces.copyInto(result);
		return result;
	}

	public static boolean hasNoValue(String text) {
		// Null and whitespace-only both count as no value.
		return text == null || text.trim().length() == 0;
	}
}
