/*
 * Receives the min and max typed into the limit dialog for one row and stores them in that item's
 * Reading in limitsByHex, min in unit and max in name, marking the limits active through negative.
 * Both strings must parse as floats: min "10" with max "abc" makes parseFloat throw and the input
 * is dropped without a message.
 */
package app.datastream;

import com.draronex.appcore.diagnosis.message.CDSMessage.CDSItem;
import decimal.Reading;
import app.datastream3.MinMaxInputDialog;

public final class LimitInputListener implements MinMaxInputDialog.Listener {
    public final DataStreamAdapter adapter;
    public final int position;

    public LimitInputListener(DataStreamAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public final void onValuesConfirmed(String min, String max) {
        String hexID = ((CDSItem) this.adapter.items2.get(this.position)).hexid;
        Reading ref = (Reading) this.adapter.limitsByHex.get(hexID);
        try {
            Float.parseFloat(max);
            Float.parseFloat(min);
        } catch (Exception e) {
            return;
        }
        ref.unit = min;
        ref.name = max;
        ref.negative = true;
        this.adapter.limitsByHex.put(hexID, ref);
        if (this.adapter.listener != null) {
            this.adapter.listener.onValueEdited();
        }
    }
}
