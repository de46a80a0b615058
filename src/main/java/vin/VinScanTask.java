/*
 * The constructor registers the listener, context and culture on the static VinScanner, so it must
 * run before start launches the scan.
 */
package vin;

import android.content.Context;
import android.text.TextUtils;

import com.peldatix.vinscan.VinScanner;

public final class VinScanTask {

    public VinScanTask(Context context, String selectedCulture, VinListener vinListener) {

        VinScanner.setNotify(vinListener);
        VinScanner.setContent(context, selectedCulture);
    }

    public final void start() {

        VinScanner.start(TextUtils.isEmpty("") ? "libvin.so" : "");
    }
}
