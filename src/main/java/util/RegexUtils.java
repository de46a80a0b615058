package util;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;

/**
 * USB device-class checks: which devices speak CDC (communications device class), so that the
 * serial drivers set them up with CDC line-coding requests instead of vendor requests.
 */
public final class RegexUtils {
    /** CDC abstract control model, the interface subclass of a CDC serial port. */
    public static final int CDC_SUBCLASS_ACM = 2;

    private RegexUtils() {
    }

    /** The device declares the communications class for the whole device. */
    public static boolean isCdcDevice(UsbDevice device) {
        return device != null && device.getDeviceClass() == UsbConstants.USB_CLASS_COMM;
    }

    /**
     * A composite device (class per interface, or miscellaneous with interface association)
     * that carries a CDC data interface.
     */
    public static boolean isCdcCompatibleDevice(UsbDevice device) {
        if (device == null) {
            return false;
        }
        int deviceClass = device.getDeviceClass();
        return (deviceClass == UsbConstants.USB_CLASS_PER_INTERFACE || deviceClass == UsbConstants.USB_CLASS_MISC)
                && hasInterface(device, UsbConstants.USB_CLASS_CDC_DATA, -1);
    }

    /** The device has a communications interface of the abstract control model. */
    public static boolean isCdcAcmDevice(UsbDevice device) {
        return device != null && hasInterface(device, UsbConstants.USB_CLASS_COMM, CDC_SUBCLASS_ACM);
    }

    /** The device has a CDC data interface, the bulk endpoints of a CDC serial port. */
    public static boolean isCdcSerialDevice(UsbDevice device) {
        return device != null && hasInterface(device, UsbConstants.USB_CLASS_CDC_DATA, -1);
    }

    private static boolean hasInterface(UsbDevice device, int interfaceClass, int interfaceSubclass) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            if (usbInterface.getInterfaceClass() == interfaceClass
                    && (interfaceSubclass < 0 || usbInterface.getInterfaceSubclass() == interfaceSubclass)) {
                return true;
            }
        }
        return false;
    }
}
