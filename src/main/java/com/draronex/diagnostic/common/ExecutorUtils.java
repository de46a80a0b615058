/*
 * Shares one thread pool for background work, run either as a CompletableFuture or
 * fire-and-forget.
 */
package com.draronex.diagnostic.common;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class ExecutorUtils
{
    public static ThreadPoolExecutor executor;
    
    public static CompletableFuture<Void> runAsync(final Runnable runnable) {
        return CompletableFuture.runAsync(runnable, ExecutorUtils.executor);
    }
    
    public static void execute(final Runnable runnable) {
        ExecutorUtils.executor.execute(runnable);
    }

    static {
        // 12 core threads; threads 13 to 20 start only when the 300-slot queue is full, and beyond
        // that the submitting thread runs the task itself.
        ExecutorUtils.executor = new ThreadPoolExecutor(12, 20, 5000L, TimeUnit.MICROSECONDS, new LinkedBlockingQueue(300), new ThreadPoolExecutor.CallerRunsPolicy());
    }
}
