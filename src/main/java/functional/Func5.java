package functional;

import core.ResultFunction;

public interface Func5<P1, P2, P3, P4, P5, R> extends ResultFunction<R> {
}
