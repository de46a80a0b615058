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

        return invokeRemote("draronex.davm.ctrl", layoutName + "," + (TextUtils.isEmpty(modeName) ? "" : modeName));
    }

    public boolean stopPackage(boolean checkSync) {
        return packageInfo == null
            ? false
            : invokeRemote("draronex.davm.stop", packageInfo.getApplicationId() + "," + (checkSync ? 1 : 0));
    }
}
