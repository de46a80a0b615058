/*
 * Handles a row's expand button, toggling which single row of the DataStreamAdapter shows its
 * chart. A row can be expanded only when its value is numeric, but the expanded row can always be
 * collapsed; collapsing stops the chart, returns its controller to line mode and drops all
 * controllers through resetCharts. Either way the callback is told and the whole list is rebound,
 * because both the old and the new expanded row must redraw.
 */
package app.datastream;

import android.view.View;

import com.draronex.appcore.diagnosis.message.CDSMessage.CDSItem;
import com.draronex.appcore.recyclerview.CombineLineView;
import com.draronex.diagnostic.common.DisplayUtils;
import com.ralmezo.SMARTBT.R;
import dashboard.ChartPanelController;

public final class ExpandClickListener implements View.OnClickListener {
    public final DataStreamAdapter adapter;
    public final ViewHolder holder;

    public ExpandClickListener(DataStreamAdapter adapter, ViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public final void onClick(View v) {
        DataStreamAdapter dataStreamAdapter = this.adapter;
        ViewHolder viewHolder = this.holder;
        if (v.getTag() != null) {
            // The tag is the row position set in convert.
            int index = ((Integer) v.getTag()).intValue();
            if (DisplayUtils.isNumeric(((CDSItem) dataStreamAdapter.items2.get(index)).value) || dataStreamAdapter.expandedPosition == index) {
                if (dataStreamAdapter.expandedPosition == index) {
                    dataStreamAdapter.expandedPosition = -1;
                    ((CombineLineView) viewHolder.findView(R.id.line_chart)).stop();
                    ChartPanelController existController = (ChartPanelController) dataStreamAdapter.chartStates.get(Integer.valueOf(index));
                    if (existController != null) {
                        existController.switchToLine();
                    }
                    dataStreamAdapter.resetCharts();
                } else {
                    dataStreamAdapter.expandedPosition = index;
                }
                if (dataStreamAdapter.listener != null) {
                    dataStreamAdapter.listener.onExpandToggled();
                }
                dataStreamAdapter.notifyDataSetChanged();
            }
        }
    }
}
