package com.draronex.appcore.common;

/**
 * 
 *         描述：电压数据
 */

public class VoltageModel {
    public Voltage voltage;
    public boolean selectRes;
    //通道索引
    public int chCanHIndex;
    public int chCanLIndex;

    /**
     * The vehicle voltage that the VCI reports (millivolts); null when it reports none.
     */
    public static final class Voltage{
        public Short vehicleVoltage;
    }
}
