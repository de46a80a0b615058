package com.draronex.dcloud;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.TimeZone;

/**
 * Small helpers for the cloud requests that are built by hand.
 */
public final class CloudUtils {

    /**
     * URL-encodes a form value as UTF-8, so the "+", "/" and "=" of an encrypted text survive the
     * form body.
     */
    public static String encode(String value) {
        if (value == null)
            return "";
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return value;
        }
    }

    /**
     * The device's time zone ID, for example "Asia/Shanghai".
     */
    public static String getTimeZone() {
        return TimeZone.getDefault().getID();
    }
}
