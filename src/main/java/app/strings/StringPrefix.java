/*
 * Returns the first n characters of text, or all of it when n exceeds its length; a negative n
 * throws.
 */
package app.strings;

public class StringPrefix extends BaseHelper {

	public static final String takeChars(String text, int n) {
		if (!(n >= 0)) {
			throw new IllegalArgumentException((("Requested character count " + n) + " is less than zero.").toString());
		} else {
			int length = text.length();
			if (n > length) {
				n = length;
			}

			return text.substring(0, n);
		}
	}
}
