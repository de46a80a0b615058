/*
 * Callbacks for a scan: one for each VIN string received and one when scanning finishes.
 */
package vin;

public interface VinListener {
    void onVinReceived(String vin);

    void onScanFinished();
}
