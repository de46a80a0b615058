/*
 * Request body that carries an algorithm number and a request id, on top of the session fields in
 * PadCloudWebServiceParameter.
 */
package com.draronex.dcloud.models;

public class GetEmulateStateServiceParameter extends PadCloudWebServiceParameter {
    /**
     * 算法编号
     */
    public String AlgNo;
    /**
     * 请求ID
     */
    public String ReqId;
}
