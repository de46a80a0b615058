/*
 * Request carrying five public strings for a third-party account activation call.
 */
package com.draronex.dcloud.models;

public class ThirdActivateAccountParameter extends PadCloudWebServiceParameter {
    public String AType;
    public String SerialNo;
    public String Station;
    public String StationName;
    public String ThirdCode;
}
