package com.draronex.dcloud.models;

/**
 * Asks for an authorized address of one object in an OSS bucket.
 */
public class GetAuthFileParameter extends PadCloudWebServiceParameter {
    public String Bucket;
    public String Key;
    public String Region;
    public String Params;
}
