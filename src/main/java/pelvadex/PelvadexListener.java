package pelvadex;

/**
 * Told when the Bosch VDI link comes up (address found, serial bound) or goes down (device
 * closed or unconnected). DiagnosticAppManager is the one listener.
 */
public interface PelvadexListener {
    void setConnectionState(boolean connected);
}
