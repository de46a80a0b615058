/*
 * Carries the outcome of an account call, a client ID and a success flag, through bean accessors
 * named after the capitalised fields.
 */
package com.draronex.dcloud.models;

/**
 * 账户功能的返回对象
 */
public class AccountRegisterResult {
    private String ClientID;
    private boolean IsOK;

    public String getClientID() {
        return ClientID;
    }

    public boolean isIsOK() {
        return IsOK;
    }

    public void setClientID(String ClientID) {
        this.ClientID = ClientID;
    }

    public void setIsOK(boolean IsOK) {
        this.IsOK = IsOK;
    }
}
