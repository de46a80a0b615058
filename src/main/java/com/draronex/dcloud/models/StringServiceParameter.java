/*
 * Request whose only added field is a single string value.
 */
package com.draronex.dcloud.models;

public class StringServiceParameter extends PadCloudWebServiceParameter {
    public String String;
}
