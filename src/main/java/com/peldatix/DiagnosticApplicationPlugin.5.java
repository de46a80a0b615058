package com.peldatix;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.DiagnosticAppManager;
import com.draronex.appcore.DiagnosticRunner;
import com.draronex.appcore.database.DiagnosticReportModel;
import com.draronex.appcore.database.SearchResult;
import com.draronex.appcore.database.TryoutModel;
import com.draronex.appcore.ecudata.EcuDataWorker;
import com.draronex.appcore.localvin.VINDatabase;
import com.draronex.appcore.localvin.VINDatabaseLocator;
import com.draronex.appcore.report.ReportDetailRecord;
import com.draronex.appcore.vci.VCIInformation;
import com.draronex.dcloud.models.ExpertLoginTypeParameter;
import com.draronex.dcloud.models.ExpertLoginTypeServiceResult;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.diagnostic.common.AppHelper;
import com.draronex.diagnostic.common.DeviceCompat;
import com.draronex.diagnostic.fwcom.event.DiagnosticEventListener;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadNotification;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadParameter;
import com.draronex.settings.AdasProfile;
import com.draronex.settings.UserProfile;
import appcontext.AppContextHolder;
import app.bluetooth.BlueClient;
import app.bluetooth.ScanListener;
import app.diagnostic.callbacks.FileEntry;
import app.cloud.sync.MaintainDocUrlLoader;
import app.cloud.sync.SessionManager;
import download.DownloadEnqueuer;
import app.network.HttpDownloader;
import app.network.NetworkListener;
import pinyin.CryptoUtils;
import app.storage.BizDataDao;
import app.storage.MainDatabaseHelper;
import app.util.AppLogger;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova plugin exposing the diagnostic application to the web UI.
 */
public class DiagnosticApplicationPlugin extends CordovaPlugin implements DiagnosticEventListener, NetworkListener {

    public static DiagnosticAppManager applicationContext = null;

    private DiagnosticApplication myApplication = null;
    private CallbackContext eventCallbackContext = null;
    private JavascriptEventBridge iApplicationContextCallback = null;

    public CordovaInterface myCordova = null;
    /**
     * 全局下载器
     */
    private DownloadEnqueuer downloadTaskManager;

    private void download(final JSONArray jsonArray) {
        int errorCode = 0;
        try {
            List<String> mList = new ArrayList<>();
            for (int urlIndex = 0; urlIndex < jsonArray.length(); urlIndex++) mList.add(jsonArray.getString(urlIndex));
            if (mList.size() == 0) {
                errorCode = 30101;
                throw new Exception("no urls.");
            }
            String[] urls = new String[mList.size()];
            mList.toArray(urls);
            mList.clear();
            if (downloadTaskManager == null) downloadTaskManager = new DownloadEnqueuer(iApplicationContextCallback);
            //使用自定义路径下载
            DownloadParameter dp = new DownloadParameter();
            dp.setServiceName("UserDefined");
            dp.setShowProgress(true);
            dp.setTargetDir(applicationContext.context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath());
            dp.setUrls(urls);
            if (!downloadTaskManager.enqueue(dp)) {
                errorCode = 30102;
                throw new Exception("add download task failed.");
            }
        } catch (Exception e) {
            e.printStackTrace();

            JavascriptEvent.UserDownloadState mDownloadState = new JavascriptEvent.UserDownloadState();
            mDownloadState.canceled = false;
            mDownloadState.canceledNum = 0;
            mDownloadState.currentSize = 0L;
            mDownloadState.errorCode = errorCode == 0 ? 30103 : errorCode;
            mDownloadState.errorText = e.getMessage();
            mDownloadState.failedNum = 0;
            mDownloadState.hasError = true;
            mDownloadState.state = "TASK_END";
            mDownloadState.successNum = 0;
            mDownloadState.totalSize = 0L;
            mDownloadState.url = null;

            JavascriptEvent<JavascriptEvent.UserDownloadState> mEvent = new JavascriptEvent<>();
            mEvent.setFrom("UserDefinedDownload");
            mEvent.setData(mDownloadState);
            mEvent.setCode("USER_DOWNLOAD_STATE");

            retResult(mEvent.toString(), true);
        }

    }

    /**
     * 处理对下载界面之操作. 下载后安装界面.
     */
    private static void downloadAndInstallUI() {
        applicationContext.uiVersionManager.downloadAndInstall();
    }

    /**
     * 处理诊断主程序安装事件.
     *
     * @param jsonArray json array.
     */
    private static void downloadAndInstallPackage(JSONArray jsonArray) {
        String url;
        try {
            url = ((jsonArray != null && !jsonArray.isNull(0) && jsonArray.length() > 0) ? jsonArray.getString(0) : "");
        } catch (JSONException e) {
            e.printStackTrace();
            url = "";
        }
        applicationContext.packageUpdaterManager.downloadAndInstall(url);
    }

    private void downloadCancel(JSONArray jsonArray) {
        String url;
        try {
            url = ((jsonArray != null && !jsonArray.isNull(0) && jsonArray.length() > 0) ? jsonArray.getString(0) : "");
        } catch (JSONException e) {
            e.printStackTrace();
            url = "";
        }
        boolean result = applicationContext.packageUpdaterManager.downloadService.driver.call("draronex.download.cancelall", null, url);
        JavascriptEvent<Boolean> event = androidx.constraintlayout.solver.b.a("PREPARE_LOCAL_UI_PACKAGE_COMPLETED");
        event.setData(result);
        event.setFrom("downloadCancel");
        PluginResult result2 = new PluginResult(PluginResult.Status.OK, event.toString());
        eventCallbackContext.sendPluginResult(result2);
    }

    private void downloadEcuDataFile(final JSONArray jsonArray) {
        DownloadNotification notification;
        FileEntry file;
        // We should parse the parameter according by flavor's parameters.
        try {
            if (TextUtils.equals(AppHelper.getAppId(AppContextHolder.getContext()), "com.ralmezo.QC01")) {
                file = new FileEntry();
                file.url = jsonArray.getJSONObject(0).getString("url");
            }
            else {
                file = JSON.parseObject(jsonArray.getJSONObject(0).toString(), FileEntry.class);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        file.enabled = true;
        StringBuilder stringBuilder = new StringBuilder();

        int errorCode = 0;
        OperatingResult loginResult;
        SessionManager loader = applicationContext.packageLoader;
        loginResult = loader.loginResult;

        if (loginResult == null || loginResult.Result == null || loginResult.ErrorCode > 0) {
            loader.loginIfExpired();
            stringBuilder.append(">>>>>>>>>>>downloadEcuDataFile error:" + JSON.toJSONString(loginResult)).append("\n");
            AppLogger.LoggerHolder.INSTANCE.enqueue(stringBuilder.toString());
            notification = DownloadNotification.newInstance();
            notification.setHasError(true);
            notification.setProgress(0);
            notification.setTargetPath("");
            notification.setCurrentSize(0L);
            notification.setInstall(false);
            notification.setIsfinish(true);
            notification.setState("END");
            notification.setTotalSize(0L);
            notification.setUrl(file.url);
            notification.setCanceled(false);
            notification.setErrorCode(20001);
            iApplicationContextCallback.notifyDownload(null, notification);
            notification.recycle();
            return;
        }

        try {
            if (!applicationContext.ecuDataManager.startDownload(file)) {
                stringBuilder.append(">>>>>>>>>>>downloadFile==false error").append("\n");
                errorCode = 20002;
                throw new Exception("operation of ECUDataManager.downloadFile failed.");
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (errorCode == 0) errorCode = 30103;
            AppLogger.LoggerHolder.INSTANCE.enqueue(stringBuilder.toString());
            notification = DownloadNotification.newInstance();
            notification.setHasError(true);
            notification.setProgress(0);
            notification.setTargetPath("");
            notification.setCurrentSize(0L);
            notification.setInstall(false);
            notification.setIsfinish(true);
            notification.setState("END");
            notification.setTotalSize(0L);
            notification.setUrl(file.url);
            notification.setCanceled(false);
            notification.setErrorCode(errorCode);
            iApplicationContextCallback.notifyDownload(null, notification);
            notification.recycle();
        }

    }

    private static void forceStop() {
        applicationContext.diagnosticRunner.clearSelfTestAndStart();
    }

    private void getAdasActivationStatus() {
        if (!applicationContext.clientConfig.settings.store.getClientProfile().getSupportAdas()) return;
        AdasProfile p = applicationContext.vehicleProfileManager.getAdasProfile();
        JavascriptEvent<AdasProfile> e = new JavascriptEvent<>();
        e.setCode("EVENT_GET_ADAS_STATUS");
        e.setData(p);
        e.setFrom("getAdasActivationStatus");
        retResult(e.toString(), true);
    }

    private void getBoundBluetooth(final String mac) {
        final BlueClient client = BlueClient.getInstance();

        UserProfile user;

        final JavascriptEvent<List<UserProfile.FavouriteBluetoothDevice>> bluetoothEvent = androidx.constraintlayout.solver.b.a("BLUETOOTH_LIST");
        user = applicationContext.clientConfig.getSettings().store.getUserProfile();
        final List<UserProfile.FavouriteBluetoothDevice> devices = new ArrayList<>();
        // Check current connection first
        BluetoothGatt gatt = client.gatt; // Cache this reference. Current gatt maybe override as follows.
        BluetoothDevice device = (gatt == null ? null : gatt.getDevice());
        if (device != null && device.getName().contains(mac) && client.isConnected()) {
            UserProfile.FavouriteBluetoothDevice c = new UserProfile.FavouriteBluetoothDevice();
            c.setMac(device.getAddress());
            c.setName(device.getName());
            devices.add(c);
            bluetoothEvent.setData(devices);
            bluetoothEvent.setFrom("BluetoothManager");
            retResult(bluetoothEvent.toString(), true);
            if (user.getLastBluetoothDevice() != null && !user.getLastBluetoothDevice().getMac().equals(device.getAddress())) {
                applicationContext.clientConfig.getSettings().store.getUserProfile().setLastBluetoothDevice(c);
                applicationContext.clientConfig.getSettings().store.getUserProfile().setChanged(true);
                applicationContext.clientConfig.getSettings().store.save();
            }
        } else {
            client.scan(15000, new ScanListener() {
                @Override
                public void onScanFinished() {

                }

                @Override
                public void onDeviceFound(BluetoothDevice device) {
                    List<UserProfile.FavouriteBluetoothDevice> devices = new ArrayList<>();
                    if (device != null && !TextUtils.isEmpty(device.getName()) && device.getName().equals(mac)) {
                        UserProfile.FavouriteBluetoothDevice c = new UserProfile.FavouriteBluetoothDevice();
                        c.setMac(device.getAddress());
                        c.setName(device.getName());
                        devices.add(c);
                        applicationContext.clientConfig.getSettings().store.getUserProfile().setLastBluetoothDevice(c);
                        applicationContext.clientConfig.getSettings().store.getUserProfile().setChanged(true);
                        applicationContext.clientConfig.getSettings().store.save();
                        bluetoothEvent.setData(devices);
                        bluetoothEvent.setFrom("BluetoothManager");
                        retResult(bluetoothEvent.toString(), true);
                        BlueClient.getInstance().stopScan();
                    }
                }
            });
        }
    }

    private static void getDiagPath() {
        DiagnosticRunner runner = applicationContext.diagnosticRunner;
        Objects.requireNonNull(runner.engine);
        runner.engine.eventBus.post("GET_DIAGNOSTIC_PATH", null);
    }

    private void getDiagReportDetail(int reportId) {
        ReportDetailRecord report = applicationContext.diagnosticRunner.storage.reports.getReportDetail(reportId, false);
        JavascriptEvent<ReportDetailRecord> e = new JavascriptEvent<>();
        e.setCode("DIAGNOSTIC_REPORT_DETAIL");
        e.setData(report);
        e.setFrom("ReportManager");
        retResult(e.toString(), true);
    }

    private void getDiagReports(JSONArray jsonArray) {
        try {
            String key = jsonArray.getString(0);
            int page = jsonArray.getInt(1);
            int size = jsonArray.getInt(2);
            SearchResult<DiagnosticReportModel> result = applicationContext.diagnosticRunner.storage.reports.searchReports(key, page, size, true);
            JavascriptEvent<SearchResult<DiagnosticReportModel>> e = new JavascriptEvent<>();
            e.setCode("DIAGNOSTIC_REPORT_SET");
            e.setData(result);
            e.setFrom("ReportManager");
            retResult(e.toString(), true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static void getEcuDataLocalBackups(JSONArray jsonArray) {
        JsonHelper helper = JsonHelper.JsonHelperHolder.INSTANCE;
        JSONObject jsonObject = helper.firstObject(jsonArray);
        String model = helper.getString(jsonObject, "path");
        String vin = helper.getString(jsonObject, "keyword");
        boolean searchSubDir;
        try {
            searchSubDir = jsonObject.getBoolean("searchSubDir");
        } catch (JSONException e) {
            e.printStackTrace();
            searchSubDir = false;
        }
        EcuDataWorker worker = applicationContext.ecuDataManager;
        worker.startWorker();
        Handler handler = worker.getHandler();
        if (handler != null) {
            Message message = handler.obtainMessage(4);
            Bundle bundle = new Bundle();
            bundle.putString("path", model);
            bundle.putString("keyword", vin);
            bundle.putBoolean("searchSubdir", searchSubDir);
            message.setData(bundle);
            handler.sendMessageDelayed(message, 2L);
        }
    }

    private void getExpertLoginType(JSONArray jsonArray) {
        String pno, loginno, pwd, diag_sno;
        ExpertLoginTypeParameter parameter = new ExpertLoginTypeParameter();
        JsonHelper helper = JsonHelper.JsonHelperHolder.INSTANCE;
        JSONObject jsonObject = helper.firstObject(jsonArray);
        pno = helper.getString(jsonObject, "pno");
        loginno = helper.getString(jsonObject, "loginno");
        pwd = helper.getString(jsonObject, "pwd");
        diag_sno = helper.getString(jsonObject, "diag_sno");
        parameter.pno = pno;
        parameter.loginno = loginno;
        parameter.pwd = pwd;
        parameter.diag_sno = diag_sno;
        String response, retValue;
        ExpertLoginTypeServiceResult retData = null;
        try {
            response = HttpDownloader.request("http://203.0.113.10:8587/acc/check", "POST", null, "parameters=" + CryptoUtils.encrypt(parameter.toJsonString()).replace("+", "[ADD]"), 0);
            retValue = CryptoUtils.decrypt(response.replace("[ADD]", "+"));
            retData = JSON.parseObject(retValue, ExpertLoginTypeServiceResult.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (retData == null) retData = new ExpertLoginTypeServiceResult();
        JavascriptEvent<ExpertLoginTypeServiceResult> e = new JavascriptEvent<>();
        e.setCode("EVENT_EXPERT_LOGIN_TYPE");
        e.setFrom("getExpertLoginType");
        setExpertLoginType(retData);
        e.setData(retData);
        retResult(e.toString(), true);
    }

    private void getMaintainDoc() {
        if (!applicationContext.clientConfig.settings.online) {
            JavascriptEvent<MaintainDocUrlLoader.DocUrl> e = new JavascriptEvent<>();
            MaintainDocUrlLoader.DocUrl url = new MaintainDocUrlLoader.DocUrl();
            e.setFrom("MaintainDocManager");
            e.setData(url);
            e.setCode("MAINTAIN_DOC_DETAIL");
            retResult(e.toString(), true);
            return;
        }
        if (applicationContext.packageLoader.loginResult == null) {
            applicationContext.packageLoader.loginIfExpired();
            return;
        }

        MaintainDocUrlLoader loader = applicationContext.vehicleInfoManager;
        synchronized (loader) {
            if (loader.busy.get()) return;

            if (!loader.hasDocType()) {
                loader.notifyListeners(new MaintainDocUrlLoader.DocUrl());
                return;
            }
            // 前提是必须先调用后台方法
            if (!loader.isPrepared()) {
                loader.prepare();
            }
            loader.busy.set(true);
            loader.handler.sendMessage(Message.obtain(loader.handler, 0));
        }
    }

    private void installEmbededVinDatabase() {
        String path;
        VINDatabaseLocator locator = applicationContext.localVinManager;
        android.content.Context context = myApplication.getApplicationContext();
        Objects.requireNonNull(locator);
        boolean result;
        if (TextUtils.isEmpty("vindb")) {
            path = "";
        }
        else {
            // Variate installed database.
            result = true;
            VINDatabase database = locator.locate();
            if (database != null && "5.4.8".compareTo(database.getVersion()) <= 0) {
                result = false;
            }
            if (result) {
                String localPath = locator.dir + "/vindb.zip";
                InputStream inputStream = null;
                try {
                    inputStream = context.getAssets().open("vindb");
                    path = VINDatabaseLocator.saveStream(inputStream, localPath);
                    inputStream.close();
                } catch (IOException ex) {
                    try {
                        if (inputStream != null) inputStream.close();
                    } catch (IOException ex2) {
                        ex2.printStackTrace();
                    }
                    path = "";
                } catch (Throwable ex) {
                    try {
                        if (inputStream != null) inputStream.close();
                    } catch (IOException ex2) {
                        ex2.printStackTrace();
                    }
                    throw ex;
                }
            }
            else {
                path = "";
            }
        }
        JavascriptEvent.VINDatabaseState vinDatabaseState = new JavascriptEvent.VINDatabaseState();
        vinDatabaseState.optCode = "INSTALL";
        if (TextUtils.isEmpty(path)) {
            vinDatabaseState.optStat = "END";
            vinDatabaseState.state = true;
        }
        else {
            if (locator.installer.callback == null) {
                locator.installer.callback = iApplicationContextCallback;
            }
            locator.installer.reset();
            if (locator.installer.install(path, "5.4.8")) {
                vinDatabaseState.optStat = "BEGIN";
                vinDatabaseState.state = true;
            }
            else {
                vinDatabaseState.optStat = "END";
                vinDatabaseState.state = false;
            }
        }
        JavascriptEvent<JavascriptEvent.VINDatabaseState> javascriptEvent = new JavascriptEvent<>();
        javascriptEvent.setFrom("VINDatabase");
        javascriptEvent.setData(vinDatabaseState);
        javascriptEvent.setCode("VIN_DATABASE_STATE");
        retResult(javascriptEvent.toString(), true);
    }

    private void installMasterApp(JSONArray jsonArray) {
        try {
            String url = jsonArray.getString(0);
            boolean smart = jsonArray.getBoolean(1);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !smart) {
                if (!myCordova.getActivity().getPackageManager().canRequestPackageInstalls()) {
                    applicationContext.vciManager.install(url, true);
                    if(!DeviceCompat.getProductType(applicationContext.context).equals("XTOOLANYSCAN") && !DeviceCompat.getProductType(applicationContext.context).equals("SMARTBT"))
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                        iApplicationContextCallback.startActivityForResult(intent, 1990);
                    }
                    return;
                }
            }
            applicationContext.vciManager.install(url, smart);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static void getPermissionsSet() {
        Intent localIntent = new Intent();
        localIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        localIntent.setData(Uri.fromParts("package", applicationContext.context.getPackageName(), null));
        localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try{
            applicationContext.context.startActivity(localIntent);
        }catch (ActivityNotFoundException e){
            e.printStackTrace();
        }
    }

    private void getThirdPartyAccounts(CallbackContext context) {
        SQLiteDatabase db = ((MainDatabaseHelper) BizDataDao.InstanceHolder.instance.helper).getWritableDatabase();
        Cursor cursor = db.query("diag_biz_data", null, String.format(Locale.ENGLISH, "%s = ?", "AccountFlag"), new String[] {"1"}, null, null, String.format(Locale.ENGLISH, "%s DESC", "UpdateTime"), null);
        HashMap<String, List<Map<String, Object>>> result = new HashMap<>();
        while (cursor != null && cursor.moveToNext()) {
            String type = cursor.getString(cursor.getColumnIndexOrThrow("BusinessType"));
            if (result.get(type) == null) result.put(type, new ArrayList<Map<String, Object>>());
            HashMap<String, Object> data = new HashMap<>();
            data.put("id", cursor.getString(cursor.getColumnIndexOrThrow("Guid")));
            data.put("account", cursor.getString(cursor.getColumnIndexOrThrow("BusinessKey")));
            data.put("time", cursor.getLong(cursor.getColumnIndexOrThrow("UpdateTime")));
            result.get(type).add(data);
        }
        retResult(context, JSON.toJSONString(result), false);
    }

    private void getTryoutTimes() {
        int result = -1;
        if (!DeviceCompat.isTryoutFree(applicationContext.context)) {
            int trialCount = applicationContext.clientConfig.settings.store.getClientProfile().getTryoutTimes();
            TryoutModel model = applicationContext.diagnosticRunner.tryoutGuard.dao.query();
            int currentCount = (model == null ? 0 : model.times);
            result = trialCount - currentCount;
        }
        JavascriptEvent<Integer> event = androidx.constraintlayout.solver.b.a("RESERVED_TRYOUT_TIMES");
        event.setData(result);
        event.setFrom("TryoutManager");
        retResult(event.toString(), true);
    }

    private void getVCIInfo() {
        VCIInformation info = applicationContext.firmwareManager.getVciInformation();
        JavascriptEvent<VCIInformation> e = new JavascriptEvent<>();
        e.setCode("VCI_INFO");
        e.setData(info);
        e.setFrom("VCIInformation");
        retResult(e.toString(), true);
    }

    private void getVoltage() {
        JavascriptEvent<Float> event = androidx.constraintlayout.solver.b.a("VEHICLE_VOLTAGE");
        event.setData(applicationContext.diagnosticRunner.readVoltage());
        event.setFrom("Voltage");
        retResult(event.toString(), true);
    }

}
