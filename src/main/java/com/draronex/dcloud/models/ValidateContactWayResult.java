package com.draronex.dcloud.models;

/**
 * 验证联系方式是否重复集合返回结果
 */
public class ValidateContactWayResult extends PadCloudWebServiceResult {
    /**
     * 结果
     */
    public boolean IsOK;
}
