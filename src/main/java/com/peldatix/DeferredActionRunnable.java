/*
 * Defers one of two actions chosen by mode: 0 opens the media system through the plugin with a
 * callback context, and any other value sets a data-stream activity's title.
 */
package com.peldatix;

import com.draronex.appcore.recyclerview.activity.DataStreamActivity;

import org.apache.cordova.CallbackContext;

public final class DeferredActionRunnable implements Runnable {

    public final int mode;
    public final Object target;
    public final Object argument;

    public DeferredActionRunnable(Object first, Object second, int mode) {
        this.mode = mode;
        this.target = first;
        this.argument = second;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                DiagnosticApplicationPlugin.runOpenMediaSystem(
                        (DiagnosticApplicationPlugin) target,
                        (CallbackContext) argument);
                break;
            // Every non-zero mode lands here, so target must be a DataStreamActivity and argument
            // a String; because it touches a view, this must run on the UI thread.
            default:
                DataStreamActivity dataStreamActivity = (DataStreamActivity) target;
                String commandText = (String) argument;

                dataStreamActivity.titleTextView.setText(commandText);
        }
    }
}
