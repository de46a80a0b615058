/*
 * Tests whether a UsbDevice carries one of two fixed vendor and product id pairs, one method per
 * pair; a null device never matches.
 */
package app.usb;

import android.hardware.usb.UsbDevice;

/**
 * The USB ids of the VCI: 0483:5740 (1155/22336) and 28e9:018a (10473/394).
 */
public final class VciUsbFilter {

    public static boolean matchesFirstVciId(UsbDevice device) {
        return device != null && device.getVendorId() == 1155 && device.getProductId() == 22336;
    }

    public static boolean matchesSecondVciId(UsbDevice device) {
        // Both ids must match, so the right vendor with another product returns false.
        return device != null && device.getVendorId() == 10473 && device.getProductId() == 394;
    }
}
