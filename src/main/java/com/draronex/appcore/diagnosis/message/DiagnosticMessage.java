package com.draronex.appcore.diagnosis.message;

import java.io.Serializable;

/**
 * The message a diagnosis session hands to its listener: the package id, the message code and
 * its JSON body. One instance is reused for the whole session.
 */
public class DiagnosticMessage implements Serializable {
    private String appId;
    private int code;
    private String body;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }
}
