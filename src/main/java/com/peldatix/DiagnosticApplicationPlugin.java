package com.peldatix;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import androidx.core.content.FileProvider;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.DiagnosticAppManager;
import com.draronex.appcore.localvin.VINUploader;
import com.draronex.dcloud.NetPadCloudAuthService;
import com.draronex.dcloud.UICloudService;
import com.draronex.dcloud.models.AccountActivateParameter;
import com.draronex.dcloud.models.ActivateParameter;
import com.draronex.dcloud.models.ActivateServiceResult;
import com.draronex.dcloud.models.EmailCheckParmeter;
import com.draronex.dcloud.models.LoginServiceResult;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.PhoneCheckCodeParameter;
import com.draronex.dcloud.models.StateResult;
import com.draronex.dcloud.models.ValidateContactWayParameter;
import com.draronex.diagnostic.common.AdvancePermissionManager;
import com.draronex.diagnostic.common.AppHelper;
import com.draronex.diagnostic.common.DateFormats;
import com.draronex.diagnostic.common.DeviceCompat;
import com.draronex.diagnostic.common.PreferenceStore;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadParameter;
import com.draronex.settings.ProfileManager;
import app.network.NetworkListener;
import app.archive.FileUtils;
import app.datastream5.DataStreamPlayer;
import packages.PackageCache;
import app.cloud.sync.AppUpdater;
import bluetooth.BluetoothScanner;
import download.DownloadEnqueuer;
import media.UriPathResolver;
import vdi.BoschVdiConnector;
import wifi.WifiMonitor;
import wifi.WifiScanManager;
import appcontext.AppContextHolder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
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

public class DiagnosticApplicationPlugin extends CordovaPlugin implements AdvancePermissionManager.DiagnosticEventListener, NetworkListener {
    public static final String TAG = "PluginCore";
    public static final int REQUEST_CAMERA = 1987;
    public static final int REQUEST_ALBUM = 1988;
    public static final int REQUEST_BARCODE_SCAN = 1989;
    public static final int REQUEST_INSTALL_PACKAGES = 1990;
    public static final int REQUEST_EXTERNAL_CODE = 1991;
    public static final int REQUEST_BLUETOOTH = 1002;
    private static final int OPEN_GALLERY_PIC_CODE = 2987;
    public CordovaInterface myCordova;
    public static DiagnosticAppManager applicationContext;

    private ContextCallback iApplicationContextCallback;
    private DiagnosticApplication myApplication;
    private UriPathResolver cameraManager;
    private CallbackContext eventCallbackContext;
    private boolean isShowPrivacyPolicy;
    private DownloadEnqueuer downloadTaskManager;
    private AdvancePermissionManager advancePermissionManager;
    private AtomicBoolean isPermissionRequesting;

    private FilePathHandler printAdapter;
    private DataStreamPlayer dataStreamPlayer;
    // reflect methods map
    private final Map<String, java.lang.reflect.Method> executeMap = new HashMap<>();
    private BluetoothScanner bluetoothScanner;
    private WifiMonitor wifiManager;

    private WifiScanManager scanner;
    private PrintMessageHandler mainThreadHandler;
    private VINUploader vinUploader;

    private boolean isUndataServerTime;
    private CallbackContext currentCallback = null;

    private void RepairDownload(CallbackContext callbackContext, JSONArray args) {
        String pdfPath = "";
        try {
            if (args != null && !args.isNull(0) && args.length() > 0) {
                pdfPath = args.getString(0);
            }

        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        String pdfUrl = androidx.constraintlayout.solver.a_2.a(new StringBuilder(), pdfPath, ".pdf");
        int index = pdfUrl.lastIndexOf("/");
        String filename = pdfUrl.substring(index + 1);
        // 维修报告View的函数 可以在这个路径下查找是否有这个文件
        File file =
                new File(applicationContext.context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath());
        String[] tempList = file.list();
        boolean haveFile = false;

        for (int i = 0; i < tempList.length; i++) {
            if (tempList[i].equals(filename)) {
                haveFile = true;
                break;
            }
        }

        if (haveFile) {
            boolean result = AppHelper.openFile(applicationContext.context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()
                    + "/" + filename, "2", AppContextHolder.getCurrent());
            PluginResult _result = new PluginResult(PluginResult.Status.OK, result ? "1" : "0");
            _result.setKeepCallback(false);
            callbackContext.sendPluginResult(_result);
            JavascriptEvent _event = new JavascriptEvent();
            _event.setCode("EVENT_VERSION_PDF_RESULT");
            _event.setData("正在打开文件");
            retResult(currentCallback, _event.toString(), true);
        } else {
            // 开启下载
            myCordova.getThreadPool().submit(new Runnable() {
                @Override
                public void run() {
                    int internalCode = 0;
                    try {
                        JSONArray urls = new JSONArray();
                        urls.put(pdfUrl);
                        List<String> filePaths = new ArrayList();
                        for (int i = 0; i < urls.length(); i++) {
                            filePaths.add(urls.getString(i));
                        }

                        if (filePaths.size() == 0) {
                            internalCode = 30101;
                            throw new Exception("no urls.");
                        }
                        String[] strings = new String[filePaths.size()];
                        filePaths.toArray(strings);
                        filePaths.clear();

                        if (downloadTaskManager == null) {
                            downloadTaskManager = new DownloadEnqueuer(iApplicationContextCallback);
                        }
                        DownloadParameter parameters = new DownloadParameter();
                        parameters.setServiceName("UserDefined");
                        parameters.setShowProgress(true);
                        parameters.setTargetDir(applicationContext.context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath());
                        parameters.setUrls(strings);

                        if (downloadTaskManager.enqueue(parameters)) {
                            // 已添加下载任务
                            return;
                        }
                        internalCode = 30102;
                        throw new Exception("add download task failed.");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        int errorCode = internalCode == 0 ? 30103 : internalCode;
                        JavascriptEvent.UserDownloadState state =
                                new JavascriptEvent.UserDownloadState();
                        state.canceled = false;
                        state.canceledNum = 0;
                        state.currentSize = 0;
                        state.errorCode = errorCode;
                        state.errorText = ex.getMessage();
                        state.failedNum = 0;
                        state.hasError = true;
                        state.state = "TASK_END";
                        state.successNum = 0;
                        state.totalSize = 0L;
                        state.url = null;

                        JavascriptEvent _event = new JavascriptEvent();
                        _event.setFrom("UserDefinedDownload");
                        _event.setData(state);
                        _event.setCode("USER_DOWNLOAD_REPAIRDOWNLOAD");
                        retResult(_event.toString(), true);
                    }
                }
            });
        }
    }

    private void SendEmailCheckCode(String from, String Email, JavascriptEvent<Object> _event) {
        String uri = applicationContext.clientConfig.config.profileManager.getModelProfile().getCloudPadServiceUri();
        NetPadCloudAuthService service = new NetPadCloudAuthService(uri);
        EmailCheckParmeter emailCheckParmeter = new EmailCheckParmeter();
        emailCheckParmeter.SessionID = applicationContext.packageLoader.loginResult.Result.SessionID;
        emailCheckParmeter.CultureInfo = applicationContext.clientConfig.config.profileManager.getUserProfile2().getCulture();
        emailCheckParmeter.Email = Email;
        _event.setData(service.sendEmailCheckCode(emailCheckParmeter));
        _event.setCode("COMMON_POST");
        _event.setFrom(from);

        retResult(currentCallback, _event.toString(), true);
    }

    private void SendPhoneCheckCode(String from, String Phone, JavascriptEvent<Object> _event) {
        String uri = applicationContext.clientConfig.config.profileManager.getModelProfile().getCloudPadServiceUri();
        NetPadCloudAuthService service = new NetPadCloudAuthService(uri);

        PhoneCheckCodeParameter pcp = new PhoneCheckCodeParameter();
        pcp.SessionID = applicationContext.packageLoader.loginResult.Result.SessionID;
        pcp.CultureInfo = applicationContext.clientConfig.config.profileManager.getUserProfile2().getCulture();
        pcp.Phone = Phone;
        _event.setData(service.sendPhoneCheckCode(pcp).Result);
        _event.setCode("COMMON_POST");
        _event.setFrom(from);

        retResult(currentCallback, _event.toString(), true);
    }

    private void ValidateContactWay(String from, String params, JavascriptEvent<Object> _event) {
        String uri = applicationContext.clientConfig.config.profileManager.getModelProfile().getCloudPadServiceUri();
        NetPadCloudAuthService service = new NetPadCloudAuthService(uri);
        ValidateContactWayParameter vcwp = new ValidateContactWayParameter();

        vcwp.SessionID = applicationContext.packageLoader.loginResult.Result.SessionID;
        vcwp.CultureInfo = applicationContext.clientConfig.config.profileManager.getUserProfile2().getCulture();
        String Email = "";
        String Phone = "";
        if (!TextUtils.isEmpty("Email")) {
            try {
                JSONObject object = new JSONObject(params);
                if (!object.isNull("Email")) {
                    Email = object.optString("Email");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        vcwp.Email = Email;
        if (!TextUtils.isEmpty("Phone")) {
            try {
                JSONObject object = new JSONObject(params);
                if (!object.isNull("Phone")) {
                    Phone = object.optString("Phone");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        vcwp.Phone = Phone;
        vcwp.ClientID = applicationContext.clientConfig.config.profileManager.getUserProfile2().getDeviceID();

        OperatingResult result = service.validateContactWay(vcwp);
        if (result.ErrorCode == 0) {
            applicationContext.packageLoader.refreshUser();
        }
        _event.setData(result);
        _event.setCode("COMMON_POST");
        _event.setFrom(from);
        retResult(currentCallback, _event.toString(), true);
    }

    private void activateAccount(ActivateParameter parameter) {

        String uri = applicationContext.clientConfig.config.profileManager.getModelProfile().getCloudPadServiceUri();
        NetPadCloudAuthService service = new NetPadCloudAuthService(uri);
        service.enabled = applicationContext.clientConfig.config.serverConfig;
        OperatingResult result = service.activateAccount(parameter);
        int errorCode = 0;
        if (result == null) {
            errorCode = 10001;
        } else if (result.ErrorCode > 0) {
            switch (result.ErrorCode) {
                case 2: {
                    errorCode = 20101;
                    break;
                }
                case 8: {
                    errorCode = 20122;
                    break;
                }
                case 9: {
                    errorCode = 20109;
                    break;
                }
                case 16: {
                    errorCode = 20102;
                    break;
                }
                case 19: {
                    errorCode = 20113;
                    break;
                }
                default:
                    errorCode = result.ErrorCode;
                    break;
            }
        } else {
            String channelInfo = DeviceCompat.getChannelInfo();
            DeviceCompat.saveChannelInfo(channelInfo);
            PreferenceStore.getInstance("Channel").prefs.edit().putInt("A", 1).apply();

            ProfileManager profileManager = applicationContext.clientConfig.config.profileManager;
            profileManager.getUserProfile2().setSerialNo(parameter.SerialNo);
            profileManager.getUserProfile2().setDeviceID(((ActivateServiceResult) result.Result).ClientID);
            if (!TextUtils.isEmpty(parameter.Phone)) {
                profileManager.getUserProfile2().setTel(parameter.Phone);
            }

            DeviceCompat.saveSerialNo(applicationContext.context, parameter.SerialNo);
            DeviceCompat.saveDeviceId(applicationContext.context, ((ActivateServiceResult) result.Result).ClientID);

            profileManager.saveProfile();
            applicationContext.packageLoader.refreshSession();
        }

        if (!applicationContext.clientConfig.config.online) {
            errorCode = 20001; // 网络异常
        }

        JavascriptEvent.ActivateResult data = new JavascriptEvent.ActivateResult();
        data.errorCode = errorCode;
        data.errorText = result == null ? "" : result.Message;

        JavascriptEvent _event = new JavascriptEvent();
        _event.setCode("ACCOUNT_ACTIVATE_RESULT");
        _event.setData(data);
        _event.setFrom("activateAccount");
        retResult(JSON.toJSONString(_event), true);
    }

    private void activateInformation(String params) {
        String mac = DeviceCompat.getWlanMacAddress();

        String isAccount = "";
        String isEmail = "";
        if (!TextUtils.isEmpty("isAccount")) {
            try {
                JSONObject object = new JSONObject(params);
                if (!object.isNull("isAccount")) {
                    isAccount = object.optString("isAccount");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (!TextUtils.isEmpty("isEmail")) {
            try {
                JSONObject object = new JSONObject(params);
                if (!object.isNull("isEmail")) {
                    isEmail = object.optString("isEmail");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        String serialNo = Settings.System.getString(applicationContext.context.getContentResolver(), "draronex_serialno");
        if (TextUtils.isEmpty(serialNo)) {
            long currentTimeMillis = System.currentTimeMillis();
            serialNo = "draronex_" + currentTimeMillis;
        }

        AccountActivateParameter parameter = new AccountActivateParameter(mac, isEmail, serialNo, isAccount);
        String uri = applicationContext.clientConfig.config.profileManager.getModelProfile().getCloudCheckUIUri();
        UICloudService service = new UICloudService(uri);
        StateResult response = service.activateAccount(parameter);
        boolean succeed = response != null && !TextUtils.isEmpty((CharSequence) response.data)
                && doSomethingAfterAccountActivate((String) response.data);
        JavascriptEvent _event = new JavascriptEvent();
        _event.setData(succeed ? 1 : 0);
        Log.i(TAG, "account activate result. " + _event.getData());
        _event.setCode("EVENT_ACTIVATECALL_BACK");
        _event.setFrom("activateInformation");
        retResult(currentCallback, _event.toString(), true);

        if (succeed) {
            ProfileManager profileManager = applicationContext.clientConfig.config.profileManager;
            profileManager.getUserProfile2().setDeviceID((String) response.data);
            profileManager.saveProfile();

            applicationContext.packageLoader.refreshUser();
            ActivityManager manager = (ActivityManager) myApplication.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> pids = manager.getRunningAppProcesses();
            int pid = -1;
            for (ActivityManager.RunningAppProcessInfo process : pids) {
                if (process.processName.equals("com.d.padinitwizard")) {
                    pid = process.pid;
                    android.os.Process.killProcess(process.pid);
                    break;
                }
            }
            android.os.Process.killProcess(pid);
            ((ActivityManager) myApplication.getSystemService(Context.ACTIVITY_SERVICE)).restartPackage("com.d.padinitwizard");
        }

    }

    private void bindSerialNo(CallbackContext callbackContext, JSONArray jsonArray) {
        returnNoResult(callbackContext);
        String serialNo = "";
        try {
            if (jsonArray != null && !jsonArray.isNull(0) && jsonArray.length() > 0) {
                serialNo = jsonArray.getString(0);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        BoschVdiConnector manager = applicationContext.networkChecker;
        if (!manager.isBound()) {
            manager.bind();
        }
        Handler handler = manager.getHandler();
        if (handler != null) {
            Message message = handler.obtainMessage(0);
            message.obj = serialNo;
            handler.sendMessageDelayed(message, 10);
        }

    }

    private void capturePhoto(CallbackContext callbackContext, JSONArray jsonArray) {

        returnNoResult(callbackContext);

        if (cameraManager == null) {
            return;
        }

        // 调用系统的拍照功能
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // 设置系统相机拍摄的照片完整图片的Uri保存路径
        // 判断是否有相机
        if (intent.resolveActivity(cameraManager.activity.getPackageManager()) != null) {
            File photoFile = null;
            // 创建用来保存照片的文件
            File storageDir;
            String fileName = "lxh_" + DateFormats.createFormat("yyyyMMdd_HHmmss").format(new Date()) + "_";
            String Sdir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath() + "/Diagnosis";
            storageDir = new File(Sdir);
            FileUtils.makeDirectories(Sdir);

            try {
                photoFile = File.createTempFile(fileName, ".jpg", storageDir);
            } catch (IOException e) {
                // Error occurred while creating the File
                e.printStackTrace();
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                cameraManager.uri = Uri.fromFile(photoFile);
                Uri photoURI = FileProvider.getUriForFile(cameraManager.activity,
                        cameraManager.activity.getPackageName(), photoFile);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                if (cameraManager.callback != null) {
                    ((ContextCallback) cameraManager.callback).launchActivityForResult(intent, REQUEST_CAMERA);
                } else {
                    cameraManager.activity.startActivityForResult(intent, REQUEST_CAMERA);
                }

            }
        }
    }

    private void changeLanguage(String culture) {
        applicationContext.packageManager.setCulture(culture);
        // 获取语言包
        PackageCache packageCache = applicationContext.packageCache;
        synchronized (packageCache) {
            if (packageCache.isRunning() && !TextUtils.isEmpty(culture) && !culture.equals(packageCache.culture)) {
                synchronized (packageCache.lock) {
                    packageCache.packageTree = null;
                    packageCache.packageIndex = null;
                }
                packageCache.culture = culture;
            }
        }
        applicationContext.packageCache.getPackageTree();
        // 重新在线刷新
        applicationContext.packageLoader.refreshUser();
    }

    private void checkUpdateVersionInfo(CallbackContext callbackContext, JSONArray args) {
        String channel = DeviceCompat.getPackageSuffix(applicationContext.context);
        if (channel.equals("XTOOLANYSCAN") || channel.equals("SMARTBT")) {
            return;
        }

        returnNoResult(callbackContext);

        myCordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                if (!(applicationContext.clientConfig.config.online)) {
                    updateReturn("updateVersionAction", "VERSION_CHECK_RESULT", 20001, "ERR_CLOUD_CONNECTION_LOST");
                    return;
                }
                OperatingResult<LoginServiceResult> loginOr = applicationContext.packageLoader.loginResult;
                if (myApplication.settingsProfile.loginInfo != null
                        && loginOr != null && !applicationContext.packageLoader.loggedIn) {
                    applicationContext.checkVersionManager.requestVersionCheck();
                } else {
                    updateReturn("updateVersionAction", "VERSION_CHECK_RESULT", 20003, "DO NOT NEED UPDATE");
                    AppUpdater updater = applicationContext.checkVersionManager;
                    synchronized (updater) {
                        if (updater.session == null) {
                            updater.session = updater.config.session;
                        }

                        if ((!updater.checking.get()) && updater.session != null) {
                            if (!updater.isRunning()) {
                                updater.startUpdateThread();
                            }

                            updater.checking.set(true);
                            updater.handler.sendEmptyMessage(1);
                        }
                    }
                }
            }
        });

    }

    private void clearActive(CallbackContext callbackContext) {
        ProfileManager profileManager = applicationContext.clientConfig.config.profileManager;
        profileManager.getUserProfile2().setSerialNo("");
        profileManager.getUserProfile2().setDeviceID("");
        profileManager.getUserProfile2().setTel("");
        boolean result = profileManager.saveProfile();

        if (result) {
            DeviceCompat.saveSerialNo(applicationContext.context, "");
            DeviceCompat.saveDeviceId(applicationContext.context, "");
            if (!DeviceCompat.isChannelFlagSet()) {
                DeviceCompat.channelCache = null;
                DeviceCompat.saveChannelInfo(DeviceCompat.getChannelInfo());
            }
        }

        retResult(callbackContext, result + "", false);
    }

    private void closeMediaSystem(CallbackContext callbackContext, JSONArray jsonArray) {

        returnNoResult(callbackContext);

        if (cameraManager != null) {
            cameraManager = null;
        }
        JavascriptEvent _event = new JavascriptEvent();
        _event.setCode("MEDIA_STATE");
        _event.setData(0);
        _event.setFrom("MediaManager");
        retResult(_event.toString(), true);
    }

    private void delEcuDataLocalBackups(CallbackContext callbackContext, JSONArray jsonArray) throws JSONException {
        String path = jsonArray.getJSONObject(0).getString("path");
        boolean result;

        Objects.requireNonNull(applicationContext.ecuDataManager);
        result = FileUtils.deleteFile(path);

        PluginResult _result = new PluginResult(PluginResult.Status.OK, result ? "1" : "0");
        _result.setKeepCallback(false);
        callbackContext.sendPluginResult(_result);
    }
}
