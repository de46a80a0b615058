package com.draronex.dcloud.models;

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
        builder.append(url).append("&");
        builder.append("source").append("=").append("APP");
        return builder.toString();
    }
}
