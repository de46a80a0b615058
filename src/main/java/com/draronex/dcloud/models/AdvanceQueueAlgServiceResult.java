/*
 * Groups two response types as static nested classes: one returns an integer Order, the other a
 * Data string.
 */
package com.draronex.dcloud.models;

/**
 * 高级排队算法结果
 */
public class AdvanceQueueAlgServiceResult {

    /**
     * 入队pin算法结果
     */
    public static class VWPinOrderResult extends PadCloudWebServiceResult {
        public int Order;
    }

    /**
     * 查询pin算法结果
     */
    public static class VWPinStateResult extends PadCloudWebServiceResult {
        public String Data;
    }
}
