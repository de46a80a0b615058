package com.peldatix;

import app.network.TrafficMonitor;

/**
 * Only holds the value it was created with.
 */
public final class ConnectCallback implements TrafficMonitor.TrafficListener {

    public final Object value;

    public ConnectCallback(Object value){
        this.value = value;
    }

}
