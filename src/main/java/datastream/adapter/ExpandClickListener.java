/*
 * Toggles which row of the data-stream adapter is expanded, taking the row position from the
 * clicked button's tag. Collapsing the expanded row stops its chart view, returns its controller
 * to line mode and clears all chart controllers. Expanding only records the new position. Either
 * way the callback is told and the whole list is redrawn, since the previously expanded row must
 * collapse too.
 */
package datastream.adapter;

import android.view.View;

import com.draronex.appcore.recyclerview.CombineLineView;
import com.draronex.diagnostic.common.DisplayUtils;
import com.ralmezo.SMARTBT.R;
import dashboard.ChartPanelController;

import java.util.Objects;

public final class ExpandClickListener implements View.OnClickListener {
  public final DataStreamAdapter adapter;
  public final ItemViewHolder holder;

  public ExpandClickListener(DataStreamAdapter adapter, ItemViewHolder holder) {
    this.adapter = adapter;
    this.holder = holder;
  }

  @Override
  public final void onClick(View view) {
    DataStreamAdapter adapter = this.adapter;
    ItemViewHolder holder = this.holder;
    Objects.requireNonNull(adapter);
    if (view.getTag() != null) {
      int positionF = (Integer) view.getTag();
      // A non-numeric row can still be collapsed when it is the expanded one, but it can never be
      // expanded.
      if (!DisplayUtils.isNumeric(adapter.streamItems.get(positionF).value) &&
          adapter.expandedPosition != positionF) {
        return;
      }
      if (adapter.expandedPosition == positionF) {
        adapter.expandedPosition = -1;
        ((CombineLineView) holder.findView(R.id.line_chart)).stop();
        ChartPanelController chart = (ChartPanelController) adapter.chartMap.get(positionF);
        if (chart != null) {
          chart.switchToLine();
        }
        adapter.clearCharts();
      } else {
        adapter.expandedPosition = positionF;
      }
      if (adapter.callback != null) {
        adapter.callback.onExpandToggled();
      }
      adapter.notifyDataSetChanged();
    }
  }
}
