/*
 * Sets up a small shared executor with a 1000-slot queue and threads named myThreadPool thread:0,
 * :1 and so on.
 */
package com.draronex.diagnostic.common;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class ThreadPools
{
    public static ArrayBlockingQueue queue;
    public static ThreadFactory threadFactory;
    public static ThreadPoolExecutor executor;
    
    static {
        ThreadPools.queue = new ArrayBlockingQueue(1000);
        ThreadPools.threadFactory = (ThreadFactory)new ThreadFactory() {
            public final AtomicInteger threadCount = new AtomicInteger();
            
            @Override
            public final Thread newThread(final Runnable runnable) {
                return new Thread(runnable, "myThreadPool thread:" + this.threadCount.getAndIncrement());
            }
        };
        // One core thread; a second starts only when the 1000-slot queue is full, and with no
        // handler given, any further task is rejected with RejectedExecutionException. The second
        // thread ends after 10000 seconds idle.
        ThreadPools.executor = new ThreadPoolExecutor(1, 2, 10000L, TimeUnit.SECONDS, (BlockingQueue<Runnable>)ThreadPools.queue, ThreadPools.threadFactory);
    }
}
