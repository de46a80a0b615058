/*
 * Login reply; IdToken authorizes the later calls and the logout.
 */
package com.draronex.dcloud.oem.fca.model;

public class FCALoginResult extends FCABaseResult {
    public String IdToken;
    public String RefreshToken;
    public int ExpiresIn;
}
