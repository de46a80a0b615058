/*
 * Authorization request parameters for an OSS file, adding access and path fields to the session
 * fields.
 */
package com.draronex.dcloud.parameter;

import com.alibaba.fastjson.annotation.JSONField;

public class GetOSSAuthorizeParameter extends SessionParameter {
    public int AccessType;
    public boolean UseClientKey;
    public String BusType;

    /**
     * Sent under the key FilePath.
     */
    @JSONField(name = "FilePath")
    public String OSSFilePath;

    /**
     * Excluded from JSON in both directions, so it stays on the device.
     */
    @JSONField(serialize = false, deserialize = false)
    public String LocalFilePath;

    public GetOSSAuthorizeParameter() {
        super();
        this.AccessType = 1;
    }
}
