/*
 * Pooled message exchanged with the diagnostic VM. It holds a version, a type, a sub-code, a body
 * size and a body byte array, plus constants naming the types and the codes used under each type.
 * Instances come from a Netty Recycler through newInstance and go back through recycle.
 * buildExitMessage gives a ready-made system exit message. A code means something only together
 * with its type, since the same numbers recur across groups.
 */
package com.draronex.diagnostic.davm;

import com.alibaba.fastjson.annotation.JSONField;

import io.netty.util.Recycler;

import message.channel.Recyclable;

/**
 * 诊断镜像 通讯消息对象
 */
public class NativeMessage implements Recyclable {
    /*
     版本
     */
    public static final short VERSION_1_0 = 0x0100;

    /*
     消息类型
     */
    /**
     * 消息类型 未知
     */
    public static final byte MESSAGE_TYPE_UNKNOWN = 0;

    /**
     * 消息类型 系统级别
     */
    public static final byte MESSAGE_TYPE_SYSTEM = 1;

    /**
     * 消息类型 开发调试相关消息
     */
    public static final byte MESSAGE_TYPE_DEVELOPMENT = 2;

    /**
     * 消息类型 与旧版本通讯消息
     */
    public static final byte MESSAGE_TYPE_LEGACY_BASE = 120;

    /**
     * 消息类型 与旧版本通讯消息(用户层级消息) VIN码变更、自检状态变更等
     */
    public static final byte MESSAGE_TYPE_LEGACY_USER = 121;

    /**
     * 消息类型 与旧版本通讯消息(计算完成)
     */
    public static final byte MESSAGE_TYPE_LEGACY_CANDATA_RUN_FINISH = 4;

    /**
     * 消息类型 RPC请求消息
     */
    public static final byte MESSAGE_TYPE_RPC = 101;

    /**
     * 消息类型 RPC响应消息
     */
    public static final byte MESSAGE_TYPE_RPC_RESPONSE = 102;

    /**
     * 消息类型 用户区消息
     */
    public static final byte MESSAGE_TYPE_USER_BASE = 100;

    /**
     * 消息类型 XUI响应
     */
    public static final byte MESSAGE_TYPE_XUI = 5;

    /**
     * 消息类型 XUI退出
     */
    public static final byte MESSAGE_TYPE_XUI_EXIT = 6;

    /**
     * 消息类型 xui更新车辆电压
     */
    public static final byte MESSAGE_TYPE_XUI_VEHICLE_VOLTAGE_CHANGED = 7;
    /**
     * Value 8 sits next to the other XUI types 5 to 7, below MESSAGE_TYPE_USER_BASE (100) and
     * outside the 120-based legacy range.
     */
    public static final byte MESSAGE_TYPE_XUI_OPEN_CAMERA = 8;

    /*
      系统消息母类型
     */
    /**
     * 系统消息母类型 未知
     */
    public static final byte UNKNOWN_MESSAGE_CODE_UNKNOWN = 0;

    /**
     * 系统消息母类型 虚拟机退出
     */
    public static final byte SYSTEM_MESSAGE_CODE_EXIT = 1;

    /**
     * 系统消息母类型 XUI服务控制
     */
    public static final byte SYSTEM_MESSAGE_CODE_UI_EVENT = 2;

    /**
     * 系统消息母类型 系统控制命令
     */
    public static final byte SYSTEM_MESSAGE_CODE_COMMAND = 3;

    /*
      开发调试信息消息子类型
     */
    /**
     * 开发调试信息消息子类型 跟踪信息
     */
    public static final byte DEVELOPMENT_MESSAGE_CODE_VERBOSE = 1;

    /**
     * 开发调试信息消息子类型 消息信息
     */
    public static final byte DEVELOPMENT_MESSAGE_CODE_INFO = 2;

    /**
     * 开发调试信息消息子类型 调试消息
     */
    public static final byte DEVELOPMENT_MESSAGE_CODE_DEBUG = 3;

    /**
     * 开发调试信息消息子类型 警告消息
     */
    public static final byte DEVELOPMENT_MESSAGE_CODE_WARN = 4;

    /**
     * 开发调试信息消息子类型 错误消息
     */
    public static final byte DEVELOPMENT_MESSAGE_CODE_ERROR = 5;

    /**
     * 客户端共享虚拟机消息
     * 客户端旧版本通讯消息子类型 默认
     */
    public static final byte LEGACY_MESSAGE_CODE_DEFAULT = 0;

    /**
     * 客户端共享虚拟机消息
     * 客户端旧版本通讯消息子类型 诊断路径
     */
    public static final byte LEGACY_MESSAGE_CODE_USER_DIAGNOSTIC_PATH = 1;

    /**
     * 客户端共享虚拟机消息
     * 客户端旧版本通讯消息子类型 开始VIN扫描
     */
    public static final byte LEGACY_MESSAGE_CODE_USER_VIN_SCAN_BEGIN = 2;

    /**
     * 客户端共享虚拟机消息
     * 客户端旧版本通讯消息子类型 VIN扫描结束
     */
    public static final byte LEGACY_MESSAGE_CODE_USER_VIN_SCAN_END = 3;

    /**
     * 客户端共享虚拟机消息
     * 客户端旧版本通讯消息子类型 VIN码明细
     */
    public static final byte LEGACY_MESSAGE_CODE_USER_VIN_DETAIL = 4;

    /**
     * 客户端共享虚拟机消息
     * 客户端旧版本通讯消息子类型 自检结果更变
     */
    public static final byte LEGACY_MESSAGE_CODE_USER_SELF_TEST_STATE = 5;

    /**
     * 客户端共享虚拟机消息
     * 客户端旧版本通讯消息子类型 自检结果结束
     */
    public static final byte LEGACY_MESSAGE_CODE_USER_SELF_TEST_STATE_END = 3;

    /**
     * 客户端共享虚拟机消息
     * 客户端旧版本通讯消息子类型 新的自检结果
     */
    public static final byte LEGACY_MESSAGE_CODE_USER_SELF_TEST_STATE_NEW = 6;

    /**
     * 客户端共享虚拟机消息
     * 客户端旧版本通讯消息子类型 XUI 消息
     */
    public static final byte LEGACY_MESSAGE_CODE_XUI = 1;
    /**
     * The legacy codes overlap: LEGACY_MESSAGE_CODE_XUI and
     * LEGACY_MESSAGE_CODE_USER_DIAGNOSTIC_PATH are both 1, and SELF_TEST_STATE_END shares 3 with
     * VIN_SCAN_END. The code alone therefore does not identify a message.
     */
    public static final byte LEGACY_MESSAGE_CODE_UPDATE = 10;

    /**
     * 客户端共享虚拟机消息
     * 客户端旧版本通讯消息子类型 更新进度数据
     */
    public static final byte LEGACY_MESSAGE_CODE_ZOO_PROGRESS = 2;

    /**
     * 客户端共享虚拟机消息
     * 客户端旧版本通讯消息子类型 更新进度数据
     */
    public static final byte LEGACY_MESSAGE_CODE_FIRMWARE_PROGRESS = 1;

    /*
      RPC消息子类型
     */
    /**
     * RPC消息子类型 HTTP网络调用
     */
    public static final byte RPC_MESSAGE_CODE_HTTP = 0;

    /**
     * RPC消息子类型 VCI相关消息
     */
    public static final byte RPC_MESSAGE_CODE_VCI = 1;

    /**
     * RPC消息子类型 云端相关消息
     */
    public static final byte RPC_MESSAGE_CODE_CLOUD = 2;

    /**
     * 消息版本
     */
    private short version;

    /**
     * 消息类型
     */
    private byte type;

    /**
     * 消息子类型
     */
    private byte code;

    /**
     * 消息主体大小
     */
    private short size;

    /**
     * 消息主体
     */
    private byte[] body;

    /*---------------------------FIELDS End-------------------------------------*/

    /**
     * Recycler
     */
    private static final Recycler<NativeMessage> RECYCLER = new Recycler<NativeMessage>() {
        // Called by the Recycler only when its pool has no free instance; the handle is stored so
        // that recycle can return this object to the pool.
        @Override
        public final NativeMessage newObject(Handle handle) {
            NativeMessage result = new NativeMessage();
            result.recyclerHandle = handle;
            return result;
        }
    };

    /**
     * Excluded from fastjson so that JSON conversion never reads or writes the pool handle.
     */
    @JSONField(serialize = false, deserialize = false)
    private Recycler.Handle<NativeMessage> recyclerHandle;

    /**
     * Takes a pooled or new instance and sets version 1.0, unknown type and code, and no body.
     * Size is left as it was, which is 0 both for new objects and for those returned through
     * recycle.
     */
    public static NativeMessage newInstance() {
        NativeMessage m = RECYCLER.get();
        m.version = VERSION_1_0;
        m.type = MESSAGE_TYPE_UNKNOWN;
        m.code = UNKNOWN_MESSAGE_CODE_UNKNOWN;
        m.body = null;
        return m;
    }

    /**
     * 制造一个退出的命令
     */
    public static final NativeMessage buildExitMessage(int exitCode) {
        NativeMessage m = newInstance();
        m.setVersion(VERSION_1_0);
        m.setType(MESSAGE_TYPE_SYSTEM);
        m.setCode(SYSTEM_MESSAGE_CODE_EXIT);
        // A size of 1 matches the one-byte body.
        m.setSize((short) 1);
        m.setBody(new byte[]{(byte) exitCode});
        return m;
    }

    public byte[] getBody() {
        return body;
    }

    public byte getCode() {
        return code;
    }

    public short getSize() {
        return size;
    }

    public byte getType() {
        return type;
    }

    public short getVersion() {
        return version;
    }

    /**
     * Type, code, size and body are cleared before the object is handed back, so a later
     * newInstance does not see the old payload; version is left for newInstance to set. An
     * instance without a handle is cleared but not pooled. After calling this, the caller must
     * drop its reference, because the pool may hand the object out again.
     */
    @Override
    public void recycle() {
        type = MESSAGE_TYPE_UNKNOWN;
        code = UNKNOWN_MESSAGE_CODE_UNKNOWN;
        size = 0;
        body = null;

        if (this.recyclerHandle != null) {
            this.recyclerHandle.recycle(this);
        }
    }

    public void setBody(byte[] body) {
        this.body = body;
    }

    public void setCode(byte code) {
        this.code = code;
    }

    /**
     * The size is stored as given and never checked against the body length; DAVMServiceImpl.send
     * derives it from the body.
     */
    public void setSize(short size) {
        this.size = size;
    }

    public void setType(byte type) {
        this.type = type;
    }

    public void setVersion(short version) {
        this.version = version;
    }
}
