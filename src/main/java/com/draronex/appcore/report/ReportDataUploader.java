/*
 * Callers post requests through requestUpload or uploadReport, and each request becomes a handler
 * message whose what is the request code. processMessage then runs the VIN upload and/or the
 * report upload on the worker thread. Both uploads read their pending rows first, then send them
 * oldest first, and remove or mark each row only after the server accepts it. A failure therefore
 * leaves that row and every later one for the next request. The uploading flag and requestCode are
 * the only state shared with other threads.
 */
package com.draronex.appcore.report;

import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.draronex.appcore.DiagnosticAppManager;
import com.draronex.appcore.localvin.VINDatabase;
import com.draronex.dcloud.DiagnosisLogService;
import com.draronex.dcloud.NetPadCloudAuthService;
import com.draronex.dcloud.UnknownVinService;
import com.draronex.dcloud.models.BooleanServiceResult;
import com.draronex.dcloud.models.CallServiceParameter;
import com.draronex.dcloud.models.DiagnosisLog;
import com.draronex.dcloud.models.DiagnosticReport;
import com.draronex.dcloud.models.LoginServiceResult;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.ReportDiagnoseRecordServiceParameter;
import com.draronex.dcloud.models.StateResult;
import com.draronex.dcloud.parameter.GetOSSAuthorizeParameter;
import com.draronex.diagnostic.common.DeviceUtils;
import com.draronex.diagnostic.common.WorkerMachine;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import app.cloud.sync.SessionManager;
import app.storage.ReportDao;
import app.storage.UnknownVinDao;

/**
 * Uploads what the diagnosis leaves for the cloud, one request at a time on its own worker:
 * unknown VINs (kept in unknown_vin until the server takes them, code 1989), saved diagnosis
 * reports not yet synced (code 1990), or both (code 1988, after a login). Files such as a logo or a
 * feedback attachment go to OSS through the auth service on the caller's thread.
 */
public final class ReportDataUploader extends WorkerMachine implements SessionManager.LoginCallback {
    /**
     * The request codes double as the handler's message what values, so a code passed to
     * requestUpload reaches processMessage unchanged.
     */
    public static final int REQUEST_ALL = 1988;
    public static final int REQUEST_UNKNOWN_VIN = 1989;
    public static final int REQUEST_REPORTS = 1990;
    /**
     * Runs the request stored by setRequestCode.
     */
    public static final int MSG_STORED_REQUEST = 2000;

    public final String tag = "ReportDataUploader";
    /**
     * True only while processMessage is running an upload; the finally block clears it even when
     * an upload throws.
     */
    public final AtomicBoolean uploading = new AtomicBoolean(false);
    public DiagnosticAppManager app;
    /**
     * Read under the same monitor by processMessage when a MSG_STORED_REQUEST message arrives; it
     * defaults to running both uploads.
     */
    public int requestCode = REQUEST_ALL;
    public ReportDao reportDao;
    public UnknownVinDao unknownVinDao;

    public ReportDataUploader(DiagnosticAppManager app) {
        super("ReportDataUploader");
        this.app = app;
        this.reportDao = new ReportDao(app.context);
        this.unknownVinDao = new UnknownVinDao(app.context);
    }

    /**
     * Synchronized so that the worker, which reads the field inside synchronized (this), sees the
     * latest value.
     */
    public final synchronized void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }

    /**
     * A successful login uploads whatever is still pending.
     */
    @Override
    public final void onLoginResult(OperatingResult<LoginServiceResult> result) {
        // Only an ErrorCode of 0 with a non-null Result counts as a login; any other result, or
        // null, queues nothing.
        if (result != null && result.ErrorCode == 0 && result.Result != null) {
            requestUpload(REQUEST_ALL);
        }
    }

    public final void requestUpload(int code) {
        requestUpload(code, 0L);
    }

    /**
     * Starts the worker if needed. A request of the same code already waiting is not queued twice.
     */
    public final void requestUpload(int code, long delayMillis) {
        // The worker is started on first use, so the constructor alone runs nothing.
        if (!isStarted()) {
            startAndReport();
        }
        Handler handler = getHandlerOrNull();
        // With no handler the request is dropped. hasMessages(code) only matches a pending message
        // of the same code: two quick requestUpload(REQUEST_REPORTS, 5000) calls post one message,
        // but a pending REQUEST_ALL does not stop a REQUEST_REPORTS from being queued.
        if (handler != null && !handler.hasMessages(code)) {
            handler.sendMessageDelayed(handler.obtainMessage(code), delayMillis);
        }
    }

    /**
     * Keeps the VIN in unknown_vin with the local VIN database version, then asks for the upload
     * of the given code after delayMillis.
     */
    public final void uploadReport(int code, String vin, long delayMillis) {
        // A null or empty VIN stores nothing, but the upload is still requested.
        if (!TextUtils.isEmpty(vin)) {
            String version = "";
            // The version stays an empty string when there is no local VIN manager, no located
            // database or no version.
            VINDatabase database = app.localVinManager == null ? null : app.localVinManager.locate();
            if (database != null && database.getVersion() != null) {
                version = database.getVersion();
            }
            // The time column gives the oldest-first order that uploadUnknownVins sends in.
            unknownVinDao.execute("INSERT INTO unknown_vin(time,vin,ver) VALUES(?,?,?);",
                    new Object[]{System.currentTimeMillis(), vin, version});
        }
        requestUpload(code, delayMillis);
    }

    /**
     * For example, uploadLogo("A1", "/sd/x.png") stores the file at logo/A1/x.png.
     */
    public final String uploadLogo(String serialNo, String filePath) {
        return uploadToOss("logo/" + serialNo, filePath);
    }

    public final String uploadFile(String serialNo, String filePath) {
        return uploadToOss("feedback/" + serialNo, filePath);
    }

    /**
     * Sends one diagnosis log to the log service; true only when the server accepted it.
     */
    public final boolean upload(DiagnosisLog log) {
        // A new service is built per call from the model profile's log URI; any exception,
        // including one from reading that configuration, makes the result false.
        try {
            StateResult<Boolean> result = new DiagnosisLogService(
                    app.clientConfig.state.profile.getModelProfile().getCloudLogServiceUri()).uploadLog(log);
            // Boolean.TRUE.equals also yields false when data is null.
            return result != null && result.code == 0 && Boolean.TRUE.equals(result.data);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns the file's URL on OSS, or null when the file is missing or the upload fails.
     */
    public final String uploadToOss(String folder, String filePath) {
        // A null, empty or nonexistent path returns null before any network call.
        if (TextUtils.isEmpty(filePath) || !new File(filePath).exists()) {
            return null;
        }
        GetOSSAuthorizeParameter parameter = new GetOSSAuthorizeParameter();
        parameter.SessionID = app.packageLoader.getSessionId();
        parameter.CultureInfo = culture();
        parameter.LocalFilePath = filePath;
        // Only the file name is kept, so "/a/b/log.txt" in folder "feedback/S1" becomes
        // "feedback/S1/log.txt".
        parameter.OSSFilePath = folder + "/" + new File(filePath).getName();
        try {
            return authService().uploadFileToOss(parameter);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public final void processMessage(Message msg) {
        int code = msg.what;
        // The stored code replaces the message code, so the request that runs is whatever
        // setRequestCode last set, not the value at the time the message was posted.
        if (code == MSG_STORED_REQUEST) {
            synchronized (this) {
                code = requestCode;
            }
        }
        // A skipped request is not queued again; it only runs when a later request arrives.
        if (!app.clientConfig.state.networkAvailable) {
            Log.d(tag, "network unavailable, upload " + code + " skipped.");
            return;
        }
        uploading.set(true);
        try {
            // With REQUEST_ALL, the VINs go before the reports. A code matching neither branch
            // does nothing except toggle the uploading flag.
            if (code == REQUEST_UNKNOWN_VIN || code == REQUEST_ALL) {
                uploadUnknownVins();
            }
            if (code == REQUEST_REPORTS || code == REQUEST_ALL) {
                uploadReports();
            }
        } finally {
            uploading.set(false);
        }
    }

    public final void uploadUnknownVins() {
        // ids and rows are parallel lists (index i of one belongs to index i of the other). All
        // rows are read and the cursor closed before any network call.
        List<long[]> ids = new ArrayList<>();
        List<String[]> rows = new ArrayList<>();
        Cursor cursor = unknownVinDao.query("SELECT reg_id,vin,ver FROM unknown_vin ORDER BY time;");
        if (cursor == null) {
            return;
        }
        while (cursor.moveToNext()) {
            ids.add(new long[]{cursor.getLong(0)});
            rows.add(new String[]{cursor.getString(1), cursor.getString(2)});
        }
        cursor.close();
        if (rows.isEmpty()) {
            return;
        }
        String serialNo = DeviceUtils.getSerialNo(app.context);
        UnknownVinService service = new UnknownVinService(cloudUri());
        // The loop stops at the first failure. Rows already sent have been deleted, and the failed
        // row and the rest stay for the next round.
        for (int i = 0; i < rows.size(); i++) {
            OperatingResult<?> result = service.reportUnknownVin(new CallServiceParameter(), serialNo, rows.get(i)[0], rows.get(i)[1]);
            if (result == null || result.ErrorCode != 0) {
                Log.d(tag, "unknown vin upload failed: " + rows.get(i)[0]);
                return;
            }
            // Deleting each row right after its own success means an interrupted round resends
            // only the rows not yet deleted.
            unknownVinDao.execute("DELETE FROM unknown_vin WHERE reg_id=?;", new Object[]{ids.get(i)[0]});
        }
    }

    /**
     * Sends every saved report that is not synced yet (VIN scans aside) and marks it synced once
     * the server accepts it. The first failure ends the round; the rest wait for the next request.
     */
    public final void uploadReports() {
        List<Integer> ids = new ArrayList<>();
        // Only unsynced reports other than VIN scans are sent, oldest first.
        Cursor cursor = reportDao.query("SELECT report_id FROM diag_report WHERE synced=0 AND category<>'VINSCAN' ORDER BY time;");
        if (cursor == null) {
            return;
        }
        while (cursor.moveToNext()) {
            ids.add(cursor.getInt(0));
        }
        cursor.close();
        // One service and one formatter serve the whole round, so the enabled flag reflects the
        // network state at the start of the round.
        NetPadCloudAuthService service = authService();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        for (int reportId : ids) {
            ReportTempData data = reportDao.findReportContent(reportId);
            // A report with no content is skipped but stays synced=0, so every later round reads
            // it again.
            if (data == null) {
                continue;
            }
            ReportDiagnoseRecordServiceParameter parameter = new ReportDiagnoseRecordServiceParameter();
            parameter.SessionID = app.packageLoader.getSessionId();
            parameter.CultureInfo = culture();
            parameter.Client = data.getClientInfo();
            parameter.DiagPath = data.getDiagPath();
            // A missing mileage stays null; otherwise intValue drops any fraction (for example
            // 1234.9 becomes 1234).
            parameter.Mileage = data.getMileage() == null ? null : data.getMileage().intValue();
            parameter.Position = data.getPosition();
            // Time is the moment of upload, formatted like 2000-01-01 08:05:09, not the time
            // stored with the report.
            parameter.Time = format.format(new Date());
            parameter.Unit = String.valueOf(data.getUnit());
            parameter.VIN = data.getVin();
            parameter.VehicleName = data.getVehicleName();
            parameter.VehicleYear = data.getVehicleYear();
            parameter.PlateNumber = data.getVehicleNumber();
            parameter.Module = toModules(data.getVehicleModules());
            OperatingResult<BooleanServiceResult> result = service.reportDiagnoseRecord(parameter);
            // Acceptance needs ErrorCode 0, a non-null Result and IsOK; anything else ends the
            // round and leaves this report unsynced.
            if (result == null || result.ErrorCode != 0 || result.Result == null || !result.Result.IsOK) {
                Log.d(tag, "report upload failed: " + reportId);
                return;
            }
            reportDao.execute("UPDATE diag_report SET synced=1 WHERE report_id=?;", new Object[]{reportId});
        }
    }

    /**
     * Maps the stored modules one to one into the report model's modules, and returns null for a
     * null list. A module whose ecuInfos, troubleCodes or dataStreams list is null leaves the
     * matching field null. A module with two data streams gets a Datastream array of length 2,
     * with name, text and unit copied into Name, Value and Unit.
     */
    public static DiagnosticReport.VehicleModule[] toModules(List<ReportTempData.VehicleModule> modules) {
        if (modules == null) {
            return null;
        }
        DiagnosticReport.VehicleModule[] result = new DiagnosticReport.VehicleModule[modules.size()];
        for (int i = 0; i < modules.size(); i++) {
            ReportTempData.VehicleModule module = modules.get(i);
            DiagnosticReport.VehicleModule item = new DiagnosticReport.VehicleModule();
            item.ModuleName = module.moduleName;
            if (module.ecuInfos != null) {
                item.EcuInfo = module.ecuInfos.toArray(new DiagnosticReport.NameValuePair[0]);
            }
            if (module.troubleCodes != null) {
                item.TroubleCode = module.troubleCodes.toArray(new DiagnosticReport.VehicleTroubleCode[0]);
            }
            if (module.dataStreams != null) {
                item.Datastream = new DiagnosticReport.DataStreamItem[module.dataStreams.size()];
                for (int j = 0; j < module.dataStreams.size(); j++) {
                    ReportTempData.DataStream stream = module.dataStreams.get(j);
                    DiagnosticReport.DataStreamItem streamItem = new DiagnosticReport.DataStreamItem();
                    streamItem.Name = stream.name;
                    streamItem.Value = stream.text;
                    streamItem.Unit = stream.unit;
                    item.Datastream[j] = streamItem;
                }
            }
            result[i] = item;
        }
        return result;
    }

    public final String cloudUri() {
        return app.clientConfig.state.profile.getModelProfile().getCloudPadServiceUri();
    }

    public final String culture() {
        return app.clientConfig.state.profile.getUserProfile2().getCulture();
    }

    public final NetPadCloudAuthService authService() {
        // A new service on each call; its enabled flag copies the network availability at the
        // moment it is built.
        NetPadCloudAuthService service = new NetPadCloudAuthService(cloudUri());
        service.enabled = app.clientConfig.state.networkAvailable;
        return service;
    }
}
