/*
 * Sets up app-wide state at process start. It silences the Logger library, registers an activity
 * lifecycle logger and publishes itself in AppContextHolder. It then builds the network state
 * monitor, marks the refreshed login state as not connected and starts a background
 * MultiTaskRunnable. onTerminate calls stopReceiver to unregister the monitor's connectivity
 * receiver.
 */
package com.peldatix;

import android.app.Application;
import android.content.Context;

import androidx.multidex.MultiDex;

import appcontext.AppContextHolder;

import com.orhanobut.logger.Logger;
import com.draronex.settings.LoginState;
import com.draronex.settings.NetworkStateMonitor;

import app.network.NetworkStateWatcher;

public class DiagnosticApplication extends Application {
    /**
     * Passed as the type argument when the background MultiTaskRunnable is created in onCreate.
     */
    public static final int defaultCode = 0;
    public LoginState settingsProfile;
    public NetworkStateMonitor settingsManager;

    public final void stopReceiver() {
        NetworkStateMonitor monitor = settingsManager;
        if (monitor != null) {
            NetworkStateWatcher watcher = monitor.watcher;
            // The registered flag guards against a second unregister, because unregisterReceiver
            // throws IllegalArgumentException for a receiver that is not registered.
            if (watcher.registered) {
                watcher.appContext.unregisterReceiver(watcher.connectivityReceiver);
                watcher.registered = false;
            }
        }
    }


    @Override
    public final void onCreate() {
        super.onCreate();
        Logger.addLogAdapter(new SilentLogAdapter());
        //Android生命周期回调接口
        registerActivityLifecycleCallbacks(new LifecycleLogger());
        AppContextHolder.application = this;

        NetworkStateMonitor monitor = new NetworkStateMonitor(getApplicationContext());
        settingsManager = monitor;
        LoginState state0 = settingsManager.refreshState();
        settingsProfile = state0;
        // The state returned by refreshState is always forced to not connected at startup,
        // whatever its earlier value.
        state0.connected = false;
        Thread thread = new Thread(new MultiTaskRunnable(this, defaultCode));
        thread.start();
    }

    @Override
    public final void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Before any class of a secondary dex is used
        MultiDex.install(this);
    }

    @Override
    public final void onTerminate() {
        stopReceiver();
        super.onTerminate();
    }
}
