/*
 * Extends the base result with a signature and an expiry value, which fastjson maps from the
 * capitalized Signature and Expires keys.
 */
package com.draronex.dcloud.models;

import com.alibaba.fastjson.annotation.JSONField;

public class SendCheckCodeResult extends BaseResult {
    @JSONField(name = "Signature")
    private String signature;

    /**
     * Boxed Long, so a missing Expires key leaves null.
     */
    @JSONField(name = "Expires")
    private Long expires;

    public Long getExpires() {
        return expires;
    }

    public String getSignature() {
        return signature;
    }

    public void setExpires(Long expires) {
        this.expires = expires;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }
}
