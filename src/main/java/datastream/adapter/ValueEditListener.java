/*
 * Takes the min and max confirmed in the range dialog for one row and stores them on that row's
 * statistics entry, keyed by hex id, then notifies the callback. Both strings must parse as
 * floats, otherwise nothing changes.
 */
package datastream.adapter;

import app.datastream3.MinMaxInputDialog;
import com.draronex.appcore.diagnosis.message.CDSMessage.CDSItem;
import decimal.Reading;

public final class ValueEditListener implements MinMaxInputDialog.Listener {
    public final DataStreamAdapter adapter;
    public final int position;

    public ValueEditListener(DataStreamAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public final void onValuesConfirmed(String min, String max) {
        DataStreamAdapter adapter = this.adapter;
        int position = this.position;
        CDSItem item = adapter.streamItems.get(position);
        String hexid = item.hexid;
        Reading reading = (Reading) adapter.valueMap.get(hexid);

        // Input that is not numeric is ignored
        try {
            Float.parseFloat(max);
            Float.parseFloat(min);
        } catch (Exception ignored) {
            return;
        }
        // unit holds the lower bound and name the upper. Setting negative activates the range,
        // which bind uses for red coloring, the warning icon and the chart range line.
        reading.unit = min;
        reading.name = max;
        reading.negative = true;
        adapter.valueMap.put(hexid, reading);
        if (adapter.callback != null) {
            adapter.callback.onValueEdited();
        }
    }
}
