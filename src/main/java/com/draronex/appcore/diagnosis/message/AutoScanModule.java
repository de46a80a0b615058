package com.draronex.appcore.diagnosis.message;

import com.draronex.dcloud.models.DiagnosticReport;

import java.io.Serializable;

/**
 * One module of an auto-scan report with its trouble codes; field names follow the report model.
 */
public class AutoScanModule implements Serializable {
    public String ModuleName;
    public DiagnosticReport.VehicleTroubleCode[] TroubleCode;
}
