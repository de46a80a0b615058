/*
 * Request holding a single Email address to check.
 */
package com.draronex.dcloud.models;

/**
 * 基础参数
 */
public class EmailCheckParmeter extends PadCloudWebServiceParameter {

    public String Email; // 邮箱
}
