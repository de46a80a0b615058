/*
 * Tracks connectivity changes from CONNECTIVITY_ACTION broadcasts and turns them into available
 * and unavailable events on a NetworkListener. The receiver compares the active network's type
 * with lastType, where -1 means nothing is currently reported as available. A type change while
 * connected is reported as a drop followed by a reconnect. The receiver acts only while registered
 * is true, and it queries the ConnectivityManager that the constructor resolves.
 */
package app.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.util.Log;

public final class NetworkStateWatcher {
   /**
    * onReceive ignores every broadcast while this is false.
    */
   public volatile boolean registered = false;
   public Context appContext;
   public ConnectivityManager connectivityManager;
   /**
    * ConnectivityManager network type last reported as available, or -1 when none is.
    */
   public int lastType;
   /**
    * With no listener the receiver returns before updating lastType, so no changes are recorded
    * until one is set.
    */
   public NetworkListener listener;
   public BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
      @Override
      public final void onReceive(Context context, Intent intent) {
         if (!NetworkStateWatcher.this.registered) {
            return;
         }

         String action = intent.getAction();
         if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            NetworkInfo info = NetworkStateWatcher.this.connectivityManager.getActiveNetworkInfo();
            if (info != null) {
               int type = info.getType();
               // No network has been reported yet: only a connected network counts, and its type
               // becomes the new lastType.
               if (NetworkStateWatcher.this.lastType == -1) {
                  if (!info.isConnected()) {
                     return;
                  }

                  if (NetworkStateWatcher.this.listener == null) {
                     return;
                  }

                  NetworkStateWatcher.this.listener.onNetworkAvailable();
                  NetworkStateWatcher.this.lastType = type;
               } else {
                  // The type changed, e.g. Wi-Fi to mobile: a disconnected new network reports
                  // loss only, while a connected one reports loss and then availability.
                  if (type != NetworkStateWatcher.this.lastType) {
                     if (!info.isConnected()) {
                        if (NetworkStateWatcher.this.listener == null) {
                           return;
                        }

                        NetworkStateWatcher.this.listener.onNetworkUnavailable();
                        NetworkStateWatcher.this.lastType = -1;
                        return;
                     }

                     if (NetworkStateWatcher.this.listener == null) {
                        return;
                     }

                     NetworkStateWatcher.this.listener.onNetworkUnavailable();
                     NetworkStateWatcher.this.lastType = -1;
                     NetworkStateWatcher.this.listener.onNetworkAvailable();
                     NetworkStateWatcher.this.lastType = type;
                     return;
                  }

                  // Same type as before: a repeated connected broadcast does nothing, and a
                  // disconnected one reports loss.
                  if (!info.isConnected()) {
                     if (NetworkStateWatcher.this.listener == null) {
                        return;
                     }

                     NetworkStateWatcher.this.listener.onNetworkUnavailable();
                     NetworkStateWatcher.this.lastType = -1;
                     return;
                  }
               }
            } else {
               // There is no active network at all; this is reported once as loss unless lastType
               // is already -1.
               if (NetworkStateWatcher.this.lastType == -1) {
                  return;
               }

               if (NetworkStateWatcher.this.listener == null) {
                  return;
               }

               NetworkStateWatcher.this.listener.onNetworkUnavailable();
               NetworkStateWatcher.this.lastType = -1;
            }
         }
      }
   };

   public NetworkStateWatcher(Context context) {
      new PhoneStateListener() {
         @Override
         public final void onSignalStrengthsChanged(SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);
            signalStrength.getLevel();
         }
      };
      appContext = context;
      // Starts at -1 so the first connected broadcast fires onNetworkAvailable.
      lastType = -1;
      connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

      StringBuilder sb = new StringBuilder();
      sb.append("connectivityManager ");
      sb.append(connectivityManager == null ? "null" : "not null");
      String message = sb.toString();
      Log.i("NetworkStateWatcher", message);
   }
}
