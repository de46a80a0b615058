/*
 * Process-wide holder for the USB VCI device. It handles attach and detach events from a
 * UsbDeviceProvider, keeps the current UsbDevice and a UsbVciDevice wrapper, and forwards each
 * event to the registered listeners after updating its own state. The ready flag gates write;
 * UsbSerialChannel.open sets it, and stop clears it. Attach and detach change state under the
 * UsbDeviceManager class lock and notify listeners outside it.
 */
package app.bluetooth2;

import android.hardware.usb.UsbDevice;
import android.util.Log;

import usb.UsbDeviceProvider;
import app.vci.ErrorListener;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 对USB资源管理封装的服务。
 */
public final class UsbDeviceManager implements UsbDeviceProvider.UsbDeviceListener {
    /** The same instance under the name most callers use. */
    public static final class Holder {
        /**
         * The object is created when SingletonHolder is first initialized, on first access through
         * either holder.
         */
        public static final UsbDeviceManager INSTANCE = SingletonHolder.INSTANCE;
    }

    public static final class SingletonHolder {
        public static final UsbDeviceManager INSTANCE = new UsbDeviceManager();
    }

    /**
     * Must be assigned before getUsbDevice runs with no cached device, because that path calls
     * findDevice on it.
     */
    public UsbDeviceProvider usbMonitor;
    /** 可停止USB处理的线程。 */
    public UsbVciDevice device;
    /** 是否开启USB处理。 */
    public boolean ready;
    /** 准备已有的监控listener。 */
    public CopyOnWriteArrayList<UsbDeviceProvider.UsbDeviceListener> listeners;
    public UsbDevice usbDevice;
    public ErrorListener errorListener;

    public UsbDeviceManager() {
        Log.e("UsbDeviceManager", ">>>>>>>>>>>>Init UsbDeviceManager....");
        listeners = new CopyOnWriteArrayList<>();
    }

    public final void stop() {
        if (device != null) {
            Log.d("UsbDeviceManager", ">>>>>>>>>kc501Device 停止服务.....");
            device.stop();
            device = null;
        }
        ready = false;
    }

    @Override
    public void onDeviceAttached(UsbDeviceProvider monitor, UsbDevice device) {
        synchronized (UsbDeviceManager.class) {
            Log.d("UsbDeviceManager", ">>>>>>>>>>>>>>>>>发现USB设备。。。。");
            this.usbDevice = device;
            // The wrapper is built from usbMonitor, not from the monitor passed with the event.
            this.device = new UsbVciDevice(usbMonitor, device);
        }

        for (UsbDeviceProvider.UsbDeviceListener listener : listeners) {
            if (listener != null) {
                listener.onDeviceAttached(monitor, device);
            }
        }
    }

    @Override
    public void onDeviceDetached(UsbDeviceProvider monitor, UsbDevice device) {
        Log.d("UsbDeviceManager", ">>>>>>>>>>>>>>>>>USB设备关闭。。。");
        synchronized (UsbDeviceManager.class) {
            // stop clears the wrapper and ready. errorListener then gets code 1, which
            // UsbVciChannel.onError treats as the link closing.
            stop();
            usbDevice = null;
            if(errorListener != null){
                errorListener.onError(1, null);
            }
        }

        for (UsbDeviceProvider.UsbDeviceListener listener : listeners) {
            if (listener != null) {
                listener.onDeviceDetached(monitor, device);
            }
        }
    }

    /** Lets the device go when the app stops (see stop). */
    public final void detach() {
        stop();
        usbDevice = null;
    }

    /**
     * 获取当前app可以绑定的device。
     */
    public final UsbDevice getUsbDevice() {
        // The first device found is cached and returned until detach or a detach event clears it;
        // the result may still be null.
        if(usbDevice == null){
            // get device via our default monitor
            usbDevice = usbMonitor.findDevice();
        }

        return usbDevice;
    }

    /** Opens the attached device for shared use (see UsbSerialChannel.open), so write() may send. */
    public final boolean shareDevice() {
        return new UsbSerialChannel().open("USB");
    }

    public final boolean write(byte[] data) {
        UsbVciDevice current = this.device;
        // Writes are refused until open has marked the manager ready and a wrapper exists; each
        // send waits up to 3000 ms.
        if (this.ready == false || current == null) {
            return false;
        }

        if (current.send(data, 3000)) {
            return true;
        } else {
            Log.e("UsbDeviceManager", "................写入失败:\n" + (new Throwable()).toString());

            return false;
        }
    }

    public final boolean hasUsbInterface() {
        // Zero interfaces is logged as unusable. The result is true only for a cached device with
        // at least one interface.
        if(usbDevice != null && usbDevice.getInterfaceCount() == 0){
            Log.e("UsbDeviceManager", ">>>>>>>>>>>>当前设备getInterfaceCount为0 无法进行通讯,请拔插usb....");
        }
        return usbDevice != null && usbDevice.getInterfaceCount() > 0;
    }
}
