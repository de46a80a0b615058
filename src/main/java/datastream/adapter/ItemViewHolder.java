/*
 * Row holder that caches child views by resource id in a SparseArray, so repeated lookups during
 * binds skip the view-tree search. setText and setImageRes go through that cache and return the
 * holder for chaining.
 */
package datastream.adapter;

import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class ItemViewHolder extends RecyclerView.ViewHolder {

    public SparseArray<View> views = new SparseArray<>();
    public View root;

    public ItemViewHolder(View root) {
        super(root);
        this.root = root;
    }

    public final <T extends View> T findView(int resId) {
        T view = (T) this.views.get(resId, null);
        // A missing id is searched again on every call, because the stored null reads as a cache
        // miss.
        if (view == null) {
            view = root.findViewById(resId);
            this.views.put(resId, view);
        }
        return view;
    }

    public final ItemViewHolder setImageRes(int resId, int imageRes) {
        ((ImageView) this.findView(resId)).setImageResource(imageRes);
        return this;
    }

    public final ItemViewHolder setText(int resId, String text) {
        ((TextView) this.findView(resId)).setText(text);
        return this;
    }
}
