/*
 * Finds the earliest position at or after a start index where any delimiter from a list occurs,
 * and returns (index, delimiter length), or null when none occurs. A case-sensitive search with
 * exactly one delimiter goes straight to BaseHelper.indexOf. Every other case scans position by
 * position and tests each delimiter in list order, so when several delimiters match at the same
 * index, the one listed first wins.
 */
package app.strings;

import java.util.List;
import java.util.NoSuchElementException;

import kotlin.Pair;
import functional.Func2;
import app.ranges.IntProgression;
import app.ranges.IntRange;

import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Intrinsics;

/**
 * @param ignoreCase true to ignore character case when matching a delimiter.
 * @param delimitersList a list of delimiters to split the string by.
 */
public final class DelimiterListSearch extends Lambda implements Func2 {
    public final boolean ignoreCase;
    public final List<String> delimitersList;

    public DelimiterListSearch(List<String> delimitersList, boolean ignoreCase) {
        super(2);
        this.ignoreCase = ignoreCase;
        this.delimitersList = delimitersList;
    }

    @Override
    public final Object invoke(Object receiver, Object start) {
        CharSequence text = (CharSequence) receiver;
        int startIndex = ((Number) start).intValue();
        Intrinsics.checkNotNullParameter(text, "text");
        // first occurrence as (index, delimiter)
        Pair<Integer, String> found = null;
        if (!this.ignoreCase && this.delimitersList.size() == 1) {
            int size = this.delimitersList.size();
            if (size == 0) {
                throw new NoSuchElementException("List is empty.");
            }
            if (size != 1) {
                throw new IllegalArgumentException("List has more than one element.");
            }
            String delimiter = this.delimitersList.get(0);
            int index = BaseHelper.indexOf(text, delimiter, startIndex, false, 4);
            if (index >= 0) {
                found = new Pair<>(index, delimiter);
            }
        } else {
            // Negative start indexes are clamped to 0, so a start of -5 scans from the first
            // character.
            startIndex = startIndex < 0 ? 0 : startIndex;
            IntProgression range = new IntRange(startIndex, text.length());
            int last = range.last;
            int step = range.step;
            // The loop runs only when the range holds at least one index; otherwise found stays
            // null and null is returned.
            if (step > 0 && startIndex <= last || step < 0 && last <= startIndex) {
                search:
                while (true) {
                    // An empty list matches nothing at any position, so the scan runs to the
                    // range's last index and returns null.
                    for (String delimiter : this.delimitersList) {
                        // String inputs use Kotlin's String regionMatches and other sequences use
                        // BaseHelper.regionMatches, both honoring ignoreCase.
                        boolean matches = text instanceof String
                                ? kotlin.text.StringsKt.regionMatches(delimiter, 0, (String) text, startIndex, delimiter.length(), this.ignoreCase)
                                : BaseHelper.regionMatches(delimiter, 0, text, startIndex, delimiter.length(), this.ignoreCase);
                        if (matches) {
                            found = new Pair<>(startIndex, delimiter);
                            break search;
                        }
                    }
                    if (startIndex == last) {
                        break;
                    }
                    startIndex += step;
                }
            }
        }
        // Only the delimiter's length is returned, e.g. finding ", " at index 4 yields (4, 2).
        return found != null ? new Pair<>(found.getFirst(), found.getSecond().length()) : null;
    }
}
