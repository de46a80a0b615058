/*
 * Runnable that shows the link state in the activity's connectionStatusView and reacts when a link
 * drops. Codes 1, 2 and 3 pick the bluetooth, USB or Wi-Fi icon, mark the activity as connected
 * through isReceiverRegistered and store the code in pendingCount. Any other code shows the
 * not-connected icon and, if a link was marked before, opens a MessageDialog whose OK button
 * resets the stream through ResetClickListener.
 */
package app.datastream3;

import android.view.View;

import com.draronex.appcore.recyclerview.activity.DataStreamActivity;
import com.draronex.diagnostic.common.DeviceCompat;
import com.ralmezo.SMARTBT.R;

public final class ConnectionStateUpdater implements Runnable {
    public ConnectionStateUpdater(DataStreamActivity activity, int connectionType) {
        this.activity = activity;
        this.connectionType = connectionType;
    }

    @Override
    public final void run() {
        // On devices reporting VCI characters the icon is hidden and no connection state or dialog
        // is touched.
        if (DeviceCompat.hasVciCharacters(this.activity)) {
            this.activity.connectionStatusView.setVisibility(View.GONE);
            return;
        }
        this.activity.connectionStatusView.setVisibility(View.VISIBLE);
        if (this.connectionType == 2) {
            this.activity.isReceiverRegistered = true;
            this.activity.connectionStatusView.setImageResource(R.mipmap.ic_usb_connected);
        } else if (this.connectionType == 1) {
            this.activity.connectionStatusView.setImageResource(R.mipmap.ic_bt_connected);
            this.activity.isReceiverRegistered = true;
        } else if (this.connectionType == 3) {
            this.activity.connectionStatusView.setImageResource(R.mipmap.ic_wifi_connected);
            this.activity.isReceiverRegistered = true;
        } else {
            this.activity.connectionStatusView.setImageResource(R.mipmap.ic_no_connected);
            if (this.activity.isReceiverRegistered) {
                DataStreamStateHelper.disconnectDialogShown = true;
                MessageDialog dialog = new MessageDialog();
                String content = this.activity.getResources().getString(activity.pendingCount == 1
                        ? R.string.dialog_text_ble_disconnect
                        : R.string.dialog_text_vci_disconnect);
                dialog.setContent(content);
                dialog.title = this.activity.getResources().getString(R.string.title);
                dialog.listener = ResetClickListener.instance;
                dialog.show(this.activity);
            }
            return;
        }
        this.activity.pendingCount = this.connectionType;
    }

    public final DataStreamActivity activity;

    public final int connectionType;
}
