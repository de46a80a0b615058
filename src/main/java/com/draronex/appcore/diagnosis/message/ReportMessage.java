package com.draronex.appcore.diagnosis.message;

import java.io.Serializable;

/**
 * The report settings prompt (code 106) and the user's edits that come back from it.
 */
public class ReportMessage implements Serializable {
    public int errorCode;
    public String errorText;
    public String vehicleName;
    public String vehicleYear;
    public String vehicleNumber;
    public String vin;
    public String mileage;
    public String reportName;
    public String unit;
}
