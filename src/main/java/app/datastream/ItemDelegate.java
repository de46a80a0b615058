package app.datastream;

/**
 * Rows of one view type share the layout and setup given by a delegate.
 */
public interface ItemDelegate<T> {

	/**
	 * Returns the layout resource used for items of this delegate.
	 */
	int getLayoutId();

	/**
	 * Called each time the adapter picks this delegate for a row, before its layout id is read.
	 */
	void prepare();

}
