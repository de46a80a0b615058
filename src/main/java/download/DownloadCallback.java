/*
 * Callback contract adding an all-URLs-finished notice to the download listener's events.
 */
package download;

import com.draronex.diagnostic.download.DownloadListener;
import com.draronex.diagnostic.download.DownloadTask;

public interface DownloadCallback extends DownloadListener {
    void onDownloadFinished(DownloadTask task);
}
