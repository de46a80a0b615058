package com.draronex.dcloud.models;

/**
 * [翻译结果] One translated value per TranslateParameter.transKeys entry, in the same order.
 */
public class TranslateResult extends PadCloudWebServiceResult {
    public String[] transValues;
}
