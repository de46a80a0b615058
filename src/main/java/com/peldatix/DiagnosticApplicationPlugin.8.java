package com.peldatix;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import app.bluetooth2.BluetoothConnection;
import app.context.AppContextHolder;
import app.datastream5.DataStreamPlayer;
import app.dialog.UrlDownloadDialog;
import app.firmware.FirmwareUpgradeManager;
import diagnosis.paths.DiagnosisPaths;
import diagnosis.paths.PdfPaths;
import app.vci.Channel;
import app.network.NetworkListener;
import com.draronex.appcore.DiagnosticAppManager;
import com.draronex.appcore.ecudata.EcuDataWorker;
import com.draronex.appcore.database.DiagnosticReportModel;
import com.draronex.appcore.localvin.VINUploader;
import com.draronex.appcore.report.DiagnosticReportDao;
import com.draronex.appcore.report.ReportDataUploader;
import com.draronex.dcloud.models.LoginServiceResult;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.ReportVINServiceParameter;
import com.draronex.dcloud.models.StateResult;
import com.draronex.dcloud.models.UserScoreParameter;
import com.draronex.diagnostic.common.AdvancePermissionManager;
import com.draronex.diagnostic.common.AppHelper;
import com.draronex.diagnostic.common.DeviceCompat;

import io.netty.util.internal.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.json.JSONArray;
import org.json.JSONException;

public class DiagnosticApplicationPlugin extends CordovaPlugin implements AdvancePermissionManager.DiagnosticEventListener, NetworkListener  {
    public CordovaInterface myCordova;
    private DiagnosticApplication myApplication;
    public static DiagnosticAppManager applicationContext;


    private CallbackContext currentCallback = null;
    private JavascriptEventBridge iApplicationContextCallback;
    private CallbackContext eventCallbackContext;

    private PrintMessageHandler mainThreadHandler;
    private FilePathHandler printAdapter;
    private boolean isUndataServerTime;

    private AdvancePermissionManager advancePermissionManager;
    private AtomicBoolean isPermissionRequesting;

    private VINUploader vinUploader;
    private boolean isShowPrivacyPolicy = false;

    private DataStreamPlayer dataStreamPlayer;



    private void uploadVinTask(JSONArray args) {
        JavascriptEvent.UploadVinResult r = new JavascriptEvent.UploadVinResult();
        try {
            final boolean net = applicationContext.clientConfig.environment.networkAvailable;
            if (net) {
                final String json;
                String temp = null;
                try {
                    // For an empty array isNull(0) is already true, so temp stays null and the
                    // call is treated like a missing argument.
                    if (null != args && !args.isNull(0) && args.length() > 0) {
                        temp = args.getString(0);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                json = temp == null ? "" : temp;

                if (TextUtils.isEmpty(json)) {
                    r.errorCode = 20107;
                    r.errorText = "";
                    r.state = false;
                } else {
                    ReportVINServiceParameter p = JSON.parseObject(json, ReportVINServiceParameter.class);
                    if (p == null) {
                        r.errorCode = 20107;
                        r.errorText = "";
                        r.state = false;
                    } else {
                        OperatingResult oop = applicationContext.packageLoader.loginResult;
                        if (oop == null || oop.Result == null || TextUtils.isEmpty(((LoginServiceResult) oop.Result).SessionID)) {
                            r.errorCode = 20004;
                            r.errorText = "";
                            r.state = false;
                        } else {
                            // Built on the first upload with the session ID current at that time
                            // and reused for later calls.
                            if (this.vinUploader == null) {
                                this.vinUploader = new VINUploader(applicationContext.clientConfig, ((LoginServiceResult) oop.Result).SessionID, iApplicationContextCallback);
                            }
                            // Culture and session are refreshed on every call, unlike the
                            // uploader, which is built once.
                            battery.CultureInfo = applicationContext.clientConfig.environment.settingsStore.getSettings().getCulture();
                            battery.SessionID = ((LoginServiceResult) oop.Result).SessionID;
                            VINUploader uploader = this.vinUploader;
                            boolean v;
                            // only one upload at a time, and only with a VIN and a car model
                            if (!uploader.uploading.get() && !TextUtils.isEmpty(p.vin) && !TextUtils.isEmpty(p.carmodel)) {
                                try {
                                    // The flag is set before upload so a concurrent call is
                                    // refused; it is reset here only when upload throws.
                                    uploader.uploading.set(true);
                                    uploader.upload(p);
                                    v = true;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    uploader.uploading.set(false);
                                    v = false;
                                }
                            } else {
                                v = false;
                            }
                            // True only when an upload was started without throwing; a started
                            // upload posts no event from this method.
                            r.state = v;
                            if (!v) {
                                r.errorCode = 10102;
                            }
                        }
                    }
                }
            } else {
                r.errorCode = 10001;
                r.state = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            r.errorCode = 20107;
            r.errorText = e.getMessage();
            r.state = false;
        }

        // Only failures are reported to JavaScript from here.
        if (!r.state) {
            JavascriptEvent<JavascriptEvent.UploadVinResult> obj = new JavascriptEvent<>();
            obj.setFrom("VINUploader");
            obj.setData(r);
            obj.setCode("UPLOAD_VIN_RESULT");
            this.retResult(obj.toString(), true);
        }
    }

    private void vciFwUpgradeTask() {
        FirmwareUpgradeManager manager = applicationContext.firmwareManager;
        JavascriptEventBridge callback = this.iApplicationContextCallback;
        // The contains check and the add share one lock, so concurrent calls cannot register the
        // bridge twice.
        synchronized (manager.listeners) {
            if (callback != null && !manager.listeners.contains(callback))
                manager.listeners.add(callback);
        }
        if (!manager.isStarted())
            manager.start();
        // The handler can be null; the kick message is then skipped.
        Handler h = manager.getHandler();
        if (h != null)
            h.sendMessageDelayed(h.obtainMessage(0), 10);
    }

    private void launchMainActivity(CallbackContext callbackContext, JSONArray args) {
        String temp = null;
        try {
            if (null != args && !args.isNull(0) && args.length() > 0) {
                temp = args.getString(0);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final String packageName = temp == null ? "" : temp;

        Activity activity = this.myCordova.getActivity();
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
        boolean ok = AppHelper.startActivitySafely(intent,activity);
        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, ok ? "1" : "0");
        pluginResult.setKeepCallback(false);
        callbackContext.sendPluginResult(pluginResult);
        if (!TextUtils.isEmpty(packageName)) {
            if (packageName.equals("com.teamviewer.quicksupport.market")) {
            }
        }
    }

    private void login(CallbackContext callbackContext, JSONArray args) {
        applicationContext.packageLoader.startLogin();

        // Success is sent right away, before login finishes; the login outcome arrives later by
        // other means.
        callbackContext.success("");
        android.os.Message m = this.mainThreadHandler.obtainMessage(2);
        this.mainThreadHandler.sendMessageDelayed(m, 5000);
        this.applicationContext.clientConfig.registerNetworkListener(this);
        DiagnosticAppManager d = this.applicationContext;
        if (d.clientConfig.environment.networkAvailable) {
            ReportDataUploader uploader = d.reportUploader;
            // Request code and message are set under the uploader's lock, so other code that locks
            // the same object sees them together.
            synchronized (uploader) {
                uploader.setRequestCode(1988);
                Handler h;
                try {
                    // A throwing getHandler is treated the same as having no handler.
                    h = uploader.getHandler();
                } catch (Exception e) {
                    e.printStackTrace();
                    h = null;
                }
                if (h != null) {
                    Message msg = h.obtainMessage(2000);
                    msg.obj = "";
                    h.sendMessageDelayed(msg, 100);
                }
            }
            d.checkVersionManager.checkVersion();
        }
    }

    private void openSystemSettings(CallbackContext callbackContext, JSONArray args) {
        String temp = null;
        try {
            if (null != args && !args.isNull(0) && args.length() > 0) {
                temp = args.getString(0);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final String json = temp == null ? "" : temp;
        boolean isOpen = false;

        if (!TextUtils.isEmpty(json)) {
            // Any argument starting with "WIFI" opens Wi-Fi settings; only "WIFI-15" also sets
            // isUndataServerTime.
            if (json.startsWith("WIFI")) {
                if (json.equals("WIFI-15")) {
                    isUndataServerTime = true;
                }

                Activity a = this.myCordova.getActivity();
                Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                isOpen = AppHelper.startActivitySafely(intent,a);

            } else if (json.equals("BLUETOOTH")) {
                Activity a = this.myCordova.getActivity();
                Intent intent = new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                isOpen = AppHelper.startActivitySafely(intent,a);
            }
        }
        // "0" is returned for empty or unrecognized arguments and when the activity cannot be
        // started.
        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, isOpen ? "1" : "0");
        pluginResult.setKeepCallback(false);
        callbackContext.sendPluginResult(pluginResult);
    }

    private void openUrl(CallbackContext callbackContext, JSONArray args) {
        String temp = null;
        try {
            if (null != args && !args.isNull(0) && args.length() > 0) {
                temp = args.getString(0);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final String url = temp == null ? "" : temp;

        String temp1 = null;
        try {
            // The second argument is optional; without it the content type is "".
            if (null != args && !args.isNull(1) && 1 < args.length()) {
                temp1 = args.getString(1);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final String fileContextType = temp1 == null ? "" : temp1;

        boolean isOpen = false;
        if (!TextUtils.isEmpty(url)) {
            String pdfUrl = url;
            // Only the extension check is case-insensitive, with a fixed locale so lowercasing
            // does not depend on the device language.
            if(pdfUrl.toLowerCase(Locale.ENGLISH).endsWith(".pdf")) {
                if(pdfUrl.startsWith("file://"))
                    pdfUrl = pdfUrl.replace("file://", "");

                int lastIdx = pdfUrl.lastIndexOf('/');

                String pdfFilePath = pdfUrl.substring(lastIdx+1);
                String pdfFileDirPath = app.archive.FileUtils.makeDirectories(PdfPaths.getPdfPath(this.cordova.getActivity()));

                String targetFilePath = null;
                if(!TextUtils.isEmpty(pdfFileDirPath)) {
                    targetFilePath = pdfFileDirPath + "/" + pdfFilePath;

                    if(!TextUtils.isEmpty(targetFilePath)) {
                        app.archive.FileUtils.copyFileStream(pdfUrl, targetFilePath);

                        File file = new File(targetFilePath);
                        if(file.exists()) {
                            // The copy is opened only if it exists after copying; otherwise the
                            // original path is used.
                            pdfUrl = targetFilePath;
                        }
                    }
                }
            }
            isOpen = AppHelper.openFile(pdfUrl, fileContextType, this.cordova.getActivity());
        }
        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, isOpen ? "1" : "0");
        pluginResult.setKeepCallback(false);
        callbackContext.sendPluginResult(pluginResult);
    }

    private void postLocalTPPackageModelInfo() {
        String modelInfo = DiagnosticApplicationPlugin.applicationContext.packageCache.getLocalModelInfo();

        if (!TextUtils.isEmpty(modelInfo)) {
            // Without a registered event callback, nothing is posted.
            if (eventCallbackContext == null)
                return;
            // the number is a placeholder, replaced by the raw model info after serialization
            JavascriptEvent j = new JavascriptEvent<>();
            j.setCode("LOCAL_TP_MODEL_INFO");
            j.setData(1234);
            j.setFrom("PackageManager");
            String json = j.toString();
            // Every occurrence of "1234" in the serialized text is replaced, and the model info
            // goes in unquoted, so it must already be valid JSON text.
            json = json.replace("1234", modelInfo);
            this.retResult(json, true);
        }
    }

    private void refreshChanneState() {
        List<Channel> channels = applicationContext.vciConnector.getOpenChannels();
        if (channels == null || channels.size() == 0) {
        } else {
            // With several channels, nulls and Bluetooth connections are skipped; a single channel
            // is reported whatever its type.
            if (channels.size() > 1) {
                for (Channel c : channels) {
                    if (c == null || c instanceof BluetoothConnection)
                        continue;
                    onChannelOpened(c);
                }
            } else {
                onChannelOpened(channels.get(0));
            }
        }
    }

    private void removeDiagReport(CallbackContext callbackContext, JSONArray args) throws JSONException {
        int reportId = args.getInt(0);

        DiagnosticReportDao dao = applicationContext.diagnosticRunner.reportManager.reportDao;
        boolean ok = false;
        DiagnosticReportModel d = dao.reportStore.get(reportId);
        // A report that is already gone counts as removed and returns "1".
        if (d == null)
            ok = true;
        else
            ok = dao.deleteReport(d);

        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, ok ? "1" : "0");
        pluginResult.setKeepCallback(false);
        callbackContext.sendPluginResult(pluginResult);
    }

    private void restAPI(CallbackContext callbackContext, JSONArray args) {
        // The callback is answered with no result up front; the outcome is delivered later as a
        // REST_API_RESULT event.
        this.returnNoResult(callbackContext);
        String url = JsonHelper.JsonHelperHolder.INSTANCE.getStringAt(args, 0);
        JsonHelper.JsonHelperHolder.INSTANCE.getStringAt(args, 1);
        JsonHelper.JsonHelperHolder.INSTANCE.getStringAt(args, 2);

        final boolean net = applicationContext.clientConfig.environment.networkAvailable;
        if (!net) {
            JavascriptEvent.RestApiResult result = new JavascriptEvent.RestApiResult();
            result.data = null;
            result.errorCode = 10001;
            result.url = url;
            result.errorText = "R.text.NETWORKLOST";

            JavascriptEvent<JavascriptEvent.RestApiResult> obj = new JavascriptEvent<>();
            obj.setFrom("RestSystem");
            obj.setCode("REST_API_RESULT");
            obj.setData(result);

            this.retResult(obj.toString(), true);
        } else
            myCordova.getThreadPool().submit(new PluginJsonDispatchTask(this, url, 3));

    }

    private void runDiagnosticPackageEx(CallbackContext callbackContext, JSONArray args) {
        try {
            String temp1 = null;
            try {
                if (null != args && !args.isNull(0) && args.length() > 0) {
                    temp1 = args.getString(0);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            final String name = temp1 == null ? "" : temp1;

            String temp2 = "";
            try {
                if (null != args && !args.isNull(1) && 1 < args.length()) {
                    temp2 = args.getString(1);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // A missing mode leaves temp2 as "", so parseInt throws; the outer catch only logs,
            // nothing runs and the callback is not answered.
            int mode = Integer.parseInt(temp2);
            String ssid = null;

            List<String> values = new ArrayList<String>();
            // Arguments from index 2 onward become params. For example, ["pkg","1","a","b"] gives
            // name "pkg", mode 1 and params ["a","b"].
            for (int i = 2, count = args.length(); i < count; i++)
                values.add(args.getString(i));
            String[] params = new String[values.size()];
            values.toArray(params);
            values.clear();

            this.runDiagnosticPackageExImpl(callbackContext, name, ssid, mode, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void runDiagnosticPackageTP(CallbackContext callbackContext, JSONArray args) {
        try {
            final String pName = JsonHelper.JsonHelperHolder.INSTANCE.getStringAt(args, 0);
            final String pVersion = JsonHelper.JsonHelperHolder.INSTANCE.getStringAt(args, 1);
            // Parsed only so a non-numeric third argument throws and stops the run; the value
            // itself is discarded.
            Integer.parseInt(JsonHelper.JsonHelperHolder.INSTANCE.getStringAt(args, 2));
            String assemblyName = JsonHelper.JsonHelperHolder.INSTANCE.getStringAt(args, 3);
            String classFullName = JsonHelper.JsonHelperHolder.INSTANCE.getStringAt(args, 4);

            List<String> values = new ArrayList<String>();
            String[] params = new String[values.size()];
            values.toArray(params);
            values.clear();

            // The whole argument array goes on as JSON text; params is always empty here.
            applicationContext.diagnosticRunner.runThirdPartyPackage(pName, pVersion, assemblyName, args.toString(), classFullName, params);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void scoreEcuDataFile(CallbackContext callbackContext, JSONArray args) throws JSONException {
        // getJSONObject throws if the first argument is not an object, before the callback is
        // answered.
        String s = args.getJSONObject(0).toString();
        UserScoreParameter obj = JSON.parseObject(s, UserScoreParameter.class);

        this.returnNoResult(callbackContext);

        boolean sent = false;
        EcuDataWorker e = applicationContext.ecuDataManager;
        e.ensureSession();
        Handler h = e.getHandler();
        if (h != null) {
            android.os.Message m = h.obtainMessage(2);
            m.obj = obj;
            h.sendMessageDelayed(m, 10);
            sent = true;
        }

        // Without a worker handler, the failure goes through the bridge instead of the callback.
        if (!sent) {
            StateResult result = new StateResult<>();
            result.code = 20002;
            iApplicationContextCallback.onScoreEcuDataResult(result);
        }
    }

    private void sendServerTime() {
        boolean isNet = applicationContext.clientConfig.environment.networkAvailable;
        // This is the fastjson object, so put takes plain values and throws no checked exception.
        JSONObject jsonObj = new JSONObject();

        JavascriptEvent restApiResult = new JavascriptEvent<>();
        String tampStr = DiagnosisPaths.readFileText(DiagnosisPaths.getOperatingRecordDir(AppContextHolder.getContext()) + "/Timestamp.json");
        jsonObj.put("isNet", isNet);
        Log.d("PluginCore", "send service time ." + tampStr + "." + jsonObj.get("isNet"));
        // A null or empty read gives timeStamp -1.
        if (!StringUtil.isNullOrEmpty(tampStr))
            jsonObj.put("timeStamp", tampStr);
        else
            jsonObj.put("timeStamp", -1);

        restApiResult.setData(jsonObj);
        restApiResult.setCode("EVENT_GATSERVER_TIMESTAMP");
        restApiResult.setFrom("getTimestamp");

        String json = restApiResult.toString();
        this.retResult(json, true);
    }

    private void showSystemUpgrade(CallbackContext callbackContext, JSONArray args) {
        this.returnNoResult(callbackContext);
        // The broadcast is sent only in device mode 2 and only when the check below passes.
        if (DeviceCompat.getDeviceMode(AppContextHolder.getContext()) == 2) {
            if (androidx.constraintlayout.solver.a_2.b(androidx.constraintlayout.solver.a_2.a(new StringBuilder()
                    .append(Environment.getExternalStorageDirectory().getPath()), File.separator, "update.txt"))) {
                Intent intent = new Intent();
                intent.setAction("com.android.draronex.otastatus");
                AppContextHolder.getContext().sendBroadcast(intent);
            }
        }
    }

    private void startDataStreamPlay(CallbackContext callbackContext, JSONArray args) {

        this.returnNoResult(callbackContext);

        final String filePath;
        String temp = null;
        try {
            if (null != args && !args.isNull(0) && args.length() > 0) {
                temp = args.getString(0);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        filePath = temp == null ? "" : temp;

        // The old player is stopped with notifyOnStop cleared and dropped before the new one is
        // built, so each plugin holds at most one player.
        if (this.dataStreamPlayer != null) {
            this.dataStreamPlayer.notifyOnStop = false;
            this.dataStreamPlayer.stop();
            this.dataStreamPlayer = null;
        }

        this.dataStreamPlayer = new DataStreamPlayer(filePath, this.iApplicationContextCallback);
        this.myCordova.getThreadPool().submit(new PluginTaskRunnable(this, 2));
    }

    private void startUrlDownload(CallbackContext callbackContext, JSONArray args) {
        UrlDownloadDialog uiHelper = new UrlDownloadDialog(this.myCordova.getActivity());
        PluginCallbackHolder callback = new PluginCallbackHolder(this);
        uiHelper.callback = callback;
        // The dialog is shown first; its window's content and attributes are set afterwards.
        uiHelper.dialog.show();
        Window window = uiHelper.dialog.getWindow();
        window.setContentView(uiHelper.contentView);
        WindowManager.LayoutParams lp = window.getAttributes();
        // The dialog width is two thirds of the display, for example 720 px on a display 1080 px
        // wide.
        lp.width = DeviceCompat.displayWidth * 2 / 3;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.CENTER;
        lp.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE;
        lp.flags = 2;
        window.setAttributes(lp);
    }


    private void stopScanVin(CallbackContext callbackContext, JSONArray args) {
        boolean result = applicationContext.diagnosticRunner.stopVinScan();
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, result ? "1" : "0"));
    }


    private void uninstallPackage(CallbackContext callbackContext, JSONArray args) throws JSONException {
        String packageName = args.getString(0);
        // The package is also dropped from the updater, and packagesChanged is set; the callback
        // is never answered.
        applicationContext.packageManager.uninstall(packageName);
        applicationContext.packageUpdaterManager.removePackage(packageName);
        applicationContext.packageUpdaterManager.packagesChanged = true;
    }

    /**
     * True only when the permission is granted to the manager's context.
     */
    public boolean getPermissions(String permission) {
        int hasPermission = ContextCompat.checkSelfPermission(applicationContext.context, permission);
        if (hasPermission != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        return true;
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        Log.e("PluginCore", ">>>>>>>>>>>>initialize");

        this.myCordova = cordova;
        // The hosting activity must be a MainActivity; its print handler is reused as this
        // plugin's main-thread handler.
        MainActivity a = (MainActivity) cordova.getActivity();
        a.setApplicationPlugin(this);
        this.mainThreadHandler = a.getPrintMessageHandler();
        this.myApplication = (DiagnosticApplication) this.myCordova.getActivity().getApplication();

        this.advancePermissionManager = new AdvancePermissionManager();
        Boolean isIgnoreCheckPermission = this.myApplication.settingsProfile.store.getConfiguration().getSupportShowPrivacyPolicy();

        // When the profile supports showing the privacy policy, the permission request is deferred
        // and the flag starts false; otherwise permissions are requested now and the flag starts
        // true.
        if (isIgnoreCheckPermission != null && isIgnoreCheckPermission) {
                this.isShowPrivacyPolicy = true;
                this.isPermissionRequesting = new AtomicBoolean(false);
                this.advancePermissionManager.listener = this;
        }
        else {
                this.isShowPrivacyPolicy = false;
                this.isPermissionRequesting = new AtomicBoolean(true);
                this.advancePermissionManager.listener = this;
                this.advancePermissionManager.requestPermissions(this.myCordova.getActivity());
        }

        // The manager is static and built once per process; later plugin instances reuse it and
        // only add their own bridge as a listener.
        if (applicationContext == null) {
            applicationContext = new DiagnosticAppManager(this.myApplication.settingsManager);

            this.iApplicationContextCallback = new JavascriptEventBridge(this, DiagnosticApplicationPlugin.applicationContext, this.currentCallback, this.myCordova);
            this.iApplicationContextCallback.uiInstallStage = 1;

            applicationContext.addListener(this.iApplicationContextCallback);

            // First creation starts the manager before registering the package callback and then
            // turns off automatic package download and install.
            applicationContext.start();
            applicationContext.packageCache.registerCallback(this.iApplicationContextCallback);
            applicationContext.clientConfig.environment.settingsStore.getSettings().setAutoDownloadAndInstallAvailableNewPackages(false);
        } else {
            this.iApplicationContextCallback = new JavascriptEventBridge(this, DiagnosticApplicationPlugin.applicationContext, this.currentCallback, this.myCordova);
            applicationContext.addListener(this.iApplicationContextCallback);

            this.iApplicationContextCallback.uiInstallStage = 2;

            applicationContext.packageCache.registerCallback(this.iApplicationContextCallback);
            // On reuse the callback is registered before start, and uiInstallStage 2 marks this
            // path for the bridge.
            applicationContext.start();
        }
        // The cast assumes the web view runs on the system engine; the print adapter wraps that
        // view and needs the bridge created above.
        SystemWebView systemWebView = (SystemWebView) ((SystemWebViewEngine) this.webView.getEngine()).getView();
        this.printAdapter = new FilePathHandler(systemWebView, this.iApplicationContextCallback);

        this.mainThreadHandler.printer = this.printAdapter;

        Log.e("PluginCore", ">>>>>>>>>>>>initialize finish");
    }
}
