package com.draronex.appcore.diagnosis.message;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;

/**
 * Planned detection menu (code 48): a title and items of title and text.
 */
public class PlannedDetectionMenuMessage implements Serializable {
    public static class MenuItem implements Serializable {
        public String title;
        public String text;
    }

    public String title;
    public MenuItem[] items;

    /**
     * The JSON body sent to the front end.
     */
    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
