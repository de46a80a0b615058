/*
 * Response to a version check: upgrade flags, download and OTA package details, external key-value
 * pairs and description lines.
 */
package com.draronex.dcloud.models;

import com.alibaba.fastjson.annotation.JSONField;
import com.draronex.diagnostic.common.KeyValue;

import java.util.Date;

public class CheckAppVersionServiceResult extends PadCloudWebServiceResult {

    public Integer NewVersion;
    public Boolean NeedUpgrade;
    public String URL;
    public String MD5;
    public Date PublishDatetime;
    public String Code;
    public Boolean Forced;
    public String[] Description;
    public KeyValue[] Externals;
    public String OtaPackageUrl;
    public String OtaPackageHash;
    public Long OtaPackageSize;

    /**
     * The JSON key is Folder, not PackageName, so renaming the Java field does not change the wire
     * format.
     */
    @JSONField(name = "Folder")
    public String PackageName;

}
