/*
 * Turns screen-on broadcasts into onProgress(0) and screen-off broadcasts into onProgress(1). Any
 * other action is ignored, and so is every broadcast while no listener is set.
 */
package com.draronex.appcore.device.attribute;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.callback.ProgressCallback;

public class ScreenReceiver extends BroadcastReceiver {
    public ProgressCallback listener;

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (listener != null) {
            if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                listener.onProgress(0);
            } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                listener.onProgress(1);
            }
        }
    }
}
