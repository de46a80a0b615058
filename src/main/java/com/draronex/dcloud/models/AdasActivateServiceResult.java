/*
 * Response fields: both serial numbers, the server time, and the bind and end times, all kept as
 * strings.
 */
package com.draronex.dcloud.models;

public class AdasActivateServiceResult extends PadCloudWebServiceResult {

    // 服务器的时间
    public String ServerNow;

    public String PadSerialNo;

    public String PartSerialNo;

    public String BindDateTime;

    public String EndDateTime;
}
