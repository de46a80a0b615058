/*
 * Zero-argument function type returning R, marked as a Kotlin Function.
 */
package functional;

import kotlin.Function;

public interface Func0<R> extends Function<R> {
    R invoke();
}
