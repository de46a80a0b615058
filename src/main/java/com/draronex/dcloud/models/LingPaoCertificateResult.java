/*
 * Holds three strings from a certificate response: cert, pass and notAfter. isCertificateValid
 * accepts the certificate only when all three are present and notAfter lies more than one day
 * ahead. toString renders the object as JSON.
 */
package com.draronex.dcloud.models;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LingPaoCertificateResult implements Serializable {
    public String cert;
    public String pass;
    public String notAfter;

    /**
     * Any empty field, or a notAfter that fails to parse, gives false.
     */
    public boolean isCertificateValid() {
        if (TextUtils.isEmpty(cert))
            return false;
        if (TextUtils.isEmpty(pass))
            return false;
        if (TextUtils.isEmpty(notAfter))
            return false;
        try {
            // The pattern has no zone, so the time is read in the device's default time zone.
            Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(notAfter);
            long duration = date.getTime() - System.currentTimeMillis();
            // More than 24 hours, or 86,400,000 ms, must remain. An expiry exactly 24 hours away
            // still gives false.
            return duration > 24L * 3600 * 1000;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return false;
    }

    @NonNull
    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
