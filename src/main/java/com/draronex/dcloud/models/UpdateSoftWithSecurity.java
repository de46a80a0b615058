/*
 * Describes one downloadable software package as public fields and renders it as JSON through
 * JsonUtils. toString and toJsonString give the full object, while toShortString copies six fields
 * into a map for a compact form. Being Serializable, whole instances can be stored or passed
 * through Java serialization.
 */
package com.draronex.dcloud.models;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import json.JsonUtils;

public class UpdateSoftWithSecurity implements Serializable {
    public String ProKeyword;
    public Integer CID;
    public String CategoryName;
    public Integer SNID;
    public String CodeNo;
    public String SelName;
    public Integer CCID;
    public String LanguageCode;
    public String ProductSN;
    public String Version;
    public Date AddTime;
    /**
     * Desc and IncVersions are arrays and go into the JSON as arrays.
     */
    public String[] Desc;
    public Boolean IsCheck;
    public String[] IncVersions;
    public String FileName;
    public String FilePath;
    public String ProductSNFixed;
    public Integer TypeId;
    public Date Deadline;

    private String checkParam(String value) {
        return TextUtils.isEmpty(value) ? "\"\"" : "\"" + value + "\"";
    }

    private String checkParam(String[] values) {
        StringBuilder builder = new StringBuilder();
        builder.append("[");
        if (values != null && values.length != 0) {
            for (int i = 0; i < values.length; i++) {
                String value = values[i];
                builder.append("\"").append(value).append("\"");
                builder.append(",");
            }
            builder.replace(builder.length() - 1, builder.length(), "");
        }
        builder.append("]");
        String result = builder.toString();
        builder.delete(0, builder.length());
        return result;
    }

    private int checkParam(Integer value) {
        return value == null ? 0 : value;
    }

    private long checkParam(Date value) {
        long result = value == null ? System.currentTimeMillis() : value.getTime();
        return result;
    }

    private boolean checkParam(Boolean value) {
        return value != null && value;
    }

    public String toJsonString() {
        return JsonUtils.toJson(this);
    }

    /**
     * Builds a HashMap, so key order in the output follows hashing rather than insertion. Null
     * values are put into the map as well, and how they appear depends on JsonUtils.
     */
    public String toShortString() {
        Map<String, Object> map = new HashMap<>();

        map.put("CodeNo", CodeNo);
        map.put("SelName", SelName);
        map.put("Version", Version);
        map.put("AddTime", AddTime);
        map.put("Desc", Desc);
        map.put("IncVersions", IncVersions);

        return JsonUtils.toJson(map);
    }

    /**
     * Gives the same output as toJsonString, so string concatenation or logging of this object
     * produces its full JSON.
     */
    @Override
    public String toString() {
        return JsonUtils.toJson(this);
    }
}
