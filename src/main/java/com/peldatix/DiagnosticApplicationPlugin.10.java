package com.peldatix;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.draronex.appcore.DiagnosticAppManager;
import com.draronex.appcore.report.ReportDao;
import com.draronex.dcloud.models.DiagnosisLog;
import com.draronex.diagnostic.common.DiagnosticEvents;
import com.draronex.diagnostic.common.PreferenceStore2;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageMenuNode;
import com.draronex.settings.UserProfile;

import appcontext.AppContextHolder;
import bluetooth.BluetoothManager2;
import app.archive.FileUtils;
import app.diag.LocalPackageCache;
import app.network.NetworkListener;
import diagnosis.paths.AppLogPaths;
import diagnosis.paths.DiagnosisPaths;
import diagnosis.paths.UiPaths;
import app.storage.ResourcePaths;

import io.netty.util.internal.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiagnosticApplicationPlugin extends CordovaPlugin
        implements DiagnosticEvents.DiagnosticEventListener, NetworkListener {

    public static DiagnosticAppManager applicationContext;

    private CallbackContext eventCallbackContext;

    private CallbackContext currentCallback = null;

    public CordovaInterface myCordova;

    private void installPackages(CallbackContext callbackContext, JSONArray args) throws JSONException {
        String[] packageList = new String[args.length()];
        for(int i = 0; i < packageList.length; i++){
            packageList[i] = args.getString(i);
        }
    }

    private void commitFeedBackInfo(CallbackContext callbackContext, JSONArray args) {
        returnNoResult(callbackContext);

        myCordova.getThreadPool().submit(
                new PluginJsonTaskRunnable(this, args,1));
    }

    private void getBoundBluetoothAsyn(CallbackContext callbackContext, JSONArray args) {
        this.returnNoResult(callbackContext);

        this.myCordova.getThreadPool().submit(
                new JsonPluginTask(this, 2));
    }

    private void doGetBoundBluetoothAsyn() {
        ArrayList<BluetoothDevice> lstDevice = BluetoothManager2.getBondedDevices2();
        ArrayList<UserProfile.FavouriteBluetoothDevice> lstObject = new ArrayList<>();

        for (int i = 0; i < lstDevice.size(); i++) {
            UserProfile.FavouriteBluetoothDevice item = new UserProfile.FavouriteBluetoothDevice();
            item.setName(lstDevice.get(i).getName());
            item.setMac(lstDevice.get(i).getAddress());
            lstObject.add(item);
        }

        JavascriptEvent jsEvent = new JavascriptEvent();
        jsEvent.setCode("BLUETOOTH_LIST");
        jsEvent.setData(lstObject);
        jsEvent.setFrom("BluetoothManager");

        retResult(jsEvent.toString(), true);

        lstDevice.clear();
        lstObject.clear();
    }

    private void enableBluetooth(CallbackContext me, JSONArray args) {
        this.returnNoResult(me);

        if (this.myCordova == null) {
            return;
        }

        this.myCordova.getThreadPool().submit(

                new AppLogsTask(this,0));
    }

    private void doEnableBluetooth() {
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        this.myCordova.startActivityForResult(this, enableBtIntent, 1002);
    }

    public static void runBindBluetoothDevice(DiagnosticApplicationPlugin plugin, JSONArray array) {

        plugin.doBindBluetoothDevice(array);
    }

    public static void runGetExpertLoginType(DiagnosticApplicationPlugin plugin, JSONArray array) {
        plugin.doGetExpertLoginType(array);
    }

    public static void runGetAdasActivationStatus(DiagnosticApplicationPlugin plugin) {
        plugin.doGetAdasActivationStatus();
    }

    public static void runStartUrlDownload(DiagnosticApplicationPlugin plugin, String url) {
        plugin.doStartUrlDownload(url);
    }

    public static void runRestAPI(DiagnosticApplicationPlugin plugin, String url) {
        plugin.doRestAPI(url);
    }

    public static void runTopologyFaultCode(DiagnosticApplicationPlugin plugin, JSONArray array) {
        plugin.doTopologyFaultCode(array);
    }

    public static void runStartDataStreamExport(DiagnosticApplicationPlugin plugin, String path) {
        plugin.doStartDataStreamExport(path);
    }

    public static void runDiagnosticInput(JSONArray array) {
        doDiagnosticInput(array);
    }

    public static void runForceStop() {
        doForceStop();
    }

    public static void runInstallMasterApp(DiagnosticApplicationPlugin plugin, JSONArray array) {
        plugin.doInstallMasterApp(array);
    }

    public static void runOpenMediaSystem(DiagnosticApplicationPlugin plugin, CallbackContext context) {
        plugin.doOpenMediaSystem(context);
    }

    public static void runUpdataEcuDataLocalFile(JSONArray array) {
        doUpdataEcuDataLocalFile(array);
    }

    public static void runActivateSubscriptionService(DiagnosticApplicationPlugin plugin, JSONArray array, CallbackContext context) {
        plugin.doActivateSubscriptionService(array, context);
    }

    public static void runStopDataStreamRecord(DiagnosticApplicationPlugin plugin) {
        plugin.doStopDataStreamRecord();
    }

    private void getVCIInfo(CallbackContext me, JSONArray args) {
        this.returnNoResult(me);

        this.myCordova.getThreadPool().submit(
                new AppLogsDispatchTask(this,0));
    }

    @SuppressLint("MissingPermission")
    private void getBoundBluetooth(CallbackContext me, JSONArray array) throws JSONException {
        String name = array.getJSONObject(0).getString("name");

        this.returnNoResult(me);

        this.myCordova.getThreadPool().submit(
                new PluginCallbackTask(this,name,1));
    }

    private void installMasterApp(CallbackContext me, JSONArray args) {
        this.returnNoResult(me);
        this.myCordova.getThreadPool().submit(new PluginArrayTask(this,args,0));
    }

    private void getPermissionsSet(CallbackContext callbackContext, JSONArray array) {
        this.returnNoResult(callbackContext);

        this.myCordova.getThreadPool().submit(() -> {
            doGetPermissionsSet();
        });
    }

    private void copyStorageNode(CallbackContext me, JSONArray args) {
        this.returnNoResult(me);
        this.myCordova.getThreadPool().submit(
                new PluginJsonDispatchTask(this,args,2));
    }

    private void coolMethod(CallbackContext callbackContext, JSONArray args) throws JSONException {
        String message = args.getString(0);
        if (message != null && message.length() > 0) {
            callbackContext.success(message);

            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, "{\"msg\":\"wowowo\"}");
            this.eventCallbackContext.sendPluginResult(pluginResult);

        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }

    private void downloadAndInstallUI(CallbackContext callbackContext, JSONArray args) {
        this.returnNoResult(callbackContext);

        this.myCordova.getThreadPool().submit(() -> {
            doDownloadAndInstallUI();
        });
    }

    private void deleteAllDiagnoseReports(CallbackContext callbackContext, JSONArray args) {

        this.myCordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                ReportDao reportDao = DiagnosticApplicationPlugin.applicationContext.diagnosticRunner
                        .context.reportDao;
                boolean result = false;
                try {
                    result = reportDao.db.executeSql("DELETE FROM diag_report;", null);
                } catch (Exception ex) {
                }

                Log.e("deleteAllReport", "deleteAllDiagnoseReports() result: " + result);

                retResult(callbackContext, result ? "SUCCESS" : "FAILURE", false);
            }
        });
    }

    private void getOperatingRecord() {
        String filePath = DiagnosisPaths.getOperatingRecordDir(AppContextHolder.getContext());

        String operatingRecord = PreferenceStore2.getInstance().getString2("OperatingRecord");

        ArrayList<DiagnosisLog> diagnosisLogList = new ArrayList<>();
        JavascriptEvent jsEvent = new JavascriptEvent();
        if (StringUtil.isNullOrEmpty(operatingRecord)) {
            String fileContent = DiagnosisPaths.readFileText(filePath + "/file.json");
            if (!StringUtil.isNullOrEmpty(fileContent)) {
                ArrayList<DiagnosisLog> storedLogs = JSON.parseObject(fileContent, new TypeReference<ArrayList<DiagnosisLog>>() {
                });
                if (storedLogs != null) {
                    diagnosisLogList.clear();

                    for (DiagnosisLog item :storedLogs) {
                        if (item != null &&
                                !item.isDel()) {
                            diagnosisLogList.add(item);
                        }
                    }
                }
            }
        } else {
            ArrayList<DiagnosisLog> storedLogs = JSON.parseObject(operatingRecord, new TypeReference<ArrayList<DiagnosisLog>>() {
            });
            if (storedLogs != null) {
                diagnosisLogList.clear();

                for (DiagnosisLog item :storedLogs) {
                    if (item != null &&
                            !item.isDel()) {
                        diagnosisLogList.add(item);
                    }
                }
            }
        }

        if(diagnosisLogList.size()>0){
            jsEvent.setData(diagnosisLogList);
            jsEvent.setCode("EVENT_OPERATING_RECORD");
            jsEvent.setFrom("OperatingRecord");

            retResult(jsEvent.toString(),true);
        }
    }

    private void delOperatingRecord() {
        String filePath = DiagnosisPaths.getOperatingRecordDir(AppContextHolder.getContext());


        PreferenceStore2.getInstance().putValue("OperatingRecord","");

        String fileContent = DiagnosisPaths.readFileText(filePath + "/file.json");
        if(StringUtil.isNullOrEmpty(fileContent)){
            return;
        }


        ArrayList<DiagnosisLog> diagnosisLogList = JSON.parseObject(fileContent, new TypeReference<ArrayList<DiagnosisLog>>() {
        });
        if (diagnosisLogList != null && diagnosisLogList.size() > 0) {
            // mark every entry deleted; entries already uploaded are dropped
            for (int i = 0; i < diagnosisLogList.size(); i++) {

                if (diagnosisLogList.get(i) != null) {
                    if (!diagnosisLogList.get(i).isDel()) {
                        diagnosisLogList.get(i).setDel(true);
                        if (diagnosisLogList.get(i).isUpload()) {
                            diagnosisLogList.remove(diagnosisLogList.get(i));
                            i--;
                        }
                    }
                }
            }

            DiagnosisPaths.writeTextFileAsync(JSON.toJSONString(diagnosisLogList), filePath + "/file.json");
        }
    }

    private void diagnosticBack(CallbackContext callbackContext, JSONArray args) {
        this.returnNoResult(callbackContext);

        this.myCordova.getThreadPool().submit(() -> {
            doDiagnosticBack();
        });
    }

    private void diagnosticBackEx(CallbackContext callbackContext, JSONArray args) {
        this.returnNoResult(callbackContext);

        this.myCordova.getThreadPool().submit(
                new MultiTaskRunnable(args,1));
    }

    private void diagnosticInput(CallbackContext me, JSONArray args) {
        this.returnNoResult(me);
        this.myCordova.getThreadPool().submit(
                new JsonArrayTask(args,0));
    }

    private void diagnosticInputEx(CallbackContext me, JSONArray args) {
        this.returnNoResult(me);

        this.myCordova.getThreadPool().submit(
                new NetworkTaskRunnable(args,0));
    }

    private void diagnosticSelect(CallbackContext callbackContext, JSONArray args) {
        this.returnNoResult(callbackContext);

        this.myCordova.getThreadPool().submit(
                new SendKeyParamsTask(args));
    }

    private void diagnosticSelectEx(CallbackContext callbackContext, JSONArray args) {
        this.returnNoResult(callbackContext);

        this.myCordova.getThreadPool().submit(
                new SendPtKeyParamsTask(args));
    }

    private void diagnosticSelectList(CallbackContext callbackContext, JSONArray args) {
        this.returnNoResult(callbackContext);

        this.myCordova.getThreadPool().submit(
                new ApplicationActionRunnable(args,0));
    }

    private void diagnosticSelectListEx(CallbackContext callbackContext, JSONArray args) {
        this.returnNoResult(callbackContext);

        this.myCordova.getThreadPool().submit(
                new JsonArrayTask(args,2));
    }

    private void download(CallbackContext callbackContext, JSONArray args) {

        this.returnNoResult(callbackContext);

        this.myCordova.getThreadPool().submit(
                new MessageDispatchRunnable(this,args,0));
    }

    private void downloadAndInstallPackage(CallbackContext callbackContext, JSONArray args) {
        this.returnNoResult(callbackContext);

        this.myCordova.getThreadPool().submit(
                new JsonArrayTask(args,1));
    }

    private void downloadAndInstallAllPackages(CallbackContext callbackContext, JSONArray args) {
        this.returnNoResult(callbackContext);

        this.myCordova.getThreadPool().submit(new RefreshTask());
    }

    private void downloadEcuDataFile(CallbackContext callbackContext, JSONArray args) {
        this.returnNoResult(callbackContext);

        this.myCordova.getThreadPool().submit(
                new PluginDispatchRunnable(this,args,1));
    }

    private void connectWifi(CallbackContext callbackContext, JSONArray args) {
        this.returnNoResult(callbackContext);

        this.myCordova.getThreadPool().submit(
                new PluginArrayTask(this,args,1));
    }

    private void forceStop(CallbackContext callbackContext, JSONArray args) {
        this.returnNoResult(callbackContext);

        this.myCordova.getThreadPool().submit(
                StaticDispatchTask.ONE_TASK);
    }

    private void downloadCancel(CallbackContext callbackContext, JSONArray args) {
        this.returnNoResult(callbackContext);

        this.myCordova.getThreadPool().submit(
                new PluginMultiTask(this,args,0));
    }

    private void commonPost(CallbackContext callbackContext, JSONArray args) {
        final JsonHelper helper = JsonHelper.JsonHelperHolder.INSTANCE;
        JSONObject obj = helper.getFirstObject(args);

        String type = helper.getStringField(obj, "type");
        String data = helper.getStringField(obj,"data");
        String[] types = new String[]{"openGuide", "checkApp", "clearActive", "getHost"};

        this.currentCallback = this.eventCallbackContext;

        // these types answer through the caller's own callback
        if (!Arrays.asList(types).contains(type)) {
            this.returnNoResult(callbackContext);
        } else {
            this.currentCallback = callbackContext;
        }

        Log.i("PluginCore", "execute action:>>>>>> commonPost()." + type);

        this.myCordova.getThreadPool().submit(
                new PluginPairCallbackTask(this,type, data,1));
    }

    private void getIsBluePermission(CallbackContext callbackContext, JSONArray args) {
        int sdkVersion = Build.VERSION.SDK_INT;

        boolean result =
                sdkVersion >= 31
                        ? (this.getPermissions(Manifest.permission.BLUETOOTH)
                        && this.getPermissions(Manifest.permission.BLUETOOTH_SCAN)
                        && this.getPermissions(Manifest.permission.BLUETOOTH_CONNECT))
                        : (this.getPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
                        && this.getPermissions(Manifest.permission.BLUETOOTH));

        this.retResult(callbackContext, result ? "1" : "0", false);
    }

    private void getDiagReports(CallbackContext me, JSONArray array) {
        this.returnNoResult(me);

        this.myCordova.getThreadPool().submit(
                new PluginArrayMultiTask(this, array, 2));
    }


    private void getDiagReportDetail(CallbackContext callbackContext, JSONArray array) throws JSONException {
        this.returnNoResult(callbackContext);
        int reportId = array.getInt(0);

        this.myCordova.getThreadPool().submit(() -> doGetDiagReportDetail(reportId));
    }

    private void getDiagPath(CallbackContext callbackContext, JSONArray args) {
        this.returnNoResult(callbackContext);

        this.myCordova.getThreadPool().submit(() -> {
            doGetDiagPath();
        });
    }

    private void getTryoutTimes(CallbackContext callbackContext, JSONArray args) {
        this.returnNoResult(callbackContext);

        this.myCordova.getThreadPool().submit(
                new PluginPhaseRunnable(this, 3));
    }

    private void domesticVerifyActivation(CallbackContext callbackContext, JSONArray args) throws JSONException {
        this.returnNoResult(callbackContext);

        String Phone = args.getJSONObject(0).getString("Phone");
        String SerialNo = args.getJSONObject(0).getString("SerialNo");
        String ActivateCode = args.getJSONObject(0).getString("ActivateCode");
        String CaptchaCode = args.getJSONObject(0).getString("CaptchaCode");

        this.myCordova.getThreadPool().submit(
                () -> doDomesticVerifyActivation(Phone, CaptchaCode, SerialNo, ActivateCode));
    }

    private void getEcuDataLocalBackups(CallbackContext callbackContext, JSONArray args) {
        this.returnNoResult(callbackContext);

        this.myCordova.getThreadPool().submit(
                new ScanTask(args,0));
    }

    private void getAdasActivationStatus(CallbackContext callbackContext, JSONArray args) {
        this.returnNoResult(callbackContext);

        this.myCordova.getThreadPool().submit(
                new PluginTaskRunnable(this,0));
    }

    private void getExpertLoginType(CallbackContext callbackContext, JSONArray args) {
        this.returnNoResult(callbackContext);

        this.myCordova.getThreadPool().submit(
                new PluginDispatchRunnable(this,args,2));
    }

    private void getApplicationProfile(CallbackContext callbackContext, JSONArray args) {
        this.myCordova.getThreadPool().submit(new Runnable() {
            @SuppressLint("MissingPermission")
            @Override
            public void run() {
                try {
                    String json = JSON.toJSONString(DiagnosticApplicationPlugin.this.getApplicationProfile(),
                            SerializerFeature.WriteMapNullValue
                            );

                    PluginResult result = new PluginResult(PluginResult.Status.OK, TextUtils.isEmpty(json) ? "" : json);
                    callbackContext.sendPluginResult(result);

                } catch (Exception e) {
                    String errMsg = "getApplicationProfile error>>>>" + e.toString();

                    String rootDir = ResourcePaths.mainResourcePath;

                    try {
                        FileUtils.writeString(AppLogPaths.getExternalLogPath() + File.separator + "profile.json.txt",
                                errMsg,false,"");
                    } catch (Exception ex) {
                    }
                }
            }
        });
    }

    private void getVoltage(CallbackContext callbackContext, JSONArray args) {
        this.returnNoResult(callbackContext);

        this.myCordova.getThreadPool().submit(
                new PluginStateRunnable(this,1));
    }

    private void getMaintainDoc(CallbackContext callbackContext, JSONArray args) {
        this.returnNoResult(callbackContext);

        this.myCordova.getThreadPool().submit(
                new PluginTaskRunnable(this,1));
    }

    private void installEmbededVinDatabase(CallbackContext callbackContext, JSONArray args) {
        this.returnNoResult(callbackContext);

        this.myCordova.getThreadPool().submit(
                new PluginPhaseRunnable(this,0));
    }

    private String getLocalNewestUI() {
        String uiPath;
        try {
            uiPath = UiPaths.findNewestUI(this.myCordova.getContext());
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("PluginCore", "check local ui failed:" + e.getMessage());
            uiPath = "";
        }
        return uiPath;
    }

    private void getLocalPackages(CallbackContext me, JSONArray args) {
        me.sendPluginResult(new PluginResult(PluginResult.Status.NO_RESULT));

        this.myCordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                String cachedSummary = applicationContext.packageCache.getCachedSummary();

                if (!TextUtils.isEmpty(cachedSummary)) {
                    postLocalPackageCacheUpdated(cachedSummary);
                }

                refreshChanneState();
            }
        });
    }

    private void installLocalPackage(CallbackContext me, JSONArray args) {
        this.returnNoResult(me);

        this.myCordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                Environment.getExternalStorageDirectory().getPath();
                String packPath = AppContextHolder.getContext().getExternalFilesDir((String) null) + "/Diagnosis";
                File dir = new File(packPath);

                if (!dir.exists()) {
                    FileUtils.makeDirectories(packPath);
                }

                File[] list = dir.listFiles(new PackageFileFilter());
                int packCount = list == null ? 0 : list.length;

                Log.d("LocalPackInstaller", "local package num:" + packCount);

                if (eventCallbackContext != null) {
                    JavascriptEvent e = androidx.constraintlayout.solver.b.a("LOCAL_PACKAGE_NUM");
                    e.setData(packCount);
                    e.setFrom("LocalPackageInstaller");
                    DiagnosticApplicationPlugin.this.retResult(e.toString(), true);
                }

                if (packCount > 0) {
                    DiagnosticAppManager manager = applicationContext;
                    String downloadDir =
                            manager.clientConfig.service.enabled
                                    ? DiagnosisPaths.getDraronexRootDir(manager.context)
                                    : DiagnosisPaths.getDraronexRootDir(manager.context);
                    list = dir.listFiles(new PackageFileFilter());

                    if (list != null && list.length > 0) {
                        int waitCount = 10;

                        // wait up to 10 times for the dpack service before installing
                        while (!manager.clientConfig.service.ready) {
                            try {
                                Log.d("LocalPackInstaller", "waiting for dpack service available...");

                                Thread.sleep(500L);

                            } catch (InterruptedException e) {
                            }

                            if (--waitCount <= 0) {
                                Log.d("LocalPackInstaller", "dpack service still not available after wait 10 times!");
                                break;
                            }
                        }

                        if (manager.clientConfig.service.ready) {
                            for (File li : list) {
                                Log.d("LocalPackInstaller",
                                        android.support.v4.media.b.d("start to install local package ")
                                                .append(li.getName()).toString());
                                manager.packageManager.install(li.getAbsolutePath(), downloadDir, false, "");
                            }

                            LocalPackageCache cache = manager.packageCache;

                            if (!cache.isAvailable()) {
                                return;
                            }

                            Message message = cache.handler.obtainMessage(1991);
                            cache.handler.sendMessage(message);
                            return;
                        }

                        Log.d("LocalPackInstaller", "dpack service still not available after wait 10 times!");
                        return;
                    }
                }
            }
        });
    }

    public static void runShareFileToWechat(DiagnosticApplicationPlugin plugin, JSONArray array) {
        plugin.doShareFileToWechat(array);
    }

    public static void runOpenWifiSystem(DiagnosticApplicationPlugin plugin) {
        plugin.doOpenWifiSystem();
    }

    private DiagnosticPackageMenuNode getVehiclesNode(DiagnosticPackageMenuNode node) {
        if (node == null) {
            return null;
        } else if (node.getText().equals("Vehicles")) {
            return node;
        } else if (node.getChildren() == null || node.getChildren().size() == 0) {
            return null;
        } else {
            for (DiagnosticPackageMenuNode item: node.getChildren()) {
                if (item.getText().equals("Vehicles")) {
                    return item;
                } else {
                    DiagnosticPackageMenuNode result = getVehiclesNode(item);

                    if (result != null) {
                        return result;
                    }
                }
            }
        }

        return null;
    }

    private void doClearLingPaoCertificate(CallbackContext callbackContext) {
        FileUtils.deletePath(DiagnosisPaths.getDraronexRootDir(AppContextHolder.getContext()) + "/.Cert");
        retResult(callbackContext, "0", false);
    }

    private void doDeleteCsvFilePaths(JSONArray array, CallbackContext callbackContext) {
        int i = 0;
        try {
            JSONArray paths = array.getJSONArray(0);
            for (; i < paths.length(); i++) {
                String path = paths.getString(i);
                File file = new File(path);
                if (file.exists()) {
                    file.delete();
                }
            }
            getCSVDataList(callbackContext, array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void doFlowMonitoring(String data) {
        retResult(new JavascriptEvent().setCodeAndFrom("EVENT_FLOW_MONITORING").setData(data).toString(), true);
    }
}
