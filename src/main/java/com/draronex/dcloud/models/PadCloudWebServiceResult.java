/*
 * Base for web-service replies with a timestamp, a renew time and a session id.
 */
package com.draronex.dcloud.models;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

public class PadCloudWebServiceResult implements Serializable {
    /**
     * 时间戳
     */
    public long Timestamp;
    /**
     * 更新时间
     */
    public long RenewTime;
    /**
     * Left out when the object is written to JSON, but still read when JSON is parsed into it.
     */
    @JSONField(serialize = false)
    public String SessionID;
}
