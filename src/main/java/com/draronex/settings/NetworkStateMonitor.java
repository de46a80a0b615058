package com.draronex.settings;

import android.content.Context;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.draronex.diagnostic.common.AppHelper;
import com.draronex.diagnostic.common.DeviceCompat;

import app.network.NetworkListener;
import app.network.NetworkStateWatcher;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

/**
 * Owns a single LoginState that refreshState resets and returns each time. Forwards the watcher's
 * network events to registered listeners.
 */
public final class NetworkStateMonitor implements NetworkListener {
    public NetworkStateWatcher monitor;
    public LoginState state;
    public Context context;
    public ArrayList<NetworkListener> listeners;

    public NetworkStateMonitor(Context context) {
        this.context = context;
        this.monitor = new NetworkStateWatcher(context);
        this.monitor.listener = this;
        this.state = new LoginState();
        this.listeners = new ArrayList<>();
    }

    /**
     * Clears networkAvailable before registering. On the first call an already active connection
     * sets it back to true through onNetworkAvailable.
     */
    public final LoginState refreshState() {
        LoginState accountState = this.state;
        accountState.connected = false;
        accountState.connectionType = AppHelper.getVersionName(this.context);
        AppHelper.getVersionCode(this.context);
        accountState.profile = ProfileManager.getInstance(this.context);
        accountState.networkAvailable = false;
        // Register the connectivity receiver once and report an already active connection
        NetworkStateWatcher watcher = this.monitor;
        // registered is set only after the initial check, so the receiver is registered once per
        // watcher.
        if (!watcher.registered) {
            IntentFilter filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
            watcher.context.registerReceiver(watcher.receiver, filter);
            NetworkInfo activeNetworkInfo = watcher.connectivityManager.getActiveNetworkInfo();
            if (activeNetworkInfo != null) {
                int type = activeNetworkInfo.getType();
                if (activeNetworkInfo.isConnected()) {
                    NetworkListener listener = watcher.listener;
                    if (listener != null) {
                        // The constructor made this monitor the watcher's listener, so this
                        // reaches onNetworkAvailable below. networkType is recorded only when a
                        // listener exists.
                        listener.onNetworkAvailable();
                        watcher.networkType = type;
                    }
                }
            }
            watcher.registered = true;
        }
        String device = DeviceCompat.getCharacters(this.context);
        // 1 when the device characters contain "PHY" in any case. Locale.ENGLISH keeps
        // upper-casing stable under locales such as Turkish.
        accountState.phyType = !TextUtils.isEmpty(device) && device.toUpperCase(Locale.ENGLISH).contains("PHY") ? 1 : 0;
        return accountState;
    }

    @Override
    public final void onNetworkAvailable() {
        this.state.networkAvailable = true;
        Iterator<app.network.NetworkListener> iterator = this.listeners.iterator();
        while (iterator.hasNext()) {
            app.network.NetworkListener listener = iterator.next();
            try {
                listener.onNetworkAvailable();
            } catch (Exception ignored) {
            }
        }

    }

    @Override
    public final void onNetworkUnavailable() {
        this.state.networkAvailable = false;
        Iterator<app.network.NetworkListener> iterator = this.listeners.iterator();
        while (iterator.hasNext()) {
            app.network.NetworkListener listener = iterator.next();
            try {
                listener.onNetworkUnavailable();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Null and already-registered listeners (by equals) are ignored.
     */
    public final void addListener(NetworkListener networkListener) {
        synchronized (this.listeners) {
            if (networkListener != null) {
                if (!this.listeners.contains(networkListener)) {
                    this.listeners.add(networkListener);
                }
            }
        }

    }

}
