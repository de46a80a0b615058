/*
 * Request fields for a version check; CurrentVersion is a boxed Integer, so it may stay null.
 */
package com.draronex.dcloud.models;

public class CheckAppVersionServiceParameter extends PadCloudWebServiceParameter {
    public String ProductID;
    public String ClientID;
    public String PID;
    public Integer CurrentVersion;
    public String OSVersion;
    public String Characters;
}
