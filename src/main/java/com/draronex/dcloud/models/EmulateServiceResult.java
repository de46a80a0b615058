/*
 * Response carrying an integer Code, a Msg text and a Data string.
 */
package com.draronex.dcloud.models;

public class EmulateServiceResult extends PadCloudWebServiceResult {

    public int Code;
	public String Msg;
	public String Data;

}
