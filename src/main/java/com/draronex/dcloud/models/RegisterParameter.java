/*
 * Registration request fields added on top of whatever BaseParameter carries.
 */
package com.draronex.dcloud.models;

/**
 * [注册服务发送信息]<br>
 */
public class RegisterParameter extends BaseParameter {
    public String Phone;
    public String CheckCode;
    public String SerialNo;
    public String ActivateCode;
}
