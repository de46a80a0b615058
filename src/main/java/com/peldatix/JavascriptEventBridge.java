/*
 * Bridges native subsystem callbacks to a Cordova web view. Each callback builds a JavascriptEvent
 * with a code, a source name in "from" and a data payload, and sendEventToWebView posts it as a
 * kept-alive OK PluginResult on the stored callbackContext, so one JavaScript callback receives
 * the whole stream of events. Besides forwarding, the class runs the UI package update.
 * onVersionChecked(StateResult) compares versions and starts a download on a pool thread, then
 * blocks on the shared downloadSyncObject until onServiceResult stores the download outcome and
 * signals. It then installs the package and reports through sendUiInstallResult. Diagnostic
 * messages are also routed to the main-thread handler or the installer worker, and some of them
 * are appended to an operating-record log.
 */
package com.peldatix;

import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.orhanobut.logger.Logger;
import com.draronex.appcore.AppCallbacks;
import com.draronex.appcore.DiagnosticAppManager;
import com.draronex.appcore.DiagnosticPackageUpdaterManager;
import com.draronex.appcore.database.IDMMappingModel;
import com.draronex.appcore.diagnosis.message.DiagnosticMessage;
import com.draronex.appcore.diagnosis.message.VinDetailMessage;
import com.draronex.appcore.ecudata.EcuDataLocalModel;
import com.draronex.appcore.localvin.VINUploader;
import com.draronex.appcore.localvin.VinDatabaseInstaller;
import com.draronex.dcloud.models.CheckAppVersionServiceResult;
import com.draronex.dcloud.models.DiagnosisLog;
import com.draronex.dcloud.models.ECUDataListResult;
import com.draronex.dcloud.models.ListFileResult;
import com.draronex.dcloud.models.LoginServiceResult;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.StateResult;
import com.draronex.dcloud.models.UIVersionModel;
import com.draronex.dcloud.models.UpdateSoftWithSecurity;
import com.draronex.dcloud.models.UserScoreResult;
import com.draronex.diagnostic.download.DownloadTask;
import com.draronex.diagnostic.common.CommonUtils;
import com.draronex.diagnostic.common.ConditionHolder;
import com.draronex.diagnostic.common.DeviceCompat;
import com.draronex.diagnostic.common.PreferenceStore;
import com.draronex.diagnostic.common.SwitchablePreferenceStore;
import com.draronex.diagnostic.common.ServiceInvokeNotification;
import com.draronex.diagnostic.common.WorkerMachine;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadNotification;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadParameter;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInstallerEventArguments;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageMenuNode;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageServiceNotification;
import com.draronex.settings.UIPackage;

import appcontext.AppContextHolder;
import bluetooth.BluetoothScanner;
import app.util.DeviceChecks;
import app.datastream3.DataStreamStateHelper;
import app.datastream5.DataStreamListener;
import app.pelnezo.DummyServiceClient;
import app.bluetooth2.UsbDeviceManager;
import app.diag.LocalPackageCache;
import app.diag.UsbCopyInstaller;
import app.cloud.sync.MaintainDocUrlLoader;
import download.DownloadCallback;
import app.archive.FileUtils;
import firmwareupdate.FirmwareUpgrader;
import firmwareupdate.ProgressListener;
import app.ibm.IdmIconModel;
import media.MediaCallback;
import diagnosis.paths.DiagnosisPaths;
import diagnosis.paths.UiPaths;
import print.PrintSession;
import service.client.ServiceClientBase;
import app.embedded.UiPackageInstaller;
import app.download.DownloadStatus;
import usb.UsbDeviceProvider;
import app.vci.Channel;
import app.vci.ChannelSelector;
import vdi.BindResult;
import wifi.WifiScanManager;

import io.netty.util.internal.StringUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.PluginResult;

/**
 * Implements the listener interfaces of many subsystems so that one instance can be registered
 * with each of them. Every overridden callback is final and is either empty, only logs, or turns
 * its arguments into one or more web-view events.
 */
public final class JavascriptEventBridge implements
        AppCallbacks,
        WifiScanManager.Listener,
        MediaCallback,
        ChannelSelector.SwitchListener,
        VinDatabaseInstaller.InstallListener,
        PrintSession.SessionCallback,
        DownloadCallback,
        VINUploader.UploadListener,
        LocalPackageCache.CacheCallback,
        ProgressListener,
        BluetoothScanner.ScanResultListener,
        DataStreamListener {
    /**
     * Shared across instances. It hands the UI download result from onServiceResult to the thread
     * in onVersionChecked(StateResult) that waits on its condition.
     */
    public static final ConditionHolder downloadSyncObject = new ConditionHolder();
    /**
     * Holds the subsystems that the callbacks read, reset or call into, such as the package
     * loader, package cache, download connection, settings and firmware upgrader.
     */
    public final DiagnosticAppManager appCore;
    /**
     * Taken from MainActivity in the constructor. onDiagnosticMessage posts bare messages with
     * what codes 5 and 6 to it when a diagnosis starts and ends.
     */
    public final PrintMessageHandler mainHandler;

    /**
     * The single Cordova callback that every event goes through. It is public and not final, so it
     * can be swapped later. While it is null, sendEventToWebView drops events and several
     * callbacks return before doing any work.
     */
    public CallbackContext callbackContext;
    /**
     * Passed to MainActivity in the constructor and used in launchActivityForResult as the plugin
     * that receives activity results.
     */
    public DiagnosticApplicationPlugin applicationPlugin;
    public final CordovaInterface cordova;
    /**
     * packageName and packageVersion are only read when onDiagnosticMessage handles code 41, where
     * they are stamped onto each operating-record entry. They stay null until something assigns
     * them.
     */
    public String packageName;
    public String packageVersion;
    /**
     * A value of 1 makes onVersionChecked(StateResult) download and install the UI even when the installed
     * version is current.
     */
    public int uiInstallStage = 0;

    /**
     * The constructor casts the Cordova activity to MainActivity. It must therefore be built while
     * that activity hosts Cordova; any other activity type throws ClassCastException here.
     */
    public JavascriptEventBridge(DiagnosticApplicationPlugin applicationPlugin, DiagnosticAppManager appCore,
                                 CallbackContext callbackContext, CordovaInterface cordova) {
        this.applicationPlugin = applicationPlugin;
        this.appCore = appCore;
        this.callbackContext = callbackContext;
        MainActivity activity = (MainActivity) cordova.getActivity();
        // Registers the plugin with the activity before the main-thread handler is read, so the
        // activity knows its plugin by the time any callback can reach the handler.
        activity.setApplicationPlugin(applicationPlugin);
        this.cordova = cordova;
        mainHandler = activity.getMainThreadHandler();
    }

    /**
     * Empty: connecting a client produces no web-view event.
     */
    @Override
    public final void onConnected(DummyServiceClient client) {
    }

    @Override
    public final void onSynced() {
        // Sync completion is only logged and is not forwarded to the web view.
        Logger.d("syncCompleted true");
    }

    @Override
    public final void onDisconnected(DummyServiceClient client) {
    }

    @Override
    public final void onServiceStarted() {

    }

    @Override
    public final void onServiceStopped() {

    }

    @Override
    public final void onServiceConnected(ServiceClientBase<?, ?> serviceClient) {

    }

    @Override
    public final void onServiceDisconnected(ServiceClientBase<?, ?> serviceClient) {

    }

    /**
     * VCI firmware progress is not forwarded; the upgrade result is reported only at the end, in
     * onFirmwareUpgradeFinished.
     */
    @Override
    public final void onVCIFirmwareUpgradeProgressChanged(int progress) {
    }

    @Override
    public final void onZooFirmwareUpgradeProgressChanged(int progress) {
    }

    /**
     * Only notifications from the client named "DownloadServiceClient" are handled; every other
     * client name falls through the switch and nothing happens. For downloads it forwards progress
     * as DOWNLOAD_PROGRESS_RESULT. When the download is the UI package and has finished, it also
     * hands its outcome to the thread waiting on downloadSyncObject.
     */
    @Override
    public final void onServiceResult(ServiceClientBase<?, ?> serviceClient, ServiceInvokeNotification serviceInvokeNotification) {
        switch (serviceClient.getName()) {
            case "DownloadServiceClient":
                // The cast assumes this client always delivers DownloadNotification instances; any
                // other notification type throws ClassCastException here.
                DownloadNotification downloadServiceNotification = (DownloadNotification) serviceInvokeNotification;
                if (callbackContext != null) {
                    JavascriptEvent.DownloadProgressResult result = new JavascriptEvent.DownloadProgressResult();
                    result.currentSize = downloadServiceNotification.getCurrentSize();
                    result.owner = downloadServiceNotification.getServiceName();
                    result.totalSize = downloadServiceNotification.getTotalSize();
                    result.url = downloadServiceNotification.getUrl();
                    result.progress = downloadServiceNotification.getProgress();
                    JavascriptEvent<JavascriptEvent.DownloadProgressResult> event = new JavascriptEvent<>();
                    event.setCode("DOWNLOAD_PROGRESS_RESULT");
                    event.setData(result);
                    event.setFrom("downloader");
                    sendEventToWebView(event.toString());
                }
                // The service name "downloadAndInstallUI" is the one onVersionChecked(StateResult) puts on
                // its DownloadParameter, so only that download is handed back to the thread
                // waiting on downloadSyncObject.
                if (serviceInvokeNotification.getServiceName().equals("downloadAndInstallUI")) {
                    Logger.d("downloadUIPackageSyncObject != null");
                    if (downloadSyncObject != null) {
                        // Java binds && tighter than ||, so the size and "END" checks form one
                        // term. The download counts as finished when it is canceled, flagged with
                        // an error, has a non-zero error code, or has reached its total size in
                        // state "END". Example: currentSize 5000, totalSize 5000, state "PROGRESS"
                        // does not signal, while the same sizes with state "END" do.
                        if (downloadServiceNotification.isCanceled() || downloadServiceNotification.isHasError()
                                || downloadServiceNotification.getErrorCode() != 0 || downloadServiceNotification.getCurrentSize() >= downloadServiceNotification.getTotalSize() && downloadServiceNotification.getState().equals("END")) {
                            try {
                                Logger.d("downloadUIPackageSyncObject != null");
                                try {
                                    // The lock must be held while signalAll is called on its
                                    // condition. The waiting thread can only resume after the
                                    // unlock further down releases it.
                                    downloadSyncObject.lock.lock();
                                } catch (Exception ex) {
                                    downloadSyncObject.lock.unlock();
                                }
                                String logText;
                                // Read as (!canceled && !hasError) || errorCode != 0. A clean
                                // finish stores the notification's error code, normally 0, which
                                // the waiter treats as success, and a non-zero code is stored as
                                // it is. Example: hasError true with errorCode 0 takes the else
                                // branch and stores 500.
                                if (!downloadServiceNotification.isCanceled() && !downloadServiceNotification.isHasError()
                                        || downloadServiceNotification.getErrorCode() != 0) {
                                    // The waiter in onVersionChecked(StateResult) treats any
                                    // stored value above 0 as a failed download, so only 0 or a
                                    // negative code leads on to installation.
                                    downloadSyncObject.value = serviceInvokeNotification.getErrorCode();
                                    logText = "serviceInvokeNotification.getErrorCode()";
                                } else {
                                    // canceled or failed without an error code: report a non-zero code to the install thread
                                    downloadSyncObject.value = 500;
                                    logText = "/随便给个错误码，以便使得安装线程知";
                                }
                                Logger.d(logText);
                                Logger.d("downloadUIPackageSyncObject.signAll()");
                                try {
                                    // Wakes the thread blocked in onVersionChecked(StateResult).
                                    // If that thread is not waiting yet, it still sees the result,
                                    // because it checks value under the same lock before it
                                    // awaits.
                                    downloadSyncObject.condition.signalAll();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                if (downloadSyncObject != null) {
                                    try {
                                        downloadSyncObject.lock.unlock();
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                }
                break;
        }
    }

    /**
     * Forwards a remote file listing as ECU_DATA_LIST_FILE. The error code always comes from
     * stateResult.code, while the directory, paging and file-list fields are copied only when data
     * is present.
     */
    @Override
    public final void onFileListResult(StateResult<ListFileResult> stateResult) {
        JavascriptEvent<JavascriptEvent.ECUDataListFileResult> event = new JavascriptEvent<>();
        JavascriptEvent.ECUDataListFileResult result = new JavascriptEvent.ECUDataListFileResult();
        // These defaults are provisional: errorCode is overwritten from stateResult.code below,
        // and errorText is never set, so it goes out as null.
        result.errorCode = 0;
        result.errorText = null;
        event.setFrom("listFile");//发送平台
        event.setCode("ECU_DATA_LIST_FILE");//数据码
        event.setData(result);//数据
        result.errorCode = stateResult.code;
        if (stateResult.data != null) {
            result.parent_abs_path = stateResult.data.parent_abs_path;//父目录
            result.commonPrefixes = stateResult.data.commonPrefixes;//目录列表
            result.marker = stateResult.data.marker;
            result.maxKeys = stateResult.data.maxKeys;
            result.nextMarker = stateResult.data.nextMarker;
            result.objectSummaries = stateResult.data.objectSummaries;//文件列表
        }

        sendEventToWebView(event.toString());
        // Runs after toString has already serialized the event, so clearing the file list here
        // does not change what was sent. It only drops the reference held by the result object.
        if (result.objectSummaries != null)
            result.objectSummaries = null;
    }

    @Override
    public final void onPathResult(StateResult<String> stateResult) {

    }

    /**
     * Hands the result to the Cordova thread pool so this callback returns at once. Code 2 makes
     * PluginCallbackRunnable send it as PACKAGE_UPDATE_CHECK_RESULT.
     */
    @Override
    public final void onOperatingResult(OperatingResult<ECUDataListResult> operatingResult) {
        cordova.getThreadPool().submit(new PluginCallbackRunnable<>(this, operatingResult, 2));
    }

    /**
     * Forwards only the status code and message of an ECU data backup operation; the string
     * payload in stateResult.data is not sent.
     */
    @Override
    public final void onStringResult(StateResult<String> stateResult) {
        JavascriptEvent<JavascriptEvent.ECUDataUpdataResult> event = new JavascriptEvent<>();
        JavascriptEvent.ECUDataUpdataResult result = new JavascriptEvent.ECUDataUpdataResult();
        event.setFrom("ECUDataUpdata");//发送平台
        event.setCode("ECU_DATA_UPDATA_BACKUPS");//数据码
        result.errorCode = stateResult.code;
        result.errorText = stateResult.msg;
        event.setData(result);//数据
        sendEventToWebView(event.toString());
    }

    /**
     * Uses a raw JavascriptEvent, so any payload type is accepted. Path, directory and file lists
     * are copied only when data is present, while code and message are always sent.
     */
    @Override
    public final void onEcuDataResult(StateResult<EcuDataLocalModel> stateResult) {
        JavascriptEvent event = new JavascriptEvent();
        JavascriptEvent.EcuDataLocalResult result = new JavascriptEvent.EcuDataLocalResult();
        event.setFrom("EcuBackups");
        event.setCode("ECU_DATA_BACKUPS");
        result.errorCode = stateResult.code;
        result.errorText = stateResult.msg;
        if (stateResult.data != null) {
            result.parentPath = stateResult.data.parentPath;
            result.dirs = stateResult.data.dirs;
            result.files = stateResult.data.files;
        }
        event.setData(result);//数据
        sendEventToWebView(event.toString());
    }

    /**
     * Same pattern as onFileListResult: errorCode is overwritten from stateResult.code, and the
     * score fields are copied only when data is present.
     */
    @Override
    public final void onUserScoreResult(StateResult<UserScoreResult> stateResult) {
        JavascriptEvent<JavascriptEvent.ECUDataUserScoreResult> event = new JavascriptEvent<>();
        JavascriptEvent.ECUDataUserScoreResult result = new JavascriptEvent.ECUDataUserScoreResult();
        result.errorCode = 0;
        result.errorText = null;
        event.setFrom("userScore");//发送平台
        event.setCode("ECU_DATA_USER_SCORE");//数据码
        event.setData(result);//数据
        result.errorCode = stateResult.code;
        if (stateResult.data != null) {
            result.download_count = stateResult.data.download_count;
            result.lastModified = stateResult.data.lastModified;
            result.md5 = stateResult.data.md5;
            result.url = stateResult.data.url;
            result.score = stateResult.data.score;
            result.size = stateResult.data.size;
            result.use_count = stateResult.data.use_count;
        }
        sendEventToWebView(event.toString());
    }

    @Override
    public final void onLocationReported(boolean success) {
        Logger.d("report location " + success);
    }

    @Override
    public final void onSwitched(Channel oldChannel, Channel newChannel) {
    }

    /**
     * Skipped on devices for which DeviceCompat.hasVciCharacters is true. Otherwise the channel
     * protocol is republished before the channel changes.
     */
    @Override
    public final void onBeforeSwitch(Channel newChannel) {
        if (DeviceCompat.hasVciCharacters(AppContextHolder.getContext())) return;
        notifyChannelProtocol();
    }

    /**
     * Works out which link the web view should show: 2 for USB, 1 for the channel types 4 or 2,
     * and 0 when no rule matches. The value is sent as EVENT_CHANNEL_PROTOCOL and also stored in
     * DataStreamStateHelper. Example: channels of types 4 and 8 with no USB device found give 1;
     * with a USB device found they give 2.
     */
    public final void notifyChannelProtocol() {
        List<Channel> channels = appCore.vciConnector.getChannels();
        int protocol = 0;
        if (channels != null && channels.size() > 0) {
            UsbDeviceProvider usbMonitor = UsbDeviceManager.Holder.INSTANCE.usbMonitor;
            // A type 8 channel counts as USB only when the USB monitor exists and actually finds a
            // device.
            boolean isUsbMonitorRegistered = usbMonitor != null && usbMonitor.findDevice() != null;
            boolean hasUsb = false;
            boolean hasBle = false;
            for (Channel channel : channels) {
                if (channel.type == 8) {
                    hasUsb = true;
                }
                if (channel.type == 4 || channel.type == 2) {
                    hasBle = true;
                }
            }
            // USB wins over the types 4 or 2 when both are present and a USB device is found.
            if (hasUsb && isUsbMonitorRegistered)
                protocol = 2;
            else if (hasBle) {
                protocol = 1;
            }
        }
        // Checked again outside the channel test, so a found USB device forces 2 even when the
        // channel list is null or empty.
        UsbDeviceProvider usbMonitor = UsbDeviceManager.Holder.INSTANCE.usbMonitor;
        if (usbMonitor != null && usbMonitor.findDevice() != null)
            protocol = 2;
        JavascriptEvent<Integer> event = new JavascriptEvent<>();
        event.setFrom("EVENT_CHANNEL_PROTOCOL");
        event.setData(protocol);
        event.setCode("EVENT_CHANNEL_PROTOCOL");
        Logger.i("OnChannel: " + protocol);
        sendEventToWebView(event.toString());
        // Stored after sending, so the web view and DataStreamStateHelper hold the same protocol
        // value.
        DataStreamStateHelper.setChannelType(protocol);
    }

    /**
     * A failed channel triggers the same republish as onBeforeSwitch, with the same device
     * exception.
     */
    @Override
    public final void onChannelFailed(Channel channel, ChannelSelector.ErrorInfo errorInfo) {
        if (DeviceCompat.hasVciCharacters(AppContextHolder.getContext())) return;
        notifyChannelProtocol();
    }

    /**
     * Forwards the raw integer Bluetooth state without mapping it, as BLUETOOTH_STATE.
     */
    @Override
    public final void onStateChanged(int state) {
        JavascriptEvent<Integer> event = new JavascriptEvent<>();
        //发送平台
        event.setFrom("BluetoothWatcher");
        event.setData(state);
        event.setCode("BLUETOOTH_STATE");
        sendEventToWebView(event.toString());
    }

    @Override
    public final void onProgress(int progress) {
    }

    /**
     * Unregisters this bridge from the upgrader's listener list under that list's own lock, so
     * later upgrades do not call back here until it is added again. The raw result code is then
     * sent as VCI_FW_UPGRADE.
     */
    @Override
    public final void onFirmwareUpgradeFinished(int result) {
        FirmwareUpgrader upgrader = appCore.firmwareManager;
        synchronized (upgrader.listeners) {
            if (upgrader.listeners.contains(this)) {
                upgrader.listeners.remove(this);
            }
        }
        JavascriptEvent<Integer> event = new JavascriptEvent<>();
        event.setCode("VCI_FW_UPGRADE");
        event.setData(result);
        event.setFrom("VCIInformation");
        sendEventToWebView(event.toString());
    }

    /**
     * Handles the app version check. It returns at once for one package suffix. When an upgrade is
     * needed and the package loader is not busy, it sends NEW_APP_PREPARED with the new version's
     * details. Otherwise, on a first check only, it sends VERSION_CHECK_RESULT with code 20003.
     * Example: NeedUpgrade true while the loader is busy falls to the else branch, so a first
     * check reports 20003 and a repeat check sends nothing.
     */
    @Override
    public final void onVersionChecked(OperatingResult<CheckAppVersionServiceResult> result, boolean isRepeatCheck) {
        //套餐不进行app升级
        if (DeviceCompat.getPackageSuffix(appCore.context).equals("XTOOLANYSCAN"))
            return;
        if (result != null
                && result.ErrorCode == 0
                && result.Result != null
                && Boolean.TRUE.equals(result.Result.NeedUpgrade)
                && !appCore.packageLoader.busy.get()) {
            if (result.Result.NeedUpgrade != null) {
                if (result.Result.NeedUpgrade) {
                    // Describes the new app as already in state "DOWNLOADED" with zero sizes and
                    // success false. Description, version and URL come from the server result, so
                    // the web view gets the same event code here as from onDownloadStatusChanged.
                    DownloadStatus status = DownloadStatus.obtain();
                    status.setErrorCode(0);
                    status.setErrorText("");
                    status.setPackageName(status.getPackageName());
                    status.setCurrentSize(0L);
                    status.setState("DOWNLOADED");
                    status.setSuccess(false);
                    status.setTotalSize(0L);
                    status.setDescription(result.Result.Description);
                    status.setVersion(result.Result.NewVersion);
                    status.setUrl(result.Result.URL);

                    JavascriptEvent<DownloadStatus> event = new JavascriptEvent<>();
                    event.setFrom("AppDownloadAndInstaller");
                    event.setData(status);
                    event.setCode("NEW_APP_PREPARED");
                    sendEventToWebView(event.toString());
                }
            }
        } else if (!isRepeatCheck) {
            JavascriptEvent<OperatingResult> event = new JavascriptEvent<>();
            event.setFrom("updateVersionAction");
            event.setCode("VERSION_CHECK_RESULT");
            OperatingResult<CheckAppVersionServiceResult> errorResult = new OperatingResult<>();
            // 20003 with "DO NOT NEED UPDATE" is sent both when the check failed and when no
            // upgrade is needed; the web view cannot tell these cases apart.
            errorResult.ErrorCode = 20003;
            errorResult.Message = "DO NOT NEED UPDATE";
            event.setData(errorResult);
            sendEventToWebView(event.toString());
        }
    }

    /**
     * Only the "DOWNLOADED" state is forwarded, with the same package-suffix exclusion as the
     * version check; every other state is ignored.
     */
    @Override
    public final void onDownloadStatusChanged(DownloadStatus status) {
        if (status.getState().equals("DOWNLOADED")
                && !DeviceCompat.getPackageSuffix(appCore.context).equals("XTOOLANYSCAN")) {
            JavascriptEvent<DownloadStatus> event = new JavascriptEvent<>();
            event.setFrom("AppDownloadAndInstaller");
            event.setData(status);
            event.setCode("NEW_APP_PREPARED");
            sendEventToWebView(event.toString());
        }
    }

    /**
     * Install and uninstall successes both go out as BATCH_INSTALL_STATE from "LocalPackageCopy",
     * so only the payload tells them apart.
     */
    @Override
    public final void onInstallSucceeded(DiagnosticPackageInstallerEventArguments eventArguments) {
        JavascriptEvent<DiagnosticPackageInstallerEventArguments> event = new JavascriptEvent<>();
        event.setFrom("LocalPackageCopy");
        event.setData(eventArguments);
        event.setCode("BATCH_INSTALL_STATE");
        sendEventToWebView(event.toString());
    }

    @Override
    public final void onUninstallSucceeded(DiagnosticPackageInstallerEventArguments eventArguments) {
        JavascriptEvent<DiagnosticPackageInstallerEventArguments> event = new JavascriptEvent<>();
        event.setFrom("LocalPackageCopy");
        event.setData(eventArguments);
        event.setCode("BATCH_INSTALL_STATE");
        sendEventToWebView(event.toString());
    }

    @Override
    public final void onInstallerEvent(DiagnosticPackageInstallerEventArguments eventArguments) {
    }

    /**
     * Null results become 20001 "ERR_CLOUD_CONNECTION_LOST". Codes from 1 to 20100 are shifted by
     * 20100 into a separate range, while 0, negative codes and codes of 20101 or more pass
     * unchanged. Example: 5 becomes 20105. The caller's result object is changed in place.
     */
    @Override
    public final void onLoginResult(OperatingResult<LoginServiceResult> serviceResult) {
        if (callbackContext != null) {
            JavascriptEvent<OperatingResult> event = new JavascriptEvent<>();
            event.setFrom("login");
            event.setCode("LOGIN_RESULT");
            if (serviceResult == null) {
                serviceResult = new OperatingResult<>();
                serviceResult.ErrorCode = 20001;
                serviceResult.Message = "ERR_CLOUD_CONNECTION_LOST";
            } else if (serviceResult.ErrorCode > 0 && serviceResult.ErrorCode < 20101) {
                serviceResult.ErrorCode += 20100;
            }
            event.setData(serviceResult);
            sendEventToWebView(event.toString());
        }
    }

    @Override
    public final void onUpdateListLoaded(OperatingResult<List<UpdateSoftWithSecurity>> updateList) {
        // The notification helper's timer is cancelled and cleared first, even when there is no
        // callback to notify.
        Timer timer = appCore.notificationHelper.timer;
        if (timer != null) {
            timer.cancel();
            appCore.notificationHelper.timer = null;
        }
        if (callbackContext == null) {
            return;
        }
        JavascriptEvent<OperatingResult> event = new JavascriptEvent<>();
        event.setFrom("updateDiagnosticPackages");
        event.setCode("LOAD_DIAGNOSIS_PACKAGE_RESULT");
        // A fresh result is sent instead of the loaded one, so the web view receives only an error
        // code and never the update list itself.
        OperatingResult<List<UpdateSoftWithSecurity>> result = new OperatingResult<>();
        if (updateList == null) {
            result.ErrorCode = 20001;
        } else if (updateList.ErrorCode == 20001
                || updateList.ErrorCode == 20009
                || updateList.ErrorCode == 20010
                || updateList.ErrorCode == 20011) {
            result.ErrorCode = updateList.ErrorCode;
        } else if (updateList.ErrorCode == 4) {
            appCore.packageLoader.handleUpdateListError();
            return;
        } else if (updateList.ErrorCode > 0) {
            // Other positive codes are rebased with ErrorCode += code - 5 + 20201, starting from
            // whatever a new OperatingResult holds. With a starting value of 0, code 7 becomes
            // 20203. Zero or negative codes send the fresh result unchanged.
            result.ErrorCode += updateList.ErrorCode - 5 + 20201;
        }
        event.setData(result);
        sendEventToWebView(event.toString());
    }

    /**
     * Stops the VIN database installer and detaches its callback so it reports no further events.
     * The install counts as successful only when connectState is 0; an exception is logged but not
     * sent. The result goes out as VIN_DATABASE_STATE with operation INSTALL and stage END.
     */
    public final void onVinDatabaseInstalled(Exception ex, int connectState) {
        appCore.localVinManager.installer.stop();
        appCore.localVinManager.installer.callback = null;
        JavascriptEvent.VINDatabaseState state = new JavascriptEvent.VINDatabaseState();
        state.optCode = "INSTALL";
        state.optStat = "END";
        state.state = connectState == 0;
        if (ex != null) {
            Logger.e(ex.getMessage());
        }
        JavascriptEvent<JavascriptEvent.VINDatabaseState> event = new JavascriptEvent<>();
        event.setFrom("VINDatabase");
        event.setData(state);
        event.setCode("VIN_DATABASE_STATE");
        sendEventToWebView(event.toString());
    }

    /**
     * Reported under the code PACKAGE_UNINSTALL_RESULT, with fileName as the path; nothing is sent
     * without a callback.
     */
    @Override
    public final void onPackageStatusChanged(String fileName, boolean isSuccess, int errorCode, String errorText) {
        if (callbackContext == null) {
            return;
        }

        JavascriptEvent<JavascriptEvent.PackageInstallResult> event = new JavascriptEvent<>();
        event.setCode("PACKAGE_UNINSTALL_RESULT");
        JavascriptEvent.PackageInstallResult result = new JavascriptEvent.PackageInstallResult();
        result.path = fileName;
        result.success = isSuccess;
        result.errorCode = errorCode;
        result.errorText = errorText;
        event.setData(result);
        event.setFrom("PackageManager");
        sendEventToWebView(event.toString());
    }

    /**
     * Only the package info is forwarded; the service notification is ignored.
     */
    @Override
    public final void onPackageInfoLoaded(DiagnosticPackageInfo packageInfo, DiagnosticPackageServiceNotification notification) {
        if (callbackContext == null) {
            return;
        }
        JavascriptEvent<DiagnosticPackageInfo> event = new JavascriptEvent<>();
        event.setCode("LOCAL_PACKAGE_INFO");
        event.setData(packageInfo);
        event.setFrom("PackageManager");
        sendEventToWebView(event.toString());
    }

    @Override
    public final void onMenuNodeLoaded(DiagnosticPackageMenuNode packageMenuTree, DiagnosticPackageServiceNotification notification) {
        Logger.d("get package tree.");
    }

    /**
     * Pushes the cached local package summary and, when present, the car configuration JSON. Each
     * event is serialized with the number 1234 as data, and String.replace then swaps that text
     * for the cached string, so the string goes into the JSON unquoted, exactly as it stands.
     * Nothing is sent when the summary is empty.
     */
    @Override
    public final void onChanged() {
        String localPackageDetails = appCore.packageCache.getCachedSummary();
        if (!TextUtils.isEmpty(localPackageDetails)) {
            if (callbackContext != null) {
                JavascriptEvent<Integer> event = new JavascriptEvent<>();
                event.setCode("LOCAL_PACKAGE_LIST");
                new JavascriptEvent.PackageInstallResult();
                event.setData(1234);
                event.setFrom("PackageManager");
                sendEventToWebView(event.toString().replace("1234", localPackageDetails));
                //发通知配置车型id_modelName
                String localPackageTPInfo = appCore.packageCache.getCarConfigsJson();
                if (!TextUtils.isEmpty(localPackageTPInfo)) {
                    if (callbackContext != null) {
                        event = new JavascriptEvent<>();
                        event.setCode("LOCAL_TP_MODEL_INFO");
                        event.setData(1234);
                        event.setFrom("PackageManager");
                        sendEventToWebView(event.toString().replace("1234", localPackageTPInfo));
                    }
                }
            }
        }
    }

    /**
     * The file is deleted before anything else, even when no callback exists. The event then
     * reports its path under PACKAGE_INSTALL_RESULT; name and isUpgrade are not used.
     */
    @Override
    public final void onPackageInfoUpdated(String name, String fileName, boolean isUpgrade, boolean isSuccess, int errorCode, String errorText) {
        FileUtils.deleteFile(fileName);
        if (callbackContext == null) {
            return;
        }
        JavascriptEvent<JavascriptEvent.PackageInstallResult> event = new JavascriptEvent<>();
        event.setCode("PACKAGE_INSTALL_RESULT");
        JavascriptEvent.PackageInstallResult result = new JavascriptEvent.PackageInstallResult();
        result.path = fileName;
        result.success = isSuccess;
        result.errorCode = errorCode;
        result.errorText = errorText;
        event.setData(result);
        event.setFrom("PackageManager");
        sendEventToWebView(event.toString());
    }

    @Override
    public final void onResult(DummyServiceClient client, ServiceInvokeNotification notification) {

    }

    /**
     * Dispatches on the message code. 0 and 14 post what 5 and 6 to the main handler. 40 forwards
     * the body to the installer worker as what 2049. 41 appends the body to the operating record
     * and returns. Only 41 returns early, so codes 0, 14 and 40 are also sent to the web view as
     * DIAGNOSTIC_DATA, like every other code.
     */
    @Override
    public final void onDiagnosticMessage(DiagnosticMessage message) {
        int code = message.getCode();
        if (code == 0) {
            Logger.i(">>      -诊断-流程-开始-     <<");
            mainHandler.sendMessage(mainHandler.obtainMessage(5));
        } else if (code == 14) {
            Logger.i(">>      -诊断-流程-结束-     <<");
            mainHandler.sendMessage(mainHandler.obtainMessage(6));
        } else if (code == 40) {
            WorkerMachine workerMachine = appCore.installerManager;
            String body = message.getBody();
            // When the installer worker has no handler, the code 40 body is dropped.
            Handler handler = workerMachine.getHandlerOrNull();
            if (handler != null) {
                Message handlerMessage = handler.obtainMessage();
                handlerMessage.what = 2049;
                handlerMessage.obj = body;
                handler.sendMessage(handlerMessage);
            }
        } else if (code == 41) {
            // The code 41 body is a JSON DiagnosisLog; an empty body or a null parse result writes
            // nothing.
            if (!StringUtil.isNullOrEmpty(message.getBody())) {
                DiagnosisLog log = JSON.parseObject(message.getBody(), DiagnosisLog.class);
                if (log != null) {
                    DiagnosticAppManager appService = appCore;
                    boolean uploaded;
                    // Upload is attempted only when log upload is enabled in the client config,
                    // and the upload flag is set on the log only after a successful upload.
                    if (appService.clientConfig.config.logUploadEnabled) {
                        uploaded = appService.reportUploader.upload(log);
                    } else {
                        uploaded = false;
                    }
                    if (uploaded) {
                        log.setUpload(uploaded);
                    }
                    log.pack_ver = packageVersion;
                    log.packagename = packageName;
                    String recordDir = DiagnosisPaths.getOperatingRecordDir(AppContextHolder.getContext());
                    // When file.json exists, records cached in the preference store are used if
                    // present, and the file is read only when the cache is empty. The new log is
                    // inserted at index 0, so the list runs newest first, and the method returns
                    // after saving.
                    String cachedRecords = SwitchablePreferenceStore.getInstance().getString("OperatingRecord");
                    ArrayList<DiagnosisLog> list = new ArrayList<>();
                    if (new File(recordDir + "/file.json").exists()) {
                        ArrayList<DiagnosisLog> records;
                        if (StringUtil.isNullOrEmpty(cachedRecords)) {
                            String content = DiagnosisPaths.readFileText(recordDir + "/file.json");
                            if (!StringUtil.isNullOrEmpty(content)) {
                                records = JSON.parseObject(content, new TypeReference<ArrayList<DiagnosisLog>>() {
                                });
                                if (records != null) {
                                    records.add(0, log);
                                    DiagnosticUtilsKt.saveOperatingRecord(records, recordDir);
                                    return;
                                }
                            }
                        } else {
                            records = JSON.parseObject(cachedRecords, new TypeReference<ArrayList<DiagnosisLog>>() {
                            });
                            if (records != null) {
                                records.add(0, log);
                                DiagnosticUtilsKt.saveOperatingRecord(records, recordDir);
                                return;
                            }
                        }
                    }
                    // Reached when file.json is missing or neither source parses. The saved list
                    // then holds only the new log.
                    list.add(log);
                    DiagnosticUtilsKt.saveOperatingRecord(list, recordDir);
                }
            }
            // Code 41 messages never reach the web view.
            return;
        }
        JavascriptEvent<DiagnosticMessage> event = new JavascriptEvent<>();
        event.setCode("DIAGNOSTIC_DATA");
        event.setData(message);
        event.setFrom("Davm");
        // Diagnostic data is serialized with NewlineEscapeFilter instead of toString, so the
        // filter decides which fields reach the web view.
        sendEventToWebView(JSON.toJSONString(event, NewlineEscapeFilter.INSTANCE));
    }

    /**
     * Handles the UI package version check. A successful result has a code of 0 or less and
     * non-null data. Depending on how the installed, built-in and server versions compare, it
     * either reports a ready UI straight away or downloads and installs the server package on a
     * pool thread. Every path reports through sendUiInstallResult.
     */
    @Override
    public final void onVersionChecked(StateResult<UIVersionModel> dataResult) {
        if (dataResult != null && dataResult.code <= 0 && dataResult.data != null) {
            // A result without a download URL is treated as a download failure;
            // sendUiInstallResult may still report success if a local UI file exists.
            if (TextUtils.isEmpty(dataResult.data.url)) {
                sendUiInstallResult(20006, "download failed", false, "");
                return;
            }
            UIPackage uiPackage = appCore.clientConfig.config.settings.getUiPackage();
            if (uiPackage != null) {
                // A result of 0 or more is treated here as the installed version being the same as
                // or newer than the server's, and below 0 as the server's being newer.
                int result = CommonUtils.compareVersions(uiPackage.getVersionName(), dataResult.data.ver);
                if (result >= 0) {
                    // If the built-in UI is newer than the installed package, the latest local UI
                    // is prepared before the file check.
                    if (CommonUtils.compareVersions(appCore.settingsManager.getBuiltinUiVersion(), uiPackage.getVersionName()) > 0) {
                        checkLocalUiVersion();
                    }
                    String uiFilePath = readLocalUiVersion();
                    // Reports the installed package path, not the file found, and stops; without a
                    // callback or a local file, the code goes on to the checks below.
                    if (callbackContext != null && !TextUtils.isEmpty(uiFilePath)) {
                        sendUiInstallResult(0, "install ok", true, uiPackage.getPath());
                        return;
                    }
                } else {
                    // The server is newer, but when the built-in UI is at least as new as the
                    // server version, the local UI is prepared and reported instead of
                    // downloading.
                    if (CommonUtils.compareVersions(appCore.settingsManager.getBuiltinUiVersion(), dataResult.data.ver) >= 0) {
                        checkLocalUiVersion();
                        String path = readLocalUiVersion();
                        if (callbackContext != null && !TextUtils.isEmpty(path)) {
                            sendUiInstallResult(0, "install ok", true, uiPackage.getPath());
                            return;
                        }
                    }
                }
            }
            // uiInstallStage 1 forces a download, and so does having no installed package.
            boolean needInstall = uiInstallStage == 1 || uiPackage == null;
            // When nothing forces an install and the installed version is current, success is
            // reported with no file check.
            if (!needInstall && CommonUtils.compareVersions(uiPackage.getVersionName(), dataResult.data.ver) >= 0) {
                Log.e("app", "start ui error 33%!!!!!!!!!!!!!!!!");
                sendUiInstallResult(0, "install ok", true, uiPackage.getPath());
                return;
            }
            // Copied into a final local because the anonymous Runnable can only read effectively
            // final variables; it is true when install is forced or the server version is newer.
            boolean finalNeedInstall = needInstall || CommonUtils.compareVersions(uiPackage.getVersionName(), dataResult.data.ver) < 0;
            // Runs on the Cordova pool because it blocks for up to two minutes waiting for the
            // download.
            cordova.getThreadPool().submit(new Runnable() {
                @Override
                public void run() {
                    String url = dataResult.data.url;
                    Logger.d(url);
                    DownloadParameter parameter = new DownloadParameter();
                    parameter.setShowProgress(true);
                    // This service name is what makes onServiceResult route the outcome back
                    // through downloadSyncObject.
                    parameter.setServiceName("downloadAndInstallUI");
                    parameter.setUrls(new String[]{url});
                    parameter.setTargetDir(UiPaths.getInternalUiDir(cordova.getContext()));
                    FileUtils.makeDirectories(parameter.getTargetDir());
                    // Waits 1.5 seconds before starting the download.
                    CommonUtils.sleepQuietly(1500);
                    // Clears any value left by an earlier download under the lock, before the
                    // download starts. If it were cleared afterwards, a fast completion's stored
                    // code could be erased and the wait would time out.
                    downloadSyncObject.lock.lock();
                    try {
                        downloadSyncObject.value = null;
                    } finally {
                        downloadSyncObject.lock.unlock();
                    }
                    appCore.downloadConnection.download(parameter);
                    // Defaults to 1, which counts as failure, in case no value is stored.
                    int resultCode = 1;
                    Logger.d(Integer.valueOf(resultCode));
                    try {
                        boolean isLock;
                        try {
                            // The lock is taken again before value is checked. A signal that
                            // arrived between starting the download and this point is then seen
                            // through the stored value rather than lost.
                            downloadSyncObject.lock.lock();
                            isLock = true;
                        } catch (Exception ex) {
                            downloadSyncObject.lock.unlock();
                            isLock = false;
                        }
                        if (!isLock) {
                            // Cancels the started download, since no waiter will collect its
                            // result, and reports 10140.
                            appCore.downloadConnection.call("draronex.download.cancel", url, "");
                            if (callbackContext != null) {
                                sendUiInstallResult(10140, "lock failed", false, parameter.getTargetDir());
                            }
                            Logger.d("return");
                            return;
                        }
                        try {
                            // Unless a result is already stored, waits at most 1000 * 120 = 120000 ms,
                            // which is two minutes, for onServiceResult to signal. If the time runs
                            // out with no stored value, the outcome counts as a failure.
                            if (downloadSyncObject.value == null) {
                                downloadSyncObject.condition.await(1000 * 120, TimeUnit.MILLISECONDS);
                            }
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                        if (downloadSyncObject == null) {
                            resultCode = 1;
                        } else {
                            Object value = downloadSyncObject.value;
                            // A timeout leaves value null, which becomes 1; a stored code is
                            // unboxed as the result.
                            resultCode = value != null ? (Integer) value : 1;
                            Logger.d("unlock");
                            try {
                                downloadSyncObject.lock.unlock();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    } catch (Exception ex) {
                        Logger.d(ex.getLocalizedMessage());
                    }
                    // Any positive code fails the flow with 20006. The 500 stored for a canceled
                    // download lands here, for example, while 0 goes on to install.
                    if (resultCode > 0) {
                        if (callbackContext != null) {
                            sendUiInstallResult(20006, "download failed", false, parameter.getTargetDir());
                            Logger.d("processCheckUICompletedResult");
                        }
                        return;
                    }
                    if (finalNeedInstall) {
                        Logger.d("needInstall");
                        try {
                            UiPackageInstaller uiInstaller = new UiPackageInstaller(cordova.getContext(), appCore.clientConfig.config.settings);
                            // The downloaded file may not exist yet when the notification arrives.
                            // The code polls up to three times, 500 ms apart, for about 1.5
                            // seconds in total before giving up.
                            int pollCount = 3;
                            String installPath = parameter.getTargetDir() + "/" + FileUtils.getFileName(url);
                            while (pollCount > 0) {
                                if (FileUtils.isPathExists(installPath)) {
                                    break;
                                }
                                pollCount--;
                                try {
                                    Thread.sleep(500);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                            // Installs only if the file exists; a missing file or a failed install
                            // reports 10141.
                            boolean installState = false;
                            if (FileUtils.isPathExists(installPath)) {
                                installState = uiInstaller.installPackage(installPath);
                                Logger.d("installState");
                            }
                            if (callbackContext != null) {
                                Logger.d("eventCallbackContext != null");
                                if (!installState) {
                                    sendUiInstallResult(10141, "install failed", false, parameter.getTargetDir());
                                } else {
                                    sendUiInstallResult(0, "install ok", true, parameter.getTargetDir());
                                }
                            } else {
                                Logger.d("eventCallbackContext == null");
                            }
                        } catch (Exception ex) {
                            Logger.d(ex.getLocalizedMessage());
                            if (callbackContext != null) {
                                Logger.d(ex.getLocalizedMessage());
                                sendUiInstallResult(10141, "install failed", false, parameter.getTargetDir());
                            }
                        }
                    }
                }
            });
        } else {
            // An unsuccessful check or a missing payload reports 20006 first. sendUiInstallResult
            // turns this into success when a local UI file exists.
            sendUiInstallResult(20006, "download failed", false, "");
            final UIPackage uiPackage = appCore.clientConfig.config.settings.getUiPackage();
            // Prepares the local UI when there is no result, no installed package or version, or
            // when the built-in UI is newer than the installed one.
            if (dataResult == null || uiPackage == null || TextUtils.isEmpty(uiPackage.getVersionName()) || CommonUtils.compareVersions(appCore.settingsManager.getBuiltinUiVersion(), uiPackage.getVersionName()) > 0) {
                checkLocalUiVersion();
            }
        }
    }

    /**
     * pcm selects the payload kind: 1 is a diagnostic path, 2 the start of a VIN scan, 3 the
     * scanned VIN, 4 VIN detail JSON, 5 a two-byte self-test item and 6 self-test JSON. action is
     * not used, and other pcm values are ignored.
     */
    @Override
    public final void onDiagnosticData(int action, int pcm, byte[] data) {

        switch (pcm) {
            case 1: {
                String vinPath = "";
                try {
                    // Decoding with an explicit charset does not throw on malformed bytes, but
                    // null data throws NullPointerException, which the catch turns into an empty
                    // path.
                    vinPath = new String(data, StandardCharsets.UTF_8);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                Logger.d("诊断路径:" + vinPath);
                JavascriptEvent<String> event = new JavascriptEvent<>();
                event.setCode("DIAGNOSTIC_PATH");
                event.setData(vinPath);
                event.setFrom("DAVMService");
                sendEventToWebView(event.toString());
            }
            break;

            case 4: {
                String data2 = "";
                try {
                    data2 = new String(data, StandardCharsets.UTF_8);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                Logger.d("VIN 详情:" + data2);
                VinDetailMessage message = null;
                if (!TextUtils.isEmpty(data2)) {
                    // Parsed only when the text is not empty; otherwise a null message is sent.
                    message = JSON.parseObject(data2, VinDetailMessage.class);
                }
                JavascriptEvent<VinDetailMessage> event = new JavascriptEvent<>();
                event.setCode("VIN_DETAIL");
                event.setFrom("DiagnosticPackageRunner");
                event.setData(message);
                sendEventToWebView(event.toString());
            }
            break;

            case 6: {
                // Decoded with the platform default charset, unlike the other cases. The event is
                // posted directly rather than through sendEventToWebView, with the same
                // keep-callback result, but without setting "from".
                String json = new String(data);
                JavascriptEvent<String> event = new JavascriptEvent<>();
                event.setCode("EVENT_SELF_TEST_RESULT_NEW");
                event.setData(json);
                if (callbackContext != null) {
                    PluginResult result = new PluginResult(PluginResult.Status.OK, event.toString());
                    result.setKeepCallback(true);
                    callbackContext.sendPluginResult(result);
                }
            }
            break;

            case 5: {
                // Needs at least two bytes. data[0] is the item id, and only the value 1 in
                // data[1] means pass: {3, 1} gives item 3 PASS, while {3, 0} or {3, 2} gives FAIL.
                byte item = data[0];
                boolean state = data[1] == 1;
                Logger.d("自检项目： " + item + ":" + (state ? "PASS" : "FAIL"));
                JavascriptEvent.SelfTestItemResult selfTestItemResult = new JavascriptEvent.SelfTestItemResult();
                selfTestItemResult.item = item;
                selfTestItemResult.state = state;
                JavascriptEvent<JavascriptEvent.SelfTestItemResult> event = new JavascriptEvent<>();
                event.setCode("SELF_TEST_RESULT");
                event.setFrom("DiagnosticPackageRunner");
                event.setData(selfTestItemResult);
                sendEventToWebView(event.toString());
            }
            break;

            case 2:
                Logger.d("VIN 扫描开始消息");
                // The variable is declared in this case but shares the switch block's scope, so
                // case 3 reuses it after assigning a new event.
                JavascriptEvent<String> event;
                event = new JavascriptEvent<>();
                event.setCode("VIN_SCAN_BEGIN");
                event.setData("");
                event.setFrom("DAVMService");
                sendEventToWebView(event.toString());
                break;

            case 3:
                // The runner's VIN scan is finished before the result is decoded and sent.
                appCore.diagnosticRunner.finishVinScan();
                String vin = "";
                try {
                    vin = new String(data, StandardCharsets.UTF_8);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                Logger.d("扫描VIN结果:" + vin);
                event = new JavascriptEvent<>();
                event.setCode("VIN_SCAN_END");
                event.setData(vin);
                event.setFrom("DAVMService");
                sendEventToWebView(event.toString());
                break;

            default:
                break;
        }
    }

    /**
     * Sends the start of a user download as USER_DOWNLOAD_STATE with state "START" and zero sizes
     * and counts; only the URL and the cancel flag are taken from the notification.
     */
    @Override
    public final void onStart(DownloadTask task, DownloadNotification notification) {
        JavascriptEvent.UserDownloadState result = new JavascriptEvent.UserDownloadState();
        result.canceled = notification.isCanceled();
        result.canceledNum = 0;
        result.currentSize = 0;
        result.errorCode = 0;
        result.failedNum = 0;
        result.hasError = false;
        result.state = "START";
        result.successNum = 0;
        result.totalSize = 0;
        result.url = notification.getUrl();
        JavascriptEvent<JavascriptEvent.UserDownloadState> event = new JavascriptEvent<>();
        event.setFrom("UserDefinedDownload");
        event.setData(result);
        event.setCode("USER_DOWNLOAD_STATE");
        sendEventToWebView(event.toString());
    }

    /**
     * Progress events carry sizes, error code, text and flags from the notification; the per-task
     * counts stay 0.
     */
    @Override
    public final void onProgress(DownloadTask task, DownloadNotification notification) {
        JavascriptEvent.UserDownloadState result = new JavascriptEvent.UserDownloadState();
        result.canceled = notification.isCanceled();
        result.canceledNum = 0;
        result.currentSize = notification.getCurrentSize();
        result.errorCode = notification.getErrorCode();
        result.errorText = notification.getErrorText();
        result.failedNum = 0;
        result.hasError = notification.isHasError();
        result.state = "PROGRESS";
        result.successNum = 0;
        result.totalSize = notification.getTotalSize();
        result.url = notification.getUrl();
        JavascriptEvent<JavascriptEvent.UserDownloadState> event = new JavascriptEvent<>();
        event.setFrom("UserDefinedDownload");
        event.setData(result);
        event.setCode("USER_DOWNLOAD_STATE");
        sendEventToWebView(event.toString());
    }

    /**
     * Like onProgress, but with state "COMPLETED". A target file path is added only when the
     * download was neither canceled nor failed.
     */
    @Override
    public final void onFinish(DownloadTask task, DownloadNotification notification) {
        JavascriptEvent.UserDownloadState result = new JavascriptEvent.UserDownloadState();
        result.canceled = notification.isCanceled();
        result.canceledNum = 0;
        result.currentSize = notification.getCurrentSize();
        result.errorCode = notification.getErrorCode();
        result.errorText = notification.getErrorText();
        result.failedNum = 0;
        result.hasError = notification.isHasError();
        result.state = "COMPLETED";
        result.successNum = 0;
        result.totalSize = notification.getTotalSize();
        result.url = notification.getUrl();
        if (!result.canceled) {
            if (!result.hasError) {
                String dir = appCore.context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
                // The path is the app's external downloads directory plus the text after the URL's
                // last slash; a URL ending in /pkg.zip gives the downloads directory plus
                // /pkg.zip.
                result.targetFile = dir + "/" + result.url.substring(result.url.lastIndexOf("/") + 1);
            }
        }
        JavascriptEvent<JavascriptEvent.UserDownloadState> event = new JavascriptEvent<>();
        event.setFrom("UserDefinedDownload");
        event.setData(result);
        event.setCode("USER_DOWNLOAD_STATE");
        sendEventToWebView(event.toString());
    }

    /**
     * Summarizes the whole task as "TASK_END" with its success, failure and cancel counts; sizes
     * are 0 and the URL is null.
     */
    @Override
    public final void onDownloadFinished(DownloadTask task) {
        JavascriptEvent.UserDownloadState result = new JavascriptEvent.UserDownloadState();
        result.canceled = task.canceled;
        result.canceledNum = task.canceledCount;
        result.currentSize = 0;
        result.errorCode = 0;
        result.failedNum = task.failedCount;
        result.hasError = false;
        result.state = "TASK_END";
        result.successNum = task.successCount;
        result.totalSize = 0;
        result.url = null;
        JavascriptEvent<JavascriptEvent.UserDownloadState> event = new JavascriptEvent<>();
        event.setFrom("UserDefinedDownload");
        event.setData(result);
        event.setCode("USER_DOWNLOAD_STATE");
        sendEventToWebView(event.toString());
    }

    /**
     * Routes download notifications by state to onStart, onProgress or onFinish; any other state
     * is ignored.
     */
    @Override
    public final void onDownloadNotification(DownloadTask task, DownloadNotification notification) {
        // Notifications with no state are dropped.
        if (notification == null || TextUtils.isEmpty(notification.getState()))
            return;
        // Tasks whose parameter hides progress send nothing; a null task passes this check.
        if (task != null && !task.parameter.isShowProgress())
            return;
        if (notification.getState().equals("START"))
            onStart(task, notification);
        else if (notification.getState().equals("PROGRESS"))
            onProgress(task, notification);
        else if (notification.getState().equals("END"))
            onFinish(task, notification);
    }

    /**
     * Forwards the maintenance document details unchanged as MAINTAIN_DOC_DETAIL.
     */
    @Override
    public final void onDocUrlLoaded(MaintainDocUrlLoader.DocUrl info) {
        JavascriptEvent<MaintainDocUrlLoader.DocUrl> event = new JavascriptEvent<>();
        event.setFrom("MaintainDocManager");
        event.setData(info);
        event.setCode("MAINTAIN_DOC_DETAIL");
        sendEventToWebView(event.toString());
    }

    /**
     * The state list is first turned into a JSON string and sent with toStringJson.
     * UPGRADE_STATES_CHANGE and the UPGRADE_LIST_PREPARED event of onStatesUpdated carry the same
     * form of payload and differ only in code.
     */
    @Override
    public final void onStatesChanged(List<DiagnosticPackageUpdaterManager.RemotePackageState> state) {
        if (callbackContext != null) {
            String stateResult = null;
            String stateType = "";
            stateResult = DiagnosticPackageUpdaterManager.RemotePackageState.toArrayString(state);
            stateType = "UPGRADE_STATES_CHANGE";
            JavascriptEvent<String> event = new JavascriptEvent<>();
            event.setCode(stateType);
            event.setData(stateResult);
            event.setFrom("DiagnosticPackageUpdaterManager");
            sendEventToWebView(event.toStringJson());
        }
    }

    /**
     * Sends a single package state, already serialized by toJsonString, as UPGRADE_STATE_CHANGE.
     */
    @Override
    public final void onStateUpdated(DiagnosticPackageUpdaterManager.RemotePackageState state) {
        if (callbackContext != null) {
            String stateResult = null;
            String stateType = "";
            stateResult = state.toJsonString();
            stateType = "UPGRADE_STATE_CHANGE";
            JavascriptEvent<String> event = new JavascriptEvent<>();
            event.setCode(stateType);
            event.setData(stateResult);
            event.setFrom("DiagnosticPackageUpdaterManager");
            sendEventToWebView(event.toStringJson());
        }
    }

    @Override
    public final void onStatesUpdated(List<DiagnosticPackageUpdaterManager.RemotePackageState> state) {
        if (callbackContext != null) {
            String stateResult = null;
            String stateType = "";
            stateResult = DiagnosticPackageUpdaterManager.RemotePackageState.toArrayString(state);
            stateType = "UPGRADE_LIST_PREPARED";
            JavascriptEvent<String> event = new JavascriptEvent<>();
            event.setCode(stateType);
            event.setData(stateResult);
            event.setFrom("DiagnosticPackageUpdaterManager");
            sendEventToWebView(event.toStringJson());
        }
    }

    /**
     * Forwards copy-install progress as LOCAL_PACKAGE_COPY. A "COPY_INSTALL_STOP" action resets
     * the updater manager, and an error code of 0 resets it and clears the package cache. Both can
     * apply to one event, and the event is sent only after the resets.
     */
    @Override
    public final void onCopyProgress(UsbCopyInstaller.CopyResult copyResult) {
        JavascriptEvent<UsbCopyInstaller.CopyResult> event = new JavascriptEvent<>();
        event.setFrom("LocalPackageCopy");
        event.setData(copyResult);
        event.setCode("LOCAL_PACKAGE_COPY");
        Logger.d("复制安装事件 " + copyResult.action + " for " + copyResult.archiveFile);
        if (copyResult.action.equals("COPY_INSTALL_STOP")) {
            appCore.packageUpdaterManager.reset(false);
        }
        if (copyResult.errorCode == 0) {
            Logger.d("诊断包安装完成，重置诊断包缓存 reset package cache for copying installation completed.");
            appCore.packageUpdaterManager.reset(false);
            appCore.packageCache.clearCache();
        }
        sendEventToWebView(event.toString());
    }

    /**
     * Asks the local config manager to prepare the latest UI version. It returns the local UI file
     * path when that succeeds, or an empty string otherwise.
     */
    public final String checkLocalUiVersion() {
        String latestUiVersion = appCore.settingsManager.getLatestUiVersion();
        if (appCore.localConfigManager.prepareUi(latestUiVersion)) {
            return readLocalUiVersion();
        }
        return "";
    }

    /**
     * Returns the path of the latest local UI file, or an empty string when the lookup throws; the
     * exception is only logged.
     */
    public final String readLocalUiVersion() {
        String uiFilePath = "";
        try {
            uiFilePath = UiPaths.getLatestUiFile(cordova.getContext());
        } catch (Exception ex) {
            Logger.e("本地IU检查失败:" + ex.getMessage());
        }
        return uiFilePath;
    }

    /**
     * Any positive failure code is replaced by success when a local UI file exists. Example: 20006
     * "download failed" with a local file present goes out as 0, "ok", true and the local path. A
     * code of 0 or less passes unchanged.
     */
    public final void sendUiInstallResult(int code, String msg, boolean successful, String path) {
        if (code > 0) {
            String localInstallPath = readLocalUiVersion();
            if (!TextUtils.isEmpty(localInstallPath)) {
                code = 0;
                msg = "ok";
                successful = true;
                path = localInstallPath;
            }
        }

        JavascriptEvent.PackageInstallResult result = new JavascriptEvent.PackageInstallResult();
        result.errorText = msg;
        result.errorCode = code;
        result.success = successful;
        result.path = path;
        JavascriptEvent<JavascriptEvent.PackageInstallResult> event = new JavascriptEvent<>();
        event.setFrom("downloadAndInstallUI");
        event.setData(result);
        event.setCode("UI_INSTALL_RESULT");
        sendEventToWebView(event.toString());
    }

    /**
     * Success and failure are sent as the strings "0" and "1", not as booleans.
     */
    public final void sendBluetoothBindResult(boolean isSuccess) {
        JavascriptEvent<String> event = new JavascriptEvent<>();
        event.setData(isSuccess ? "0" : "1");
        event.setCode("BLUETOOTH_DEVICE_BIND_RESULT");
        event.setFrom("bindBluetoothDevice");
        sendEventToWebView(event.toString());
    }

    /**
     * Both print outcomes use PRINT_PDF_RESULT; a failure carries state false and a null path.
     */
    public final void notifyPrintPdfSuccess(String path) {
        JavascriptEvent.PrintPdfState state = new JavascriptEvent.PrintPdfState();
        state.state = true;
        state.filePath = path;
        JavascriptEvent<JavascriptEvent.PrintPdfState> result = new JavascriptEvent<>();
        result.setFrom("PdfPrinter");
        result.setData(state);
        result.setCode("PRINT_PDF_RESULT");
        sendEventToWebView(result.toString());
    }

    public final void notifyPrintPdfFailed() {
        JavascriptEvent.PrintPdfState state = new JavascriptEvent.PrintPdfState();
        state.state = false;
        state.filePath = null;
        JavascriptEvent<JavascriptEvent.PrintPdfState> result = new JavascriptEvent<>();
        result.setFrom("PdfPrinter");
        result.setData(state);
        result.setCode("PRINT_PDF_RESULT");
        sendEventToWebView(result.toString());
    }

    /**
     * Builds the icon model for the web view. A null mapping hides the icon. Otherwise the session
     * id comes from the package loader's login result, the link is assembled from the server's URL
     * head, and the icon is shown only when head, packid, idm and sid are all non-empty.
     */
    @Override
    public final void onResult(IDMMappingModel result) {
        IdmIconModel model = new IdmIconModel();
        if (result == null) {
            model.isDisplayIcon = false;
        } else {
            DiagnosticAppManager appService = appCore;
            OperatingResult<LoginServiceResult> r = appService.packageLoader.loginResult;
            if (r != null && r.Result != null) {
                model.sid = r.Result.SessionID;
            }
            model.headUrl = appService.clientConfig.config.settings.getServerSettings().getIdmUrlHead();
            model.idm = result.idm;
            model.packid = result.packid;
            // Joined by plain concatenation: head H, packid 12, idm 7 and sid S give
            // H?packid=12&idm=7&sid=S.
            model.url = model.headUrl + "?packid=" + model.packid + "&idm=" + model.idm + "&sid=" + model.sid;
            model.isDisplayIcon = !TextUtils.isEmpty(model.headUrl)
                    && !TextUtils.isEmpty(model.packid)
                    && !TextUtils.isEmpty(model.idm)
                    && !TextUtils.isEmpty(model.sid);
        }
        JavascriptEvent event = new JavascriptEvent();
        event.setCode("EVENT_IBM_BIND");
        event.setData(model);
        event.setFrom("CallBackIBM");
        // Serialized with JSON.toJSONString directly rather than through the event's toString.
        String json = JSON.toJSONString(event);
        // the event carries the session id, so it is not written to the log
        Logger.i("onCallback >>> EVENT_IBM_BIND");
        sendEventToWebView(json);
    }

    /**
     * Forwards the bind result unchanged to the web view.
     */
    @Override
    public final void onResult(BindResult result) {
        JavascriptEvent<BindResult> event = new JavascriptEvent<>();
        event.setFrom("BoschVdiManager");
        event.setCode("EVENT_BOCSH_VDI_BIND");
        event.setData(result);
        sendEventToWebView(event.toString());
    }

    /**
     * Posts each event as an OK result with keepCallback set, so Cordova keeps the JavaScript
     * callback registered for later events instead of releasing it after the first one. With no
     * callback, the event is dropped.
     */
    public final void sendEventToWebView(String event) {
        if (callbackContext != null) {
            PluginResult result = new PluginResult(PluginResult.Status.OK, event);
            result.setKeepCallback(true);
            callbackContext.sendPluginResult(result);
        }
    }

    /**
     * Cordova delivers the activity result to applicationPlugin's onActivityResult.
     */
    public final void launchActivityForResult(Intent intent, int requestCode) {
        cordova.startActivityForResult(applicationPlugin, intent, requestCode);
    }

    /**
     * Brings MainActivity back to the front when the app is not in the foreground, and does
     * nothing otherwise. FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the
     * application context, and the other flags reuse an existing instance instead of stacking a
     * new one.
     */
    @Override
    public final void onFinish() {
        if (DeviceChecks.isAppForeground()) {
            return;
        }
        Intent intent = new Intent(AppContextHolder.getContext(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        AppContextHolder.getContext().startActivity(intent);
    }

    /**
     * Carries an operating result and a callback code to a pool thread; code 2 sends
     * PACKAGE_UPDATE_CHECK_RESULT, and any other code does nothing.
     */
    static class PluginCallbackRunnable<T> implements Runnable {

        private JavascriptEventBridge jsBridge;
        private OperatingResult<T> mResult;
        private int mCallbackCode;

        public PluginCallbackRunnable(JavascriptEventBridge bridge, OperatingResult<T> result, int code) {
            this.jsBridge = bridge;
            this.mResult = result;
            this.mCallbackCode = code;
        }

        @Override
        public void run() {
            JavascriptEvent<OperatingResult<T>> event = null;
            switch (mCallbackCode) {
                case 2:
                    event = new JavascriptEvent<>();
                    event.setFrom("dataUpdateClient");
                    event.setCode("PACKAGE_UPDATE_CHECK_RESULT");
                    event.setData(mResult);
                    jsBridge.sendEventToWebView(event.toString());
                    return;
                default:
                    break;
            }
        }
    }
}
