package app.datastream;

import com.ralmezo.SMARTBT.R;

/**
 * Delegate that inflates the default data stream item layout.
 */
public final class DefaultItemDelegate implements ItemDelegate<Object> {

	public final int layoutId = R.layout.item_default_stream;

	@Override
	public final int getLayoutId() {
		return layoutId;
	}

	/**
	 * Nothing to set up, because the layout never changes.
	 */
	@Override
	public final void prepare() {
	}

}
