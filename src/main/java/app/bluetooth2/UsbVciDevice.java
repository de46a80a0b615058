/*
 * Drives one USB VCI on a WorkerMachine worker. onStartChecked opens the USB connection and wraps
 * it in a UsbSerialPort before the base start runs. send pushes bytes either through a native
 * SerialPort or by bulk transfer on the driver's out endpoint. onStopChecked tears down the port,
 * driver, connection and RPC channel and clears the flags. A static UsbDeviceProvider, built once,
 * is given a fixed set of vendor and product ID pairs.
 */
package app.bluetooth2;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.os.Message;
import android.util.Log;

import com.draronex.appcore.thirdservice.ObjectHolder;
import com.draronex.diagnostic.common.WorkerMachine;
import com.draronex.diagnostic.rpc.serialport.SerialPort;

import usb.UsbDeviceProvider;
import usb.serial.UsbSerialDriver;
import usb.serial.UsbSerialPort;
import app.usb.VciUsbFilter;

import java.util.concurrent.atomic.AtomicBoolean;

public final class UsbVciDevice extends WorkerMachine {
    public UsbSerialPort serialDriver;
    public Kc501Device rpcChannel = null;
    public UsbDeviceProvider usbManager;
    public AtomicBoolean portOpen;
    /**
     * 是否已打开设备
     */
    public boolean opened;
    public boolean ready;
    /**
     * Set by the first open of this device through UsbSerialChannel, with its outcome; later
     * opens reuse it.
     */
    public boolean connectTried;
    public boolean connectResult;
    public boolean busy;
    public UsbDevice device;
    /**
     * Static, so every device shares one provider.
     */
    public static UsbDeviceProvider sharedManager;

    public UsbVciDevice(UsbDeviceProvider usbManager, UsbDevice device) {
        super("KC501DeviceEx");
        this.usbManager = usbManager;
        this.device = device;
        this.portOpen = new AtomicBoolean(false);
    }

    public static UsbDeviceProvider getSharedManager(Context context) {
        // Created lazily on the first call without locking; later calls return the same provider
        // whatever context they pass.
        if (sharedManager == null) {
            sharedManager = new UsbDeviceProvider(context);

            sharedManager.addAllowedDevice(0x1A86, 0x7523);
            sharedManager.addAllowedDevice(0x1A86, 0x5523);
            sharedManager.addAllowedDevice(0x0483, 0x5740);
        }
        return sharedManager;
    }

    /**
     * 获取设备类型
     */
    public final int getDeviceType() {
        // No device and unknown vendors both give 4; vendor 0x1A86, for example, gives 2.
        if (device == null) {
            return 4;
        } else {
            int type = 4;
            switch (device.getVendorId()) {
                case 0x0483: {
                    type = 3;
                    break;
                }
                case 0x1A86: {
                    type = 2;
                    break;
                }
                case 0x28E9: {
                    type = 1;
                    break;
                }
            }
            return type;
        }
    }

    public final boolean isSupported() {
        if (device == null) {
            return false;
        }
        return VciUsbFilter.matchesFirstVciId(device) || VciUsbFilter.matchesSecondVciId(device);
    }

    @Override
    public final void onStartChecked() throws Exception {
        // The exception is thrown before super.onStartChecked, so the base start never runs
        // without a serial port.
        UsbDeviceConnection usbConn = usbManager.usbManager.openDevice(device);
        if (usbConn == null) {
            throw new Exception("openDevice failed at KC501DeviceEx.onStart");
        }

        serialDriver = new UsbSerialPort(device, usbConn);

        // The base start runs last, once serialDriver exists.
        super.onStartChecked();
    }

    @Override
    public final void onStopChecked() {
        // The base stop runs first, before the port and driver are torn down.
        super.onStopChecked();

        Log.d("KC501DeviceEx", ">>>>>>>>>停止相关服务...");
        //关闭串口连接
        if (serialDriver != null) {
            Log.d("KC501DeviceEx", ">>>>>>>>>>>>>>>>>>>serial.syncClose");

            // Cleared before teardown so send stops taking the transfer path.
            serialDriver.opened = false;
            Log.d("UsbSerialDeviceEx", ">>>>>>>>>>>>>>>>>>>syncClose");
            UsbSerialDriver driver = serialDriver.driver;
            if (driver != null) {
                if (driver.connection != null) {
                    // The CDC command goes out while the connection is still open. The interface
                    // is released before the connection closes, and the driver fields are cleared
                    // so the driver reads as uninitialised.
                    driver.sendCdcCommand(34, null);
                    driver.connection.releaseInterface(driver.dataInterface);
                    driver.connection.close();
                    driver.connection = null;
                    driver.dataInterface = null;
                    driver.initialized = false;
                }
                serialDriver.driver = null;
            }
            ObjectHolder holder = serialDriver.serialPortHolder;
            if (holder != null) {
                try {
                    // A close failure is logged, and the holder keeps its reference.
                    SerialPort port = (SerialPort) holder.value;
                    if (port != null) {
                        port.close();
                        holder.value = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // With serialDriver dropped, a later start builds a new port.
            serialDriver = null;
        }

        opened = false;

        if (rpcChannel != null) {
            rpcChannel.stop();
            rpcChannel = null;
        }

        // With device cleared, getDeviceType returns 4 and isSupported returns false after a stop.
        if (device != null) {
            device = null;
        }

        portOpen.set(false);
        ready = false;
        busy = false;
        Log.d("KC501DeviceEx", ">>>>>>>>>完成停止...");
    }

    public final boolean send(byte[] packet, int timeout) {
        // Returns false until opened is set, and while the serial port reports itself closed.
        if (!opened) return false;
        boolean sent = false;
        if (serialDriver.opened) {
            if (serialDriver.useSerialPort) {
                // On the native serial-port path, the SerialPort's own result is returned.
                sent = ((SerialPort) serialDriver.serialPortHolder.value).send(packet);
            } else {
                UsbSerialDriver driver = serialDriver.driver;
                UsbDeviceConnection connection = driver.connection;
                UsbEndpoint endpoint;
                int transferred;
                if (connection != null && (endpoint = driver.outEndpoint) != null) {
                    // bulkTransfer returns the byte count moved or a negative value. Any positive
                    // count counts as sent, even one smaller than the packet.
                    transferred = connection.bulkTransfer(endpoint, packet, packet.length, timeout);
                } else {
                    transferred = -1;
                }
                if (transferred > 0) {
                    sent = true;
                }
            }
        }
        return sent;
    }

    /**
     * Messages sent to this worker are ignored.
     */
    @Override
    public final void processMessage(Message m) {

    }
}
