package com.draronex.dcloud.models;

/**
 * Address of the product manual.
 */
public class ProductManualResult extends PadCloudWebServiceResult {
    public String downloadUrl;
}
