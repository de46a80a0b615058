/*
 * Base for result objects; toString serialises the whole object to a JSON string through fastjson.
 */
package com.draronex.dcloud.models;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;

/**
 * 返回值的基础类
 */
public class BaseResult implements Serializable {
    @NonNull
    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
