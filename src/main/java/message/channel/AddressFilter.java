/*
 * Holds one target object that is used in two ways: matches compares it as a String with a device
 * address, ignoring case, and receive polls it as an ItemQueue with a bounded wait.
 */
package message.channel;

import android.bluetooth.BluetoothDevice;

import bluetooth.DeviceFilter;

import com.draronex.diagnostic.common.ItemQueue;

import java.util.Locale;

public final class AddressFilter implements DeviceFilter {

    public static AddressFilter instance;

    public Object target;

    public AddressFilter(Object filter) {
        target = filter;
    }

    @Override
    public final boolean matches(BluetoothDevice device) {
        return device.getAddress().toLowerCase(Locale.ENGLISH).equals(((String) target).toLowerCase());
    }

    /**
     * Returns null at once for a null target. With a timeout above zero it polls and sleeps 1 ms
     * after each empty poll, at most timeout times: receive(2) polls, sleeps, polls, sleeps, then
     * returns null. A timeout of zero or less makes a single poll.
     */
    public final Object receive(int timeout) {
        if (null == target)
            return null;

        Object tmp = null;
        ItemQueue queue = (ItemQueue) target;
        boolean waiting = timeout > 0;
        int timeoutTick;

        if (waiting) {
            // one tick per millisecond of sleep
            timeoutTick = timeout < 1 ? 1 : timeout;
            timeoutTick = timeoutTick / 1;
            while (null == tmp) {
                if (null == (tmp = queue.poll())) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    break;
                }
                if (waiting && ((timeoutTick -= 1) <= 0))
                    break;
            }
        } else {
            tmp = queue.poll();
        }

        return tmp;
    }
}
