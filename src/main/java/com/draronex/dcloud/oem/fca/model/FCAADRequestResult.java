/*
 * Reply to the request call; success needs sgwChallengeResponse and sessionID.
 */
package com.draronex.dcloud.oem.fca.model;

public class FCAADRequestResult extends FCABaseResult {
    public String sgwChallengeResponse;
    public String sessionID;
}
