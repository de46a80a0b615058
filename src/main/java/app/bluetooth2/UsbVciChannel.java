/*
 * USB VCI channel on native channel number 3. It is also the UsbComm state listener, so an error
 * of type 1 closes it and notifies closure. connect opens and selects channel 3 with the label
 * "USB" and runs initializeVci. On failure it clears the shared UsbDeviceManager's ready flag and
 * cached device, then throws. detectVci skips initConnect when the manager is already ready.
 */
package app.bluetooth2;

import android.content.Context;
import android.util.Log;

import com.ralmezo.platform.MyExport;
import com.ralmezo.platform.UsbComm;
import app.vci.ErrorListener;

/**
 * USB VCI通讯连接。
 * 通过USB与VCI设备进行数据交互。
 */
public final class UsbVciChannel extends VciChannel implements ErrorListener {
    public UsbVciChannel(Context context) {
        super(context);
        type = 8;
        UsbComm.setStateListener(this);
        label = "USB";
    }

    @Override
    public boolean isAvailable(boolean initializeVci) {
        // Quick check
        if (!isOpen()) {
            return false;
        }
        // Deep check:
        Log.e("---->", "USBLegacyVCIChannel.isAvailable.initializeVCI " + initializeVci);
        // When initializeVci is false this only tries to open and select channel 3, and it reports
        // available whether or not initConnect succeeds.
        if (initializeVci) {
            MyExport.setComm(3);
            return initializeVci();
        } else {
            if (MyExport.initConnect(3, label)) {
                MyExport.setComm(3);
            }
            return true;
        }
    }

    @Override
    public void connect() throws Exception {

        Log.d("USB", ">>>>>>>>开始连接usb");

        if (!MyExport.initConnect(3, label)) {
            Log.d("USB", ">>>>>>>>usb 无法连接");
            throw new Exception("no vci channel found.");
        }
        MyExport.setComm(3);

        Log.d("USB"," >>>>>>>>>>>>USB initializeVCI");

        if (initializeVci()) {
            notifyOpened();
        } else {
            Log.d("USB", ">>>>>>>>usb初始化失败");
            UsbDeviceManager manager = UsbDeviceManager.SingletonHolder.INSTANCE;
            Log.d("UsbDeviceManager", ">>>>>>>>>>>>>setDisConnected");
            manager.ready = false;
            // Clearing the cached device makes the next getUsbDevice call search again.
            manager.usbDevice = null;
            throw new Exception("can not initialize vci device.");
        }
    }

    @Override
    public boolean detectVci() {
        if (UsbDeviceManager.SingletonHolder.INSTANCE.ready) {
            return initVciOnDetect();
        }

        if (MyExport.initConnect(3, label)) {
            MyExport.setComm(3);
            return initVciOnDetect();
        }

        return false;
    }

    @Override
    public void activate() {
        MyExport.setComm(3);
    }

    @Override
    public void onError(int typeError, Exception exception) {
        // Any other error type is ignored, including the code 0 that UsbSerialChannel.open
        // reports.
        if (typeError == 1) {
            markClosed();
            onClose();
            notifyClosed(exception);
        }
    }

    @Override
    public void onClose() {
        markClosed();
        MyExport.closeComm(3);
    }

    public final boolean initVciOnDetect() {
        Log.d("USB", " >>>>>>>>>>>>USB initializeVCI");

        if (!initializeVci()) {
            // Unlike the base detectVci, this failure path does not call onClose, so channel 3
            // stays open.
            markClosed();
            notifyClosed(new Exception("init vci failed when detection."));
            return false;
        } else {
            return true;
        }
    }

}
