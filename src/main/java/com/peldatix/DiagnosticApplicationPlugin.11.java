package com.peldatix;

import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.orhanobut.logger.Logger;
import com.draronex.appcore.DiagnosticAppManager;
import com.draronex.appcore.diagnosis.message.DiagnosticMessage;
import com.draronex.appcore.diagnosis.message.EndMessage;
import com.draronex.dcloud.HttpClientUtil;
import com.draronex.dcloud.models.DiagnosisLog;
import com.draronex.diagnostic.common.AppHelper;
import com.draronex.diagnostic.common.DeviceCompat;
import com.draronex.diagnostic.common.DiagnosticEventSource;
import com.draronex.diagnostic.common.PreferenceStore2;
import com.draronex.settings.ApplicationProfile;
import com.draronex.settings.UserProfile;
import app.AppContextHolder;
import bluetooth.BluetoothScanner;
import app.media.CameraHelper;
import app.datastream5.DataStreamPlayer;
import renmevo.RenmeVo;
import media.MediaCallback;
import media.UriPathResolver;
import app.network.NetworkListener;
import diagnosis.paths.DiagnosisPaths;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PermissionHelper;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * A Cordova plugin that answers most actions at once and reports outcomes later as JavascriptEvent
 * JSON on eventCallbackContext, which is kept open across results.
 */
public class DiagnosticApplicationPlugin extends CordovaPlugin
        implements DiagnosticEventSource.DiagnosticEventListener, NetworkListener {

    /**
     * This field is static, so every plugin instance shares one DiagnosticAppManager.
     */
    public static DiagnosticAppManager applicationContext;
    private ContextCallback iApplicationContextCallback;
    private PrintMessageHandler mainThreadHandler;
    private CallbackContext eventCallbackContext;

    private UriPathResolver cameraManager;
    private BluetoothScanner bluetoothScanner;
    public CordovaInterface myCordova;
    private DataStreamPlayer dataStreamPlayer;

    private void fetchRestApi(String url) {
        JavascriptEvent.RestApiResult restApiResult = new JavascriptEvent.RestApiResult();
        restApiResult.data = null;
        restApiResult.errorCode = 0;
        restApiResult.url = url;
        restApiResult.errorText = "";
        // The event is always sent. On success errorCode is 0 and errorText is "". On IOException,
        // data stays null, errorCode is 20002 and errorText is the exception message.
        try {
            restApiResult.data = HttpClientUtil.getText(url);
        } catch (IOException e) {
            e.printStackTrace();
            restApiResult.errorCode = 20002;
            restApiResult.errorText = e.getMessage();
        }
        JavascriptEvent<JavascriptEvent.RestApiResult> javascriptEvent = new JavascriptEvent<>();
        javascriptEvent.setFrom("RestSystem");
        javascriptEvent.setData(restApiResult);
        javascriptEvent.setCode("REST_API_RESULT");
        this.retResult(javascriptEvent.toString(), true);
    }

    private void resumeDataStreamPlayback() {
        JavascriptEvent.DataStreamPlayerState dataStreamPlayerState = new JavascriptEvent.DataStreamPlayerState();
        dataStreamPlayerState.optCode = "RESUME";
        // With no player, this reports state false instead of throwing.
        if (this.dataStreamPlayer == null) {
            dataStreamPlayerState.state = false;
        } else {
            this.dataStreamPlayer.startPlayback();
            dataStreamPlayerState.state = true;
        }
        JavascriptEvent<JavascriptEvent.DataStreamPlayerState> javascriptEvent = new JavascriptEvent<>();
        javascriptEvent.setFrom("DataStreamPlayer");
        javascriptEvent.setData(dataStreamPlayerState);
        javascriptEvent.setCode("DATA_STREAM_PLAYER_STATE");
        this.retResult(javascriptEvent.toString(), true);
    }

    private void applyCultureSetting(String culture) {
        ApplicationProfile applicationProfileLoader = this.getApplicationProfile();
        if (applicationProfileLoader == null) {
            return;
        }
        UserProfile userProfile = applicationProfileLoader.getUserProfile();
        if (userProfile == null) {
            return;
        }
        if (TextUtils.isEmpty(culture)) {
            return;
        }
        // getCulture must not be null. An unchanged culture sends no event and does not persist
        // anything.
        if (userProfile.getCulture().equals(culture)) {
            return;
        }
        // The language is changed first. The old culture is then kept as preCulture before being
        // overwritten, so setPreCulture has to run before setCulture.
        this.changeLanguage(culture);
        userProfile.setPreCulture(userProfile.getCulture());
        userProfile.setCulture(culture);
        JavascriptEvent<String> javascriptEvent;
        javascriptEvent = new JavascriptEvent<>();
        javascriptEvent.setCode("EVENT_X_SETTINGS_CHANGE");
        String applicationProfile = applicationProfileLoader.toString();
        javascriptEvent.setData(applicationProfile);
        // Listeners are notified before the profile is saved, and both use the same serialized
        // profile text.
        this.retResult(javascriptEvent.toString(), true);
        this.setApplicationProfile(null, applicationProfile);
    }

    private void applyUnitSetting(String unit) {
        ApplicationProfile applicationProfile = this.getApplicationProfile();
        if (applicationProfile == null) {
            return;
        }
        UserProfile userProfile = applicationProfile.getUserProfile();
        if (userProfile == null) {
            return;
        }
        if (TextUtils.isEmpty(unit)) {
            return;
        }
        // An unchanged unit sends no event and does not persist anything. getUnit must not be
        // null.
        if (!userProfile.getUnit().equals(unit)) {
            userProfile.setUnit(unit);
            JavascriptEvent<String> javascriptEvent = new JavascriptEvent<>();
            javascriptEvent.setCode("EVENT_X_SETTINGS_CHANGE");
            String applicationProfile_val = applicationProfile.toString();
            javascriptEvent.setData(applicationProfile_val);
            this.retResult(javascriptEvent.toString(), true);
            this.setApplicationProfile(null, applicationProfile_val);
        }
    }

    private void startDataStreamPlayback() {
        this.dataStreamPlayer.play();
    }

    private void startUrlDownloadTask(String url) {
        this.myCordova.getThreadPool().submit(new PluginArrayTask(this, url, 2));
    }

    private void stopDataStreamPlayback() {
        // The STOP event is sent only when there is no player. With a player present, this method
        // sends no event itself.
        if (this.dataStreamPlayer == null) {
            JavascriptEvent.DataStreamPlayerState dataStreamPlayerState = new JavascriptEvent.DataStreamPlayerState();
            dataStreamPlayerState.optCode = "STOP";
            dataStreamPlayerState.state = false;
            JavascriptEvent<JavascriptEvent.DataStreamPlayerState> javascriptEvent = new JavascriptEvent<>();
            javascriptEvent.setFrom("DataStreamPlayer");
            javascriptEvent.setData(dataStreamPlayerState);
            javascriptEvent.setCode("DATA_STREAM_PLAYER_STATE");
            this.retResult(javascriptEvent.toString(), true);
            return;
        }
        this.dataStreamPlayer.stop();
    }

    private void stopBluetoothScan() {
        this.bluetoothScanner.stopScan();
    }

    private void listEcuDataFile(CallbackContext callbackContext, JSONArray jSONArray) {
        this.returnNoResult(callbackContext);
        this.myCordova.getThreadPool().submit(new PluginArrayMultiTask(this, jSONArray, 1));
    }

    private void listStorageNodes(CallbackContext callbackContext, JSONArray jSONArray) throws JSONException {
        this.returnNoResult(callbackContext);
        // The callback is already closed at this point, so a malformed argument throws after
        // JavaScript has received NO_RESULT.
        String string = jSONArray.getString(0);
        boolean Z = jSONArray.getBoolean(1);

        this.myCordova.getThreadPool().submit(
                () -> {
                    this.listStorageNodesTask(string, Z);
                }
        );
    }

    private void loginDownload(CallbackContext callbackContext, JSONArray jSONArray) {
        this.returnNoResult(callbackContext);
        this.cordova.getThreadPool().submit(
                new PluginJsonDispatchTask(
                        this,
                        jSONArray,
                        1)
        );
    }

    public static void runGetVoltage(DiagnosticApplicationPlugin plugin) {
        plugin.getVoltageTask();
    }

    public static void runCheckFCAAutoAuthAccount(JSONArray array, CallbackContext context) {
        checkFCAAutoAuthAccountTask(array, context);
    }

    public static void runUploadVin(DiagnosticApplicationPlugin plugin, JSONArray array) {
        plugin.uploadVinTask(array);
    }

    private void notifyMediaPath(String path) {
        JavascriptEvent<String> javascriptEvent = new JavascriptEvent<>();
        javascriptEvent.setCode("MEDIA_RESULT");
        javascriptEvent.setData(path);
        javascriptEvent.setFrom("MediaManager");
        this.retResult(javascriptEvent.toString(), true);
    }

    public static void runEnableBluetooth(DiagnosticApplicationPlugin plugin) {
        plugin.enableBluetoothTask();
    }

    public static void runGetDiagReports(DiagnosticApplicationPlugin plugin, JSONArray array) {
        plugin.getDiagReportsTask(array);
    }

    private void openAlbum(CallbackContext callbackContext, JSONArray jSONArray) {
        this.returnNoResult(callbackContext);
        UriPathResolver cameraManager = this.cameraManager;
        // Without a resolver, the callback has already been closed and nothing is opened.
        if (cameraManager == null) {
            return;
        }
        Intent intent = new Intent("android.intent.action.GET_CONTENT");
        intent.setType("image/*");
        MediaCallback callback = cameraManager.callback;
        // When a MediaCallback is set, it must be a ContextCallback. Request code 1988 must match
        // the code the result handler checks.
        if (callback != null) {
            ((ContextCallback) callback).launchActivityForResult(intent, 1988);
        } else {
            cameraManager.activity.startActivityForResult(intent, 1988);
        }
    }

    private void openFlashLight(CallbackContext callbackContext, JSONArray jSONArray) {
        // Without the permission, the request is made with request code 0 and this returns without
        // replying, so the caller has to invoke the action again after the grant.
        if (!PermissionHelper.hasPermission(this, "android.permission.CAMERA")) {
            PermissionHelper.requestPermissions(this, 0, new String[]{"android.permission.CAMERA"});
            return;
        }
        this.myCordova.getThreadPool().submit(new Runnable() {
            @Override
            public final void run() {
                if (CameraHelper.instance == null) {
                    CameraHelper.instance = new CameraHelper();
                }
                CameraHelper cameraHelper = CameraHelper.instance;
                boolean bl = true;
                try {
                    if (cameraHelper.cameraManager == null) {
                        // The CameraManager is looked up once and cached on the singleton for
                        // later calls.
                        cameraHelper.cameraManager = (CameraManager) AppContextHolder.getContext().getSystemService("camera");
                    }
                    // toggle the torch of every back-facing camera that has a flash unit
                    for (String string : cameraHelper.cameraManager.getCameraIdList()) {
                        CameraCharacteristics cameraCharacteristics = cameraHelper.cameraManager.getCameraCharacteristics(string);
                        Boolean bl2 = cameraCharacteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                        Integer n = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING);
                        // A LENS_FACING of 1 is CameraMetadata.LENS_FACING_BACK. A camera that
                        // reports null for either characteristic is skipped.
                        if (bl2 == null || !bl2.booleanValue() || n == null || n != 1)
                            continue;
                        // The torch state lives in the shared CameraHelper singleton and is not
                        // read back from the camera, so each call flips it. The next successful
                        // call turns the torch off again.
                        boolean bl3 = !cameraHelper.isOpen;
                        cameraHelper.isOpen = bl3;
                        cameraHelper.cameraManager.setTorchMode(string, bl3);
                    }
                    // The helper is released only once the torch has ended up off; while it is
                    // lit, the cached CameraManager is kept.
                    if (!cameraHelper.isOpen) {
                        cameraHelper.release();
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                    bl = false;
                }
                // This is the only reply on this callback and it closes it. Any exception,
                // including one from getCameraIdList or setTorchMode, is reported as "FAILURE".
                DiagnosticApplicationPlugin.this.retResult(callbackContext, bl ? "SUCCESS" : "FAILURE", false);
            }
        });
    }

    private void openGuide(CallbackContext callbackContext) {
        PluginResult pluginResult;
        boolean z;
        boolean z2 = true;
        // In device mode 2 the init wizard is launched, the reply is "1", and message 3 follows
        // 500 ms later. Every other mode replies "0" and posts nothing.
        if (DeviceCompat.getDeviceMode(this.myCordova.getActivity()) == 2) {
            AppHelper.launchInitWizard(this.myCordova.getActivity());
            z = false;
        } else {
            z = true;
            z2 = false;
        }
        pluginResult = new PluginResult(PluginResult.Status.OK, z2 ? "1" : "0");
        // The reply is sent before the delayed message, so the JavaScript side has its answer
        // before message 3 is handled.
        pluginResult.setKeepCallback(false);
        callbackContext.sendPluginResult(pluginResult);
        if (!z) {
            Message message = this.mainThreadHandler.obtainMessage(3);
            this.mainThreadHandler.sendMessageDelayed(message, 500L);
        }
    }

    private void openMediaSystem(CallbackContext callbackContext, JSONArray jSONArray) {
        // The callback is not closed here. It is handed to the task, which owns the reply.
        this.myCordova.getThreadPool().submit(new DeferredActionRunnable(this, callbackContext, 0));
    }

    private void openWechatMiniProgram(CallbackContext callbackContext, JSONArray jSONArray) {
        this.returnNoResult(callbackContext);
        this.myCordova.getThreadPool().submit(new PluginActionTask(this, 1));
    }

    private void openWifiSystem(CallbackContext callbackContext, JSONArray jSONArray) {
        this.returnNoResult(callbackContext);
        this.myCordova.getThreadPool().submit(new PluginStepTask(this, 1));
    }

    public static void runPermissionStatement(DiagnosticApplicationPlugin plugin) {
        plugin.permissionStatementTask();
    }

    public static void runSetWifiState(DiagnosticApplicationPlugin plugin, JSONArray array) {
        plugin.setWifiStateTask(array);
    }

    private void pauseDataStreamPlay(CallbackContext callbackContext, JSONArray jSONArray) {
        this.returnNoResult(callbackContext);
        this.myCordova.getThreadPool().submit(new PluginPhaseRunnable(this, 1));
    }

    private void permissionStatement(CallbackContext callbackContext, JSONArray jSONArray) {
        this.returnNoResult(callbackContext);
        this.myCordova.getThreadPool().submit(new PluginCallRunnable(this, 1));
    }

    private void postLocalPackageCacheUpdated(String string) {
        // Without an event callback, nothing is sent and postLocalTPPackageModelInfo is skipped
        // too.
        if (this.eventCallbackContext == null) {
            return;
        }
        Logger.d("\u66f4\u65b0\u672c\u5730\u7f13\u5b58\u4fe1\u606f");
        JavascriptEvent<Integer> javascriptEvent = new JavascriptEvent<>();
        javascriptEvent.setCode("LOCAL_PACKAGE_LIST");
        new JavascriptEvent.PackageInstallResult();
        // the placeholder 1234 is replaced below by the raw package list JSON
        javascriptEvent.setData(1234);
        javascriptEvent.setFrom("PackageManager");
        // Splicing the list in after serialization keeps it as raw JSON rather than a quoted,
        // escaped string. The replace hits every "1234" in the text, so the code and from values
        // must never contain it.
        this.retResult(javascriptEvent.toString().replace("1234", string), true);
        this.postLocalTPPackageModelInfo();
    }

    private void postScanBarcodeResult(String barcodeData) {
        JavascriptEvent<String> javascriptEvent = new JavascriptEvent<>();
        javascriptEvent.setCode("BARCODE_RESULT");
        javascriptEvent.setData(barcodeData);
        javascriptEvent.setFrom("BarcodeScanner");
        this.retResult(javascriptEvent.toString(), true);
    }

    private void prepareLocalUIPackage(CallbackContext callbackContext, JSONArray jSONArray) {
        this.returnNoResult(callbackContext);
        this.myCordova.getThreadPool().submit(() -> {
            this.prepareLocalUIPackageTask(callbackContext, jSONArray);
        });
    }

    private void printPdf(CallbackContext callbackContext, JSONArray jSONArray) throws JSONException {
        // The third argument is optional and defaults to true. A missing path or page count throws
        // before returnNoResult, so the callback stays unanswered.
        boolean bl = jSONArray.length() >= 3 ? jSONArray.getBoolean(2) : true;
        String string = jSONArray.getString(0);
        int n = jSONArray.getInt(1);
        this.returnNoResult(callbackContext);
        // The print request goes to the main-thread handler as message 0, with the keys "path",
        // "printImg" and "pages".
        Message message = this.mainThreadHandler.obtainMessage(0);
        Bundle bundle = new Bundle();
        bundle.putString("path", string);
        bundle.putBoolean("printImg", bl);
        bundle.putInt("pages", n);
        message.setData(bundle);
        this.mainThreadHandler.sendMessage(message);
    }

    public static void runGetTryoutTimes(DiagnosticApplicationPlugin plugin) {
        plugin.getTryoutTimesTask();
    }

    private void quitApp(CallbackContext callbackContext, JSONArray jSONArray) {
        // No reply is sent on this callback; message 3 is posted after 200 ms.
        Message message = this.mainThreadHandler.obtainMessage(3);
        this.mainThreadHandler.sendMessageDelayed(message, 200L);
    }

    public static void runCloseWifiSystem(DiagnosticApplicationPlugin plugin) {
        plugin.closeWifiSystemTask();
    }

    private void refreshSubscriptionService(CallbackContext callbackContext, JSONArray jSONArray) {
        this.returnNoResult(callbackContext);
        this.myCordova.getThreadPool().submit(StaticDispatchTask.ZERO_TASK);
    }

    private void removeStorageNode(CallbackContext callbackContext, JSONArray jSONArray) {
        this.returnNoResult(callbackContext);
        this.myCordova.getThreadPool().submit(new PluginArrayDispatchTask(this, jSONArray, 0));
    }

    private void requestLingPaoCertificate(CallbackContext callbackContext, JSONArray jSONArray) {
    }

    private void requestStoragePermission(CallbackContext callbackContext, JSONArray jSONArray) {
        this.returnNoResult(callbackContext);
    }

    private void resumeDataStreamPlay(CallbackContext callbackContext, JSONArray jSONArray) {
        this.returnNoResult(callbackContext);
        this.myCordova.getThreadPool().submit(new PluginStateRunnable(this, 0));
    }

    private void retResult(String string, boolean keepCallback) {
        this.retResult(this.eventCallbackContext, string, keepCallback);
    }

    /**
     * A null callback drops the result silently. The event channel passes true for keepCallback,
     * so it stays open for any number of events.
     */
    private void retResult(CallbackContext callbackContext, String string, boolean keepCallback) {
        if (callbackContext == null) {
            return;
        }
        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, string);
        pluginResult.setKeepCallback(keepCallback);
        callbackContext.sendPluginResult(pluginResult);
    }

    /**
     * NO_RESULT with keepCallback false closes the JavaScript callback without data. Actions call
     * this before their background work, so later outcomes can only arrive through the event
     * callback.
     */
    private void returnNoResult(CallbackContext callbackContext) {
        if (callbackContext == null) {
            return;
        }
        PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
        pluginResult.setKeepCallback(false);
        callbackContext.sendPluginResult(pluginResult);
    }

    private void runDiagnosticLinkPackageEX(CallbackContext callbackContext, JSONArray jSONArray) {
        try {
            String string2 = jSONArray.getString(0);
            String string3 = jSONArray.getString(1);
            // Index 2 must be a numeric string, for example "3". Index 3 onward become the
            // parameters, so a three-element array yields an empty parameter array.
            int n = Integer.valueOf(jSONArray.getString(2));
            ArrayList<String> arrayList = new ArrayList<>();
            for (int i = 3; i < jSONArray.length(); ++i) {
                arrayList.add(jSONArray.getString(i));
            }
            String[] parameters = new String[arrayList.size()];
            arrayList.toArray(parameters);
            arrayList.clear();
            this.runDiagnosticPackageExImpl(callbackContext, string2, string3, n, parameters);
        } catch (JSONException jSONException) {
            jSONException.printStackTrace();
        }
    }

    private void runDiagnosticPackage(CallbackContext callbackContext, JSONArray jSONArray) {
        this.returnNoResult(callbackContext);
        this.myCordova.getThreadPool().submit(new ForwardStringTask(jSONArray));
    }

    private void runDiagnosticPackageExImpl(CallbackContext callbackContext, String string, String string2, int n, String[] arrstring) {
        this.returnNoResult(callbackContext);
        this.myCordova.getThreadPool().submit(new Runnable() {
            @Override
            public final void run() {
                try {
                    HashMap cache = RenmeVo.cache;
                    // virtual app ids are served by external apps instead of a diagnostic package
                    boolean special = false;
                    // A null or empty app id is never special and falls through to runDiagnostic
                    // unchanged.
                    if (!TextUtils.isEmpty(string)) {
                        switch (string) {
                            case "LXH_VIR_SCREENRECORDER":
                            case "LXH_VIR_OBDPREVIEW":
                            case "LXH_VIR_PDF_READER":
                            case "LXH_VIR_PDF_FILE":
                                special = true;
                                break;
                            default:
                                special = false;
                        }
                    }
                    // The end message (code 14, errorCode 0, reportId -1) is delivered before the
                    // external launch, so the diagnostic session counts as ended whether or not
                    // the launch succeeds.
                    if (special) {
                        EndMessage endMessage = new EndMessage();
                        endMessage.errorCode = 0;
                        endMessage.errorText = "R.text.DIAGNOSEEND";
                        endMessage.reportId = -1;
                        DiagnosticMessage diagnosticMessage = new DiagnosticMessage();
                        diagnosticMessage.setAppId(string);
                        diagnosticMessage.setBody(JSON.toJSONString(endMessage));
                        diagnosticMessage.setCode(14);
                        iApplicationContextCallback.onDiagnosticMessage(diagnosticMessage);
                        // If the launch fails, the UI gets an EXT_APP_MISSED event carrying the
                        // package name and resource URL.
                        if (!RenmeVo.launchApp(applicationContext, string)) {
                            JavascriptEvent.ExternalApp externalApp = new JavascriptEvent.ExternalApp();
                            externalApp.appId = string;
                            String packageName = null;
                            if (!TextUtils.isEmpty(string)) {
                                switch (string) {
                                    case "LXH_VIR_SCREENRECORDER":
                                        packageName = "com.communication.endoscope";
                                        break;
                                    case "LXH_VIR_OBDPREVIEW":
                                        packageName = "com.ralmezo.padpreview";
                                        break;
                                    case "LXH_VIR_PDF_READER":
                                        packageName = "com.diagnosishelper.A30ProPdfReader";
                                        break;
                                    case "LXH_VIR_PDF_FILE":
                                        packageName = "com.peldatix.product.manual";
                                        break;
                                    default:
                                        break;
                                }
                            }
                            externalApp.packageName = packageName;
                            externalApp.url = RenmeVo.resolveResourceName(applicationContext, string);
                            JavascriptEvent<JavascriptEvent.ExternalApp> javascriptEvent = new JavascriptEvent<>();
                            javascriptEvent.setCode("EXT_APP_MISSED");
                            javascriptEvent.setData(externalApp);
                            javascriptEvent.setFrom("runEx");
                            retResult(JSON.toJSONString(javascriptEvent), true);
                        } else if (string.equals("LXH_VIR_OBDPREVIEW")) {
                            Message message = mainThreadHandler.obtainMessage(3);
                            mainThreadHandler.sendMessageDelayed(message, 500L);
                        } else if (string.equals("LXH_VIR_PDF_FILE")) {
                            // The download path is passed to openUrl as the first element, with ""
                            // as the second.
                            String downloadPath = RenmeVo.getDownloadPath(applicationContext, string);
                            JSONArray jSONArray = new JSONArray();
                            jSONArray.put(downloadPath);
                            jSONArray.put("");
                            openUrl(callbackContext, jSONArray);
                        }
                    } else if (TextUtils.isEmpty(string2)) {
                        applicationContext.diagnosticRunner.runDiagnostic(string, "", n, arrstring);
                    } else {
                        applicationContext.diagnosticRunner.runDiagnostic(string, string2, n, arrstring);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public static void runSaveAutoScanReport(DiagnosticApplicationPlugin plugin, JSONArray array) {
        plugin.saveAutoScanReportTask(array);
    }

    public static void runVciFwUpgrade(DiagnosticApplicationPlugin plugin) {
        plugin.vciFwUpgradeTask();
    }

    private void saveTempData(List<DiagnosisLog> logs, String filePath) {
        // Null logs write nothing. Otherwise the same JSON text goes both to file.json under
        // filePath and to the "OperatingRecord" preference.
        if (logs == null) {
            return;
        }
        String string = JSON.toJSONString(logs);
        DiagnosisPaths.writeTextFileAsync(string, filePath + "/file.json");
        PreferenceStore2.getInstance().putValue("OperatingRecord", string);
    }

    private void scanBarcode(CallbackContext callbackContext, JSONArray jSONArray) {
        this.startBarcodeScan();
    }

    private void selectFeedBackImg(CallbackContext callbackContext, JSONArray jSONArray) {
        this.returnNoResult(callbackContext);
        this.myCordova.getThreadPool().submit(new Runnable() {
            @Override
            public final void run() {
                // The image picker is started from a pool thread with request code 2987, and the
                // result goes to iApplicationContextCallback.
                Intent intent = new Intent("android.intent.action.PICK", MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                DiagnosticApplicationPlugin.this.iApplicationContextCallback.launchActivityForResult(intent, 2987);
            }
        });
    }

    private void sendBluetoothEnableResult(boolean isEnabled) {
        JavascriptEvent<String> javascriptEvent = new JavascriptEvent<>();
        // The result is sent as "1" for enabled and "0" for disabled, on the event channel.
        javascriptEvent.setData(isEnabled ? "1" : "0");
        javascriptEvent.setCode("ENABLE_BLUETOOTH_RESULT");
        this.retResult(javascriptEvent.toString(), true);
    }

    private void sendData(CallbackContext callbackContext, JSONArray jSONArray) {
        this.returnNoResult(callbackContext);
    }

}
