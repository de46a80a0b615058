package app.strings;

import functional.Func1;
import app.ranges.IntRange;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Intrinsics;

/**
 * Selects the appropriate substring from the input sequence
 * according to the given range.
 */
public final class SplitRangeMapper extends Lambda implements Func1 {

    public final CharSequence sequence;

    public SplitRangeMapper(CharSequence sequence) {
        super(1);
        this.sequence = sequence;
    }

    /**
     * Maps each range from a split to its substring of the sequence captured at construction.
     */
    @Override
    public final Object invoke(Object obj) {
        IntRange it = (IntRange) obj;
        Intrinsics.checkNotNullParameter(it, "it");
        return BaseHelper.substring(this.sequence, it);
    }
}
