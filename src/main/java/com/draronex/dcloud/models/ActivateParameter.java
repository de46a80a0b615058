/*
 * Holds the fields of an activation request as public fields. The constructor copies the channel
 * info's name into CountryCode when DeviceCompat returns channel info, and otherwise leaves it
 * null.
 */
package com.draronex.dcloud.models;

import com.draronex.diagnostic.common.DeviceCompat;

public class ActivateParameter extends PadCloudWebServiceParameter {
    public String SerialNo;
    public String ActivateCode;
    public String ProductID;
    public String StationName;
    public String NickName;
    public String Station;
    public String ThirdCode;
    public String AccountName;
    public String CountryCode;
    public String Phone;
    public String Password;
    
    public ActivateParameter() {
        if (DeviceCompat.getChannelInfo() != null) {
            CountryCode = DeviceCompat.getChannelInfo().name;
        }
    }

}
