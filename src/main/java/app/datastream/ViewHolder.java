/*
 * Wraps one inflated row and stores itself as the row's tag so getView can recover it from a
 * recycled view. Child views are looked up by id once and then served from a cache.
 */
package app.datastream;

import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Caches the child views of an item row; stores itself as the row's tag.
 */
public final class ViewHolder {
    public SparseArray<View> views;
    public View root;

    public ViewHolder(View view) {
        this.root = view;
        this.views = new SparseArray<>();
        this.root.setTag(this);
    }

    /**
     * Unchecked cast: the caller picks T, so asking for the wrong view type fails only where the
     * result is used.
     */
    public final <T extends View> T findView(int viewId) {
        View view = this.views.get(viewId);
        if (view == null) {
            view = this.root.findViewById(viewId);
            this.views.put(viewId, view);
        }
        return (T) view;
    }

    public final ViewHolder setImageResource(int viewId, int resourceId) {
        ((ImageView) findView(viewId)).setImageResource(resourceId);
        return this;
    }

    public final ViewHolder setText(int viewId, String text) {
        ((TextView) findView(viewId)).setText(text);
        return this;
    }
}
