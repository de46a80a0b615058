/*
 * Collects the vehicle details, client data and scan results of a diagnostic session into one
 * Serializable object, which also maps to JSON through fastjson, for building a report. Nested
 * static classes hold the per-module content. Each VehicleModule holds ECU info, data streams,
 * freeze items and trouble codes; FreezeItem pairs a trouble code with its own data streams;
 * TpmsReport groups TpmsSensor readings. The readiness and content checks are excluded from JSON
 * and only inspect the stored fields.
 */
package com.draronex.appcore.report;

import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;
import com.draronex.appcore.diagnosis.message.AutoScanModule;
import com.draronex.dcloud.models.DiagnosticReport;

import java.io.Serializable;
import java.util.List;

public class ReportTempData implements Serializable {
    private int reportType;
    private String vehicleName;
    private String vehicleModel;
    private String vin;
    private String vehicleYear;
    private String vehicleNumber;
    private String reportName;
    /**
     * Boxed, so it stays null until set, unlike the int fields, which default to 0.
     */
    private Float mileage;
    private AutoScanModule[] scanModules;
    private String diagPath;
    private DiagnosticReport.ClientInfo clientInfo;
    private TpmsReport tpmsReport;
    private String TPMSRunParameter;
    private int unit;
    private DiagnosticReport.Location position;
    private List<VehicleModule> vehicleModules;

    /**
     * 是否准备好了，可生成报告
     */
    @JSONField(serialize = false, deserialize = false)
    public boolean isReportDataReady() {
        // Readiness needs at least one module; a null or empty list gives false. The modules' own
        // contents are not checked here.
        return (vehicleModules != null && vehicleModules.size() > 0);
    }

    public DiagnosticReport.ClientInfo getClientInfo() {
        return clientInfo;
    }

    public void setClientInfo(DiagnosticReport.ClientInfo clientInfo) {
        this.clientInfo = clientInfo;
    }

    public String getDiagPath() {
        return diagPath;
    }

    public void setDiagPath(String diagPath) {
        this.diagPath = diagPath;
    }

    public Float getMileage() {
        return mileage;
    }

    public void setMileage(Float mileage) {
        this.mileage = mileage;
    }

    public DiagnosticReport.Location getPosition() {
        return position;
    }

    public void setPosition(DiagnosticReport.Location position) {
        this.position = position;
    }

    public String getReportName() {
        return reportName;
    }

    public void setReportName(String reportName) {
        this.reportName = reportName;
    }

    public int getReportType() {
        return reportType;
    }

    public void setReportType(int reportType) {
        this.reportType = reportType;
    }

    /**
     * Returns the stored array itself, so changes made by the caller show up in this object.
     */
    public AutoScanModule[] getScanModules() {
        return scanModules;
    }

    public void setScanModules(AutoScanModule[] scanModules) {
        this.scanModules = scanModules;
    }

    public String getTPMSRunParameter() {
        return TPMSRunParameter;
    }

    public void setTPMSRunParameter(String tPMSRunParameter) {
        // The parameter name differs in case from the field, so the assignment needs no this.
        TPMSRunParameter = tPMSRunParameter;
    }

    public TpmsReport getTpmsReport() {
        return tpmsReport;
    }

    public void setTpmsReport(TpmsReport tpmsReport) {
        this.tpmsReport = tpmsReport;
    }

    public int getUnit() {
        return unit;
    }

    public void setUnit(int unit) {
        this.unit = unit;
    }

    public String getVehicleModel() {
        return vehicleModel;
    }

    public void setVehicleModel(String vehicleModel) {
        this.vehicleModel = vehicleModel;
    }

    /**
     * Returns the stored list itself, not a copy.
     */
    public List<VehicleModule> getVehicleModules() {
        return vehicleModules;
    }

    public void setVehicleModules(List<VehicleModule> vehicleModules) {
        this.vehicleModules = vehicleModules;
    }

    public String getVehicleName() {
        return vehicleName;
    }

    public void setVehicleName(String vehicleName) {
        this.vehicleName = vehicleName;
    }

    public String getVehicleNumber() {
        return vehicleNumber;
    }

    public void setVehicleNumber(String vehicleNumber) {
        this.vehicleNumber = vehicleNumber;
    }

    public String getVehicleYear() {
        return vehicleYear;
    }

    public void setVehicleYear(String vehicleYear) {
        this.vehicleYear = vehicleYear;
    }

    public String getVin() {
        return vin;
    }

    public void setVin(String vin) {
        this.vin = vin;
    }

    /**
     * Fields are public and may be null. The checks below treat a null list the same as an empty
     * one.
     */
    public static final class VehicleModule implements Serializable {
        public String moduleName;
        public List<DiagnosticReport.NameValuePair> ecuInfos;
        public List<DataStream> dataStreams;
        public List<FreezeItem> freezeItems;
        public List<DiagnosticReport.VehicleTroubleCode> troubleCodes;

        /**
         * 当前模块是否有数据
         *
         * @param includeDataStream 是否包含数据流
         * @return true有 false无
         */
        @JSONField(serialize = false, deserialize = false)
        public boolean isModuleDataValid(boolean includeDataStream) {
            // A module counts as having data when any one of its lists is non-empty; the flag only
            // decides whether data streams count. A module holding only data streams returns true
            // with includeDataStream true and false with it false.
            if (includeDataStream) {
                if (dataStreams != null && dataStreams.size() > 0) {
                    return true;
                }
                if (ecuInfos != null && ecuInfos.size() > 0) {
                    return true;
                }
                if (troubleCodes != null && troubleCodes.size() > 0) {
                    return true;
                }
                return freezeItems != null && freezeItems.size() > 0;
            } else {
                if (ecuInfos != null && ecuInfos.size() > 0) {
                    return true;
                }
                if (troubleCodes != null && troubleCodes.size() > 0) {
                    return true;
                }
                return freezeItems != null && freezeItems.size() > 0;
            }
        }

        /**
         * Also hidden from JSON. TextUtils.isEmpty is true for both a null and an empty name.
         */
        @JSONField(serialize = false, deserialize = false)
        public boolean isModuleNameEmpty() {
            return TextUtils.isEmpty(moduleName);
        }
    }

    /**
     * Every reading, its limits and its unit are kept as strings, so no number parsing happens
     * here.
     */
    public static final class DataStream implements Serializable {
        public String name;
        public String max;
        public String min;
        public String unit;
        public String text;
    }

    /**
     * Pairs one trouble code string with the data streams captured for it, reusing DataStream.
     */
    public static final class FreezeItem implements Serializable {
        public String dtcCode;
        public List<DataStream> dataStreams;
    }

    /**
     * Groups the sensor entries with three report-level strings, kept as given.
     */
    public static final class TpmsReport implements Serializable {
        public TpmsSensor[] tpmsSensors;
        public String TPMSSensorParNum;
        public String TPMSSensorPrintNum;
        public String TPMSSensorSN;
    }

    /**
     * TPMS传感器信息
     */
    public static final class TpmsSensor implements Serializable {
        public String activeId;
        public String obdId;
        public String temp;
        public String pressure;
        public String batteryInfo;
        public String tirePos;
    }
}
