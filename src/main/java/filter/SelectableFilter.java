package filter;

/**
 * Declares no members beyond those of function.ResultFunction.
 */
public interface SelectableFilter<R> extends  function.ResultFunction<R> {
}
