/*
 * Request sending a VIN with six accompanying public string fields, none of them checked here.
 */
package com.draronex.dcloud.models;

public class ReportVINServiceParameter extends PadCloudWebServiceParameter {
    public String carmodel;
    public String carnameplate;
    public String caroutput;
    public String carserie;
    public String carstyle;
    public String vin;
    public String vinpic;
}
