/*
 * Socket VCI channel that drives the native communication layer through MyExport on channel number
 * 4. connect opens the link with the label and selects it. isAvailable then runs the inherited
 * initializeVci and, on success, sets the comm speed flag to 1. onClose marks the channel closed,
 * closes channel 4 and sets that flag back to 0.
 */
package app.bluetooth2;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.draronex.diagnostic.common.DeviceCompat;
import com.ralmezo.platform.MyExport;
import app.loader.DiagnosticLoader;

/**
 * Socket VCI通讯连接。
 * 通过Socket与VCI进行数据交互。
 */
public final class SocketVciChannel extends VciChannel {
    public Context context2;

    public SocketVciChannel(Context context) {
        super(context);
        context2 = context;
        // connect passes this empty label to initConnect.
        label = "";
    }

    @Override
    public boolean isAvailable(boolean initializeVci) {
        // Quick check
        if (!isOpen()) {
            return false;
        }
        Log.e("---->", "SocketLegacyVCIChannel.isAvailable.initializeVCI");
        MyExport.setComm(4);
        DiagnosticLoader loader = MyExport.getEnvironment();
        boolean vciInitialized = initializeVci();
        // On a failed initialization the boolean preference keyed by the device serial is written
        // as false; nothing is written when the loader or the serial is missing.
        if(!vciInitialized){
            if(null != loader){
                final String serial = DeviceCompat.getSerialNo(context2);
                if(!TextUtils.isEmpty(serial)){
                    Log.e("---->", "初始化socket失败，重置下载固件状态");
                    SharedPreferences.Editor editor = loader.prefs.edit();
                    editor.putBoolean(serial, false);
                    editor.apply();
                }
            }
        }else{
            Log.d("SOCKET", ">>>>>>>>>>>>>>>>shareSwtichCommSpeed");
            MyExport.shareSwtichCommSpeed(1);
        }

        return vciInitialized;
    }

    @Override
    public void connect() throws Exception {
        if (!MyExport.initConnect(4, label)) {
            throw new Exception("no vci channel found.");
        }
        MyExport.setComm(4);
        Log.e("---->", "SocketLegacyVCIChannel.onOpen");
    }

    @Override
    public void activate() {
        MyExport.setComm(4);
    }

    @Override
    public void onClose() {
        markClosed();
        MyExport.closeComm(4);
        Log.d("SOCKET", ">>>>>>>>>>>>>>>>shareSwtichCommSpeed close");
        MyExport.shareSwtichCommSpeed(0);
    }
}
