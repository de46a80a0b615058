/*
 * Request fields: an activation code with the device and part serial numbers.
 */
package com.draronex.dcloud.models;

/**
 * 基础参数
 */
public class AdasActivateParameter extends PadCloudWebServiceParameter {

    public String ActivateCode;

    // 设备的序列号
    public String PadSerialNo;

    // 配件的序列号
    public String PartSerialNo;
}
