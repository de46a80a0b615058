/*
 * A one-lock wait and wake pair, with a lazily created shared instance through ThreadWaiterHolder.
 */
package com.draronex.diagnostic.common;

import android.util.Log;

public final class ThreadWaiter
{
    public Object lock;
    
    public ThreadWaiter() {
        this.lock = new Object();
    }
    
    public final void wake() {
        Log.d("ThreadWait", "-----thread call wake.");
        synchronized (this.lock) {
            // notify wakes a single waiting thread; no flag is kept, so a wake made before await
            // has no effect on it.
            this.lock.notify();
        }
    }
    
    public final void await() {
        Log.d("ThreadWait", "-----thread call wait.");
        try {
            synchronized (this.lock) {
                this.lock.wait();
            }
        }
        catch (InterruptedException ex) {
            // An interrupt ends the wait, is printed, and is not passed on.
            ex.printStackTrace();
        }
    }
    
    public static final class ThreadWaiterHolder
    {
        public static final ThreadWaiter INSTANCE;
        
        static {
            INSTANCE = new ThreadWaiter();
        }
    }
}
