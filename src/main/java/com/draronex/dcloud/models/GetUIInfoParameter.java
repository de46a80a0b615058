/*
 * Request for UI information for one device serial, with a long timestamp added to the
 * upgrade-service fields.
 */
package com.draronex.dcloud.models;

public class GetUIInfoParameter extends PadCloudUpgradeWebServiceParameter {
    /**
     * 设备序列号
     */
    public String ProductSN;

    public long Timestamp;
}
