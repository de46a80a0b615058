/*
 * Request carrying a single position, passed as one string.
 */
package com.draronex.dcloud.models;

public class ReportLocationServiceParameter extends PadCloudWebServiceParameter {
    public String Position;
}
