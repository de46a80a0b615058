/*
 * A thread-safe FIFO over a ConcurrentLinkedQueue; poll returns null when the queue is empty.
 * getCallback and getFilter each lazily build one companion around this queue under the object's
 * lock, so concurrent callers share a single instance.
 */
package com.draronex.diagnostic.common;

import java.util.Random;
import java.util.concurrent.ConcurrentLinkedQueue;

import message.channel.AddressFilter;

public class ItemQueue<TQueueItem> {
    public ConcurrentLinkedQueue queue;
    public AddressFilter callback;
    public BluetoothNameFilter filter;

    public ItemQueue() {
        queue = new ConcurrentLinkedQueue();
        new Random((int) System.currentTimeMillis()).nextInt();
    }
    public final void clear()
    {
        queue.clear();
    }
    public final TQueueItem poll()
    {
        return (TQueueItem) queue.poll();
    }
    public final boolean offer(TQueueItem item)
    {
        // ConcurrentLinkedQueue rejects null, so offering null throws NullPointerException.
        return queue.offer(item);
    }

    public final synchronized AddressFilter getCallback() {
        if (callback == null)
            callback = new AddressFilter(this);
        return callback;
    }

    public final synchronized BluetoothNameFilter getFilter() {
        if (filter == null)
            filter = new BluetoothNameFilter(this);
        return filter;
    }
}
