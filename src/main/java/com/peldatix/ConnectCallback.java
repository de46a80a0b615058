package com.peldatix;

import app.network.TrafficMonitor;

/**
 * Only holds the object it was created with: the plugin, when it listens to the traffic monitor.
 */
public final class ConnectCallback implements TrafficMonitor.TrafficListener {

    public final Object plugin;

    public ConnectCallback(Object plugin){
        this.plugin = plugin;
    }

}
