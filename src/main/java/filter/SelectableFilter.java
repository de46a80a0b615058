package filter;

/**
 * Declares no members beyond those of kotlin.Function.
 */
public interface SelectableFilter<R> extends  kotlin.Function<R> {
}
