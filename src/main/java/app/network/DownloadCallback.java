/*
 * Holds one download's state and empty event hooks; OkHttpDownloader.downloadToFile reports
 * through them.
 */
package app.network;

import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadLog;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadNotification;

public class DownloadCallback {
   public String savePath;

   public long totalBytes = 0L;
   public DownloadTask taskInfo;
   public DownloadLog log;
   public DownloadNotification notification;
   public int retryCount;
   public boolean cancelled;

   /**
    * downloadToFile passes 0.0 as downloaded and, in total, the bytes written so far, or
    * expectedBytes at the end.
    */
   public void onProgress(int percent, double downloaded, long total) {
   }

   public void onSizeChanged(long calculated, long newTotal) {
   }

   public void onSuccess(String savePath) {
   }

   public void onError(Exception e) {
   }

   public void onInfo(String info) {
   }
}
