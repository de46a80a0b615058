/*
 * Adds a single IsOK flag to the common service result.
 */
package com.draronex.dcloud.models;

public class BooleanServiceResult extends PadCloudWebServiceResult {
    public boolean IsOK;
}
