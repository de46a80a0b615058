/*
 * Request fields for sending a check code, added to BaseParameter's fields.
 */
package com.draronex.dcloud.models;

public class SendCheckCodeParameter extends BaseParameter {
    public String Type;
    public String Phone;
    public String Email;
    public String SerialNo;
    public String Hwid;
}
