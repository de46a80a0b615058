package com.peldatix;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.orhanobut.logger.Logger;
import com.draronex.appcore.DiagnosticAppManager;
import com.draronex.appcore.DiagnosticPackageUpdaterManager;
import com.draronex.appcore.thirdservice.ObjectHolder;
import com.draronex.dcloud.NetPadCloudAuthService;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.ThirdActivateAccountParameter;
import com.draronex.dcloud.models.ThirdActivateAccountServiceResult;
import com.draronex.diagnostic.common.CommonUtils;
import com.draronex.diagnostic.common.DeviceCompat;
import com.draronex.diagnostic.common.NumberUtils;
import com.draronex.diagnostic.common.PermissionManager;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.settings.LoginState;
import com.draronex.settings.ProfileStore;
import com.draronex.settings.UIPackage;
import appcontext.AppContextHolder;
import media.UriPathResolver;
import app.datastream3.DataStreamStateHelper;
import app.archive.FileUtils;
import loader.DiagnosticPackageLoader;
import app.media.CameraHelper;
import app.media.UriPathUtils;
import app.network.NetworkListener;
import diagnosis.paths.ProfilePaths;
import app.profile.ProfileFactory;
import app.vci.Channel;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiagnosticApplicationPlugin extends CordovaPlugin implements PermissionManager.DiagnosticEventListener, NetworkListener {
    public static DiagnosticAppManager applicationContext;
    private PermissionManager advancePermissionManager;
    private UriPathResolver cameraManager;

    private JavascriptEventBridge iApplicationContextCallback;
    private AtomicBoolean isPermissionRequesting;
    private DiagnosticApplication myApplication;
    public CordovaInterface myCordova;
    private CallbackContext currentCallback = null;

    private void RepairChildTable(CallbackContext context, final JSONArray array) {
        returnNoResult(context);
        cordova.getThreadPool().submit(new PluginArrayDispatchTask(this, array, 1));
    }

    private void RepairList(CallbackContext context, final JSONArray array) {
        returnNoResult(context);
        cordova.getThreadPool().submit(new PluginCallRunnable(this, 0));
    }

    private void UpdataEcuDataLocalFile(CallbackContext context, JSONArray array) {
        returnNoResult(context);
        myCordova.getThreadPool().submit(new JsonPluginTask(array, 1));
    }

    private void activateAdas(CallbackContext context, JSONArray array) {
        returnNoResult(context);
        myCordova.getThreadPool().submit(new PluginJsonTask(this, array, 0));
    }

    private void activateSubscriptionService(CallbackContext context, final JSONArray array) {
        myCordova.getThreadPool().submit(new PluginPairCallbackTask(this, array, context, 0));
    }

    private void activateThird(CallbackContext context, final JSONArray args) {
        returnNoResult(context);
        myCordova.getThreadPool().submit(() -> {
            ThirdActivateAccountParameter parameter = new ThirdActivateAccountParameter();
            JsonHelper helper = JsonHelper.JsonHelperHolder.INSTANCE;
            JSONObject object = helper.getFirstObject(args);
            parameter.AType = helper.getStringField(object, "AType");
            parameter.SerialNo = helper.getStringField(object, "SerialNo");
            parameter.ThirdCode = helper.getStringField(object, "ThirdCode");
            parameter.Station = helper.getStringField(object, "Station");
            parameter.StationName = helper.getStringField(object, "StationName");
            parameter.CultureInfo = helper.getStringField(object, "CultureInfo");
            ObjectHolder holder = applicationContext.thirdServiceManager;
            Objects.requireNonNull(holder);
            OperatingResult result = new NetPadCloudAuthService(((LoginState) holder.value).profile.getSettings()
                    .getCloudPadServiceUri()).thirdActivateAccount(parameter);
            JavascriptEvent event = new JavascriptEvent<>();
            event.setCode("EVENT_THIRD_ACTIVATE");
            event.setFrom("activateThird");
            if (result == null) {
                result = new OperatingResult<>();
                result.ErrorCode = 10001;
            } else if (result.ErrorCode == 0) {
                Object resultData = result.Result;
                if (resultData != null && ((ThirdActivateAccountServiceResult) resultData).IsOK) {
                    Objects.requireNonNull(((LoginState) applicationContext.thirdServiceManager.value).profile);
                    synchronized (ProfileStore.class) {
                        try {
                            FileUtils.writeString(ProfilePaths.getProfileFile(ProfileStore.context, "thirdactivate.json"),
                                    JSON.toJSONString(parameter), false, "UTF-8");
                        } catch (Exception e) {
                        }
                    }
                }
            }
            event.setData(result);
            retResult(event.toString(), true);
        });
    }

    private void addStorageNode(CallbackContext context, JSONArray array) throws JSONException {
        String path = array.getString(0);
        boolean createFile = array.getBoolean(1);
        returnNoResult(context);
        myCordova.getThreadPool().submit(() -> {
            JavascriptEvent.StorageOperationResult result = new JavascriptEvent.StorageOperationResult();
            result.optCode = "ADD_NODE";
            result.fromPath = path;
            boolean created = false;
            try {
                if(new File(new File(path).getParent()).isFile()) {
                    throw new Exception("root must be a directory.");
                }

                File file = new File(path);
                if(createFile) {
                    if(file.exists()) {
                        created = true;
                    }
                    else {
                        try {
                            created = file.createNewFile();
                        }
                        catch(IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                else {
                    created = !TextUtils.isEmpty(FileUtils.makeDirectories(path));
                }
            }
            catch(Exception e) {
                e.printStackTrace();
            }

            result.state = created;
            JavascriptEvent event = new JavascriptEvent<>();
            event.setFrom("FileSystem");
            event.setData(result);
            event.setCode("STORAGE_OPERATION_RESULT");
            retResult(event.toString(), true);
        });
    }

    private void agreesPrivacy(CallbackContext context, JSONArray array) {
        returnNoResult(context);
        this.isPermissionRequesting = new AtomicBoolean(true);
        this.advancePermissionManager.requestPermissions(this.myCordova.getActivity());
    }

    private void appendBPICUrl(CallbackContext context, JSONArray array) {
        returnNoResult(context);
        myCordova.getThreadPool().submit(new PluginMultiTask(this, array, 1));
    }

    private void bindBluetoothDevice(CallbackContext context, JSONArray array) {
        returnNoResult(context);
        myCordova.getThreadPool().submit(new PluginJsonTaskRunnable(this, array, 2));
    }

    private void checkActivated(CallbackContext context, JSONArray array) {
        context.success((DeviceCompat.isActivated(AppContextHolder.getContext())) ? "1" : "0");
    }

    private void checkDiagnosticPackage(CallbackContext context, JSONArray array) {
        returnNoResult(context);
        myCordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                DiagnosticAppManager appContext = DiagnosticApplicationPlugin.applicationContext;
                boolean cloudConnected = appContext.clientConfig.config.cloudConnected;
                DiagnosticPackageUpdaterManager updater = appContext.packageUpdaterManager;
                String preCulture = updater.context.clientConfig.config.settings.getProfile().getPreCulture();
                // The cached upgrade list is only reusable while the culture is unchanged and the updater is running.
                if (TextUtils.isEmpty(preCulture) || !TextUtils.equals(preCulture,
                        updater.context.clientConfig.config.settings.getProfile().getCulture()) ? false
                        : updater.running.get()) {
                    DiagnosticPackageUpdaterManager manager = DiagnosticApplicationPlugin.applicationContext.packageUpdaterManager;
                    if (!manager.upgradeRunning && cloudConnected) {
                        ArrayList<DiagnosticPackageUpdaterManager.RemotePackageState> list = new ArrayList<>();
                        Map<String, DiagnosticPackageUpdaterManager.RemotePackageState> states = manager.packageStates;
                        if (states != null && states.size() > 0) {
                            for (DiagnosticPackageUpdaterManager.RemotePackageState state : manager.packageStates.values()) {
                                if (state.errorCode == 0 && state.state == 3) {
                                    if (state.errorCode != 0 || state.state != 3) {
                                        continue;
                                    }
                                    String culture = manager.context.clientConfig.config.settings.getProfile().getCulture();
                                    DiagnosticPackageInfo info = ProfileFactory.getPackageCache(culture, AppContextHolder.getContext())
                                            .getPackageInfo(culture, state.getRemotePackage().CodeNo);
                                    if (info == null) {
                                        continue;
                                    }
                                    String localVersion = info.getVersionName();
                                    if (localVersion.startsWith("V")) {
                                        localVersion = localVersion.substring(1);
                                    }
                                    String remoteVersion = state.getRemotePackage().Version;
                                    if (remoteVersion.startsWith("V")) {
                                        remoteVersion = remoteVersion.substring(1);
                                    }
                                    if (NumberUtils.isNumeric(localVersion)
                                            && CommonUtils.compareVersions(remoteVersion, localVersion) != 1) {
                                        continue;
                                    }
                                    state.setErrorCode(0);
                                    state.setState((byte) 0);
                                } else if (state.getErrorCode() == 30002) {
                                    state.setErrorCode(0);
                                }
                                list.add(state);
                            }
                        }
                        String states_json = DiagnosticPackageUpdaterManager.RemotePackageState.toArrayString(list);
                        JavascriptEvent<String> event = new JavascriptEvent<String>();
                        event.setCode("UPGRADE_LIST_PREPARED");
                        event.setData(states_json);
                        event.setFrom("DiagnosticPackageUpdaterManager");
                        retResult(event.toStringJson(), true);
                        return;
                    }
                }
                if (!cloudConnected) {
                    DiagnosticApplicationPlugin.this.updateReturn("checkDiagnosticPackage",
                            "LOAD_DIAGNOSIS_PACKAGE_RESULT", 20001, "ERR_CLOUD_CONNECTION_LOST");
                    return;
                }
                DiagnosticAppManager currentContext = DiagnosticApplicationPlugin.applicationContext;
                DiagnosticPackageLoader packageLoader = currentContext.packageLoader;
                OperatingResult lastResult = packageLoader.lastResult;
                if (lastResult != null && lastResult.Result != null && lastResult.ErrorCode <= 0) {
                    currentContext.serviceHelper.refreshService();
                    DiagnosticApplicationPlugin.applicationContext.packageUpdaterManager.upgradeRunning = false;
                } else {
                    packageLoader.loginIfExpired();
                }
            }
        });
    }

    private void checkUIPackage(CallbackContext callbackContext, JSONArray array) {
        myCordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                String uiPath = DiagnosticApplicationPlugin.this.getLocalNewestUI();
                boolean empty = TextUtils.isEmpty(uiPath);
                String fallback = "";
                if(!empty) {
                    if(myApplication.settingsProfile.uiDisabled) {
                        uiPath = "";
                    }
                    else {
                        UIPackage uiPackage = DiagnosticApplicationPlugin.applicationContext.clientConfig.config.settings.getUiPackage();
                        if(uiPackage == null || TextUtils.isEmpty(uiPackage.getVersionName())
                                || CommonUtils.compareVersions(DiagnosticApplicationPlugin.applicationContext.settingsManager.getCurrentVersion(),
                                uiPackage.getVersionName()) > 0) {
                            uiPath = DiagnosticApplicationPlugin.this.installEmbededUI();
                        }
                    }
                }
                else {
                    uiPath = DiagnosticApplicationPlugin.this.installEmbededUI();
                }

                PluginResult result = new PluginResult(PluginResult.Status.OK, !TextUtils.isEmpty(uiPath) ? uiPath : fallback);
                callbackContext.sendPluginResult(result);
            }
        });
    }

    private void clearLingPaoCertificate(CallbackContext context, JSONArray array) {
        myCordova.getThreadPool().submit(new PluginCallbackRunnable(this, context, 1));
    }

    private void closeWifiSystem(CallbackContext context, JSONArray array) {
        returnNoResult(context);
        myCordova.getThreadPool().submit(new JsonArrayTask(this, 3));
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, final Intent data) {
        String path = "";
        if (resultCode == -1) {
            if (reqCode == 1002) {
                sendBluetoothEnableResult(true);
                return;
            }
            if (reqCode == 2987) {
                if (data.getData() != null) {
                    Context context = myCordova.getContext();
                    Uri uri = data.getData();
                    if (DocumentsContract.isDocumentUri(context, uri)) {
                        String documentId = DocumentsContract.getDocumentId(uri);
                        if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                            String[] parts = documentId.split(":");
                            String selection = "_id=" + parts[parts.length - 1];
                            path = UriPathUtils.getDataColumn(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection, context);
                        } else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                            uri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"),
                                    Long.parseLong(documentId));
                            path = UriPathUtils.getDataColumn(uri, null, context);
                        }
                    } else if (!"content".equalsIgnoreCase(uri.getScheme())) {
                        if ("file".equalsIgnoreCase(uri.getScheme())) {
                            path = uri.getPath();
                        }
                    } else {
                        path = UriPathUtils.getDataColumn(uri, null, context);
                    }
                }
                setImagePickResult(path);
                return;
            }
            switch (reqCode) {
                case 1987:
                    try {
                        UriPathResolver manager = this.cameraManager;
                        Uri captureUri = manager.captureUri;
                        Intent scanIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
                        scanIntent.setData(captureUri);
                        manager.context.sendBroadcast(scanIntent);
                        Uri capturedUri = manager.captureUri;
                        Log.d("PluginCore", "Capture image to:" + capturedUri);
                        notifyMediaPath(capturedUri.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                        notifyMediaPath("");
                    }
                    return;
                case 1988:
                    try {
                        String pickedPath = this.cameraManager.getPickedPath(data);
                        Log.d("PluginCore", "Pick image from: " + pickedPath);
                        notifyMediaPath("file://" + pickedPath);
                    } catch (Exception e) {
                        e.printStackTrace();
                        notifyMediaPath("");
                    }
                    return;
                case 1989:
                    try {
                        String barcode = data.getStringExtra("SCAN_RESULT");
                        Log.d("PluginCore", "Scanned barcode: " + barcode);
                        postScanBarcodeResult(barcode);
                    } catch (Exception e) {
                        e.printStackTrace();
                        postScanBarcodeResult("");
                    }
                    return;
                case 1990:
                    if (Build.VERSION.SDK_INT >= 26
                            && this.myCordova.getActivity().getPackageManager().canRequestPackageInstalls()) {
                        applicationContext.vciManager.onUsbDeviceAttached(null, false);
                    }
                    return;
                case 1991:
                    return;
                default:
                    break;
            }
        } else {
            if (reqCode == 2987) {
                setImagePickResult("");
                return;
            }
            if (reqCode == 1990) {
                if (Build.VERSION.SDK_INT >= 26
                        && this.myCordova.getActivity().getPackageManager().canRequestPackageInstalls()) {
                    applicationContext.vciManager.onUsbDeviceAttached(null, false);
                }
                return;
            }
            if (1991 == reqCode) {
                if (reqCode == 1991 && Build.VERSION.SDK_INT >= 30) {
                    if (!Environment.isExternalStorageManager()) {
                        System.exit(0);
                    } else {
                        applicationContext.updateHandler.checkUpdate();
                        Objects.requireNonNull(applicationContext.updateHandler);
                    }
                }
            } else if (1989 != reqCode && 1002 == reqCode) {
                sendBluetoothEnableResult(false);
            }
        }

        super.onActivityResult(reqCode, resultCode, data);
    }

    // Maps the channel type to the protocol index reported to the page.
    public void onChannelOpened(Channel channel) {
        int type = channel.type;
        int protocol = 2;
        if (type != 1) {
            if (type != 2 && type != 4) {
                if (type != 8) {
                    if (type != 32) {
                        protocol = 0;
                    } else {
                        protocol = 3;
                    }
                }
            } else {
                protocol = 1;
            }
        }
        JavascriptEvent<Integer> event = new JavascriptEvent<>();
        event.setFrom("EVENT_CHANNEL_PROTOCOL");
        event.setData(protocol);
        event.setCode("EVENT_CHANNEL_PROTOCOL");
        String json = event.toString();
        Logger.i("OnChannel: " + json);
        retResult(json, true);
        if(!DeviceCompat.hasVciCharacters(AppContextHolder.getContext())) {
            DataStreamStateHelper.setChannelType(protocol);
        }
    }

    @Override
    public void onDestroy() {
        DiagnosticAppManager appContext = DiagnosticApplicationPlugin.applicationContext;
        if(appContext != null) {
            JavascriptEventBridge callback = this.iApplicationContextCallback;
            synchronized(appContext.listeners) {
                if(callback != null && appContext.listeners.contains(callback)) {
                    appContext.listeners.remove(callback);
                }
            }
        }

        if(CameraHelper.instance == null) {
            CameraHelper.instance = new CameraHelper();
        }

        CameraHelper.instance.release();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResultCompleted(int requestCode, String[] permissions, int[] grantResults) {
        this.isPermissionRequesting.set(false);
        if(1 == requestCode) {
            applicationContext.vciConnector.refreshConnection();
        }

        JavascriptEvent<Integer> event = new JavascriptEvent<Integer>();
        event.setData(Integer.valueOf(requestCode));
        event.setCode("REQUEST_PERMISSIONS_RESULT_COMPLETED");
        retResult(currentCallback, event.toString(), true);
    }

    // Static bridges through which the task classes reach the lambda bodies.
    public static void invokeStartDataStreamRecord(DiagnosticApplicationPlugin plugin) {
        plugin._lambda$startDataStreamRecord$38();
    }

    public static void invokeStopDataStreamExport(DiagnosticApplicationPlugin plugin) {
        plugin._lambda$stopDataStreamExport$41();
    }

    public static void invokeStartDataStreamPlay(DiagnosticApplicationPlugin plugin) {
        plugin._lambda$startDataStreamPlay$42();
    }

    public static void invokeStopDataStreamPlay(DiagnosticApplicationPlugin plugin) {
        plugin._lambda$stopDataStreamPlay$43();
    }

    public static void invokePauseDataStreamPlay(DiagnosticApplicationPlugin plugin) {
        plugin._lambda$pauseDataStreamPlay$44();
    }

    public static void invokeResumeDataStreamPlay(DiagnosticApplicationPlugin plugin) {
        plugin._lambda$resumeDataStreamPlay$45();
    }

    public static void invokeGetMaintainDoc(DiagnosticApplicationPlugin plugin) {
        plugin._lambda$getMaintainDoc$49();
    }

    public static void invokeStartSelfTest(DiagnosticApplicationPlugin plugin) {
        plugin._lambda$startSelfTest$53();
    }

    public static void invokeGetVCIInfo(DiagnosticApplicationPlugin plugin) {
        plugin._lambda$getVCIInfo$58();
    }

    public static void invokeActivateAdas(DiagnosticApplicationPlugin plugin, JSONArray args) {
        plugin._lambda$activateAdas$60(args);
    }


    public static void invokeDownloadEcuDataFile(DiagnosticApplicationPlugin plugin, JSONArray args){
        plugin._lambda$downloadEcuDataFile$63(args);
    }

    public static void invokeGetEcuDataLocalBackups(JSONArray args){
        lambda$getEcuDataLocalBackups$64(args);
    }

    public static void invokeAppendBPICUrl(DiagnosticApplicationPlugin plugin, JSONArray args){
        plugin._lambda$appendBPICUrl$66(args);
    }

    public static void invokeRepairList(DiagnosticApplicationPlugin plugin){
        plugin._lambda$RepairList$68();
    }

    public static void invokeRepairChildTable(DiagnosticApplicationPlugin plugin, JSONArray args){
        plugin._lambda$RepairChildTable$69(args);
    }

    public static void invokeOpenApp(DiagnosticApplicationPlugin plugin, JSONArray args){
        plugin._lambda$openApp$71(args);
    }

    public static void invokeClearLingPaoCertificate(DiagnosticApplicationPlugin plugin, CallbackContext ctx){
        plugin._lambda$clearLingPaoCertificate$73(ctx);
    }

    public static void invokeActivateSubscriptionService(){
        lambda$activateSubscriptionService$74();
    }

    public static void invokeRefreshSubscriptionService(){
        lambda$refreshSubscriptionService$76();
    }

    public static void invokeSendPhoneVerifyCode(DiagnosticApplicationPlugin plugin, String phoneNo, String action){
        plugin._lambda$sendPhoneVerifyCode$78 (phoneNo,action);
    }

    public static void invokeGetThirdPartyAccounts(DiagnosticApplicationPlugin plugin, CallbackContext cc){
        plugin._lambda$getThirdPartyAccounts$83 (cc);
    }

    public static void invokeCopyStorageNode(DiagnosticApplicationPlugin plugin, JSONArray jsonArray){
        plugin._lambda$copyStorageNode$35(jsonArray);
    }

    public static void invokeRemoveStorageNode(DiagnosticApplicationPlugin plugin, JSONArray jsonArray){
        plugin._lambda$removeStorageNode$34(jsonArray);
    }

    public static void invokeSetApplicationProfileUnit(DiagnosticApplicationPlugin plugin, String value){
        plugin._lambda$setApplicationProfileUnit$6(value);
    }

    public static void invokeSetApplicationProfileCulture(DiagnosticApplicationPlugin plugin, String value){
        plugin._lambda$setApplicationProfileCulture$5(value);
    }

    public static void invokeSetApplicationProfileBluetooth(DiagnosticApplicationPlugin plugin){
        plugin._lambda$setApplicationProfileBluetooth$7();
    }

    public static void invokeConnectWifi(DiagnosticApplicationPlugin plugin, JSONArray jsonArray){
        plugin._lambda$connectWifi$30(jsonArray);
    }

    public static void invokeDiagnosticSelectListEx(JSONArray jsonArray){
        lambda$diagnosticSelectListEx$17(jsonArray);
    }

    public static void invokeDiagnosticBackEx(JSONArray jsonArray){
        lambda$diagnosticBackEx$12(jsonArray);
    }

    public static void invokeUpdateDiagReport(DiagnosticApplicationPlugin plugin, JSONArray jsonArray){
        plugin._lambda$updateDiagReport$26(jsonArray);
    }

    public static void invokeUpdateDiagReportEx(DiagnosticApplicationPlugin plugin, JSONArray jsonArray){
        plugin._lambda$updateDiagReportEx$27(jsonArray);
    }

    public static void invokeCommitFeedBackInfo(DiagnosticApplicationPlugin plugin, JSONArray jsonArray){
        plugin._lambda$commitFeedBackInfo$36(jsonArray);
    }

    public static void invokeGetBoundBluetooth(DiagnosticApplicationPlugin plugin, String value){
        plugin._lambda$getBoundBluetooth$21(value);
    }

    public static void invokeGetBoundBluetoothAsyn(DiagnosticApplicationPlugin plugin){
        plugin._lambda$getBoundBluetoothAsyn$22();
    }

    public static void invokeStartUrlDownload(DiagnosticApplicationPlugin plugin, String value){
        plugin._lambda$startUrlDownload$20 (value);
    }

    public static void invokeFlowMonitoring(DiagnosticApplicationPlugin plugin, String value){
        plugin._lambda$flowMonitoring$2 (value);
    }

    public static void invokeAddMenuPath(JSONArray jsonArray){
        lambda$addMenuPath$1 (jsonArray);
    }

    public static void invokeCommonPost(DiagnosticApplicationPlugin plugin, String url, String data){ plugin._lambda$commonPost$0 (url,data);}
}
