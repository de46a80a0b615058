/*
 * Adds the card password to the fields of PadCloudWebServiceParameter.
 */
package com.draronex.dcloud.models;

/**
 * 激活服务卡参数
 */
public class ActivateSubscriptionServiceParameter extends PadCloudWebServiceParameter {
    public String CardPassword;
}
