package com.draronex.dcloud.models;

import android.text.TextUtils;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * A user's score for one cloud file, as the web front end sends it.
 */
public class UserScoreParameter implements Serializable {
    public String sno;
    public String url;
    public float score;

    /**
     * Builds the form body, e.g. "sno=S1&url=a%2Fb.bin&score=4.0". Empty fields are left out.
     */
    public String toHttpGetParameter() {
        StringBuilder builder = new StringBuilder();
        if (!TextUtils.isEmpty(sno)) {
            builder.append("sno=").append(sno).append("&");
        }
        if (!TextUtils.isEmpty(url)) {
            try {
                builder.append("url=").append(URLEncoder.encode(url, "UTF-8")).append("&");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        builder.append("score=").append(score);
        return builder.toString();
    }
}
