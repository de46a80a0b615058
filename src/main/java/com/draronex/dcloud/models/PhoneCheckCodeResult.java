/*
 * Reply with a check code. Its Timestamp and RenewTime hide the fields of the same name in
 * PadCloudWebServiceResult.
 */
package com.draronex.dcloud.models;

public class PhoneCheckCodeResult extends PadCloudWebServiceResult {
    /**
     * 校验码
     */
    public String CheckCode;
    /**
     * 时间戳
     */
    public long Timestamp;
    /**
     * 更新时间
     */
    public long RenewTime;

}
