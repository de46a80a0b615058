/*
 * Base for upgrade-service requests: ticket, culture and server fields. It also has a pair of
 * helpers that swap "+" for "[ADD]" and back. toString renders the request as JSON.
 */
package com.draronex.dcloud.models;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSON;

public class PadCloudUpgradeWebServiceParameter extends BaseParameter {
    /**
     * 设备用户标识
     */
    public String Ticket;

    /**
     * 文化区信息
     */
    public String CultureInfo;
    /**
     * 区域标识
     */
    public String Server;

    /**
     * Replaces every "+" with "[ADD]". Example: "a+b" becomes "a[ADD]b". A null text throws
     * NullPointerException.
     */
    public static String ChangeSpecialCharacters(String text) {
        return text.replace("+", "[ADD]");
    }

    /**
     * Reverses the swap. Any "[ADD]" already in the input also becomes "+".
     */
    public static String RestoreSpecialCharacters(String text) {
        return text.replace("[ADD]", "+");
    }

    @NonNull
    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
