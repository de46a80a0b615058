package com.draronex.diagnostic.davm;

/**
 * 安卓版本C虚拟机接口
 */
public class NativeCoreInterface {

    /**
     * The davm_ncif library loads when this class is first used; if it is missing, that use throws
     * UnsatisfiedLinkError.
     */
    public static final int DEFAULT_VALUE = 0;

    static {
        // 注册安卓版本C虚拟机支持库
        System.loadLibrary("davm_ncif");
    }

    /**
     * 启动诊断镜像C虚拟机
     *
     * @param holder     异步上下文
     * @param readerTask 消息读任务id
     * @param writerTask 消息写器任务id
     * @param args       运行时传递的参数
     */
    public static native int run(String holder, int readerTask, int writerTask, String[] args);
}
