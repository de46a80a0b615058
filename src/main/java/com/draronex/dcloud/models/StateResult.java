package com.draronex.dcloud.models;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;

/**
 * Reply of the JSON cloud services: a state code (0 means success), its message and the payload.
 */
public class StateResult<T> implements Serializable {
    /**
     * 状态码，0 表示成功
     */
    public int code;
    /**
     * 消息
     */
    public String msg;
    /**
     * 数据
     */
    public T data;

    @NonNull
    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
