/*
 * Request for language information, keyed by the device serial number plus the upgrade-service
 * ticket, culture and server.
 */
package com.draronex.dcloud.models;

public class GetLanguageInfoParameter extends PadCloudUpgradeWebServiceParameter {
    /**
     * 设备序列号
     */
    public String ProductSN;
}
