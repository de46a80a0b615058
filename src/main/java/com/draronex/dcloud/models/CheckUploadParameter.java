package com.draronex.dcloud.models;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;
import java.util.List;

/**
 * Asks which of the named objects the device has already uploaded.
 */
public class CheckUploadParameter implements Serializable {
    public String sno;
    public List<String> objectNames;

    /**
     * Returns the public fields as a JSON object, as ListFileParameter does.
     */
    public String toJsonHttpGetParameter() {
        return JSON.toJSONString(this);
    }
}
