/*
 * Reply to the initiate call; oemBuffer and sessionID together mark success.
 */
package com.draronex.dcloud.oem.fca.model;

public class FCAADInitiateResult extends FCABaseResult {
    public String oemBuffer;
    public String sessionID;
}
