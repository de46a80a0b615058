/*
 * Adds culture and session ID fields shared by session-based requests.
 */
package com.draronex.dcloud.parameter;

public class SessionParameter extends com.draronex.dcloud.models.BaseParameter {
    public String CultureInfo;
    public String SessionID;
}
