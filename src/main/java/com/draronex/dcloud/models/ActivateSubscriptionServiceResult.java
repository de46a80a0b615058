package com.draronex.dcloud.models;

/**
 * 激活服务卡结果
 */
public class ActivateSubscriptionServiceResult extends BooleanServiceResult {
    /**
     * Set by the server when the activation changed the client configuration.
     */
    public boolean RefreshClientConfig;

    public boolean needRefreshClientConfig() {
        return RefreshClientConfig;
    }
}
