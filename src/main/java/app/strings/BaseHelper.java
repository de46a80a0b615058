package app.strings;

import app.ranges.IntRange;
import kotlin.text.StringsKt;

/**
 * Base of the string helpers in this package: the kotlin.text string functions that they call.
 */
public class BaseHelper {

    public static int indexOfAny(CharSequence text, char[] chars, int startIndex, boolean ignoreCase) {
        return StringsKt.indexOfAny(text, chars, startIndex, ignoreCase);
    }

    /**
     * Bit 4 of defaults marks ignoreCase as left at its default, false.
     */
    public static int indexOf(CharSequence text, String other, int startIndex, boolean ignoreCase, int defaults) {
        return StringsKt.indexOf(text, other, startIndex, (defaults & 4) == 0 && ignoreCase);
    }

    public static boolean regionMatches(CharSequence text, int thisOffset, CharSequence other, int otherOffset, int length, boolean ignoreCase) {
        return StringsKt.regionMatches(text, thisOffset, other, otherOffset, length, ignoreCase);
    }

    /**
     * The characters at first..last of range, both included.
     */
    public static String substring(CharSequence text, IntRange range) {
        return text.subSequence(range.first, range.last + 1).toString();
    }
}
