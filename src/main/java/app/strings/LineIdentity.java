package app.strings;

import functional.Func1;
import runtime.FunctionBase;
import runtime.Logger2;

/**
 * Returns the given [line].
 */
public final class LineIdentity extends FunctionBase implements Func1 {
    /**
     * Holds no state, so this one shared instance serves every call.
     */
    public static final LineIdentity INSTANCE = new LineIdentity();

    public LineIdentity() {
        super(1);
    }

    @Override
    public final Object invoke(Object obj) {
        String str = (String) obj;
        Logger2.checkParameter(str, "line");
        return str;
    }
}
