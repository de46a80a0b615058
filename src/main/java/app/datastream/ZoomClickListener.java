/*
 * Opens the zoom dialog for one row's chart when the adapter is not editing. It passes the chart's
 * data points, or an empty list when the row has no controller, along with a copy of the item; the
 * listener must be a BaseDataStreamFragment or the cast throws.
 */
package app.datastream;

import android.view.View;

import com.draronex.appcore.diagnosis.message.CDSMessage.CDSItem;
import dashboard.ChartPanelController;
import app.datastream2.BaseDataStreamFragment;
import app.datastream2.DataPoint;

import java.util.ArrayList;

public final class ZoomClickListener implements View.OnClickListener {
    public final DataStreamAdapter adapter;
    public final int position;

    @Override
    public final void onClick(View view) {
        if (!this.adapter.editing) {
            ArrayList<DataPoint> copiedDataPoints = new ArrayList<>();
            if (!(this.adapter.chartStates == null || !this.adapter.chartStates.containsKey(Integer.valueOf(position)))) {
                copiedDataPoints = ((ChartPanelController) this.adapter.chartStates.get(Integer.valueOf(position))).lineConfig.points;
            }
            CDSItem item = (CDSItem) this.adapter.items2.get(position);
            // Rebinding runs convert, which can reset adapter.editing from the listener before it
            // is read below as isUserChart.
            adapter.refreshItem(this.adapter.listView, position);
            if (this.adapter.listener != null) {
                boolean isUserChart = this.adapter.editing;
                ((BaseDataStreamFragment) this.adapter.listener).showZoomDialog(copiedDataPoints, item.copy(), position, isUserChart);
                this.adapter.listener.onExpandedIndexChanged(this.adapter.expandedPosition);
            }
        }
    }

    public ZoomClickListener(DataStreamAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }
}
