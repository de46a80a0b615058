package com.draronex.appcore.diagnosis.message;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;

/**
 * TSL menu screen (code 44): the menus read from the package's menu file, translated.
 */
public class TSLMenuMessage implements Serializable {
    public static class TSLMenu implements Serializable {
        public String title;
        public String description;
    }

    public String title;
    public TSLMenu[] menus;

    /**
     * The JSON body sent to the front end.
     */
    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
