/*
 * Device identity fields plus a random value for a security session request, sent under
 * single-letter keys.
 */
package com.draronex.dcloud.parameter;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * The parent is the models BaseParameter, not the one in this package.
 */
public class GetSecuritySessionInfoParameter extends com.draronex.dcloud.models.BaseParameter {

    @JSONField(name = "s")
    public String serialNo;

    @JSONField(name = "c")
    public String cpuId;

    @JSONField(name = "h")
    public String macAddress;

    @JSONField(name = "p")
    public String aesPassword;

    @JSONField(name = "r")
    public long random;
}
