/*
 * Response that carries raw PIN bytes, with the base result's timestamps.
 */
package com.draronex.dcloud.models;

public class GetVPINServiceResult extends PadCloudWebServiceResult {
    /**
     * PIN 数据
     */
    public byte[] Pin;
}
