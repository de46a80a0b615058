/*
 * Groups two request types as static nested classes. One submits Data with SubSys and PayId; the
 * other asks about a RequestID within a SubSys.
 */
package com.draronex.dcloud.models;

public class AdvanceQueueAlgServiceParameter {

    /**
     * 入队pin算法参数
     */
    public static class VWPinParameter extends PadCloudWebServiceParameter {
        public String SubSys;
        public String PayId;
        public String Data;
    }

    /**
     * 查询pin算法参数
     */
    public static class VWPinStateParameter extends PadCloudWebServiceParameter {
        public String SubSys;
        public String RequestID;
    }
}
