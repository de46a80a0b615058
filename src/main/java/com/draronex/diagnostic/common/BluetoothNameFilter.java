package com.draronex.diagnostic.common;

import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;

import java.util.Locale;

import bluetooth.DeviceFilter;

public final class BluetoothNameFilter implements DeviceFilter {
    // Holds either the device name to match or the queue that receives items.
    public Object targetName;
    /**
     * The same target under the name a holder of a service's context reads it by.
     */
    public final Object context;

    public BluetoothNameFilter(Object target) {
        this.targetName = target;
        this.context = target;
    }

    @Override
    public final boolean matches(BluetoothDevice device) {
        // Returns false for an empty device name or an empty target.
        if (TextUtils.isEmpty(device.getName()) || TextUtils.isEmpty((String) targetName))
            return false;

        String srcName = device.getName().toLowerCase(Locale.ENGLISH);
        String targetBluetoothName = ((String) targetName).toLowerCase(Locale.ENGLISH);
        return srcName.equals(targetBluetoothName);
    }

    /**
     * targetName must be an ItemQueue here. A null item is ignored and returns false.
     */
    public final boolean addToQueue(Object item) {
        if (item != null) {
            ItemQueue queue = (ItemQueue) targetName;
            queue.offer(item);
            return true;
        }
        return false;
    }
}
