/*
 * Serializable record of an activation, read from JSON with fastjson and written back as JSON.
 * fromJson returns null for empty input or a parse failure instead of throwing. Equality compares
 * the serial number, activation code, device serial number and activation flag; datetime takes no
 * part in it.
 */
package com.draronex.settings;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;

public class AdasProfile implements Serializable {

    private String activateCode;
    private String datetime;
    private String deviceSerialNo;
    private String serialNo;
    /**
     * Stays false when the JSON has no such field.
     */
    private boolean activate = false;

    public static AdasProfile fromJson(String json) {
        try {
            // Empty or null JSON gives null without invoking the parser.
            if (TextUtils.isEmpty(json)) return null;
            return JSON.parseObject(json, AdasProfile.class);
        } catch (Exception x) {
            x.printStackTrace();
        }
        return null;
    }

    public String getActivateCode() {
        return activateCode;
    }

    public String getDatetime() {
        return datetime;
    }

    public String getDeviceSerialNo() {
        return deviceSerialNo;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public boolean isActivate() {
        return activate;
    }

    public void setActivate(boolean activate) {
        this.activate = activate;
    }

    public void setActivateCode(String activateCode) {
        this.activateCode = activateCode;
    }

    public void setDatetime(String datetime) {
        this.datetime = datetime;
    }

    public void setDeviceSerialNo(String deviceSerialNo) {
        this.deviceSerialNo = deviceSerialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    @NonNull
    @Override
    public String toString() {
        // fastjson writes the bean properties through the getters, so these fields appear in the
        // output.
        return JSON.toJSONString(this);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) return true;
        if (!(obj instanceof AdasProfile)) return false;
        AdasProfile another = (AdasProfile)obj;
        // TextUtils.equals treats two nulls as equal, so two profiles with no codes set and the
        // same flag compare equal.
        return (TextUtils.equals(another.getSerialNo(), this.getSerialNo()) &&
                TextUtils.equals(another.getActivateCode(), this.getActivateCode()) &&
                TextUtils.equals(another.getDeviceSerialNo(), this.getDeviceSerialNo()) &&
                another.isActivate() == this.isActivate());
    }
}
