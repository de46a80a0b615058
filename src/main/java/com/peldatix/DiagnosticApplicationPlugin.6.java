package com.peldatix;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.draronex.appcore.DiagnosticAppManager;
import com.draronex.appcore.database.DiagnosticReportModel;
import com.draronex.appcore.diagnosis.DeviceInfoHandler;
import com.draronex.appcore.diagnosis.message.ReportMessage;
import com.draronex.appcore.ecudata.EcuDataWorker;
import com.draronex.appcore.report.DiagnosticReportDao;
import com.draronex.appcore.report.ReportController;
import com.draronex.appcore.report.ReportDetailRecord;
import com.draronex.appcore.report.ReportRecorder;
import com.draronex.dcloud.NetPadCloudAuthService;
import com.draronex.dcloud.models.ListFileParameter;
import com.draronex.dcloud.models.ListQCFileParameter;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.SendCheckCodeParameter;
import com.draronex.dcloud.models.SendCheckCodeResult;
import com.draronex.dcloud.models.StateResult;
import com.draronex.diagnostic.common.AppHelper;
import com.draronex.diagnostic.common.DeviceCompat;
import com.draronex.diagnostic.common.PermissionManager;
import com.draronex.diagnostic.fs.manager.iNode;
import com.draronex.settings.LoginState;
import app.archive.BlobCodec;
import app.archive.FileUtils;
import app.storage.BizDataDao;
import app.storage.MainDatabaseHelper;
import app.storage.ResourcePaths;
import app.datastream5.DataStreamPlayer;
import app.embedded.UiPackageInstaller;
import app.files.FileHelper;
import app.network.NetworkListener;
import app.network.RequestBuilder;
import appcontext.AppContextHolder;
import diagnosis.paths.DirectoryFilter;
import diagnosis.paths.DiagnosisPaths;
import diagnosis.paths.UiPaths;
import media.UriPathResolver;
import wifi.WifiMonitor;
import wifi.WifiScanManager;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class DiagnosticApplicationPlugin extends CordovaPlugin implements PermissionManager.DiagnosticEventListener, NetworkListener {
    public static DiagnosticAppManager applicationContext;
    public CordovaInterface myCordova;
    private JavascriptEventBridge iApplicationContextCallback;

    private UriPathResolver cameraManager;
    private CallbackContext currentCallback = null;
    private CallbackContext eventCallbackContext;
    private DataStreamPlayer dataStreamPlayer;
    private WifiScanManager scanner;
    private PermissionManager advancePermissionManager;

    private static void refreshSubscriptionServiceAction() {
        applicationContext.packageLoader.refresh();
    }

    private void listEcuDataFileAction(JSONArray args) {
        boolean flag = false;

        boolean isQcApp = TextUtils.equals(
             AppHelper.getPackageName(AppContextHolder.getContext()),
            "com.ralmezo.QC01"
        );

        Message message = null;
        if (isQcApp) {
            ListQCFileParameter localListParam =
                new ListQCFileParameter();
            localListParam.SerialNo = DeviceCompat.getSerialNo(AppContextHolder.getContext());
            localListParam.PageSize = 1000;
            localListParam.PageIndex = 1;
            localListParam.FileName = "";
            DiagnosticAppManager applicationContext1 = applicationContext;
            localListParam.SessionID = applicationContext1.packageLoader.loginInfo.Result.SessionID;

            EcuDataWorker ecuDataWorker = applicationContext1.ecuDataManager;
            ecuDataWorker.ensureSession();
            Handler handler = ecuDataWorker.getHandler();


            if (handler != null) {
                message = handler.obtainMessage(0);
                message.obj = localListParam;
                handler.sendMessageDelayed(message, 10L);
                flag = true;
            }
            Log.d("==========", "what are you fucking doing???"+flag);
            if (!flag) {
                StateResult localStateResult = new StateResult();
                localStateResult.code = 20002;
                iApplicationContextCallback.sendResult(localStateResult);
            }
        } else {
            ListFileParameter parameter = null;
            try {
                parameter = JSON.parseObject(args.getJSONObject(0).toString(), ListFileParameter.class);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            EcuDataWorker ecuDataWorker = applicationContext.ecuDataManager;
            ecuDataWorker.ensureSession();
            Handler handler = ecuDataWorker.getHandler();
            if (handler != null) {
                message = handler.obtainMessage(0);
                message.obj = parameter;
                handler.sendMessageDelayed(message, 10L);
                flag = true;
            }
            Log.d("==========", "what are you fucking doing???"+flag);
            if (!flag) {
                StateResult localStateResult = new StateResult();
                localStateResult.code = 20002;
                iApplicationContextCallback.sendResult(localStateResult);
            }
        }
    }

    private void saveAutoScanReportAction(JSONArray args) {
        String jsonString = "";
        try {
            if (null != args && !args.isNull(0) && args.length() > 0) {
                jsonString = args.getString(0);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ReportMessage message = JSON.parseObject(jsonString, ReportMessage.class);
        DiagnosticReportDao reportDao = applicationContext.diagnosticRunner.context.reportDao;

        ReportDetailRecord detailRecord = reportDao.getCurrentDetail();
        DiagnosticReportModel model = detailRecord.master;

        if (null != detailRecord.detail) {
            detailRecord.detail.setVehicleName(message.vehicleName);
            detailRecord.detail.setVehicleNumber(message.vehicleNumber);
            detailRecord.detail.setVehicleYear(message.vehicleYear);
            detailRecord.detail.setVin(message.vin);
            detailRecord.detail.setReportName(message.reportName);

            try {
                if (!TextUtils.isEmpty(message.mileage)) {
                    detailRecord.detail.setMileage(Float.parseFloat(message.mileage));
                }
            } catch (Exception ignored) {
            }
            try {
                if (!TextUtils.isEmpty(message.unit)) {
                    detailRecord.detail.setUnit(Integer.parseInt(message.unit));
                }
            } catch (Exception ignored) {
            }

            model.content = BlobCodec.encode(JSON.toJSONString(detailRecord.detail));
            model.cust_name = message.reportName;
        }

        int reportId = reportDao.findReportIdByGuid(detailRecord.master.rep_guid);
        String reportGuid = detailRecord.master.rep_guid;

        if (reportId == -1) {

            ReportController recordController = reportDao.helper;
            synchronized (recordController) {
                ReportRecorder recorder = recordController.recorder;
                Objects.requireNonNull(recorder);
                try {
                    try {
                        reportGuid = null;
                        // a new report: insert it and keep its guid only on success
                        DiagnosticReportDao writer = recorder.store;
                        if (writer != null && writer.insertReport(model)) {
                            reportGuid = model.rep_guid;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Throwable th) {
                    throw th;
                }
            }
        } else {
            byte[] encode = model.content;
            reportDao.updateRemarksAndContent(reportId, detailRecord.master.remarks, encode);
        }

        reportDao.ready = true;
        JavascriptEvent event = new JavascriptEvent();
        event.setCode("DIAGNOSTIC_SAVE_AUTOSCAN_REPORT_DETAIL");
        event.setData(reportGuid);
        event.setFrom("ReportManager");
        retResult(event.toString(), true);
        if (TextUtils.isEmpty(reportGuid)) return;

        reportDao.currentReport = model;
    }

    private void removeThirdPartyAccountAction(JSONArray args, CallbackContext callbackContext) {
        String guid = "";
        if (null != args && !args.isNull(0) && args.length() > 0) {
            try {
                guid = args.getString(0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        int deleted = ((MainDatabaseHelper) BizDataDao.Holder.INSTANCE.dbHelper).getWritableDatabase()
                .delete("diag_biz_data", String.format(Locale.ENGLISH, "%s = ?", "Guid"), new String[]{guid});
        boolean rs = deleted > 0;
        retResult(callbackContext, rs ? "1" : "0", false);
    }

    private void listStorageNodesAction(String path, boolean recursive) {
        if (path.endsWith(File.separator + "DRARONEX")) {
            String targetDbFile = ResourcePaths.mainResourcePath;
            try {
                FileUtils.copyFileStream(AppContextHolder.getContext().getDatabasePath("main.db").getPath(), ResourcePaths.mainResourcePath);
            } catch (Exception e) {
            }
        }
        JavascriptEvent.StorageOperationResult result = new JavascriptEvent.StorageOperationResult();
        result.optCode = "LIST_NODE";
        result.fromPath = path;
        boolean success = true;
        try {
            FileHelper fileManager = new FileHelper(path);
            iNode[] nodes = fileManager.listNodes(recursive);

            if (nodes.length != 0) {
                Set<iNode> nodeSet = new TreeSet(new FileHelper.FileNodeComparator());
                nodeSet.addAll(Arrays.asList(nodes));
                nodes = nodeSet.toArray(nodes);
            }
            result.list = nodes;
        } catch (Exception e) {
            success = false;
            e.printStackTrace();
        }
        result.state = success;
        JavascriptEvent event = new JavascriptEvent();
        event.setFrom("FileSystem");
        event.setData(result);
        event.setCode("STORAGE_OPERATION_RESULT");
        retResult(event.toString(), true);
    }

    private void pauseDataStreamPlayAction() {
        JavascriptEvent.DataStreamPlayerState dataStreamPlayerState = new JavascriptEvent.DataStreamPlayerState();
        dataStreamPlayerState.optCode = "PAUSE";
        if (null == dataStreamPlayer) {
            dataStreamPlayerState.state = false;
        } else {
            if (dataStreamPlayer.isPlaying()) {
                dataStreamPlayer.seeking.set(true);
            }
            dataStreamPlayerState.state = true;
        }
        JavascriptEvent event = new JavascriptEvent();
        event.setFrom("DataStreamPlayer");
        event.setData(dataStreamPlayerState);
        event.setCode("DATA_STREAM_PLAYER_STATE");
        retResult(event.toString(), true);


    }

    private void prepareLocalUiPackageAction(CallbackContext context, JSONArray array) {
        UiPackageInstaller uiPackageInstaller = applicationContext.localConfigManager;

        File[] draroNexLocalFiles = FileUtils.listFilesByPrefixSuffix(uiPackageInstaller.installDir, null, "zip");

        if (draroNexLocalFiles == null || draroNexLocalFiles.length == 0) {

            String uiDirPath = UiPaths.getExternalUiDir(uiPackageInstaller.context);
            if (androidx.constraintlayout.solver.a_2.b(uiDirPath)) {
                draroNexLocalFiles = FileUtils.listFilesByPrefixSuffix(uiDirPath, null, "zip");
            }
        }

        if (draroNexLocalFiles != null && draroNexLocalFiles.length != 0) {
            for (File draroNexLocalFile : draroNexLocalFiles) {
                uiPackageInstaller.installPackage(draroNexLocalFile.getPath());
                FileUtils.deleteFile(draroNexLocalFile.getPath());
            }
            String uiDesPath = uiPackageInstaller.installDir;
            File desDirFile = new File(uiDesPath);
            File[] uiPacks = null;
            if (desDirFile.exists()) {
                uiPacks = desDirFile.listFiles(new DirectoryFilter());
                if (uiPacks != null && uiPacks.length == 0) {
                    uiPacks = null;
                }
            }
            // keep only the latest installed UI package
            if (uiPacks != null && uiPacks.length > 1) {
                String desFile = UiPaths.findLatestFile(uiPackageInstaller.installDir);
                for (File uiPack : uiPacks) {
                    if (!uiPack.getPath().equals(desFile)) {
                        try {
                            FileUtils.deleteDirectory(uiPack.getPath());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        if (null == eventCallbackContext) {
            enterMainApplication(context, array);
        } else {
            JavascriptEvent javascriptEvent = androidx.constraintlayout.solver.b.a("PREPARE_LOCAL_UI_PACKAGE_COMPLETED");
            javascriptEvent.setData(Boolean.TRUE);
            javascriptEvent.setFrom("UiPackageInstaller");
            retResult(javascriptEvent.toString(), true);
        }
    }

    private void sendPhoneVerifyCodeAction(String phoneOrEmailNumber, String hardwareID) {

        String netPadCloudAuthServiceUri = applicationContext.clientConfig.settings.provider.get().getCloudPadServiceUri();

        NetPadCloudAuthService localNetPadCloudAuthService = new NetPadCloudAuthService(netPadCloudAuthServiceUri);
        SendCheckCodeParameter localSendCheckCodeParamete = new SendCheckCodeParameter();
        localSendCheckCodeParamete.Phone = phoneOrEmailNumber;
        localSendCheckCodeParamete.SerialNo = hardwareID;
        localSendCheckCodeParamete.Hwid = "";
        localSendCheckCodeParamete.Type = "AnyscanPhoneActivate";
        OperatingResult<SendCheckCodeResult> localOperatingResult = localNetPadCloudAuthService.sendCheckCode(localSendCheckCodeParamete);
        JavascriptEvent javascriptEvent = new JavascriptEvent();
        javascriptEvent.setData(localOperatingResult);
        javascriptEvent.setCode("SEND_PHONE_VERIFY_CODE");
        retResult(javascriptEvent.toString(), true);
    }

    private void removeStorageNodeAction(JSONArray array) {
        String targetPath = "";

        if (null != array && !array.isNull(0) && array.length() > 0) {
            try {
                targetPath = array.getString(0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        JavascriptEvent.StorageOperationResult optResult = new JavascriptEvent.StorageOperationResult();
        optResult.optCode = "DEL_NODE";
        optResult.fromPath = targetPath;
        boolean success = false;
        List<String> removedParts = null;
        try {
            File targetFile = new File(targetPath);
            String draronexDirPath = DiagnosisPaths.getDraronexDir(applicationContext.context);
            if (!TextUtils.isEmpty(targetPath) && targetFile.exists() && isInsideDir(draronexDirPath, targetFile)) {
                removedParts = new FileHelper(targetFile.getParent()).listNames(draronexDirPath, targetPath);

                targetFile = new File(targetPath);
                if (targetFile.isFile()) {
                    success = targetFile.delete();
                } else {
                    success = FileUtils.deleteDirectory(targetPath);
                }

                if (success) {
                    for (int i = 0; i < removedParts.size(); i++) {
                        Log.i("PluginCore", "remove storage pack size : " + removedParts.size() + "," + i);
                        applicationContext.packageCache.removePack(removedParts.get(i));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        optResult.state = success;
        JavascriptEvent event = new JavascriptEvent();
        event.setFrom("FileSystem");
        event.setData(optResult);
        event.setCode("STORAGE_OPERATION_RESULT");

        applicationContext.packageCache.clear();
        retResult(event.toString(), true);
    }

    private static boolean isInsideDir(String baseDir, File target) throws IOException {
        String base = new File(baseDir == null ? "" : baseDir).getCanonicalPath();
        String path = target.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.equals(base) || path.startsWith(prefix);
    }

    private void setApplicationProfileAction(JSONArray array, CallbackContext context) {
        String profile = "";
        if (null != array && !array.isNull(0) && array.length() > 0) {
            try {
                profile = array.getString(0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        setApplicationProfile(context, profile);

    }

    private void openAppAction(JSONArray array) {
        String action = "";
        try {
            if (null != array && !array.isNull(0) && array.length() > 0) {
                action = array.getString(0);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Context activityContext = myCordova.getContext();
        if (!TextUtils.isEmpty(action)) {
            switch (action) {
                case "SystemSettings":
                    Intent intent = new Intent(Settings.ACTION_SETTINGS);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    AppHelper.startActivitySafely(intent, activityContext);
                    return;
            }
        }
    }

    private void loginDownloadAction(JSONArray array) {
        String responseBody = "";
        JsonHelper jsonHelper = JsonHelper.Holder.INSTANCE;
        String accountJson = jsonHelper.getStringAt(array, 0);
        String accountNumber = jsonHelper.parseStringField(accountJson, "accountNumber");
        String accountPassword = jsonHelper.parseStringField(accountJson, "accountPassword");
        String loginUrl = "http://203.0.113.58:33451/api/login?u_loginid=%s&u_pwd=%s&sno=%s";
        String hardwareId = DeviceCompat.getSerialNo(applicationContext.context);
        LoginState settingsManager = applicationContext.ecuDataManager.settings;
        if (!settingsManager.networkAvailable) {
            responseBody = "405";
        } else {
            settingsManager.profile.getSettings().getCloudUpgradeServiceUri();

            byte[] md5;
            try {
                md5 = MessageDigest.getInstance("MD5").digest(accountPassword.getBytes("UTF-8"));
            } catch (NoSuchAlgorithmException e) {
                throw new RuntimeException("NoSuchAlgorithmException", e);
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException("UnsupportedEncodingException", e);
            }
            // two hex digits per byte
            StringBuilder hex = new StringBuilder(md5.length * 2);
            for (byte byte0 : md5) {
                int m = byte0 & 0xff;
                if (m < 16) {
                    hex.append("0");
                }
                hex.append(Integer.toHexString(m));
            }
            String targetPass = hex.toString().toUpperCase(Locale.ENGLISH);
            targetPass = targetPass.toUpperCase(Locale.ENGLISH);

            String finalUrl = String.format(Locale.ENGLISH, loginUrl, accountNumber, targetPass, hardwareId);
            RequestBuilder requestBuilder = RequestBuilder.create();
            requestBuilder.url = finalUrl;
            requestBuilder.buildGetUrl();

            responseBody = requestBuilder.executeForString();
            responseBody = JSON.parseObject(TextUtils.isEmpty(responseBody) ? null : responseBody).getString("code");
            DeviceInfoHandler.overrideCode = (!TextUtils.isEmpty(responseBody) && responseBody.equals("0")) ? 1 : 0;
        }
        JavascriptEvent javascriptEvent = new JavascriptEvent();
        javascriptEvent.setCode("EVENT_USER_ADVANCED_LOGIN");
        javascriptEvent.setData(responseBody);
        retResult(javascriptEvent.toString(), true);
    }

    private void openWifiSystemAction() {
        wifiManager = new WifiMonitor(applicationContext.context);
        WifiMonitor monitor = wifiManager;
        WifiScanManager scanManager;
        synchronized (monitor) {
            if (monitor.scanManager == null) {
                monitor.scanManager = new WifiScanManager(monitor.context, monitor.wifiManager);
            }
            scanManager = monitor.scanManager;
        }
        scanner = scanManager;
        scanManager.callbackHandler = iApplicationContextCallback;
        // start listening for wifi state changes and scan results only once
        synchronized (scanManager) {
            if (!scanManager.started) {
                scanManager.started = true;
                scanManager.notifyThread = new HandlerThread("WifiScannerNotifyThread");
                scanManager.notifyThread.start();
                scanManager.notifyHandler = scanManager.new NotifyHandler(scanManager.notifyThread.getLooper());
                IntentFilter filter = new IntentFilter();
                filter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
                filter.addAction("android.net.wifi.SCAN_RESULTS");
                WifiScanManager.WifiStateReceiver receiver = scanManager.receiver = scanManager.new WifiStateReceiver();
                scanManager.context.registerReceiver(receiver, filter);
                if (scanManager.wifiManager.isWifiEnabled()) {
                    scanManager.wifiManager.startScan();
                }
            }
        }
        JavascriptEvent javascriptEvent = androidx.constraintlayout.solver.b.a("WIFI_STATE");
        javascriptEvent.setData(wifiManager.wifiManager.isWifiEnabled() ? WifiManager.WIFI_STATE_ENABLED : WifiManager.WIFI_STATE_DISABLED);
        javascriptEvent.setFrom("WifiManager");
        retResult(javascriptEvent.toString(), true);
    }

    private WifiMonitor wifiManager;

    private void openWechatMiniProgramAction() {
        int callResult = 0;
        PackageManager packageManager = applicationContext.context.getPackageManager();
        Intent intent = packageManager.getLaunchIntentForPackage("com.tencent.mm");
        if (null == intent || null == intent.resolveActivity(packageManager)) {
            callResult = 404;
        } else {
            IWXAPI wxapi = WXAPIFactory.createWXAPI(applicationContext.context, "YOUR_WECHAT_APP_ID");
            int apiSupportResult = wxapi.getWXAppSupportAPI();
            if (apiSupportResult < 553779201) {
                callResult = 1;
            } else {
                WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
                req.userName = "YOUR_MINI_PROGRAM_ID";
                req.miniprogramType = 0;
                boolean b = wxapi.sendReq(req);
                if (!b) {
                    callResult = 2;
                }
            }
        }
        com.alibaba.fastjson.JSONObject resultObj = new com.alibaba.fastjson.JSONObject();
        resultObj.put("errorCode", callResult);
        JavascriptEvent javascriptEvent = new JavascriptEvent();
        javascriptEvent.setData(resultObj);
        javascriptEvent.setCode("OPEN_WECHAT_STATE_RESULT");
        retResult(currentCallback, javascriptEvent.toString(), true);
    }

    private void openMediaSystemAction(CallbackContext context) {
        returnNoResult(context);
        if (null == cameraManager) {
            cameraManager = new UriPathResolver(myCordova.getActivity(), iApplicationContextCallback);
        }
        JavascriptEvent javascriptEvent = androidx.constraintlayout.solver.b.a("MEDIA_STATE");
        javascriptEvent.setData(1);
        javascriptEvent.setFrom("MediaManager");
        retResult(javascriptEvent.toString(), true);
    }

    private void permissionStatementAction() {

        if (Build.VERSION.SDK_INT >= 31) {
            advancePermissionManager.addPermission(Manifest.permission.BLUETOOTH);
            advancePermissionManager.addPermission(Manifest.permission.BLUETOOTH_SCAN);
            advancePermissionManager.addPermission(Manifest.permission.BLUETOOTH_CONNECT);
        } else if (Build.VERSION.SDK_INT < 31) {
            advancePermissionManager.addPermission(Manifest.permission.ACCESS_FINE_LOCATION);
            advancePermissionManager.addPermission(Manifest.permission.BLUETOOTH);
            advancePermissionManager.addPermission(Manifest.permission.BLUETOOTH_ADMIN);
        } else {
            return;
        }
        advancePermissionManager.listener = this;
        advancePermissionManager.request(cordova.getActivity());
    }
}
