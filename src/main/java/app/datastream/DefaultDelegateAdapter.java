package app.datastream;

import android.content.Context;

import java.util.List;

/**
 * Adapter that registers the default item delegate under the next free view type.
 */
public abstract class DefaultDelegateAdapter<T> extends MultiTypeAdapter<T> {

	public DefaultDelegateAdapter(Context context, List<T> items) {
		super(context, items);
		DefaultItemDelegate defaultItemDelegate = new DefaultItemDelegate();
		DelegateMap delegateMap = this.delegateMap;
		// The current size is the next free key while keys run 0..n-1. On an empty map the default
		// delegate gets view type 0.
		int viewType = delegateMap.delegates.size();
		delegateMap.delegates.put(viewType, defaultItemDelegate);
	}

}
