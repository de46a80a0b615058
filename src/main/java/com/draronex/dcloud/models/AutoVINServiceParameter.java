package com.draronex.dcloud.models;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds a key=value&key=value content string from a map that is filled by chained
 * putContentParameter calls. An instance used this way must come from create, because only create
 * allocates the map; the no-arg constructor leaves it null, and toContentParameter or
 * putContentParameter would then fail. create also stores each new instance in a static field that
 * the next call replaces.
 */
public class AutoVINServiceParameter implements Serializable {
    private static AutoVINServiceParameter autoVINServiceParameter;
    private Map<String, String> mParameterMap;
    private String Content;
    public String sno;
    public String vin;
    public String ver;

    public AutoVINServiceParameter() {
        Content = "";
    }

    public String toContentParameter() {
        Content = "";
        for (Map.Entry<String, String> mapEntry : mParameterMap.entrySet()) {
            Content += mapEntry.getKey() + "=" + mapEntry.getValue() + "&";
        }
        if (!TextUtils.isEmpty(Content)) {
            // Drops the trailing &, so entries a=1 and b=2 give a=1&b=2, in HashMap iteration
            // order. An empty map leaves Content empty.
            Content = Content.substring(0, Content.lastIndexOf("&"));
        }
        return Content;
    }

    @Override
    public String toString() {
        return "{" +
                "sno:'" + sno + '\'' +
                ", vin:'" + vin + '\'' +
                ", ver:'" + ver + '\'' +
                '}';
    }

    public static AutoVINServiceParameter create(int size) {
        autoVINServiceParameter = new AutoVINServiceParameter();
        autoVINServiceParameter.mParameterMap = new HashMap<>(size);
        return autoVINServiceParameter;
    }

    public AutoVINServiceParameter putContentParameter(String key, String value) {
        mParameterMap.put(key, value);
        return this;
    }
}
