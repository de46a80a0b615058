package app.strings;

import functional.Func1;
import app.ranges.IntRange;
import runtime.FunctionBase;
import runtime.Logger2;

/**
 * Selects the appropriate substring from the input sequence
 * according to the given range.
 */
public final class SplitRangeMapper extends FunctionBase implements Func1 {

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
        Logger2.checkParameter(it, "it");
        return BaseHelper.substring(this.sequence, it);
    }
}
