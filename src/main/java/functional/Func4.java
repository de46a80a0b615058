package functional;

import core.ResultFunction;

public interface Func4<P1, P2, P3, P4, R> extends ResultFunction<R> {
}
