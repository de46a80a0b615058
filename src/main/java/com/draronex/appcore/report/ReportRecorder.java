/*
 * Collects data for one diagnostic session and saves it as a report row. start opens a session
 * with a new ReportTempData holding the client info, merge folds incoming ReportTempData into it
 * while running, and stop turns it into fastjson JSON, encodes it with BlobCodec and inserts it
 * through DiagnosticReportDao, returning the new guid. Session fields such as category, package
 * and position are public and set from outside. clearData resets tempData, position, vehSysId and
 * diagPath on each start and stop, and start, stop and merge all lock the recorder.
 */
package com.draronex.appcore.report;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.database.DiagnosticReportModel;
import com.draronex.dcloud.models.DiagnosticReport;

import app.archive.BlobCodec;

import java.util.Date;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ReportRecorder {
    /**
     * Set by start and cleared at the top of stop; while false, merge ignores input and stop
     * returns null.
     */
    public AtomicBoolean running = new AtomicBoolean(false);
    public DiagnosticReportDao store;
    /**
     * Guid from the last stop; null after a start or when nothing was saved.
     */
    public String lastGuid;

    public ReportRecorder(DiagnosticReportDao store) {
        this.store = store;
    }

    public long startTime;
    public String category;
    public String traceFile;
    public String packVersion;
    public String appVersion;
    public String model;
    public String uiVersion;
    public String packId;
    public Long vehSysId;
    public String diagPath;
    public String packageName;
    public ReportTempData tempData;
    public DiagnosticReport.Location position;

    /**
     * Returns null when not running, when tempData is not ready, or when the insert fails. running
     * is cleared before saving, so a second stop does not retry a failed save. A packId equal to
     * the literal below saves a row with null content and skips the readiness check.
     */
    public synchronized final String stop() {
        String guid = null;
        if (!running.get()) {
            return guid;
        }
        running.set(false);
        // Example: started at 1,000 ms and stopped at 61,000 ms gives 60,000, narrowed to int in
        // saveReport.
        long duration = System.currentTimeMillis() - startTime;
        if ("LXH_VINSCAN".equals(packId)) {//lxh scan report.
            guid = saveReport(duration, null);
        } else if (tempData.isReportDataReady()) {
            // The recorder's position replaces any position merged into tempData, null included,
            // just before serialization.
            tempData.setPosition(position);
            if (TextUtils.isEmpty(diagPath)) {//当临时数据的diag path 已经设定的情况下，以前diag path为准.
                diagPath = tempData.getDiagPath();
            } else {
                // Otherwise the recorder's diagPath wins and is written back into tempData, so the
                // stored JSON and the diag_path column agree.
                if (!diagPath.equals(tempData.getDiagPath())) {
                    tempData.setDiagPath(diagPath);
                }
            }

            byte[] bytes = BlobCodec.encode(JSON.toJSONString(tempData));
            guid = saveReport(duration, bytes);
        }
        // Runs even when nothing was saved, so data that was never ready is discarded.
        clearData();
        lastGuid = guid;
        return guid;
    }

    public synchronized final void start(DiagnosticReport.ClientInfo clientInfo) {
        // A second start while running is ignored, keeping the current session and its start time.
        if (running.get()) {
            return;
        }
        lastGuid = null;
        // clearData drops any previous tempData, so a new object is created for the new client
        // info.
        clearData();
        if (tempData == null) {
            tempData = new ReportTempData();
        }
        tempData.setClientInfo(clientInfo);
        running.set(true);
        startTime = System.currentTimeMillis();
    }

    /**
     * Empties the nested lists before dropping them. Lists adopted by reference in merge are
     * therefore emptied for the caller too. Does nothing at all when tempData is null.
     */
    public final void clearData() {
        if (tempData != null && tempData.getVehicleModules() != null) {
            for (ReportTempData.VehicleModule VM : tempData.getVehicleModules()) {
                if (VM.dataStreams != null) {
                    VM.dataStreams.clear();
                    VM.dataStreams = null;
                }

                if (VM.ecuInfos != null) {
                    VM.ecuInfos.clear();
                    VM.ecuInfos = null;
                }

                if (VM.troubleCodes != null) {
                    VM.troubleCodes.clear();
                    VM.troubleCodes = null;
                }

                if (VM.freezeItems != null) {
                    // Freeze items are emptied but keep their empty data stream lists.
                    for (ReportTempData.FreezeItem item : VM.freezeItems) {
                        if (item.dataStreams != null)
                            item.dataStreams.clear();
                    }
                    VM.freezeItems.clear();
                    VM.freezeItems = null;
                }
            }
            tempData.getVehicleModules().clear();
        }
        if (tempData != null) {
            tempData.setPosition(null);
            position = null;
            tempData = null;

            // vehSysId and diagPath are reset only together with a non-null tempData.
            vehSysId = null;
            diagPath = null;
        }
    }

    /**
     * tempData_ must be non-null. Strings overwrite only when incoming is non-empty and different;
     * mileage is taken only when none is set; other object fields overwrite whenever incoming is
     * non-null. Modules match by moduleName: unmatched incoming modules are appended, and in a
     * matched one each list is replaced by the incoming list when that is non-empty or the
     * existing one is empty.
     */
    public final synchronized void merge(ReportTempData tempData_) {
        if (!running.get()) {
            return;
        }

        if (!TextUtils.isEmpty(tempData_.getDiagPath()) && !tempData_.getDiagPath().equals(tempData.getDiagPath())) {
            tempData.setDiagPath(tempData_.getDiagPath());
        }

        if (!TextUtils.isEmpty(tempData_.getVehicleName())
                && !tempData_.getVehicleName().equals(tempData.getVehicleName())) {
            tempData.setVehicleName(tempData_.getVehicleName());
        }

        if (!TextUtils.isEmpty(tempData_.getVin())
                && !tempData_.getVin().equals(tempData.getVin())) {
            tempData.setVin(tempData_.getVin());
        }

        if (tempData_.getMileage() != null && tempData.getMileage() == null) {
            tempData.setMileage(tempData_.getMileage());
        }

        if (tempData_.getPosition() != null) {
            tempData.setPosition(tempData_.getPosition());
        }

        if (tempData_.getVehicleModel() != null) {
            tempData.setVehicleModel(tempData_.getVehicleModel());
        }

        if (tempData_.getVehicleYear() != null) {
            tempData.setVehicleYear(tempData_.getVehicleYear());
        }

        if (tempData_.getTpmsReport() != null) {
            tempData.setTpmsReport(tempData_.getTpmsReport());
        }

        if (!TextUtils.isEmpty(tempData_.getTPMSRunParameter())) {
            tempData.setTPMSRunParameter(tempData_.getTPMSRunParameter());
        }

        // The return below skips only module merging; the scalar fields above are already applied.
        if (tempData.getVehicleModules() == null || tempData.getVehicleModules().size() == 0) {
            tempData.setVehicleModules(tempData_.getVehicleModules());
        } else {
            if (tempData_.getVehicleModules() == null || tempData_.getVehicleModules().size() <= 0) {
                return;
            }

            for (ReportTempData.VehicleModule VM_ : tempData_.getVehicleModules()) {
                ReportTempData.VehicleModule vehicleModule_ = null;
                for (ReportTempData.VehicleModule VM : tempData.getVehicleModules()) {
                    // Existing modules need a non-null moduleName since equals is called on it;
                    // only the first match is updated.
                    if (VM.moduleName.equals(VM_.moduleName)) {
                        vehicleModule_ = VM;
                        break;
                    }
                }

                if (vehicleModule_ == null) {
                    tempData.getVehicleModules().add(VM_);
                    continue;
                }

                // Example: existing troubleCodes [A] with incoming [B, C] end as [B, C]; existing
                // [] with incoming null end as null.
                if (vehicleModule_.freezeItems == null || vehicleModule_.freezeItems.size() == 0) {
                    vehicleModule_.freezeItems = VM_.freezeItems;
                } else {
                    if (VM_.freezeItems != null && VM_.freezeItems.size() > 0)
                        vehicleModule_.freezeItems = VM_.freezeItems;
                }

                if (vehicleModule_.dataStreams == null || vehicleModule_.dataStreams.size() == 0) {
                    vehicleModule_.dataStreams = VM_.dataStreams;
                } else {
                    if (VM_.dataStreams != null && VM_.dataStreams.size() > 0)
                        vehicleModule_.dataStreams = VM_.dataStreams;
                }

                if (vehicleModule_.troubleCodes == null || vehicleModule_.troubleCodes.size() == 0) {
                    vehicleModule_.troubleCodes = VM_.troubleCodes;
                } else {
                    if (VM_.troubleCodes != null && VM_.troubleCodes.size() > 0)
                        vehicleModule_.troubleCodes = VM_.troubleCodes;
                }

                if (vehicleModule_.ecuInfos == null || vehicleModule_.ecuInfos.size() == 0) {
                    vehicleModule_.ecuInfos = VM_.ecuInfos;
                } else {
                    if (VM_.ecuInfos != null && VM_.ecuInfos.size() > 0)
                        vehicleModule_.ecuInfos = VM_.ecuInfos;
                }
            }
        }
    }

    /**
     * Builds a model for the given tempData without storing it; the argument's client info is
     * overwritten with the session's, while vehicle and cust_name come from the session tempData,
     * so a session must have been started.
     */
    public final DiagnosticReportModel buildModel(ReportTempData tempData) {
        long duration = System.currentTimeMillis() - startTime;
        tempData.setClientInfo(this.tempData.getClientInfo());

        byte[] bytes = BlobCodec.encode(JSON.toJSONString(tempData));

        DiagnosticReportModel report = new DiagnosticReportModel();
        // Each call draws a new random UUID, so repeated calls give distinct guids.
        report.rep_guid = UUID.randomUUID().toString();
        report.state = "NORMAL";
        report.synced = false;
        report.sawn = false;
        report.thirdsynced = false;

        report.content = bytes;
        report.duration = (int) duration;
        report.time = new Date();
        report.packagename = this.packageName;
        report.vehicle = this.tempData.getVehicleName();
        report.category = this.category;
        report.trace_file = this.traceFile;
        report.pack_id = this.packId;
        report.pack_ver = this.packVersion;
        report.app_ver = this.appVersion;
        report.ui_ver = this.uiVersion;
        report.model = this.model;
        report.vehSysId = this.vehSysId;
        report.diag_path = this.diagPath;
        report.cust_name = this.tempData.getReportName();

        return report;
    }

    /**
     * Fills the same fields as buildModel, with bytes as content (null allowed), and inserts
     * through store. The guid is returned only when insertReport returns true; a missing store, a
     * false result or an exception, which is printed and swallowed, gives null.
     */
    public final String saveReport(long duration, byte[] bytes) {
        String guid = null;
        DiagnosticReportModel report = new DiagnosticReportModel();
        report.rep_guid = UUID.randomUUID().toString();
        report.state = "NORMAL";
        report.synced = false;
        report.sawn = false;
        report.thirdsynced = false;

        report.content = bytes;
        // The cast keeps the low 32 bits, so durations above Integer.MAX_VALUE ms, about 24.8
        // days, wrap.
        report.duration = (int) duration;
        report.time = new Date();
        report.packagename = this.packageName;
        report.vehicle = this.tempData.getVehicleName();
        report.category = this.category;
        report.trace_file = this.traceFile;
        report.pack_id = this.packId;
        report.pack_ver = this.packVersion;
        report.app_ver = this.appVersion;
        report.ui_ver = this.uiVersion;
        report.model = this.model;
        report.vehSysId = this.vehSysId;
        report.diag_path = this.diagPath;
        report.cust_name = this.tempData.getReportName();

        try {
            if (this.store != null && this.store.insertReport(report))
                guid = report.rep_guid;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return guid;
    }
}
