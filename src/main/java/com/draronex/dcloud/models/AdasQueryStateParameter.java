package com.draronex.dcloud.models;

/**
 * 基础参数
 */
public class AdasQueryStateParameter extends PadCloudWebServiceParameter {

    // 设备的序列号
    public String PadSerialNo;

}
