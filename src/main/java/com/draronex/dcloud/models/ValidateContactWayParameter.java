/*
 * Request with a client id plus the email and phone to check for duplicates.
 */
package com.draronex.dcloud.models;

public class ValidateContactWayParameter extends PadCloudWebServiceParameter {
    /**
     * 用户ID
     */
    public String ClientID;
    /**
     * 邮箱
     */
    public String Email;

    /**
     * 手机号码
     */
    public String Phone;
}
