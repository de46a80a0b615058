/*
 * Holds the result code and message that every auth reply shares, and turns itself into JSON with
 * fastjson, so subclass fields appear in the string.
 */
package com.draronex.dcloud.oem.fca.model;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;

public class FCABaseResult {
    /**
     * fastjson fills code from either "code" or "errorCode"; -1 means no code arrived.
     */
    @JSONField(alternateNames = "errorCode")
    public int code = -1;

    @JSONField(alternateNames = "errorDesc")
    public String message;

    public FCABaseResult() {
    }

    public FCABaseResult(int code) {
        this.code = code;
    }

    public FCABaseResult(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    @NonNull
    public String toString() {
        return JSON.toJSONString(this);
    }
}
