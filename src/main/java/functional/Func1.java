/*
 * One-argument function type from P1 to R, marked as a Kotlin Function.
 */
package functional;

import kotlin.Function;

public interface Func1<P1, R> extends Function<R> {
    R invoke(P1 arg1);
}
