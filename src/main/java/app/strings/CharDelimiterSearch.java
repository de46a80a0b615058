package app.strings;

import kotlin.Pair;
import functional.Func2;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Intrinsics;

/**
 * @param ignoreCase true to ignore character case when matching a delimiter.
 * @param delimiters an array of delimiters to split the string by.
 */
public final class CharDelimiterSearch extends Lambda implements Func2 {
    public final boolean ignoreCase;
    public final char[] delimiters;

    public CharDelimiterSearch(char[] delimiters, boolean ignoreCase) {
        super(2);
        this.ignoreCase = ignoreCase;
        this.delimiters = delimiters;
    }

    /**
     * Finds the next single-character delimiter at or after startIndex, or null when none remains.
     */
    @Override
    public final Object invoke(Object receiver, Object start) {
        CharSequence text = (CharSequence) receiver;
        int startIndex = ((Number) start).intValue();
        Intrinsics.checkNotNullParameter(text, "text");
        int it = BaseHelper.indexOfAny(text, this.delimiters, startIndex, this.ignoreCase);
        // Every delimiter here is one character, so the match length is always 1.
        return it < 0 ? null : new Pair<>(it, 1);
    }
}
