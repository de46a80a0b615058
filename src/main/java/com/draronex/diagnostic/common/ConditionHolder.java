/*
 * Bundles a lock, a Condition made from that lock, and a value slot; the condition may be awaited
 * or signalled only while holding the lock.
 */
package com.draronex.diagnostic.common;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public final class ConditionHolder
{
    public Condition condition;
    public ReentrantLock lock;
    public Object value;
    
    public ConditionHolder() {
        this.condition = (this.lock = new ReentrantLock()).newCondition();
    }
}
