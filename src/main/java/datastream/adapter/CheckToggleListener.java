/*
 * Click handler for a row's zoom icon. It works only while the adapter is not locked. It takes the
 * plotted points from the row's chart controller, or an empty list when that position has no
 * controller. It then redraws the row, asks the host fragment to open a zoom dialog with a copy of
 * the row's item, and reports the current expanded position through the callback.
 */
package datastream.adapter;

import android.view.View;

import app.datastream2.BaseDataStreamFragment;
import app.datastream2.DataPoint;
import com.draronex.appcore.diagnosis.message.CDSMessage.CDSItem;
import dashboard.ChartPanelController;

import java.util.ArrayList;

public final class CheckToggleListener implements View.OnClickListener {
    public final DataStreamAdapter adapter;
    public final int position;

    public CheckToggleListener(DataStreamAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public final void onClick(View view) {
        DataStreamAdapter adapter = this.adapter;
        int position = this.position;
        if (!adapter.locked) {
            ArrayList<DataPoint> dataPoints = new ArrayList<>();
            if (adapter.chartMap != null && adapter.chartMap.containsKey(position)) {
                ChartPanelController chart = (ChartPanelController) adapter.chartMap.get(position);
                dataPoints = chart.lineConfig.points;
            }
            CDSItem item = adapter.streamItems.get(position);
            adapter.notifyItemChanged(position);
            if (adapter.callback != null) {
                ((BaseDataStreamFragment) adapter.callback).showZoomDialog(dataPoints, item.copy(), position, adapter.locked);
                adapter.callback.onExpandedIndexChanged(adapter.expandedPosition);
            }
        }
    }
}
