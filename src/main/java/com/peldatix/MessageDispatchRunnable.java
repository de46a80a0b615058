/*
 * Runs one of three deferred jobs chosen by mode: 0 starts a plugin download with a JSON array, 1
 * applies camera parameters through a callback, and any other value delivers a serializable
 * payload to a data-stream activity. In that last case a message payload may pop up a dialog, and
 * a channel payload refreshes the connection state on the UI thread.
 */
package com.peldatix;

import com.journeyapps.barcodescanner.camera.CameraInstance;
import com.journeyapps.barcodescanner.camera.CameraParametersCallback;
import com.draronex.appcore.diagnosis.message.MsgMessage;
import com.draronex.appcore.recyclerview.activity.DataStreamActivity;

import app.datastream3.ChannelInfo;
import app.datastream3.ConnectionStateUpdater;
import app.datastream3.MessageDialog;
import app.datastream3.StopClickListener;

import java.io.Serializable;

import org.json.JSONArray;

public final class MessageDispatchRunnable implements Runnable {

    public final int mode;
    public final Object target;
    public final Object payload;

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                DiagnosticApplicationPlugin.runDownload((DiagnosticApplicationPlugin) this.target, (JSONArray) this.payload);
                return;
            case 1:
                ((CameraInstance) this.target).changeCameraParameters((CameraParametersCallback) this.payload);
                return;
            default:
                final DataStreamActivity activity = (DataStreamActivity) target;
                Serializable payload = (Serializable) this.payload;
                if (payload instanceof MsgMessage) {
                    MsgMessage message = (MsgMessage) payload;
                    // Only flag 0 shows a dialog, whose listener is a StopClickListener bound to
                    // the activity; messages with any other flag are dropped.
                    if (message.flag == 0) {
                        MessageDialog messageDialog = new MessageDialog();
                        messageDialog.setContent(message.text);
                        messageDialog.title = message.title;
                        messageDialog.listener = new StopClickListener(activity);
                        messageDialog.show(activity);
                        return;
                    }
                    return;
                }
                // Payloads of any other type are ignored.
                if (payload instanceof ChannelInfo) {
                    ChannelInfo channelInfo = (ChannelInfo) payload;
                    // runOnUiThread runs the updater at once when already on the UI thread, and
                    // otherwise posts it.
                    activity.runOnUiThread(new ConnectionStateUpdater(activity, channelInfo.channelType));
                }
        }
    }

    public MessageDispatchRunnable(Object target, Object payload, int mode) {
        this.mode = mode;
        this.target = target;
        this.payload = payload;
    }
}
