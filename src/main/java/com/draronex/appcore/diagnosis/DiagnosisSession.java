/*
 * Holds the state of one diagnostic run and is shared by the per-code handlers. A handler writes
 * its result into the single message object and calls notifyListener. It answers the package by
 * serializing a packet into buffer and calling sendDavmRequest, which sends through davmClient
 * with parameter. Text commands go out through sendAction, and both send paths require started to
 * be true. On the report side, prepareReportInfo starts the recorder if it is idle and sets
 * package details, createReportFile picks and announces the trace file, and triggerUpload stops
 * recording and requests an upload.
 */
package com.draronex.appcore.diagnosis;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.draronex.appcore.DiagnosticAppManager;
import com.draronex.appcore.DiagnosticRunner;
import com.draronex.appcore.diagnosis.message.CDSMessage;
import com.draronex.appcore.diagnosis.message.DTCMessage;
import com.draronex.appcore.diagnosis.message.DiagnosticMessage;
import com.draronex.appcore.diagnosis.message.VersionMessage;
import com.draronex.appcore.report.DiagnosticReportDao;
import com.draronex.appcore.report.ReportCacheWriter;
import com.draronex.appcore.report.ReportController;
import com.draronex.appcore.report.ReportDataUploader;
import com.draronex.appcore.report.ReportRecorder;
import com.draronex.appcore.report.ReportTempData;
import com.draronex.dcloud.models.DiagnosticReport;
import com.draronex.dcloud.models.LoginServiceResult;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.diagnostic.common.DeviceCompat;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMParameter;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.settings.LoginState;
import com.draronex.settings.ProfileManager;
import com.draronex.settings.ServerUrlConfig;

import app.archive.FileUtils;
import app.bluetooth2.UsbVciDevice;
import app.datastream5.CsvWriter;
import app.datastream5.DataSource;
import app.pelnezo.DavmServiceClient;
import app.diag.LocalPackageCache;
import app.vci.ChannelSelector;
import diagnosis.paths.ReportPaths;
import pinyin.ArrayUtils;

import io.netty.buffer.ByteBuf;

import java.io.File;
import java.util.Iterator;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DiagnosisSession {
    public boolean started;
    public long startTime;
    public CsvWriter csvRecorder;
    public CDSMessage cdsMessage;

    public ProcessViewData processViewData;

    public int pendingCode;
    public String pendingLabel;
    /**
     * Raw map keyed by code, so its entries are not type-checked when stored or read.
     */
    public ConcurrentHashMap pendingItems = new ConcurrentHashMap<Integer, BaseProcessor>();

    public ChannelSelector sessionState;

    public DiagnosticRunner appCore;
    public DiagnosticAppManager core;
    public Context context;

    public ClientSettings clientSettings;
    public DTCMessage dtcMessage;
    public VersionMessage versionMessage;
    public UsbVciDevice requestDispatcher;
    public ErrorInfo errorInfo;
    public DataSource cdsRecorder;
    public DiagnosticPackageInfo packageInfo;
    public String serialNumber;
    public String vin;
    public boolean locked;
    public String deviceId;
    public String applicationId;
    public String culture;
    public String deviceName;
    public String extraJson;
    /**
     * The package's text as the starter names it (e.g. "VINSCAN"); the report handler answers a
     * text request with it once.
     */
    public String packageText;

    public ProfileManager settings;

    public DiagnosticListener diagnosisListener;
    /**
     * The task running the package (the runner) while a run is on; null once it stopped.
     */
    public Callback taskState;

    public DiagnosticReportDao reportManager;
    public DavmServiceClient davmClient;
    public DAVMParameter parameter;
    public ByteBuf buffer;

    public final ProfileManager getSettings() {
        return settings;
    }

    public final DiagnosticPackageInfo getPackageInfo() {
        return packageInfo;
    }

    public final ByteBuf getBuffer() {
        return buffer;
    }

    public final DAVMParameter getParameter() {
        return parameter;
    }

    public final DiagnosticReportDao getReportManager() {
        return reportManager;
    }

    public final DiagnosticRunner getAppCore() {
        return appCore;
    }

    public final String getExtraJson() {
        return extraJson;
    }

    /**
     * 一次诊断过程中产生的报告文件
     */
    public String reportFilePath;
    /**
     * Starts as true, and notifyListener delivers nothing while it holds true.
     */
    public AtomicBoolean finished = new AtomicBoolean(true);
    public String appFolder;

    public final String getReportFilePath() {
        return reportFilePath;
    }

    public final ClientSettings getCurrentTask() {
        return clientSettings;
    }

    /**
     * Hands the listener the shared message object itself, so a handler must fill in its body and
     * code before calling this, and a later write changes the same object.
     */
    public final void notifyListener() {
        if (finished.get()) {
            return;
        }
        DiagnosticListener listener = this.diagnosisListener;
        if (listener != null) {
            listener.onDiagnosticMessage(message);
        }
    }

    // The handlers' other names for notifyListener.
    public final void postMessage() { notifyListener(); }
    public final void sendMessage() { notifyListener(); }
    public final void sendNotification() { notifyListener(); }
    public final void sendResult() { notifyListener(); }

    /**
     * The one message of the session; the other names are the same object.
     */
    public final DiagnosticMessage message = new DiagnosticMessage();
    public final DiagnosticMessage uiMessage = message, resultMessage = message, diagnosticMessage = message, notification = message;

    /**
     * A run is in progress from the start request (or message 121 code 2) until its end.
     */
    public final void setActive(boolean active) {
        this.locked = active;
    }

    /**
     * Sets only locked; started, which sendAction and sendDavmRequest check, is left unchanged.
     */
    public final void markStarted() {
        setActive(true);
    }


    public final void setCdsMessage(CDSMessage cdsMessage) {
        this.cdsMessage = cdsMessage;
    }

    public static final class ClientSettings {
        public String name;
        public String region;
        public String token;
    }


    public static final class ErrorInfo {
        public String text;
        public Integer code;
    }

    // 移除名称为空或数据无效的模块
    public final void filterVehicleModules(ReportTempData data) {
        // A null report, a null module list or an empty module list leaves nothing to filter.
        if (data == null || data.getVehicleModules() == null || data.getVehicleModules().size() <= 0)
            return;
        // The flag passed to isModuleDataValid is true for every culture except zh-CN (matched
        // ignoring case), where it follows ServerUrlConfig.isTdsModel().
        boolean removeModule = true;
        if (settings.getUserProfile2().getCulture().equalsIgnoreCase("zh-CN")) {
            removeModule = ServerUrlConfig.isTdsModel();
        }
        // Removing through the iterator lets entries be dropped during the walk without a
        // ConcurrentModificationException from the list.
        Iterator<ReportTempData.VehicleModule> iterator = data.getVehicleModules().listIterator();
        while (iterator.hasNext()) {
            ReportTempData.VehicleModule module = iterator.next();
            // A module survives only when its name is present and its data passes the check;
            // anything else is removed.
            if (!module.isModuleNameEmpty() && module.isModuleDataValid(removeModule)) {
                continue;
            }
            iterator.remove();
        }
    }

    public final ReportTempData getReportData() {
        ReportTempData reportData = null;
        // A null at any link of reportManager.helper.recorder.tempData raises
        // NullPointerException, which turns into a null result here.
        try {
            reportData = reportManager.helper.recorder.tempData;
        } catch (NullPointerException nullPointerException) {
            reportData = null;
        }
        return reportData;
    }

    public final void sendDavmRequest() {
        // Throwing null raises a NullPointerException, so a send before started is true fails.
        if (!this.started) {
            throw null;
        }
        DavmServiceClient client = this.davmClient;
        DAVMParameter param = this.parameter;
        Objects.requireNonNull(client);

        // Nothing is sent when parameter or the client's package info is null, but the buffer is
        // still reset below.
        if (param != null) {
            DiagnosticPackageInfo clientPackage = client.packageInfo;
            if (clientPackage != null) {
                // The app id comes from the client's package, and the message time is set to null
                // right before sending.
                param.setAppId(clientPackage.getApplicationId());
                param.setMessageTime(null);
                client.sendMessage("draronex.davm.send", param);
            }
        }
        // Returns both indices to their marked positions (zero unless marked), so the next handler
        // writes its packet from the start of the shared buffer.
        buffer.resetWriterIndex();
        buffer.resetReaderIndex();
    }

    public final void prepareReportInfo() {
        // Stays empty when there is no login result or it carries no result object.
        String account = "";
        OperatingResult loginResult = core.packageLoader.loginResult;
        if (loginResult != null) {
            Object result = loginResult.Result;
            if (result != null) {
                account = ((LoginServiceResult) result).AccountName;
            }
        }
        ReportController controller = reportManager.helper;
        String serialNo = settings.getUserProfile2().getSerialNo();
        String company = settings.getUserProfile2().getCompany();
        LoginState loginState = core.clientConfig.loginState;
        String connectionType = loginState.connectionType;
        String profileVersion = loginState.getProfileVersionName();
        String deviceType = DeviceCompat.getDeviceType(context);
        synchronized (controller) {
            // The recorder is started only when it is not already running, so a second call keeps
            // the first client info and versions.
            if (!controller.recorder.running.get()) {
                DiagnosticReport.ClientInfo info = new DiagnosticReport.ClientInfo();
                info.OrgId = "";
                info.SerialNo = serialNo;
                info.UserName = account;
                info.Workstation = company;
                controller.recorder.start(info);
                ReportRecorder recorder = controller.recorder;
                // appVersion takes the connection type and uiVersion the profile version name,
                // each set under the recorder's own lock.
                synchronized (recorder) {
                    recorder.appVersion = connectionType;
                }
                recorder = controller.recorder;
                synchronized (recorder) {
                    recorder.uiVersion = profileVersion;
                }
                recorder = controller.recorder;
                synchronized (recorder) {
                    recorder.model = deviceType;
                }
            }
        }
        // The session's applicationId wins as category; the package's id is used only when that is
        // null or empty.
        if (!TextUtils.isEmpty(this.applicationId)) {
            reportManager.helper.setCategory(this.applicationId);
        } else {
            reportManager.helper.setCategory(packageInfo.getApplicationId());
        }
        boolean isTpmsPackage = ArrayUtils.contains(LocalPackageCache.TPMS_PACKAGE_IDS, packageInfo.getApplicationId());
        String text = packageInfo.getText();
        // For a TPMS package with extra JSON, element 3 of the array is parsed as an object and
        // its name replaces the package text; for example ["a","b","c","{\"name\":\"X\"}"] gives
        // "X". A shorter array or bad JSON raises JSONException, which is logged, and the package
        // text is kept.
        if (isTpmsPackage && !TextUtils.isEmpty(extraJson)) {
            try {
                String item = new JSONArray(extraJson).getString(3);
                JSONObject object = new JSONObject(item);
                if (object.has("name")) {
                    text = object.getString("name");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        reportManager.helper.setPackageInfo(packageInfo.getApplicationId(), packageInfo.getVersionName(), text);
    }

    public final String createReportFile() {
        // Once a path is set, later calls return it and do not append it to the cache file again.
        if (!TextUtils.isEmpty(reportFilePath)) {
            return reportFilePath;
        }
        // Both branches build the same name, appId-versionName, for example "ABC-1.2".
        String name = core.clientConfig.loginState.connected ? "" + packageInfo.getApplicationId() + '-' + packageInfo.getVersionName() : "" + packageInfo.getApplicationId() + '-' + packageInfo.getVersionName();
        reportFilePath = ReportPaths.getTracePath(name, context);
        File file = new File(reportFilePath);
        // The cache writer is looked up by the trace file's grandparent directory, and the new
        // path is appended there with CRLF under the cache file's lock.
        ReportCacheWriter cacheWriter = ReportCacheWriter.getInstance(file.getParentFile().getParentFile().getPath());
        String path = reportFilePath;

        synchronized (cacheWriter.cacheFile) {
            String cachePath = (String) cacheWriter.cachePath;
            FileUtils.writeString(cachePath, "" + path + "\r\n", true, "UTF-8");
        }

        // The report controller and its recorder both get the same path before the directory is
        // created.
        reportManager.helper.reportName = reportFilePath;
        ReportController controller = reportManager.helper;
        path = reportFilePath;

        synchronized (controller) {
            ReportRecorder recorder = controller.recorder;

            synchronized (recorder) {
                recorder.traceFile = path;
            }
        }
        FileUtils.makeDirectories(file.getParentFile().getPath());
        // Every package except LXH_VINSCAN tells the package to start its data log into this file,
        // which needs started to be true.
        if (!this.packageInfo.getApplicationId().equals("LXH_VINSCAN")) {
            this.sendAction("START_LOW_LINK_DATA_LOG", this.reportManager.helper.reportName);
        }

        return reportFilePath;
    }

    public final int triggerUpload(boolean force) {
        // Readiness is read before the recorder is stopped.
        boolean ready = false;
        if (getReportData() != null && getReportData().isReportDataReady()) {
            ready = true;
        }
        ReportController controller = reportManager.helper;
        synchronized (controller) {
            controller.recorder.stop();
        }

        // Remains -1 when the data is not ready or no report matches the guid.
        int reportId = -1;
        if (ready) {
            String guid = reportManager.helper.recorder.lastGuid;
            if (!TextUtils.isEmpty(guid)) {
                reportId = reportManager.findReportIdByGuid(guid);
            }
            // The only way to skip the upload is ready data, no guid and force false; for example
            // ready, empty guid, force false returns -1 without uploading. Data that is not ready
            // still triggers an upload and returns -1.
            if (TextUtils.isEmpty(guid) && !force) {
                return reportId;
            }
        }
        ReportDataUploader uploader = core.reportUploader;
        uploader.requestUpload(ReportDataUploader.REQUEST_REPORTS);
        Log.d(uploader.tag, "trigger upload by manual.");
        return reportId;
    }

    public final void sendAction(String action, String value) {
        if (!this.started) {
            throw null;
        }
        this.davmClient.sendCommand(action, value);
    }

    public final void unlockWithKey(int i) {
        sendAction("UNLOCK_WITH_SELECTED_KEY", String.valueOf(i));

    }

    public final void reportCode(int key) {
        unlockWithKey(key);
    }

    public final void sendReply(int first, int second, int third) {
        unlockUsedByCds(first, second, third);
    }

    public final void unlockUsedByCds(int first, int second, int third) {
        // The three numbers are joined with pipes, for example 1, 2, 3 gives "1|2|3".
        this.sendAction("UNLOCK_USED_BY_CDS_ACT", String.valueOf(first) + '|' + String.valueOf(second) + '|' + String.valueOf(third));
    }
}
