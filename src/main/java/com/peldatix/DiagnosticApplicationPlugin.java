package com.peldatix;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.draronex.appcore.DiagnosticAppManager;
import com.draronex.appcore.DiagnosticPackageUpdaterManager;
import com.draronex.appcore.DiagnosticRunner;
import com.draronex.appcore.bpic.BpicManager;
import com.draronex.appcore.common.GeoPosition;
import com.draronex.appcore.database.DiagnosticReportModel;
import com.draronex.appcore.database.SearchResult;
import com.draronex.appcore.database.TryoutModel;
import com.draronex.appcore.diagnosis.BaseProcessor;
import com.draronex.appcore.diagnosis.DeviceInfoHandler;
import com.draronex.appcore.diagnosis.DiagnosisSession;
import com.draronex.appcore.diagnosis.message.DiagnosticMessage;
import com.draronex.appcore.diagnosis.message.EndMessage;
import com.draronex.appcore.diagnosis.message.ReportMessage;
import com.draronex.appcore.ecudata.EcuDataWorker;
import com.draronex.appcore.localvin.VINDatabase;
import com.draronex.appcore.localvin.VINDatabaseLocator;
import com.draronex.appcore.localvin.VINDatabaseSearcher;
import com.draronex.appcore.localvin.VINUploader;
import com.draronex.appcore.localvin.VersionDirFilter;
import com.draronex.appcore.recyclerview.csv.CSVDataTraceActivity;
import com.draronex.appcore.report.DiagnosticReportDao;
import com.draronex.appcore.report.ReportController;
import app.storage.ReportDao;
import com.draronex.appcore.report.ReportDataUploader;
import com.draronex.appcore.report.ReportDetailRecord;
import com.draronex.appcore.report.ReportRecorder;
import com.draronex.appcore.thirdservice.AreaAllowInfoManager;
import com.draronex.appcore.thirdservice.FaultCodeFinder;
import com.draronex.appcore.thirdservice.ObjectHolder;
import com.draronex.appcore.thirdservice.ScanCodeActivity;
import com.draronex.appcore.vci.VCIInformation;
import com.draronex.appcore.vsearch.VehicleModel;
import com.draronex.dcloud.EmailCloudService;
import com.draronex.dcloud.HttpClientUtil;
import com.draronex.dcloud.NetPadCloudAuthService;
import com.draronex.dcloud.UICloudService;
import com.draronex.dcloud.models.AccountActivateParameter;
import com.draronex.dcloud.models.AccountRegisterResult;
import com.draronex.dcloud.models.ActivateParameter;
import com.draronex.dcloud.models.ActivateServiceResult;
import com.draronex.dcloud.models.ActivateSubscriptionServiceParameter;
import com.draronex.dcloud.models.ActivateSubscriptionServiceResult;
import com.draronex.dcloud.models.AdasActivateParameter;
import com.draronex.dcloud.models.AdasActivateServiceResult;
import com.draronex.dcloud.models.AreaAllowInfoServiceResult;
import com.draronex.dcloud.models.DiagnosisLog;
import com.draronex.dcloud.models.DirModel;
import com.draronex.dcloud.models.EmailCheckParmeter;
import com.draronex.dcloud.models.ExpertLoginTypeParameter;
import com.draronex.dcloud.models.ExpertLoginTypeServiceResult;
import com.draronex.dcloud.models.FeedBackParameter;
import com.draronex.dcloud.models.FeedBackResult;
import com.draronex.dcloud.models.FeedbackBean;
import com.draronex.dcloud.models.ListFileParameter;
import com.draronex.dcloud.models.ListQCFileParameter;
import com.draronex.dcloud.models.LoginServiceResult;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.PhoneCheckCodeParameter;
import com.draronex.dcloud.models.PlanModel;
import com.draronex.dcloud.models.RegisterParameter;
import com.draronex.dcloud.models.ReportVINServiceParameter;
import com.draronex.dcloud.models.SendCheckCodeParameter;
import com.draronex.dcloud.models.SendCheckCodeResult;
import com.draronex.dcloud.models.StateResult;
import com.draronex.dcloud.models.ThirdActivateAccountParameter;
import com.draronex.dcloud.models.ThirdActivateAccountServiceResult;
import com.draronex.dcloud.models.UploadFileParmeter;
import com.draronex.dcloud.models.UserScoreParameter;
import com.draronex.dcloud.models.ValidateContactWayParameter;
import com.draronex.dcloud.oem.fca.FCAAutoAuthSvc;
import com.draronex.dcloud.oem.fca.model.FCALoginResult;
import com.draronex.diagnostic.common.AdvancePermissionManager;
import com.draronex.diagnostic.common.AppHelper;
import com.draronex.diagnostic.common.CommonUtils;
import com.draronex.diagnostic.common.DateFormats;
import com.draronex.diagnostic.common.DeviceCompat;
import com.draronex.diagnostic.common.DeviceIdentity;
import com.draronex.diagnostic.common.FileCache;
import com.draronex.diagnostic.common.NumberUtils;
import com.draronex.diagnostic.common.PermissionManager;
import com.draronex.diagnostic.common.SwitchablePreferenceStore;
import com.draronex.diagnostic.common.PreferenceStore;
import com.draronex.diagnostic.common.ThreadUtils;
import com.draronex.diagnostic.fs.manager.iNode;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadNotification;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadParameter;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageMenuNode;
import com.draronex.settings.AdasProfile;
import com.draronex.settings.ApplicationProfile;
import com.draronex.settings.ClientConfigStorage;
import com.draronex.settings.LoginState;
import com.draronex.settings.ModelProfile;
import com.draronex.settings.ProfileManager;
import com.draronex.settings.ProfileStore;
import com.draronex.settings.ServerUrlConfig;
import com.draronex.settings.UIPackage;
import com.draronex.settings.UserProfile;
import com.orhanobut.logger.Logger;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import adas.AdasManager;
import app.archive.BlobCodec;
import app.archive.FileUtils;
import app.bluetooth.BlueClient;
import app.bluetooth.ScanListener;
import app.bluetooth2.BluetoothConnection;
import app.cloud.sync.AppUpdater;
import app.cloud.sync.MaintainDocUrlLoader;
import app.cloud.sync.SessionManager;
import app.datastream3.DataStreamStateHelper;
import app.datastream5.DataStreamPlayer;
import app.diag.LocalPackageCache;
import app.diagnostic.callbacks.FileEntry;
import app.diagnostic.packages.DiagnosticPackageParser;
import app.dialog.UrlDownloadDialog;
import app.embedded.UiPackageInstaller;
import app.files.FileHelper;
import firmwareupdate.FirmwareUpgrader;
import app.media.CameraHelper;
import app.media.UriPathUtils;
import app.network.FixedHosts;
import app.network.HttpDownloader;
import app.connection.ConnectionInfo;
import app.network.NetworkListener;
import update.ZipFileFilter;
import app.network.RequestBuilder;
import app.network.SpeedUpdateTask;
import app.network.TrafficMonitor;
import app.profile.ProfileFactory;
import app.storage.BizDataDao;
import app.storage.CachedDbAccess;
import com.draronex.appcore.common.VoltageModel;
import app.storage.MainDatabaseHelper;
import app.storage.ResourcePaths;
import app.util.AppLogger;
import app.util.DeviceChecks;
import app.vci.Channel;
import app.vehicledb.SqliteConnection;
import app.velrinex.CsvFileFilter;
import appcontext.AppContextHolder;
import bluetooth.BluetoothDeviceManager;
import bluetooth.BluetoothScanner;
import bluetooth.DeviceNamePrefixFilter;
import app.bluetooth2.VciDetector;
import diagnosis.paths.AppLogPaths;
import diagnosis.paths.DiagnosisPaths;
import diagnosis.paths.DirectoryFilter;
import diagnosis.paths.LocationPaths;
import diagnosis.paths.PdfPaths;
import diagnosis.paths.ProfilePaths;
import diagnosis.paths.RecordPaths;
import diagnosis.paths.ReportPaths;
import diagnosis.paths.UiPaths;
import download.DownloadEnqueuer;
import media.MediaCallback;
import media.UriPathResolver;
import pinyin.CryptoUtils;
import renmevo.RenmeVo;
import update.NullChecks;
import vdi.BoschVdiConnector;
import wifi.ConnectionWaiter;
import wifi.WifiMonitor;
import wifi.WifiScanManager;

import io.netty.util.internal.StringUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Format;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Timer;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PermissionHelper;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements two listener interfaces. advancePermissionManager calls
 * onRequestPermissionsResultCompleted when a permission request ends. login registers the plugin
 * for network changes, so onNetworkAvailable can resend the server time.
 */
public class DiagnosticApplicationPlugin extends CordovaPlugin implements PermissionManager.DiagnosticEventListener, NetworkListener {
    public static final String TAG = "PluginCore";
    /**
     * Request codes for activities started for a result; onActivityResult switches on them.
     * REQUEST_BLUETOOTH and OPEN_GALLERY_PIC_CODE are matched there by their literal values 1002
     * and 2987.
     */
    public static final int REQUEST_CAMERA = 1987;
    public static final int REQUEST_ALBUM = 1988;
    public static final int REQUEST_BARCODE_SCAN = 1989;
    public static final int REQUEST_INSTALL_PACKAGES = 1990;
    public static final int REQUEST_EXTERNAL_CODE = 1991;
    public static final int REQUEST_BLUETOOTH = 1002;
    private static final int OPEN_GALLERY_PIC_CODE = 2987;
    /**
     * The Cordova interface passed to initialize; handlers use it for the thread pool, the
     * activity and startActivityForResult.
     */
    public CordovaInterface myCordova;
    /**
     * 诊断总控
     * Static and shared by every instance, and dereferenced without a null check. It must be
     * assigned before any request handler runs, including the static ones.
     * This field is static, so every plugin instance shares one DiagnosticAppManager.
     */
    public static DiagnosticAppManager applicationContext;

    /**
     * Turns manager callbacks into page events. initialize creates one bridge per plugin instance
     * and adds it as a listener on applicationContext and on the package cache; onDestroy removes
     * it. The download enqueuer, the Wi-Fi and Bluetooth scanners and the media resolver also get
     * it as their callback.
     */
    private JavascriptEventBridge iApplicationContextCallback;
    /**
     * The host Application cast to DiagnosticApplication. Its settingsProfile supplies the login
     * result, the network state and the profile store that many handlers read.
     */
    private DiagnosticApplication myApplication;
    /**
     * Created by doOpenMediaSystem and dropped by closeMediaSystem; capturePhoto and openAlbum do
     * nothing while it is null. capturePhoto stores the target file's Uri in it, and
     * onActivityResult reads that Uri back for REQUEST_CAMERA.
     */
    private UriPathResolver cameraManager;
    /**
     * Cordova WebView的js回调
     * Set by initJavascriptContext and kept open so later events can be pushed on the same
     * callback.
     */
    private CallbackContext eventCallbackContext;
    /**
     * True when the configuration asks to show the privacy policy first. execute then skips its
     * write-permission check, and permissions are only requested once agreesPrivacy runs.
     */
    private boolean isShowPrivacyPolicy;
    /**
     * 全局下载器
     */
    private DownloadEnqueuer downloadTaskManager;
    /**
     * Holds the permissions to request and their grant results. onRequestPermissionResult fills
     * permissionStates, and execute reads isGranted from it.
     */
    private AdvancePermissionManager advancePermissionManager;
    /**
     * 权限请求进行中的标志
     */
    private AtomicBoolean isPermissionRequesting;

    /**
     * Print handler bound to the web view; initialize stores it in mainThreadHandler.printer so
     * the main-thread handler can reach it.
     */
    private FilePathHandler printAdapter;
    /**
     * The current playback of a recorded data stream; startDataStreamPlay replaces it. The pause,
     * resume and stop actions and the frame-step actions in commonPost act on it only while it is
     * non-null.
     */
    private DataStreamPlayer dataStreamPlayer;
    // reflect methods map
    private final Map<String, java.lang.reflect.Method> executeMap = new HashMap<>();
    /**
     * Created by the first handleStartScanBluetoothDevices call, with the bridge as its result
     * listener. doBindBluetoothDevice locks on it, and handleStopScanBluetoothDevices stops it.
     */
    private BluetoothScanner bluetoothScanner;
    /**
     * The latest WifiMonitor. connectWifi and doOpenWifiSystem each replace it, and
     * setWifiStateTask ignores requests until one exists.
     */
    private WifiMonitor wifiManager;

    /**
     * Started by doOpenWifiSystem and stopped by closeWifiSystemTask. The field stays set after
     * stopping, so the next open can stop it again first.
     */
    private WifiScanManager scanner;
    /**
     * MainActivity's main-thread handler. Handlers post numbered messages to it: 0 with a print
     * Bundle, 2 after login, 3 from openGuide and quitApp, 7 from enterMainApplication and 8 for
     * the battery monitor.
     */
    private PrintMessageHandler mainThreadHandler;
    /**
     * Created by the first uploadVinTask call that has a session, then reused. Its uploading flag
     * allows one upload at a time.
     */
    private VINUploader vinUploader;

    /**
     * Set when openSystemSettings receives "WIFI-15". From then on every onNetworkAvailable call
     * resends the server time.
     */
    private boolean isUndataServerTime;
    /**
     * Where commonPost actions send their answers. commonPost sets it to the event channel, or to
     * the caller's callback for the four types it lists. Handlers that answer through it drop the
     * answer while it is null.
     */
    private CallbackContext currentCallback = null;

    /**
     * Opens a repair PDF if it is already in the app's external Downloads directory; otherwise it
     * queues a download into that directory. args[0] is the URL without its extension: an argument
     * ending in "/manual" becomes ".../manual.pdf", with the file name "manual.pdf". Only the open
     * branch answers the caller; the download branch reports its errors as a
     * USER_DOWNLOAD_REPAIRDOWNLOAD event.
     */
    private void RepairDownload(CallbackContext callbackContext, JSONArray args) {
        String pdfPath = "";
        try {
            // JSONArray.isNull is true for an index past the end, so an empty array also leaves
            // the default.
            if (args != null && !args.isNull(0) && args.length() > 0) {
                pdfPath = args.getString(0);
            }

        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        // Everything after the last slash is the file name searched for below.
        String pdfUrl = new StringBuilder().append(pdfPath).append(".pdf").toString();
        int index = pdfUrl.lastIndexOf("/");
        String filename = pdfUrl.substring(index + 1);
        // 维修报告View的函数 可以在这个路径下查找是否有这个文件
        File file =
                new File(applicationContext.context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath());
        // getExternalFilesDir(DIRECTORY_DOWNLOADS) is also the download branch's target directory,
        // so a finished download is found here on the next call.
        String[] tempList = file.list();
        boolean haveFile = false;

        // The name must match exactly, including case.
        for (int i = 0; i < tempList.length; i++) {
            if (tempList[i].equals(filename)) {
                haveFile = true;
                break;
            }
        }

        if (haveFile) {
            // Besides the "1"/"0" answer, an EVENT_VERSION_PDF_RESULT event goes to
            // currentCallback, which drops it while that field is unset.
            boolean result = AppHelper.openFile(applicationContext.context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()
                    + "/" + filename, "2", AppContextHolder.getContext());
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

                        // Created lazily and shared with handleDownload and doStartUrlDownload, so
                        // all user downloads go through one enqueuer that reports to the bridge.
                        if (downloadTaskManager == null) {
                            downloadTaskManager = new DownloadEnqueuer(iApplicationContextCallback);
                        }
                        DownloadParameter parameters = new DownloadParameter();
                        parameters.setServiceName("UserDefined");
                        parameters.setShowProgress(true);
                        parameters.setTargetDir(applicationContext.context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath());
                        parameters.setUrls(strings);

                        // True means the task was accepted; the enqueuer reports progress and
                        // completion, not this method.
                        if (downloadTaskManager.enqueue(parameters)) {
                            // 已添加下载任务
                            return;
                        }
                        internalCode = 30102;
                        throw new Exception("add download task failed.");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        // 30101 means no URLs, 30102 a refused enqueue, and 30103 any other
                        // exception, such as a failure while building the parameters.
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
                        // A TASK_END state with hasError set and zero counts tells the page the
                        // task ended without downloading anything.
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

    /**
     * Sends an email check code through the pad cloud service and pushes the service result as a
     * COMMON_POST event tagged with the action name. It needs a completed login, because the
     * session id is read from loginResult.Result without a null check.
     */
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

        // Here currentCallback is the event channel, because commonPost switches it to the
        // caller's callback only for four other types.
        retResult(currentCallback, _event.toString(), true);
    }

    /**
     * Works like SendEmailCheckCode but for a phone number. The event data is the Result field of
     * the response, not the whole response.
     */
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

    /**
     * Validates an email address and phone number with the pad cloud service. They come as JSON
     * with Email and Phone keys; a missing key leaves that value "".
     */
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
                // params is parsed once per key. A parse failure is logged and leaves the value
                // empty.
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
        // The client id sent is the device id that activation stored in the user profile.
        vcwp.ClientID = applicationContext.clientConfig.config.profileManager.getUserProfile2().getDeviceID();

        OperatingResult result = service.validateContactWay(vcwp);
        // On success the user info is refreshed, so the validated contact reaches the session
        // data.
        if (result.ErrorCode == 0) {
            applicationContext.packageLoader.refreshUser();
        }
        _event.setData(result);
        _event.setCode("COMMON_POST");
        _event.setFrom(from);
        retResult(currentCallback, _event.toString(), true);
    }

    /**
     * Activates the device with the pad cloud service and reports an ACCOUNT_ACTIVATE_RESULT
     * event. A null response gives 10001. Positive cloud codes are mapped: 2 to 20101, 8 to 20122,
     * 9 to 20109, 16 to 20102 and 19 to 20113; any other positive code passes through unchanged.
     * Zero or a negative code counts as success.
     */
    private void activateAccount(ActivateParameter parameter) {

        String uri = applicationContext.clientConfig.config.profileManager.getModelProfile().getCloudPadServiceUri();
        NetPadCloudAuthService service = new NetPadCloudAuthService(uri);
        // The service sends only while the cloud connection is up.
        service.enabled = applicationContext.clientConfig.config.connected;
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
            // Success path: the channel info is saved and flagged in the "Channel" preferences
            // before the serial number and the returned client id are stored.
            ConnectionInfo channelInfo = DeviceCompat.getChannelInfo();
            DeviceCompat.saveChannelInfo(channelInfo);
            PreferenceStore.getInstance("Channel").prefs.edit().putInt("A", 1).apply();

            ProfileManager profileManager = applicationContext.clientConfig.config.profileManager;
            // The serial and the device id are written both to the user profile and through
            // DeviceCompat. The profile is saved before the session is refreshed with them.
            profileManager.getUserProfile2().setSerialNo(parameter.SerialNo);
            // On success, Result is cast to ActivateServiceResult to read its ClientID.
            profileManager.getUserProfile2().setDeviceID(((ActivateServiceResult) result.Result).ClientID);
            if (!TextUtils.isEmpty(parameter.Phone)) {
                profileManager.getUserProfile2().setTel(parameter.Phone);
            }

            DeviceCompat.saveSerialNo(applicationContext.context, parameter.SerialNo);
            DeviceCompat.saveDeviceId(applicationContext.context, ((ActivateServiceResult) result.Result).ClientID);

            profileManager.saveProfile();
            applicationContext.packageLoader.refreshSession();
        }

        // This check runs after the result handling, so while offline the event reports 20001 even
        // when activation succeeded.
        if (!applicationContext.clientConfig.config.online) {
            errorCode = 20001; // 网络异常
        }

        JavascriptEvent.ActivateResult data = new JavascriptEvent.ActivateResult();
        data.errorCode = errorCode;
        // The cloud message is passed through; a null response gives an empty text.
        data.errorText = result == null ? "" : result.Message;

        JavascriptEvent _event = new JavascriptEvent();
        _event.setCode("ACCOUNT_ACTIVATE_RESULT");
        _event.setData(data);
        _event.setFrom("activateAccount");
        retResult(JSON.toJSONString(_event), true);
    }

    /**
     * Activates through the UI cloud service, sending the WLAN MAC, the isAccount and isEmail
     * values from params and a serial number. On success the returned device id is written to
     * system settings and to the profile, the user is refreshed and the process named
     * com.d.padinitwizard is killed. EVENT_ACTIVATECALL_BACK carries 1 or 0.
     */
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

        // The serial is read from the system setting draronex_serialno. When that is empty,
        // "draronex_" followed by the current time in milliseconds is used.
        String serialNo = Settings.System.getString(applicationContext.context.getContentResolver(), "draronex_serialno");
        if (TextUtils.isEmpty(serialNo)) {
            long currentTimeMillis = System.currentTimeMillis();
            serialNo = "draronex_" + currentTimeMillis;
        }

        AccountActivateParameter parameter = new AccountActivateParameter(mac, isEmail, serialNo, isAccount);
        String uri = applicationContext.clientConfig.config.profileManager.getModelProfile().getCloudCheckUIUri();
        UICloudService service = new UICloudService(uri);
        StateResult response = service.activateAccount(parameter);
        // Success needs a non-empty data string that doSomethingAfterAccountActivate manages to
        // write to system settings.
        boolean succeed = response != null && !TextUtils.isEmpty((CharSequence) response.data)
                && doSomethingAfterAccountActivate((String) response.data);
        JavascriptEvent _event = new JavascriptEvent();
        _event.setData(succeed ? 1 : 0);
        Log.i(TAG, "account activate result. " + _event.getData());
        _event.setCode("EVENT_ACTIVATECALL_BACK");
        _event.setFrom("activateInformation");
        // The event goes out before the profile is saved and the user is refreshed.
        retResult(currentCallback, _event.toString(), true);

        if (succeed) {
            ProfileManager profileManager = applicationContext.clientConfig.config.profileManager;
            profileManager.getUserProfile2().setDeviceID((String) response.data);
            profileManager.saveProfile();

            applicationContext.packageLoader.refreshUser();
            // Walks the running processes, kills the first one named com.d.padinitwizard, then
            // asks ActivityManager to restart that package.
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

    /**
     * Sends the serial number in args[0] to the networkChecker worker. The call is answered with
     * NO_RESULT first. The worker thread is started when needed and receives message 0, with the
     * serial as obj, after 10 ms. If the worker has no handler yet, nothing is sent.
     */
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
        if (!manager.isStarted()) {
            manager.start();
        }
        Handler handler = manager.getHandlerOrNull();
        if (handler != null) {
            Message message = handler.obtainMessage(0);
            message.obj = serialNo;
            handler.sendMessageDelayed(message, 10);
        }

    }

    /**
     * Starts the system camera to take a photo into a new temp file under public
     * Pictures/Diagnosis. It needs openMediaSystem to have run first. Without a media resolver or
     * a camera app nothing happens, and the page gets only NO_RESULT.
     */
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
            // createTempFile appends random digits and ".jpg" to this "lxh_yyyyMMdd_HHmmss_"
            // prefix, so two photos taken in the same second still get distinct names.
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
                // The file Uri is kept for onActivityResult, which scans it into the media store
                // and reports it. The camera itself gets a content Uri.
                cameraManager.uri = Uri.fromFile(photoFile);
                // FileProvider.getUriForFile uses the package name as the authority and throws
                // unless a provider with that authority covers the directory.
                Uri photoURI = FileProvider.getUriForFile(cameraManager.activity,
                        cameraManager.activity.getPackageName(), photoFile);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                // With a media callback set, the intent is launched through the bridge; otherwise
                // the activity starts it directly.
                if (cameraManager.callback != null) {
                    ((JavascriptEventBridge) cameraManager.callback).launchActivityForResult(intent, REQUEST_CAMERA);
                } else {
                    cameraManager.activity.startActivityForResult(intent, REQUEST_CAMERA);
                }

            }
        }
    }

    /**
     * Switches the package language. The culture is set on the package manager. If the package
     * cache is running with another culture, its cached tree and summary are dropped and the new
     * culture is stored. getPackageTree then rebuilds the tree, and the user is refreshed online.
     */
    private void changeLanguage(String culture) {
        applicationContext.packageManager.setCulture(culture);
        // 获取语言包
        LocalPackageCache packageCache = applicationContext.packageCache;
        // treeLock is taken inside the packageCache lock, so the root node and the summary are
        // cleared together, before the culture changes.
        synchronized (packageCache) {
            if (packageCache.isRunning() && !TextUtils.isEmpty(culture) && !culture.equals(packageCache.culture)) {
                synchronized (packageCache.treeLock) {
                    packageCache.rootNode = null;
                    packageCache.cachedSummary = null;
                }
                packageCache.culture = culture;
            }
        }
        applicationContext.packageCache.getPackageTree();
        // 重新在线刷新
        applicationContext.packageLoader.refreshUser();
    }

    /**
     * Checks for a new app version. For the XTOOLANYSCAN and SMARTBT package suffixes it returns
     * without answering, which matches DisableCheckAPPNewVersion in isSupportedFunctionOrNot.
     * Otherwise it answers NO_RESULT and decides on the pool.
     */
    private void checkUpdateVersionInfo(CallbackContext callbackContext, JSONArray args) {
        String channel = DeviceCompat.getPackageSuffix(applicationContext.context);
        if (channel.equals("XTOOLANYSCAN") || channel.equals("SMARTBT")) {
            return;
        }

        returnNoResult(callbackContext);

        myCordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                // Offline, it reports VERSION_CHECK_RESULT with 20001 and
                // ERR_CLOUD_CONNECTION_LOST.
                if (!(applicationContext.clientConfig.config.online)) {
                    updateReturn("updateVersionAction", "VERSION_CHECK_RESULT", 20001, "ERR_CLOUD_CONNECTION_LOST");
                    return;
                }
                OperatingResult<LoginServiceResult> loginOr = applicationContext.packageLoader.loginResult;
                // A direct check needs both the settings login result and the loader's login
                // result, with the loader not busy.
                if (myApplication.settingsProfile.loginResult != null
                        && loginOr != null && !applicationContext.packageLoader.busy.get()) {
                    applicationContext.checkVersionManager.requestVersionCheck();
                } else {
                    // Otherwise the page gets 20003 at once and the updater is started anyway. The
                    // loginState result becomes its session if it has none, its thread is started
                    // and message 1 is sent, unless a check is already running.
                    updateReturn("updateVersionAction", "VERSION_CHECK_RESULT", 20003, "DO NOT NEED UPDATE");
                    AppUpdater updater = applicationContext.checkVersionManager;
                    synchronized (updater) {
                        if (updater.session == null) {
                            updater.session = updater.loginState.loginResult;
                        }

                        // The checking flag is set under the updater lock before the message goes
                        // out, so concurrent calls start only one check.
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

    /**
     * Clears the activation: serial, device id and phone in the profile. Only after the profile
     * saves are the DeviceCompat copies cleared. Unless the channel flag is set, the cached
     * channel info is also recomputed and saved. The answer is "true" or "false", sent on the
     * callback commonPost passed in.
     */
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

    /**
     * Drops the media resolver, so later capturePhoto and openAlbum calls do nothing, and reports
     * MEDIA_STATE 0; doOpenMediaSystem reports 1.
     */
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

    /**
     * Deletes the backup at args[0].path and answers "1" or "0". The requireNonNull only checks
     * that the ECU data manager exists. A missing path throws JSONException; execute's catch logs
     * it and the call stays unanswered.
     */
    private void delEcuDataLocalBackups(CallbackContext callbackContext, JSONArray jsonArray) throws JSONException {
        String path = jsonArray.getJSONObject(0).getString("path");
        boolean result;

        Objects.requireNonNull(applicationContext.ecuDataManager);
        result = FileUtils.deleteFile(path);

        PluginResult _result = new PluginResult(PluginResult.Status.OK, result ? "1" : "0");
        _result.setKeepCallback(false);
        callbackContext.sendPluginResult(_result);
    }

    /**
     * Writes the activation data to system settings: first the device id, repeated until it reads
     * back non-empty, then the activation time, the activated flag 1 and the last sync time.
     * Returns false only when applicationContext is not set yet.
     */
    private boolean doSomethingAfterAccountActivate(String deviceId) {
    	DiagnosticAppManager appContext = applicationContext;
    	if (appContext == null) {
    		return false;
    	}
    	ContentResolver resolver = appContext.context.getContentResolver();
    	// write the device id until it can be read back
    	do {
    		Settings.System.putString(resolver, "draronex_deviceid", deviceId);
    	} while (TextUtils.isEmpty(Settings.System.getString(resolver, "draronex_deviceid")));
    	Settings.System.putLong(resolver, "draronex_activetime", new Date().getTime());
    	Settings.System.putInt(resolver, "draronex_isactivated", 1);
    	Settings.System.putLong(resolver, "draronex_lastsynctime", new Date().getTime());
    	return true;
    }

    /**
     * Looks up vehicle models for a VIN and answers with VinVehicleInfo JSON. The VIN database
     * gives a comma-separated list of pieces; each piece maps to a codeNo in table vinsearch, and
     * each codeNo to a row in table vehicles. If nothing matches and the database has a version,
     * the VIN is queued for upload as unknown.
     */
    private void findVehicleByVin(CallbackContext context, JSONArray args)
    {
        String vin = "";
        try {
            if(args != null && !args.isNull(0) && args.length() > 0) {
                vin = args.getString(0);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
		
		UserProfile profile = applicationContext.clientConfig.settings.profileStore.getUserProfile();
		
		VINDatabase vinDatabase = applicationContext.localVinManager.getDatabase();
		VINDatabaseSearcher vinSearcher = vinDatabase.getSeacher();
		
		// Find the VIN prefix directory, take the longest VIN segment matching an entry below it
		// and read the nearest piece.xda at or above that entry
		String pieceText;
		search: {
			if (TextUtils.isEmpty(vin)) {
				pieceText = null;
				break search;
			}
			// The first three VIN characters name the top directory. A VIN shorter than three
			// characters throws here, and the call stays unanswered.
			String currentDir = vinSearcher.rootDir.getPath() + "/" + vin.substring(0, 3);
			if (vinSearcher.exists(currentDir)) {
				String bestMatch = "";
				// A pass that finds a longer match scans the same directory again. The loop ends
				// on the first pass that finds nothing longer, so bestMatch ends as the longest
				// existing candidate over all offsets.
				walk: while (true) {
					String dirPath = currentDir.endsWith("/") ? currentDir : currentDir + "/";
					File dir = new File(dirPath);
					File[] files;
					String[] filePaths;
					if (dir.exists() && (files = dir.listFiles(new VersionDirFilter())) != null
							&& files.length != 0) {
						filePaths = new String[files.length];
						for (int i = 0; i < files.length; i++) {
							filePaths[i] = files[i].getAbsolutePath();
						}
					} else {
						filePaths = null;
					}
					
					// entry names are "<offset>_<segment>": collect the segment lengths per VIN offset
					int prefixLength = dirPath.length();
					// Entry paths are absolute, so cutting off dirPath's length leaves just the
					// entry name only when rootDir is absolute as well.
					HashMap<Integer, List<Integer>> lengthsByOffset = null;
					if (filePaths != null && filePaths.length != 0) {
						lengthsByOffset = new HashMap<>();
						for (int i = 0; i < filePaths.length; i++) {
							// Entry names are split on "_": "3_1234" gives offset 3 and a segment
							// length of 4. An offset that is not an integer throws
							// NumberFormatException.
							String[] parts = filePaths[i].substring(prefixLength).split("_");
							int offset = Integer.parseInt(parts[0]);
							int length = parts[1].length();
							if (lengthsByOffset.containsKey(offset)) {
								if (!lengthsByOffset.get(offset).contains(length)) {
									lengthsByOffset.get(offset).add(length);
								}
							} else {
								List<Integer> lengths = new ArrayList<>();
								lengths.add(length);
								lengthsByOffset.put(offset, lengths);
							}
						}
					}
					
					boolean found = false;
					if (lengthsByOffset != null && lengthsByOffset.keySet().size() > 0) {
						// HashMap order decides which offset is tried first in a pass. The pass
						// stops after the first offset that yields a longer match.
						for (int offset : lengthsByOffset.keySet()) {
							for (int length : lengthsByOffset.get(offset)) {
								// For the entry "3_1234" and the VIN "ABC1234XYZ0000001",
								// vin.substring(3, 7) is "1234", so the candidate is
								// ".../ABC/3_1234". An offset plus length beyond the VIN's length
								// throws StringIndexOutOfBoundsException.
								String candidate = currentDir + "/" + offset + "_" + vin.substring(offset, length + offset);
								if (vinSearcher.exists(candidate) && candidate.length() > bestMatch.length()) {
									bestMatch = candidate;
									found = true;
								}
							}
							if (found) {
								break;
							}
						}
					}
					if (lengthsByOffset != null) {
						lengthsByOffset.clear();
					}
					
					// When a pass finds nothing longer, the search settles on bestMatch, or on the
					// prefix directory itself when nothing matched.
					if (!found) {
						if (!TextUtils.isEmpty(bestMatch)) {
							currentDir = bestMatch;
						}
						String piecePath = currentDir + "/piece.xda";
						File pieceFile;
						// If piece.xda is missing, the directory is cut one segment at a time
						// until a parent holds piece.xda. Cutting down to the root without finding
						// one ends the search with an empty pieceText.
						if (!vinSearcher.exists(piecePath)) {
							String parentPiecePath;
							do {
								int lastSlash = currentDir.lastIndexOf('/');
								if (lastSlash <= 0) {
									break walk;
								}
								currentDir = currentDir.substring(0, lastSlash);
								parentPiecePath = currentDir + "/piece.xda";
							} while (!vinSearcher.exists(parentPiecePath));
							pieceFile = new File(parentPiecePath);
						} else {
							pieceFile = new File(piecePath);
						}
						pieceText = FileUtils.readFileToString(pieceFile, "UTF-8");
						break search;
					}
				}
			}
			// Reached when the prefix directory is missing or the walk ran out of parents. This ""
			// and the null for an empty VIN both skip the database lookup below.
			pieceText = "";
		}
		
		JavascriptEvent.VinVehicleInfo vinVehicleInfo = new JavascriptEvent.VinVehicleInfo();
		vinVehicleInfo.vin = vin;
		vinVehicleInfo.items = null;
		
		if (!TextUtils.isEmpty(pieceText)) {
			String[] searchTexts = pieceText.split(",");
			// The vehicle database connection is opened on demand and closed again after both
			// queries.
			SqliteConnection connection = (SqliteConnection) applicationContext.storageManager.connection;
			if (!connection.isOpen()) {
				connection.open();
			}
			
			ArrayList<String> packageCodes = null;
			if (searchTexts != null && searchTexts.length != 0) {
				packageCodes = new ArrayList<>();
				for (int i = 0; i < searchTexts.length; i++) {
					String searchText = searchTexts[i];
					String codeNo = null;
					if (!TextUtils.isEmpty(searchText)) {
						// Each non-empty piece is looked up with a bound parameter. Only the first
						// row counts, and NUL characters are removed from its code.
						Cursor cursor = connection.database.rawQuery(
								"select codeNo from vinsearch where searchText=?;", new String[] { searchText });
						if (cursor.moveToFirst()) {
							codeNo = cursor.getString(cursor.getColumnIndex("codeNo"));
							if (!TextUtils.isEmpty(codeNo) && codeNo.contains("\0")) {
								codeNo = codeNo.replace("\0", "");
							}
						}
						cursor.close();
					}
					if (!TextUtils.isEmpty(codeNo)) {
						packageCodes.add(codeNo);
					}
				}
			}
			
			ArrayList<VehicleModel> vehicles = null;
			if (packageCodes != null && packageCodes.size() != 0) {
				vehicles = new ArrayList<>();
				for (int i = 0; i < packageCodes.size(); i++) {
					// A code with no row in vehicles is skipped, so there can be fewer items than
					// pieces.
					Cursor cursor = connection.database.rawQuery(
							"select * from vehicles where codeNo = ?", new String[] { packageCodes.get(i) });
					if (cursor.moveToFirst()) {
						VehicleModel vehicle = new VehicleModel();
						vehicle.codeNo = cursor.getString(cursor.getColumnIndex("codeNo"));
						vehicle.categoryName = cursor.getString(cursor.getColumnIndex("categoryName"));
						vehicle.cn = cursor.getString(cursor.getColumnIndex("cn"));
						vehicle.tw = cursor.getString(cursor.getColumnIndex("tw"));
						vehicle.en = cursor.getString(cursor.getColumnIndex("en"));
						vehicles.add(vehicle);
					}
					cursor.close();
				}
			}
			connection.close();
			
			if (vehicles != null && vehicles.size() > 0) {
				vinVehicleInfo.items = new ArrayList<JavascriptEvent.VinVehicleInfo.VinVehicleInfoItem>();
				FileCache fc = FileCache.get(AppContextHolder.getContext());
				// RemotePackageCodeCache holds comma-terminated codes. A code counts as remote
				// when "code," occurs in it, for example "DG_A," in "DG_X,DG_A,".
				String packages = fc.getString("RemotePackageCodeCache");
				for (VehicleModel vehicle : vehicles) {
					JavascriptEvent.VinVehicleInfo.VinVehicleInfoItem item = new JavascriptEvent.VinVehicleInfo.VinVehicleInfoItem();
					item.packageCode = vehicle.codeNo;
					// With isSupportedDraronexApp, every "PS_" in the code becomes "DG_" in the
					// reported and remote-checked code. The local package lookup still uses the
					// original codeNo.
					if (DeviceChecks.isSupportedDraronexApp() && item.packageCode.startsWith("PS_")) {
						item.packageCode = item.packageCode.replaceAll("PS_", "DG_");
					}
					
					boolean remote = !TextUtils.isEmpty(packages) && packages.indexOf(item.packageCode + ",") != -1;
					// isNegation is 0 when the package is remote or installed locally for the
					// user's culture, and 1 otherwise.
					item.isNegation = remote ? 0 : 1;
					if (!remote && ProfileFactory.getPackageCache(profile.getCulture(), myCordova.getActivity())
							.findPackage(profile.getCulture(), vehicle.codeNo) != null) {
						item.isNegation = 0;
					}
					item.category = vehicle.categoryName;
					item.vehicleName = vehicle.getVehicleName(profile.getCulture());
					vinVehicleInfo.items.add(item);
				}
			}
		}
		
		// The answer goes on the caller's callback, which is not kept.
		PluginResult pr = new PluginResult(PluginResult.Status.OK, vinVehicleInfo.toString());
		context.sendPluginResult(pr);
		
		if ((vinVehicleInfo.items == null || vinVehicleInfo.items.size() == 0)
				&& !TextUtils.isEmpty(vin) && !TextUtils.isEmpty(vinDatabase.getVersion())) {
			ReportDataUploader reportUploader = applicationContext.reportUploader;
			reportUploader.uploadReport(ReportDataUploader.REQUEST_UNKNOWN_VIN, vin, 1000);
		}
    }
    
    /**
     * Starts or stops network speed sampling, driven by the isStartMonitoring and isAutoTransfUnit
     * booleans in args[0]. A start creates the timer only once; it samples first after 100 ms and
     * then every intervalMillis. A stop clears active, cancels the timer and drops the listener.
     * Missing keys count as false, so an empty object stops monitoring; an empty array does
     * nothing.
     */
    private void flowMonitoring(CallbackContext context, JSONArray args) {
		returnNoResult(context);
		
		if (args.length() > 0) {
            JSONObject jObject;
            try {
                jObject = args.getJSONObject(0);
                TrafficMonitor monitor = applicationContext.notificationHelper;
                monitor.active = !jObject.isNull("isAutoTransfUnit") && jObject.getBoolean("isAutoTransfUnit");
                // The interval is set to 2000 ms on every call. A timer that is already running
                // keeps the period it started with.
                monitor.intervalMillis = 2000;

                // The listener is set on every call, even on a stop, which then clears it again.
                monitor.listener = new ConnectCallback(this);
                boolean startMonitoring = !jObject.isNull("isStartMonitoring") && jObject.getBoolean("isStartMonitoring");
                if (startMonitoring)
                {
                    if (monitor.sampleTimer == null)
                    {
                        monitor.sampleTimer = new Timer();
                        monitor.sampleTimer.schedule(new SpeedUpdateTask(monitor), 100, monitor.intervalMillis);
                    }
                }
                else
                {
                    monitor.active = false;

                    if (monitor.sampleTimer != null)
                    {
                        monitor.sampleTimer.cancel();
                        monitor.sampleTimer = null;
                    }
                    if (monitor.listener != null)
                        monitor.listener = null;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
	}
    
    /**
     * Reached through commonPost "downloadingVolume". A positive integer sets the UDS manager's
     * lockForceFlag; zero, a negative value or a non-numeric one clears it.
     */
    private void futureSystemDormancy(String status) {
    	int sta = 0;
    	if (!TextUtils.isEmpty(status)) {
    		try {
    			sta = Integer.parseInt(status);
    		} catch(Exception e) {
    			e.printStackTrace();
    		}
    	}
    	boolean enable = sta > 0;
    	AtomicBoolean lockForceFlag = applicationContext.udsManager.lockForceFlag;
    	if (lockForceFlag != null) {
    		lockForceFlag.set(enable);
    	}
	}
    
	/**
	 * Loads the latest installed UI's index.html into MainActivity and marks it as the main page.
	 * On the pool it then initializes storage, checks the remote versions of the VIN and vehicle
	 * databases when the network is up, clears the PDF cache and starts VCI detection.
	 */
	private void enterMainApplication(CallbackContext context, JSONArray args) {
		String indexPath = UiPaths.getLatestUiFile(myCordova.getContext());
		indexPath += "/index.html";
		
		MainActivity ma = (MainActivity) myCordova.getActivity();
		ma.loadUrl("file://" + indexPath);
		ma.setInMainPage(true);
		
		this.myCordova.getThreadPool().submit(new Runnable() {
            @Override
            public final void run() {
            	// The background work starts right after the page load is requested, without
            	// waiting for the load to finish.
            	RenmeVo.notifyRepelTask(DiagnosticApplicationPlugin.applicationContext.context);
            	
            	applicationContext.storageManager.initialize();
            	
        		if (applicationContext.clientConfig.settings.networkAvailable) {
        			
        			Log.d("PluginCore", "start to check new version of vin database remote.");
        			applicationContext.localVinTracker.checkRemoteVersion();
        			
        			Log.d("PluginCore", "start to check new version of vehicle database remote.");
        			applicationContext.recordManager.checkRemoteVersion();
        		}
        		
        		// The PDF copies that openUrl makes are deleted every time the main page is
        		// entered.
        		FileUtils.deleteDirectory(PdfPaths.getPdfPath(myCordova.getActivity()));
        		VciDetector vciConnector = applicationContext.vciConnector;
        		Channel channel = null;
        		// Under the detector lock, a one-off Bluetooth detection is started with
        		// detect(channel, 2). This happens only when detection is enabled, the detector is
        		// idle and Bluetooth detection is possible.
        		synchronized(vciConnector) {
        			if (vciConnector.isDetectionEnabled()
        					&& !vciConnector.busy.get()) {
        				
        				Log.d("VCIDetector", "start detect bt once...");
        				vciConnector.prepareBluetoothDetection();
        				
        				if (vciConnector.canDetectBluetooth()) {
        					
        					Log.d("VCIDetector", "do bt vci detect for once request...");
        					String vciCharacters = (String) vciConnector.connectionCharacters.get(2);
        					channel = vciConnector.createBluetoothChannel();
        					
        					vciConnector.detect(channel, 2);
        				}
					}
        		}
        		// If no Bluetooth channel was created, startDetection(5000) is used instead, with
        		// the same enabled and idle checks but outside the lock.
        		if (channel == null) {
				    VciDetector vciConnector2 = applicationContext.vciConnector;
				    if (vciConnector2.isDetectionEnabled()
            	    		&& !vciConnector2.busy.get()) {
						vciConnector2.startDetection(5000);
				    }
        		}
            }
        });
		
		// Message 7 is posted to the main thread after 3000 ms, independent of the background
		// work.
		Message msg = mainThreadHandler.obtainMessage(7);
		mainThreadHandler.sendMessageDelayed(msg, 3000);
	}
	
	/**
	 * Pauses VCI detection while the upgrade list is shown and marks an install as in progress.
	 * exitUpgradeListView undoes both, so the two calls must be paired.
	 */
	private void enterUpgradeListView(CallbackContext context, JSONArray args) {
		applicationContext.vciConnector.suspendDetection();
		DiagnosticPackageUpdaterManager updater = applicationContext.packageUpdaterManager;
		if (!updater.installInProgress.get()) {
			updater.installInProgress.set(true);
		}
	}
	
	private void exitUpgradeListView(CallbackContext context, JSONArray args) {
		applicationContext.vciConnector.resumeDetection();
		DiagnosticPackageUpdaterManager updater = applicationContext.packageUpdaterManager;
		if (updater.installInProgress.get()) {
			updater.installInProgress.set(false);
		}
	}
	
	/**
	 * Same pairing as the upgrade list, without the install flag: detection stays suspended until
	 * exitEcuFileListView.
	 */
	private void enterEcuFileListView(CallbackContext context, JSONArray args) {
		applicationContext.vciConnector.suspendDetection();
	}
	
	private void exitEcuFileListView(CallbackContext context, JSONArray args) {
		applicationContext.vciConnector.resumeDetection();
	}
	
	/**
	 * Opens CSVDataTraceActivity for the CSV path in args[0], or for "" when none is given. The
	 * call is answered with NO_RESULT first.
	 */
	private void enterCsvPage(CallbackContext context, JSONArray args) {
		returnNoResult(context);
		
		String csvFilePath = "";
		if(args != null) {
			try {
				if(!args.isNull(0) && args.length() > 0) {
					csvFilePath = args.getString(0);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		Intent intent = new Intent(this.myCordova.getContext(), CSVDataTraceActivity.class);
        intent.putExtra("csvFilePath", csvFilePath);
        myCordova.getContext().startActivity(intent);
	}
	
    /**
     * Reports only the network state: ERROR when the settings say the network is unavailable, OK
     * otherwise, with no payload. A null callback is ignored.
     */
    private void feedback(CallbackContext context, JSONArray args) {
    	if(context == null)
    		return;
    	
    	PluginResult.Status state = !myApplication.settingsProfile.networkAvailable ? PluginResult.Status.ERROR : PluginResult.Status.OK;
    	PluginResult pr = new PluginResult(state);
    	pr.setKeepCallback(false);
        context.sendPluginResult(pr);
	}
	
	/**
	 * Fills in missing function PDF paths in a package menu tree. Type 0 nodes are containers, and
	 * their children are visited recursively. Type 1 nodes are packages; a SchemaV1 package
	 * without a path gets the PDF found in its install path for the locale's country and the
	 * model's prodMacro. Other node types are left alone.
	 */
	private void fixFunctionPdfFile(DiagnosticPackageMenuNode node) {
		if (node == null) return;

		if (node.getType() == 0) {

			if (node.getChildren() == null || node.getChildren().size() == 0) return;

			for (DiagnosticPackageMenuNode title : node.getChildren()) {
				fixFunctionPdfFile(title);
			}
		} else if(node.getType() == 1) {

			if (node.getPackageInfo() == null) return;
			if (!node.getPackageInfo().getSchema().equals("SchemaV1")) return;
			if (!TextUtils.isEmpty(node.getPackageInfo().getFuncPdfPath())) return;

			File pdf = DiagnosticPackageParser.findPdfFile(new File(node.getPackageInfo().getInstallPath()),
					CommonUtils.localeCountry(node.getPackageInfo().getSelectedCulture()),
					applicationContext.clientConfig.settings.profileStore.getModelProfile().getProdMacro());
			// When no PDF is found, the path stays empty.
			if (pdf != null) {
				node.getPackageInfo().setFuncPdfPath(pdf.getAbsolutePath());
			}
		} else {
			return;
		}
	}
	
	/**
	 * A null root does nothing; otherwise the whole tree goes to fixFunctionPdfFile.
	 */
	private void fixFunctionPdfFileForVersionLowerThan_V4_0_3(DiagnosticPackageMenuNode rootNode) {
		if (rootNode == null) return;
		
		AppHelper.getVersionCode(applicationContext.context);
		fixFunctionPdfFile(rootNode);
	}
    
    /**
     * Loads the application profile and completes it before it is sent to the page or saved.
     * vciIntegrated is filled from the device when unset. Without an integrated VCI, and with
     * Bluetooth permission and an adapter, bonded devices become favourites and a last-used device
     * is chosen. Finally the app version, model and channel name are stamped on the returned
     * object.
     */
    private ApplicationProfile getApplicationProfile() {
    	
    	ApplicationProfile appProfile = myApplication.settingsProfile.profileStore.loadApplicationProfile(false);
    	if(appProfile.getModelProfile().getVciIntegrated() == null)
    		appProfile.getModelProfile().setVciIntegrated(DeviceCompat.hasVciCharacters(applicationContext.context));
    	
    	if(this.advancePermissionManager.hasPermission(Manifest.permission.BLUETOOTH) 
				&& !appProfile.getModelProfile().getVciIntegrated() 
				&& BluetoothDeviceManager.isBluetoothAvailable())
    	{
    		// Bonded devices are read only when Bluetooth can be enabled. Each becomes a
    		// favourite, named by its MAC when it has no name.
    		if(BluetoothDeviceManager.enableBluetooth())
    		{
    			ArrayList<BluetoothDevice> fds = BluetoothDeviceManager.getBondedDeviceList();
    			if(fds.size() > 0)
    			{
    				for (int i=0; i<fds.size(); i++)
        			{
    					BluetoothDevice bd = fds.get(i);
        				UserProfile.FavouriteBluetoothDevice fd = new UserProfile.FavouriteBluetoothDevice();
        				fd.setMac(bd.getAddress());
        		    	fd.setName(bd.getName());
        		    	if (TextUtils.isEmpty(fd.getName()))
        		    		fd.setName(fd.getMac());
        		    	appProfile.getUserProfile().addFavouriteBluetoothDevice(fd);
        			}
        			// With no last device yet, the bonded device whose name matches the serial
        			// number wins, else the first bonded device.
        			if (appProfile.getUserProfile().getLastBluetoothDevice() == null) {
		            	String devicename = DeviceCompat.getSerialNo(myCordova.getActivity());
		            	BluetoothDevice vdevice = BluetoothDeviceManager.findDeviceByKeyword(devicename);
		            	String mac = fds.get(0).getAddress();
		            	if (vdevice != null) {
		            		mac = vdevice.getAddress();
		            	}
		            	appProfile.getUserProfile().setLastBluetoothDeviceByMac(mac);
		        	}
    				// The store is saved once, after all bonded devices have been added.
    				myApplication.settingsProfile.profileStore.save();
    			}
    			fds.clear();
    		}
    		
    		UserProfile.FavouriteBluetoothDevice[] localBluetoothDevices = appProfile
					.getUserProfile().getFavouriteBluetoothDevices();

    		BluetoothDevice localBluetoothDevice = null;
			UserProfile.FavouriteBluetoothDevice lastBluetoothDevice = new UserProfile.FavouriteBluetoothDevice();
			String bdaAddrss = "";
			String bdName = "";
			if (appProfile.getUserProfile().getLastBluetoothDevice() != null) {
				String oldLastBDName = appProfile.getUserProfile()
						.getLastBluetoothDevice().getName();
				String oldLastBDMac = appProfile.getUserProfile().getLastBluetoothDevice()
						.getMac();
				bdaAddrss = oldLastBDMac;
				bdName = oldLastBDName;
				// On Arm64 models with no recorded check device, favourites named "<prefix>-..."
				// are scanned. A prefix of ZJD, A30, A30D, A30M or ZB is chosen and recorded in
				// checkBluetooth; before one is found, the first hyphenated name is kept. For
				// "X1-01" then "A30-77" the result is A30-77. In the reverse order it is also
				// A30-77, because X1-01 is skipped once smap is filled.
				if (ProfileFactory.buildModelProfile(applicationContext.context).getSupportArm64()) {
					if (TextUtils.isEmpty(appProfile.getUserProfile().getCheckBluetooth())) {
						HashMap<String, String> smap = new HashMap<String, String>();
						for (int i = 0; i < localBluetoothDevices.length; i++) {
							if (localBluetoothDevices[i].getName().contains("-")) {
								String temp = localBluetoothDevices[i].getName().substring(0,
										localBluetoothDevices[i].getName().indexOf("-"));
								if(temp.equals("ZJD") || temp.equals("A30") || 
										temp.equals("A30D") || temp.equals("A30M") || temp.equals("ZB")){
									String mac = localBluetoothDevices[i].getMac();
									smap.put("name", localBluetoothDevices[i].getName());
									smap.put("mac", mac);
									bdName = smap.get("name");
									bdaAddrss = smap.get("mac");
									appProfile.getUserProfile().setCheckBluetooth(bdName);
								} else {
									if (smap.size() == 0) {
										bdName = localBluetoothDevices[i].getName();
										bdaAddrss = localBluetoothDevices[i].getMac();
									}
								}
							}
						}
					}
				} else {
					// On other models the saved last device is looked up by address for BLE VCIs
					// and by prefix otherwise. If it is not found, the first favourite replaces
					// it.
					if (Boolean.TRUE.equals(appProfile.getModelProfile().getBleVCI())) {
						localBluetoothDevice = BluetoothDeviceManager.getDeviceByAddress(oldLastBDMac);
					}else {
						localBluetoothDevice = BluetoothDeviceManager
								.findDeviceByPrefix(oldLastBDMac);
					}
					if (localBluetoothDevice == null) {
						if (localBluetoothDevices != null
								&& localBluetoothDevices.length > 0) {
							bdName = localBluetoothDevices[0].getName();
							bdaAddrss = localBluetoothDevices[0].getMac();
						}
					}
				}
				
				lastBluetoothDevice.setName(bdName);
				lastBluetoothDevice.setMac(bdaAddrss);
				appProfile.getUserProfile().setLastBluetoothDevice(lastBluetoothDevice);
			} else {
				// With no last device, the device matching the serial number is preferred over the
				// first favourite. With no favourites, the last device is cleared.
				BluetoothDevice serialDevice = BluetoothDeviceManager
						.findDeviceByKeyword(DeviceCompat.getSerialNo(myCordova.getActivity()));
		    	if (localBluetoothDevices != null && localBluetoothDevices.length > 0) {
		    		String name = localBluetoothDevices[0].getName();
		    		String addr = localBluetoothDevices[0].getMac();
		    		if (serialDevice != null) {
		    			name = serialDevice.getName();
		    			addr = serialDevice.getAddress();
		    		}
		    		lastBluetoothDevice.setName(name);
		    		lastBluetoothDevice.setMac(addr);
		    		appProfile.getUserProfile().setLastBluetoothDevice(lastBluetoothDevice);
				} else {
					appProfile.getUserProfile().setLastBluetoothDevice(null);
				}
			}
    	}
    	
    	appProfile.setAppVersionCode(AppHelper.getVersionCode(applicationContext.context));
    	appProfile.setAppVersionName(AppHelper.getVersionName(applicationContext.context));
    	// The model is "ANYSCAN" on AnyScan devices and the package suffix otherwise.
    	appProfile.setAppModel(AppHelper.isAnyScanDevice()
    			? "ANYSCAN" 
    			: DeviceCompat.getPackageSuffix(applicationContext.context));
    	// An unknown channel, or a channel without a name, gives "".
    	appProfile.setChannelName(DeviceCompat.getChannelInfo() == null || TextUtils.isEmpty(DeviceCompat.getChannelInfo().name) ? "" : DeviceCompat.getChannelInfo().name);
    	return appProfile;
    }

    /**
     * Queues a request for the area allow info, then answers the caller at once with what
     * loadAllowInfo returns now, without waiting for that request. The request carries the saved
     * location text and a device id chosen by device mode.
     */
    private void getAreaAllowInfo(CallbackContext callbackContext, JSONArray args) {
        AreaAllowInfoManager areaAllowInfoManager = applicationContext.thirdServiceHelper;
        if (!areaAllowInfoManager.isStarted()) {
            areaAllowInfoManager.start();
        }
        // Without a ready handler no request is sent, but the stored info is still answered.
        Handler thrHandler = areaAllowInfoManager.getHandlerOrNull();
        if (thrHandler != null) {
            try {
                String locationPath = LocationPaths.getLocationFilePath(AppContextHolder.getContext());
                String content = "";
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
                    // Device modes other than 1, 2 and 3 leave the device id empty.
                    switch (DeviceCompat.getDeviceMode(appCxt)) {
                        case 1: { // Pad
                            devId = DeviceIdentity.getSerialNumber(appCxt);
                            break;
                        }
                        case 2: { // VPad
                            String serialNo = Settings.System.getString(appCxt.getContentResolver(), "draronex_serialno");
                            if (!TextUtils.isEmpty(serialNo)) {
                                devId = serialNo;
                            }
                            break;
                        }
                        case 3: { // Car
                            devId = DeviceIdentity.PrefsStore.getSerialNo(appCxt);
                            break;
                        }
                    }
                    reqParam.devid = devId;
                }
                reqParam.position = content;
                Message message = thrHandler.obtainMessage(0);
                message.obj = reqParam;
                thrHandler.sendMessageDelayed(message, 10);//延时10ms发送
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        AreaAllowInfoServiceResult.AllowInfo allowInfo = areaAllowInfoManager.loadAllowInfo();
        Log.i(areaAllowInfoManager.className, allowInfo.toString());
        JavascriptEvent<AreaAllowInfoServiceResult.AllowInfo> jsEvt = new JavascriptEvent<>();
        jsEvt.setCode("EVENT_GET_AREA_ALLOWINFO");
        jsEvt.setData(allowInfo);
        jsEvt.setFrom("getAreaAllowInfo");
        retResult(callbackContext, jsEvt.toString(), false);
    }

    /**
     * Sends the names CsvFileFilter collects from the CSV record directory as a CSV_FILE_LIST
     * event. Its data is the JSON string {"csvDataList":[...]}. The filter fills the list while
     * listFiles runs; the returned array is not used. A missing directory gives an empty list.
     */
    private void getCSVDataList(CallbackContext callbackContext, JSONArray args) {
        com.alibaba.fastjson.JSONObject json = new com.alibaba.fastjson.JSONObject();
        String csvFilePath = RecordPaths.getCsvRecordsPath(AppContextHolder.getContext());
        File path = new File(csvFilePath);
        ArrayList<String> file = new ArrayList<String>();
        if (path.isDirectory()) path.listFiles(new CsvFileFilter(file));

        json.put("csvDataList", file);

        JavascriptEvent evt = new JavascriptEvent<>();
        evt.setCode("CSV_FILE_LIST");
        evt.setData(json.toString());
        evt.setFrom("csvDataList");
        retResult(evt.toString(), true);
    }

    /**
     * Stores the running package's name and version on the bridge, read from JSON with "name" and
     * "version" keys. An empty message changes nothing.
     */
    private void getDiagnosePackageInfo(String message) {
        if (StringUtil.isNullOrEmpty(message)) return;
        com.alibaba.fastjson.JSONObject json = JSON.parseObject(message);
        String name = json.getString("name"), version = json.getString("version");
        iApplicationContextCallback.packageName = name;
        iApplicationContextCallback.packageVersion = version;
    }

    /**
     * Answers the host URL on the commonPost caller's callback. Both branches answer with the same
     * FixedHosts value, so the culture does not change the result.
     */
    private void getHost(CallbackContext callbackContext) {
        UserProfile profile = applicationContext.clientConfig.loginState.profile.getUserProfile();
        String culture = profile.getCulture();
        if(!TextUtils.isEmpty(culture)){
            culture= culture.toLowerCase(Locale.ENGLISH);
            if (culture.contains("cn")) {
                retResult(callbackContext, FixedHosts.at("http://203.0.113.10:55231/"), false);
                return;
            }

        }
        retResult(callbackContext, FixedHosts.at("http://203.0.113.10:55231/"), false);
    }

    /**
     * Sends the stored location as a GeoPosition in a LOCATION_RESULT event. Empty or unparsable
     * JSON gives null data.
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

    /**
     * Passes the loader's current login result, which may be null, to the bridge's login handler.
     */
    private void getSessionInfo() {
        iApplicationContextCallback.onLoginResult(applicationContext.packageLoader.loginResult);
    }

    /**
     * 查询用户维护的存储路径
     */
    private void getUserMaintainStorages(CallbackContext callbackContext, JSONArray keys) {
        // Maps each storage key in args to a directory path and answers with a JSON array in the
        // same order. For example, ["STORAGE_INTERNAL","X"] gives [filesDir, ""]. Null and unknown
        // keys map to "", and an empty array answers "[]". The mapping runs on the pool.
        final int keysLength = keys.length();
        final String[] paths = new String[keysLength];
        for (int i = 0; i < keysLength; i++) {
            String key = "";
            try {
                // A JSON null at an index leaves the key "", which maps to an empty path.
                if ((!keys.isNull(i)) && i < keys.length()) {
                    key = keys.getString(i);
                }
            } catch (JSONException jsonException) {
                jsonException.printStackTrace();
            }
            paths[i] = key;
        }
        myCordova.getThreadPool().submit(new Runnable() {

            @Override
            public void run() {
                String[] useKeys = paths;
                Context myContext = myCordova.getActivity();
                boolean isVehicleDir = myApplication.settingsProfile.vehicleDirEnabled;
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
                                // Gives "" when external storage is not mounted.
                                path = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                                        ? Environment.getExternalStorageDirectory().getAbsolutePath()
                                        : "";
                                break;
                            case "STORAGE_DIAGNOSIS":
                                path = isVehicleDir
                                        ? DiagnosisPaths.getDraronexVehiclesDir(myContext)
                                        : DiagnosisPaths.getDraronexVehiclesDir(myContext);
                                // "/root/Vehicles" becomes "/root". String.replace removes every
                                // "/Vehicles" in the path, not just the last one.
                                path = path.replace("/Vehicles", "");
                                break;
                            case "STORAGE_APPFILE":
                                path = isVehicleDir
                                        ? DiagnosisPaths.getDraronexVehiclesDir(myContext)
                                        : DiagnosisPaths.getDraronexVehiclesDir(myContext);
                                path = path.replace("/Vehicles", "");
                                // "/x/root/Vehicles" becomes "/x/root", whose parent "/x" gives
                                // "/x/Diagnosis".
                                String diagnosisRoot = new File(path).getParent();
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
                                        ? DiagnosisPaths.getDraronexVehiclesDir(myContext)
                                        : DiagnosisPaths.getDraronexVehiclesDir(myContext);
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
                resultPlugin.setKeepCallback(false);
                callbackContext.sendPluginResult(resultPlugin);
            }
        });

    }

    /**
     * Opens the launcher3 home activity when that package is installed; otherwise nothing happens.
     * Failures are only logged.
     */
    private void goLauncher3(CallbackContext callbackContext, JSONArray args) {
        returnNoResult(callbackContext);
        Context myContext = myCordova.getActivity();
        try {
            PackageInfo packageInfo = null;
            try {
                packageInfo = myContext.getPackageManager().getPackageInfo("com.android.launcher3", 0);
            } catch (PackageManager.NameNotFoundException ignored) {
            }
            boolean has = packageInfo != null;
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

    /**
     * Registers the page's event channel. The callback is kept open with a NO_RESULT result,
     * stored in eventCallbackContext and given to the bridge. retResult drops events while no
     * channel is set, so the page must call this before it can receive events.
     */
    private void initJavascriptContext(CallbackContext callbackContext, JSONArray args) {
        PluginResult resultPlugin = new PluginResult(PluginResult.Status.NO_RESULT);
        resultPlugin.setKeepCallback(true);
        eventCallbackContext = callbackContext;
        callbackContext.sendPluginResult(resultPlugin);
        if (iApplicationContextCallback != null) {
            iApplicationContextCallback.callbackContext = callbackContext;
        }
        int code = DiagnosticApplication.defaultCode;
    }

    /**
     * Returns the newest local UI path only when the local config manager has the current UI
     * version; otherwise "".
     */
    private String installEmbededUI() {

        String returnVersion = "";
        String gotoUiVersion = applicationContext.settingsManager.getCurrentUiVersion();
        if (applicationContext.localConfigManager.exists(gotoUiVersion)) {
            returnVersion = getLocalNewestUI();
        }

        return returnVersion;
    }

    /**
     * Answers, as EVENT_GET_THIRD_ACTIVATE_STATUS, whether thirdactivate.json in the settings
     * directory parses to an activation parameter. The read is locked on ProfileStore.class, the
     * lock activateThird writes under. A missing or bad file counts as false.
     */
    private void isActivateThird(CallbackContext callbackContext, JSONArray args) {
        Objects.requireNonNull(((LoginState) applicationContext.thirdServiceManager.value).profile);
        ThirdActivateAccountParameter profile;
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
        boolean value = profile != null;
        JavascriptEvent<Boolean> event = new JavascriptEvent<>();
        event.setCode("EVENT_GET_THIRD_ACTIVATE_STATUS");
        event.setData(new Boolean(value));
        event.setFrom("isActivateThird");
        retResult(callbackContext, event.toString(), false);
    }

    /**
     * Before API 30 there is no all-files access check, so the status is true.
     */
    private void isExternalStorageManager(CallbackContext callbackContext, JSONArray args) {
        boolean value = true;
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

    /**
     * Sends fixed feature flags as IS_SUPPORTED_FUNCTION_OR_NOT. Only CNReportShowStream and
     * DisableCheckAPPNewVersion vary by build.
     */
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
     * Fetches the child table of repair files for a brand and model. "en-US" is sent as "en",
     * other languages unchanged, and each value is URL-encoded into the query. The response is
     * parsed into PlanModel and serialized again as the data string, which is "null" when the
     * response was empty.
     */
    private void repairChildTableRequest(JSONArray args) {
        JsonHelper jsonHelper = JsonHelper.JsonHelperHolder.INSTANCE;
        String params = jsonHelper.getStringAt(args, 0);
        String lang = jsonHelper.parseStringField(params, "lang");
        if (lang.equals("en-US")) {
            lang = "en";
        }
        String brandId = jsonHelper.parseStringField(params, "brandid");
        String modelId = jsonHelper.parseStringField(params, "modelid");

        String serviceUrl = applicationContext.ecuDataManager.settings.urlConfig.getCurrent().getCloudUpgradeServiceUri();
        String REQUEST_DOWNLOAD_PLAN_SERVICE_URL = FixedHosts.at("http://203.0.113.11:8524/viewer/appfile?lang=") + encodeQueryValue(lang) + "&brandid=" + encodeQueryValue(brandId) + "&modelid=" + encodeQueryValue(modelId);
        RequestBuilder builder = RequestBuilder.create();
        builder.url = REQUEST_DOWNLOAD_PLAN_SERVICE_URL;
        builder.buildGetUrl();
        String jsonResult = builder.executeForString();
        PlanModel returnResult = null;
        if (!TextUtils.isEmpty(jsonResult)) {
            returnResult = JSON.parseObject(jsonResult, PlanModel.class);
        }
        String jsResult = JSON.toJSONString(returnResult);
        JavascriptEvent event = new JavascriptEvent();
        event.setCode("USER_DOWNLOAD_REPAIR_CHILDTABLE");
        event.setData(jsResult);
        retResult(event.toString(), true);
    }

    /**
     * String.valueOf turns null into "null", and "a b&c" becomes "a+b%26c". UTF-8 is a standard
     * charset, so the fallback to the raw text does not run in practice.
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
     * Fetches the repair directory list, parses it into DirModel and sends it as a JSON string in
     * USER_DOWNLOAD_REPAIR_LIST.
     */
    private void repairListRequest() {
        String serviceUrl = applicationContext.ecuDataManager.settings.urlConfig.getCurrent().getCloudUpgradeServiceUri();
        String DOWNDIR_LIST_URL = FixedHosts.at("http://203.0.113.11:8524/viewer/appnode");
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
     * Queues an upload request for the ECU data worker: args[0] is parsed into
     * ReqUploadFileParmeter and sent as message 5 after 10 ms. Bad input, or a worker without a
     * handler, sends nothing and no event.
     */
    private static void doUpdataEcuDataLocalFile(JSONArray args) {
        String content = null;
        try {
            content = args.getJSONObject(0).toString();
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }
        if (TextUtils.isEmpty(content)) return;
        UploadFileParmeter.ReqUploadFileParmeter parm = JSON.parseObject(content, UploadFileParmeter.ReqUploadFileParmeter.class);
        EcuDataWorker thrService = applicationContext.ecuDataManager;
        thrService.ensureSession();
        Handler handler = thrService.getHandlerOrNull();
        if (handler != null) {
            Message message = handler.obtainMessage(5);
            message.obj = parm;
            handler.sendMessageDelayed(message, 10);//延时10ms发送
        }
    }

    /**
     * Binds an ADAS part to this pad through the cloud service, using adasSerialNo and
     * activateCode from args[0]. A null response becomes 10001. ErrorCode 0 saves an activated
     * AdasProfile with the bind time. In both cases EVENT_ADAS_ACTIVATE carries the whole result.
     */
    private void activateAdasRequest(JSONArray args) {
        JsonHelper jsonHelper = JsonHelper.JsonHelperHolder.INSTANCE;
        JSONObject jsonObj = jsonHelper.getFirstObject(args);
        AdasActivateParameter request = new AdasActivateParameter();

        UserProfile profile = applicationContext.clientConfig.loginState.profile.getUserProfile();
        String sessionId = "";
        OperatingResult<LoginServiceResult> loginResult = applicationContext.packageLoader.loginResult;
        // Without a login, the session id sent is "".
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

            vehicleProfileManager.saveProfile(adasProfile);
        }
        JavascriptEvent<OperatingResult<AdasActivateServiceResult>> event = new JavascriptEvent<>();
        event.setCode("EVENT_ADAS_ACTIVATE");
        event.setFrom("activateAdas");
        event.setData(result);
        retResult(event.toString(), true);

    }

    /**
     * Clears the package cache, then reloads it.
     */
    private static void refreshSubscriptionCaches() {
        applicationContext.packageCache.clearCache();
        applicationContext.packageCache.reload();
    }

    /**
     * Activates the subscription card in args[0] and answers the caller with the result as JSON.
     * Error code 4 and a confirmed success both clear the loader's session. A result that asks for
     * it also triggers a client config sync. Offline, or with a null response, the answer is
     * ErrorCode 20001.
     */
    private void doActivateSubscriptionService(JSONArray args, CallbackContext callbackContext) {
        OperatingResult<ActivateSubscriptionServiceResult> result;
        boolean networkAvailable = applicationContext.clientConfig.loginState.networkAvailable;
        if (networkAvailable) {
            ActivateSubscriptionServiceParameter request = new ActivateSubscriptionServiceParameter();
            String sessionId = applicationContext.packageLoader.getSessionId();
            String code = "";
            try {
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
                if (result.ErrorCode == 4) {
                    applicationContext.packageLoader.clearSession();
                } else if (result.isSuccess() && result.Result != null && result.Result.IsOK) {
                    applicationContext.packageLoader.clearSession();
                }
                if (result.isSuccess() && result.Result != null && result.Result.needRefreshClientConfig()) {
                    ClientConfigStorage.syncClientConfig(applicationContext.clientConfig.loginState, LocalPackageCache.RELOAD_ON_CONFIG_CHANGE);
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

    /**
     * Stores args[0].path in DataStreamStateHelper.savedText. Missing input, or a missing path,
     * stores "" and replaces any earlier path.
     */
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
        DataStreamStateHelper.savedText = messagePath;
    }

    /**
     * Builds the BPIC page URL from the running package, valueId, the session id, the culture and
     * the current time, and sends it as EVENT_BPIC_FINISH on currentCallback. The surface JSON
     * file is only parsed as a check: if it is not valid JSON, the URL stays null.
     */
    private void appendBpicUrlRequest(JSONArray args) {
        JsonHelper jsonHelper = JsonHelper.JsonHelperHolder.INSTANCE;
        String params = jsonHelper.getStringAt(args, 0);
        jsonHelper.parseStringField(params, "appId");
        String valueId = jsonHelper.parseStringField(params, "valueId");
        String bpicUrl = null;
        String bpicAddress = FixedHosts.at("http://203.0.113.12:18111/index.html?");
        String surfacePath = ProfilePaths.getSurfaceJsonPath(AppContextHolder.getContext());
        String configVersion = FileUtils.readFileToString(new File(surfacePath), "");
        long timestamp = System.currentTimeMillis();
        Format sdf = DateFormats.createFormat("yyyy-MM-dd HH:mm:ss");
        try {
            JSONObject json = new JSONObject(configVersion);
            BpicManager bpicManager = applicationContext.bpicManager;
            String packId = bpicManager.parent.diagnosticRunner.currentPackageName;
            String sid = bpicManager.parent.packageLoader.loginResult.Result.SessionID;
            String lang = bpicManager.settings.profile.getUserProfile().getCulture();
            StringBuilder sb = new StringBuilder(bpicAddress);
            sb.append("packid=").append(packId).append("&");
            sb.append("valueId=").append(encodeQueryValue(valueId)).append("&");
            sb.append("type=").append("BPIC").append("&");
            sb.append("sid=").append(sid).append("&");
            sb.append("lang=").append(lang).append("&");
            // The time is formatted as yyyy-MM-dd HH:mm:ss and appended without encoding, as are
            // packid, sid and lang; only valueId is encoded.
            sb.append("time=").append(sdf.format(timestamp));

            // the session id is left out of the log
            Log.i(bpicManager.className, "appendBPICUrl packid: " + packId + ", valueId: " + valueId);
            bpicUrl = sb.toString();
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }

        JavascriptEvent<String> event = new JavascriptEvent<>();
        event.setCode("EVENT_BPIC_FINISH");
        event.setData(bpicUrl);
        retResult(currentCallback, event.toString(), true);
    }

    /**
     * Bonds with the device whose address is args[0]. Starting a new bond returns without sending
     * an event here. An already bonded device, or an unknown address, is reported to the page as a
     * failed bind.
     */
    private void doBindBluetoothDevice(JSONArray args) {//绑定蓝牙设备
        String address = "";
        try {
            if (args != null && !args.isNull(0) && args.length() > 0) {
                address = args.getString(0);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        BluetoothDevice device = BluetoothDeviceManager.getDeviceByAddress(address);
        if (device != null) {
            boolean isSucc = false;
            synchronized (bluetoothScanner) {
                Log.d("d", "start to bind device: " + device.getName() + " " + device.getAddress());
                if (device.getBondState() == BluetoothDevice.BOND_NONE) {
                    BluetoothDeviceManager.createBond(device);
                    isSucc = true;
                } else {
                    Log.w("d", "device is already bounded");
                }
            }
            if (isSucc) { //绑定成功
                return;
            }
        } else {
            Log.w("PluginCore", "device " + address + " not found! ");
        }

        iApplicationContextCallback.sendBluetoothBindResult(false);
    }

    /**
     * Checks FCA credentials from args[0] by logging in and, when a token comes back, logging out
     * at once. Code 0 means valid, 2 no token and 20001 no cloud connection. Valid credentials,
     * password included, are stored in the "AutoAuth" preferences. The code is answered through
     * success(int).
     */
    private static void checkFCAAutoAuthAccountTask(JSONArray args, CallbackContext callbackContext) {
        int errCode = 0;
        if (applicationContext.clientConfig.cloudClient.connected) {
            JsonHelper util = JsonHelper.JsonHelperHolder.INSTANCE;
            FCALoginResult result;
            JSONObject accountRoot = util.getFirstObject(args);
            final String username = util.getStringField(accountRoot, "Username");
            final String psk = util.getStringField(accountRoot, "Password");
            final String remember = util.getStringField(accountRoot, "RememberMe");
            result = FCAAutoAuthSvc.login(username, psk);
            Log.i("FCAAutoAuthSvc", "auto auth check account login result: " + result);
            if (result == null || TextUtils.isEmpty(result.IdToken)) {
                if (result == null) {
                    result = new FCALoginResult();
                }
                result.code = 2;
            } else {
                if (!TextUtils.isEmpty(result.IdToken)) {
                    result.code = 0;
                    Log.i("FCAAutoAuthSvc",
                            "auto auth check account logout result: " + FCAAutoAuthSvc.logout(result.IdToken));
                }
            }


            if (result.code == 0) {
                PreferenceStore.getInstance("AutoAuth").putString("Username", username);
                PreferenceStore.getInstance("AutoAuth").putString("Password", psk);
                PreferenceStore.getInstance("AutoAuth").putString("RememberMe", remember);
            }

            errCode = result.code;

        } else {
            errCode = 20001;
        }
        callbackContext.success(errCode);
    }



    /**
     * Stops the Wi-Fi scanner that doOpenWifiSystem started. Under the scanner lock, the scanning
     * flag is cleared, the receiver unregistered and the handler thread quit. A scanner that is
     * not scanning is left alone, so a second call does nothing.
     */
    private void closeWifiSystemTask() {
        WifiScanManager scanner = this.scanner;
        if(scanner == null) {
            return;
        }
        synchronized(scanner) {
            if(scanner.scanning) {
                scanner.scanning = false;
                WifiScanManager.WifiStateReceiver receiver = scanner.receiver;
                if(receiver != null) {
                    scanner.context.unregisterReceiver(receiver);
                    scanner.receiver = null;
                }
                scanner.handlerThread.quitSafely();
                scanner.handlerThread = null;
                scanner.handler = null;
            }
        }
    }

    /**
     * Submits user feedback. Files listed in the feedback that exist locally are uploaded first.
     * If any upload fails, the updated file list goes back as FEED_BACK_IMG_LIST_MIDDLE and
     * nothing is submitted. Otherwise the uploaded paths are sent with the feedback, and
     * FEED_BACK_COMMIT carries 0 on a confirmed success or 20003.
     */
    private void commitFeedBackInfo(JSONArray args) {
        JavascriptEvent<Object> event = new JavascriptEvent<>();
        if (!applicationContext.clientConfig.cloudClient.connected) {
            // Offline, it reports 20001 with from set to updateVersionAction.
            updateReturn("updateVersionAction", "FEED_BACK_COMMIT", 20001, "ERR_CLOUD_CONNECTION_LOST");
            return;
        }
        String message = "";
        try {
            if (args != null && !args.isNull(0) && args.length() > 0) {
                message = args.getString(0);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        FeedbackBean feedbackBean = null;
        try {
            feedbackBean = JSON.parseObject(message, FeedbackBean.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (feedbackBean == null) {
            updateReturn("FeedBackForm", "FEED_BACK_COMMIT", 20003, "");
            return;
        }
        boolean succALl = true;
        if (feedbackBean != null && feedbackBean.getFileList() != null && feedbackBean.getFileList().size() > 0) {
            for(FeedbackBean.FileList file: feedbackBean.getFileList()) {
                // Files missing on disk are not uploaded and keep their previous ossPath, which is
                // still sent below.
                if (new File(file.getPath()).exists()) {
                    String ossPath = applicationContext.reportUploader
                            .uploadFile(
                                    DeviceCompat.getSerialNo(AppContextHolder.getContext()),
                                    file.getPath());
                    file.setOssPath(TextUtils.isEmpty(ossPath) ? "" : ossPath);
                    file.setStatus(!TextUtils.isEmpty(ossPath));
                    if (TextUtils.isEmpty(ossPath)) {
                        succALl = false;
                    }
                }
            }
        }

        if (!succALl) {
            Log.d("succALl-->", succALl + "");
            com.alibaba.fastjson.JSONObject object = new com.alibaba.fastjson.JSONObject();
            object.put("pictureList", feedbackBean.getFileList());
            JavascriptEvent<Object> tempEvent = new JavascriptEvent<>();
            tempEvent.setCode("FEED_BACK_IMG_LIST_MIDDLE");
            tempEvent.setData(JSON.toJSONString(object));
            tempEvent.setFrom("FeedBackImage");
            //通知反馈页面更新数据
            retResult(tempEvent.toString(), true);
        } else {
            String[] imgs = new String[feedbackBean.getFileList() == null ? 0 : feedbackBean.getFileList().size()];
            for (int i = 0; i < imgs.length; i++) {
                imgs[i] = feedbackBean.getFileList().get(i).getOssPath();
            }

            ProfileManager profile = applicationContext.clientConfig.cloudClient.profileManager;
            NetPadCloudAuthService service;
            service = new NetPadCloudAuthService(profile
                    .getModelProfile().getCloudPadServiceUri());

            FeedBackParameter parameter = null;
            parameter = new FeedBackParameter();
            parameter.BackType = feedbackBean.getQuestionType();
            parameter.SNo = DeviceCompat.getSerialNo(AppContextHolder.getContext());
            parameter.Content = feedbackBean.getFeedbackContent();
            parameter.Imgs = imgs;
            parameter.Contact = feedbackBean.getContactNum();
            parameter.SessionID = applicationContext.packageLoader.loginResult.Result.SessionID;
            try {
                // The model, the versions and the path are filled inside a try; a failure leaves
                // the remaining fields unset.
                parameter.Model = DeviceCompat.getDeviceType(AppContextHolder.getContext());
                parameter.AppVer = AppHelper.getVersionName(AppContextHolder.getContext());
                parameter.UiVer = profile.getUiPackage2().getVersionName();
                parameter.Path = feedbackBean.getPath();
            } catch (Exception ignored) {
            }

            OperatingResult<FeedBackResult> result = service.addCustomerFeedback(parameter);
            event.setFrom("FeedBackForm");
            event.setCode("FEED_BACK_COMMIT");


            OperatingResult<FeedBackResult> retResult = new OperatingResult<>();
            if (result != null) {
                // A response counts as success only when its Result says IsOK. The cloud message
                // is passed on either way.
                retResult.ErrorCode = result.Result.IsOK ? 0 : 20003;
                retResult.Message = result.Message;
            } else {
                retResult.ErrorCode = 20003;
            }

            event.setData(retResult);
            retResult(event.toString(), true);
        }
    }

    /**
     * Runs one commonPost action on the pool. Answers go to currentCallback, which
     * commonPost(CallbackContext, JSONArray) set before queuing this. Unknown actions do nothing.
     */
    private void commonPost(String action, String message) {
        JavascriptEvent<Object> parametersEvent = new JavascriptEvent<>();
        if (action.equals("openGuide")) {
            openGuide(currentCallback);
        } else if (action.equals("checkApp")) {
            myCordova.getActivity();
        } else if (action.equals("clearActive")) {
            clearActive(currentCallback);
        } else if (action.equals("getHost")) {
            getHost(currentCallback);
        } else if (action.equals("SendPhoneCheckCode")) {
            SendPhoneCheckCode(action, message, parametersEvent);
        } else if (action.equals("SendEmailCheckCode")) {
            SendEmailCheckCode(action, message, parametersEvent);
        } else if (action.equals("ValidateContactWay")) {
            ValidateContactWay(action, message, parametersEvent);
        } else if (action.equals("activateAccount")) {
            ActivateParameter parameter = JSON.parseObject(message, ActivateParameter.class);
            activateAccount(parameter);
        } else if (action.equals("getLocation")) {
            getLocation();
        } else if (action.equals("getSessionInfo")) {
            getSessionInfo();
        } else if (action.equals("startBatteryMonitor")) {
            startBatteryMonitor();
        } else if (action.equals("downloadingVolume")) {
            futureSystemDormancy(message);
        } else if (action.equals("isNetworkAvailable")) {
            sendServerTime();
        } else if (action.equals("getOperatingRecord")) {
            getOperatingRecord();
        } else if (action.equals("delAllOperatingRecord")) {
            delOperatingRecord();
        } else if (action.equals("getDiagnosePackageInfo")) {
            getDiagnosePackageInfo(message);
        } else if (action.equals("activateInformation")) {
            activateInformation(message);
        } else if (action.equals("prevFrameData")) {
            // previous frame
            DataStreamPlayer dataStreamPlayer = this.dataStreamPlayer;
            if (dataStreamPlayer != null) {
                // While ready is still set the first frame is not shown yet, so there is no
                // earlier frame to step back to.
                if (!dataStreamPlayer.ready.get()) {
                    synchronized (dataStreamPlayer) {
                        if (dataStreamPlayer.isOpened()) {
                            // Stepping back reads the frame at the stored previous-frame offset,
                            // lowers the index and dispatches that frame's decoded content. At
                            // index 0 nothing happens; any failure stops playback.
                            if (dataStreamPlayer.currentFrameIndex >= 1) {
                                try {
                                    dataStreamPlayer.accessFile.seek(dataStreamPlayer.currentFrame.getPrevFrameOffset());
                                    dataStreamPlayer.readFrame();
                                    dataStreamPlayer.currentFrameIndex--;
                                    dataStreamPlayer.dispatchFrame(
                                            BlobCodec.decode(dataStreamPlayer.currentFrame.getContent()));
                                } catch (Exception e) {
                                    dataStreamPlayer.stopPlayback();
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }
        } else if (action.equals("nextFrameData")) {
            // next frame
            DataStreamPlayer dataStreamPlayer = this.dataStreamPlayer;
            if (dataStreamPlayer != null) {
                dataStreamPlayer.showNextFrame();
            }
        } else if (action.equals("someFrameData")) {
            // some frame
            try {
                DataStreamPlayer dataStreamPlayer = this.dataStreamPlayer;
                if (dataStreamPlayer != null) {
                    // The message is a frame index. A non-numeric value is logged and ignored.
                    dataStreamPlayer.seek(Integer.parseInt(message));
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        } else if(action.equals("isSupportedFunctionOrNot")){   // 功能是否支持
            isSupportedFunctionOrNot();
        }
    }

    /**
     * Connects to the Wi-Fi network named args[0], with the optional password args[1]. Without a
     * password, a saved network with that SSID is enabled; otherwise a new configuration is added
     * and enabled. A ConnectionWaiter thread then watches the new WifiMonitor and reports through
     * WifiConnectCallback.
     */
    private void connectWifi(JSONArray args) {
        String ssid = "", psk = "";

        try {
            if (args != null && !args.isNull(0) && args.length() > 0) {
                ssid = args.getString(0);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            if (args != null && !args.isNull(1) && 1 < args.length()) {
                psk = args.getString(1);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        WifiMonitor wifiMonitor = new WifiMonitor(applicationContext.context);
        wifiManager = wifiMonitor;

        wifiMonitor.currentEntry = new WifiConnectCallback();

        List<WifiConfiguration> existingConfigs = wifiMonitor.wifiManager.getConfiguredNetworks();

        if (TextUtils.isEmpty(psk)) {
            WifiConfiguration existingConfig = null;
            for (WifiConfiguration e : existingConfigs) {
                // Saved SSIDs are stored in quotes, so the quotes are stripped before comparing.
                if (e.SSID.replace("\"", "").equals(ssid)) {
                    existingConfig = e;
                    break;
                }
            }
            // Enabling the saved network lets one stored with its credentials be joined without a
            // password.
            if (existingConfig != null) {
                wifiMonitor.wifiManager.enableNetwork(existingConfig.networkId, true);
                wifiMonitor.lastChangeTime = System.currentTimeMillis();
                Thread thread2 = new Thread(new ConnectionWaiter(wifiMonitor));
                thread2.start();
                return;
            }
        }

        // The mode is 1 without a password and 5 with one. The switch below runs on
        // NullChecks.minusOne of this value.
        int authMode = TextUtils.isEmpty(psk) ? 1 : 5;
        WifiConfiguration e = new WifiConfiguration();
        e.allowedAuthAlgorithms.clear();
        e.allowedGroupCiphers.clear();
        e.allowedKeyManagement.clear();
        e.allowedPairwiseCiphers.clear();
        e.allowedProtocols.clear();

        // WifiConfiguration expects the SSID and preSharedKey of ASCII networks wrapped in double
        // quotes.
        e.SSID = "\"" + ssid + "\"";
        // Case 0 allows no key management, 3 sets up a hidden WPA network with TKIP, and 4 a WPA2
        // (RSN) network with TKIP and CCMP. Any other value leaves only the SSID set.
        switch (NullChecks.minusOne(authMode)) {
            case 0: { //0
                e.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            }
            break;
            case 1: { //1
            }
            break;
            case 3: { //3
                e.preSharedKey = "\"" + psk + "\"";
                e.hiddenSSID = true;
                e.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                e.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                e.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                e.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                e.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                e.status = WifiConfiguration.Status.ENABLED;
            }
            break;
            case 4: { //4
                e.preSharedKey = "\"" + psk + "\"";
                e.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                e.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                e.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                e.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                e.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                e.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                e.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                e.status = WifiConfiguration.Status.ENABLED;
            }
            break;
        }

        // The id from addNetwork is enabled with disableOthers set to true.
        int netId = wifiMonitor.wifiManager.addNetwork(e);
        wifiMonitor.wifiManager.enableNetwork(netId, true);
        wifiMonitor.lastChangeTime = System.currentTimeMillis();
        Thread thread2 = new Thread(new ConnectionWaiter(wifiMonitor));
        thread2.start();


    }

    /** The connect result of connectWifi; wifi.ConnectionWaiter reports the state to it. */
    public final class WifiConnectCallback implements WifiMonitor.Callback {
        /**
         * Maps the waiter's results 2, 3 and 4 to states 0, 1 and 2 in WIFI_CONNECT_STATE; any
         * other value leaves the data unset.
         */
        public final void onResult(int countdown) {
            JavascriptEvent<Object> connectStatusEvent = new JavascriptEvent<Object>().setCode("WIFI_CONNECT_STATE");
            if (countdown == 2)  connectStatusEvent.setData(0);
            else if (countdown == 3)  connectStatusEvent.setData(1);
            else if (countdown == 4)  connectStatusEvent.setData(2);

            connectStatusEvent.setFrom("WifiManager");
            DiagnosticApplicationPlugin.this.retResult(connectStatusEvent.toString(), true);
            DiagnosticApplicationPlugin.this.wifiManager.currentEntry = null;
        }
    }

    /**
     * Copies a file or directory from args[0] to args[1] when both resolve inside the Draronex
     * root directory. After a successful copy, the storage packs that listNames returns for the
     * source are removed from the package cache. A STORAGE_OPERATION_RESULT event with optCode
     * COPY_NODE reports the outcome.
     */
    private void copyStorageNode(JSONArray args) {
        String fromPath = "";
        String toPath = "";
        try {
            if (args != null && !args.isNull(0) && args.length() > 0) {
                fromPath = args.getString(0);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            if (args != null && !args.isNull(1) && 1 < args.length()) {
                toPath = args.getString(1);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JavascriptEvent.StorageOperationResult result = new JavascriptEvent.StorageOperationResult();

        result.optCode = "COPY_NODE";
        result.fromPath = fromPath;
        result.toPath = toPath;

        boolean succeed = false;
        try {
            final String baseDirectory = DiagnosisPaths.getDraronexRootDir(applicationContext.context);
            FileHelper helper = new FileHelper(new File(fromPath).getParent());
            File sourceFile = new File(fromPath);
            File targetFile = new File(toPath);
            if (!isWithinDirectory(baseDirectory, sourceFile)
                    || !isWithinDirectory(baseDirectory, targetFile)) {
                Log.w("PluginCore", "storage path outside base directory: " + fromPath + " -> " + toPath);
            } else if (sourceFile.isFile()) {
                succeed = helper.copyFile(sourceFile, targetFile);
            } else {
                succeed = helper.copyDirectory(sourceFile, targetFile);
            }

            if (succeed) {
                // The pack names are listed from the source path after the copy.
                List<String> names = helper.listNames(baseDirectory, fromPath);
                for (int ix = 0; ix < names.size(); ix++) {//删除
                    Log.i("PluginCore", "remove storage pack size : " + names.size() + "," + ix);
                    applicationContext.packageCache.removeStoragePack(names.get(ix));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        result.state = succeed;

        JavascriptEvent<Object> event = new JavascriptEvent<>();
        event.setFrom("FileSystem");
        event.setData(result);
        event.setCode("STORAGE_OPERATION_RESULT");

        retResult(event.toString(), true);//通知操作结果
    }

    /**
     * Compares canonical paths, so ".." and symbolic links are resolved first: with base
     * "/data/x", "/data/x/../y" becomes "/data/y" and fails. The separator suffix keeps "/data/xy"
     * from passing as inside "/data/x". The base itself passes.
     */
    private static boolean isWithinDirectory(String baseDirectory, File file) throws IOException {
        String base = new File(baseDirectory == null ? "" : baseDirectory).getCanonicalPath();
        String target = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.equals(base) || target.startsWith(prefix);
    }

    /**
     * Sends the back key 0xFFFC, with no items, to the diagnostic runner.
     */
    private static void doDiagnosticBack() {
        applicationContext.diagnosticRunner.sendCommandArray(0xFFFC, null);
    }

    /**
     * Like doDiagnosticBack, but sent with the pt value from args[0].
     */
    private static void diagnosticBackEx(JSONArray args) {
        try {
            DiagnosticRunner el = applicationContext.diagnosticRunner;
            int pt = args.getInt(0);
            el.sendCommandWith(pt, 0xFFFC, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 用户输入
     *
     * @param args json array
     */
    private static void doDiagnosticInput(JSONArray args) {
        // Input without params is dropped, and so is input while no package is running. Otherwise
        // the key and params go to the diagnosis dispatcher.
        JsonHelper util = JsonHelper.JsonHelperHolder.INSTANCE;
        JSONObject accountRoot = util.getFirstObjectSafe(args);
        String[] params = util.getParamsArray(accountRoot);
        if (params.length == 0) {
            return;
        }

        int key = util.getIntOrZero(accountRoot, "key");
        DiagnosticRunner runner = applicationContext.diagnosticRunner;
        if (runner.session.packageInfo != null) {
            BaseProcessor.UserInput parameter = new BaseProcessor.UserInput(key, params);
            runner.diagnosisDispatcher.process(parameter);
        }
    }

    /**
     * Sends pt, key and params straight to the runner, without the running-package check that
     * doDiagnosticInput makes.
     */
    private static void handleDiagnosticInputEx(JSONArray args) {
        JsonHelper util = JsonHelper.JsonHelperHolder.INSTANCE;
        JSONObject accountRoot = util.getFirstObjectSafe(args);
        int pt = util.getIntOrZero(accountRoot, "pt");
        int key = util.getIntOrZero(accountRoot, "key");
        String[] params = util.getParamsArray(accountRoot);
        Log.i("diagnosticInputEx", "ptType = " + pt + "key = " + key);
        applicationContext.diagnosticRunner.sendCommand(pt, key, params);
    }

    /**
     * Sends the key and the items array from args[0] to the runner.
     */
    private static void handleDiagnosticSelectList(JSONArray args) {
        JsonHelper util = JsonHelper.JsonHelperHolder.INSTANCE;
        JSONObject accountRoot = util.getFirstObjectSafe(args);
        int key = util.getIntOrZero(accountRoot, "key");
        util.getIntOrZero(accountRoot, "selectedCount");
        int[] items = util.getIntArray(accountRoot, "items");
        applicationContext.diagnosticRunner.sendCommandArray(key, items);
    }

    /**
     * The pt-routed variant of handleDiagnosticSelectList.
     */
    private static void diagnosticSelectListEx(JSONArray args) {
        JsonHelper util = JsonHelper.JsonHelperHolder.INSTANCE;
        JSONObject accountRoot = util.getFirstObjectSafe(args);
        int pt = util.getIntOrZero(accountRoot, "pt");
        int key = util.getIntOrZero(accountRoot, "key");
        util.getIntOrZero(accountRoot, "selectedCount");
        int[] items = util.getIntArray(accountRoot, "items");
        applicationContext.diagnosticRunner.sendCommandWith(pt, key, items);
    }

    /**
     * Activates a new device through activateNewAnyscan, sending the phone, check code, serial and
     * activation code. A null response becomes 20001. ErrorCode 0 stores the serial, client id and
     * phone in the profile and through DeviceCompat, saves, and notifies the loader.
     * DOMESTIC_VERIFY_ACTIVATION carries the result.
     */
    private void doDomesticVerifyActivation(String phone, String code,
                                          String serialNo, String activateCode) {
        NetPadCloudAuthService service = new NetPadCloudAuthService(
                applicationContext.clientConfig.cloudClient.profileManager.getModelProfile().getCloudPadServiceUri());
        OperatingResult<AccountRegisterResult> result = null;

        RegisterParameter parameter = new RegisterParameter();
        parameter.Phone = phone;
        parameter.CheckCode = code;
        parameter.SerialNo = serialNo;
        parameter.ActivateCode = activateCode;
        result = service.activateNewAnyscan(parameter);

        if (result == null) {
            result = new OperatingResult<>();
            result.ErrorCode = 20001;
        }

        if (result.ErrorCode == 0) {
            ProfileManager profile = applicationContext.clientConfig.cloudClient.profileManager;
            profile.getUserProfile2().setSerialNo(serialNo);
            profile.getUserProfile2().setDeviceID(result.Result.getClientID());

            if (!TextUtils.isEmpty(phone)) {
                profile.getUserProfile2().setTel(phone);
            }

            DeviceCompat.saveSerialNo(
                    DiagnosticApplicationPlugin.applicationContext.context,
                    serialNo);
            DeviceCompat.saveDeviceId(DiagnosticApplicationPlugin.applicationContext.context,
                    result.Result.getClientID());
            profile.saveProfile();

            DiagnosticApplicationPlugin.applicationContext.packageLoader
                    .onActivationChanged();
        }

        JavascriptEvent<Object> event = new JavascriptEvent<>();
        event.setData(result);
        event.setCode("DOMESTIC_VERIFY_ACTIVATION");

        retResult(event.toString(), true);
    }

    /**
     * Queues all strings in the array as the URLs of one download into the app's external
     * Downloads directory. No URLs gives 30101, a refused enqueue 30102 and any other error 30103,
     * each reported as a USER_DOWNLOAD_STATE TASK_END event. Success is reported by the enqueuer.
     */
    private void handleDownload(final JSONArray jsonArray) {
        int errorCode = 0;
        try {
            List<String> mList = new ArrayList<>();
            for (int urlIndex = 0; urlIndex < jsonArray.length(); urlIndex++) mList.add(jsonArray.getString(urlIndex));
            if (mList.size() == 0) {
                errorCode = 30101;
                // Failures are thrown so that the catch below builds a single error event for all
                // of them.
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
    private static void doDownloadAndInstallUI() {
        applicationContext.uiVersionManager.downloadAndInstall();
    }

    /**
     * 处理诊断主程序安装事件.
     *
     * @param jsonArray json array.
     */
    private static void handleDownloadAndInstallPackage(JSONArray jsonArray) {
        String url;
        try {
            url = ((jsonArray != null && !jsonArray.isNull(0) && jsonArray.length() > 0) ? jsonArray.getString(0) : "");
        } catch (JSONException e) {
            e.printStackTrace();
            url = "";
        }
        applicationContext.packageUpdaterManager.downloadAndInstall(url);
    }

    /**
     * Cancels the downloads for args[0] through the download connection. The call's result goes on
     * the event channel with code PREPARE_LOCAL_UI_PACKAGE_COMPLETED, the same code
     * prepareLocalUiPackageAction uses.
     */
    private void handleDownloadCancel(JSONArray jsonArray) {
        String url;
        try {
            url = ((jsonArray != null && !jsonArray.isNull(0) && jsonArray.length() > 0) ? jsonArray.getString(0) : "");
        } catch (JSONException e) {
            e.printStackTrace();
            url = "";
        }
        boolean result = applicationContext.downloadConnection.call("draronex.download.cancelall", null, url);
        JavascriptEvent<Boolean> event = new JavascriptEvent<Boolean>().setCode("PREPARE_LOCAL_UI_PACKAGE_COMPLETED");
        event.setData(result);
        event.setFrom("downloadCancel");
        PluginResult result2 = new PluginResult(PluginResult.Status.OK, event.toString());
        eventCallbackContext.sendPluginResult(result2);
    }

    /**
     * Starts an ECU data file download. The QC01 app id takes only url from args[0]; other builds
     * parse the whole object into FileEntry. Without a valid login, a login is triggered and an
     * END notification with 20001 is sent instead. A refused start gives 20002, and other errors
     * 30103.
     */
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

        // A positive ErrorCode counts as not logged in, just like a missing result.
        if (loginResult == null || loginResult.Result == null || loginResult.ErrorCode > 0) {
            loader.loginIfExpired();
            stringBuilder.append(">>>>>>>>>>>downloadEcuDataFile error:" + JSON.toJSONString(loginResult)).append("\n");
            AppLogger.LoggerHolder.INSTANCE.enqueue(stringBuilder.toString());
            // Each error notification is built, passed to the bridge and then recycled, in that
            // order.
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
            iApplicationContextCallback.onDownloadNotification(null, notification);
            notification.recycle();
            return;
        }

        try {
            // A false return is turned into an exception so that both failures share the
            // notification code below.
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
            iApplicationContextCallback.onDownloadNotification(null, notification);
            notification.recycle();
        }

    }

    private static void doForceStop() {
        applicationContext.diagnosticRunner.clearSelfTestAndStart();
    }

    /**
     * Sends the stored ADAS profile as EVENT_GET_ADAS_STATUS. Clients without ADAS support get no
     * event.
     */
    private void doGetAdasActivationStatus() {
        if (!applicationContext.clientConfig.settings.store.getClientProfile().getSupportAdas()) return;
        AdasProfile p = applicationContext.vehicleProfileManager.fetchProfile();
        JavascriptEvent<AdasProfile> e = new JavascriptEvent<>();
        e.setCode("EVENT_GET_ADAS_STATUS");
        e.setData(p);
        e.setFrom("getAdasActivationStatus");
        retResult(e.toString(), true);
    }

    /**
     * Finds the VCI named by the argument. If the current GATT device's name contains it and the
     * client is connected, that device is reported as BLUETOOTH_LIST at once and saved as the last
     * device when its address differs. Otherwise a 15-second scan reports and saves the first
     * device whose name equals the argument, then stops. If none is found, no event is sent.
     */
    private void getBoundBluetooth(final String mac) {
        final BlueClient client = BlueClient.getInstance();

        UserProfile user;

        final JavascriptEvent<List<UserProfile.FavouriteBluetoothDevice>> bluetoothEvent = new JavascriptEvent<List<UserProfile.FavouriteBluetoothDevice>>().setCode("BLUETOOTH_LIST");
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

    private static void doGetDiagPath() {
        DiagnosticRunner runner = applicationContext.diagnosticRunner;
        // Only sends the GET_DIAGNOSTIC_PATH action to the session; nothing is answered here.
        runner.session.sendAction("GET_DIAGNOSTIC_PATH", null);
    }

    private void doGetDiagReportDetail(int reportId) {
        ReportDetailRecord report = applicationContext.diagnosticRunner.session.reportManager.getReportDetail(reportId, false);
        JavascriptEvent<ReportDetailRecord> e = new JavascriptEvent<>();
        e.setCode("DIAGNOSTIC_REPORT_DETAIL");
        e.setData(report);
        e.setFrom("ReportManager");
        retResult(e.toString(), true);
    }

    /**
     * args are keyword, page and page size. A missing or wrongly typed value is logged and no
     * event is sent.
     */
    private void getDiagReportsTask(JSONArray jsonArray) {
        try {
            String key = jsonArray.getString(0);
            int page = jsonArray.getInt(1);
            int size = jsonArray.getInt(2);
            SearchResult<DiagnosticReportModel> result = applicationContext.diagnosticRunner.session.reportManager.searchReports(key, page, size, true);
            JavascriptEvent<SearchResult<DiagnosticReportModel>> e = new JavascriptEvent<>();
            e.setCode("DIAGNOSTIC_REPORT_SET");
            e.setData(result);
            e.setFrom("ReportManager");
            retResult(e.toString(), true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Queues a search of local ECU backups as message 4 after 2 ms, with path, keyword and
     * searchSubdir in a Bundle. A missing searchSubDir in args[0] counts as false. The worker is
     * started if needed.
     */
    private static void getEcuDataLocalBackups(JSONArray jsonArray) {
        JsonHelper helper = JsonHelper.JsonHelperHolder.INSTANCE;
        JSONObject jsonObject = helper.getFirstObject(jsonArray);
        String model = helper.getStringField(jsonObject, "path");
        String vin = helper.getStringField(jsonObject, "keyword");
        boolean searchSubDir;
        try {
            searchSubDir = jsonObject.getBoolean("searchSubDir");
        } catch (JSONException e) {
            e.printStackTrace();
            searchSubDir = false;
        }
        EcuDataWorker worker = applicationContext.ecuDataManager;
        worker.startWorker();
        Handler handler = worker.getHandlerOrNull();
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

    /**
     * Asks the expert account service for the login type. The request JSON is encrypted with
     * CryptoUtils. Every '+' is sent as "[ADD]" and restored in the response, so "ab+c" travels as
     * "ab[ADD]c". Any failure sends an empty result. The type is stored through setExpertLoginType
     * before the event goes out.
     */
    private void doGetExpertLoginType(JSONArray jsonArray) {
        String pno, loginno, pwd, diag_sno;
        ExpertLoginTypeParameter parameter = new ExpertLoginTypeParameter();
        JsonHelper helper = JsonHelper.JsonHelperHolder.INSTANCE;
        JSONObject jsonObject = helper.getFirstObject(jsonArray);
        pno = helper.getStringField(jsonObject, "pno");
        loginno = helper.getStringField(jsonObject, "loginno");
        pwd = helper.getStringField(jsonObject, "pwd");
        diag_sno = helper.getStringField(jsonObject, "diag_sno");
        parameter.pno = pno;
        parameter.loginno = loginno;
        parameter.pwd = pwd;
        parameter.diag_sno = diag_sno;
        String response, retValue;
        ExpertLoginTypeServiceResult retData = null;
        try {
            response = HttpDownloader.request(FixedHosts.at("http://203.0.113.10:8587/acc/check"), "POST", null, "parameters=" + CryptoUtils.encrypt(parameter.toJsonString()).replace("+", "[ADD]"), 0);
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

    /**
     * Requests the maintenance document URL. Offline, it sends an empty DocUrl at once; without a
     * login, it triggers a login and sends nothing. Otherwise, under the loader lock, it prepares
     * the loader if needed and posts a request unless one is busy. With no document type,
     * listeners get an empty DocUrl instead.
     */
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
            // busy is set before posting, so a second call returns at once while it stays set.
            loader.busy.set(true);
            loader.handler.sendMessage(Message.obtain(loader.handler, 0));
        }
    }

    /**
     * Installs the VIN database shipped as the asset "vindb", unless compareVersions("5.4.8",
     * installed version) returns zero or less. The asset is copied to vindb.zip in the locator
     * directory and installed with the bridge as callback. VIN_DATABASE_STATE reports BEGIN when
     * the install starts, END with false when it is refused, and END with true when nothing was
     * copied.
     */
    private void handleInstallEmbeddedVinDatabase() {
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
            if (database != null && CommonUtils.compareVersions("5.4.8", database.getVersion()) <= 0) {
                result = false;
            }
            if (result) {
                String localPath = locator.dir + "/vindb.zip";
                InputStream inputStream = null;
                try {
                    // An IOException during the copy counts as nothing to install. Other errors
                    // close the stream and are rethrown.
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

    /**
     * Installs the app at args[0]; args[1] is the smart flag. On API 26+ without smart and without
     * install permission, it still calls install with true and, except for XTOOLANYSCAN and
     * SMARTBT, opens the unknown-sources settings. When that returns as REQUEST_INSTALL_PACKAGES,
     * onActivityResult calls onUsbDeviceAttached(null, false) once the permission is granted.
     */
    private void doInstallMasterApp(JSONArray jsonArray) {
        try {
            String url = jsonArray.getString(0);
            boolean smart = jsonArray.getBoolean(1);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !smart) {
                if (!myCordova.getActivity().getPackageManager().canRequestPackageInstalls()) {
                    applicationContext.vciManager.install(url, true);
                    if(!DeviceCompat.getProductType(applicationContext.context).equals("XTOOLANYSCAN") && !DeviceCompat.getProductType(applicationContext.context).equals("SMARTBT"))
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                        iApplicationContextCallback.launchActivityForResult(intent, REQUEST_INSTALL_PACKAGES);
                    }
                    return;
                }
            }
            applicationContext.vciManager.install(url, smart);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens this app's details page in system settings. NEW_TASK lets a non-activity context start
     * it, and a missing settings activity is only logged.
     */
    private static void doGetPermissionsSet() {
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

    /**
     * Groups the flagged third-party accounts by BusinessType, newest UpdateTime first, and
     * answers a JSON map such as {"T":[{"id":"g","account":"a","time":1}]}. Only rows with
     * AccountFlag "1" are read.
     */
    private void getThirdPartyAccounts(CallbackContext context) {
        SQLiteDatabase db = ((MainDatabaseHelper) BizDataDao.InstanceHolder.instance.dbHelper).getWritableDatabase();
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
        if (cursor != null) {
            cursor.close();
        }
        retResult(context, JSON.toJSONString(result), false);
    }

    /**
     * Reports the remaining tryout runs: -1 on tryout-free devices, otherwise the allowed count
     * minus the used count. For example, 10 allowed and 3 used gives 7. No tryout record counts as
     * 0 used.
     */
    private void getTryoutTimesTask() {
        int result = -1;
        if (!DeviceCompat.isTryoutFree(applicationContext.context)) {
            int trialCount = applicationContext.clientConfig.settings.store.getClientProfile().getTryoutTimes();
            TryoutModel model = applicationContext.diagnosticRunner.tryoutGuard.connection.findTryout();
            int currentCount = (model == null ? 0 : model.times);
            result = trialCount - currentCount;
        }
        JavascriptEvent<Integer> event = new JavascriptEvent<Integer>().setCode("RESERVED_TRYOUT_TIMES");
        event.setData(result);
        event.setFrom("TryoutManager");
        retResult(event.toString(), true);
    }

    private void getVCIInfo() {
        VCIInformation info = applicationContext.firmwareManager.loadVciInformation();
        JavascriptEvent<VCIInformation> e = new JavascriptEvent<>();
        e.setCode("VCI_INFO");
        e.setData(info);
        e.setFrom("VCIInformation");
        retResult(e.toString(), true);
    }

    private void getVoltageTask() {
        JavascriptEvent<VoltageModel.Voltage> event = new JavascriptEvent<VoltageModel.Voltage>().setCode("VEHICLE_VOLTAGE");
        event.setData(applicationContext.diagnosticRunner.readVoltage());
        event.setFrom("Voltage");
        retResult(event.toString(), true);
    }

    private static void refreshSubscriptionServiceAction() {
        applicationContext.packageLoader.refresh();
    }

    /**
     * Requests the ECU data file list from the worker as message 0 after 10 ms. The QC01 package,
     * detected here by package name rather than by app id as in downloadEcuDataFile, builds its
     * own request: page 1, up to 1000 entries, with the serial and the session id, so it needs a
     * login. Other builds parse args[0]. With no handler, a StateResult 20002 goes to the bridge.
     */
    private void handleListEcuDataFile(JSONArray args) {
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
            localListParam.SessionID = applicationContext1.packageLoader.loginResult.Result.SessionID;

            EcuDataWorker ecuDataWorker = applicationContext1.ecuDataManager;
            ecuDataWorker.ensureSession();
            Handler handler = ecuDataWorker.getHandlerOrNull();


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
                iApplicationContextCallback.onFileListResult(localStateResult);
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
            Handler handler = ecuDataWorker.getHandlerOrNull();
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
                iApplicationContextCallback.onFileListResult(localStateResult);
            }
        }
    }

    /**
     * Saves the auto-scan report the page edited. The vehicle fields from args[0] go into the
     * current detail, which is re-encoded into the master record. The report is inserted when its
     * guid is unknown; otherwise its remarks and content are updated.
     * DIAGNOSTIC_SAVE_AUTOSCAN_REPORT_DETAIL returns the guid, or null when the insert failed.
     */
    private void saveAutoScanReportTask(JSONArray args) {
        String jsonString = "";
        try {
            if (null != args && !args.isNull(0) && args.length() > 0) {
                jsonString = args.getString(0);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ReportMessage message = JSON.parseObject(jsonString, ReportMessage.class);
        DiagnosticReportDao reportDao = applicationContext.diagnosticRunner.session.reportManager;

        ReportDetailRecord detailRecord = reportDao.getCurrentDetail();
        DiagnosticReportModel model = detailRecord.master;

        if (null != detailRecord.detail) {
            detailRecord.detail.setVehicleName(message.vehicleName);
            detailRecord.detail.setVehicleNumber(message.vehicleNumber);
            detailRecord.detail.setVehicleYear(message.vehicleYear);
            detailRecord.detail.setVin(message.vin);
            detailRecord.detail.setReportName(message.reportName);

            // Mileage and unit are parsed separately; a bad number leaves that field as it was.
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

        // -1 means no stored report has this guid yet.
        if (reportId == -1) {

            ReportController recordController = reportDao.helper;
            // Inserts are made under the report controller's lock, and the guid is kept only when
            // insertReport succeeds.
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

        // ready is set even when the insert failed.
        reportDao.ready = true;
        JavascriptEvent event = new JavascriptEvent();
        event.setCode("DIAGNOSTIC_SAVE_AUTOSCAN_REPORT_DETAIL");
        event.setData(reportGuid);
        event.setFrom("ReportManager");
        retResult(event.toString(), true);
        if (TextUtils.isEmpty(reportGuid)) return;

        // The saved model becomes the current report only when a guid came back.
        reportDao.currentReport = model;
    }

    /**
     * Deletes the third-party account whose Guid is args[0]. Answers "1" when at least one row was
     * deleted.
     */
    private void handleRemoveThirdPartyAccount(JSONArray args, CallbackContext callbackContext) {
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

    private void listStorageNodesTask(String path, boolean recursive) {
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
            if (new File(uiDirPath).exists()) {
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
            JavascriptEvent javascriptEvent = new JavascriptEvent().setCode("PREPARE_LOCAL_UI_PACKAGE_COMPLETED");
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

    private void handleSetApplicationProfile(JSONArray array, CallbackContext context) {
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

    private void handleLoginDownload(JSONArray array) {
        String responseBody = "";
        JsonHelper jsonHelper = JsonHelper.JsonHelperHolder.INSTANCE;
        String accountJson = jsonHelper.getStringAt(array, 0);
        String accountNumber = jsonHelper.parseStringField(accountJson, "accountNumber");
        String accountPassword = jsonHelper.parseStringField(accountJson, "accountPassword");
        String loginUrl = FixedHosts.at("http://203.0.113.58:33451/api/login?u_loginid=%s&u_pwd=%s&sno=%s");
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
            com.alibaba.fastjson.JSONObject responseJson = TextUtils.isEmpty(responseBody) ? null : JSON.parseObject(responseBody);
            responseBody = responseJson == null ? "" : responseJson.getString("code");
            DeviceInfoHandler.overrideCode = (!TextUtils.isEmpty(responseBody) && responseBody.equals("0")) ? 1 : 0;
        }
        JavascriptEvent javascriptEvent = new JavascriptEvent();
        javascriptEvent.setCode("EVENT_USER_ADVANCED_LOGIN");
        javascriptEvent.setData(responseBody);
        retResult(javascriptEvent.toString(), true);
    }

    private void doOpenWifiSystem() {
        closeWifiSystemTask();
        wifiManager = new WifiMonitor(applicationContext.context);
        WifiMonitor monitor = wifiManager;
        WifiScanManager scanManager;
        synchronized (monitor) {
            if (monitor.scanner == null) {
                monitor.scanner = new WifiScanManager(monitor.context, monitor.wifiManager);
            }
            scanManager = monitor.scanner;
        }
        scanner = scanManager;
        scanManager.listener = iApplicationContextCallback;
        // start listening for wifi state changes and scan results only once
        synchronized (scanManager) {
            if (!scanManager.scanning) {
                scanManager.scanning = true;
                scanManager.handlerThread = new HandlerThread("WifiScannerNotifyThread");
                scanManager.handlerThread.start();
                scanManager.handler = scanManager.new ScanHandler(scanManager.handlerThread.getLooper());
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
        JavascriptEvent javascriptEvent = new JavascriptEvent().setCode("WIFI_STATE");
        javascriptEvent.setData(wifiManager.wifiManager.isWifiEnabled() ? WifiManager.WIFI_STATE_ENABLED : WifiManager.WIFI_STATE_DISABLED);
        javascriptEvent.setFrom("WifiManager");
        retResult(javascriptEvent.toString(), true);
    }

    private void handleOpenWechatMiniProgram() {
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

    private void doOpenMediaSystem(CallbackContext context) {
        returnNoResult(context);
        if (null == cameraManager) {
            cameraManager = new UriPathResolver(myCordova.getActivity(), iApplicationContextCallback);
        }
        JavascriptEvent javascriptEvent = new JavascriptEvent().setCode("MEDIA_STATE");
        javascriptEvent.setData(1);
        javascriptEvent.setFrom("MediaManager");
        retResult(javascriptEvent.toString(), true);
    }

    private void permissionStatementTask() {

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

    private void handleSetApplicationProfileCulture(String applicationProfileString, CallbackContext callbackContext) {
        if (applicationProfileString == null || (applicationProfileString.isEmpty())) {
            sendPluginResult(callbackContext, "0");
            return;
        }
        try {
            ApplicationProfile appProfile = JSON.parseObject(applicationProfileString, ApplicationProfile.class);
            String curCulture = myApplication.settingsProfile.profileManager.getUserProfile().getPreCulture();
            appProfile.getUserProfile().setPreCulture(curCulture);

            UserProfile oldUserProfile;

            UserProfile newUserProfile = appProfile.getUserProfile();
            if (newUserProfile == null) {
                sendPluginResult(callbackContext, "0");
                return;
            }
            oldUserProfile = myApplication.settingsProfile.profileManager.getApplicationProfile(false).getUserProfile();
            //判断已经设置
            if (TextUtils.equals(JSON.toJSONString(myApplication.settingsProfile.profileManager.getApplicationProfile(false)), applicationProfileString)) {
                sendPluginResult(callbackContext, "0");
                return;
            }
            if (applicationContext.clientConfig.settings.logoUploadEnabled &&
                    TextUtils.equals(AppHelper.getPackageName(AppContextHolder.getContext()), "com.ralmezo.NITRO")) {
                //判断Logo是不是oss或者本地
                if (!TextUtils.isEmpty(newUserProfile.getLogo1()) && !newUserProfile.getLogo1().contains("oss")) {
                    String strLogo = applicationContext.reportUploader.uploadLogo(DeviceCompat.getSerialNo(AppContextHolder.getContext()), newUserProfile.getLogo1());
                    if (TextUtils.isEmpty(strLogo) || !strLogo.contains("oss")) {
                        newUserProfile.setLogo1("");
                    } else {
                        newUserProfile.setLogo1(strLogo);
                    }
                }
                if (!TextUtils.isEmpty(newUserProfile.getLogo2()) && !newUserProfile.getLogo2().contains("oss")) {
                    String strLogo = applicationContext.reportUploader.uploadLogo(DeviceCompat.getSerialNo(AppContextHolder.getContext()), newUserProfile.getLogo2());
                    if (TextUtils.isEmpty(strLogo) || !strLogo.contains("oss")) {
                        newUserProfile.setLogo2("");
                    } else {
                        newUserProfile.setLogo2(strLogo);
                    }
                }
            }
            myApplication.settingsProfile.profileManager.getApplicationProfile(false).setUserProfile(newUserProfile);

            //上一次设置的蓝牙替换成新设置的蓝牙
            UserProfile.FavouriteBluetoothDevice service = newUserProfile.getLastBluetoothDevice();
            if (service != null && !TextUtils.isEmpty(service.getMac())) {
                myApplication.settingsProfile.profileManager.getApplicationProfile(false).getUserProfile()
                        .setLastBluetoothDeviceByMac(service.getMac());
                if (oldUserProfile != null) {
                    UserProfile.FavouriteBluetoothDevice oldDevice = oldUserProfile.getLastBluetoothDevice();
                    if (oldDevice != null && !TextUtils.equals(oldDevice.getMac(), service.getMac())) {
                        applicationContext.vciConnector.resetConnection();
                    }
                }
            }

            //判断序列号变动记录
            if (TextUtils.isEmpty(newUserProfile.getVciSerialNo()) && !TextUtils.isEmpty(oldUserProfile.getVciSerialNo())) {
                newUserProfile.setVciSerialNo(oldUserProfile.getVciSerialNo());
            }
            boolean cultureChanged = false;
            if (oldUserProfile != null) cultureChanged = !newUserProfile.getCulture().equals(oldUserProfile.getCulture());
            if (cultureChanged) {
                if (!DeviceChecks.isEcuFlashApp()) {
                    ModelProfile modelProfile = myApplication.settingsProfile.profileManager.getModelProfile();
                    //加载语言相关网络配置
                    ServerUrlConfig.applyServiceUris(modelProfile, newUserProfile.getCulture());
                    myApplication.settingsProfile.profileManager.getApplicationProfile(false).setModelProfile(modelProfile);
                }
                changeLanguage(newUserProfile.getCulture());
                if (DeviceCompat.getDeviceType(AppContextHolder.getContext()).equalsIgnoreCase("D9HD") && !newUserProfile.getCulture().toLowerCase(Locale.ENGLISH).contains("cn")) {
                    myApplication.settingsProfile.profileManager.getModelProfile().setSupportPDFFile(true);
                }
            }
            myApplication.settingsProfile.profileManager.save();
            if (cultureChanged) {
                applicationContext.packageUpdaterManager.reload(true);
            }
            sendPluginResult(callbackContext, "1");
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    private void applyApplicationProfileBluetooth() {
        ApplicationProfile settings = getApplicationProfile();
        if (settings == null) {
            return;
        }

        JavascriptEvent event = new JavascriptEvent<>();
        event.setCode("EVENT_X_SETTINGS_CHANGE");
        event.setData(settings.toString());
        retResult(event.toString(), true);

        setApplicationProfile(null, settings.toString());
    }

    private void setWifiStateTask(JSONArray data){
        boolean state = false;
        //region  解析参数
        String stateName = "";
        try {
            if(data != null && !data.isNull(0) && data.length() > 0) {
                stateName = data.getString(0);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        state = TextUtils.equals(stateName, "1");
        //endregion

        if (wifiManager == null) {
            return;
        }
        wifiManager.wifiManager.setWifiEnabled(state);  //启用Wifi
    }

    private void doShareFileToWechat(JSONArray data) {
        JavascriptEvent<JavascriptEvent.RestApiResult> eventResult = new JavascriptEvent<>();
        JavascriptEvent.RestApiResult  datas = new JavascriptEvent.RestApiResult();
        eventResult.setCode("WECHAT_SHARE_RESULT");
        eventResult.setFrom("WechatShare");

        boolean ishave = false;
        PackageManager pm = this.cordova.getContext().getPackageManager();
        List<PackageInfo> list = pm.getInstalledPackages(0);
        if (list != null) {
            for (int i = 0; i < list.size(); ++i) {
                String name = list.get(i).packageName;
                if ("com.tencent.mm".equals(name)) {
                    ishave = true;
                    break;
                }
            }
        }


        if (!ishave) {
            datas.errorCode = 20002;
            eventResult.setData(datas);
            retResult(eventResult.toString(), true);
            return;
        } 
        String filePath = "";
        try {
            if(data != null && !data.isNull(0) && data.length() > 0) {
                filePath = data.getString(0);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        File file = new File(filePath);

        if (file.exists()) {
            Log.e("SHARE_FILE_PATH", file.getAbsolutePath());
            Context context = this.cordova.getActivity();
            Intent intent = new Intent();
            intent.setPackage("com.tencent.mm");
            intent.setAction("android.intent.action.SEND");
            String type="*/*";
            //获取文件类型
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();

            if (file.getAbsolutePath() != null) {
                try {  
                    mmr.setDataSource(file.getAbsolutePath());
                    String mmarType = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
                    type =  mmarType;
                } catch (Exception ex) {
                    type = "*/*";
                }

            }
            intent.setType(type);
            Uri uri = null;
            try {
                if (context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.N) {
                    uri = androidx.core.content.FileProvider.getUriForFile(context,
                            context.getApplicationContext().getPackageName(), file);
                } else {
                    uri = Uri.fromFile(file);
                }

                intent.putExtra(Intent.EXTRA_STREAM, uri);
            } catch (Exception e) {
                e.printStackTrace();
            }
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            int version = 0;
            try {
                version = context.getPackageManager().getPackageInfo("com.tencent.mm", 0).versionCode;
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (version > 1380) {
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_STREAM, uri);
            }
            context.grantUriPermission("com.tencent.mm", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(Intent.createChooser(intent, file.getName()));
        } else {
            datas.errorCode = 40001;
            eventResult.setData(datas);
            retResult(eventResult.toString(), true);
        }
    }
 
    private void doStartDataStreamExport(String savePath) {
        boolean result = applicationContext.diagnosticRunner.startCsvRecord(savePath);

        JavascriptEvent.DataStreamExporterState state = new JavascriptEvent.DataStreamExporterState();
        state.optCode = "START";
        state.state = result;
        state.exportPath = RecordPaths.getCsvRecordsPath(AppContextHolder.getContext());

        JavascriptEvent<JavascriptEvent.DataStreamExporterState> event = new JavascriptEvent<>();
        event.setFrom("DataStreamExporter");
        event.setData(state);
        event.setCode("DATA_STREAM_EXPORTER_STATE");
        retResult(event.toString(), true);
    }

    private void recordDataStreamTask() {

        boolean result = applicationContext.diagnosticRunner.startCdsRecord();

        JavascriptEvent.DataStreamRecorderState state = new JavascriptEvent.DataStreamRecorderState();
        state.optCode = "START";
        state.state = result;

        JavascriptEvent<JavascriptEvent.DataStreamRecorderState> event = new JavascriptEvent<>();
        event.setFrom("DataStreamRecorder");
        event.setData(state);
        event.setCode("DATA_STREAM_RECORDER_STATE");
        retResult(event.toString(), true);
    }

    private void handleStartScanBluetoothDevices(JSONArray data) {
        if (bluetoothScanner == null) {
            bluetoothScanner = new BluetoothScanner(applicationContext.context);
            bluetoothScanner.resultListener = iApplicationContextCallback;
        }
        try {
            JSONArray arrayData = (JSONArray) data.get(0);
            if (arrayData != null && arrayData.length() > 0) {
                String[] strs = new String[arrayData.length()];
                for (int i = 0; i < arrayData.length(); i++) {
                    String str = arrayData.getString(i);
                    strs[i] = str;
                }
                BluetoothScanner scanner = bluetoothScanner;
                synchronized (scanner) {
                    scanner.startScan(new DeviceNamePrefixFilter(strs));
                }
            }
        } catch (Exception exc) {
            throw new RuntimeException(exc);
        }
    }

    private void startSelfTestTask() {
        DiagnosticRunner runner = applicationContext.diagnosticRunner;
        // 等待上一次的诊断包结束，最多等待100次，每次50毫秒
        if (runner.session.packageInfo != null) {
            int retries = 100;
            while (retries > 0) {
                retries--;
                if (runner.session.packageInfo == null) {
                    break;
                }
                ThreadUtils.sleep(50);
            }
        }
        if (runner.session.packageInfo != null) {
            Log.e("DiagnosticRunner", ">>>>>>>>>>>>>\u4e0a\u4e00\u6b21\u7684\u8bca\u65ad\u5305\u672a\u7ed3\u675f....");
        }
        Log.e("DiagnosticRunner", ">>>>>>>>>>>>>\u5f00\u59cb\u81ea\u68c0....");
        DiagnosticPackageInfo info = new DiagnosticPackageInfo();
        info.setApplicationId("LXH_SELFTEST");
        info.setDescription("This is a virtual package for self testing of vci.");
        info.setSelectedCulture(runner.settings.getUserProfile().getCulture());
        info.setSchema("SchemaV1");
        info.setKeywords(runner.settings.getModelProfile().getSelfTestList());
        boolean result = false;
        runner.preparePackage(info);
        if (runner.vciManager.current == null) {
            Log.e("DiagnosticRunner", ">>>>>>>>>>>>this.vci.getChannel() == null");
            Boolean.TRUE.equals(runner.settings.getModelProfile().getBleVCI());
            BluetoothDeviceManager.reset();
        } else {
            runner.session.packageInfo = info;
            result = runner.runPackage(info);
        }

        JavascriptEvent event = new JavascriptEvent<>();
        event.setCode("SELF_TEST_STATE");
        event.setData(result);
        event.setFrom("DAVMService");
        retResult(event.toString(), true);
    }

    private void doStartUrlDownload(String url) {
        JavascriptEvent.UserDownloadState state = new JavascriptEvent.UserDownloadState();
        state.state = "START";
        state.url = url;

        JavascriptEvent<JavascriptEvent.UserDownloadState> event = new JavascriptEvent<>();
        event.setFrom("UserUrlDownload");
        event.setData(state);
        event.setCode("URL_DOWNLOAD_START");
        retResult(event.toString(), true);

        String[] urls = new String[]{url};

        if (downloadTaskManager == null) {
            downloadTaskManager = new DownloadEnqueuer(iApplicationContextCallback);
        }

        //设置下载相关参数
        DownloadParameter param = new DownloadParameter();
        param.setServiceName("UserDefined");
        param.setShowProgress(true);

        String absoluteSDCardPath = Environment.getExternalStorageDirectory().getPath();
        String pathSplit = File.separator;        
        if (DeviceCompat.getDeviceProfile(AppContextHolder.getContext()) == 8) {
            absoluteSDCardPath = AppContextHolder.getContext().getExternalFilesDir(null).getAbsolutePath(); 
        }
        String targetDir = absoluteSDCardPath + pathSplit + "Diagnosis";
        File file = new File(targetDir);
        if (!file.exists()) {
            file.mkdirs();
        }
        param.setTargetDir(targetDir);
        param.setUrls(urls);
        if (!downloadTaskManager.enqueue(param)) {
            Log.e("downloadTaskManager", "add download task failed.");
        }
    }

    private void stopDataStreamExportTask() {
        String filePath = applicationContext.diagnosticRunner.stopCsvRecord();

        JavascriptEvent.DataStreamExporterState state = new JavascriptEvent.DataStreamExporterState();
        state.optCode = "STOP";
        state.state = true;
        if(!TextUtils.isEmpty(filePath) && AppContextHolder.getContext().getPackageName().equals("com.ralmezo.H6DPHONE")) {
            state.exportFilePath = filePath;
        }

        JavascriptEvent<JavascriptEvent.DataStreamExporterState> event = new JavascriptEvent<>();
        event.setFrom("DataStreamExporter");
        event.setData(state);
        event.setCode("DATA_STREAM_EXPORTER_STATE");
        retResult(event.toString(), true);
    }

    private void doStopDataStreamRecord() {

        applicationContext.diagnosticRunner.stopCdsRecord();

        JavascriptEvent.DataStreamRecorderState state = new JavascriptEvent.DataStreamRecorderState();
        state.optCode = "STOP";
        state.state = true;

        JavascriptEvent<JavascriptEvent.DataStreamRecorderState> event = new JavascriptEvent<>();
        event.setFrom("DataStreamRecorder");
        event.setData(state);
        event.setCode("DATA_STREAM_RECORDER_STATE");
        retResult(event.toString(), true);
    }

    private static void handleStopSelfTest() {
        DiagnosticRunner runner = applicationContext.diagnosticRunner;
        Log.d("DiagnosticRunner", " stop SelfTest");
        DiagnosisSession session = runner.session;
        if (session != null) {
            DiagnosticPackageInfo runningPackage = session.packageInfo;
            // 只有正在运行的是自检包时才停止
            if (runningPackage != null && runningPackage.getApplicationId().equals("LXH_SELFTEST")) {
                runner.appContext.dummyClient.stopPackage(true);
            }
        }
    }

    private void doTopologyFaultCode(JSONArray data) {
        JavascriptEvent event = new JavascriptEvent<>();
        event.setCode("EVENT_TOPOLOGY_FIG_FAULT_CODE");
        try {
            JSONObject canonicalReq = null;
            if(data != null && !data.isNull(0) && data.length() > 0) {
                canonicalReq  = data.getJSONObject(0);
            }
            JSONArray items = canonicalReq.getJSONArray("reqDtc");
            if(FaultCodeFinder.instance == null) {
                FaultCodeFinder.instance = new FaultCodeFinder();
            }           
            event.setData(FaultCodeFinder.instance.queryTopologyFaultCode(applicationContext, items));
            Log.i("PluginCore", "runlink: " + event.toString());
        } catch (Exception e) {
            e.printStackTrace();
            event.setData("{\"ErrorCode\":20001}");
        }

        retResult(currentCallback, event.toString(), true);
    }

    private void updateDiagReportTask(JSONArray data) {
        String strData = "";
        try {
            if (data != null && !data.isNull(0) && data.length() > 0) {
                strData = data.getString(0);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        DiagnosticReportModel report = JSON.parseObject(strData, DiagnosticReportModel.class);
        boolean result = false;
        if (report != null) {
            DiagnosticReportDao diagReportDao = applicationContext.diagnosticRunner.session.reportManager;
            CachedDbAccess db = diagReportDao.database;
            // 文本值通过参数绑定
            List<String> args = new ArrayList<>();
            StringBuilder sqlBuilder = new StringBuilder().append("UPDATE diag_report SET att_file1=");
            appendNullableParam(sqlBuilder, args, report.att_file1);
            sqlBuilder.append(",att_file2=");
            appendNullableParam(sqlBuilder, args, report.att_file2);
            sqlBuilder.append(",att_file3=");
            appendNullableParam(sqlBuilder, args, report.att_file3);
            sqlBuilder.append(",remarks=");
            appendNullableParam(sqlBuilder, args, report.remarks);
            if (!TextUtils.isEmpty(report.bill_order)) {
                sqlBuilder.append(",bill_order=?");
                args.add(report.bill_order);
            }
            if (!TextUtils.isEmpty(report.cust_name)) {
                sqlBuilder.append(",cust_name=?");
                args.add(report.cust_name);
            }
            if (!TextUtils.isEmpty(report.cust_email)) {
                sqlBuilder.append(",cust_email=?");
                args.add(report.cust_email);
            }
            if (!TextUtils.isEmpty(report.cust_tel)) {
                sqlBuilder.append(",cust_tel=?");
                args.add(report.cust_tel);
            }
            if (!TextUtils.isEmpty(report.cust_addr)) {
                sqlBuilder.append(",cust_addr=?");
                args.add(report.cust_addr);
            }
            sqlBuilder.append(" WHERE report_id=?;");
            args.add(String.valueOf(report.reportId));
            String sql = sqlBuilder.toString();
            result = db.execute(sql, args.toArray(new String[0]));
        }

        JavascriptEvent event = new JavascriptEvent<>();
        event.setCode("DIAGNOSTIC_REPORT_UPDATE_RESULT");
        event.setData(result);
        event.setFrom("ReportManager");
        retResult(event.toString(), true);
    }

    private static void appendNullableParam(StringBuilder sql, List<String> args, String value) {
        if (TextUtils.isEmpty(value)) {
            sql.append("NULL");
        } else {
            sql.append("?");
            args.add(value);
        }
    }

    private void updateDiagReportExTask(JSONArray data) {
        boolean result = false;
        String strData = "";
        try {
            if (data != null && !data.isNull(0) && data.length() > 0) {
                strData = data.getString(0);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ReportDetailRecord report = null;
        try {
            report = JSON.parseObject(strData, ReportDetailRecord.class);
        } catch (Exception ex) {
            Log.d("PluginCore", "updateDiagReportEx error:" + ex.getMessage());
        }
        if (report != null) {
            DiagnosticReportDao diagReportDao = applicationContext.diagnosticRunner.session.reportManager;
            byte[] content = BlobCodec.encode(JSON.toJSONString(report.detail));
            DiagnosticReportModel master = report.master;
            result = diagReportDao.updateRemarksAndContent(master.reportId, master.remarks, content);
        }

        JavascriptEvent event = new JavascriptEvent<>();
        event.setCode("DIAGNOSTIC_REPORT_UPDATE_RESULT");
        event.setData(result);
        event.setFrom("ReportManager");
        retResult(event.toString(), true);
    }



    private void uploadVinTask(JSONArray args) {
        JavascriptEvent.UploadVinResult r = new JavascriptEvent.UploadVinResult();
        try {
            final boolean net = applicationContext.clientConfig.environment.networkAvailable;
            if (net) {
                final String json;
                String temp = null;
                try {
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
                            if (this.vinUploader == null) {
                                this.vinUploader = new VINUploader(applicationContext.clientConfig, ((LoginServiceResult) oop.Result).SessionID, iApplicationContextCallback);
                            }
                            p.CultureInfo = applicationContext.clientConfig.environment.settingsStore.getProfile().getCulture();
                            p.SessionID = ((LoginServiceResult) oop.Result).SessionID;
                            VINUploader uploader = this.vinUploader;
                            boolean v;
                            // only one upload at a time, and only with a VIN and a car model
                            if (!uploader.uploading.get() && !TextUtils.isEmpty(p.vin) && !TextUtils.isEmpty(p.carmodel)) {
                                try {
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

        if (!r.state) {
            JavascriptEvent<JavascriptEvent.UploadVinResult> obj = new JavascriptEvent<>();
            obj.setFrom("VINUploader");
            obj.setData(r);
            obj.setCode("UPLOAD_VIN_RESULT");
            this.retResult(obj.toString(), true);
        }
    }

    private void vciFwUpgradeTask() {
        FirmwareUpgrader manager = applicationContext.firmwareManager;
        JavascriptEventBridge callback = this.iApplicationContextCallback;
        synchronized (manager.listeners) {
            if (callback != null && !manager.listeners.contains(callback))
                manager.listeners.add(callback);
        }
        if (!manager.isStarted())
            manager.start();
        Handler h = manager.getHandlerOrNull();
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

        callbackContext.success("");
        android.os.Message m = this.mainThreadHandler.obtainMessage(2);
        this.mainThreadHandler.sendMessageDelayed(m, 5000);
        this.applicationContext.clientConfig.registerNetworkListener(this);
        DiagnosticAppManager d = this.applicationContext;
        if (d.clientConfig.environment.networkAvailable) {
            ReportDataUploader uploader = d.reportUploader;
            synchronized (uploader) {
                uploader.setRequestCode(ReportDataUploader.REQUEST_ALL);
                Handler h;
                try {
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
            if (eventCallbackContext == null)
                return;
            // the number is a placeholder, replaced by the raw model info after serialization
            JavascriptEvent j = new JavascriptEvent<>();
            j.setCode("LOCAL_TP_MODEL_INFO");
            j.setData(1234);
            j.setFrom("PackageManager");
            String json = j.toString();
            json = json.replace("1234", modelInfo);
            this.retResult(json, true);
        }
    }

    private void refreshChanneState() {
        List<Channel> channels = applicationContext.vciConnector.getOpenChannels();
        if (channels == null || channels.size() == 0) {
        } else {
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

        DiagnosticReportDao dao = applicationContext.diagnosticRunner.session.reportManager;
        boolean ok = false;
        DiagnosticReportModel d = dao.database.findReportById(reportId);
        if (d == null)
            ok = true;
        else
            ok = dao.deleteReport(d);

        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, ok ? "1" : "0");
        pluginResult.setKeepCallback(false);
        callbackContext.sendPluginResult(pluginResult);
    }

    private void restAPI(CallbackContext callbackContext, JSONArray args) {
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
            String nameText = null;
            try {
                if (null != args && !args.isNull(0) && args.length() > 0) {
                    nameText = args.getString(0);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            final String name = nameText == null ? "" : nameText;

            String modeText = "";
            try {
                if (null != args && !args.isNull(1) && 1 < args.length()) {
                    modeText = args.getString(1);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // A missing mode leaves modeText as "", so parseInt throws; the outer catch only logs,
            // nothing runs and the callback is not answered.
            int mode = Integer.parseInt(modeText);
            String ssid = null;

            List<String> values = new ArrayList<String>();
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
            Integer.parseInt(JsonHelper.JsonHelperHolder.INSTANCE.getStringAt(args, 2));
            String assemblyName = JsonHelper.JsonHelperHolder.INSTANCE.getStringAt(args, 3);
            String classFullName = JsonHelper.JsonHelperHolder.INSTANCE.getStringAt(args, 4);

            List<String> values = new ArrayList<String>();
            String[] params = new String[values.size()];
            values.toArray(params);
            values.clear();

            applicationContext.diagnosticRunner.runThirdPartyPackage(pName, pVersion, assemblyName, args.toString(), classFullName, params);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void scoreEcuDataFile(CallbackContext callbackContext, JSONArray args) throws JSONException {
        String s = args.getJSONObject(0).toString();
        UserScoreParameter obj = JSON.parseObject(s, UserScoreParameter.class);

        this.returnNoResult(callbackContext);

        boolean sent = false;
        EcuDataWorker e = applicationContext.ecuDataManager;
        e.ensureSession();
        Handler h = e.getHandlerOrNull();
        if (h != null) {
            android.os.Message m = h.obtainMessage(2);
            m.obj = obj;
            h.sendMessageDelayed(m, 10);
            sent = true;
        }

        if (!sent) {
            StateResult result = new StateResult<>();
            result.code = 20002;
            iApplicationContextCallback.onUserScoreResult(result);
        }
    }

    private void sendServerTime() {
        boolean isNet = applicationContext.clientConfig.environment.networkAvailable;
        com.alibaba.fastjson.JSONObject jsonObj = new com.alibaba.fastjson.JSONObject();

        JavascriptEvent restApiResult = new JavascriptEvent<>();
        String tampStr = DiagnosisPaths.readFileText(DiagnosisPaths.getOperatingRecordDir(AppContextHolder.getContext()) + "/Timestamp.json");
        jsonObj.put("isNet", isNet);
        Log.d("PluginCore", "send service time ." + tampStr + "." + jsonObj.get("isNet"));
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
        if (DeviceCompat.getDeviceMode(AppContextHolder.getContext()) == 2) {
            if (new File(new StringBuilder()
                    .append(Environment.getExternalStorageDirectory().getPath()).append(File.separator).append("update.txt").toString()).exists()) {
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
        uiHelper.dialog.show();
        Window window = uiHelper.dialog.getWindow();
        window.setContentView(uiHelper.contentView);
        WindowManager.LayoutParams lp = window.getAttributes();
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
        applicationContext.packageManager.uninstall(packageName);
        applicationContext.packageUpdaterManager.removePackage(packageName);
        applicationContext.packageUpdaterManager.packagesChanged = true;
    }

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
        MainActivity a = (MainActivity) cordova.getActivity();
        a.setApplicationPlugin(this);
        this.mainThreadHandler = a.getMainThreadHandler();
        this.myApplication = (DiagnosticApplication) this.myCordova.getActivity().getApplication();

        this.advancePermissionManager = new AdvancePermissionManager();
        Boolean isIgnoreCheckPermission = this.myApplication.settingsProfile.store.getConfiguration().getSupportShowPrivacyPolicy();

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

        if (applicationContext == null) {
            applicationContext = new DiagnosticAppManager(this.myApplication.settingsManager);

            this.iApplicationContextCallback = new JavascriptEventBridge(this, DiagnosticApplicationPlugin.applicationContext, this.currentCallback, this.myCordova);
            this.iApplicationContextCallback.uiInstallStage = 1;

            applicationContext.addListener(this.iApplicationContextCallback);

            applicationContext.start();
            applicationContext.packageCache.registerCallback(this.iApplicationContextCallback);
            applicationContext.clientConfig.environment.settingsStore.getProfile().setAutoDownloadAndInstallAvailableNewPackages(false);
        } else {
            this.iApplicationContextCallback = new JavascriptEventBridge(this, DiagnosticApplicationPlugin.applicationContext, this.currentCallback, this.myCordova);
            applicationContext.addListener(this.iApplicationContextCallback);

            this.iApplicationContextCallback.uiInstallStage = 2;

            applicationContext.packageCache.registerCallback(this.iApplicationContextCallback);
            applicationContext.start();
        }
        SystemWebView systemWebView = (SystemWebView) ((SystemWebViewEngine) this.webView.getEngine()).getView();
        this.printAdapter = new FilePathHandler(systemWebView, this.iApplicationContextCallback);

        this.mainThreadHandler.printer = this.printAdapter;

        Log.e("PluginCore", ">>>>>>>>>>>>initialize finish");
    }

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
                boolean cloudConnected = appContext.clientConfig.config.connected;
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
                SessionManager packageLoader = currentContext.packageLoader;
                OperatingResult lastResult = packageLoader.loginResult;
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
                case REQUEST_CAMERA:
                    try {
                        UriPathResolver manager = this.cameraManager;
                        Uri captureUri = manager.uri;
                        Intent scanIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
                        scanIntent.setData(captureUri);
                        manager.activity.sendBroadcast(scanIntent);
                        Uri capturedUri = manager.uri;
                        Log.d("PluginCore", "Capture image to:" + capturedUri);
                        notifyMediaPath(capturedUri.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                        notifyMediaPath("");
                    }
                    return;
                case REQUEST_ALBUM:
                    try {
                        String pickedPath = this.cameraManager.getPathFromIntent(data);
                        Log.d("PluginCore", "Pick image from: " + pickedPath);
                        notifyMediaPath("file://" + pickedPath);
                    } catch (Exception e) {
                        e.printStackTrace();
                        notifyMediaPath("");
                    }
                    return;
                case REQUEST_BARCODE_SCAN:
                    try {
                        String barcode = data.getStringExtra("SCAN_RESULT");
                        Log.d("PluginCore", "Scanned barcode: " + barcode);
                        postScanBarcodeResult(barcode);
                    } catch (Exception e) {
                        e.printStackTrace();
                        postScanBarcodeResult("");
                    }
                    return;
                case REQUEST_INSTALL_PACKAGES:
                    if (Build.VERSION.SDK_INT >= 26
                            && this.myCordova.getActivity().getPackageManager().canRequestPackageInstalls()) {
                        applicationContext.vciManager.onUsbDeviceAttached(null, false);
                    }
                    return;
                case REQUEST_EXTERNAL_CODE:
                    return;
                default:
                    break;
            }
        } else {
            if (reqCode == 2987) {
                setImagePickResult("");
                return;
            }
            if (reqCode == REQUEST_INSTALL_PACKAGES) {
                if (Build.VERSION.SDK_INT >= 26
                        && this.myCordova.getActivity().getPackageManager().canRequestPackageInstalls()) {
                    applicationContext.vciManager.onUsbDeviceAttached(null, false);
                }
                return;
            }
            if (REQUEST_EXTERNAL_CODE == reqCode) {
                if (reqCode == REQUEST_EXTERNAL_CODE && Build.VERSION.SDK_INT >= 30) {
                    if (!Environment.isExternalStorageManager()) {
                        System.exit(0);
                    } else {
                        applicationContext.updateHandler.checkUpdate();
                        Objects.requireNonNull(applicationContext.updateHandler);
                    }
                }
            } else if (REQUEST_BARCODE_SCAN != reqCode && REQUEST_BLUETOOTH == reqCode) {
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
        plugin.recordDataStreamTask();
    }

    public static void invokeStopDataStreamExport(DiagnosticApplicationPlugin plugin) {
        plugin.stopDataStreamExportTask();
    }

    public static void invokeStartDataStreamPlay(DiagnosticApplicationPlugin plugin) {
        plugin.startDataStreamPlayback();
    }

    public static void invokeStopDataStreamPlay(DiagnosticApplicationPlugin plugin) {
        plugin.stopDataStreamPlayback();
    }

    public static void invokePauseDataStreamPlay(DiagnosticApplicationPlugin plugin) {
        plugin.pauseDataStreamPlayAction();
    }

    public static void invokeResumeDataStreamPlay(DiagnosticApplicationPlugin plugin) {
        plugin.resumeDataStreamPlayback();
    }

    public static void invokeGetMaintainDoc(DiagnosticApplicationPlugin plugin) {
        plugin.getMaintainDoc();
    }

    public static void invokeStartSelfTest(DiagnosticApplicationPlugin plugin) {
        plugin.startSelfTestTask();
    }

    public static void invokeGetVCIInfo(DiagnosticApplicationPlugin plugin) {
        plugin.getVCIInfo();
    }

    public static void invokeActivateAdas(DiagnosticApplicationPlugin plugin, JSONArray args) {
        plugin.activateAdasRequest(args);
    }


    public static void invokeDownloadEcuDataFile(DiagnosticApplicationPlugin plugin, JSONArray args){
        plugin.downloadEcuDataFile(args);
    }

    public static void invokeGetEcuDataLocalBackups(JSONArray args){
        getEcuDataLocalBackups(args);
    }

    public static void invokeAppendBPICUrl(DiagnosticApplicationPlugin plugin, JSONArray args){
        plugin.appendBpicUrlRequest(args);
    }

    public static void invokeRepairList(DiagnosticApplicationPlugin plugin){
        plugin.repairListRequest();
    }

    public static void invokeRepairChildTable(DiagnosticApplicationPlugin plugin, JSONArray args){
        plugin.repairChildTableRequest(args);
    }

    public static void invokeOpenApp(DiagnosticApplicationPlugin plugin, JSONArray args){
        plugin.openAppAction(args);
    }

    public static void invokeClearLingPaoCertificate(DiagnosticApplicationPlugin plugin, CallbackContext ctx){
        plugin.doClearLingPaoCertificate(ctx);
    }

    public static void invokeActivateSubscriptionService(){
        refreshSubscriptionCaches();
    }

    public static void invokeRefreshSubscriptionService(){
        refreshSubscriptionServiceAction();
    }

    public static void invokeSendPhoneVerifyCode(DiagnosticApplicationPlugin plugin, String phoneNo, String action){
        plugin.sendPhoneVerifyCodeAction(phoneNo, action);
    }

    public static void invokeGetThirdPartyAccounts(DiagnosticApplicationPlugin plugin, CallbackContext cc){
        plugin.getThirdPartyAccounts(cc);
    }

    public static void invokeCopyStorageNode(DiagnosticApplicationPlugin plugin, JSONArray jsonArray){
        plugin.copyStorageNode(jsonArray);
    }

    public static void invokeRemoveStorageNode(DiagnosticApplicationPlugin plugin, JSONArray jsonArray){
        plugin.removeStorageNodeAction(jsonArray);
    }

    public static void invokeSetApplicationProfileUnit(DiagnosticApplicationPlugin plugin, String value){
        plugin.applyUnitSetting(value);
    }

    public static void invokeSetApplicationProfileCulture(DiagnosticApplicationPlugin plugin, String value){
        plugin.applyCultureSetting(value);
    }

    public static void invokeSetApplicationProfileBluetooth(DiagnosticApplicationPlugin plugin){
        plugin.applyApplicationProfileBluetooth();
    }

    public static void invokeConnectWifi(DiagnosticApplicationPlugin plugin, JSONArray jsonArray){
        plugin.connectWifi(jsonArray);
    }

    public static void invokeDiagnosticSelectListEx(JSONArray jsonArray){
        diagnosticSelectListEx(jsonArray);
    }

    public static void invokeDiagnosticBackEx(JSONArray jsonArray){
        diagnosticBackEx(jsonArray);
    }

    public static void invokeUpdateDiagReport(DiagnosticApplicationPlugin plugin, JSONArray jsonArray){
        plugin.updateDiagReportTask(jsonArray);
    }

    public static void invokeUpdateDiagReportEx(DiagnosticApplicationPlugin plugin, JSONArray jsonArray){
        plugin.updateDiagReportExTask(jsonArray);
    }

    public static void invokeCommitFeedBackInfo(DiagnosticApplicationPlugin plugin, JSONArray jsonArray){
        plugin.commitFeedBackInfo(jsonArray);
    }

    public static void invokeGetBoundBluetooth(DiagnosticApplicationPlugin plugin, String value){
        plugin.getBoundBluetooth(value);
    }

    public static void invokeGetBoundBluetoothAsyn(DiagnosticApplicationPlugin plugin){
        plugin.doGetBoundBluetoothAsyn();
    }

    public static void invokeStartUrlDownload(DiagnosticApplicationPlugin plugin, String value){
        plugin.startUrlDownloadTask(value);
    }

    public static void onNetSpeedChanged(DiagnosticApplicationPlugin plugin, String value){
        plugin.doFlowMonitoring(value);
    }

    public static void invokeAddMenuPath(JSONArray jsonArray){
        addMenuPathRequest(jsonArray);
    }

    public static void invokeCommonPost(DiagnosticApplicationPlugin plugin, String url, String data){ plugin.commonPost(url, data);}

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
        ArrayList<BluetoothDevice> lstDevice = BluetoothDeviceManager.getBondedDeviceList();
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

    private void enableBluetoothTask() {
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        this.myCordova.startActivityForResult(this, enableBtIntent, REQUEST_BLUETOOTH);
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
                        .session.reportManager.database;
                boolean result = false;
                try {
                    result = reportDao.execute("DELETE FROM diag_report;", null);
                } catch (Exception ex) {
                }

                Log.e("deleteAllReport", "deleteAllDiagnoseReports() result: " + result);

                retResult(callbackContext, result ? "SUCCESS" : "FAILURE", false);
            }
        });
    }

    private void getOperatingRecord() {
        String filePath = DiagnosisPaths.getOperatingRecordDir(AppContextHolder.getContext());

        String operatingRecord = SwitchablePreferenceStore.getInstance().getString("OperatingRecord");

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


        SwitchablePreferenceStore.getInstance().putValue("OperatingRecord","");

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
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, errMsg));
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
            uiPath = UiPaths.getLatestUiFile(this.myCordova.getContext());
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

                File[] list = dir.listFiles(ZipFileFilter.INSTANCE);
                int packCount = list == null ? 0 : list.length;

                Log.d("LocalPackInstaller", "local package num:" + packCount);

                if (eventCallbackContext != null) {
                    JavascriptEvent e = new JavascriptEvent().setCode("LOCAL_PACKAGE_NUM");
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
                    list = dir.listFiles(ZipFileFilter.INSTANCE);

                    if (list != null && list.length > 0) {
                        int waitCount = 10;

                        // wait up to 10 times for the dpack service before installing
                        while (!manager.clientConfig.service.initialized) {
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

                        if (manager.clientConfig.service.initialized) {
                            for (File li : list) {
                                Log.d("LocalPackInstaller",
                                        new StringBuilder("start to install local package ")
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

    private void handleDeleteCsvFilePaths(JSONArray array, CallbackContext callbackContext) {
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

    private void doRestAPI(String url) {
        JavascriptEvent.RestApiResult restApiResult = new JavascriptEvent.RestApiResult();
        restApiResult.data = null;
        restApiResult.errorCode = 0;
        restApiResult.url = url;
        restApiResult.errorText = "";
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
        if (userProfile.getCulture().equals(culture)) {
            return;
        }
        this.changeLanguage(culture);
        userProfile.setPreCulture(userProfile.getCulture());
        userProfile.setCulture(culture);
        JavascriptEvent<String> javascriptEvent;
        javascriptEvent = new JavascriptEvent<>();
        javascriptEvent.setCode("EVENT_X_SETTINGS_CHANGE");
        String applicationProfile = applicationProfileLoader.toString();
        javascriptEvent.setData(applicationProfile);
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

    private void handleStopScanBluetoothDevices() {
        this.bluetoothScanner.stopScan();
    }

    private void listEcuDataFile(CallbackContext callbackContext, JSONArray jSONArray) {
        this.returnNoResult(callbackContext);
        this.myCordova.getThreadPool().submit(new PluginArrayMultiTask(this, jSONArray, 1));
    }

    private void listStorageNodes(CallbackContext callbackContext, JSONArray jSONArray) throws JSONException {
        this.returnNoResult(callbackContext);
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
        if (cameraManager == null) {
            return;
        }
        Intent intent = new Intent("android.intent.action.GET_CONTENT");
        intent.setType("image/*");
        MediaCallback callback = cameraManager.callback;
        // When a MediaCallback is set, it must be a JavascriptEventBridge.
        if (callback != null) {
            ((JavascriptEventBridge) callback).launchActivityForResult(intent, REQUEST_ALBUM);
        } else {
            cameraManager.activity.startActivityForResult(intent, REQUEST_ALBUM);
        }
    }

    private void openFlashLight(CallbackContext callbackContext, JSONArray jSONArray) {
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
                boolean succeeded = true;
                try {
                    if (cameraHelper.cameraManager == null) {
                        cameraHelper.cameraManager = (CameraManager) AppContextHolder.getContext().getSystemService("camera");
                    }
                    // toggle the torch of every back-facing camera that has a flash unit
                    for (String cameraId : cameraHelper.cameraManager.getCameraIdList()) {
                        CameraCharacteristics cameraCharacteristics = cameraHelper.cameraManager.getCameraCharacteristics(cameraId);
                        Boolean hasFlash = cameraCharacteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                        Integer lensFacing = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING);
                        if (hasFlash == null || !hasFlash.booleanValue() || lensFacing == null || lensFacing != CameraCharacteristics.LENS_FACING_BACK)
                            continue;
                        boolean torchOn = !cameraHelper.isOpen;
                        cameraHelper.isOpen = torchOn;
                        cameraHelper.cameraManager.setTorchMode(cameraId, torchOn);
                    }
                    if (!cameraHelper.isOpen) {
                        cameraHelper.release();
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                    succeeded = false;
                }
                DiagnosticApplicationPlugin.this.retResult(callbackContext, succeeded ? "SUCCESS" : "FAILURE", false);
            }
        });
    }

    private void openGuide(CallbackContext callbackContext) {
        PluginResult pluginResult;
        boolean wizardSkipped;
        boolean wizardLaunched = true;
        if (DeviceCompat.getDeviceMode(this.myCordova.getActivity()) == 2) {
            AppHelper.launchInitWizard(this.myCordova.getActivity());
            wizardSkipped = false;
        } else {
            wizardSkipped = true;
            wizardLaunched = false;
        }
        pluginResult = new PluginResult(PluginResult.Status.OK, wizardLaunched ? "1" : "0");
        pluginResult.setKeepCallback(false);
        callbackContext.sendPluginResult(pluginResult);
        if (!wizardSkipped) {
            Message message = this.mainThreadHandler.obtainMessage(3);
            this.mainThreadHandler.sendMessageDelayed(message, 500L);
        }
    }

    private void openMediaSystem(CallbackContext callbackContext, JSONArray jSONArray) {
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
            this.prepareLocalUiPackageAction(callbackContext, jSONArray);
        });
    }

    private void printPdf(CallbackContext callbackContext, JSONArray jSONArray) throws JSONException {
        boolean bl = jSONArray.length() >= 3 ? jSONArray.getBoolean(2) : true;
        String string = jSONArray.getString(0);
        int n = jSONArray.getInt(1);
        this.returnNoResult(callbackContext);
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

    private void retResult(CallbackContext callbackContext, String string, boolean keepCallback) {
        if (callbackContext == null) {
            return;
        }
        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, string);
        pluginResult.setKeepCallback(keepCallback);
        callbackContext.sendPluginResult(pluginResult);
    }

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
            String appId = jSONArray.getString(0);
            String lang = jSONArray.getString(1);
            int code = Integer.valueOf(jSONArray.getString(2));
            ArrayList<String> arrayList = new ArrayList<>();
            for (int i = 3; i < jSONArray.length(); ++i) {
                arrayList.add(jSONArray.getString(i));
            }
            String[] parameters = new String[arrayList.size()];
            arrayList.toArray(parameters);
            arrayList.clear();
            this.runDiagnosticPackageExImpl(callbackContext, appId, lang, code, parameters);
        } catch (JSONException jSONException) {
            jSONException.printStackTrace();
        }
    }

    private void runDiagnosticPackage(CallbackContext callbackContext, JSONArray jSONArray) {
        this.returnNoResult(callbackContext);
        this.myCordova.getThreadPool().submit(new ForwardStringTask(jSONArray));
    }

    private void runDiagnosticPackageExImpl(CallbackContext callbackContext, String appId, String lang, int code, String[] parameters) {
        this.returnNoResult(callbackContext);
        this.myCordova.getThreadPool().submit(new Runnable() {
            @Override
            public final void run() {
                try {
                    HashMap cache = RenmeVo.cache;
                    // virtual app ids are served by external apps instead of a diagnostic package
                    boolean special = false;
                    if (!TextUtils.isEmpty(appId)) {
                        switch (appId) {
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
                    if (special) {
                        EndMessage endMessage = new EndMessage();
                        endMessage.errorCode = 0;
                        endMessage.errorText = "R.text.DIAGNOSEEND";
                        endMessage.reportId = -1;
                        DiagnosticMessage diagnosticMessage = new DiagnosticMessage();
                        diagnosticMessage.setAppId(appId);
                        diagnosticMessage.setBody(JSON.toJSONString(endMessage));
                        diagnosticMessage.setCode(14);
                        iApplicationContextCallback.onDiagnosticMessage(diagnosticMessage);
                        if (!RenmeVo.launchApp(applicationContext, appId)) {
                            JavascriptEvent.ExternalApp externalApp = new JavascriptEvent.ExternalApp();
                            externalApp.appId = appId;
                            String packageName = null;
                            if (!TextUtils.isEmpty(appId)) {
                                switch (appId) {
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
                            externalApp.url = RenmeVo.resolveResourceName(applicationContext, appId);
                            JavascriptEvent<JavascriptEvent.ExternalApp> javascriptEvent = new JavascriptEvent<>();
                            javascriptEvent.setCode("EXT_APP_MISSED");
                            javascriptEvent.setData(externalApp);
                            javascriptEvent.setFrom("runEx");
                            retResult(JSON.toJSONString(javascriptEvent), true);
                        } else if (appId.equals("LXH_VIR_OBDPREVIEW")) {
                            Message message = mainThreadHandler.obtainMessage(3);
                            mainThreadHandler.sendMessageDelayed(message, 500L);
                        } else if (appId.equals("LXH_VIR_PDF_FILE")) {
                            String downloadPath = RenmeVo.getDownloadPath(applicationContext, appId);
                            JSONArray jSONArray = new JSONArray();
                            jSONArray.put(downloadPath);
                            jSONArray.put("");
                            openUrl(callbackContext, jSONArray);
                        }
                    } else if (TextUtils.isEmpty(lang)) {
                        applicationContext.diagnosticRunner.runDiagnostic(appId, "", code, parameters);
                    } else {
                        applicationContext.diagnosticRunner.runDiagnostic(appId, lang, code, parameters);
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
        if (logs == null) {
            return;
        }
        String string = JSON.toJSONString(logs);
        DiagnosisPaths.writeTextFileAsync(string, filePath + "/file.json");
        SwitchablePreferenceStore.getInstance().putValue("OperatingRecord", string);
    }

    private void scanBarcode(CallbackContext callbackContext, JSONArray jSONArray) {
        this.startBarcodeScan();
    }

    private void selectFeedBackImg(CallbackContext callbackContext, JSONArray jSONArray) {
        this.returnNoResult(callbackContext);
        this.myCordova.getThreadPool().submit(new Runnable() {
            @Override
            public final void run() {
                Intent intent = new Intent("android.intent.action.PICK", MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                DiagnosticApplicationPlugin.this.iApplicationContextCallback.launchActivityForResult(intent, 2987);
            }
        });
    }

    private void sendBluetoothEnableResult(boolean isEnabled) {
        JavascriptEvent<String> javascriptEvent = new JavascriptEvent<>();
        javascriptEvent.setData(isEnabled ? "1" : "0");
        javascriptEvent.setCode("ENABLE_BLUETOOTH_RESULT");
        this.retResult(javascriptEvent.toString(), true);
    }

    private void sendData(CallbackContext callbackContext, JSONArray jSONArray) {
        this.returnNoResult(callbackContext);
    }

    private void sendEmail(CallbackContext callbackContext, final JSONArray params) {
        returnNoResult(callbackContext);
        final JavascriptEvent<JavascriptEvent.SendMailResult> javascriptEvent = new JavascriptEvent<>();
        javascriptEvent.setFrom("MailSender");
        myCordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                JavascriptEvent.SendMailResult sendMailResult = new JavascriptEvent.SendMailResult();
                try {
                    //从startIndex位置开始全是附件路径
                    final int startIndex = 3;

                    String tmpAttachments = "";
                    try {
                        tmpAttachments = params != null && !params.isNull(startIndex) && startIndex < params.length() ? params.getString(startIndex) : "";
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    String[] filepaths = null;
                    if (!TextUtils.isEmpty(tmpAttachments) && params.length() >= (startIndex + 1)) {
                        int fileNum = params.length() - startIndex;
                        filepaths = new String[fileNum];
                        for (int index = 0 ; index < fileNum; index++) {
                            filepaths[index] = FilePathHandler.buildSafeFilePath(params.getString(index + startIndex));
                        }
                    }

                    String subject = JsonHelper.JsonHelperHolder.INSTANCE.getStringAt(params,0);
                    String emails = JsonHelper.JsonHelperHolder.INSTANCE.getStringAt(params,1);
                    String send_email_content = JsonHelper.JsonHelperHolder.INSTANCE.getStringAt(params,2);

                    LoginState loginState = applicationContext.clientConfig.loginState;
                    boolean checkNetworkState = loginState.networkAvailable;
                    if (checkNetworkState) {
                        String url = loginState.profile.getAppConfig().getEmailSendUri();
                        EmailCloudService emailCloudService = new EmailCloudService(url);
                        Context context = applicationContext.context;
                        String productId = DeviceCompat.getPackageSuffix(context);
                        String sno = DeviceCompat.getSerialNo(context);
                        String timestamp = "" + System.currentTimeMillis();
                        String secretKey = "<sign-salt>";
                        String preSign = secretKey + productId + productId + sno + timestamp;
                        String sign = FileUtils.getStringMd5(preSign);
                        Map<String,String> motherdata = new HashMap<>();
                        motherdata.put("productId",productId);
                        motherdata.put("sno",sno);
                        motherdata.put("model",productId);
                        motherdata.put("timestamp",timestamp);
                        motherdata.put("sign",sign.toUpperCase());
                        motherdata.put("subject",subject);
                        motherdata.put("content",send_email_content);
                        motherdata.put("emails",emails);

                        Map<String,String> filepathMap = null;
                        if (filepaths != null && filepaths.length > 0) {
                            filepathMap = new HashMap<>();
                            for (String filepath : filepaths) {
                                // one key a file: the first keeps "attachments", the next ones are numbered
                                filepathMap.put(filepathMap.isEmpty() ? "attachments" : "attachments" + filepathMap.size(), filepath);
                            }
                        }

                        boolean b = emailCloudService.sendMail(motherdata, filepathMap);

                        sendMailResult.state = b;
                        if (b) {
                            sendMailResult.errorCode = 0;
                        } else {
                            sendMailResult.errorCode = 0x2775;
                        }
                    } else {
                        sendMailResult.state = false;
                        sendMailResult.errorCode = 0x4E21;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    sendMailResult.state = false;
                    sendMailResult.errorCode = 0x2775;
                    sendMailResult.errorText =  e.getMessage();
                }

                javascriptEvent.setData(sendMailResult);
                javascriptEvent.setCode("SEND_MAIL_RESULT");
                retResult(javascriptEvent.toString(), true);
            }
        });
    }

    private void sendPhoneVerifyCode(CallbackContext callbackContext, final JSONArray params) throws JSONException {
        returnNoResult(callbackContext);
        String Phone = params.getJSONObject(0).getString("Phone");
        String SerialNo = params.getJSONObject(0).getString("SerialNo");
        PluginPairTask pluginPairTask = new PluginPairTask(this, Phone, SerialNo, 0);
        myCordova.getThreadPool().submit(pluginPairTask);
    }

    private void sendPluginResult(CallbackContext callbackContext, String ret) {
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, ret));
    }

    private void setApplicationProfile(final CallbackContext callbackContext, final String cultules) {
        myCordova.getThreadPool().submit(() -> handleSetApplicationProfileCulture(cultules, callbackContext));
    }

    private void setApplicationProfile(CallbackContext callbackContext, final JSONArray params) {
        PluginPairTask pluginPairTask = new PluginPairTask(this, params, callbackContext, 1);
        myCordova.getThreadPool().submit(pluginPairTask);
    }

    private void setExpertLoginType(ExpertLoginTypeServiceResult result) {
        int type = 0;
        if ("true".equals(result.data)) {
            try {
                type = Integer.parseInt(result.msg);
            } catch (Exception ignored) {
            }
        }
        UserProfile.setExpertTypeTemp(type);
    }

    private void setImagePickResult(String imagePickUrl) {
        com.alibaba.fastjson.JSONObject out = new com.alibaba.fastjson.JSONObject();
        List<FeedbackBean.FileList> fileLists = new ArrayList<>();
        if (!TextUtils.isEmpty(imagePickUrl)) {
            FeedbackBean.FileList fileList = new FeedbackBean.FileList();
            fileList.setPath(imagePickUrl);
            fileList.setStatus(true);
            fileList.setId(imagePickUrl);
            fileList.setOssPath("");
            fileLists.add(fileList);
        }
        out.put("pictureList", fileLists);
        JavascriptEvent<Object> javascriptEvent = new JavascriptEvent<>();
        javascriptEvent.setCode("FEED_BACK_IMG_LIST");
        javascriptEvent.setData(out.toString());
        javascriptEvent.setFrom("FeedBackImage");
        retResult(javascriptEvent.toString(), true);
    }

    private void setWifiState(CallbackContext callbackContext, final JSONArray args) {
        returnNoResult(callbackContext);
        PluginDispatchRunnable pluginDispatchRunnable = new PluginDispatchRunnable(this, args, 0);
        myCordova.getThreadPool().submit(pluginDispatchRunnable);
    }

    private void startBatteryMonitor() {
        if (this.mainThreadHandler != null) {
            // 8: 电池监控消息
            mainThreadHandler.sendEmptyMessage(8);
        }
    }

    private void startDataStreamExport(CallbackContext callbackContext, final JSONArray args) throws JSONException {
        returnNoResult(callbackContext);
        String code = args.getString(0);
        PluginJsonTask multiTask1 = new PluginJsonTask(this, code, 1);
        myCordova.getThreadPool().submit(multiTask1);
    }

    private void startDataStreamRecord(CallbackContext callbackContext, final JSONArray args) {
        returnNoResult(callbackContext);
        PluginDispatchTask dispatchTask = new PluginDispatchTask(this, 0);
        myCordova.getThreadPool().submit(dispatchTask);
    }

    private void startScanBluetoothDevices(final CallbackContext callbackContext, final JSONArray args) {
        returnNoResult(callbackContext);
        myCordova.getThreadPool().submit(() -> handleStartScanBluetoothDevices(args));
    }

    private void startScanVin(final CallbackContext callbackContext, final JSONArray args) {
        returnNoResult(callbackContext);
        myCordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                DiagnosticRunner diagnosticRunner = applicationContext.diagnosticRunner;
                Objects.requireNonNull(diagnosticRunner);
                DiagnosticPackageInfo packageInfo = new DiagnosticPackageInfo();
                packageInfo.setApplicationId("LXH_VINSCAN");
                packageInfo.setDescription("This is a virtual package for scanning vin of vehicle.");
                packageInfo.setSelectedCulture(diagnosticRunner.settings.getUserConfig().getCulture());
                packageInfo.setSchema("SchemaV1");
                packageInfo.setVersionCode(1);
                packageInfo.setVersionName("V1.0.0");
                packageInfo.setText("VINSCAN");
                DiagnosisSession session = diagnosticRunner.session;
                session.packageText = "VINSCAN";
                session.packageInfo = packageInfo;
                diagnosticRunner.setCurrentPackage(packageInfo);

                //0 为未启动 1 为已启动
                int state;
                if (diagnosticRunner.vciManager.current == null) {
                    Log.e("DiagnosticRunner", ">>>>>>>>>>>>this.vci.getChannel() == null");
                    Boolean.TRUE.equals(diagnosticRunner.settings.getAppConfig().getBleVCI());
                    BluetoothDeviceManager.reset();
                    state = 0;
                } else {
                    state = diagnosticRunner.runPackage(diagnosticRunner.session.packageInfo) ? 1 : 0;
                }
                if (diagnosticRunner.vciManager.current == null) {
                    EndMessage msg = new EndMessage();
                    msg.errorCode = 10111;
                    msg.errorText = "R.text.ConnectVCI";
                    msg.reportId = -1;
                    diagnosticRunner.session.message.setAppId(packageInfo.getApplicationId());
                    diagnosticRunner.session.message.setBody(JSON.toJSONString(msg));
                    diagnosticRunner.session.message.setCode(14);
                    diagnosticRunner.sendMessage(diagnosticRunner.session.message);
                }
                if (state != 0) {
                    JavascriptEvent javascriptEvent = new JavascriptEvent().setCode("VIN_SCAN_BEGIN_STATE");
                    javascriptEvent.setData(state);
                    javascriptEvent.setFrom("DAVMService");
                    retResult(javascriptEvent.toString(), true);
                }
            }
        });
    }

    private void startSelfTest(CallbackContext callbackContext, final JSONArray args) {
        returnNoResult(callbackContext);
        myCordova.getThreadPool().submit(new PluginPhaseRunnable(this, 2));
    }

    private void stopDataStreamExport(CallbackContext callbackContext, final JSONArray args) {
        returnNoResult(callbackContext);
        myCordova.getThreadPool().submit(new PluginPhaseRunnable(this, 4));
    }

    private void stopDataStreamPlay(final CallbackContext callbackContext, final JSONArray args) {
        returnNoResult(callbackContext);
        myCordova.getThreadPool().submit(new PluginStateTask(this, 1));
    }

    private void stopDataStreamRecord(CallbackContext callbackContext, final JSONArray args) {
        returnNoResult(callbackContext);
        myCordova.getThreadPool().submit(new PluginActionTask(this, 0));
    }

    private void stopScanBluetoothDevices(final CallbackContext callbackContext, final JSONArray args) {
        returnNoResult(callbackContext);
        myCordova.getThreadPool().submit(new PluginStateRunnable(this, 2));
    }

    private void stopSelfTest(CallbackContext callbackContext, JSONArray args) {
        returnNoResult(callbackContext);
        myCordova.getThreadPool().submit(DiagnosticApplicationPlugin::handleStopSelfTest);
    }

    public static void runDownloadAndInstallPackage(JSONArray args) {
        handleDownloadAndInstallPackage(args);
    }

    public static void cancelDownload(DiagnosticApplicationPlugin plugin, JSONArray args) {
        plugin.handleDownloadCancel(args);
    }

    private void topologyFaultCode(CallbackContext callbackContext, final JSONArray args) {
        returnNoResult(callbackContext);
        myCordova.getThreadPool().submit(new PluginJsonArrayTask(this, args, 0));
    }

    private void updateDiagReport(CallbackContext callbackContext, final JSONArray args) {
        returnNoResult(callbackContext);
        myCordova.getThreadPool().submit(new PluginMultiTask(this, args, 2));
    }

    private void updateDiagReportEx(CallbackContext callbackContext, final JSONArray args) {
        returnNoResult(callbackContext);
        PluginJsonDispatchTask pluginJsonDispatchTask = new PluginJsonDispatchTask(this, args, 0);
        myCordova.getThreadPool().submit(pluginJsonDispatchTask);

    }

    private void updateReturn(String from, String code, int errorCode, String message) {
        JavascriptEvent<Object> javascriptEvent = new JavascriptEvent<>();
        javascriptEvent.setFrom(from);
        javascriptEvent.setCode(code);
        OperatingResult<Object> result = new OperatingResult<>();
        result.ErrorCode = errorCode;
        result.Message = message;
        javascriptEvent.setData(result);
        retResult(javascriptEvent.toString(), true);
    }

    private void uploadVin(CallbackContext callbackContext, final JSONArray args) {
        returnNoResult(callbackContext);
        myCordova.getThreadPool().submit(new PluginJsonArrayTask(this, args, 1));
    }

    public static void runOpenWechatMiniProgram(DiagnosticApplicationPlugin plugin) {
        plugin.handleOpenWechatMiniProgram();
    }

    public static void installEmbeddedVinDatabase(DiagnosticApplicationPlugin plugin) {
        plugin.handleInstallEmbeddedVinDatabase();
    }

    private void vciFwUpgrade(CallbackContext callbackContext, JSONArray args) {
        returnNoResult(callbackContext);
        PluginStateTask stateTask = new PluginStateTask(this, 0);
        myCordova.getThreadPool().submit(stateTask);
    }

    public static void runDownload(DiagnosticApplicationPlugin plugin, JSONArray args) {
        plugin.handleDownload(args);
    }

    public static void runDiagnosticSelectList(JSONArray args) {
        handleDiagnosticSelectList(args);
    }

    public static void runLoginDownload(DiagnosticApplicationPlugin plugin, JSONArray args) {
        plugin.handleLoginDownload(args);
    }

    public static void runDiagnosticInputEx(JSONArray args) {
        handleDiagnosticInputEx(args);
    }

    public static void stopBluetoothScan(DiagnosticApplicationPlugin plugin) {
        plugin.handleStopScanBluetoothDevices();
    }

    public static void applyApplicationProfile(DiagnosticApplicationPlugin plugin, JSONArray args, CallbackContext callbackContext) {
        plugin.handleSetApplicationProfile(args, callbackContext);
    }

    public static void runListEcuDataFile(DiagnosticApplicationPlugin plugin, JSONArray args) {
        plugin.handleListEcuDataFile(args);
    }

    public void addMenuPath(CallbackContext callbackContext, final JSONArray args) {
        myCordova.getThreadPool().submit(new JsonPluginTask(args, 0));
    }

    public void checkFCAAutoAuthAccount(CallbackContext callbackContext, final JSONArray args) {
        myCordova.getThreadPool().submit(new PluginDispatchRunnable(args, callbackContext));
    }

    public void deleteCsvFilePaths(final CallbackContext callbackContext, final JSONArray args) {
        cordova.getThreadPool().submit(() -> handleDeleteCsvFilePaths(args, callbackContext));
    }

    public void doRequestPermissions(@NonNull Activity activity, @NonNull String[] permissions, int requestCode) {
        myCordova.requestPermissions(this, requestCode, permissions);
    }

    public void endApplication() {
        executeMap.clear();

        if (applicationContext != null) {
            applicationContext.stop();
        }
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        //等待权限取得成功后，再进行业务逻辑
        while (isPermissionRequesting.get()) {
        }

        boolean isLocationAllow = advancePermissionManager.isGranted("android.permission.BLUETOOTH");
        //Android 12及以上以蓝牙权限的结果代替存储写权限
        boolean isWriteFileAllow = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ?
                advancePermissionManager.isGranted("android.permission.WRITE_EXTERNAL_STORAGE") : isLocationAllow;

        if (!(isShowPrivacyPolicy || isWriteFileAllow)) {
            Toast.makeText(myCordova.getActivity(), "no WRITE permission", Toast.LENGTH_SHORT).show();
            myCordova.getActivity().finish();
            System.exit(0);
            return false;
        }

        if (!TextUtils.isEmpty(action)) {
            Log.i("PluginCore", "execute action:>>>>>> " + action);
            try {
                Method method = null;
                if (executeMap.containsKey(action)) {
                    method = executeMap.get(action);
                } else {
                    method = this.getClass().getDeclaredMethod(action, CallbackContext.class, JSONArray.class);
                    method.setAccessible(true);

                    executeMap.put(action, method);
                }
                if (method != null) {
                    method.invoke(this, callbackContext, args);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return true;
    }

    public void finishApp(CallbackContext callbackContext, JSONArray args) {
        returnNoResult(callbackContext);
        ((MainActivity) (cordova.getActivity())).exitApp();
    }

    public CallbackContext getEventCallbackContext() {
        return eventCallbackContext;
    }

    public void getThirdPartyAccounts(CallbackContext callbackContext, JSONArray args) {
        myCordova.getThreadPool().submit(new PluginCallbackTask(this, callbackContext, 0));
    }

    public <T> void notifyEventToFrontEndpoint(JavascriptEvent<T> javascriptEvent) {
        retResult(javascriptEvent.toString(), true);
    }

    @Override
    public void onNetworkAvailable() {
        if (this.isUndataServerTime) {
            sendServerTime();
        }
    }

    @Override
    public void onNetworkUnavailable() {

    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionManager advancePermissionManager = this.advancePermissionManager;
        Objects.requireNonNull(advancePermissionManager);
        if (requestCode == PermissionManager.REQUEST_CODE) {
            if (grantResults.length > 0) {
                for (int index = 0; index < permissions.length; index++) {
                    advancePermissionManager.permissionStates.put(permissions[index], grantResults[index]);
                }
            }
            PermissionManager.DiagnosticEventListener listener = advancePermissionManager.listener;
            if (listener != null) {
                try {
                    listener.onRequestPermissionsResultCompleted(requestCode, permissions, grantResults);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void openApp(CallbackContext callbackContext, JSONArray args) {
        returnNoResult(callbackContext);
        PluginMultiTask multiTask = new PluginMultiTask(this, args, 3);
        myCordova.getThreadPool().submit(multiTask);

    }

    public void removeThirdPartyAccount(CallbackContext callbackContext, JSONArray args) {
        myCordova.getThreadPool().submit(() -> handleRemoveThirdPartyAccount(args, callbackContext));
    }

    public void saveAutoScanReport(CallbackContext callbackContext, JSONArray args) {
        returnNoResult(callbackContext);
        PluginJsonTaskRunnable jsonRunnable = new PluginJsonTaskRunnable(this, args, 0);
        myCordova.getThreadPool().submit(jsonRunnable);
    }

    public void setApplicationProfileBluetooth() {
        myCordova.getThreadPool().submit(new PluginStepTask(this, 0));
    }

    public void setApplicationProfileCulture(String cultules) {
                    myCordova.getThreadPool().submit(new PluginCallbackRunnable(this, cultules, 0));
    }

    public void setApplicationProfileUnit(String unit) {
        myCordova.getThreadPool().submit(new PluginMultiTask(this, unit, 4));
    }

    public void shareFileToWechat(CallbackContext callbackContext, JSONArray args) {
        returnNoResult(callbackContext);
        myCordova.getThreadPool().submit(new PluginArrayMultiTask(this, args, 0));
    }

    /**
     * 启动扫码界面
     */
    public void startBarcodeScan() {

        if (myCordova == null) return;

        Intent intent = new Intent(cordova.getActivity(), ScanCodeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        myCordova.startActivityForResult(this, intent, REQUEST_BARCODE_SCAN);
    }
}
