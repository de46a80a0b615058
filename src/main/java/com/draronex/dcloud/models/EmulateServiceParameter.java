/*
 * Request carrying an AlgNo, raw AlgParam bytes and an EnableQueue flag.
 */
package com.draronex.dcloud.models;

public class EmulateServiceParameter extends PadCloudWebServiceParameter {
	
	 public String AlgNo;

	 public byte[] AlgParam;

	 public boolean EnableQueue;
}
