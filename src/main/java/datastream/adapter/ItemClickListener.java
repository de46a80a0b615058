/*
 * Reports a row click to the adapter's StateListener using the holder's current adapter position,
 * so the report stays correct after list changes. Nothing is sent when no listener is set or the
 * holder has NO_POSITION.
 */
package datastream.adapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public final class ItemClickListener implements View.OnClickListener {
  public final GenericAdapter adapter;
  public final ItemViewHolder holder;

  public ItemClickListener(GenericAdapter adapter, ItemViewHolder holder) {
    this.adapter = adapter;
    this.holder = holder;
  }

  @Override
  public final void onClick(View view) {
    GenericAdapter adapter = this.adapter;
    RecyclerView.ViewHolder viewHolder = this.holder;
    if (adapter.listener != null) {
      if (viewHolder.getAdapterPosition() != RecyclerView.NO_POSITION) {
        adapter.listener.onItemSelected(viewHolder.getAdapterPosition());
      }
    }
  }
}
