package pelvadex;

/**
 * Told by PelvadexClient when the VDI device has accepted this device's serial number.
 */
public interface VdiListener {
    void onBindResult();
}
