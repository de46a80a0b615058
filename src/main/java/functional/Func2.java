/*
 * Two-argument function type from P1 and P2 to R, marked as a Kotlin Function.
 */
package functional;

import kotlin.Function;

public interface Func2<P1, P2, R> extends Function<R> {
    R invoke(P1 value1, P2 value2);
}
