/*
 * Five-parameter function type that declares no method, only the Kotlin Function marker.
 */
package functional;

import kotlin.Function;

public interface Func5<P1, P2, P3, P4, P5, R> extends Function<R> {
}
