/*
 * Pairs a TryoutDao built from a context with a channel number.
 */
package renmevo;

import android.content.Context;

import app.storage.TryoutDao;

public final class DriverHolder {
    public TryoutDao connection;
    public int channel;

    public DriverHolder(Context context, int i) {
        this.connection = new TryoutDao(context);
        this.channel = i;
    }
}
