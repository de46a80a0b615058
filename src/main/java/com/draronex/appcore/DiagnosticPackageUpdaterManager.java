/*
 * Tracks updates of remote diagnostic packages from the server's list through download to install.
 * refreshPackages keeps only the packages that are not installed or are newer than the installed
 * version. It builds one RemotePackageState per CodeNo and starts a StateDispatcher, an
 * UpgradeRecordUploader and a DownloadNotificationHandler thread. Downloads go through the
 * download connection, as a partial download when the server offers an increment from the
 * installed version. Their notifications are queued by onDownloadNotification, matched back to
 * states by the handler thread and turned into install calls. onStateProcessed closes each state
 * and clears everything once the batch is counted, while dominatorId makes the handler skip states
 * created before a cancelling reset.
 */
package com.draronex.appcore;

import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;
import com.draronex.appcore.report.DownloadLogReporter;
import com.draronex.dcloud.NetPadCloudUpgradeService;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.PackageUpgradeRecord;
import com.draronex.dcloud.models.PartialUpdateParameter;
import com.draronex.dcloud.models.PartialUpdateResult;
import com.draronex.dcloud.models.UpdateSoftWithSecurity;
import com.draronex.diagnostic.common.Marker;
import com.draronex.diagnostic.common.CommonUtils;
import com.draronex.diagnostic.common.DateFormats;
import com.draronex.diagnostic.common.ItemQueue;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadLog;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadNotification;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadParameter;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageMenuNode;
import com.draronex.settings.UIPackage;

import appcontext.AppContextHolder;

import update.NullChecks;

import app.archive.FileUtils;

import json.JsonUtils;

import app.cloud.sync.SessionManager;

import app.packageservice.PackageVersionInfo;

import app.profile.PackageRegistry;
import app.profile.ProfileFactory;

import message.channel.AddressFilter;

import pinyin.ArrayUtils;

import diagnosis.paths.DiagnosisPaths;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Implements Marker so that StateDispatcher can hold the manager as its owner and cast it back to
 * reach the listeners and snapshotListeners.
 */
public final class DiagnosticPackageUpdaterManager implements Marker {
    /**
     * Raw list of StateListener objects, guarded by synchronizing on the list itself; callbacks
     * iterate over a snapshot array, so listeners can be added or removed while a notification is
     * running.
     */
    public final ArrayList listeners;
    public final StateDispatcher stateDispatcher;
    public final DiagnosticAppManager context;
    /**
     * Counts states that reached onStateProcessed with error code 0; refreshPackages resets it
     * when a new batch is built, and onStateProcessed compares it with the size of packageStates
     * to decide that the batch is complete.
     */
    public final AtomicInteger processedCount;
    /**
     * True while a batch started by refreshPackages is in progress; reset and the completion check
     * in onStateProcessed set it back to false.
     */
    public final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * States of the current batch keyed by CodeNo, or null when there is no batch; refreshPackages
     * replaces the whole map and clearState empties and nulls it, so every reader must handle
     * null.
     */
    public Map<String, RemotePackageState> packageStates = null;
    /**
     * Remote list last passed to refreshPackages; ensurePackageState searches it by CodeNo to
     * rebuild a state, and clearState sets it to null.
     */
    public List<UpdateSoftWithSecurity> updateList;
    /**
     * Used only by the notification handler thread to stamp a state's start time on its first
     * notification.
     */
    public SimpleDateFormat dateFormat = DateFormats.createFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Created lazily once by refreshPackages and reused afterwards; it runs the state dispatcher
     * and the record uploader.
     */
    public ThreadPoolExecutor executor;
    /**
     * Install root handed to packageManager.install for every package.
     */
    public final String installPath;
    public UpgradeRecordUploader recordUploader;
    /**
     * CodeNo to state for packages processed without error; guarded by cacheLock, created by
     * refreshPackages and cleared and nulled by reset.
     */
    public HashMap cache;
    public boolean upgradeRunning;
    /**
     * Set by the front end's uninstall.
     */
    public boolean packagesChanged;
    /**
     * Code-to-codes multimaps of the shape that addToMultiMap merges into.
     */
    public final ConcurrentHashMap<String, List<String>> pendingDependencies;
    public final ConcurrentHashMap<String, List<String>> dependencyIndex;
    /**
     * Guards the clearing of packageStates in clearState and the snapshot of its values in
     * downloadAllPending.
     */
    public final Object listLock;
    /**
     * Filled by onDownloadNotification and drained by the handler thread, which polls it under
     * notificationLock.
     */
    public final ItemQueue<DownloadNotification> notificationQueue;
    public final Object notificationLock;
    /**
     * Loop flag for the handler thread; refreshPackages sets it before starting a thread, and
     * clearState clears it, which ends that thread's loop.
     */
    public final AtomicBoolean notifierRunning;
    /**
     * Folder that full packages are downloaded into; getLocalFilePath appends the remote FileName
     * to it.
     */
    public final String targetDir;
    /**
     * Stamp copied into every new state; it starts empty and reset(true) replaces it with a random
     * UUID, and the handler only acts on states whose dominator still equals it.
     */
    public String dominatorId;
    /**
     * Read by flushBatch; while it is true, batches are sent to listeners even when supportsBatch
     * is set.
     */
    public final AtomicBoolean installInProgress = new AtomicBoolean(false);
    public final Object cacheLock;

    public DiagnosticPackageUpdaterManager(final DiagnosticAppManager context, final String targetPath) {
        this.processedCount = new AtomicInteger(0);
        this.listeners = new ArrayList();
        this.context = context;
        this.targetDir = targetPath;
        this.installPath = context.clientConfig.state.useCustomInstallDir ? DiagnosisPaths.getDraronexRootDir(context.context) : DiagnosisPaths.getDraronexRootDir(context.context);
        // The dispatcher reads the selected UI package version here, so batch mode is fixed for
        // the life of this manager.
        this.stateDispatcher = new StateDispatcher(this, context);
        // UpgradeRecordUploader is an inner class whose constructor reads this.context, so context
        // has to be assigned before this line.
        this.recordUploader = new UpgradeRecordUploader();
        this.pendingDependencies = new ConcurrentHashMap<>();
        this.dependencyIndex = new ConcurrentHashMap<>();
        this.listLock = new Object();
        this.notificationQueue = new ItemQueue<>();
        this.notificationLock = new Object();
        this.notifierRunning = new AtomicBoolean(false);
        // Starts empty, so states created before any cancelling reset carry an empty dominator and
        // still match.
        this.dominatorId = "";
        this.cacheLock = new Object();
    }

    /**
     * Stops the current batch and drops its states and the processed cache. With cancelAllTask it
     * also cancels every download and rotates dominatorId, so notifications still arriving for old
     * states are ignored. It then refreshes the cloud session when the network is available.
     */
    public final void reset(boolean cancelAllTask) {
        if (cancelAllTask) {
            this.context.downloadConnection.call("draronex.download.cancelall", null, "cancel_invoke_id");
            // A new UUID means no existing state's dominator equals dominatorId any more.
            this.dominatorId = UUID.randomUUID().toString();
        }
        this.running.set(false);
        // clearState also stops the dispatcher and notifier loops and nulls packageStates and
        // updateList.
        clearState();
        synchronized (this.cacheLock) {
            if (this.cache != null) {
                cache.clear();
                cache = null;
            }
        }
        // Session work happens only on a cancelling reset while the network is available.
        if (cancelAllTask && this.context.clientConfig.state.networkAvailable) {
            SessionManager manager = this.context.packageLoader;
            // Logs in again when there is no login result, no result payload or an error code
            // above zero; otherwise the session is kept and only the service helper's cache is
            // cleared.
            if (manager.loginResult == null || manager.loginResult.Result == null || manager.loginResult.ErrorCode > 0) {
                this.context.packageLoader.loginIfExpired();
            } else {
                this.context.serviceHelper.clearCache();
            }
        }
    }

    /**
     * Marks the state INSTALLING and hands the downloaded file to the package manager. It first
     * refuses when the connected diagnostic client is running the same package: error 10151 then
     * goes through onStateProcessed, which marks the state PROCESSED but keeps the file. The
     * install result is not handled in this method.
     */
    public final void installPackage(final RemotePackageState currentState) {
        if (currentState == null)
            return;
        currentState.setState(RemotePackageState.INSTALLING);
        // Progress is only raised: 73 becomes 100, and 100 is left as it is.
        if (currentState.getProgress() < 100) {
            currentState.setProgress(100);
        }
        if (context.clientConfig.state.davmConnected) {
            DiagnosticPackageInfo runningPackage = context.dummyClient.packageInfo;
            // The running package's application id is compared with the remote CodeNo.
            if (runningPackage != null && runningPackage.getApplicationId().equals(currentState.getRemotePackage().CodeNo)) {
                currentState.setErrorCode(10151);
                currentState.setErrorText("diagnosis program is running.");
                onStateProcessed(currentState);
                return;
            }
        } else {
            // Without a connection the running check is skipped and the install still proceeds.
            Log.d("DiagPackUpdManager", "davm service not available for check package running." + currentState.getRemotePackage().CodeNo);
        }
        Log.d("DiagPackUpdManager", "request to install " + getLocalFilePath(currentState));
        String localFilePath = getLocalFilePath(currentState);
        // For a partial update the user data carries the partial file name and URL instead of the
        // full package's (see toInstallUserData).
        context.packageManager.install(localFilePath, installPath, false, currentState.toInstallUserData(currentState.partialUpdate));
    }


    /**
     * Closes one state. A PROCESSED state returns at once, so a state is counted at most once.
     * Error 0 counts it, queues it for upload and records it in cache. Error 0 and six listed
     * codes mark it PROCESSED and, except for 10151, 30002 and 30003, delete its local file. Any
     * other code leaves the state as it is. Every state that is not already PROCESSED is then
     * published, and the batch is closed when it is complete.
     */
    public final void onStateProcessed(final RemotePackageState state) {
        if (state.getState() == RemotePackageState.PROCESSED) {
            return;
        }
        int error = state.getErrorCode();
        if (error == 0) {
            this.processedCount.incrementAndGet();
            // The uploader queue is an unbounded LinkedBlockingQueue, so offer never blocks here.
            this.recordUploader.queue.offer(state);
            // add record
            synchronized (cacheLock) {
                try {
                    this.cache.put(state.getRemotePackage().CodeNo, state);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
        // Codes outside this list leave the state unchanged, so it is not PROCESSED and can be
        // reported again.
        if (error == 0 || error == 10153 || error == 10150 || error == 30002 || error == 30003 || error == 30004 || error == 10151) {
            state.setState(RemotePackageState.PROCESSED);
            if (!(error == 10151 || error == 30003 || error == 30002)) {
                // to delete unused pck file, except running diagnostic ad error.
                try {
                    String localFilePath = getLocalFilePath(state);
                    // use the lower-case zip extension
                    if (localFilePath.endsWith(".ZIP")) {
                        localFilePath = localFilePath.replaceFirst(".ZIP", ".zip");
                    }
                    FileUtils.deleteFile(localFilePath);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
        enqueueStateUpdate(state);

        Log.d("DiagPackUpdManager", "processed number :" + this.processedCount.get());
        // The batch is complete when it is no longer running, has no states, or processedCount
        // reaches the state count. For example, with 3 states where 2 succeeded and 1 was
        // canceled, the count is 2 < 3 and the batch stays open, because failures are not counted.
        boolean isCompleted = !running.get() || this.packageStates == null || this.packageStates.size() == 0 || processedCount.get() >= this.packageStates.size();
        if (isCompleted) {
            Log.d("DiagPackUpdManager", "process completed.");
            running.set(false);
            // Ends the dispatcher and notifier loops and drops packageStates and updateList.
            clearState();
        }
    }

    /**
     * Takes a new remote list and keeps only packages that are missing locally or newer than the
     * installed version. It builds fresh states for them, copies progress fields from states with
     * the same CodeNo, and reports the states to listeners through changedStates. When states
     * exist it starts the worker loops and, if the user setting allows, downloads everything at
     * once.
     */
    public final void refreshPackages(List<UpdateSoftWithSecurity> remotePackages, List<RemotePackageState> changedStates) {
        // initial localPackage cache
        synchronized (this.cacheLock) {
            if (this.cache == null) {
                this.cache = new HashMap();
            }
        }

        if (this.updateList != null) {
            this.updateList.clear();
        }
        // A null list is treated as empty, which leads to the no-update path below.
        if (remotePackages == null) {
            Log.e("DiagPackUpdManager", ">>>>>>>>>>Request to an empty list(remotePackages)");
            remotePackages = new ArrayList<>();
        }
        this.updateList = remotePackages;
        Log.d("DiagPackUpdManager", "The cache is empty and local filtering is used");
        ArrayList updatingPackages;
        // filter diagnostic packages which need update
        String culture = this.context.clientConfig.state.settings.getUserSettings().getCulture();
        updatingPackages = new ArrayList();
        PackageRegistry packageCache = ProfileFactory.getPackageCache(culture, AppContextHolder.getContext());
        for (int i = 0; i < remotePackages.size(); i++) {
            boolean valid = true;
            DiagnosticPackageInfo pack = packageCache.findPackage(culture, remotePackages.get(i).CodeNo);
            if (pack != null) {
                // Both versions are lowercased, so V1.2 and v1.2 end up comparing as the same
                // text.
                String localVersion = pack.getVersionName().toLowerCase(Locale.ENGLISH);
                String remoteVersion = remotePackages.get(i).Version.toLowerCase();
                if (!TextUtils.isEmpty(localVersion) && !TextUtils.isEmpty(remoteVersion)) {
                    boolean localStartV = localVersion.startsWith("v");
                    boolean remoteStartV = remoteVersion.startsWith("v");
                    // A leading v is stripped only from the side that has it while the other side
                    // lacks it. For example, local v10.2 and remote 10.3 compare as 10.2 against
                    // 10.3; when both sides start with v, both keep it.
                    if (localStartV) {
                        if (!remoteStartV)
                            localVersion = localVersion.substring(1);
                    } else if (remoteStartV) {
                        remoteVersion = remoteVersion.substring(1);
                    }
                    try {
                        // A local version equal to or newer than the remote one drops the package;
                        // if the comparison throws, the package stays in the list to update.
                        if (CommonUtils.compareVersions(localVersion, remoteVersion) >= 0) {
                            valid = false;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (valid) {
                    updatingPackages.add(remotePackages.get(i));
                }
            } else {
                // A package that is not installed locally is always offered.
                updatingPackages.add(remotePackages.get(i));
            }
        }
        // Nothing to update: listeners get the current states plus whatever the caller put in
        // changedStates, and the running batch is left untouched.
        if (ArrayUtils.isEmptyList(updatingPackages)) {
            //no need to update package
            if (this.packageStates != null) {
                changedStates.addAll(this.packageStates.values());
            }
            notifyStatesUpdated(changedStates);
            return;
        }
        // A new batch starts counting from zero.
        this.processedCount.set(0);
        // create new matrix and keep history state
        Map<String, RemotePackageState> newStates = RemotePackageState.createAndInitFromRemotePackages(updatingPackages, this.dominatorId);
        // keep old states
        if (!ArrayUtils.isEmptyMap(this.packageStates) && !ArrayUtils.isEmptyMap(newStates)) {
            for (Map.Entry<String, RemotePackageState> entry : newStates.entrySet()) {
                RemotePackageState state = entry.getValue();
                if (this.packageStates.containsKey(state.getRemotePackage().CodeNo)) {
                    RemotePackageState oldState = this.packageStates.get(state.getRemotePackage().CodeNo);
                    state.setState(oldState.getState());
                    state.setProgress(oldState.getProgress());
                    state.setErrorCode(oldState.getErrorCode());
                    state.setPartialUpdate(oldState.isPartialUpdate());
                    state.setPartialFilePath(oldState.getPartialFilePath());
                    state.setPartialUrl(oldState.getPartialUrl());
                    state.setErrorText(oldState.getErrorText());
                    state.setIndex(oldState.getIndex());
                    state.setOriginVersion(oldState.getOriginVersion());
                    state.setStartTime(oldState.getStartTime());
                    state.setEndTime(oldState.getEndTime());
                }
            }
        }
        // The map is replaced without holding listLock.
        this.packageStates = newStates;
        changedStates.addAll(this.packageStates.values());
        notifyStatesUpdated(changedStates);
        // False only when every entry lacked a FilePath, which leaves an empty map.
        if (this.packageStates != null && this.packageStates.size() > 0) {
            this.running.set(true);
            if (this.executor == null) {
                // Five fixed threads with a queue of 100; when that queue is full,
                // CallerRunsPolicy runs the task on the calling thread.
                this.executor = new ThreadPoolExecutor(5, 5, 5000L, TimeUnit.MICROSECONDS, new LinkedBlockingDeque(100), new ThreadPoolExecutor.CallerRunsPolicy());
            }
            // Submitted on every refresh; its run returns at once when a loop is already running,
            // so only one dispatch loop is active.
            this.executor.submit(this.stateDispatcher);
            // The uploader loops forever once started, so it is submitted only while its started
            // flag is still false.
            if (!this.recordUploader.started)
                this.executor.submit(this.recordUploader);
            // Only one handler thread is started at a time; clearState clears the flag, which ends
            // that thread.
            if (!this.notifierRunning.get()) {
                this.notifierRunning.set(true);
                DownloadNotificationHandler handler = new DownloadNotificationHandler(this);
                new Thread(handler).start();
            }
            if (this.context.clientConfig.state.settings.getUserSettings().isAutoDownloadAndInstallAvailableNewPackages()) {
                downloadAllPending();
            }
        }
    }

    /**
     * For a READY state, first checks free space in targetDir or its parent and refuses the
     * download below the limit. It then looks up the installed version. When the remote
     * IncVersions list contains that version, it asks the cloud upgrade service for a partial
     * package and downloads it. Otherwise, or when the service returns nothing usable, it falls
     * back to startDownload.
     */
    public final void downloadPackage(final RemotePackageState currentState) {
        // Only READY (0) states get the space check; WAIT_DEPENDENCE and other states go straight
        // to the version lookup.
        if (currentState.getState() == 0) {
            String folderPath = this.targetDir;
            int sizeUnit = FileUtils.NONE;
            File folder = new File(folderPath);
            // When targetDir does not exist, free space is measured on its parent, which is
            // created if missing; targetDir itself is created later by makeDirectories.
            if (!folder.exists()) {
                folder = folder.getParentFile();
                folderPath = folder.getPath();
            }
            folder = new File(folderPath);
            if (!folder.exists()) {
                folder.mkdirs();
            }
            long sizeBytes;
            try {
                // StatFs throws for a path it cannot stat; the -1 marker then makes the check
                // below be skipped.
                sizeBytes = new StatFs(folderPath).getAvailableBytes();
            } catch (Exception e) {
                Log.d("File", "计算空间错误:" + e.getMessage());
                sizeBytes = -1;
            }

            // the free space check is skipped when it could not be measured
            if (sizeBytes != -1) {
                long blockCount;
                // Zero or negative free space becomes 0 and is always under the limit.
                if (sizeBytes <= 0L) {
                    blockCount = 0L;
                } else if (NullChecks.isSame(3, 1)) {//byte
                    blockCount = sizeBytes;
                } else if (NullChecks.isSame(3, 2)) {//kb
                    blockCount = sizeBytes / 1024L;
                } else if (NullChecks.isSame(3, 3)) {//mb
                    blockCount = sizeBytes / 1024L / 1024L;
                } else if (NullChecks.isSame(3, 4)) {//gb
                    blockCount = sizeBytes / 1024L / 1024L / 1024L;
                } else {//tb
                    blockCount = sizeBytes / 1024L / 1024L / 1024L / 1024L;
                }
                // Below 50 units, the state stays READY with error 10154 and is only published,
                // not passed to onStateProcessed, so it is neither counted nor closed and can be
                // tried again.
                if (blockCount < 50) {
                    currentState.setState(RemotePackageState.READY);
                    currentState.setProgress(0);
                    currentState.setErrorCode(10154);
                    enqueueStateUpdate(currentState);
                    return;
                }
            }
        }
        String culture = this.context.clientConfig.state.settings.getUserSettings().getCulture();
        DiagnosticPackageInfo pack = ProfileFactory.getPackageCache(culture, AppContextHolder.getContext()).findPackage(culture, currentState.getRemotePackage().CodeNo);
        String[] multiDiffVersions = currentState.getRemotePackage().IncVersions;
        String currentVersion = "";
        if (pack != null) {
            // Only an uppercase leading V is removed here, for example V3.10 becomes 3.10, and the
            // result is what IncVersions must contain.
            currentVersion = pack.getVersionName();
            if (!TextUtils.isEmpty(currentVersion))
                if (currentVersion.startsWith("V"))
                    currentVersion = currentVersion.substring(1);
        }

        // The partial path is taken only when the installed version is listed in IncVersions.
        if (pack != null && ArrayUtils.hasElement(multiDiffVersions, currentVersion)) {
            PartialUpdateParameter updateParameter = new PartialUpdateParameter();
            updateParameter.packageCode = currentState.getRemotePackage().CodeNo;
            updateParameter.languageCode = currentState.getRemotePackage().LanguageCode;
            updateParameter.originVersion = currentVersion;
            updateParameter.destVersion = currentState.getRemotePackage().Version;
            ArrayList<PartialUpdateParameter> paramsList = new ArrayList();
            paramsList.add(updateParameter);
            HashMap<String, Object> finalParams = new HashMap();
            // The request body is a JSON object whose ParamList holds the single parameter built
            // above.
            finalParams.put("ParamList", paramsList);
            NetPadCloudUpgradeService diagnosticService = new NetPadCloudUpgradeService(context.clientConfig.state.settings.getServerSettings().getCloudUpgradeServiceUri());
            OperatingResult operatingResult = diagnosticService.getPartialPackage(JSON.toJSONString(finalParams));
            // Only a result with error 0 and at least one entry is used, and only its first entry.
            if (operatingResult != null && operatingResult.ErrorCode == 0 && ((List) operatingResult.Result).size() > 0) {
                String fileName = ((List<PartialUpdateResult>) operatingResult.Result).get(0).getName();
                currentState.setState(RemotePackageState.DOWNLOADING);
                String fullPath = ((List<PartialUpdateResult>) operatingResult.Result).get(0).getUrl();
                if (fullPath.endsWith("/")) {
                    fullPath += fileName;
                } else {
                    fullPath += "/" + fileName;
                }
                DownloadParameter parameter = new DownloadParameter();
                parameter.setServiceName("downloadDiagnosisPackage");
                parameter.setUrls(new String[]{fullPath});
                parameter.setTargetDir(this.targetDir);
                parameter.setShowProgress(true);
                parameter.setMd5s(new String[]{((List<PartialUpdateResult>) operatingResult.Result).get(0).getmD5()});
                parameter.setOriginVersion(((List<PartialUpdateResult>) operatingResult.Result).get(0).getOriginVersion());
                parameter.setDestVersion(((List<PartialUpdateResult>) operatingResult.Result).get(0).getDestVersion());
                // The partial flag and the CodeNo in userState let the handler find this state by
                // code and record the partial file path and URL.
                parameter.setPartialUpdate(true);
                parameter.setUserState(currentState.getRemotePackage().CodeNo);
                FileUtils.makeDirectories(parameter.getTargetDir());
                this.context.downloadConnection.download(parameter);
            } else {
                startDownload(currentState);
            }
        } else {
            startDownload(currentState);
        }
    }

    /**
     * Reuses a file that is already downloaded and otherwise starts a full download. A local file
     * whose size FileUtils.getFormattedSize reports as below 1 is deleted and counted as absent.
     * An existing file goes straight to installPackage. A new download starts only for READY (0)
     * or WAIT_DEPENDENCE (4) states, so states already downloading, installing or processed are
     * left alone.
     */
    public final void startDownload(RemotePackageState currentState) {
        if (currentState != null) {
            boolean fileExists = false;
            String localFilePath = getLocalFilePath(currentState);
            double fileSize = FileUtils.getFormattedSize(localFilePath, 2);
            if (fileSize < 1) {
                FileUtils.deleteFile(localFilePath);
                fileExists = false;
            } else {
                fileExists = FileUtils.isPathExists(localFilePath);
            }
            if (fileExists) {
                currentState.setState(RemotePackageState.INSTALLING);
                enqueueStateUpdate(currentState);
                installPackage(currentState);
            } else if (currentState.getState() == 0 || currentState.getState() == 4) {
                currentState.setState(RemotePackageState.DOWNLOADING);
                DownloadParameter parameter = new DownloadParameter();
                parameter.setServiceName("downloadDiagnosisPackage");
                // The URL is FilePath and FileName joined directly, with no separator added; the
                // handler matches notifications that lack a userState by the same concatenation.
                parameter.setUrls(new String[]{currentState.getRemotePackage().FilePath + currentState.getRemotePackage().FileName});
                parameter.setTargetDir(this.targetDir);
                parameter.setShowProgress(true);
                parameter.setUserState(currentState.getRemotePackage().CodeNo);
                FileUtils.makeDirectories(parameter.getTargetDir());
                //step upload download strategy info
                parameter.setStrategyInfo(this.context.serviceHelper.strategyInfo);
                this.context.downloadConnection.download(parameter);
            }
        }

    }

    /**
     * Sorts download-service notifications for this service that carry a URL. START is dropped,
     * and STATE_RECORD forwards the download log to the report manager: create as message 10001,
     * update or finish as 10002. Every other state is queued for the handler thread.
     */
    public final void onDownloadNotification(DownloadNotification notification) {
        if (notification != null) {
            if (!TextUtils.isEmpty(notification.getUrl()) && "downloadDiagnosisPackage".equals(notification.getServiceName())) {
                //true:not need to enqueue
                boolean logOperation = ArrayUtils.contains(new String[]{"START", "STATE_RECORD"}, notification.getState());
                if (!logOperation) {
                    this.notificationQueue.offer(notification);
                } else if ("STATE_RECORD".equals(notification.getState())) {
                    DownloadLog downloadLog = notification.getDownloadLog();
                    switch (downloadLog.DownloadState) {
                        case DOWN_STATE_CREATE: {
                            DownloadLogReporter reporter = this.context.reportManager;
                            DownloadLog createdLog = notification.getDownloadLog();
                            // The reporter is started before its handler is fetched; if the
                            // handler is still null, the log is dropped.
                            reporter.ensureStarted();
                            Handler handler = reporter.getHandlerOrNull();
                            if (handler != null) {
                                Message message = handler.obtainMessage(10001);
                                message.obj = createdLog;
                                handler.sendMessageDelayed(message, 0L);
                            }
                            break;
                        }
                        case DOWN_STATE_UPDATE:
                        case DOWN_STATE_FINISH: {
                            DownloadLogReporter reporter = this.context.reportManager;
                            DownloadLog updatedLog = notification.getDownloadLog();
                            reporter.ensureStarted();
                            Handler handler = reporter.getHandlerOrNull();
                            if (handler != null) {
                                Message message = handler.obtainMessage(10002);
                                message.obj = updatedLog;
                                handler.sendMessageDelayed(message, 0L);
                            }
                            break;
                        }
                        default:
                            break;
                    }


                }
            }
        }
    }

    /**
     * Downloads one package of the current batch and then its listed dependencies. Nothing happens
     * for an empty code or when there is no batch.
     */
    public final void downloadByCode(String code) {
        if (TextUtils.isEmpty(code))
            return;
        if (this.packageStates == null || this.packageStates.size() == 0)
            return;
        RemotePackageState state = this.packageStates.get(code);
        // For a code with no state, a state with error 30104 is built but is neither stored nor
        // sent to listeners before returning.
        if (state == null) {
            state = new RemotePackageState();
            state.setErrorCode(30104);
            this.context.packageCache.getMenuTree();
            UpdateSoftWithSecurity remotePackage = new UpdateSoftWithSecurity();
            remotePackage.CodeNo = code;
            state.setRemotePackage(remotePackage);
            return;
        }

        // download dependencies package
        downloadPackage(state);
        DiagnosticPackageMenuNode menuTree = this.context.packageCache.getMenuTree();
        DiagnosticPackageInfo packInfo = DiagnosticPackageMenuNode.findDiagnosticPackage(menuTree, state.getRemotePackage().CodeNo);
        // Dependencies come from the local menu tree of the main package.
        if (packInfo != null && packInfo.getDependencies() != null) {
            for (String dep : packInfo.getDependencies()) {
                DiagnosticPackageInfo depInfo = DiagnosticPackageMenuNode.findDiagnosticPackage(menuTree, dep);
                // A dependency is fetched when it is not installed or its installed version
                // differs from the main package's remote Version. For example, with main 3.2 and
                // installed dependency 3.1 it is downloaded, but only if the dependency has its
                // own state in the batch.
                if (depInfo == null || !depInfo.getVersionName().equals(state.getRemotePackage().Version)) {
                    RemotePackageState depState = this.packageStates.get(dep);
                    if (depState != null) {
                        downloadPackage(depState);
                    }
                }
            }
        }
    }

    /**
     * Starts every state of the batch in turn through downloadPackage. The values are copied under
     * listLock, so the map may change or be cleared while the loop runs.
     */
    public final void downloadAllPending() {
        Map<String, RemotePackageState> states = this.packageStates;
        if (states != null && states.size() != 0) {
            List<RemotePackageState> pending;
            synchronized (this.listLock) {
                pending = new ArrayList<>(states.values());
            }
            for (RemotePackageState state : pending) {
                downloadPackage(state);
                // Short pause between packages.
                CommonUtils.sleep(2);
            }
        }
    }

    /**
     * Starts every pending package; the front end's "download and install all".
     */
    public final void refresh() {
        downloadAllPending();
    }

    public final void downloadAndInstall(String code) {
        downloadByCode(code);
    }

    public final void reload(boolean cancelAllTask) {
        // Only resets; a new package list has to arrive through refreshPackages.
        reset(cancelAllTask);
    }

    /**
     * Drops an uninstalled or deleted package from the update states and the processed cache.
     */
    public final void remove(String code) {
        if (TextUtils.isEmpty(code))
            return;
        // Removed without listLock; processedCount is not adjusted, so with 3 states of which 2
        // are processed, removing the third makes the next onStateProcessed call see 2 >= 2 and
        // close the batch.
        Map<String, RemotePackageState> states = this.packageStates;
        if (states != null) {
            states.remove(code);
        }
        synchronized (this.cacheLock) {
            if (this.cache != null) {
                this.cache.remove(code);
            }
        }
    }

    public final void removePackage(String code) {
        remove(code);
    }

    public final RemotePackageState getPackageState(String pkgCode) {
        // Null when there is no current batch.
        return this.packageStates == null ? null : this.packageStates.get(pkgCode);
    }

    /**
     * For a full package, returns targetDir joined with FileName, adding a slash only when needed:
     * /sd/pkgs plus A.zip gives /sd/pkgs/A.zip. For a partial update, returns the target path that
     * the handler recorded from the download notification.
     */
    public final String getLocalFilePath(RemotePackageState remoteState) {
        String localFilePath;
        if (!remoteState.partialUpdate) {
            localFilePath = (this.targetDir.endsWith("/") ? this.targetDir : this.targetDir + "/") + remoteState.getRemotePackage().FileName;
        } else {
            localFilePath = remoteState.partialFilePath;
        }

        return localFilePath;
    }

    /**
     * Stops the notifier and dispatcher by flag only; both loops notice on their next pass.
     */
    public final void clearState() {
        this.notifierRunning.set(false);
        // The dispatcher keeps looping while its queue is non-empty, so updates already queued
        // still reach listeners.
        this.stateDispatcher.running.set(false);
        synchronized (this.listLock) {
            if (this.packageStates != null) {
                this.packageStates.clear();
                this.packageStates = null;
            }
        }
        if (this.updateList != null) {
            this.updateList = null;
        }
    }

    /**
     * Calls onStatesChanged on a snapshot of listeners; an exception from one listener is
     * swallowed so the rest are still called.
     */
    public final void notifyStatesChanged(List<RemotePackageState> tempList) {
        for (Object listener : snapshotListeners()) {

            try {
                ((StateListener) listener).onStatesChanged(tempList);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Same as notifyStatesChanged but calls onStatesUpdated with the full list.
     */
    public final void notifyStatesUpdated(List<RemotePackageState> states) {
        for (Object listener : snapshotListeners()) {
            try {
                ((StateListener) listener).onStatesUpdated(states);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Updates are dropped while the dispatcher is not running. A state object already waiting is
     * not queued twice; since states are shared objects, listeners see their latest fields when
     * they are dequeued.
     */
    public final void enqueueStateUpdate(RemotePackageState packageState) {
        StateDispatcher dispatcher = this.stateDispatcher;
        if (dispatcher.running.get()) {
            if (!dispatcher.queue.queue.contains(packageState)) {
                dispatcher.queue.offer(packageState);
            }
        }
    }

    /**
     * Makes a package of the current remote list ready for another attempt. A PROCESSED state is
     * put back to READY with its error cleared, and a missing state is created, with the map
     * created first when needed. Codes that are not in updateList are ignored.
     */
    public final void ensurePackageState(String packageCode) {
        if (TextUtils.isEmpty(packageCode))
            return;
        if (this.updateList == null || this.updateList.size() == 0)
            return;
        UpdateSoftWithSecurity updateSoft = null;
        for (int i = 0; i < this.updateList.size(); i++) {
            if (this.updateList.get(i) != null && this.updateList.get(i).CodeNo.equals(packageCode)) {
                updateSoft = this.updateList.get(i);
                break;
            }
        }

        if (updateSoft == null)
            return;

        RemotePackageState state = getPackageState(packageCode);
        if (state != null) {
            // 3 is PROCESSED; states in any other stage are left as they are.
            if (state.getState() == 3) {
                state.setState(RemotePackageState.READY);
                state.setProgress(0);
                state.setErrorText("");
                state.setErrorCode(0);
            }
        } else {
            if (this.packageStates == null)
                this.packageStates = new HashMap<>();
            // The new index is the current map size; with 4 states it gets index 4.
            state = RemotePackageState.createAndInitFromRemotePackage(this.packageStates.size(), updateSoft, this.dominatorId);
            this.packageStates.put(state.getRemotePackage().CodeNo, state);
        }
    }

    public final void addListener(StateListener listener) {
        synchronized (this.listeners) {
            // Null listeners and listeners already present are ignored.
            if (listener != null && !this.listeners.contains(listener)) {
                this.listeners.add(listener);
            }
            return;
        }
    }

    public final void removeListener(StateListener listener) {
        synchronized (this.listeners) {
            if (listener != null) {
                this.listeners.remove(listener);
            }
            return;
        }
    }

    /**
     * Copies the list under its lock so that callbacks run outside the lock.
     */
    private Object[] snapshotListeners() {
        synchronized (this.listeners) {
            return this.listeners.toArray();
        }
    }

    /**
     * Merges the values into the list stored under the key, or stores them when there is none.
     */
    public final void addToMultiMap(ConcurrentHashMap<String, List<String>> cache, String key, List<String> value) {
        if (cache.containsKey(key)) {
            List<String> cache2Value = cache.get(key);
            // An existing null or empty list is replaced by the given list object itself, so later
            // merges change the caller's list.
            if (cache2Value == null || cache2Value.size() == 0) {
                cache.put(key, value);
            } else {
                // Appends only values that are missing and keeps order: existing [a, b] merged
                // with [b, c] gives [a, b, c].
                for (String val : value) {
                    if (!cache2Value.contains(val)) {
                        cache2Value.add(val);
                    }
                }
            }
        } else {
            cache.put(key, value);
        }
    }

    /**
     * onStatesUpdated receives full lists from refreshPackages; onStatesChanged receives batches
     * flushed by the dispatcher in batch mode; onStateUpdated receives single states when batch
     * mode is off.
     */
    public interface StateListener {
        void onStatesChanged(List<RemotePackageState> states);

        void onStatesUpdated(List<RemotePackageState> states);

        void onStateUpdated(RemotePackageState state);
    }

    /**
     * Progress record of one remote package. Its stage is one of the byte constants, error codes
     * are ints, and state and errorCode are public fields as well as having accessors.
     */
    public static class RemotePackageState implements Serializable {
        public static final byte READY = 0;
        public static final byte DOWNLOADING = 1;
        public static final byte INSTALLING = 2;
        public static final byte PROCESSED = 3;
        public static final byte WAIT_DEPENDENCE = 4;
        UpdateSoftWithSecurity remotePackage;
        public byte state;
        public int errorCode;
        private double progress;
        private String dependencies;
        /**
         * Excluded from fastjson serialization and deserialization.
         */
        @JSONField(deserialize = false, serialize = false)
        private String dominator;
        private int index;
        private boolean partialUpdate;
        private String partialFilePath;
        private String partialUrl;
        private String originVersion;
        private String startTime;
        private String endTime;
        private String errorText;

        public RemotePackageState() {
        }

        /**
         * Joins the states' JSON as [a,b], writing null for null entries; a null or empty list
         * gives []. The class-level lock serializes all calls.
         */
        public static synchronized String toArrayString(List<RemotePackageState> states) {
            int size = 16;
            if (states != null && states.size() > size) {
                size = states.size();
            }
            StringBuilder buffer = new StringBuilder(size);
            buffer.append("[");
            if (states != null && states.size() != 0) {
                for (RemotePackageState state : states) {
                    buffer.append(state == null ? "null" : state.toJsonString());
                    buffer.append(",");
                }
                // Drops the trailing comma left by the loop.
                buffer.replace(buffer.length() - 1, buffer.length(), "");
            }
            buffer.append("]");
            String buf = buffer.toString();
            buffer.delete(0, buffer.length());
            return buf;
        }

        /**
         * A fresh state is READY with zero progress, error 0, empty error text, the given
         * dominator and the given index.
         */
        public static RemotePackageState createAndInitFromRemotePackage(int index, UpdateSoftWithSecurity remotePackage, String dominatorId) {
            RemotePackageState state = new RemotePackageState();
            state.setErrorCode(0);
            state.setErrorText("");
            state.setProgress(0);
            state.setRemotePackage(remotePackage);
            state.setState(READY);
            state.setDominator(dominatorId);
            state.setIndex(index);
            return state;
        }

        public static Map<String, RemotePackageState> createAndInitFromRemotePackages(List<UpdateSoftWithSecurity> packages, String dominatorId) {
            if (packages != null && packages.size() != 0) {
                HashMap<String, RemotePackageState> map = new HashMap();

                for (int i = 0; i < packages.size(); ++i) {
                    // Null packages and packages with an empty FilePath get no state; a later
                    // package with the same CodeNo replaces an earlier one, and indices keep list
                    // positions, so gaps are possible.
                    if (packages.get(i) != null && !TextUtils.isEmpty(packages.get(i).FilePath)) {
                        RemotePackageState state = createAndInitFromRemotePackage(i, packages.get(i), dominatorId);
                        map.put(packages.get(i).CodeNo, state);
                    }
                }

                return map;
            } else {
                return new HashMap(0);
            }
        }

        private boolean isDownloadAndInstallFailed() {
            // True for a PROCESSED state whose code is one of the failure codes that
            // onStateProcessed also closes; error 0 never counts as a failure.
            return (this.getErrorCode() == 10153 || this.getErrorCode() == 10150 || this.getErrorCode() == 30002 || this.getErrorCode() == 30003 || this.getErrorCode() == 30004 || this.getErrorCode() == 10151) && this.getState() == 3;
        }

        public UpdateSoftWithSecurity getRemotePackage() {
            return this.remotePackage;
        }

        public void setRemotePackage(UpdateSoftWithSecurity updateSoftWithSecurity) {
            this.remotePackage = updateSoftWithSecurity;
        }

        public byte getState() {
            return this.state;
        }

        public void setState(byte state) {
            this.state = state;
        }

        public double getProgress() {
            return this.progress;
        }

        public void setProgress(double progress) {
            this.progress = progress;
        }

        public int getErrorCode() {
            return this.errorCode;
        }

        public void setErrorCode(int errorCode) {
            this.errorCode = errorCode;
        }

        public String getErrorText() {
            return this.errorText;
        }

        public void setErrorText(String errorText) {
            this.errorText = errorText;
        }

        public String getDominator() {
            return this.dominator;
        }

        public void setDominator(String dominator) {
            this.dominator = dominator;
        }

        public int getIndex() {
            return this.index;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        public boolean isPartialUpdate() {
            return this.partialUpdate;
        }

        public void setPartialUpdate(boolean partialUpdate) {
            this.partialUpdate = partialUpdate;
        }

        public String getPartialFilePath() {
            return this.partialFilePath;
        }

        public void setPartialFilePath(String partialFilePath) {
            this.partialFilePath = partialFilePath;
        }

        public String getPartialUrl() {
            return this.partialUrl;
        }

        public void setPartialUrl(String partialUrl) {
            this.partialUrl = partialUrl;
        }

        public String getOriginVersion() {
            return this.originVersion;
        }

        public void setOriginVersion(String originVersion) {
            this.originVersion = originVersion;
        }

        public String getStartTime() {
            return this.startTime;
        }

        public void setStartTime(String startTime) {
            this.startTime = startTime;
        }

        public String getEndTime() {
            return this.endTime;
        }

        public void setEndTime(String endTime) {
            this.endTime = endTime;
        }

        public String getDependencies() {
            return this.dependencies;
        }

        public void setDependencies(String dependencies) {
            this.dependencies = dependencies;
        }

        private String checkParam(UpdateSoftWithSecurity remotePackage) {
            return remotePackage != null ? remotePackage.toJsonString() : null;
        }

        private String checkParam(String strVal) {
            // Wraps the value in double quotes; an empty or null value gives two quote characters.
            return TextUtils.isEmpty(strVal) ? "\"\"" : "\"" + strVal + "\"";
        }

        /**
         * Copies the remote package fields into install user data. For a partial update, the file
         * name comes from the last path segment of partialFilePath and the file path from
         * partialUrl; DestVersion always equals Version.
         */
        public PackageVersionInfo toInstallUserData(boolean partUpdate) {
            PackageVersionInfo info = new PackageVersionInfo();
            info.AddTime = this.remotePackage.AddTime;
            info.CategoryName = this.remotePackage.CategoryName;
            info.CCID = this.remotePackage.CCID;
            info.CID = this.remotePackage.CID;
            info.CodeNo = this.remotePackage.CodeNo;
            info.FileName = !partUpdate ? this.remotePackage.FileName : (new File(this.partialFilePath)).getName();
            info.FilePath = !partUpdate ? this.remotePackage.FilePath : this.partialUrl;
            info.LanguageCode = this.remotePackage.LanguageCode;
            info.ProductSN = this.remotePackage.ProductSN;
            info.ProductSNFixed = this.remotePackage.ProductSNFixed;
            info.ProKeyword = this.remotePackage.ProKeyword;
            info.SelName = this.remotePackage.SelName;
            info.SNID = this.remotePackage.SNID;
            info.TypeId = this.remotePackage.TypeId;
            info.Version = this.remotePackage.Version;
            info.IncVersions = this.remotePackage.IncVersions;
            info.partialUpdate = partUpdate;
            info.DestVersion = info.Version;
            return info;
        }

        @Override
        public String toString() {
            // Double quotes in errorText become single quotes so that the output stays JSON-like.
            return "{\"remotePackage\":" + (this.remotePackage == null ? "null" : this.remotePackage.toShortString()) + ", \"state\":" + this.state + ", \"dependencies\":\"" + this.dependencies + '"' + ", \"progress\":" + this.progress + ", \"errorCode\":" + this.errorCode + ", \"errorText\":\"" + (!TextUtils.isEmpty(this.errorText) ? this.errorText.replace("\"", "'") : "") + '"' + ", \"index\":" + this.index + '}';
        }

        /**
         * Locks on this state while it is serialized.
         */
        public synchronized String toJsonString() {
            return JsonUtils.toJson(this);
        }
    }

    /**
     * Drains the queue of state updates and reports them to listeners. Without batch mode, each
     * state goes to onStateUpdated as it arrives. In batch mode, states collect in pendingBatch
     * and are flushed to onStatesChanged at most every 700 ms. Failed states are shown as READY
     * first and then fully reset for the next auto download.
     */
    public final class StateDispatcher implements Runnable {
        public final AtomicBoolean running = new AtomicBoolean(false);
        public final ItemQueue<RemotePackageState> queue = new ItemQueue<>();
        public long lastFlushTime;
        public final ArrayList pendingBatch;
        public final Marker owner;
        public final boolean batchMode;
        public final boolean supportsBatch;
        private final ReentrantLock loopLock = new ReentrantLock();

        public StateDispatcher(Marker owner, DiagnosticAppManager context) {
            this.owner = owner;
            this.lastFlushTime = System.currentTimeMillis();
            this.pendingBatch = new ArrayList();
            UIPackage uiPackage = context.clientConfig.state.settings.getSelectedUIPackage();
            // Version 5.55 gives batchMode true and supportsBatch false, since equal versions do
            // not compare greater; 5.60 gives both true.
            this.batchMode = uiPackage != null && CommonUtils.compareVersions(uiPackage.getVersionName(), "5.54") > 0;
            uiPackage = context.clientConfig.state.settings.getSelectedUIPackage();
            this.supportsBatch = uiPackage != null && CommonUtils.compareVersions(uiPackage.getVersionName(), "5.55") > 0;
        }

        /**
         * Flushes unless fewer than 700 ms have passed since the last flush, with force skipping
         * that check; an empty batch returns without touching the timestamp.
         */
        public final void flushBatch(boolean force) {
            if (force || System.currentTimeMillis() - this.lastFlushTime >= 700L) {
                if (this.pendingBatch.size() == 0) {
                    return;
                }
                // set withdraw state
                for (RemotePackageState state : (ArrayList<RemotePackageState>) this.pendingBatch) {
                    if (state.isDownloadAndInstallFailed()) {
                        state.setState(RemotePackageState.READY);
                        state.setProgress(0);
                    }
                }
                // With supportsBatch true and no install in progress, listeners are not called,
                // but the resets below and the clear still happen.
                if (!this.supportsBatch || installInProgress.get() || !this.supportsBatch) {
                    ((DiagnosticPackageUpdaterManager) this.owner).notifyStatesChanged(this.pendingBatch);
                }

                // reset withdraw state
                for (RemotePackageState state : (ArrayList<RemotePackageState>) this.pendingBatch) {
                    if (state.isDownloadAndInstallFailed()) {
                        state.setState(RemotePackageState.READY);
                        state.setErrorCode(0);
                        state.setErrorText("");
                        state.setProgress(0);
                    }
                }

                // Restarts the 700 ms window only after an actual flush.
                this.lastFlushTime = System.currentTimeMillis();
                this.pendingBatch.clear();
            }
        }

        /**
         * Runs a single dispatch loop; a second call while one is running returns at once. The
         * loop continues while running is set or the queue still holds items, sleeps 100 when
         * empty, and flushes any remaining batch before exiting.
         */
        @Override
        public final void run() {
            if (this.running.get()) {
                return;
            }

            if (this.queue == null) {
                return;
            }
            // The lock is held for the whole loop and released only after it ends.
            this.loopLock.lock();
            this.running.set(true);

            AddressFilter receiver = this.queue.getCallback();
            while (this.running.get() || !this.queue.queue.isEmpty()) {
                try {
                    // A null result from receive(0) is treated as no item.
                    RemotePackageState state = (RemotePackageState) receiver.receive(0);
                    if (state == null) {
                        if (this.batchMode) {
                            this.flushBatch(false);
                        }
                        CommonUtils.sleep(100);
                    } else {
                        if (!this.batchMode) {
                            // Same two passes as flushBatch: listeners see a failed state as
                            // READY, and afterwards its error is cleared.
                            boolean isError = state.isDownloadAndInstallFailed();
                            if (owner != null) {
                                if (isError) {
                                    state.setState(RemotePackageState.READY);
                                    state.setProgress(0);
                                }
                                for (Object listener : ((DiagnosticPackageUpdaterManager) owner).snapshotListeners()) {
                                    try {
                                        ((StateListener) listener).onStateUpdated(state);
                                    } catch (Exception ex) {
                                    }
                                }
                            }
                            if (isError) {
                                // when the notification has been sent, reset state for next auto-downloading.
                                state.setState(RemotePackageState.READY);
                                state.setErrorCode(0);
                                state.setErrorText("");
                                state.setProgress(0);
                            }
                        } else {
                            // States are not added twice, and an updated state already in the
                            // batch reports its latest fields when flushed.
                            if (!this.pendingBatch.contains(state)) {
                                this.pendingBatch.add(state);
                            }

                            this.flushBatch(false);
                        }
                        CommonUtils.sleep(2);
                    }


                } catch (Exception ex) {
                    ex.printStackTrace();
                }


            }
            // A forced flush at exit makes buffered states reach listeners even inside the 700 ms
            // window.
            if (this.batchMode) {
                this.flushBatch(true);
            }
            this.queue.clear();
            this.running.set(false);
            this.loopLock.unlock();
        }
    }

    /**
     * 更新记录上传类
     */
    public final class UpgradeRecordUploader implements Runnable {
        /**
         * Set when run starts; refreshPackages checks it to avoid submitting the uploader again.
         */
        public boolean started;
        /**
         * Successful states handed over by onStateProcessed.
         */
        public LinkedBlockingQueue<RemotePackageState> queue;
        /**
         * Reused for each upload and cleared first, so every request carries exactly one record.
         */
        public ArrayList<PackageUpgradeRecord> recordBatch;
        public String culture;
        public NetPadCloudUpgradeService uploadService;
        public PackageRegistry infoProvider;
        public HashMap<String, ArrayList<PackageUpgradeRecord>> recordsByKey;

        public UpgradeRecordUploader() {
            this.queue = new LinkedBlockingQueue();
            this.recordBatch = new ArrayList<>();
            this.culture = "";
            this.uploadService = null;
            this.infoProvider = null;
            this.recordsByKey = new HashMap<>();
            // Culture captured at construction and compared with the current culture for each
            // record.
            this.culture = context.clientConfig.state.settings.getUserSettings().getCulture();
            String uri = context.clientConfig.state.settings.getServerSettings().getCloudUpgradeServiceUri();
            this.uploadService = new NetPadCloudUpgradeService(uri);
        }

        @Override
        public final void run() {
            started = true;
            // Never exits; it blocks on the queue between records.
            while (true) {
                RemotePackageState state = null;
                try {
                    // An interrupt leaves state null and the loop simply continues.
                    state = this.queue.take();
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }

                if (state == null) {
                    continue;
                }
                this.recordBatch.clear();
                this.recordsByKey.clear();

                PackageUpgradeRecord record = new PackageUpgradeRecord();
                record.PartialUpgrade = state.isPartialUpdate() ? 1 : 0;
                record.PackageCode = state.getRemotePackage().CodeNo;
                record.LanguageCode = state.getRemotePackage().LanguageCode;
                String currentCulture = context.clientConfig.state.settings.getUserSettings().getCulture();
                // Service and registry are rebuilt when there is no registry yet, the stored
                // culture is empty, or it differs from the current one.
                if (this.infoProvider == null || TextUtils.isEmpty(this.culture) || !this.culture.equals(currentCulture)) {
                    String uri = context.clientConfig.state.settings.getServerSettings().getCloudUpgradeServiceUri();
                    this.uploadService = new NetPadCloudUpgradeService(uri);
                    this.infoProvider = ProfileFactory.getPackageCache(currentCulture, AppContextHolder.getContext());
                }

                DiagnosticPackageInfo diagPackage = this.infoProvider.findPackage(currentCulture, record.PackageCode);
                // Origin version is the installed package's version, or the destination version
                // when the package is not found.
                record.OriginVersion = diagPackage == null ? state.getRemotePackage().Version : diagPackage.getVersionName();
                record.DestVersion = state.getRemotePackage().Version;
                record.StartTime = state.getStartTime();
                record.EndTime = state.getEndTime();
                this.recordBatch.add(record);
                // The request body is an object whose UpgradeRecords list holds this single
                // record.
                this.recordsByKey.put("UpgradeRecords", this.recordBatch);
                String params = JSON.toJSONString(this.recordsByKey);

                OperatingResult result = this.uploadService.savePackageUpgradeRecord(params);
                // A failed upload is tried up to five more times with no delay, six attempts in
                // all, and the record is then dropped.
                if (result == null || result.ErrorCode != 0) {
                    // retry up to five times
                    for (int i = 0; i < 5; ++i) {
                        result = this.uploadService.savePackageUpgradeRecord(params);
                        if (result != null && result.ErrorCode == 0) {
                            break;
                        }
                    }
                }
            }
        }

    }

    /**
     * Thread body that matches queued download notifications to states. It turns progress into
     * updates, failures into processed states and finished files into installs.
     */
    public static final class DownloadNotificationHandler implements Runnable {
        public final DiagnosticPackageUpdaterManager manager;

        @Override
        public final void run() {
            Log.d("DiagPackUpdManager", "start download notification thread " + Thread.currentThread().getId());

            // Exits when clearState clears the flag; notifications still queued at that moment are
            // left unhandled.
            while (manager.notifierRunning.get()) {
                DownloadNotification notification;
                // The poll happens under notificationLock.
                synchronized (manager.notificationLock) {
                    notification = manager.notificationQueue.poll();
                }

                if (notification != null) {
                    RemotePackageState state = null;
                    // Without a userState, the URL is matched against FilePath plus FileName,
                    // which fits only full downloads; with one, the state is looked up by CodeNo.
                    if (TextUtils.isEmpty(notification.getUserState())) {
                        String filePath = notification.getUrl();
                        if (manager.packageStates != null) {
                            // filter and find RemotePackageState
                            try {
                                // The map is read without listLock; an exception caused by a
                                // concurrent change is caught and the state stays null.
                                for (RemotePackageState packageState : manager.packageStates.values()) {
                                    UpdateSoftWithSecurity pack = packageState.getRemotePackage();
                                    if ((pack.FilePath + pack.FileName).equals(filePath)) {
                                        state = packageState;
                                        break;
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    } else {
                        if (manager.packageStates != null) {
                            state = manager.packageStates.get(notification.getUserState());
                        }
                    }
                    // Only DOWNLOADING states advance; notifications for states in any other stage
                    // are ignored.
                    if (state != null && state.getState() == RemotePackageState.DOWNLOADING) {
                        // The partial flag and paths are recorded before the dominator check, so
                        // getLocalFilePath later points at the partial file.
                        state.partialUpdate = notification.isPartialUpdate();
                        if (state.partialUpdate) {
                            state.setPartialUrl(notification.getUrl());
                            state.setPartialFilePath(notification.getTargetPath());
                        }
                        // A state from before a cancelling reset no longer matches and is skipped.
                        if (state.getDominator().equals(manager.dominatorId)) {
                            // Start time is set only once, at the first notification handled.
                            if (TextUtils.isEmpty(state.getStartTime()))
                                state.setStartTime(manager.dateFormat.format(new Date()));
                            // A cancel becomes 10150, which onStateProcessed closes and whose file
                            // it deletes. Another error keeps the notification's code; if that
                            // code is not in onStateProcessed's list, the state stays DOWNLOADING.
                            if (notification.isCanceled() || notification.isHasError()) {
                                if (notification.isCanceled()) {
                                    state.setErrorCode(10150);
                                } else {
                                    state.setErrorCode(notification.getErrorCode());
                                }
                                state.setErrorText(notification.getErrorText());
                                manager.onStateProcessed(state);
                                Log.d("DiagPackUpdManager", "download error for " + notification.getUrl());
                                // Only logs; no reset happens here.
                                if (!manager.context.clientConfig.state.networkAvailable) {
                                    Log.d("DiagPackUpdManager", "network invalid,reset UpdaterManager...");
                                }
                            } else {// handle file install
                                // PROGRESS updates progress, FINISH is ignored, and END starts the
                                // install.
                                if (notification.getState().equals("PROGRESS")) {
                                    state.setProgress(notification.getProgress());
                                    manager.enqueueStateUpdate(state);
                                } else if (notification.getState().equals("FINISH")) {
                                } else if (notification.getState().equals("END")) {
                                    // The downloaded file is checked up to three times with a 100
                                    // ms sleep; if it is still missing, nothing more happens and
                                    // the state stays DOWNLOADING.
                                    for (int loop = 3; loop > 0; --loop) {
                                        File file = new File(notification.getTargetPath());
                                        if (file.exists()) {
                                            Log.d("DiagPackUpdManager", "download end for " + notification.getUrl());
                                            notification.setInstall(true);
                                            state.setState(RemotePackageState.INSTALLING);
                                            state.setProgress(100);
                                            manager.enqueueStateUpdate(state);
                                            manager.installPackage(state);
                                            break;
                                        } else {
                                            Log.d("DiagPackUpdManager", "file download ok,but not exist." + notification.getTargetPath());
                                            try {
                                                Thread.sleep(100L);
                                            } catch (InterruptedException ex) {
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Short pause between polls so that an empty queue does not spin.
                CommonUtils.sleep(2);
            }// end for while

            Log.d("DiagPackUpdManager", "end download notification thread " + Thread.currentThread().getId());
        }

        public DownloadNotificationHandler(DiagnosticPackageUpdaterManager manager) {
            this.manager = manager;
        }
    }
}
