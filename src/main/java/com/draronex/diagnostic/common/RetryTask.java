/*
 * Runs doWork with retries. execute calls onPrepare before each attempt and recurses while
 * shouldRetry accepts the result or doWork throws, spending retriesLeft each time.
 */
package com.draronex.diagnostic.common;

public abstract class RetryTask<TResult> {
    public int retriesLeft;
    public Exception lastException;

    public RetryTask() {
        // Two retries allow at most three attempts. The counter is never reset, so a later execute
        // on the same object retries less.
        retriesLeft = 2;
    }

    public abstract TResult doWork();

    public abstract void onError();

    public abstract void onPrepare();

    public abstract boolean shouldRetry(TResult result);

    public final TResult execute() {
        TResult result = null;
        onPrepare();
        try {
            result = doWork();

            lastException = null;
            if (shouldRetry(result)) {
                if (retriesLeft > 0) {
                    retriesLeft--;
                    return execute();
                }
            }
        } catch (Exception e) {
            lastException = e;
            onError();
            if (retriesLeft > 0) {
                retriesLeft--;
                return execute();
            }
        }

        // After a final exception this is null and lastException is set; once retries run out it
        // is the last rejected result.
        return result;
    }
}
