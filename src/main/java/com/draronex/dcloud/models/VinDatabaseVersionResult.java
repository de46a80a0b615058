package com.draronex.dcloud.models;

import java.io.Serializable;

/**
 * Latest VIN database on the cloud: its version and download address.
 */
public class VinDatabaseVersionResult implements Serializable {
    public String ver;
    public String url;
}
