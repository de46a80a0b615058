/*
 * Callback that receives each PackageEvent delivered by PackageChangeReceiver.
 */
package app.briberia;

public interface PackageStateListener {
    public void onPackageEvent(PackageEvent event);
}
