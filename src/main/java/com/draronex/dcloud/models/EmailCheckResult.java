/*
 * Response with a check code and two long values, Timestamp and RenewTime.
 */
package com.draronex.dcloud.models;

public class EmailCheckResult extends PadCloudWebServiceResult {

    public String CheckCode; // 验证码
    public long Timestamp;
    public long RenewTime;
}
