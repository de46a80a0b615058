/*
 * Transport that reaches the USB VCI through the shared UsbDeviceManager singleton, so every
 * instance sees the same device, ready flag and error listener. open builds a UsbVciDevice wrapper
 * if needed and starts it. It opens the port once per wrapper, either over USB or through the
 * /dev/ttyACM0 serial node at 921600 baud, then configures the USB driver, sets manager.ready and
 * reports code 0 to the error listener. readBlock and write reach the device only while that flag
 * is set, and close stops the device and clears it.
 */
package app.bluetooth2;

import android.hardware.usb.UsbDevice;
import android.util.Log;

import com.draronex.appcore.thirdservice.ObjectHolder;
import com.draronex.diagnostic.rpc.serialport.SerialPort;
import app.datastream4.UsbCommCallback;
import usb.serial.UsbSerialPort;
import app.vci.ErrorListener;
import app.vci.Transport;

import java.io.File;
import java.util.Arrays;

/**
 * 实现USB转串口设备的数据处理。
 */
public final class UsbSerialChannel extends Transport {


    @Override
    public boolean open(String s) {
        UsbDeviceManager manager = UsbDeviceManager.SingletonHolder.INSTANCE;
        Log.d("UsbDeviceManager", "开始连接USB设备..." + (manager.device == null));
        if (manager.device == null) {
            if (manager.usbDevice == null) {
                // getUsbDevice stores what it finds in manager.usbDevice, which is read back next.
                manager.getUsbDevice();
            }
            UsbDevice usbDevice = manager.usbDevice;
            if (usbDevice != null) {
                manager.device = new UsbVciDevice(manager.usbMonitor, usbDevice);
            }
        }

        Log.d("UsbDeviceManager", "重新获取一次USB挂载设备驱动..." + (manager.device == null));

        //打开设备
        boolean isReady = false;
        // With no wrapper, or when startAndReport fails, open returns false without touching ready
        // or the error listener.
        if (manager.device != null && manager.device.startAndReport()) {
            UsbVciDevice device = manager.device;
            boolean connected;
            // The port is opened once per wrapper and later calls reuse the stored outcome, so a
            // failed open is not retried until a new UsbVciDevice is created.
            if (device.connectTried) {
                connected = device.connectResult;
            } else {
                device.connectTried = true;
                UsbSerialPort port = device.serialDriver;
                UsbDevice attached = port.device;
                boolean opened;
                // 指定的USB设备直接打开，否则若存在串口节点则先尝试串口
                if (attached != null && attached.getProductId() == 22336 && attached.getVendorId() == 1155
                        && attached.getDeviceSubclass() == 0) {
                    opened = port.openUsb();
                    port.opened = opened;
                } else {
                    // Otherwise the tty node is preferred when present; if building the SerialPort
                    // throws, the USB path is tried instead.
                    if (new File("/dev/ttyACM0").exists()) {
                        ObjectHolder holder = port.serialPortHolder;
                        boolean ttyOpened;
                        try {
                            holder.value = new SerialPort(new File("/dev/ttyACM0"), 921600, 0);
                            ttyOpened = true;
                        } catch (Exception e) {
                            Log.e("VciSerialPort", "open tty error :" + e.getMessage());
                            e.printStackTrace();
                            ttyOpened = false;
                        }
                        if (ttyOpened) {
                            port.useSerialPort = true;
                            port.opened = true;
                            Log.d("UsbSerialDeviceEx", ">>>>>>>>>>>>>>>>>The current serial communication channel!!!");
                        } else {
                            port.opened = port.openUsb();
                        }
                    } else {
                        port.opened = port.openUsb();
                    }
                    opened = port.opened;
                }
                // ready, portOpen and connectResult all hold the same outcome.
                device.ready = opened;
                device.portOpen.set(opened);
                connected = device.connectResult = device.ready;
            }

            //初始化设置
            if (connected) {
                UsbSerialPort port = manager.device.serialDriver;
                // Data bits, parity and flow control are set only for the USB driver and skipped
                // on the tty path.
                if (!port.useSerialPort) {
                    port.driver.setDataBitsEight();
                    port.driver.resetParity();
                    port.driver.setFlowControlMode(1);
                }
                manager.ready = true;
                Log.e("UsbDeviceManager", "USB初始化成功。。。");
            } else {
                Log.e("UsbDeviceManager", "USB初始化失败。。。");
                manager.ready = false;
            }
            ErrorListener errorListener = manager.errorListener;
            if (errorListener != null) {
                // Code 0 is sent after both success and failure, unlike the code 1 the detach path
                // sends.
                errorListener.onError(0, null);
            }
            isReady = manager.ready;
        }
        return isReady;
    }

    @Override
    public void close() {
        UsbDeviceManager.SingletonHolder.INSTANCE.stop();
    }

    @Override
    public boolean isConnected() {
        return UsbDeviceManager.SingletonHolder.INSTANCE.ready;
    }

    @Override
    public int readBlock(byte[] buffer, int offset, int timeout) {
        UsbDeviceManager manager = UsbDeviceManager.SingletonHolder.INSTANCE;
        if (manager.ready) {
            UsbVciDevice device = manager.device;
            if (device != null && device.ready) {
                return device.serialDriver.read(buffer, offset, timeout);
            }
        }
        // -1 means there is no ready device; otherwise the driver's read result is returned
        // unchanged.
        return -1;
    }

    @Override
    public boolean write(byte[] data) {
        // 超过16K字节时分包写入。
        int frameSize = 16 * 1024;
        if (data == null) {
            return false;
        } else if (data.length > frameSize) {
            // Rounds up to whole 16384-byte chunks. Example: 40000 bytes gives 2 full chunks plus
            // a remainder of 7232, so 3 chunks: 0 to 16384, 16384 to 32768 and 32768 to 40000.
            int packs = data.length / frameSize;
            if (data.length % frameSize != 0) {
                packs++;
            }
            boolean isSucces = false;
            for (int i = 0; i < packs; i++) {
                int from, to;
                if (i == (packs - 1)) {
                    from = i * frameSize;
                    to = data.length;
                } else {
                    from = i * frameSize;
                    to = (i + 1) * frameSize;
                }
                byte[] dest = Arrays.copyOfRange(data, from, to);
                isSucces = UsbDeviceManager.SingletonHolder.INSTANCE.write(dest);
                // Stops at the first failed chunk, and earlier chunks have already been sent by
                // then.
                if(!isSucces) return false;
            }
            return isSucces;
        } else {
            return UsbDeviceManager.SingletonHolder.INSTANCE.write(data);
        }
    }

    @Override
    public int read(byte[] buffer) {
        return readBlock(buffer, 32, 3000);
    }

    public void useDefaultListener(){
        // Replaces any listener already set on the shared manager with the alternate
        // UsbCommCallback instance.
        UsbDeviceManager.SingletonHolder.INSTANCE.errorListener = UsbCommCallback.ALT_INSTANCE;
    }
}
