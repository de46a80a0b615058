package com.draronex.dcloud.models;

import java.io.Serializable;

/**
 * Signed policy for a direct OSS form upload.
 */
public class OssDirectParamResult implements Serializable {
    public String policy;
    public String OSSAccessKeyId;
    public String signature;
}
