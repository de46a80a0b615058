/*
 * Serializable OSS authorization result holding a file path from the JSON field FullPath, a URL
 * and request headers sent as name/value pairs, which getHeaders turns into a map.
 */
package com.draronex.dcloud.result;

import com.alibaba.fastjson.annotation.JSONField;

import pinyin.ArrayUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class GetOSSAuthorizeResult implements Serializable {
    public static class OSSRequestHeader {
        public String Name;
        public String Value;
    }

    @JSONField(name = "FullPath")
    public String OSSFilePath;

    public String Url;
    public OSSRequestHeader[] Headers;

    /**
     * 请求的一些头信息
     */
    @JSONField(deserialize = false, serialize = false)
    public Map<String, String> getHeaders() {
        // Returns null rather than an empty map when ArrayUtils reports no headers.
        if (ArrayUtils.isEmpty(Headers)) {
            return null;
        }

        var map = new HashMap<String, String>();
        for (var header : Headers) {
            if (header != null) {
                // Null entries are skipped, and a repeated Name keeps the value of its last entry.
                map.put(header.Name, header.Value);
            }
        }

        return map;
    }
}
