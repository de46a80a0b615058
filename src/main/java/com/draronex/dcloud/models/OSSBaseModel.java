package com.draronex.dcloud.models;

/**
 * Reply of GetAuthFile: the authorized address in Data.
 */
public class OSSBaseModel extends PadCloudWebServiceResult {
    public OSSBaseModelData Data;

    public static class OSSBaseModelData implements java.io.Serializable {
        public String url;
    }
}
