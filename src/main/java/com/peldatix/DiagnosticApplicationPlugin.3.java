package com.peldatix;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.DiagnosticAppManager;
import com.draronex.appcore.bpic.BpicManager;
import com.draronex.appcore.common.GeoPosition;
import com.draronex.appcore.ecudata.EcuDataWorker;
import com.draronex.appcore.thirdservice.AreaAllowInfoManager;
import com.draronex.dcloud.NetPadCloudAuthService;
import com.draronex.dcloud.models.ActivateSubscriptionServiceParameter;
import com.draronex.dcloud.models.ActivateSubscriptionServiceResult;
import com.draronex.dcloud.models.AdasActivateParameter;
import com.draronex.dcloud.models.AdasActivateServiceResult;
import com.draronex.dcloud.models.AreaAllowInfoServiceResult;
import com.draronex.dcloud.models.DirModel;
import com.draronex.dcloud.models.LoginServiceResult;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.PlanModel;
import com.draronex.dcloud.models.ThirdActivateAccountParameter;
import com.draronex.dcloud.models.UploadFileParmeter;
import com.draronex.diagnostic.common.DateFormats;
import com.draronex.diagnostic.common.DeviceCompat;
import com.draronex.diagnostic.common.DeviceIdentity;
import com.draronex.diagnostic.fwcom.events.DiagnosticEventListener;
import com.draronex.settings.AdasProfile;
import com.draronex.settings.ClientConfigStorage;
import com.draronex.settings.LoginState;
import com.draronex.settings.ProfileStore;
import com.draronex.settings.ServerUrlConfig;
import com.draronex.settings.UserProfile;

import adas.AdasManager;
import appcontext.AppContextHolder;
import app.archive.FileUtils;
import app.velrinex.CsvFileFilter;
import app.datastream3.DataStreamStateHelper;
import app.network.NetworkListener;
import app.network.RequestBuilder;
import diagnosis.paths.DiagnosisPaths;
import diagnosis.paths.LocationPaths;
import diagnosis.paths.ProfilePaths;
import diagnosis.paths.RecordPaths;
import diagnosis.paths.ReportPaths;

import io.netty.util.internal.StringUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.Format;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova bridge between the web UI and the diagnostic app core; it also receives diagnostic and
 * network events. Most replies are JavascriptEvent objects serialised to JSON and sent through
 * retResult.
 */
public class DiagnosticApplicationPlugin extends CordovaPlugin
        implements DiagnosticEventListener, NetworkListener {
    private DiagnosticApplication myApplication;
    public CordovaInterface myCordova;
    /**
     * Static and shared by every instance, and dereferenced without a null check. It must be
     * assigned before any request handler runs, including the static ones.
     */
    public static DiagnosticAppManager applicationContext;
    private JavascriptEventBridge iApplicationContextCallback;
    /**
     * Set by initJavascriptContext and kept open so later events can be pushed on the same
     * callback.
     */
    private CallbackContext eventCallbackContext;

    /**
     * Starts as null. appendBpicUrlRequest replies only through this field, so it must be assigned
     * before that request arrives.
     */
    private CallbackContext currentCallback = null;

    /**
     * Queues a fresh allow-info request when the manager has a handler, but does not wait for it.
     * The reply carries whatever loadAllowInfo returns at the time of the call.
     */
    private void getAreaAllowInfo(CallbackContext callbackContext, JSONArray args) {
        AreaAllowInfoManager areaAllowInfoManager = applicationContext.areaAllowInfoManager;
        if (!areaAllowInfoManager.isStarted()) {
            areaAllowInfoManager.start();
        }
        Handler thrHandler = areaAllowInfoManager.getHandler();
        if (thrHandler != null) {
            try {
                String locationPath = LocationPaths.getLocationFilePath(AppContextHolder.getContext());
                String content = "";
                // A missing location file, or a read that returns null, sends an empty position.
                if (FileUtils.isPathExists(locationPath)) {
                    File locationPathFile = new File(locationPath);
                    content = FileUtils.readFileToString(locationPathFile, ("UTF-8"));
                    if (content == null) {
                        content = "";
                    }
                }
                AreaAllowInfoServiceResult.RequestParams reqParam = new AreaAllowInfoServiceResult.RequestParams();
                //step 1. devid
                {
                    Context appCxt = AppContextHolder.getContext();
                    String devId = "";
                    // A device mode not listed here leaves devid as "". In VPad mode an empty
                    // system setting also leaves it as "".
                    switch (DeviceCompat.getDeviceMode(appCxt)) {
                        case Pad: {
                            devId = DeviceIdentity.getSerialNumber(appCxt);
                            break;
                        }
                        case VPad: {
                            String serialNo = Settings.System.getString(appCxt.getContentResolver(), "draronex_serialno");
                            if (!TextUtils.isEmpty(serialNo)) {
                                devId = serialNo;
                            }
                            break;
                        }
                        case Car: {
                            devId = DeviceIdentity.PrefsStore.getSerialNo(appCxt);
                            break;
                        }
                    }
                    reqParam.devid = devId;
                }
                reqParam.position = content;
                // The manager's handler reads the request from message.obj.
                Message message = thrHandler.obtainMessage(0);
                message.obj = reqParam;
                thrHandler.sendMessageDelayed(message, 10);//延时10ms发送
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        AreaAllowInfoServiceResult.AllowInfo allowInfo = areaAllowInfoManager.loadAllowInfo();
        areaAllowInfoManager.settings.logger.info(allowInfo.toString());
        JavascriptEvent<AreaAllowInfoServiceResult.AllowInfo> jsEvt = new JavascriptEvent<>();
        jsEvt.setCode("EVENT_GET_AREA_ALLOWINFO");
        jsEvt.setData(allowInfo);
        jsEvt.setFrom("getAreaAllowInfo");
        retResult(callbackContext, jsEvt.toString(), false);
    }

    /**
     * The callbackContext argument is not used; the reply goes through the single-callback form of
     * retResult.
     */
    private void getCSVDataList(CallbackContext callbackContext, JSONArray args) {
        com.alibaba.fastjson.JSONObject json = new com.alibaba.fastjson.JSONObject();
        String csvFilePath = RecordPaths.getCsvRecordsPath(AppContextHolder.getContext());
        File path = new File(csvFilePath);
        ArrayList<String> file = new ArrayList<String>();
        // The array returned by listFiles is discarded. The list holds only what CsvFileFilter
        // adds to it while visiting entries. When the folder is absent, the reply is
        // "csvDataList": [].
        if (path.isDirectory()) path.listFiles(new CsvFileFilter(file));

        json.put("csvDataList", file);

        JavascriptEvent evt = new JavascriptEvent<>();
        evt.setCode("CSV_FILE_LIST");
        // Data is a JSON string nested inside the event, not an object.
        evt.setData(json.toString());
        evt.setFrom("csvDataList");
        retResult(evt.toString(), true);
    }

    /**
     * Null or empty input is ignored. A key missing from the JSON stores null for that field,
     * while text that is not JSON throws out of this method.
     */
    private void getDiagnosePackageInfo(String message) {
        if (StringUtil.isNullOrEmpty(message)) return;
        com.alibaba.fastjson.JSONObject json = JSON.parseObject(message);
        String name = json.getString("name"), version = json.getString("version");
        iApplicationContextCallback.packageName = name;
        iApplicationContextCallback.packageVersion = version;
    }

    private void getHost(CallbackContext callbackContext) {
        UserProfile profile = applicationContext.clientConfig.loginState.profile.getUserProfile();
        String culture = profile.getCulture();
        if(!TextUtils.isEmpty(culture)){
            // Locale.ENGLISH keeps lower-casing independent of the device locale, e.g. Turkish
            // dotless-i rules.
            culture= culture.toLowerCase(Locale.ENGLISH);
            if (culture.contains("cn")) {
                retResult(callbackContext, "http://203.0.113.10:55231/", false);
                return;
            }

        }
        retResult(callbackContext, "http://203.0.113.10:55231/", false);
    }

    /**
     * Empty or unparsable location JSON sends the event with null data; parse errors are only
     * logged.
     */
    private void getLocation() {
        String message = applicationContext.userManager.getLocationJson();
        GeoPosition geoPosition = null;
        if (!TextUtils.isEmpty(message)) {
            try {
                geoPosition = com.alibaba.fastjson.JSON.parseObject(message, GeoPosition.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        JavascriptEvent<GeoPosition> jsEvt = new JavascriptEvent<>();
        jsEvt.setCode("LOCATION_RESULT");
        jsEvt.setData(geoPosition);
        jsEvt.setFrom("getLocation");
        retResult(JSON.toJSONString(jsEvt), true);
    }

    private void getSessionInfo() {
        // The login result is forwarded as is and may be null.
        iApplicationContextCallback.notifyLoginResult(applicationContext.packageLoader.loginResult);
    }

    /**
     * 查询用户维护的存储路径
     */
    private void getUserMaintainStorages(CallbackContext callbackContext, JSONArray keys) {
        // Keys are copied on the calling thread, so the worker never touches the JSONArray. Null
        // entries and unreadable entries become "".
        final int keysLength = keys.length();
        final String[] paths = new String[keysLength];
        for (int i = 0; i < keysLength; i++) {
            String key = "";
            try {
                if ((!keys.isNull(i)) && i < keys.length()) {
                    key = keys.getString(i);
                }
            } catch (JSONException jsonException) {
                jsonException.printStackTrace();
            }
            paths[i] = key;
        }
        // Each key is resolved on Cordova's thread pool and the reply is sent from there. The
        // output has one path per key, in the same order, and "" marks an unknown key or unmounted
        // storage.
        myCordova.getThreadPool().submit(new Runnable() {

            @Override
            public void run() {
                String[] useKeys = paths;
                Context myContext = myCordova.getActivity();
                boolean isVehicleDir = myApplication.settingsProfile.vehicleDirEnabled;
                // paths is never null here, so zero keys is the only way to reach the "[]" reply.
                if (useKeys != null && useKeys.length != 0) {
                    List<String> outPaths = new ArrayList<String>();
                    String path;
                    int k = 0, len = useKeys.length;
                    while (k < len) {
                        String storageName = useKeys[k];
                        switch (storageName) {
                            case "STORAGE_INTERNAL":
                                path = myContext.getFilesDir().getPath();
                                break;
                            case "STORAGE_EXTERNAL":
                                path = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                                        ? Environment.getExternalStorageDirectory().getAbsolutePath()
                                        : "";
                                break;
                            case "STORAGE_DIAGNOSIS":
                                path = isVehicleDir
                                        ? DiagnosisPaths.getDraronexVehiclesDirV2(myContext)
                                        : DiagnosisPaths.getDraronexVehiclesDirV2(myContext);
                                // replace removes every "/Vehicles" occurrence, not only the last
                                // segment, e.g. "/a/b/Vehicles" becomes "/a/b".
                                path = path.replace("/Vehicles", "");
                                break;
                            case "STORAGE_APPFILE":
                                path = isVehicleDir
                                        ? DiagnosisPaths.getDraronexVehiclesDirV2(myContext)
                                        : DiagnosisPaths.getDraronexVehiclesDirV2(myContext);
                                path = path.replace("/Vehicles", "");
                                // Gives a "Diagnosis" folder beside the stripped folder, e.g.
                                // "/a/b/Vehicles" becomes "/a/b", then "/a", then "/a/Diagnosis".
                                String diagnosisRoot = new File(path).getParent();
                                // getParent has no trailing separator except at the root, so this
                                // keeps exactly one separator before the name.
                                if (!diagnosisRoot.endsWith(File.separator)) {
                                    diagnosisRoot += File.separator;
                                }
                                path = diagnosisRoot + "Diagnosis";
                                break;
                            case "STORAGE_DATA_STREAM_RECORDS":
                                path = RecordPaths.getCdsRecordsPath(myContext);
                                break;
                            case "STORAGE_REPORT_PDF":
                                path = ReportPaths.getReportsPath(myContext);
                                break;
                            case "STORAGE_VEHICLES":
                                path = isVehicleDir
                                        ? DiagnosisPaths.getDraronexVehiclesDirV2(myContext)
                                        : DiagnosisPaths.getDraronexVehiclesDirV2(myContext);
                                break;
                            default:
                                path = "";
                                break;
                        }
                        outPaths.add(path);
                        k++;
                    }
                    useKeys = new String[outPaths.size()];
                    outPaths.toArray(useKeys);
                    outPaths.clear();
                }
                String result = useKeys != null && useKeys.length > 0 ? JSON.toJSONString(useKeys) : "[]";
                PluginResult resultPlugin = new PluginResult(PluginResult.Status.OK, result);
                // One result closes this callback.
                resultPlugin.setKeepCallback(false);
                callbackContext.sendPluginResult(resultPlugin);
            }
        });

    }

    private void goLauncher3(CallbackContext callbackContext, JSONArray args) {
        // The callback is answered before, and regardless of whether, the launcher is started.
        returnNoResult(callbackContext);
        Context myContext = myCordova.getActivity();
        try {
            PackageInfo packageInfo = null;
            try {
                packageInfo = myContext.getPackageManager().getPackageInfo("com.android.launcher3", 0);
            } catch (PackageManager.NameNotFoundException ignored) {
            }
            boolean has = packageInfo != null;
            // Nothing happens when com.android.launcher3 is not installed. Failures from
            // startActivity are logged only.
            if (has) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.setClassName("com.android.launcher3", "com.android.launcher3.Launcher");
                myContext.startActivity(intent);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void initJavascriptContext(CallbackContext callbackContext, JSONArray args) {
        // NO_RESULT with keepCallback true leaves the JS callback open for later events. Without
        // it, Cordova would drop the callback after the first reply.
        PluginResult resultPlugin = new PluginResult(PluginResult.Status.NO_RESULT);
        resultPlugin.setKeepCallback(true);
        eventCallbackContext = callbackContext;
        callbackContext.sendPluginResult(resultPlugin);
        // If the bridge does not exist yet, it does not receive this callback.
        if (iApplicationContextCallback != null) {
            iApplicationContextCallback.callbackContext = callbackContext;
        }
        int code = DiagnosticApplication.defaultCode;
    }

    /**
     * Returns "" unless the local config holds the current UI version; otherwise returns the
     * newest local UI.
     */
    private String installEmbededUI() {

        String returnVersion = "";
        String gotoUiVersion = applicationContext.settingsManager.getCurrentUiVersion();
        if (applicationContext.localConfigManager.exists(gotoUiVersion)) {
            returnVersion = getLocalNewestUI();
        }

        return returnVersion;
    }

    private void isActivateThird(CallbackContext callbackContext, JSONArray args) {
        // Precondition: the third-service login profile must exist, or this throws
        // NullPointerException.
        Objects.requireNonNull(((LoginState) applicationContext.thirdServiceManager.state).profile);
        ThirdActivateAccountParameter profile;
        // Locking ProfileStore.class excludes only other code that locks the same object.
        synchronized (ProfileStore.class) {
            profile = null;
            try {
                String profilePath = ProfilePaths.combine(ProfileStore.settingsDir, "thirdactivate.json");
                String content = FileUtils.readFileToString(new File(profilePath), "UTF-8");
                if (!TextUtils.isEmpty(content)) {
                    profile = JSON.parseObject(content, ThirdActivateAccountParameter.class);
                }
            } catch (Exception ignored) {
            }
        }
        // Reported as activated only when thirdactivate.json is non-empty and parses. Any read or
        // parse error counts as not activated.
        boolean value = profile != null;
        JavascriptEvent<Boolean> event = new JavascriptEvent<>();
        event.setCode("EVENT_GET_THIRD_ACTIVATE_STATUS");
        event.setData(new Boolean(value));
        event.setFrom("isActivateThird");
        retResult(callbackContext, event.toString(), false);
    }

    private void isExternalStorageManager(CallbackContext callbackContext, JSONArray args) {
        boolean value = true;
        // Below API 30 there is no all-files-access check, so true is reported.
        if (Build.VERSION.SDK_INT >= 30) {
            //Android 11外部存取权限
            value = Environment.isExternalStorageManager();
        }
        JavascriptEvent<Boolean> event = new JavascriptEvent<>();
        event.setCode("EVENT_GET_EXTERNAL_STATUS");
        event.setData(new Boolean(value));
        event.setFrom("isExternalStorageManager");
        retResult(callbackContext, event.toString(), false);
    }

    private void isSupportedFunctionOrNot() {
        HashMap<String, Boolean> resultMap = new HashMap<>();

        //VIN车型年份显示
        resultMap.put("VinVehicleYearShow", false);
        //显示或隐藏 系统升级
        resultMap.put("ShowSystemUpgrade", true);
        //显示系统设置按钮
        resultMap.put("OpenSystemSetting", true);
        //CN报告显示数据流
        resultMap.put("CNReportShowStream", ServerUrlConfig.isTdsModel());
        //关闭APP新版检测
        String packageSuffix = DeviceCompat.getPackageSuffix(AppContextHolder.getContext());
        // getPackageSuffix must not return null here, or equals throws.
        resultMap.put("DisableCheckAPPNewVersion", packageSuffix.equals("XTOOLANYSCAN") || packageSuffix.equals("SMARTBT"));
        //扫描蓝牙设备
        resultMap.put("ScanBluetoothDevices", true);

        JavascriptEvent<HashMap<String, Boolean>> event = new JavascriptEvent<>();
        event.setCode("IS_SUPPORTED_FUNCTION_OR_NOT");
        event.setData(resultMap);
        event.setFrom("isSupportedFunctionOrNot");
        retResult(JSON.toJSONString(event), true);
    }

    /**
     * Runs the HTTP request on the calling thread and blocks until it returns.
     */
    private void repairChildTableRequest(JSONArray args) {
        JsonHelper jsonHelper = JsonHelper.Holder.INSTANCE;
        String params = jsonHelper.getStringAt(args, 0);
        String lang = jsonHelper.parseStringField(params, "lang");
        // Only "en-US" is shortened to "en"; other cultures are sent unchanged. lang must not be
        // null.
        if (lang.equals("en-US")) {
            lang = "en";
        }
        String brandId = jsonHelper.parseStringField(params, "brandid");
        String modelId = jsonHelper.parseStringField(params, "modelid");

        String serviceUrl = applicationContext.ecuDataManager.settings.urlConfig.getCurrent().getCloudUpgradeServiceUri();
        String REQUEST_DOWNLOAD_PLAN_SERVICE_URL = "http://203.0.113.11:8524/viewer/appfile?lang=" + encodeQueryValue(lang) + "&brandid=" + encodeQueryValue(brandId) + "&modelid=" + encodeQueryValue(modelId);
        RequestBuilder builder = RequestBuilder.create();
        builder.url = REQUEST_DOWNLOAD_PLAN_SERVICE_URL;
        builder.buildGetUrl();
        String jsonResult = builder.executeForString();
        PlanModel returnResult = null;
        if (!TextUtils.isEmpty(jsonResult)) {
            returnResult = JSON.parseObject(jsonResult, PlanModel.class);
        }
        // An empty response gives a null model, which serialises to the string "null".
        String jsResult = JSON.toJSONString(returnResult);
        JavascriptEvent event = new JavascriptEvent();
        event.setCode("USER_DOWNLOAD_REPAIR_CHILDTABLE");
        event.setData(jsResult);
        retResult(event.toString(), true);
    }

    /**
     * String.valueOf turns null into "null" before encoding. Example: "a b&c" encodes to
     * "a+b%26c". UTF-8 is always supported, so the fallback returns the raw text only in theory.
     */
    private static String encodeQueryValue(String value) {
        String text = String.valueOf(value);
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }

    /**
     * Blocking GET; an empty response sends "null" as data.
     */
    private void repairListRequest() {
        String serviceUrl = applicationContext.ecuDataManager.settings.urlConfig.getCurrent().getCloudUpgradeServiceUri();
        String DOWNDIR_LIST_URL = "http://203.0.113.11:8524/viewer/appnode";
        RequestBuilder builder = RequestBuilder.create();
        builder.url = DOWNDIR_LIST_URL;
        builder.buildGetUrl();
        String jsonResult = builder.executeForString();
        DirModel returnResult = null;
        if (!TextUtils.isEmpty(jsonResult)) {
            returnResult = JSON.parseObject(jsonResult, DirModel.class);
        }

        String jsResult = JSON.toJSONString(returnResult);
        JavascriptEvent event = new JavascriptEvent<>();
        event.setCode("USER_DOWNLOAD_REPAIR_LIST");
        event.setData(jsResult);
        retResult(event.toString(), true);
    }

    /**
     * The first argument must be a JSON object; otherwise the error is logged and nothing is
     * queued.
     */
    private static void updateEcuDataLocalFileRequest(JSONArray args) {
        String content = null;
        try {
            content = args.getJSONObject(0).toString();
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }
        if (TextUtils.isEmpty(content)) return;
        UploadFileParmeter.ReqUploadFileParmeter parm = JSON.parseObject(content, UploadFileParmeter.ReqUploadFileParmeter.class);
        EcuDataWorker thrService = applicationContext.ecuDataManager;
        // The session is ensured before queueing, so the worker's handler sees a session when it
        // processes the message.
        thrService.ensureSession();
        Handler handler = thrService.getHandler();
        // With no handler the request is dropped without a reply.
        if (handler != null) {
            Message message = handler.obtainMessage(5);
            message.obj = parm;
            handler.sendMessageDelayed(message, 10);//延时10ms发送
        }
    }

    private void activateAdasRequest(JSONArray args) {
        JsonHelper jsonHelper = JsonHelper.Holder.INSTANCE;
        JSONObject jsonObj = jsonHelper.getFirstObject(args);
        AdasActivateParameter request = new AdasActivateParameter();

        UserProfile profile = applicationContext.clientConfig.loginState.profile.getUserProfile();
        String sessionId = "";
        // With no login result, or an empty SessionID, an empty session id is sent.
        OperatingResult<LoginServiceResult> loginResult = applicationContext.packageLoader.loginResult;
        if (loginResult != null && loginResult.Result != null) {
            if (!TextUtils.isEmpty(loginResult.Result.SessionID))
                sessionId = loginResult.Result.SessionID;
        }
        request.SessionID = sessionId;
        request.CultureInfo = profile.getCulture();
        request.PartSerialNo = jsonHelper.getStringField(jsonObj, "adasSerialNo");
        request.ActivateCode = jsonHelper.getStringField(jsonObj, "activateCode");
        request.PadSerialNo = profile.getSerialNo();

        AdasManager vehicleProfileManager = applicationContext.vehicleProfileManager;
        NetPadCloudAuthService serviceHttp = new NetPadCloudAuthService(vehicleProfileManager.settings.urlConfig.getCurrent().getCloudPadServiceUri());
        OperatingResult<AdasActivateServiceResult> result = serviceHttp.bindPart(request);
        // A null service result is turned into ErrorCode 10001 so JS always gets an object.
        if (result == null) {
            result = new OperatingResult<>();
            result.ErrorCode = 10001;
        } else if (result.ErrorCode == 0) {
            AdasProfile adasProfile = new AdasProfile();
            adasProfile.setActivate(true);
            adasProfile.setActivateCode(request.ActivateCode);
            adasProfile.setSerialNo(request.PartSerialNo);
            adasProfile.setDeviceSerialNo(request.PadSerialNo);

            if (result.Result != null)
                adasProfile.setDatetime(result.Result.BindDateTime);

            // The profile is saved before the reply, so JS sees the stored state when it gets the
            // event.
            vehicleProfileManager.saveProfile(adasProfile);
        }
        JavascriptEvent<OperatingResult<AdasActivateServiceResult>> event = new JavascriptEvent<>();
        event.setCode("EVENT_ADAS_ACTIVATE");
        event.setFrom("activateAdas");
        event.setData(result);
        retResult(event.toString(), true);

    }

    /**
     * Cleared before reload so entries no longer present on reload do not survive.
     */
    private static void refreshSubscriptionCaches() {
        applicationContext.packageCache.clearCache();
        applicationContext.packageCache.reload();
    }

    /**
     * Offline, or a null service result, replies with ErrorCode 20001.
     */
    private void activateSubscriptionServiceRequest(JSONArray args, CallbackContext callbackContext) {
        OperatingResult<ActivateSubscriptionServiceResult> result;
        boolean networkAvailable = applicationContext.clientConfig.loginState.networkAvailable;
        if (networkAvailable) {
            ActivateSubscriptionServiceParameter request = new ActivateSubscriptionServiceParameter();
            String sessionId = applicationContext.packageLoader.getSessionId();
            String code = "";
            try {
                // A missing or null first argument sends an empty card password.
                if (args != null && (!args.isNull(0)) && args.length() > 0) {
                    code = args.getString(0);
                }
            } catch (JSONException jsonException) {
                jsonException.printStackTrace();
            }
            request.SessionID = sessionId;
            request.CardPassword = code;

            String padServiceUrl = myApplication.settingsProfile.urlConfig.getCurrent().getCloudPadServiceUri();
            NetPadCloudAuthService service = new NetPadCloudAuthService(padServiceUrl);
            result = service.activateCard(request);

            if (result != null) {
                // ErrorCode 4, or a successful activation, clears the session so the next call
                // uses a new login.
                if (result.ErrorCode == 4) {
                    applicationContext.packageLoader.clearSession();
                } else if (result.isSuccess() && result.Result != null && result.Result.IsOK) {
                    applicationContext.packageLoader.clearSession();
                }
                // The client config sync is checked separately, so it can run whether or not the
                // session was cleared.
                if (result.isSuccess() && result.Result != null && result.Result.needRefreshClientConfig()) {
                    ClientConfigStorage.syncClientConfig(applicationContext.clientConfig.loginState, androidx.core.graphics.a_2.a);
                }
                retResult(callbackContext, JSON.toJSONString(result), false);
                return;
            }
        }
        result = new OperatingResult<>();
        result.ErrorCode = 20001;
        String resultJson = JSON.toJSONString(result);
        retResult(callbackContext, resultJson, false);
    }

    private static void addMenuPathRequest(JSONArray args) {
        JSONObject jsonObject = null;
        try {
            if (args != null && (!args.isNull(0)) && args.length() > 0) {
                jsonObject = args.getJSONObject(0);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        String messagePath = "";
        if (jsonObject != null && !TextUtils.isEmpty("path")) {
            try {
                boolean containsPath = !jsonObject.isNull("path");
                if (containsPath) messagePath = jsonObject.getString("path");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // Always overwrites savedText; a request without "path" stores "".
        DataStreamStateHelper.savedText = messagePath;
    }

    /**
     * The reply goes to currentCallback, not to a callback passed in.
     */
    private void appendBpicUrlRequest(JSONArray args) {
        JsonHelper jsonHelper = JsonHelper.Holder.INSTANCE;
        String params = jsonHelper.getStringAt(args, 0);
        jsonHelper.parseStringField(params, "appId");
        String valueId = jsonHelper.parseStringField(params, "valueId");
        String bpicUrl = null;
        String bpicAddress = "http://203.0.113.12:18111/index.html?";
        String surfacePath = ProfilePaths.getSurfaceJsonPath(AppContextHolder.getContext());
        // The surface JSON is only parsed. If it is not valid JSON, bpicUrl stays null and the
        // event carries null data.
        String configVersion = FileUtils.readFileToString(new File(surfacePath), "");
        long timestamp = System.currentTimeMillis();
        Format sdf = DateFormats.createFormat("yyyy-MM-dd HH:mm:ss");
        // Only JSONException is caught. A missing login result throws out of this method before
        // any reply.
        try {
            JSONObject json = new JSONObject(configVersion);
            BpicManager bpicManager = applicationContext.bpicManager;
            String packId = bpicManager.parent.diagnosticRunner.appContext.packageUpdater.getApplicationId();
            String sid = bpicManager.parent.packageLoader.loginResult.Result.SessionID;
            String lang = bpicManager.settings.profile.getUserProfile().getCulture();
            // Builds "…index.html?packid=P&valueId=V&type=BPIC&sid=S&lang=L&time=T". Only valueId
            // is URL-encoded, and the time keeps its space and colons.
            StringBuilder sb = new StringBuilder(bpicAddress);
            sb.append("packid=").append(packId).append("&");
            sb.append("valueId=").append(encodeQueryValue(valueId)).append("&");
            sb.append("type=").append("BPIC").append("&");
            sb.append("sid=").append(sid).append("&");
            sb.append("lang=").append(lang).append("&");
            sb.append("time=").append(sdf.format(timestamp));

            // the session id is left out of the log
            Log.i(bpicManager.tag, "appendBPICUrl packid: " + packId + ", valueId: " + valueId);
            bpicUrl = sb.toString();
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }

        JavascriptEvent<String> event = new JavascriptEvent<>();
        event.setCode("EVENT_BPIC_FINISH");
        event.setData(bpicUrl);
        retResult(currentCallback, event.toString(), true);
    }

}
