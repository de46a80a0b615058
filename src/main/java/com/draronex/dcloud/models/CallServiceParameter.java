package com.draronex.dcloud.models;

/**
 * Parameter of the generic CallService method: the named service, the path invoked on it and the
 * content sent there.
 */
public class CallServiceParameter extends PadCloudWebServiceParameter {
    /**
     * 服务名称
     */
    public String ServiceName;
    /**
     * 调用路径
     */
    public String Invoke;
    /**
     * 调用内容
     */
    public String Content;
    /**
     * 内容类型
     */
    public String ContentType;
    /**
     * Whether the server checks the session; callers clear it for calls made without a login.
     */
    public boolean CheckSession = true;
}
