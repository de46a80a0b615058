/*
 * Four-parameter function type that declares no method, only the Kotlin Function marker.
 */
package functional;

import kotlin.Function;

public interface Func4<P1, P2, P3, P4, R> extends Function<R> {
}
