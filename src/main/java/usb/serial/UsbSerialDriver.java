/*
 * Issues USB control transfers that configure a serial adapter over a connection that is already
 * open. CDC-class devices and vendor ID 1155 are set through CDC line coding: getLineCoding reads
 * the 7-byte structure, one byte is edited, and sendCdcCommand writes it back with SET_LINE_CODING
 * (0x20). Other devices get vendor writes interleaved with expectReply checks. The CDC-aware
 * setters dereference device, so it must be set first, as openUsb does.
 */
package usb.serial;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import util.RegexUtils;

public final class UsbSerialDriver {
    public int controlInterfaceIndex = 0;
    public UsbDevice device;
    public UsbInterface dataInterface;
    public UsbDeviceConnection connection;
    public UsbManager usbManager;
    public final String logTag = UsbSerialDriver.class.getSimpleName();
    public boolean initialized;

    public UsbEndpoint inEndpoint;
    public UsbEndpoint outEndpoint;

    public UsbSerialDriver(Context context, UsbDeviceConnection usbConnection) {
        connection = usbConnection;
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    /**
     * Stops at the first failing step and returns -1, so earlier writes may already have reached
     * the device. openUsb's init sequence runs the same order with value 0xb282 and divisor 0x8.
     */
    public final int setBaudRate(int value, int divisor) {
        if (vendorWrite(0x9a, 0x1312, value) < 0)
            return -1;
        if (vendorWrite(0x9a, 0x0f2c, divisor) < 0)
            return -1;
        if (expectReply("set_baud_rate", new int[]{0x9f, 0xee}) == -1)
            return -1;
        if (vendorWrite(0x9a, 0x2727, 0x0) < 0)
            return -1;

        return 0;
    }

    public final int setFlowControl(int value) {
        if (expectReply("set_flow_control", new int[]{0x9f, 0xee}) == -1)
            return -1;
        if (vendorWrite(0x9a, 0x2727, value) == -1)
            return -1;

        return 0;
    }

    public final int setParity(int value) {
        if (vendorWrite(0x9a, 0x2518, value) < 0)
            return -1;
        if (expectReply("set_parity", new int[]{0x9f, 0xee}) == -1)
            return -1;
        if (vendorWrite(0x9a, 0x2727, 0x0) < 0)
            return -1;

        return 0;
    }

    /**
     * Byte 6 of the CDC line coding is the data-bit count. Devices outside the CDC check are left
     * unchanged.
     */
    public final void setDataBitsEight() {
        if (RegexUtils.isCdcDevice(device) || RegexUtils.isCdcCompatibleDevice(device) || RegexUtils.isCdcAcmDevice(device) || device.getVendorId() == 1155) {
            byte[] bytes = getLineCoding();
            bytes[6] = 8;
            sendCdcCommand(0x20, bytes);
        }
    }

    /**
     * Devices on the CDC path return unchanged. Types 0, 1 and 2 pass 0, 257 (0x0101) and 514
     * (0x0202), and any other type does nothing.
     */
    public final void setFlowControlMode(int type) {
        if ((RegexUtils.isCdcDevice(device) || RegexUtils.isCdcCompatibleDevice(device) || RegexUtils.isCdcAcmDevice(device) || device.getVendorId() == 1155)) {
            return;
        }
        switch (type) {
            case 0:
                setFlowControl(0);
                break;
            case 1:
                setFlowControl(257);
                break;
            case 2:
                setFlowControl(514);
                break;
        }
    }

    /**
     * Byte 5 of the line coding is parity, where 0 means none. Other devices get setParity(0xc3),
     * the same value openUsb's init writes.
     */
    public final void resetParity() {
        if (RegexUtils.isCdcDevice(device) || RegexUtils.isCdcCompatibleDevice(device) || RegexUtils.isCdcAcmDevice(device) || device.getVendorId() == 1155) {
            byte[] bytes = getLineCoding();
            bytes[5] = 0;
            sendCdcCommand(0x20, bytes);
        } else
            setParity(0xc3);
    }

    /**
     * Succeeds only when the vendor IN transfer (0xc0) returns exactly expectedReply.length bytes.
     * The contents are not compared, so {0x9f, 0xee} only asks for 2 bytes. A negative transfer
     * result also yields -1.
     */
    public final int expectReply(String requestType, int[] expectedReply) {
        byte[] buffer = new byte[expectedReply.length];
        int response = connection.controlTransfer(0xc0, 0x95, 0x0706, 0, buffer, buffer.length, 50);
        Log.i(logTag, "Control Transfer Response: " + String.valueOf(response));
        if (response != expectedReply.length) {
            Log.i(logTag, "Expected " + expectedReply.length + " bytes, but get " + response + " [" + requestType + "]");
            return -1;
        }
        return 0;
    }

    /**
     * The transfer result is only logged. After a failed GET_LINE_CODING (0x21), callers therefore
     * edit and resend a zero-filled buffer.
     */
    public final byte[] getLineCoding() {
        byte[] buffer = new byte[7];
        int response = connection.controlTransfer(0xa1, 0x21, 0, controlInterfaceIndex, buffer, buffer.length, 50);
        Log.i(logTag, "Control Transfer Response: " + String.valueOf(response));
        return buffer;
    }

    /**
     * A null buffer is sent with length 0. A thrown exception is printed and the method returns 0,
     * the same as a zero-length success.
     */
    public final int sendCdcCommand(int request, byte[] buffer) {
        int length = 0;
        if (buffer != null)
            length = buffer.length;

        int response = 0;

        try {
            response = connection.controlTransfer(0x21, request, 0, controlInterfaceIndex, buffer, length, 50);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.i(logTag, "Control Transfer Response: " + String.valueOf(response));

        return response;
    }

    public final int vendorWrite(int request, int value, int index) {
        int response = connection.controlTransfer(0x40, request, value, index, null, 0, 50);
        Log.i(logTag, "Control Transfer Response: " + String.valueOf(response));
        return response;
    }
}
