/*
 * Callback receiving a path, a zip progress value and a zip flag.
 */
package listener;

public interface StatusListener {

  void onStatus(String path, int zipProgress, boolean isZip);
}
