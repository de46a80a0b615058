package functional;

import core.ResultFunction;

public interface Func0<R> extends ResultFunction<R> {
    R invoke();
}
