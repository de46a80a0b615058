package functional;

import core.ResultFunction;

public interface Func2<P1, P2, R> extends ResultFunction<R> {
    R invoke(P1 value1, P2 value2);
}
