package com.draronex.dcloud.models;

import java.io.Serializable;

/**
 * Latest UI package on the cloud: its version and download address.
 */
public class UIVersionModel implements Serializable {
    public String ver;
    public String url;
}
