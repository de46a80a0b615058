/*
 * Base RecyclerView adapter over a list of items. Holders are inflated from the layout named by
 * the view binder, and each bind passes item, holder and position to that binder. It then attaches
 * a listener that reports row clicks to the StateListener. The data-stream adapter registers
 * itself as both binders.
 */
package datastream.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.datastream2.StateListener;

import java.util.List;

public class GenericAdapter<T> extends RecyclerView.Adapter {

  public List<T> items;
  public StateListener listener;
  public ViewBinder<T> viewBinder;
  public ItemBinder<T> itemBinder;

  public interface ItemBinder<T> extends ViewBinder<T> {
  }
  public interface ViewBinder<T> {
    int getLayoutId();
    void bind(Object item, ItemViewHolder holder, int position);
  }

  public GenericAdapter(List<T> items) {
    this.items = items;
  }

  public GenericAdapter(List<T> items, ViewBinder<T> viewBinder) {
    this.items = items;
    this.viewBinder = viewBinder;
  }

  public ItemViewHolder inflateHolder(ViewGroup parent, int viewType) {
    int layout = viewBinder.getLayoutId();
    View itemView = View.inflate(parent.getContext(), layout, null);
    return new ItemViewHolder(itemView);
  }

  @Override
  public final int getItemCount() {
    List<T> list = this.items;
    // A null list counts as empty.
    return list == null ? 0 : list.size();
  }

  @Override
  public final long getItemId(int position) {
    // Item ids are the positions, so they change when items move.
    return position;
  }

  @Override
  public final int getItemViewType(int position) {
    // With an item binder set, the type is 1 in line-chart mode and 0 otherwise, which keeps
    // holders of the two layouts apart after a mode change. Without one, every position gets its
    // own type.
    ItemBinder binder = itemBinder;
    return binder != null ? ((DataStreamAdapter) binder).showLineChart ?
        1 : 0 : position;
  }

  @Override
  public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    ItemViewHolder h = (ItemViewHolder) holder;
    T item = items.get(position);
    getItemViewType(position);
    viewBinder.bind(item, h, position);
    // A new listener is attached on each bind; it reads the holder's live position at click time.
    h.itemView.setOnClickListener(new ItemClickListener(this, h));
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return inflateHolder(parent, viewType);
  }
}
