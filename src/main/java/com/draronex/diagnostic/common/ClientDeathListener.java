package com.draronex.diagnostic.common;

/**
 * Interface for listening to client death events.
 */
public interface ClientDeathListener {

    /**
     * Called when a client has died.
     *
     * @param clientId the numeric identifier of the client
     */
    void onClientDeath(long clientId);
}
