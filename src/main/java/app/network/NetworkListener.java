package app.network;

/**
 * The interface for listening for network state.
 */
public interface NetworkListener {

    /**  On network available */
    void onNetworkAvailable();

    /** On network unavailable */
    void onNetworkUnavailable();
}
