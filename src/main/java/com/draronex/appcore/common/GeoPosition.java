package com.draronex.appcore.common;

/**
 * A located position as the location JSON carries it (parsed with fastjson and sent back to the
 * front end).
 */
public final class GeoPosition {
    public double Latitude;
    public double Longitude;
    public String Address;
    public String PoiName;
    public String AoiName;
}
