/*
 * Serializable type with no declared fields. fromJSON returns null for empty input or a parse
 * failure, and toString writes the object back as JSON.
 */
package com.draronex.settings;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;

public class RemoteProfile implements Serializable {

    public static RemoteProfile fromJSON(String json) {
        try {
            if (TextUtils.isEmpty(json)) return null;
            return JSON.parseObject(json, RemoteProfile.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @NonNull
    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
