/*
 * Three-parameter function type whose only method, call(), takes no arguments and returns Object.
 */
package functional;

import kotlin.Function;

public interface Func3<P1, P2, P3, R> extends Function<R> {
    Object call();
}
