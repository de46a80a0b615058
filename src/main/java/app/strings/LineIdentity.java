/*
 * Returns the line it is given unchanged, after rejecting null.
 */
package app.strings;

import functional.Func1;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Intrinsics;

/**
 * Returns the given [line].
 */
public final class LineIdentity extends Lambda implements Func1 {
    /**
     * Shared instance; the function holds no state.
     */
    public static final LineIdentity INSTANCE = new LineIdentity();

    public LineIdentity() {
        super(1);
    }

    @Override
    public final Object invoke(Object obj) {
        String line = (String) obj;
        Intrinsics.checkNotNullParameter(line, "line");
        return line;
    }
}
