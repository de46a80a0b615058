/*
 * Callback that receives the numeric result of a firmware download.
 */
package firmwareupdate;

/**
 * 下载回调
 */
public interface ProgressListener {
    void onFirmwareUpgradeFinished(int result);
}
