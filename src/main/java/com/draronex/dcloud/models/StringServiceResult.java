/*
 * Service result whose only added field is a single string value.
 */
package com.draronex.dcloud.models;

public class StringServiceResult extends PadCloudWebServiceResult {
    public String String;
}
