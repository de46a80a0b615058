/*
 * Every method here only delegates to ItemQueue, so write and put behave identically, as do
 * getReader and filter; the queue also serves as a CacheEntry.
 */
package com.draronex.diagnostic.common;

import message.channel.AddressFilter;

public class QueueBase<TQueueItem> extends ItemQueue<TQueueItem> implements CacheEntry
{
    // The names callers use for the ItemQueue members.

    public final boolean write(TQueueItem item) {
        return offer(item);
    }

    public final boolean put(TQueueItem item) {
        return offer(item);
    }

    public final void reset() {
        clear();
    }

    public final AddressFilter getReader() {
        return getCallback();
    }

    public final AddressFilter filter() {
        return getCallback();
    }

    public final BluetoothNameFilter getNameFilter() {
        return getFilter();
    }
}
