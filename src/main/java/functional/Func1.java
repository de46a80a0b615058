package functional;

import core.ResultFunction;

public interface Func1<P1, R> extends ResultFunction<R> {
    R invoke(P1 arg1);
}
