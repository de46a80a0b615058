package functional;

import core.ResultFunction;

public interface Func3<P1, P2, P3, R> extends ResultFunction<R> {
    Object call();
}
