/*
 * Response for the emulate-state request: two integer codes plus a raw byte array, with the base
 * result's timestamps.
 */
package com.draronex.dcloud.models;

public class GetEmulateStateServiceResult extends PadCloudWebServiceResult {
    /**
     * 解密的工作模式
     */
    public int Code;
    /**
     * 解密结果
     */
    public int Data;
    /**
     * 解密数据
     */
    public byte[] Msg;
}
