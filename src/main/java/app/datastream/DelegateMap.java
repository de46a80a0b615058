package app.datastream;

import androidx.collection.SparseArrayCompat;

/**
 * Item delegates keyed by their view type.
 */
public final class DelegateMap<T> {

    /**
     * Keys are view types. The adapter only ever uses the entry with the largest key.
     */
    public SparseArrayCompat<ItemDelegate<T>> delegates = new SparseArrayCompat<>();


}
