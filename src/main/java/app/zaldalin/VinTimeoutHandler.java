/*
 * Runs on the timer thread's looper. Any delivered message zeroes the owner's retry count, so the
 * next scan result is reported rather than retried, and calls `VinScanner.stopLow()` when a
 * scanner exists.
 */
package app.zaldalin;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.peldatix.vinscan.VinScanner;

public final class VinTimeoutHandler extends Handler {
    public final VinScanChannel owner;

    public VinTimeoutHandler(final VinScanChannel owner, final Looper looper) {
        super(looper);
        this.owner = owner;
    }

    @Override
    public final void handleMessage(final Message msg) {
        Log.d("ZaldaLinVinScaner", "vin scan timeout,vm will stop.");
        owner.retryCount = 0;
        if (owner.scanner != null) {
            VinScanner.stopLow();
        }
    }
}
