/*
 * Request for a PIN that carries serial number, VIN, random code, raw seed bytes, algorithm number
 * and check code, plus session fields.
 */
package com.draronex.dcloud.models;

public class GetVPINServiceParameter extends PadCloudWebServiceParameter {
    /**
     * 设备序列号
     */
    public String SerialNo;
    /**
     * 车辆VIN码
     */
    public String VinCode;
    /**
     * 随机码
     */
    public String RandomCode;
    /**
     * 种子数据
     */
    public byte[] vSeed;
    /**
     * 算法编号
     */
    public String AlgNo;
    /**
     * 校验码
     */
    public String CheckCode;
}
