package com.draronex.appcore.diagnosis.message;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

/**
 * Form screen (code 42): a title and the form layout the package sent as JSON.
 */
public class FormMessage implements Serializable {
    /**
     * The layout as the package wrote it; every key is kept and sent on unchanged.
     */
    public static class FormLayout extends JSONObject {
    }

    public String title;
    public FormLayout formLayout;
}
