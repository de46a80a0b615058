/*
 * Opens a USB serial adapter and reads from it. openUsb opens the device if no connection was
 * passed and builds a UsbSerialDriver. It then picks the CDC control and data interfaces, claims
 * the data interface and records its bulk IN and OUT endpoints. For devices outside the CDC set it
 * also runs a vendor init sequence through the driver. Its result sets opened, which read checks
 * before using either the driver's bulk IN endpoint or the SerialPort in serialPortHolder when
 * useSerialPort is set.
 */
package usb.serial;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.draronex.appcore.thirdservice.ObjectHolder;
import com.draronex.diagnostic.rpc.serialport.SerialPort;

import appcontext.AppContextHolder;

import util.RegexUtils;

public final class UsbSerialPort {

    public boolean opened = false;
    public UsbDevice device;
    public UsbDeviceConnection connection;
    public UsbManager usbManager;
    public UsbSerialDriver driver;

    /**
     * When true, read takes data from the SerialPort in serialPortHolder instead of the bulk
     * endpoint.
     */
    public boolean useSerialPort = false;

    public ObjectHolder serialPortHolder;

    /**
     * connection may be null, in which case openUsb opens the device itself. The UsbManager comes
     * from the app-wide context.
     */
    public UsbSerialPort(UsbDevice device, /* Nullable */ UsbDeviceConnection connection) {
        this.device = device;
        this.connection = connection;
        usbManager = (UsbManager) AppContextHolder.getContext().getSystemService(Context.USB_SERVICE);
        serialPortHolder = new ObjectHolder();
    }

    public final boolean openUsb() {
        boolean success = false;
        // Cleared on every open so read takes the USB bulk path.
        useSerialPort = false;
        // A supplied connection is reused. If openDevice fails, this returns before opened is
        // assigned, so opened keeps its previous value.
        if (connection == null && (connection = usbManager.openDevice(device)) == null) {
            return false;
        }
        Log.d("UsbSerialDeviceEx", ">>>>>>>>>>>>>>>>>It is currently a USB communication channel!!!");
        UsbSerialDriver serialDriver = new UsbSerialDriver(AppContextHolder.getContext(), connection);
        driver = serialDriver;
        UsbDevice usbDevice = device;
        // With a null device nothing is set up and opened ends up false.
        if (usbDevice != null) {
            serialDriver.device = usbDevice;

            // CDC control interface (class 2), falls back to interface 0
            int interfaceCount = usbDevice.getInterfaceCount();
            // The first interface of class 2 (CDC communications) becomes controlInterfaceIndex.
            // For example, interfaces of classes 10 then 2 give index 1, and with no match index 0
            // is used.
            int controlIndex = 0;
            while (true) {
                if (controlIndex >= interfaceCount) {
                    Log.i(serialDriver.logTag, "There is no CDC control interface");
                    controlIndex = 0;
                    break;
                }
                if (usbDevice.getInterface(controlIndex).getInterfaceClass() == 2) {
                    Log.i(serialDriver.logTag, "Using CDC control interface " + String.valueOf(controlIndex));
                    break;
                }
                controlIndex++;
            }
            serialDriver.controlInterfaceIndex = controlIndex;

            // CDC data interface (class 10), falls back to interface 0
            int dataInterfaceCount = usbDevice.getInterfaceCount();
            // The first interface of class 10 (CDC data) carries the bulk transfers. With no match
            // interface 0 is used, so a device without CDC classes uses interface 0 for both
            // control and data.
            int dataIndex = 0;
            UsbInterface dataInterface;
            while (true) {
                if (dataIndex >= dataInterfaceCount) {
                    Log.e(serialDriver.logTag, "There is no CDC class interface!!!!!!!!!!");
                    dataInterface = usbDevice.getInterface(0);
                    break;
                }
                if (usbDevice.getInterface(dataIndex).getInterfaceClass() == 10) {
                    dataInterface = usbDevice.getInterface(dataIndex);
                    break;
                }
                dataIndex++;
            }
            serialDriver.dataInterface = dataInterface;

            if (serialDriver.connection == null && (serialDriver.connection = serialDriver.usbManager.openDevice(usbDevice)) == null) {
                Log.e(serialDriver.logTag, "open Device error!!!");
            } else if (serialDriver.initialized = serialDriver.connection.claimInterface(serialDriver.dataInterface, true)) {
                int endpointCount = serialDriver.dataInterface.getEndpointCount();
                // If several bulk endpoints share a direction, the last one scanned is kept.
                for (int index = 0; index <= endpointCount - 1; index++) {
                    UsbEndpoint endpoint = serialDriver.dataInterface.getEndpoint(index);
                    // bulk IN / bulk OUT endpoints
                    if (endpoint.getType() == 2 && endpoint.getDirection() == 128) {
                        serialDriver.inEndpoint = endpoint;
                    } else if (endpoint.getType() == 2 && endpoint.getDirection() == 0) {
                        serialDriver.outEndpoint = endpoint;
                    }
                }
                boolean hasEndpoints;
                if (serialDriver.outEndpoint != null && serialDriver.inEndpoint != null) {
                    hasEndpoints = true;
                } else {
                    Log.i(serialDriver.logTag, "Interface does not have an IN or OUT interface");
                    hasEndpoints = false;
                }
                serialDriver.initialized = hasEndpoints;
                if (!hasEndpoints) {
                    Log.e(serialDriver.logTag, "error:the usb not Endpoint!!!");
                }
                // Vendor init is skipped for CDC-class devices, vendor ID 1155, and vendor 10473
                // with product 394. For those, the endpoint check alone decides success.
                if (!RegexUtils.isCdcDevice(serialDriver.device) && !RegexUtils.isCdcCompatibleDevice(serialDriver.device)
                        && !RegexUtils.isCdcAcmDevice(serialDriver.device) && serialDriver.device.getVendorId() != 1155
                        && (serialDriver.device.getVendorId() != 10473 || serialDriver.device.getProductId() != 394)) {
                    // vendor-specific initialization sequence
                    int result = -1;
                    // The chain stops at the first failing step and logs its number. Steps 4 and 9
                    // log through expectReply instead. result becomes 0 only when all ten steps
                    // pass, and that result then overwrites initialized, so here missing endpoints
                    // alone do not fail the open.
                    if (serialDriver.vendorWrite(0xa1, 0xc29c, 0xb2b9) < 0) {
                        Log.i(serialDriver.logTag, "init failed! #1");
                    } else if (serialDriver.vendorWrite(0xa4, 0xdf, 0x0) < 0) {
                        Log.i(serialDriver.logTag, "init failed! #2");
                    } else if (serialDriver.vendorWrite(0xa4, 0x9f, 0x0) < 0) {
                        Log.i(serialDriver.logTag, "init failed! #3");
                    } else if (serialDriver.expectReply("init #4", new int[]{0x9f, 0xee}) != -1) {
                        if (serialDriver.vendorWrite(0x9a, 0x2727, 0x0) < 0) {
                            Log.i(serialDriver.logTag, "init failed! #5");
                        } else if (serialDriver.vendorWrite(0x9a, 0x1312, 0xb282) < 0) {
                            Log.i(serialDriver.logTag, "init failed! #6");
                        } else if (serialDriver.vendorWrite(0x9a, 0x0f2c, 0x8) < 0) {
                            Log.i(serialDriver.logTag, "init failed! #7");
                        } else if (serialDriver.vendorWrite(0x9a, 0x2518, 0xc3) < 0) {
                            Log.i(serialDriver.logTag, "init failed! #8");
                        } else if (serialDriver.expectReply("init #9", new int[]{0x9f, 0xee}) != -1) {
                            if (serialDriver.vendorWrite(0x9a, 0x2727, 0x0) >= 0) {
                                result = 0;
                            } else {
                                Log.i(serialDriver.logTag, "init failed! #10");
                            }
                        }
                    }
                    if (result == 0) {
                        success = true;
                    }
                    serialDriver.initialized = success;
                } else {
                    success = serialDriver.initialized;
                }
            } else {
                Log.e(serialDriver.logTag, "claim Interface error!!!");
            }
        }
        // read returns -1 until this is true.
        opened = success;
        return success;
    }

    /**
     * Returns the byte count, or -1 when not opened or when the connection or IN endpoint is
     * missing. The bulk path waits up to timeout milliseconds.
     */
    public final int read(byte[] dest, int length, int timeout) {
        if (!opened)
            return -1;
        if (useSerialPort) {
            // Reads into dest from offset 0 and passes no timeout.
            return ((SerialPort) serialPortHolder.value)
                    .read(dest, 0, length);
        } else if ((driver.connection == null) || (driver.inEndpoint == null))
            return -1;
        else
            return driver.connection.bulkTransfer(driver.inEndpoint, dest, 0, length, timeout);

    }
}
