/*
 * Turns a URL into a GET query string of the form url=...&source=APP.
 */
package com.draronex.dcloud.models;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ReqUploadUrlParmeter {

    public String url, source;

    /**
     * [转化成请求HTTP GET参数]<br>
     *
     * @return url=xxx&source=APP
     */
    public String toHttpGetParameter() {
        StringBuilder builder = new StringBuilder();
        builder.append("url").append("=");
        String encodedUrl;
        try {
            // String.valueOf turns a null url into the text null before encoding; URLEncoder
            // writes spaces as + and / as %2F.
            encodedUrl = URLEncoder.encode(String.valueOf(url), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            encodedUrl = String.valueOf(url);
        }
        builder.append(encodedUrl).append("&");
        builder.append("source").append("=").append("APP");
        return builder.toString();
    }
}
