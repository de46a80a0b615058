/*
 * Wraps a Bluetooth link to a VCI device and routes every lifecycle call to MyExport channel 0.
 * connect opens that channel toward the MAC address, activate and isAvailable select it again, and
 * onClose closes it. isAvailable runs initializeVci only when isOpen reports true.
 */
package app.bluetooth2;

import android.content.Context;
import android.util.Log;

import com.ralmezo.platform.BluetoothComm;
import com.ralmezo.platform.MyExport;

public final class BluetoothConnection extends VciChannel implements StateListener {
    public BluetoothConnection(Context ctx, String macAddr) {
        super(ctx);
        type = 2;
        BluetoothComm.setStateListener(this);
        BluetoothComm.setContext(ctx);
        // label holds the MAC address that connect passes to initConnect.
        label = macAddr;
    }

    @Override
    public final boolean isAvailable(boolean forImp) {
        if (!isOpen())
            return false;

        MyExport.setComm(0);
        Log.d("Bluetooth", ">>>>>>>>>>>>>The bluetooth initialization starts");
        return initializeVci();
    }

    @Override
    public final void connect() throws Exception {
        if (!MyExport.initConnect(0, label)) {
            throw new Exception("no vci channel found.");
        }
        MyExport.setComm(0);
    }

    @Override
    public final void activate() {
        MyExport.setComm(0);
    }

    @Override
    public final void onClose() {
        MyExport.closeComm(0);
    }
}
