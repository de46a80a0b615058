/*
 * Generic reply wrapper with an error code, a message and a typed payload. The alternate JSON
 * names let replies that use code/Code, msg, or data/Body fill the same fields. isSuccess treats
 * code 0 as success.
 */
package com.draronex.dcloud.models;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

public class OperatingResult<T> implements Serializable {
    /**
     * 错误码，0 表示操作成功
     */
    @JSONField(alternateNames = {"code", "Code"})
    public int ErrorCode;
    /**
     * 消息
     */
    @JSONField(alternateNames = "msg")
    public String Message;
    /**
     * 实体结果
     */
    @JSONField(alternateNames = {"data", "Body"})
    public T Result;

    public OperatingResult() {
    }

    public OperatingResult(int ErrorCode) {
        this.ErrorCode = ErrorCode;
    }

    public boolean isSuccess() {
        return ErrorCode == 0;
    }

    @NonNull
    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }

}
