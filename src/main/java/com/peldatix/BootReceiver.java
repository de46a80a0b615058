/*
 * Handles broadcast intents by action. The diagnose and vehicle actions launch the main activity
 * in a new task. The location action writes the LOCATION extra to the file path held by a lazily
 * created shared StoragePathHolder.
 */
package com.peldatix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import app.archive.FileUtils;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals("com.ralmezo.action.DIAGNOSE") || action.equals("com.ralmezo.action.VEHICLE")) {
            Intent launchIntent = new Intent(context, MainActivity.class);
            // FLAG_ACTIVITY_NEW_TASK is needed because a receiver's context is not an activity,
            // and starting an activity from it without this flag throws.
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(launchIntent);
        } else if (action.equals("com.draronex.location.ACTION")) {
            StoragePathHolder holder;
            // lazily created shared instance
            synchronized (StoragePathHolder.class) {
                if (StoragePathHolder.instance == null) {
                    StoragePathHolder.instance = new StoragePathHolder(context);
                }
                holder = StoragePathHolder.instance;
            }
            String location = intent.getStringExtra("LOCATION");
            // A null or empty LOCATION extra writes nothing, so the file keeps its earlier
            // contents.
            if (!TextUtils.isEmpty(location)) {
                FileUtils.writeString(holder.storagePath, location, false, "UTF-8");
            }
        }
    }

}
