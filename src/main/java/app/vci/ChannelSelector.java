/*
 * Keeps one current Channel and moves to another on request. switchChannel accepts only an open,
 * available target: it announces it to the SwitchListeners, listens on it, copies its vciType and
 * serialNumber into protocolId and protocol, activates it, then stops listening on the previous
 * channel and reports the switch. As a ChannelListener it relays a channel's opening as
 * onBeforeSwitch and a closing as onChannelFailed, after which current is cleared. SwitchListeners
 * sit in listeners, guarded by lock.
 */
package app.vci;

import android.content.Context;

import com.draronex.diagnostic.common.DeviceUtils;
import com.draronex.diagnostic.common.ToggleRunner;

import java.util.ArrayList;
import java.util.Iterator;

import app.bluetooth2.UsbVciChannel;
import app.bluetooth2.VciChannel;
import app.bluetooth2.NativeVciManager;

/**
 * provides a switch of communication link between computer and vci device real-time.
 */
public abstract class ChannelSelector extends ToggleRunner implements ChannelListener {

    /**
     * application context
     */
    public Context context;
    /**
     * diagnostic link listener
     */
    public ArrayList listeners;
    /**
     * guards the listener list
     */
    public Object lock;
    /**
     * currently activated channel
     */
    public Channel current;
    /**
     * diagnostic protocol name
     */
    public String name;
    /**
     * diagnostic protocol type
     */
    public int protocolId;
    public String protocol;
    /**
     * 1 after construction and 3 once onStartChecked runs; nothing else here sets it.
     */
    public int state;

    public ChannelSelector(Context context) {
        super(0);
        this.context = context;
        DeviceUtils.init(context);
        state = 1;
        listeners = new ArrayList();
        lock = new Object();
    }

    /**
     * Carries the exception behind a closure; null when Channel.close reports it.
     */
    public static final class ErrorInfo {
        public Exception error;
    }

    @Override
    public final void onClosed(Channel channel, ErrorInfo error) {
        // Runs for any channel this selector listens on, and current is cleared afterwards
        // whichever channel closed.
        synchronized (lock) {
            Iterator iterator = listeners.iterator();
            while (iterator.hasNext()) {
                Object o = iterator.next();
                SwitchListener listener = (SwitchListener) o;
                if (listener != null) {
                    try {
                        listener.onChannelFailed(channel, error);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        current = null;
    }

    @Override
    public final void onOpened(Channel channel) {
        // Only notifies; current is not changed by a channel opening.
        notifyBeforeSwitch(channel);
    }

    @Override
    public final void onStartChecked() {
        state = 3;
    }

    public final void notifyBeforeSwitch(Channel channel) {
        synchronized (lock) {
            Iterator iterator = listeners.iterator();
            while (iterator.hasNext()) {
                Object o = iterator.next();
                SwitchListener listener = (SwitchListener) o;
                if (listener != null) {
                    try {
                        listener.onBeforeSwitch(channel);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public final boolean switchTo(Channel channel) {
        return switchChannel(channel, true);
    }

    public final boolean switchChannel(Channel to, boolean waitDetect) {
        // The same reference returns true with no notices, including null to null.
        if (current == to) {
            return true;
        }
        // A null, closed or unavailable target returns false and leaves current as it was;
        // waitDetect goes to isAvailable as forceRetry, and switchTo passes true.
        if (to != null && to.isOpen() && to.isAvailable(waitDetect)) {
            notifyBeforeSwitch(to);
            // native switch to over link
            Channel from = current;
            current = to;
            // add listener now
            current.addListener(this);
            // The object must be a NativeVciManager, or the cast throws. protocolId and protocol
            // are copied from the channel's vciType and serialNumber.
            ChannelSelector selector = (NativeVciManager) this;
            // A channel of neither class keeps the previous protocolId and protocol.
            if (current instanceof UsbVciChannel) {
                final UsbVciChannel __ = (UsbVciChannel) current;
                selector.protocolId = __.vciType;
                selector.protocol = __.serialNumber;
            } else if (current instanceof VciChannel) {
                final VciChannel __ = (VciChannel) current;
                selector.protocolId = __.vciType;
                selector.protocol = __.serialNumber;
            }
            // current and the protocol fields are already updated when activate runs, and the old
            // channel is detached only afterwards.
            current.activate();
            // close old and remove listener
            if (from != null) {
                // The old channel is left open; it just stops reporting to this selector.
                from.removeListener(this);
                // Sent only when there was a previous channel, so the first switch from null gives
                // onBeforeSwitch alone.
                synchronized (lock) {
                    Iterator iterator = listeners.iterator();
                    while (iterator.hasNext()) {
                        Object o = iterator.next();
                        SwitchListener listener = (SwitchListener) o;
                        if (listener != null) {
                            try {
                                listener.onSwitched(from, to);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
            return true;
        } else {
            return false;
        }
    }

    public static interface SwitchListener {
        abstract void onBeforeSwitch(Channel to);

        abstract void onSwitched(Channel from, Channel to);

        abstract void onChannelFailed(Channel channel, ErrorInfo error);
    }
}
