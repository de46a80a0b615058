/*
 * Keeps one LoginState up to date with device connectivity and passes network changes on to
 * registered listeners. The constructor makes this monitor the NetworkStateWatcher's listener, so
 * when the watcher reports a change it calls onNetworkAvailable or onNetworkUnavailable here.
 * Those methods set the shared LoginState flags and then notify every listener added through
 * addListener or its alias methods. refreshState must run before any receiver is registered: it
 * resets the state, attaches the ProfileManager singleton, registers the connectivity receiver on
 * its first call, and records whether the device is physical.
 */
package com.draronex.settings;

import android.app.Activity;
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

public final class NetworkStateMonitor implements NetworkListener {
    public NetworkStateWatcher monitor;
    public LoginState state;
    public Context context;
    /**
     * Guarded by synchronizing on the list itself; both adding and the snapshots taken during
     * dispatch hold that lock.
     */
    public ArrayList<NetworkListener> listeners;
    /**
     * The activity showing the start page; set by StartPage.
     */
    public Activity activity;

    // The names callers use for the watcher and for the one LoginState; each refers to the same
    // object for the monitor's whole life.
    public final NetworkStateWatcher watcher;
    public final LoginState loginState;
    public final LoginState settings;
    public final LoginState config;
    public final LoginState service;
    public final LoginState environment;
    public final LoginState cloudConfig;
    public final LoginState cloudClient;
    public final LoginState manager;
    public final LoginState session;
    public final LoginState store;

    public NetworkStateMonitor(Context context) {
        this.context = context;
        this.monitor = new NetworkStateWatcher(context);
        // The watcher calls back into this monitor through this field, so refreshState and the
        // watcher's receiver both end in the callbacks below.
        this.monitor.listener = this;
        this.state = new LoginState();
        this.listeners = new ArrayList<>();
        this.watcher = this.monitor;
        this.loginState = this.settings = this.config = this.service = this.environment = this.state;
        this.cloudConfig = this.cloudClient = this.manager = this.session = this.store = this.state;
    }

    public final LoginState getSettings() {
        return this.state;
    }

    public final LoginState refreshState() {
        LoginState accountState = this.state;
        accountState.connected = false;
        accountState.connectionType = AppHelper.getVersionName(this.context);
        AppHelper.getVersionCode(this.context);
        accountState.setProfile(ProfileManager.getInstance(this.context));
        // The flags are cleared only before the first registration, which may set them straight
        // back to true through onNetworkAvailable. On later calls the flags keep whatever the
        // watcher last reported.
        if (!this.monitor.registered) {
            accountState.networkAvailable = false;
            accountState.online = false;
        }
        // Register the connectivity receiver once and report an already active connection
        NetworkStateWatcher watcher = this.monitor;
        if (!watcher.registered) {
            IntentFilter filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
            watcher.appContext.registerReceiver(watcher.connectivityReceiver, filter);
            NetworkInfo activeNetworkInfo = watcher.connectivityManager.getActiveNetworkInfo();
            if (activeNetworkInfo != null) {
                int type = activeNetworkInfo.getType();
                if (activeNetworkInfo.isConnected()) {
                    NetworkListener listener = watcher.listener;
                    if (listener != null) {
                        // The constructor made this monitor the watcher's listener, so this
                        // reaches onNetworkAvailable below. lastType is recorded only when a
                        // listener exists.
                        listener.onNetworkAvailable();
                        watcher.lastType = type;
                    }
                }
            }
            // Set even when no network is active, so the receiver is registered at most once per
            // watcher.
            watcher.registered = true;
        }
        String device = DeviceCompat.getCharacters(this.context);
        // Locale.ENGLISH keeps the upper-casing independent of the device language. For example, a
        // value such as "xx-phy-2" becomes "XX-PHY-2", contains "PHY" and gives 1; null or empty
        // gives 0.
        accountState.phyType = !TextUtils.isEmpty(device) && device.toUpperCase(Locale.ENGLISH).contains("PHY") ? 1 : 0;
        return accountState;
    }

    @Override
    public final void onNetworkAvailable() {
        this.state.networkAvailable = true;
        this.state.online = true;
        Iterator<app.network.NetworkListener> iterator;
        synchronized (this.listeners) {
            // Copies the list under the lock and then iterates the copy without it, so a listener
            // that registers another listener during the callback cannot disturb the loop.
            iterator = new ArrayList<>(this.listeners).iterator();
        }
        while (iterator.hasNext()) {
            app.network.NetworkListener listener = iterator.next();
            try {
                // An exception from one listener is swallowed so that the listeners after it are
                // still notified.
                listener.onNetworkAvailable();
            } catch (Exception ignored) {
            }
        }

    }

    @Override
    public final void onNetworkUnavailable() {
        this.state.networkAvailable = false;
        this.state.online = false;
        Iterator<app.network.NetworkListener> iterator;
        synchronized (this.listeners) {
            iterator = new ArrayList<>(this.listeners).iterator();
        }
        while (iterator.hasNext()) {
            app.network.NetworkListener listener = iterator.next();
            try {
                listener.onNetworkUnavailable();
            } catch (Exception ignored) {
            }
        }
    }

    public final void register(NetworkListener networkListener) {
        addListener(networkListener);
    }

    public final void registerNetworkListener(NetworkListener networkListener) {
        addListener(networkListener);
    }

    public final void addNetworkListener(NetworkListener networkListener) {
        addListener(networkListener);
    }

    /**
     * Null is ignored, and a listener already in the list (by equals) is not added twice, so each
     * listener is notified once per change. register, registerNetworkListener and
     * addNetworkListener all end here.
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
