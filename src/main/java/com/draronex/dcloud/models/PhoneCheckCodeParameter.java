/*
 * Request that sends a phone number for a check code, with the session fields.
 */
package com.draronex.dcloud.models;

public class PhoneCheckCodeParameter extends PadCloudWebServiceParameter {
    /**
     * 手机号码
     */
    public String Phone;

}
