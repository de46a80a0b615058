/*
 * Web-service result carrying a security session id and its remaining time before expiry, mapped
 * from the JSON fields SessionId and RemainingExpirationTime.
 */
package com.draronex.dcloud.result;

import com.alibaba.fastjson.annotation.JSONField;
import com.draronex.dcloud.models.PadCloudWebServiceResult;

public class GetSecuritySessionInfoResult extends PadCloudWebServiceResult {
    /**
     * 会话ID
     */
    @JSONField(name = "SessionId")
    public String sessionId;

    /**
     * 剩余失效时间
     */
    @JSONField(name = "RemainingExpirationTime")
    public int remainingExpirationTime;
}
