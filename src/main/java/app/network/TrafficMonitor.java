/*
 * Formats transfer rates and measures the bytes the whole device received between calls;
 * lastRxBytes carries the previous reading from one readRxDelta call to the next.
 */
package app.network;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.TrafficStats;

import com.draronex.diagnostic.common.TextFormats;

import java.text.NumberFormat;
import java.util.Timer;

public final class TrafficMonitor {
   public Timer timer;
   public TrafficMonitor.TrafficListener listener;
   public long lastRxBytes = 0L;
   public boolean active = false;
   public long intervalMillis = 1500L;
   public String unitLabel;
   public Timer sampleTimer;

   public TrafficMonitor(Context context) {
      try {
         PackageManager pm = context.getPackageManager();
         ApplicationInfo appInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
         int uid = appInfo.uid;
      } catch (PackageManager.NameNotFoundException e) {
         e.printStackTrace();
      }
   }

   /**
    * inKb forces kilobytes; otherwise the largest unit reaching 1 is chosen. With the pattern
    * "###.0", 1536 gives "1.5KB/s"; under 1024 the raw double is printed, so 512 gives "512.0B/s".
    */
   public static String formatSpeed(TrafficMonitor monitor, double bytesPerSecond, boolean inKb) {
      NumberFormat fmt = TextFormats.createFormat("###.0");
      if (inKb) {
         double kb = bytesPerSecond / 1024.0;
         return fmt.format(kb) + "KB/s";
      } else {
         double gb = bytesPerSecond / (1024.0 * 1024.0 * 1024.0);
         if (gb >= 1.0) {
            return fmt.format(gb) + "GB/s";
         } else {
            double mb = bytesPerSecond / (1024.0 * 1024.0);
            if (mb >= 1.0) {
               return fmt.format(mb) + "MB/s";
            } else {
               double kb = bytesPerSecond / 1024.0;
               return kb >= 1.0 ? fmt.format(kb) + "KB/s" : bytesPerSecond + "B/s";
            }
         }
      }
   }

   // Bytes received since the previous call; 0 on the first call.
   public final double readRxDelta() {
      // TrafficStats totals count every app's received traffic since boot. A lastRxBytes of 0
      // marks the unset state, so a real reading of 0 sets a new baseline on the next call as
      // well.
      long current = TrafficStats.getTotalRxBytes();
      if (lastRxBytes == 0L) lastRxBytes = current;
      long delta = current - lastRxBytes;
      lastRxBytes = current;
      return delta;
   }

   public interface TrafficListener {
   }
}
