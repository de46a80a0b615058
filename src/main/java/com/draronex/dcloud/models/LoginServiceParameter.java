/*
 * Login request: a time offset, a network operator tag and a client id, plus the session fields.
 */
package com.draronex.dcloud.models;

public class LoginServiceParameter extends PadCloudWebServiceParameter {
    /**
     * 时间偏移
     */
    public long TimeOffset;
    /**
     * 网络运营商标识
     */
    public String NetworkTag;
    /**
     * 客户端ID
     */
    public String ClientID;
}
