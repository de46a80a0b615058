package com.draronex.dcloud.models;

import java.io.Serializable;

/**
 * Where an upload goes: the OSS bucket, its region and the object key.
 */
public class GetUploadUrlResult implements Serializable {
    public String bucketName;
    public String region;
    public String key;
}
