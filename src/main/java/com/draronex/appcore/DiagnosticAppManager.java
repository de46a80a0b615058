/*
 * Coordinates the diagnostic app's background components and relays their callbacks to UI-side
 * listeners. The constructor builds every worker, onStartChecked registers this manager with them
 * and starts them, and onStopChecked unregisters and stops them, so the constructor must run first
 * and start and stop should alternate. Most callbacks go straight to the listeners list. Some are
 * settled here first: package install results drive the updater's dependency bookkeeping, DAVM
 * frames go to the DiagnosticRunner, and tokens issued by LocalPackageCache go to that cache's
 * handler. Shared state lives in clientConfig.state, whose initialized and davmConnected flags are
 * set and cleared by the service callbacks.
 */
package com.draronex.appcore;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.peldatix.DiagnosticUtilsKt;
import com.draronex.appcore.database.IDMMappingModel;
import com.draronex.appcore.diagnosis.message.DiagnosticMessage;
import com.draronex.appcore.diagnosis.message.EndMessage;
import com.draronex.appcore.ecudata.EcuDataLocalModel;
import com.draronex.appcore.log.AppLogsCollector;
import com.draronex.appcore.recyclerview.activity.DataStreamActivity;
import com.draronex.appcore.report.ReportDataUploader;
import com.draronex.appcore.report.ReportTempData;
import com.draronex.dcloud.models.CheckAppVersionServiceResult;
import com.draronex.dcloud.models.ECUDataListResult;
import com.draronex.dcloud.models.ListFileResult;
import com.draronex.dcloud.models.LoginServiceResult;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.StateResult;
import com.draronex.dcloud.models.UIVersionModel;
import com.draronex.dcloud.models.UpdateSoftWithSecurity;
import com.draronex.dcloud.models.UserScoreResult;
import com.draronex.diagnostic.common.CommonUtils;
import com.draronex.diagnostic.common.DeviceCompat;
import com.draronex.diagnostic.common.ServiceInvokeNotification;
import com.draronex.diagnostic.common.ToggleRunner;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadNotification;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInstallerEventArguments;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageManager;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageMenuNode;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageServiceNotification;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.v1.LinkJsonFile;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.v1.LinkJsonItem;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;
import com.draronex.settings.ClientConfigStorage;
import com.draronex.settings.LoginState;
import com.draronex.settings.NetworkStateMonitor;
import com.draronex.settings.ProfileManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import app.cloud.sync.SessionManager;
import app.cloud.sync.UiUpdater;

import app.pelnezo.ClientCallback;

import app.bluetooth2.VciDetector;

import diagnosis.paths.VdbPaths;
import diagnosis.paths.VinDbPaths;

import app.bluetooth2.SocketVciChannel;
import app.bluetooth2.UsbVciChannel;
import app.bluetooth2.UsbDeviceManager;
import app.bluetooth2.Packet;

/**
 * Central hub of the app core. It builds every component, starts and stops them in onStartChecked and
 * onStopChecked, and fans each callback out to the registered AppCallbacks. Most dispatch loops catch
 * and discard listener exceptions, so one failing listener does not keep the others from being
 * called.
 */
public final class DiagnosticAppManager extends ToggleRunner implements AppCallbacks, VciDetector.DetectListener,
        app.callback.ProgressCallback, pelvadex.PelvadexListener, app.network.NetworkListener {
    /**
     * Never cleared, including by onStopChecked, so after a stop it still refers to the stopped
     * manager.
     */
    public static DiagnosticAppManager instance;
    /**
     * Null until the first onStartChecked, which replaces it with a fresh runner each time;
     * onStopChecked leaves it set. The DAVM and pre-run paths check it for null and fall through
     * to the listener fan-out when it is absent.
     */
    public DiagnosticRunner diagnosticRunner;
    /**
     * Created anew and registered with packageLoader in each onStartChecked; onStopChecked removes
     * it from packageLoader and stops it.
     */
    public ReportDataUploader reportUploader;
    /**
     * Created and connected by onStartChecked only when null; onStopChecked disconnects it and
     * sets it back to null so the next start reconnects.
     */
    public service.DownloadServiceClient downloadConnection;
    /**
     * Built together with zaldaLinHost in startDummyService and given that holder's serviceHandle;
     * stopDummyService nulls this field, which is how the next start knows to build a new pair.
     */
    public app.pelnezo.DavmServiceClient dummyClient;
    public app.zaldalin.DummyServiceHolder zaldaLinHost;
    public rpc.RpcServiceClient rpcConnection;
    /**
     * Created under this manager's monitor in onStartChecked and read by the synchronized
     * onServiceStarted; onStopChecked disposes it and sets it to null.
     */
    public DiagnosticPackageManager packageManager;
    /**
     * Source of the context and of the shared LoginState (state) that most components and
     * callbacks read and write.
     */
    public NetworkStateMonitor clientConfig;
    public Context context;
    /**
     * Raw list of AppCallbacks in insertion order; every dispatch loop casts each element back to
     * the narrower listener interface of the callback being relayed.
     */
    public ArrayList listeners;
    public SessionManager packageLoader;
    public app.cloud.sync.ProfileSyncManager userLoginManager;
    public app.cloud.sync.AppUpdater checkVersionManager;
    public UiUpdater uiVersionManager;
    public app.cloud.sync.DiagnosticUpdater serviceHelper;
    public app.cloud.sync.MaintainDocUrlLoader vehicleInfoManager;
    public app.briberia.PackageMonitor networkManager;
    public app.download.DownloadManager vciManager;
    public DiagnosticPackageUpdaterManager packageUpdaterManager;
    public app.embedded.UiPackageInstaller localConfigManager;
    public com.draronex.appcore.localvin.VINDatabaseLocator localVinManager;
    public app.vehicledb.VehicleDatabase storageManager;
    public app.diag.UsbCopyInstaller updateHandler;
    public BluetoothWatcher ecuDataBleManager;
    public app.cloud.sync.LocationReporter userManager;
    public com.draronex.appcore.localvin.VinDatabaseUpgradeChecker localVinTracker;
    public app.vehicledb.VinDatabaseUpgrader recordManager;
    public com.draronex.appcore.ecudata.EcuDataWorker ecuDataManager;
    public adas.AdasManager vehicleProfileManager;
    public com.draronex.appcore.thirdservice.ObjectHolder thirdServiceManager;
    public com.draronex.appcore.thirdservice.AreaAllowInfoManager thirdServiceHelper;
    public bluetooth2.BleVciScanner davmManager;
    public app.bluetooth2.VciDetector vciConnector;
    public app.embedded.EmbeddedUi settingsManager;
    public app.diag.LocalPackageCache packageCache;
    public firmwareupdate.FirmwareUpgrader firmwareManager;
    public app.diag.DiagConfigSyncTask dummyRunner;
    public valravio.ValraVioUpdater dummyDavmManager;
    public app.network.TrafficMonitor notificationHelper;
    public app.ibm.IbmBindHandler installerManager;
    public vdi.BoschVdiConnector networkChecker;
    public lock.WifiLockKeeper udsManager;
    public com.draronex.appcore.bpic.BpicManager bpicManager;
    public com.draronex.appcore.report.DownloadLogReporter reportManager;

    /**
     * All components are built here, but none is started until onStartChecked. The static instance
     * always points to the most recently constructed manager.
     */
    public DiagnosticAppManager(NetworkStateMonitor config) {
        super(0);
        instance = this;
        clientConfig = config;
        this.context = config.context;
        listeners = new ArrayList<>();
        // packageLoader gets the whole monitor, while the sync workers that follow get only its
        // LoginState.
        packageLoader = new SessionManager(config);
        userLoginManager = new app.cloud.sync.ProfileSyncManager();
        checkVersionManager = new app.cloud.sync.AppUpdater(config);
        uiVersionManager = new UiUpdater(config.state, this.context);
        serviceHelper = new app.cloud.sync.DiagnosticUpdater(config.state);
        vehicleInfoManager = new app.cloud.sync.MaintainDocUrlLoader(config.state);
        // One PackageMonitor object is stored in networkManager and also handed to the
        // DownloadManager, so both refer to the same instance.
        app.briberia.PackageMonitor manager = networkManager = new app.briberia.PackageMonitor(this.context);
        vciManager = new app.download.DownloadManager(this.context, manager, this);
        // The download directory is computed the same way in both branches below; only the VIN and
        // vehicle database roots depend on the connected flag.
        String downloadPath;
        String vinDbPath;
        String vdbPath;
        // Storage roots for the VIN and vehicle databases depend on the connected flag. In the
        // connected case they go to external storage, or to the app-specific external files
        // directory for device type 8. Otherwise they go to /diagnose/Draronex when it is writable,
        // and to the internal files directory when it is not.
        if (config.state.connected) {
            downloadPath = diagnosis.paths.DiagnosisPaths.getDownloadDir(this.context);
            Context vinContext = this.context;
            String vinRoot = Environment.getExternalStorageDirectory().getPath();
            vinDbPath = VinDbPaths.buildVinDbPath(DeviceCompat.getDeviceProfile(vinContext) == 8
                    ? vinContext.getExternalFilesDir(null).getAbsolutePath() : vinRoot);
            Context vdbContext = this.context;
            String vdbRoot = Environment.getExternalStorageDirectory().getPath();
            vdbPath = VdbPaths.buildVdbPath(DeviceCompat.getDeviceProfile(vdbContext) == 8
                    ? vdbContext.getExternalFilesDir(null).getAbsolutePath() : vdbRoot);
        } else {
            downloadPath = diagnosis.paths.DiagnosisPaths.getDownloadDir(this.context);
            Context vinContext = this.context;
            // Writability is tested separately for the VIN path and again for the vehicle database
            // path; with a writable /diagnose both land under /diagnose/Draronex.
            vinDbPath = DiagnosticUtilsKt.isDiagnoseDirWritable() ? VinDbPaths.buildVinDbPath("/diagnose/Draronex")
                    : VinDbPaths.buildVinDbPath(vinContext.getFilesDir().getPath());
            Context vdbContext = this.context;
            vdbPath = DiagnosticUtilsKt.isDiagnoseDirWritable() ? VdbPaths.buildVdbPath("/diagnose/Draronex")
                    : VdbPaths.buildVdbPath(vdbContext.getFilesDir().getPath());
        }
        // The updater gets this manager as its context, and later code reaches this manager's
        // packageCache through it, so the updater can only be built after the constructor has set
        // up the fields above.
        packageUpdaterManager = new DiagnosticPackageUpdaterManager(this, downloadPath);
        localConfigManager = new app.embedded.UiPackageInstaller(this.context, clientConfig.state.profile);
        localVinManager = new com.draronex.appcore.localvin.VINDatabaseLocator(vinDbPath);
        storageManager = new app.vehicledb.VehicleDatabase(this.context, vdbPath);
        // This manager fills two roles for UsbCopyInstaller; its copy progress comes back through
        // onCopyProgress and its results are driven by onPackageInfoUpdated and onInstallerEvent.
        updateHandler = new app.diag.UsbCopyInstaller(this, this);
        ecuDataBleManager = new BluetoothWatcher(this.context, this);
        userManager = new app.cloud.sync.LocationReporter(clientConfig);
        this.localVinTracker = new com.draronex.appcore.localvin.VinDatabaseUpgradeChecker(this);
        recordManager = new app.vehicledb.VinDatabaseUpgrader(this);
        ecuDataManager = new com.draronex.appcore.ecudata.EcuDataWorker(this);
        vehicleProfileManager = new adas.AdasManager(clientConfig.state);
        LoginState loginState;
        // The same LoginState object is assigned to loginState and passed to both third-service
        // components.
        thirdServiceManager = new com.draronex.appcore.thirdservice.ObjectHolder(loginState = clientConfig.state);
        thirdServiceHelper = new com.draronex.appcore.thirdservice.AreaAllowInfoManager(loginState);
        // The shared BLE client is initialized with the app context before the BLE scanner and VCI
        // detector that follow are built.
        app.bluetooth.BlueClient.getInstance().init(this.context);
        davmManager = new bluetooth2.BleVciScanner(this);
        vciConnector = new app.bluetooth2.VciDetector(this.context, clientConfig.state.profile);
        settingsManager = new app.embedded.EmbeddedUi(this);
        packageCache = new app.diag.LocalPackageCache(this);
        firmwareManager = new firmwareupdate.FirmwareUpgrader(this);
        // The two optional workers exist only when isSupportedDraronexApp returns false;
        // onStartChecked and onStopChecked check them for null before starting or stopping them.
        if (!app.util.DeviceChecks.isSupportedDraronexApp()) {
            dummyRunner = new app.diag.DiagConfigSyncTask(this);
            dummyDavmManager = new valravio.ValraVioUpdater(this);
        }
        notificationHelper = new app.network.TrafficMonitor(this.context);
        installerManager = new app.ibm.IbmBindHandler(this, this);
        networkChecker = new vdi.BoschVdiConnector(clientConfig.state);
        udsManager = new lock.WifiLockKeeper(this, this);
        bpicManager = new com.draronex.appcore.bpic.BpicManager(this);
        reportManager = new com.draronex.appcore.report.DownloadLogReporter(this);
    }

    /**
     * Marks the package service initialized and applies the user's culture before listeners hear
     * of it. packageManager is created in onStartChecked, whose client may bind before the field is set: both
     * hold this manager's lock, so the callback waits for the field.
     */
    @Override
    public final synchronized void onServiceStarted() {
        LoginState loginState = clientConfig.state;
        // initialized stays true until onServiceStopped clears it again.
        loginState.initialized = true;
        // The user's culture reaches the package manager before any listener is told, so listeners
        // that query packages see the right language; a missing profile would throw here before
        // the loop runs.
        packageManager.setCulture(loginState.profile.getUserProfile2().getCulture());
        // Asks the local cache for the package tree now that the package service is usable.
        packageCache.getPackageTree();
        Iterator iterator = listeners.iterator();
        while (iterator.hasNext()) {
            // Assigning an AppCallbacks element to PackageServiceCallback compiles only because
            // AppCallbacks extends it; every dispatch loop in this class relies on the same
            // subtyping.
            app.packageservice.PackageServiceCallback callback = (AppCallbacks) iterator.next();
            try {
                callback.onServiceStarted();
            } catch (Exception e) {}
        }
    }

    /**
     * Relays a pelnezo client connection to every listener after recording in the shared state
     * that the DAVM dummy client is up.
     */
    @Override
    public final void onConnected(app.pelnezo.DummyServiceClient client) {
        String name = client.name;
        // A client with no name throws here, before any listener is called.
        Objects.requireNonNull(name);
        switch (name) {
            case "DownloadServiceClient":
            case "RPCServiceClient":
                {
                    // For the download and RPC clients only the presence of the login state is
                    // checked; no flag changes.
                    Objects.requireNonNull(clientConfig.state);
                    break;
                }
            case "DAVMDummyServiceClient":
                // Set on every connect, but onDisconnected clears it only while the manager is not
                // running.
                clientConfig.state.davmConnected = true;
                break;
            default:
                break;
        }
        Iterator iterator = listeners.iterator();
        while (iterator.hasNext()) {
            ClientCallback listener = (AppCallbacks) iterator.next();
            try {
                listener.onConnected(client);
            } catch (Exception e) {}
        }
    }

    /**
     * On success, the package is dropped from the local cache and from the updater's pending map,
     * then listeners are told unless the package config marks it deleted, hidden or expired. A
     * failure goes straight to the listeners with no cache changes and no filtering.
     */
    @Override
    public final void onPackageStatusChanged(String packageId, boolean success, int reason, String fileName) {
        if (success) {
            packageCache.requestPackageRemoval(packageId);
            DiagnosticPackageUpdaterManager updater = packageUpdaterManager;
            // The cache is guarded by cacheLock. Any exception while removing is logged
            // and does not stop the notification.
            synchronized (updater.cacheLock) {
                try {
                    // The map may be null, in which case nothing is removed.
                    HashMap pending = updater.cache;
                    if (pending != null) {
                        pending.remove(packageId);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // If any link from clientConfig down to getUserProfile2 is missing, the config filter
            // is skipped and the success still reaches listeners.
            NetworkStateMonitor config = clientConfig;
            if (config != null) {
                LoginState loginState = config.state;
                if (loginState != null) {
                    ProfileManager profile = loginState.profile;
                    if (profile != null && profile.getUserProfile2() != null) {
                        // The package config is loaded for the user's current culture, so the same
                        // package can be filtered in one language and not in another.
                        Map<String, String> configMap = ClientConfigStorage.loadPkgConfig(
                                clientConfig.state.profile.getUserProfile2().getCulture());
                        // When isEmpty reports the config map empty, the filter is skipped and
                        // listeners are notified.
                        if (!pinyin.ArrayUtils.isEmpty(configMap)) {
                            String enterStatus = configMap.get(packageId);
                            // deleted, hidden or expired packages are not reported
                            if (ClientConfigStorage.isDeleteCode(enterStatus) || ClientConfigStorage.isHideCode(enterStatus)
                                    || ClientConfigStorage.isExpireCode(enterStatus)) {
                                // Returning here means no listener hears of the success, even
                                // though the cache removals above have already happened.
                                return;
                            }
                        }
                    }
                }
            }
        }
        Iterator iterator = listeners.iterator();
        while (iterator.hasNext()) {
            app.packageservice.PackageServiceCallback callback = (AppCallbacks) iterator.next();
            try {
                callback.onPackageStatusChanged(packageId, success, reason, fileName);
            } catch (Exception e) {}
        }
    }

    /**
     * Tokens issued by LocalPackageCache go to the cache's handler as message 1987 while the cache
     * runs; any other token, or any token while the cache is stopped, goes to the listeners.
     */
    @Override
    public final void onMenuNodeLoaded(DiagnosticPackageMenuNode rootMenuNode, DiagnosticPackageServiceNotification token) {
        app.diag.LocalPackageCache cache = packageCache;
        Objects.requireNonNull(cache);
        int handled;
        if (!token.getInvokeId().equals("LocalPackageCache") || !cache.isRunning()) {
            handled = 0;
        } else {
            Message message = cache.handler.obtainMessage(1987);
            // Only the token is attached; rootMenuNode is not passed to the cache.
            message.obj = token;
            cache.handler.sendMessage(message);
            handled = 1;
        }
        if (handled != 0) {
            return;
        }
        Iterator iterator = listeners.iterator();
        while (iterator.hasNext()) {
            app.packageservice.PackageServiceCallback callback = (AppCallbacks) iterator.next();
            try {
                callback.onMenuNodeLoaded(rootMenuNode, token);
            } catch (Exception e) {
                // Unlike most loops here, a listener's exception is printed before the next
                // listener is tried.
                e.printStackTrace();
            }
        }
    }

    @Override
    public final void onChannelAdded(int channelType, List<app.vci.Channel> channels) {
        // no USB channel reported: fall back to the default USB VCI channel
        if (channelType == 8 && (channels == null || channels.size() == 0)) {
            UsbVciChannel usbChannel = new UsbVciChannel(context);
            // This fallback loop has no try/catch, so an exception from one listener skips the
            // rest and propagates to the caller.
            for (AppCallbacks listener : (ArrayList<AppCallbacks>) listeners) {
                listener.onBeforeSwitch(usbChannel);
            }
            return;
        }
        Iterator iterator = listeners.iterator();
        while (iterator.hasNext()) {
            app.vci.ChannelSelector.SwitchListener listener = (AppCallbacks) iterator.next();
            // Each listener gets one onBeforeSwitch per channel whose type equals channelType, in
            // list order; for example, two matching channels are both offered, one after the
            // other.
            for (app.vci.Channel channel : channels) {
                // The try covers one channel at a time, so a failure on one channel does not stop
                // the channels after it for the same listener.
                try {
                    if (channelType == channel.type) {
                        listener.onBeforeSwitch(channel);
                    }
                } catch (Exception e) {}
            }
        }
    }

    @Override
    public final void onUpdateListLoaded(OperatingResult<List<UpdateSoftWithSecurity>> result) {
        // The updater is prepared before the listeners run, so they can read its states while
        // handling the same result.
        DiagnosticPackageUpdaterManager updater = packageUpdaterManager;
        List<UpdateSoftWithSecurity> list;
        // A null result gives a null list, which takes the cached-state branch below.
        if (result == null) {
            list = null;
        } else {
            list = result.Result;
        }
        // The dominatorId is created once and reused; onPackageInfoUpdated updates only states
        // whose dominator equals it.
        if (TextUtils.isEmpty(updater.dominatorId)) {
            updater.dominatorId = UUID.randomUUID().toString();
        }
        ArrayList<DiagnosticPackageUpdaterManager.RemotePackageState> states = new ArrayList<>();
        // Cached states are considered when the new list is empty or missing, or
        // while the updater is running. Otherwise states are always rebuilt from the list.
        if (list == null || list.size() == 0 || updater.running.get()) {
            Map<String, DiagnosticPackageUpdaterManager.RemotePackageState> cachedStates = updater.packageStates;
            boolean sameLanguage = true;
            // Languages are compared only when both the cache and the list are non-empty, and only
            // the first cached state against the first list entry; with a null or empty list
            // sameLanguage stays true.
            if (cachedStates != null && cachedStates.values() != null && updater.packageStates.values().size() != 0
                    && list != null && list.size() != 0) {
                Iterator<DiagnosticPackageUpdaterManager.RemotePackageState> iterator = updater.packageStates
                        .values().iterator();
                if (iterator.hasNext()) {
                    sameLanguage = iterator.next().getRemotePackage().LanguageCode.equals(list.get(0).LanguageCode);
                }
            }
            if (sameLanguage) {
                Map<String, DiagnosticPackageUpdaterManager.RemotePackageState> currentStates = updater.packageStates;
                // Cached states are reused when the list is null or has as many entries as the
                // cache. For example, 12 cached states and a 12-entry list in the same language
                // are re-notified without a refresh, while 12 against 13 calls refreshPackages.
                if (currentStates != null && (list == null || currentStates.size() == list.size())) {
                    states.addAll(updater.packageStates.values());
                    // The list passed to notifyStatesUpdated holds the cached state objects
                    // themselves; clearing it afterwards leaves the updater's map unchanged.
                    updater.notifyStatesUpdated(states);
                    states.clear();
                } else {
                    // No usable cache, or a count mismatch: the states are rebuilt from the new
                    // list.
                    updater.refreshPackages(list, states);
                }
            } else {
                // A language change discards the cache and rebuilds the states from the new list.
                updater.refreshPackages(list, states);
            }
        } else {
            updater.refreshPackages(list, states);
        }
        // Listeners receive the raw result, null included, after the updater has processed it.
        Iterator iterator = listeners.iterator();
        while (iterator.hasNext()) {
            app.cloud.sync.DiagnosticUpdater.UpdateListener listener = (AppCallbacks) iterator.next();
            try {
                listener.onUpdateListLoaded(result);
            } catch (Exception e) {}
        }
    }

    /**
     * Settles one install result. An archive that UsbCopyInstaller is copying goes to its handler.
     * The matching remote state then gets its end time, error code and text, and the dependency
     * maps either start the installs of dependent packages or fail them. Listeners see success as
     * false whenever the USB installer or the updater took the event.
     */
    @Override
    public final void onPackageInfoUpdated(String packageId, String archiveFile, boolean isUpdate, boolean success,
            int errorCode, String errorText) {
        String message = errorText;
        app.diag.UsbCopyInstaller installer = updateHandler;
        int handled;
        // The event belongs to the USB installer only when its archivePath is set and equals
        // archiveFile exactly.
        if (TextUtils.isEmpty(installer.archivePath) || !archiveFile.equals(installer.archivePath)) {
            handled = 0;
        } else {
            try {
                Handler handler = installer.getHandler();
                // The bundle keys archiveFile, errorText, success and errorCode, under message 1,
                // match what onInstallerEvent sends to the same handler.
                Message msg = handler.obtainMessage(1);
                Bundle bundle = new Bundle();
                bundle.putString("archiveFile", archiveFile);
                bundle.putString("errorText", errorText);
                bundle.putBoolean("success", success);
                bundle.putInt("errorCode", errorCode);
                msg.setData(bundle);
                handler.sendMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
            }
            handled = 1;
        }
        if (handled != 0) {
            if (success) {
                // A successful USB install refreshes the local package cache before success is
                // cleared.
                packageCache.refresh();
            }
            // After this, the package is not marked installed below, and if a state for it is
            // found under the current dominator it is handled by the failure branch.
            success = false;
        }
        DiagnosticPackageUpdaterManager updater = packageUpdaterManager;
        Objects.requireNonNull(updater);
        DiagnosticPackageUpdaterManager.RemotePackageState state;
        // The labelled block lets the search exit with state still null when no remote package
        // matches.
        lookup: {
            if (TextUtils.isEmpty(packageId)) {
                // no package id: find the state by the archive file name
                String name = new File(archiveFile).getName();
                Map<String, DiagnosticPackageUpdaterManager.RemotePackageState> states = updater.packageStates;
                state = null;
                if (states != null) {
                    try {
                        Iterator<DiagnosticPackageUpdaterManager.RemotePackageState> iterator = states.values().iterator();
                        DiagnosticPackageUpdaterManager.RemotePackageState candidate;
                        do {
                            if (!iterator.hasNext()) {
                                break lookup;
                            }
                            candidate = iterator.next();
                        } while (!candidate.getRemotePackage().FileName.equals(name));
                        state = candidate;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // getPackageState returns the state registered for this code, if any.
                state = updater.getPackageState(packageId);
            }
        }
        int consumed;
        if (state != null) {
            if (success) {
                // The package is marked installed in the local cache even when its state belongs
                // to another dominator run.
                updater.context.packageCache.markInstalled(state.remotePackage.CodeNo);
            }
            // Only states created under the current dominatorId are updated and consumed; others
            // reach listeners with success unchanged.
            if (state.getDominator().equals(updater.dominatorId)) {
                // The end time is set once, so a second result for the same state keeps the first
                // time.
                if (TextUtils.isEmpty(state.getEndTime())) {
                    state.setEndTime(updater.dateFormat.format(new Date()));
                }
                String code = state.getRemotePackage().CodeNo;
                if (!success) {
                    // errorCode 1 with a non-empty errorText is read as a JSON array of the
                    // missing package codes, for example ["B","C"].
                    if (errorCode == 1 && !TextUtils.isEmpty(errorText)) {
                        // the error text carries the missing dependencies
                        state.state = 4;
                        List dependencies = JSON.parseArray(errorText, String.class);
                        if (dependencies != null && dependencies.size() > 0) {
                            // Only the first missing code is stored on the state; the full list
                            // feeds the maps below.
                            state.setDependencies((String) dependencies.get(0));
                        }
                        // Two maps are kept under listLock. pendingDependencies maps a
                        // package to what it still lacks. dependencyIndex maps each dependency to the
                        // packages waiting on it. For example, if A lacks B and C, then pending[A]
                        // = [B, C], dependents[B] gets A, and dependents[C] gets A.
                        synchronized (updater.listLock) {
                            updater.addToMultiMap(updater.pendingDependencies, code, dependencies);
                            for (String dependency : (List<String>) dependencies) {
                                ConcurrentHashMap<String, List<String>> dependents = updater.dependencyIndex;
                                ArrayList<String> codes = new ArrayList<>();
                                codes.add(code);
                                updater.addToMultiMap(dependents, dependency, codes);
                            }
                        }
                        // Installs for the dependencies are requested after the lock is released,
                        // so the lock is never held across downloadByCode.
                        for (String dependency : (List<String>) dependencies) {
                            updater.ensurePackageState(dependency);
                            updater.downloadByCode(dependency);
                        }
                        // Only the state stores this message; listeners later receive the original
                        // errorText.
                        message = "dependencies not ready";
                        state.setErrorCode(10152);
                    } else {
                        // Any other failure fails this package and, through dependencyIndex, every
                        // package waiting on it. If A and D wait on B and B fails, both get the
                        // same code and are queued. B's index entry is kept, so a later successful
                        // install of B still releases them.
                        state.setErrorCode(10153);
                        synchronized (updater.listLock) {
                            if (updater.dependencyIndex.containsKey(code)) {
                                List<String> waiting = updater.dependencyIndex.get(code);
                                if (waiting != null && waiting.size() > 0) {
                                    for (String dependent : waiting) {
                                        DiagnosticPackageUpdaterManager.RemotePackageState dependentState = updater
                                                .getPackageState(dependent);
                                        dependentState.setErrorCode(10153);
                                        updater.enqueueStateUpdate(dependentState);
                                        // The text changes only when at least one package was
                                        // waiting on this one.
                                        message = "one or more alias packages install failed.";
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // On success, this code is removed from each waiting package's missing list,
                    // and a package whose list becomes empty (or had none) is released. If A lacks
                    // [B, C]: B succeeds, so A lacks [C] and waits; C succeeds, so A lacks
                    // nothing, leaves pendingDependencies and is downloaded.
                    ArrayList ready = new ArrayList<>();
                    synchronized (updater.listLock) {
                        if (updater.dependencyIndex.containsKey(code)) {
                            List<String> waiting = updater.dependencyIndex.get(code);
                            if (waiting != null && waiting.size() > 0) {
                                for (String dependent : waiting) {
                                    List<String> missing = updater.pendingDependencies.get(dependent);
                                    if (missing != null && missing.size() != 0) {
                                        missing.remove(code);
                                        if (missing.size() != 0) {
                                            continue;
                                        }
                                    }
                                    updater.pendingDependencies.remove(dependent);
                                    ready.add(dependent);
                                }
                            }
                            // The index entry for this code is dropped after the pass, so a
                            // repeated success does not release the same packages twice.
                            updater.dependencyIndex.remove(code);
                        }
                    }
                    // Released packages are downloaded only after listLock is released, as in the
                    // failure branch.
                    if (ready.size() > 0) {
                        for (String dependent : (ArrayList<String>) ready) {
                            updater.ensurePackageState(dependent);
                            updater.downloadByCode(dependent);
                        }
                    }
                    ready.clear();
                    // Error code 0 with empty text marks a clean install on the state.
                    state.setErrorCode(0);
                    message = "";
                }
                state.setErrorText(message);
                // The settled state goes both to the updater's state queue and to the record
                // uploader's queue.
                updater.enqueueStateUpdate(state);
                updater.recordUploader.queue.add(state);
                consumed = 1;
            } else {
                consumed = 0;
            }
        } else {
            consumed = 0;
        }
        // Success reaches listeners only when neither the USB installer nor the updater took the
        // event.
        boolean reportedSuccess = consumed != 0 ? false : success;
        Iterator iterator = listeners.iterator();
        while (iterator.hasNext()) {
            app.packageservice.PackageServiceCallback callback = (AppCallbacks) iterator.next();
            try {
                callback.onPackageInfoUpdated(packageId, archiveFile, isUpdate, reportedSuccess, errorCode, errorText);
            } catch (Exception e) {}
        }
    }

    /**
     * Routes loaded package info by the token's invokeId. DiagnosticPackageRunner runs it at once.
     * DiagPackagePreRun runs the pre-run checks and either runs the package or reports an
     * EndMessage. FindLinkMenuPack is dropped while a runner exists. LocalPackageCache goes to the
     * cache handler, and any other id goes to the listeners. With no runner, the first two ids
     * fall through to the listeners.
     */
    @Override
    public final void onPackageInfoLoaded(DiagnosticPackageInfo info, DiagnosticPackageServiceNotification token) {
        if (token.getInvokeId().equals("DiagnosticPackageRunner")) {
            DiagnosticRunner runner = this.diagnosticRunner;
            if (runner != null) {
                runner.runPackage(info);
                return;
            }
        }
        if (token.getInvokeId().equals("DiagPackagePreRun")) {
            DiagnosticRunner runner = this.diagnosticRunner;
            if (runner != null) {
                // The interrupted flag is reset before the checks, so a previous run's
                // interruption does not affect this one.
                diagstate.DiagnosisFlags.interrupted = false;
                // The defaults describe a missing package; each check below replaces them once it
                // can narrow down the cause.
                int errorCode = 10113;
                String packageName = null;
                String errorText = "R.text.DiagnosticPackageNotFound";
                int started;
                if (info != null) {
                    String entryAssembly = info.getEntryAssembly();
                    boolean exists;
                    // on arm64 the package must ship its 64-bit scan library
                    if (runner.session.settings.getModelProfile().getSupportArm64() && CommonUtils.isArm64()
                            && !TextUtils.isEmpty(entryAssembly)) {
                        String parent = new File(entryAssembly).getParent();
                        String separator = File.separator;
                        // Makes sure exactly one separator comes before the library name: an entry
                        // under /data/pkg gives /data/pkg/libscan_x64.so.
                        String directory = !parent.endsWith(separator) ? parent + separator
                                : parent;
                        exists = new File(directory + "libscan_x64.so").exists();
                    } else {
                        exists = true;
                    }
                    if (exists) {
                        String linkedPackageId = runner.session.applicationId;
                        boolean dependenciesReady;
                        if (!TextUtils.isEmpty(linkedPackageId)) {
                            // When the loaded package is not the one the session asked for, it is
                            // treated as a link container. The menu culture comes from its
                            // link.json entry for the session's id, if no culture is set yet, and
                            // the runner checks the session's own package instead of running this
                            // one, with no EndMessage.
                            if (!info.getApplicationId().equals(linkedPackageId)) {
                                if (TextUtils.isEmpty(runner.session.culture)) {
                                    String root = info.getInstallPath() + "/" + info.getVersionName() + "/";
                                    LinkJsonItem itemByPackageId = new LinkJsonFile(root + "/link.json").getItemByPackageId(runner.session.applicationId);
                                    if (itemByPackageId != null) {
                                        runner.session.culture = itemByPackageId.getMenu();
                                    }
                                }
                                Objects.requireNonNull(runner.session);
                                runner.checkPackageInfo(runner.session.applicationId);
                                return;
                            }
                            String root = info.getInstallPath() + "/" + info.getVersionName() + "/";
                            // serialNumber receives the install root; install path /p with version
                            // 2.1 gives /p/2.1/.
                            runner.session.serialNumber = root;
                            dependenciesReady = true;
                        } else if (info.getDependencies() != null && info.getDependencies().length > 0) {
                            String root = info.getInstallPath() + "/" + info.getVersionName() + "/";
                            runner.session.serialNumber = root;
                            // Only a single dependency is checked against the package registry for
                            // the selected culture; two or more dependencies are treated as ready
                            // without a check.
                            if (info.getDependencies().length == 1) {
                                app.profile.PackageRegistry index = app.profile.ProfileFactory.getPackageCache(
                                        info.getSelectedCulture(), context);
                                String selectedCulture = info.getSelectedCulture();
                                String dependency = info.getDependencies()[0];
                                if (!((ConcurrentHashMap) index.packages).containsKey(dependency)
                                        || ((ConcurrentHashMap) index.packages).get(dependency) == null) {
                                    dependenciesReady = false;
                                } else {
                                    DiagnosticPackageInfo dependencyInfo = (DiagnosticPackageInfo) ((ConcurrentHashMap) index.packages)
                                            .get(dependency);
                                    // A non-resource dependency must list the selected culture
                                    // among its cultures; a resource package is accepted for any
                                    // culture.
                                    if (!dependencyInfo.isResourcePackage()) {
                                        dependenciesReady = pinyin.ArrayUtils.contains(dependencyInfo.getCultures(),
                                                selectedCulture);
                                    } else {
                                        dependenciesReady = true;
                                    }
                                }
                            } else {
                                dependenciesReady = true;
                            }
                        } else {
                            dependenciesReady = true;
                        }
                        // Besides ready dependencies, the entry assembly file must exist on disk
                        // before anything runs.
                        if (dependenciesReady && app.archive.FileUtils.exists(info.getEntryAssembly())) {
                            runner.vciManager.name = info.getEntryAssembly();
                            // A package skips the VCI when its id ends in demo (case-insensitive),
                            // or it is listed in runner.demoPackages, or it is one of
                            // LocalPackageCache's built-in packages.
                            boolean noVciNeeded = info.getApplicationId().toLowerCase(Locale.ENGLISH).endsWith("demo");
                            if (!noVciNeeded) {
                                noVciNeeded = pinyin.ArrayUtils.contains(runner.demoPackages, info.getApplicationId());
                            }
                            app.loader.ErrorCode none = app.loader.ErrorCode.ERROR_NONE;
                            if (!noVciNeeded) {
                                noVciNeeded = pinyin.ArrayUtils.contains(app.diag.LocalPackageCache.builtInPackages,
                                        info.getApplicationId());
                            }
                            app.loader.ErrorCode checkResult = !noVciNeeded ? runner.buildVciIfNecessary(info) : none;
                            // With no current VCI, the error tells a missing VCI configuration
                            // (checkResult not ERROR_NONE) apart from a VCI that is simply not
                            // connected.
                            if (runner.vciManager.current == null && !noVciNeeded) {
                                bluetooth.BluetoothDeviceManager.reset();
                                errorCode = 10111;
                                if (checkResult != none) {
                                    errorCode = 10118;
                                    errorText = "R.text.VciConfigNotFound";
                                } else {
                                    errorText = "R.text.ConnectVCI";
                                }
                                started = 0;
                            } else {
                                runner.runPackage(info);
                                errorText = "";
                                started = 1;
                                errorCode = 0;
                            }
                        } else {
                            // The error names the missing packages: dependencies [X, Y] build
                            // ",X,Y", and substring(1) gives "X,Y". With no dependencies, the
                            // package's own id is used.
                            if (info.getDependencies() == null) {
                                packageName = info.getApplicationId();
                            } else {
                                StringBuilder builder = new StringBuilder();
                                for (String dependency : info.getDependencies()) {
                                    builder.append(",");
                                    builder.append(dependency);
                                }
                                packageName = builder.toString();
                                if (!TextUtils.isEmpty(packageName)) {
                                    packageName = packageName.substring(1);
                                }
                            }
                            started = 0;
                        }
                    } else {
                        // A missing arm64 scan library is named the same way, while the default
                        // not-found code and text are kept.
                        if (info.getDependencies() == null) {
                            packageName = info.getApplicationId();
                        } else {
                            StringBuilder builder = new StringBuilder();
                            for (String dependency : info.getDependencies()) {
                                builder.append(",");
                                builder.append(dependency);
                            }
                            packageName = builder.toString();
                            if (!TextUtils.isEmpty(packageName)) {
                                packageName = packageName.substring(1);
                            }
                        }
                        started = 0;
                    }
                } else {
                    started = 0;
                }
                if (started == 0) {
                    EndMessage message = new EndMessage();
                    message.errorCode = errorCode;
                    message.errorText = errorText;
                    message.reportId = -1;
                    // An empty packageName, as in the VCI error cases, falls back to the runner's
                    // currentPackageName.
                    message.data.packageName = TextUtils.isEmpty(packageName) ? runner.currentPackageName : packageName;
                    EndMessage.SimplePackage data = message.data;
                    data.showName = info == null ? data.packageName : info.getText();
                    Map<String, DiagnosticPackageUpdaterManager.RemotePackageState> remoteStates = runner.appContext.packageUpdaterManager.packageStates;
                    if (remoteStates != null && remoteStates.size() > 0) {
                        String[] names;
                        // For a comma-separated list only the first name is looked up; "X,Y" shows
                        // X's SelName when X has a remote state, and otherwise keeps the name set
                        // above.
                        if (message.data.packageName.contains(",")) {
                            names = message.data.packageName.split(",");
                        } else {
                            names = new String[]{message.data.packageName};
                        }
                        if (remoteStates.containsKey(names[0])) {
                            message.data.showName = remoteStates.get(names[0]).getRemotePackage().SelName;
                        }
                    } else {
                        // With no remote states at all, the display name comes from the info text,
                        // or from the current package name when info is null.
                        message.data.showName = info == null ? runner.currentPackageName : info.getText();
                    }
                    runner.session.resultMessage.setAppId(info == null ? runner.currentPackageName : info.getApplicationId());
                    runner.session.resultMessage.setBody(JSON.toJSONString(message));
                    runner.session.resultMessage.setCode(14);
                    runner.sendMessage(runner.session.resultMessage);
                }
                // The pre-run path ends here whether the package started or not, so these tokens
                // never reach the listeners.
                return;
            }
        }
        if (!token.getInvokeId().equals("FindLinkMenuPack") || this.diagnosticRunner == null) {
            if (token.getInvokeId().equals("LocalPackageCache")) {
                app.diag.LocalPackageCache cache = packageCache;
                Objects.requireNonNull(cache);
                // Unlike onMenuNodeLoaded, a LocalPackageCache token that arrives while the cache
                // is stopped is dropped rather than passed to the listeners.
                if (token.getInvokeId().equals("LocalPackageCache") && cache.isRunning()) {
                    // Loaded package info goes to the cache as message 1990, separate from the
                    // 1987 used for menu nodes.
                    Message message = cache.handler.obtainMessage(1990);
                    message.obj = token;
                    cache.handler.sendMessage(message);
                }
            } else {
                Iterator iterator = listeners.iterator();
                while (iterator.hasNext()) {
                    app.packageservice.PackageServiceCallback callback = (AppCallbacks) iterator.next();
                    try {
                        callback.onPackageInfoLoaded(info, token);
                    } catch (Exception e) {}
                }
            }
        }
    }

    /**
     * Registers this manager with each worker and starts them in a fixed order: listener
     * registration, then the VDI connector, the cloud sync workers, USB monitoring, the service
     * connections, the package manager, a fresh DiagnosticRunner, and finally the remaining
     * workers. Duplicate checks mean repeated starts add this manager to each sync worker's list
     * only once.
     */
    @Override
    public final void onStartChecked() {
        packageLoader.addListener(this);
        app.cloud.sync.ProfileSyncManager profileSync = userLoginManager;
        // The duplicate check and the add run under the list's own lock, and the same pattern is
        // used for the three workers that follow.
        synchronized (profileSync.listeners) {
            if (!profileSync.listeners.contains(this)) {
                profileSync.listeners.add(this);
            }
        }
        app.cloud.sync.AppUpdater appUpdater = checkVersionManager;
        synchronized (appUpdater.listeners) {
            if (!appUpdater.listeners.contains(this)) {
                appUpdater.listeners.add(this);
            }
        }
        UiUpdater uiUpdater = uiVersionManager;
        synchronized (uiUpdater.listeners) {
            if (!uiUpdater.listeners.contains(this)) {
                uiUpdater.listeners.add(this);
            }
        }
        app.cloud.sync.DiagnosticUpdater diagnosticUpdater = this.serviceHelper;
        synchronized (diagnosticUpdater.listeners) {
            if (!diagnosticUpdater.listeners.contains(this)) {
                diagnosticUpdater.listeners.add(this);
            }
        }
        packageUpdaterManager.addListener(this);
        userManager.addListener(this);
        vehicleInfoManager.addListener(this);
        ecuDataManager.addListener(this);
        networkChecker.addListener(this);
        vdi.BoschVdiConnector connector = networkChecker;
        vdi.BroadcastDiscovery session = connector.discovery;
        // The VDI session and the pelvadex controller share the same listener, which is this
        // manager.
        session.listener = this;
        pelvadex.PelvadexController.getInstance().appManager = session.listener;
        // The connector is started only if it is not already running, so a restart leaves a
        // running connector alone.
        if (!connector.isRunning()) {
            connector.start();
        }
        Handler handler = connector.getHandlerOrNull();
        // Message 1 goes to the connector's handler after 2000 ms; the handler is read right after
        // start, and a null handler would throw here.
        handler.sendMessageDelayed(handler.obtainMessage(1), 2000L);
        // packageLoader also notifies these workers directly, alongside this manager, which was
        // registered first.
        packageLoader.addListener(this.serviceHelper);
        packageLoader.addListener(userLoginManager);
        packageLoader.addListener(checkVersionManager);
        packageLoader.addListener(uiVersionManager);
        packageLoader.addListener(vehicleInfoManager);
        packageLoader.addListener(userManager);
        packageCache.start();
        packageLoader.start();
        userLoginManager.start();
        checkVersionManager.start();
        uiVersionManager.start();
        this.serviceHelper.start();
        networkManager.start();
        userManager.start();
        vciManager.start();
        updateHandler.start();
        ecuDataBleManager.start();
        // The shared USB provider and the singleton UsbDeviceManager are linked in both directions
        // before the provider starts, so the controller receives its events from the start.
        UsbDeviceManager controller = UsbDeviceManager.Holder.INSTANCE;
        Context appContext = this.context;
        Objects.requireNonNull(controller);
        usb.UsbDeviceProvider device = app.bluetooth2.UsbVciDevice.getSharedManager(appContext);
        controller.usbMonitor = device;
        device.listener = controller;
        device.start();
        // Service connections are created only when absent, and onStopChecked nulls them. That lets
        // onStartChecked reconnect after a stop without leaking an earlier connection.
        if (downloadConnection == null) {
            (downloadConnection = new service.DownloadServiceClient(this.context, this)).connect();
        }
        // startDummyService builds a client only when none exists and connects it only when it is
        // not already connected.
        startDummyService();
        if (rpcConnection == null) {
            (rpcConnection = new rpc.RpcServiceClient(this.context, this)).connect();
        }
        synchronized (this) {
            if (packageManager == null) {
                packageManager = new DiagnosticPackageManager(this.context, this);
            }
        }
        // The runner sends its session's diagnosis events and its callbacks back to this manager,
        // which relays them to the listeners.
        DiagnosticRunner runner = new DiagnosticRunner(this, this);
        diagnosticRunner = runner;
        runner.session.diagnosisListener = this;
        runner.callbacks = this;
        // A new uploader is created on every start and joins packageLoader's listeners before it
        // starts.
        ReportDataUploader uploader = reportUploader = new ReportDataUploader(this);
        packageLoader.addListener(uploader);
        reportUploader.start();
        localVinTracker.start();
        recordManager.start();
        // BLE scanning starts only when the model profile's getBleVCI is TRUE; null counts as
        // false.
        if (Boolean.TRUE.equals(clientConfig.state.profile.getModelProfile().getBleVCI())) {
            davmManager.start();
        }
        vciConnector.addListener(this);
        vciConnector.start();
        ToggleRunner syncTask = dummyRunner;
        if (syncTask != null) {
            syncTask.start();
        }
        ToggleRunner binUpdater = dummyDavmManager;
        if (binUpdater != null) {
            binUpdater.start();
        }
        installerManager.start();
        udsManager.start();
        bpicManager.start();
        // scheduleInit is called only after start.
        bpicManager.scheduleInit();
        clientConfig.register(this);
        // The log collector service is started on every call.
        this.context.startService(new Intent(this.context, AppLogsCollector.class));
        boolean debugMode = clientConfig.state.debugMode;
    }

    /**
     * This undoes onStartChecked. Listeners are removed before their sources stop, connections and the
     * package manager are disposed and nulled so the next onStartChecked recreates them, and the BLE
     * scanner is stopped only when BLE VCI is enabled in the device settings.
     */
    @Override
    public final void onStopChecked() {
        VciDetector detector = vciConnector;
        // The removal happens under the detector's listenerLock before the detector stops, so a
        // stopping detector cannot call back into this manager.
        synchronized (detector.listenerLock) {
            if (detector.listeners.contains(this)) {
                detector.listeners.remove(this);
            }
        }
        vciConnector.stop();
        packageLoader.removeListener(this);
        app.cloud.sync.ProfileSyncManager profileSync = userLoginManager;
        synchronized (profileSync.listeners) {
            if (profileSync.listeners.contains(this)) {
                profileSync.listeners.remove(this);
            }
        }
        app.cloud.sync.AppUpdater appUpdater = checkVersionManager;
        synchronized (appUpdater.listeners) {
            if (appUpdater.listeners.contains(this)) {
                appUpdater.listeners.remove(this);
            }
        }
        UiUpdater uiUpdater = uiVersionManager;
        synchronized (uiUpdater.listeners) {
            if (uiUpdater.listeners.contains(this)) {
                uiUpdater.listeners.remove(this);
            }
        }
        serviceHelper.removeListener(this);
        packageUpdaterManager.removeListener(this);
        packageUpdaterManager.reset(false);
        userManager.removeListener(this);
        vehicleInfoManager.removeListener(this);
        ecuDataManager.removeListener(this);
        packageLoader.removeListener(serviceHelper);
        packageLoader.removeListener(userLoginManager);
        packageLoader.removeListener(checkVersionManager);
        packageLoader.removeListener(uiVersionManager);
        packageLoader.removeListener(vehicleInfoManager);
        packageLoader.removeListener(userManager);
        packageLoader.removeListener(reportUploader);
        packageLoader.stop();
        userLoginManager.stop();
        checkVersionManager.stop();
        uiVersionManager.stop();
        serviceHelper.stop();
        vehicleInfoManager.stop();
        networkManager.stop();
        vciManager.stop();
        updateHandler.stop();
        ecuDataBleManager.stop();
        userManager.stop();
        reportUploader.stop();
        this.localVinTracker.stop();
        recordManager.stop();
        ecuDataManager.stop();
        vehicleProfileManager.stop();
        thirdServiceHelper.stop();
        packageCache.stop();
        // Detaches the USB controller and stops the provider that onStartChecked linked to it.
        UsbDeviceManager controller = UsbDeviceManager.Holder.INSTANCE;
        controller.detach();
        controller.usbMonitor.stop();
        service.client.ServiceClientBase downloadClient = downloadConnection;
        if (downloadClient != null) {
            downloadClient.disconnect();
            downloadConnection = null;
        }
        stopDummyService();
        service.client.ServiceClientBase rpcClient = rpcConnection;
        if (rpcClient != null) {
            rpcClient.disconnect();
            rpcConnection = null;
        }
        DiagnosticPackageManager manager = packageManager;
        if (manager != null) {
            manager.dispose();
            packageManager = null;
        }
        DeviceCompat.cleanup(context);
        // The BLE flag is read again here, so a profile change between start and stop decides
        // whether the scanner is stopped.
        if (Boolean.TRUE.equals(clientConfig.state.profile.getModelProfile().getBleVCI())) {
            davmManager.stop();
        }
        ToggleRunner syncTask = dummyRunner;
        if (syncTask != null) {
            syncTask.stop();
        }
        ToggleRunner binUpdater = dummyDavmManager;
        if (binUpdater != null) {
            binUpdater.stop();
        }
        installerManager.stop();
        udsManager.stop();
        bpicManager.stop();
    }

    /**
     * For each listener, every removed channel of channelType is reported as failed, then the
     * first channel of another type in the same list is offered. With channels [P of type T, Q of
     * type U] and channelType T, P fails and Q is offered.
     */
    @Override
    public final void onChannelRemoved(int channelType, List<app.vci.Channel> channels) {
        Iterator iterator = listeners.iterator();
        while (iterator.hasNext()) {
            app.vci.ChannelSelector.SwitchListener listener = (AppCallbacks) iterator.next();
            for (app.vci.Channel channel : channels) {
                try {
                    if (channelType == channel.type) {
                        listener.onChannelFailed(channel, null);
                    }
                } catch (Exception e) {}
            }
            // switch to the first remaining channel of another type
            for (app.vci.Channel channel : channels) {
                try {
                    if (channelType != channel.type) {
                        listener.onBeforeSwitch(channel);
                        break;
                    }
                } catch (Exception e) {}
            }
        }
    }

    /**
     * Maps the client name to a kind. The DAVM dummy client's davmConnected flag is cleared only
     * while the manager is not running; while it runs the flag stays set. Listeners always hear of
     * the disconnect.
     */
    @Override
    public final void onDisconnected(app.pelnezo.DummyServiceClient client) {
        String name = client.name;
        Objects.requireNonNull(name);
        int clientKind = -1;
        switch (name) {
            case "DownloadServiceClient":
                clientKind = 0;
                break;
            case "RPCServiceClient":
                clientKind = 1;
                break;
            case "DAVMDummyServiceClient":
                clientKind = 2;
                break;
            default:
                break;
        }
        switch (clientKind) {
            case 0:
                if (!isRunning()) {
                    Objects.requireNonNull(clientConfig.state);
                }
                break;
            case 1:
                if (!isRunning()) {
                    Objects.requireNonNull(clientConfig.state);
                }
                break;
            case 2:
                if (!isRunning()) {
                    clientConfig.state.davmConnected = false;
                }
                break;
            default:
                break;
        }
        Iterator iterator = listeners.iterator();
        while (iterator.hasNext()) {
            ClientCallback listener = (AppCallbacks) iterator.next();
            try {
                listener.onDisconnected(client);
            } catch (Exception e) {}
        }
    }

    /**
     * A successful event with at least one item refreshes the cache. An event for the archive
     * UsbCopyInstaller is copying goes to its handler as message 1 with the keys
     * onPackageInfoUpdated uses, and is not relayed.
     */
    @Override
    public final void onInstallerEvent(DiagnosticPackageInstallerEventArguments arguments) {
        if (arguments.getErrorCode().intValue() == 0 && arguments.getTotal().intValue() > 0) {
            packageCache.refresh();
        }
        app.diag.UsbCopyInstaller installer = updateHandler;
        boolean empty = TextUtils.isEmpty(installer.archivePath);
        boolean handled = false;
        if (!empty && arguments.getUri().equals(installer.archivePath)) {
            try {
                Handler handler = installer.getHandler();
                Message message = handler.obtainMessage(1);
                Bundle bundle = new Bundle();
                bundle.putString("archiveFile", arguments.getUri());
                bundle.putString("errorText", arguments.getErrorText());
                if (arguments.getErrorCode().intValue() == 0) {
                    handled = true;
                }
                // Until it is forced true below, handled carries the success flag (error code 0)
                // for the bundle.
                bundle.putBoolean("success", handled);
                bundle.putInt("errorCode", arguments.getErrorCode());
                message.setData(bundle);
                handler.sendMessage(message);
            } catch (Exception e) {
                e.printStackTrace();
            }
            handled = true;
        }
        if (handled) {
            return;
        }
        Iterator iterator = listeners.iterator();
        while (iterator.hasNext()) {
            app.packageservice.PackageServiceCallback callback = (AppCallbacks) iterator.next();
            try {
                callback.onInstallerEvent(arguments);
            } catch (Exception e) {}
        }
    }

    /**
     * Same as onConnected, but for service clients, whose DAVM client is named DAVMServiceClient.
     */
    @Override
    public final void onServiceConnected(service.client.ServiceClientBase<?, ?> client) {
        String name = client.getName();
        Objects.requireNonNull(name);
        switch (name) {
            case "DownloadServiceClient":
            case "RPCServiceClient":
                {
                    Objects.requireNonNull(clientConfig.state);
                    break;
                }
            case "DAVMServiceClient":
                clientConfig.state.davmConnected = true;
                break;
            default:
                break;
        }
        Iterator iterator = listeners.iterator();
        while (iterator.hasNext()) {
            service.client.ServiceClientListener listener = (AppCallbacks) iterator.next();
            try {
                listener.onServiceConnected(client);
            } catch (Exception e) {}
        }
    }

    /**
     * Same as onDisconnected for service clients, except that a DAVM loss while running restarts
     * the dummy service instead of clearing davmConnected.
     */
    @Override
    public final void onServiceDisconnected(service.client.ServiceClientBase<?, ?> client) {
        String name = client.getName();
        Objects.requireNonNull(name);
        int clientKind = -1;
        switch (name) {
            case "DownloadServiceClient":
                clientKind = 0;
                break;
            case "RPCServiceClient":
                clientKind = 1;
                break;
            case "DAVMServiceClient":
                clientKind = 2;
                break;
            default:
                break;
        }
        switch (clientKind) {
            case 0:
                if (!isRunning()) {
                    Objects.requireNonNull(clientConfig.state);
                }
                break;
            case 1:
                if (!isRunning()) {
                    Objects.requireNonNull(clientConfig.state);
                }
                break;
            case 2:
                if (!isRunning()) {
                    clientConfig.state.davmConnected = false;
                    break;
                }
                // DAVM service lost while running: restart the dummy service
                stopDummyService();
                startDummyService();
                diagnosticRunner.davmClient = null;
                break;
            default:
                break;
        }
        Iterator iterator = listeners.iterator();
        while (iterator.hasNext()) {
            service.client.ServiceClientListener listener = (AppCallbacks) iterator.next();
            try {
                listener.onServiceDisconnected(client);
            } catch (Exception e) {}
        }
    }

    /**
     * Results for downloadDiagnosisPackage go only to the updater, and DAVM results go only to the
     * runner when one exists. Everything else, including DAVM results with no runner, reaches the
     * listeners.
     */
    @Override
    public final void onServiceResult(service.client.ServiceClientBase<?, ?> client, ServiceInvokeNotification notification) {
        String name = client.getName();
        Objects.requireNonNull(name);
        if (!name.equals("DownloadServiceClient")) {
            if (name.equals("DAVMServiceClient")) {
                DiagnosticRunner runner = this.diagnosticRunner;
                if (runner != null) {
                    DAVMNotification davmNotification = (DAVMNotification) notification;
                    DAVMServiceClient davmClient = (DAVMServiceClient) client;
                    davmClient.getRunningPackage();
                    // A missing or empty hex payload leaves a zero-length array, which
                    // Packet.parse then receives with length 0.
                    byte[] content = new byte[0];
                    if (!TextUtils.isEmpty(davmNotification.getMessageContent())) {
                        content = CommonUtils.hexToBytes(davmNotification.getMessageContent());
                    }
                    if (davmNotification.getMessageType() == 120) {
                        Packet frame = Packet.parse(content, content.length);
                        if (frame != null) {
                            DiagnosticPackageInfo runningPackage = runner.session.packageInfo;
                            // Frames that arrive with no running package id are logged and
                            // dropped.
                            if (runningPackage != null && !TextUtils.isEmpty(runningPackage.getApplicationId())) {
                                // A frame is dispatched when the package is a demo, the command
                                // type is 14, or the session has a state. Type 14 ends the
                                // process; otherwise the first frame dispatched after a start
                                // confirms that start.
                                if (runner.session.packageInfo.getApplicationId().toLowerCase(Locale.ENGLISH).endsWith("demo")
                                        || frame.getHeader().getCommand().getType() == 14 || runner.session.sessionState != null) {
                                    runner.diagnosisDispatcher.dispatchRequest(davmClient, frame, davmNotification);
                                    if (frame.getHeader().getCommand().getType() == 14) {
                                        runner.onProcessStopped();
                                        runner.awaitingStart.set(false);
                                    } else if (runner.awaitingStart.get()) {
                                        runner.awaitingStart.set(false);
                                        runner.onStartConfirmed();
                                    }
                                }
                            } else {
                                Log.d("DiagnosticRunner", "message ignored.");
                            }
                        }
                    } else if (davmNotification.getMessageType() == 121) {
                        if (davmNotification.getMessageCode() == 3 || davmNotification.getMessageCode() == 3) {
                            runner.davmClient.stop(true);
                            runner.onProcessStopped();
                        }
                        int messageType = davmNotification.getMessageType();
                        int messageCode = davmNotification.getMessageCode();
                        com.draronex.appcore.diagnosis.DiagnosticListener diagnosisListener = runner.session.diagnosisListener;
                        if (diagnosisListener != null) {
                            // For the runner built in onStartChecked this listener is this
                            // manager, whose onDiagnosticData relays the data to every listener.
                            diagnosisListener.onDiagnosticData(messageType, messageCode, content);
                        }
                    }
                    // DAVM notifications of other types are dropped here and never reach the
                    // listeners.
                    return;
                }
            }
        } else {
            DownloadNotification downloadNotification = (DownloadNotification) notification;
            if (downloadNotification.getServiceName().equals("downloadDiagnosisPackage")) {
                downloadNotification.getErrorCode();
                packageUpdaterManager.onDownloadNotification(downloadNotification);
                return;
            }
        }
        Iterator iterator = listeners.iterator();
        while (iterator.hasNext()) {
            service.client.ServiceClientListener listener = (AppCallbacks) iterator.next();
            try {
                listener.onServiceResult(client, notification);
            } catch (Exception e) {}
        }
    }

    /**
     * Starts the manager and all its components (see onStartChecked).
     */
    public final void initialize() {
        startAndReport();
    }

    /**
     * Stops the package the runner is running, if any.
     */
    public final void stopDiagnosis() {
        DiagnosticRunner runner = diagnosticRunner;
        if (runner != null) {
            runner.cancelPackage();
        }
    }

    /**
     * Tears down the DAVM dummy client: it stops the run, unregisters from the remote if
     * registered, marks the client disconnected and tells its listener, then disposes the holder's
     * service. Does nothing when no client exists.
     */
    public final void stopDummyService() {
        app.pelnezo.DavmServiceClient davmClient = dummyClient;
        if (davmClient != null) {
            davmClient.stopRunning(true);
            app.pelnezo.DummyServiceClient serviceClient = dummyClient;
            if (serviceClient.connected.get()) {
                app.pelnezo.ClientRegistrar connector = serviceClient.connector;
                if (connector.registered.get()) {
                    app.pelnezo.DummyServiceBase remote = connector.remote;
                    if (remote != null) {
                        try {
                            Objects.requireNonNull(connector.host);
                            // An unregister failure is printed, and the registration flag is still
                            // cleared afterwards.
                            remote.unregister(0L);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    connector.registered.set(false);
                    app.pelnezo.ClientHost connectionCallback = connector.callback;
                    if (connectionCallback != null) {
                        app.pelnezo.DummyServiceClient callbackClient = (app.pelnezo.DummyServiceClient) connectionCallback;
                        callbackClient.connected.set(false);
                        ClientCallback listener = callbackClient.listener;
                        if (listener != null) {
                            try {
                                listener.onDisconnected(callbackClient);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
            // Nulling the client makes the next startDummyService build a new client and holder;
            // the holder reference itself is kept.
            dummyClient = null;
            app.zaldalin.DummyServiceHolder host = zaldaLinHost;
            Objects.requireNonNull(host);
            try {
                host.service.dispose();
            } catch (Exception e) {
                e.printStackTrace();
            }
            host.service = null;
        }
    }

    /**
     * Builds the holder and client only when no client exists, then connects unless already
     * connected, so a second call on a connected client does nothing.
     */
    public final void startDummyService() {
        if (dummyClient == null) {
            app.zaldalin.DummyServiceHolder host = zaldaLinHost = new app.zaldalin.DummyServiceHolder(context);
            dummyClient = new app.pelnezo.DavmServiceClient(context, this, host.serviceHandle);
        }
        app.pelnezo.DummyServiceClient client = dummyClient;
        if (!client.connected.get()) {
            client.connector.connect();
        }
    }

    /**
     * Losing the VDI link reports the socket VCI channel as lost and deactivates the connector. It
     * then disconnects every socket channel and offers every other channel as a switch target.
     * Regaining it offers a new socket channel.
     */
    public final void setConnectionState(boolean connected) {
        Log.d("state", "state:" + connected);
        if (!connected) {
            onChannelFailed(new SocketVciChannel(context), null);
            // The channel list is read before detection restarts, so the loop below works on the
            // channels known at the moment the link was lost.
            List<app.vci.Channel> channels = vciConnector.getChannels();
            app.bluetooth2.VciDetector connector = vciConnector;
            if (connector.isRunning()) {
                // busy is cleared and detection rerun immediately, and only while the detector
                // runs.
                connector.busy.set(false);
                connector.detectDelayed(0);
            }
            for (app.vci.Channel channel : (ArrayList<app.vci.Channel>) (ArrayList) channels) {
                if (channel instanceof SocketVciChannel) {
                    channel.disconnect();
                    continue;
                }
                onBeforeSwitch(channel);
            }
        } else {
            onBeforeSwitch(new SocketVciChannel(context));
        }
    }

    /**
     * Clears the flag that onServiceStarted set, then relays to the listeners.
     */
    @Override
    public final void onServiceStopped() {
        clientConfig.state.initialized = false;
        Iterator iterator = listeners.iterator();
        while (iterator.hasNext()) {
            app.packageservice.PackageServiceCallback callback = (AppCallbacks) iterator.next();
            try {
                callback.onServiceStopped();
            } catch (Exception e) {}
        }
    }

    /**
     * Listens for USB changes. Only the device matching all three ids is acted on, and any other
     * device is ignored.
     */
    public final void onUsbDeviceChanged(UsbDevice device, boolean attached) {
        // USB VCI device (vendor 1155, product 22336, subclass 2)
        if (device.getVendorId() == 1155 && device.getProductId() == 22336 && device.getDeviceSubclass() == 2) {
            app.vci.Channel usbChannel = new UsbVciChannel(context);
            Iterator iterator = listeners.iterator();
            while (iterator.hasNext()) {
                app.vci.ChannelSelector.SwitchListener listener = (AppCallbacks) iterator.next();
                // On attach, each listener is offered the USB channel. On detach, each listener is
                // told it is lost, and the first channel of another type is then offered to that
                // listener.
                if (attached) {
                    listener.onBeforeSwitch(usbChannel);
                    continue;
                }
                // Only the offer below is inside a try; an exception from onChannelFailed stops
                // the loop for the remaining listeners.
                listener.onChannelFailed(usbChannel, null);
                List<app.vci.Channel> channels = vciConnector.getChannels();
                if (channels != null) {
                    ArrayList<app.vci.Channel> channelList = (ArrayList) channels;
                    if (channelList.size() > 0) {
                        for (app.vci.Channel channel : channelList) {
                            try {
                                if (usbChannel.type != channel.type) {
                                    listener.onBeforeSwitch(channel);
                                    break;
                                }
                            } catch (Exception e) {}
                        }
                    }
                }
            }
        }
    }

    /**
     * Filters states through the package config before relaying. Null states, states without a
     * remote package, and codes marked deleted, hidden or expired are dropped, while codes with no
     * entry pass. For codes A (no entry), B (hidden) and C (normal entry), listeners see A and C.
     * Without a profile or config map the list goes out unfiltered.
     */
    @Override
    public final void onStatesUpdated(List<DiagnosticPackageUpdaterManager.RemotePackageState> list) {
        NetworkStateMonitor config = clientConfig;
        if (config != null) {
            LoginState loginState = config.state;
            if (loginState != null) {
                ProfileManager profile = loginState.profile;
                if (profile != null && profile.getUserProfile2() != null) {
                    Map<String, String> configMap = ClientConfigStorage.loadPkgConfig(
                            clientConfig.state.profile.getUserProfile2().getCulture());
                    if (configMap != null) {
                        // drop deleted, hidden and expired packages
                        ArrayList<DiagnosticPackageUpdaterManager.RemotePackageState> visible = new ArrayList<>();
                        for (DiagnosticPackageUpdaterManager.RemotePackageState state : list) {
                            if (state != null && state.getRemotePackage() != null) {
                                String enterStatus = configMap.get(state.getRemotePackage().CodeNo);
                                // Precedence makes this an empty status, or else none of the three
                                // codes.
                                if (TextUtils.isEmpty(enterStatus) || !ClientConfigStorage.isDeleteCode(enterStatus)
                                        && !ClientConfigStorage.isHideCode(enterStatus)
                                        && !ClientConfigStorage.isExpireCode(enterStatus)) {
                                    visible.add(state);
                                }
                            }
                        }
                        Iterator iterator = listeners.iterator();
                        while (iterator.hasNext()) {
                            DiagnosticPackageUpdaterManager.StateListener listener = (AppCallbacks) iterator.next();
                            try {
                                listener.onStatesUpdated(visible);
                            } catch (Exception e) {}
                        }
                        return;
                    }
                }
            }
        }
        Iterator iterator = listeners.iterator();
        while (iterator.hasNext()) {
            DiagnosticPackageUpdaterManager.StateListener listener = (AppCallbacks) iterator.next();
            try {
                listener.onStatesUpdated(list);
            } catch (Exception e) {}
        }
    }

    /**
     * Same as onServiceResult, but for the dummy client: the payload is raw bytes rather than hex,
     * and frame handling differs in when a pending start is cleared.
     */
    @Override
    public final void onResult(app.pelnezo.DummyServiceClient client, ServiceInvokeNotification notification) {
        String name = client.name;
        Objects.requireNonNull(name);
        if (!name.equals("DownloadServiceClient")) {
            if (name.equals("DAVMDummyServiceClient")) {
                DiagnosticRunner runner = this.diagnosticRunner;
                if (runner != null) {
                    DummyDAVMNotification dummyNotification = (DummyDAVMNotification) notification;
                    app.pelnezo.DavmServiceClient davmClient = (app.pelnezo.DavmServiceClient) client;
                    byte[] content = new byte[0];
                    if (dummyNotification.getMessageContent() != null) {
                        content = (byte[]) dummyNotification.getMessageContent();
                    }
                    if (dummyNotification.getMessageType() == 120) {
                        Packet frame = Packet.parse(content, content.length);
                        if (frame != null) {
                            DiagnosticPackageInfo runningPackage = runner.session.packageInfo;
                            if (runningPackage != null && !TextUtils.isEmpty(runningPackage.getApplicationId())) {
                                // A non-demo package with a command type other than 14, no current
                                // VCI and a pending start has its frame dispatched and its start
                                // confirmed while awaitingStart stays true, so a later frame
                                // confirms again. Otherwise the frame is dispatched, type 14 stops
                                // the process, and a pending start is cleared and then confirmed.
                                if (!runner.session.packageInfo.getApplicationId().toLowerCase(Locale.ENGLISH).endsWith("demo")
                                        && frame.getHeader().getCommand().getType() != 14
                                        && runner.vciManager.current == null && runner.awaitingStart.get()) {
                                    runner.diagnosisDispatcher.dispatchDummyRequest(davmClient, frame, dummyNotification);
                                } else {
                                    runner.diagnosisDispatcher.dispatchDummyRequest(davmClient, frame, dummyNotification);
                                    if (frame.getHeader().getCommand().getType() == 14) {
                                        runner.onProcessStopped();
                                        runner.awaitingStart.set(false);
                                        return;
                                    }
                                    if (!runner.awaitingStart.get()) {
                                        return;
                                    }
                                    runner.awaitingStart.set(false);
                                }
                                runner.onStartConfirmed();
                            } else {
                                Log.d("DiagnosticRunner", "message ignored.");
                            }
                        }
                    } else if (dummyNotification.getMessageType() == 121) {
                        // Code 2 marks the session started.
                        if (dummyNotification.getMessageCode() == 2) {
                            runner.session.markStarted();
                        }
                        if (dummyNotification.getMessageCode() == 3) {
                            // the payload carries the vehicle name
                            String vehicleName = null;
                            try {
                                vehicleName = new String(content, StandardCharsets.UTF_8);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Code 3 carries the vehicle name as UTF-8. It is written into the
                            // current report's temporary data while holding the recorder's lock.
                            if (vehicleName != null) {
                                com.draronex.appcore.report.ReportRecorder recorder = runner.session.reportManager.helper.recorder;
                                synchronized (recorder) {
                                    ReportTempData tempData = recorder.tempData;
                                    if (tempData != null) {
                                        tempData.setVehicleName(vehicleName);
                                    }
                                }
                            }
                            runner.session.setActive(false);
                        }
                        if (dummyNotification.getMessageCode() == 3 || dummyNotification.getMessageCode() == 3) {
                            runner.appContext.dummyClient.stopRunning(true);
                            if (dummyNotification.getMessageCode() == 3) {
                                DiagnosticPackageInfo runningPackage = runner.session.packageInfo;
                                // LXH_SELFTEST returns right after stopping, so its code-3
                                // notification does not reach diagnosisListener.
                                if (runningPackage != null && runningPackage.getApplicationId().equals("LXH_SELFTEST")) {
                                    runner.onProcessStopped();
                                    return;
                                }
                            }
                            runner.onProcessStopped();
                        }
                        // Every other type-121 notification, including the other code-3 cases,
                        // reaches the session's diagnosisListener with the raw bytes.
                        int messageType = dummyNotification.getMessageType();
                        int messageCode = dummyNotification.getMessageCode();
                        com.draronex.appcore.diagnosis.DiagnosticListener diagnosisListener = runner.session.diagnosisListener;
                        if (diagnosisListener != null) {
                            diagnosisListener.onDiagnosticData(messageType, messageCode, content);
                        }
                    }
                    return;
                }
            }
        } else {
            DownloadNotification downloadNotification = (DownloadNotification) notification;
            if (downloadNotification.getServiceName().equals("downloadDiagnosisPackage")) {
                packageUpdaterManager.onDownloadNotification(downloadNotification);
                return;
            }
        }
        Iterator iterator = listeners.iterator();
        while (iterator.hasNext()) {
            ClientCallback listener = (AppCallbacks) iterator.next();
            try {
                listener.onResult(client, notification);
            } catch (Exception e) {}
        }
    }

    /**
     * Relays ECU data results from the ECU data worker unchanged.
     */
    @Override
    public final void onEcuDataResult(StateResult<EcuDataLocalModel> result) {
        Iterator iterator = listeners.iterator();
        while (iterator.hasNext()) {
            app.diagnostic.callbacks.DiagnosticCallback callback = (AppCallbacks) iterator.next();
            try {
                callback.onEcuDataResult(result);
            } catch (Exception e) {}
        }
    }

    /**
     * Also called directly by setConnectionState to offer channels; each listener is offered the
     * channel in list order.
     */
    @Override
    public final void onBeforeSwitch(app.vci.Channel channel) {
        Iterator iterator = listeners.iterator();
        while (iterator.hasNext()) {
            app.vci.ChannelSelector.SwitchListener listener = (AppCallbacks) iterator.next();
            try {
                listener.onBeforeSwitch(channel);
            } catch (Exception e) {}
        }
    }

    /**
     * Relays the data stream finish event.
     */
    @Override
    public final void onFinish() {
        Iterator iterator = listeners.iterator();
        while (iterator.hasNext()) {
            DataStreamActivity.DataStreamFinishListener callback = (AppCallbacks) iterator.next();
            try {
                callback.onFinish();
            } catch (Exception e) {}
        }
    }

    /**
     * Relayed without the cache refresh that onInstallerEvent does.
     */
    @Override
    public final void onInstallSucceeded(DiagnosticPackageInstallerEventArguments arguments) {
        Iterator iterator = listeners.iterator();
        while (iterator.hasNext()) {
            app.packageservice.PackageServiceCallback callback = (AppCallbacks) iterator.next();
            try {
                callback.onInstallSucceeded(arguments);
            } catch (Exception e) {}
        }
    }

    @Override
    public final void onUninstallSucceeded(DiagnosticPackageInstallerEventArguments arguments) {
        Iterator iterator = listeners.iterator();
        while (iterator.hasNext()) {
            app.packageservice.PackageServiceCallback callback = (AppCallbacks) iterator.next();
            try {
                callback.onUninstallSucceeded(arguments);
            } catch (Exception e) {}
        }
    }

    /**
     * Relays maintenance document URLs from vehicleInfoManager.
     */
    @Override
    public final void onDocUrlLoaded(app.cloud.sync.MaintainDocUrlLoader.DocUrl docUrl) {
        Iterator iterator = listeners.iterator();
        while (iterator.hasNext()) {
            app.cloud.sync.MaintainDocUrlLoader.DocUrlCallback callback = (AppCallbacks) iterator.next();
            try {
                callback.onDocUrlLoaded(docUrl);
            } catch (Exception e) {}
        }
    }

    @Override
    public final void onStringResult(StateResult<String> result) {
        Iterator iterator = listeners.iterator();
        while (iterator.hasNext()) {
            app.diagnostic.callbacks.DiagnosticCallback callback = (AppCallbacks) iterator.next();
            try {
                callback.onStringResult(result);
            } catch (Exception e) {}
        }
    }

    /**
     * A single state is relayed without the config filtering that onStatesUpdated applies to
     * lists.
     */
    @Override
    public final void onStateUpdated(DiagnosticPackageUpdaterManager.RemotePackageState state) {
        Iterator iterator = listeners.iterator();
        while (iterator.hasNext()) {
            DiagnosticPackageUpdaterManager.StateListener listener = (AppCallbacks) iterator.next();
            try {
                listener.onStateUpdated(state);
            } catch (Exception e) {}
        }
    }

    @Override
    public final void onSwitched(app.vci.Channel from, app.vci.Channel to) {
        Iterator iterator = listeners.iterator();
        while (iterator.hasNext()) {
            app.vci.ChannelSelector.SwitchListener listener = (AppCallbacks) iterator.next();
            try {
                listener.onSwitched(from, to);
            } catch (Exception e) {}
        }
    }

    /**
     * Relays login results from packageLoader, with which this manager registers first in
     * onStartChecked.
     */
    @Override
    public final void onLoginResult(OperatingResult<LoginServiceResult> result) {
        Iterator iterator = listeners.iterator();
        while (iterator.hasNext()) {
            SessionManager.LoginCallback callback = (AppCallbacks) iterator.next();
            try {
                callback.onLoginResult(result);
            } catch (Exception e) {}
        }
    }

    @Override
    public final void onOperatingResult(OperatingResult<ECUDataListResult> result) {
        Iterator iterator = listeners.iterator();
        while (iterator.hasNext()) {
            app.diagnostic.callbacks.DiagnosticCallback callback = (AppCallbacks) iterator.next();
            try {
                callback.onOperatingResult(result);
            } catch (Exception e) {}
        }
    }

    @Override
    public final void onLocationReported(boolean success) {
        Iterator iterator = listeners.iterator();
        while (iterator.hasNext()) {
            app.cloud.sync.LocationReporter.ReportCallback callback = (AppCallbacks) iterator.next();
            try {
                callback.onLocationReported(success);
            } catch (Exception e) {}
        }
    }

    /**
     * Download task notifications from the download manager are relayed to listeners without going
     * through the updater, unlike the download service results in onServiceResult.
     */
    @Override
    public final void onDownloadNotification(com.draronex.diagnostic.download.DownloadTask task, DownloadNotification notification) {
        Iterator iterator = listeners.iterator();
        while (iterator.hasNext()) {
            app.diagnostic.callbacks.DiagnosticCallback callback = (AppCallbacks) iterator.next();
            try {
                callback.onDownloadNotification(task, notification);
            } catch (Exception e) {}
        }
    }

    /**
     * Copy progress from UsbCopyInstaller, which was built with this manager as its listener.
     */
    @Override
    public final void onCopyProgress(app.diag.UsbCopyInstaller.CopyResult progress) {
        Iterator iterator = listeners.iterator();
        while (iterator.hasNext()) {
            app.diag.UsbCopyInstaller.Listener listener = (AppCallbacks) iterator.next();
            try {
                listener.onCopyProgress(progress);
            } catch (Exception e) {}
        }
    }

    /**
     * Relayed without the config filter that onStatesUpdated applies.
     */
    @Override
    public final void onStatesChanged(List<DiagnosticPackageUpdaterManager.RemotePackageState> list) {
        Iterator iterator = listeners.iterator();
        while (iterator.hasNext()) {
            DiagnosticPackageUpdaterManager.StateListener listener = (AppCallbacks) iterator.next();
            try {
                listener.onStatesChanged(list);
            } catch (Exception e) {}
        }
    }

    /**
     * App version results, with the manual flag passed through; the UI version result uses the
     * overload that takes UIVersionModel.
     */
    @Override
    public final void onVersionChecked(OperatingResult<CheckAppVersionServiceResult> result, boolean manual) {
        Iterator iterator = listeners.iterator();
        while (iterator.hasNext()) {
            app.cloud.sync.AppUpdater.VersionCheckListener listener = (AppCallbacks) iterator.next();
            try {
                listener.onVersionChecked(result, manual);
            } catch (Exception e) {}
        }
    }

    @Override
    public final void onFileListResult(StateResult<ListFileResult> result) {
        Iterator iterator = listeners.iterator();
        while (iterator.hasNext()) {
            app.diagnostic.callbacks.DiagnosticCallback callback = (AppCallbacks) iterator.next();
            try {
                callback.onFileListResult(result);
            } catch (Exception e) {}
        }
    }

    /**
     * After relaying, a failed bind also reports the socket VCI channel as failed to that same
     * listener, reached by casting it back to AppCallbacks; a failure in either call skips only
     * that listener.
     */
    @Override
    public final void onResult(vdi.BindResult bindResult) {
        Iterator iterator = listeners.iterator();
        while (iterator.hasNext()) {
            vdi.BindResultListener listener = (AppCallbacks) iterator.next();
            try {
                listener.onResult(bindResult);
                if (!bindResult.bound) {
                    ((AppCallbacks) listener).onChannelFailed(new SocketVciChannel(context), null);
                }
            } catch (Exception e) {}
        }
    }

    @Override
    public final void onPathResult(StateResult<String> result) {
        Iterator iterator = listeners.iterator();
        while (iterator.hasNext()) {
            app.diagnostic.callbacks.DiagnosticCallback callback = (AppCallbacks) iterator.next();
            try {
                callback.onPathResult(result);
            } catch (Exception e) {}
        }
    }

    /**
     * Progress values are passed through unchanged, with no range check.
     */
    @Override
    public final void onProgress(int progress) {
        Iterator iterator = listeners.iterator();
        while (iterator.hasNext()) {
            app.callback.ProgressCallback progressCallback = (AppCallbacks) iterator.next();
            try {
                progressCallback.onProgress(progress);
            } catch (Exception e) {}
        }
    }

    /**
     * Diagnosis messages from the runner's session reach every listener.
     */
    @Override
    public final void onDiagnosticMessage(DiagnosticMessage message) {
        Iterator iterator = listeners.iterator();
        while (iterator.hasNext()) {
            com.draronex.appcore.diagnosis.DiagnosticListener listener = (AppCallbacks) iterator.next();
            try {
                listener.onDiagnosticMessage(message);
            } catch (Exception e) {}
        }
    }

    /**
     * Relays the BLE watcher's state value unchanged.
     */
    @Override
    public final void onStateChanged(int state) {
        Iterator iterator = listeners.iterator();
        while (iterator.hasNext()) {
            BluetoothWatcher.StateListener listener = (AppCallbacks) iterator.next();
            try {
                listener.onStateChanged(state);
            } catch (Exception e) {}
        }
    }

    @Override
    public final void onVersionChecked(StateResult<UIVersionModel> result) {
        Iterator iterator = listeners.iterator();
        while (iterator.hasNext()) {
            UiUpdater.UiVersionCallback callback = (AppCallbacks) iterator.next();
            try {
                callback.onVersionChecked(result);
            } catch (Exception e) {}
        }
    }

    @Override
    public final void onDiagnosticData(int messageType, int messageCode, byte[] data) {
        Iterator iterator = listeners.iterator();
        while (iterator.hasNext()) {
            com.draronex.appcore.diagnosis.DiagnosticListener listener = (AppCallbacks) iterator.next();
            try {
                listener.onDiagnosticData(messageType, messageCode, data);
            } catch (Exception e) {}
        }
    }

    /**
     * Synchronizes on the list and skips entries already present by equals, so a listener is
     * registered once however often it is added.
     */
    public final void addListener(AppCallbacks listener) {
        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
            return;
        }
    }

    /**
     * Both network callbacks are empty, so network changes reported here have no effect.
     */
    @Override
    public final void onNetworkAvailable() {}

    @Override
    public final void onNetworkUnavailable() {}

    /**
     * VCI firmware upgrade progress, relayed as received.
     */
    @Override
    public final void onVCIFirmwareUpgradeProgressChanged(int progress) {
        Iterator iterator = listeners.iterator();
        while (iterator.hasNext()) {
            app.bluetooth2.NativeVciManager.FirmwareUpgradeListener listener = (AppCallbacks) iterator.next();
            try {
                listener.onVCIFirmwareUpgradeProgressChanged(progress);
            } catch (Exception e) {}
        }
    }

    @Override
    public final void onZooFirmwareUpgradeProgressChanged(int progress) {
        Iterator iterator = listeners.iterator();
        while (iterator.hasNext()) {
            app.bluetooth2.NativeVciManager.FirmwareUpgradeListener listener = (AppCallbacks) iterator.next();
            try {
                listener.onZooFirmwareUpgradeProgressChanged(progress);
            } catch (Exception e) {}
        }
    }

    /**
     * Every call made from within this class passes a null errorInfo.
     */
    @Override
    public final void onChannelFailed(app.vci.Channel channel, app.vci.ChannelSelector.ErrorInfo errorInfo) {
        Iterator iterator = listeners.iterator();
        while (iterator.hasNext()) {
            app.vci.ChannelSelector.SwitchListener listener = (AppCallbacks) iterator.next();
            try {
                listener.onChannelFailed(channel, errorInfo);
            } catch (Exception e) {}
        }
    }

    /**
     * Relays the profile sync completion from userLoginManager, registered in onStartChecked.
     */
    @Override
    public final void onSynced() {
        Iterator iterator = listeners.iterator();
        while (iterator.hasNext()) {
            app.cloud.sync.ProfileSyncManager.ProfileSyncCallback callback = (AppCallbacks) iterator.next();
            try {
                callback.onSynced();
            } catch (Exception e) {}
        }
    }

    /**
     * Relays download status changes from the download manager built in the constructor with this
     * manager as callback.
     */
    @Override
    public final void onDownloadStatusChanged(app.download.DownloadStatus status) {
        Iterator iterator = listeners.iterator();
        while (iterator.hasNext()) {
            app.download.DownloadCallback downloadCallback = (AppCallbacks) iterator.next();
            try {
                downloadCallback.onDownloadStatusChanged(status);
            } catch (Exception e) {}
        }
    }

    /**
     * Relays the bind handler's mapping result.
     */
    @Override
    public final void onResult(IDMMappingModel model) {
        Iterator iterator = listeners.iterator();
        while (iterator.hasNext()) {
            app.ibm.IbmBindHandler.Callback listener = (AppCallbacks) iterator.next();
            try {
                listener.onResult(model);
            } catch (Exception e) {}
        }
    }

    /**
     * Relays user score results like the other DiagnosticCallback results.
     */
    @Override
    public final void onUserScoreResult(StateResult<UserScoreResult> result) {
        Iterator iterator = listeners.iterator();
        while (iterator.hasNext()) {
            app.diagnostic.callbacks.DiagnosticCallback callback = (AppCallbacks) iterator.next();
            try {
                callback.onUserScoreResult(result);
            } catch (Exception e) {}
        }
    }
}
