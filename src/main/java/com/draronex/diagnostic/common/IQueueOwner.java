package com.draronex.diagnostic.common;

/**
 * A started worker that takes messages into its queue, such as the owner of a diagnosis session's
 * results.
 */
public interface IQueueOwner {
    boolean isStarted();

    void postMessage(Object message);
}
