package com.draronex.dcloud.models;

/**
 * 获取诊断解耦数据参数
 */
public class DiagnosticDecouplingParameter extends BaseParameter {
    /**
     * 序列号
     */
    public String sno;

    /**
     * 车型代码
     */
    public String productModelCode;

    /**
     * 语言
     */
    public String lang;
}
