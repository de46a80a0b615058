/*
 * Base for request parameters whose string form is their fastjson JSON, including every subclass
 * field.
 */
package com.draronex.dcloud.parameter;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;

public class BaseParameter implements Serializable {

    @Override
    @NonNull
    public String toString() {
        return JSON.toJSONString(this);
    }
}
