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
     * Has no fields; it only gives the voltage member its type.
     */
    public static final class Voltage{

    }
}
