/*
 * Sends control and stop messages to a DummyServiceBase through sendMessage, each encoded as one
 * comma-joined string under a fixed message code; sendCommand and stopRunning only delegate.
 */
package app.pelnezo;

import android.content.Context;
import android.text.TextUtils;

import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;

public final class DavmServiceClient extends DummyServiceClient {

    public DiagnosticPackageInfo packageInfo;

    public DavmServiceClient(Context context, ClientCallback listener, DummyServiceBase service) {
        super(context, listener, service);
    }

    public boolean sendControl(String layoutName, String modeName) {
        if (TextUtils.isEmpty(layoutName))
            return false;

        // A null or empty mode becomes empty text, so ("main", null) sends "main,".
        return sendMessage("draronex.davm.ctrl", layoutName + "," + (TextUtils.isEmpty(modeName) ? "" : modeName));
    }

    public boolean sendCommand(String layoutName, String modeName) {
        return sendControl(layoutName, modeName);
    }

    public boolean stopRunning(boolean checkSync) {
        return stopPackage(checkSync);
    }

    public boolean stopPackage(boolean checkSync) {
        // packageInfo must be assigned first, otherwise nothing is sent; the flag becomes 1 or 0,
        // giving "<applicationId>,1".
        return packageInfo == null
            ? false
            : sendMessage("draronex.davm.stop", packageInfo.getApplicationId() + "," + (checkSync ? 1 : 0));
    }
}
