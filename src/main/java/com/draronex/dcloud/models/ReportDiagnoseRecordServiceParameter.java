/*
 * Request body for reporting a diagnosis record. It reuses DiagnosticReport's nested client,
 * module and location types alongside plain vehicle fields, all public and unchecked.
 */
package com.draronex.dcloud.models;

public class ReportDiagnoseRecordServiceParameter extends PadCloudWebServiceParameter {
    public DiagnosticReport.ClientInfo Client;
    public String DiagPath;
    public Integer Mileage;
    public DiagnosticReport.VehicleModule[] Module;
    public String PlateNumber;
    public DiagnosticReport.Location Position;
    public String Time;
    public String Unit;
    public String VIN;
    public String VehicleName;
    public String VehicleYear;
}
