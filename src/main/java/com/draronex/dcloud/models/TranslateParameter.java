/*
 * Request listing keys to translate from one language to another, grouped by a category string.
 */
package com.draronex.dcloud.models;

import java.util.List;

/**
 * [翻译参数]
 */
public class TranslateParameter extends PadCloudWebServiceParameter {
    public String category;

    /**
     * 关键字
     */
    public List<String> transKeys;

    /**
     * 目标语言
     */
    public String destLang;
    /**
     * 原始语言
     */
    public String originLang;
}
