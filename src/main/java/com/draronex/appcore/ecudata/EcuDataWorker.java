/*
 * Runs ECU data cloud work: listing cloud and local files, downloading a file after asking for an
 * authorised address, telling the cloud a download finished, fetching the user score, and
 * uploading a local file. Callers post Messages whose what code picks a branch in processMessage.
 * Each branch calls a cloud service, usually passes the reply through normalizeResult, and hands
 * it to every registered DiagnosticCallback. Downloads go to a DownloadEnqueuer that calls back
 * into this class, and onFinish then posts a follow-up message so the cloud hears of the finished
 * file. The listener list is locked on every access, and dispatch always reads a copy of it.
 */
package com.draronex.appcore.ecudata;

import app.network.FixedHosts;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import app.archive.FileUtils;
import app.diagnostic.callbacks.DiagnosticCallback;
import app.diagnostic.callbacks.FileEntry;
import app.network.HttpDownloader;
import app.util.AppLogger;

import com.draronex.appcore.DiagnosticAppManager;
import com.draronex.dcloud.EcuDataQCService;
import com.draronex.dcloud.EcuDataService;
import com.draronex.dcloud.NetPadCloudAuthService;
import com.draronex.dcloud.OssUploadService;
import com.draronex.dcloud.models.CheckUploadParameter;
import com.draronex.dcloud.models.ECUDataListResult;
import com.draronex.dcloud.models.GetAuthFileParameter;
import com.draronex.dcloud.models.GetUploadUrlResult;
import com.draronex.dcloud.models.ListFileParameter;
import com.draronex.dcloud.models.ListFileResult;
import com.draronex.dcloud.models.ListQCFileParameter;
import com.draronex.dcloud.models.LoginServiceResult;
import com.draronex.dcloud.models.OSSBaseModel;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.PadCloudWebServiceResult;
import com.draronex.dcloud.models.ReqUploadUrlParmeter;
import com.draronex.dcloud.models.StateResult;
import com.draronex.dcloud.models.UploadFileParmeter;
import com.draronex.dcloud.models.UserScoreParameter;
import com.draronex.diagnostic.download.DownloadTask;
import com.draronex.diagnostic.common.AppHelper;
import com.draronex.diagnostic.common.DeviceCompat;
import com.draronex.diagnostic.common.WorkerMachine;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadNotification;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadParameter;
import com.draronex.settings.LoginState;
import com.draronex.settings.ModelProfile;
import com.ralmezo.platform.MyExport;

import diagnosis.paths.UserDataPaths;

import download.DownloadCallback;
import download.DownloadEnqueuer;

import appcontext.AppContextHolder;

import java.io.File;
import java.io.Serializable;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * WorkerMachine supplies the handler and running state used here (getHandlerOrNull, isRunning,
 * startAndReport). DownloadCallback lets the enqueuer's start, progress and finish events reach
 * the listeners.
 */
public final class EcuDataWorker extends WorkerMachine implements DownloadCallback {


    /**
     * Captured once at construction. The message branches read appCore.clientConfig.settings again
     * each time, while downloadFile uses this field.
     */
    public LoginState settings;
    /**
     * Holds DiagnosticCallback objects; every access locks on the list itself.
     */
    public ArrayList listeners;
    public DiagnosticAppManager appCore;
    /**
     * Created on first use by enqueueDownload, with this worker as its callback.
     */
    public DownloadEnqueuer downloader;

    public EcuDataWorker(DiagnosticAppManager core) {
        super("ECU_DATA$1");

        this.appCore = core;
        this.settings = appCore.clientConfig.settings;
        this.listeners = new ArrayList();
    }

    /**
     * Dispatches on msg.what: 0 is the cloud file list, 4 the local files with review state, 3 an
     * authorised download, 1 a download-done report, 2 the user score, 5 an upload and 7 a log
     * line; other codes do nothing. Each listener call is wrapped in its own try, so one throwing
     * callback does not stop the rest.
     */
    @Override
    public final void processMessage(Message msg) {
        switch (msg.what) {
            case 0: {
                // 云端文件列表
                boolean isQC = TextUtils.equals(
                        AppHelper.getPackageName(AppContextHolder.getContext()),
                        "com.ralmezo.QC01");
                // The QC build is detected by package name. msg.obj must then be a
                // ListQCFileParameter, and otherwise a ListFileParameter, or the cast throws.
                if (isQC) {
                    ListQCFileParameter param = (ListQCFileParameter) msg.obj;
                    EcuDataQCService client = new EcuDataQCService(
                            settings.profile.getCloudConfig().getCloudPadServiceUri());

                    OperatingResult result = client.queryEcuDataList(param);
                    if (result != null && result.Result != null) {
                        List<ECUDataListResult.EcuFilesDTO> ecuFiles = ((ECUDataListResult) result.Result).getEcuFiles();

                        if (ecuFiles != null && ecuFiles.size() != 0) {
                            // Marks each cloud file as present locally by joining the user data
                            // path with the URI path of its name. The try wraps the whole loop, so
                            // a name that URI.create rejects leaves that file and every later one
                            // unmarked.
                            try {
                                for (int i = 0; i < ecuFiles.size(); i++) {
                                    URI uri = URI.create(ecuFiles.get(i).getFileName());
                                    String pathDir = uri.getPath();
                                    String strUserPath = UserDataPaths.getUserDataPath(AppContextHolder.getContext());
                                    String fileName = strUserPath + File.separator + pathDir;
                                    File checkFile = new File(fileName);
                                    boolean exists = checkFile.exists();
                                    if (exists) {
                                        ecuFiles.get(i).setLocalExists(true);
                                    } else {
                                        ecuFiles.get(i).setLocalExists(false);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // The QC reply is not passed through normalizeResult, so listeners can receive
                    // null here.
                    for (Object object : snapshotListeners()) {
                        DiagnosticCallback cb = (DiagnosticCallback) object;
                        try {
                            cb.onOperatingResult(result);
                        } catch (Exception ignored) {
                        }
                    }
                } else {
                    // get file list
                    ListFileParameter param = (ListFileParameter)
                            msg.obj;
                    EcuDataService client = new EcuDataService(
                            ModelProfile.getEcuDataUri());
                    client.config = appCore.clientConfig.settings.serviceConfig;

                    StateResult result = client.listFiles(param);
                    // normalizeResult never returns null, so result.data can be read without a
                    // check.
                    result = this.normalizeResult(result);
                    if (result.data != null) {

                        ListFileResult data = (ListFileResult) result.data;
                        ListFileResult.ObjectSummary[] objectSummaries = data.objectSummaries;
                        // parent_abs_path is copied from the request only when objectSummaries is
                        // non-null, even when it is empty.
                        if (objectSummaries != null) {
                            if (objectSummaries.length != 0) {
                                try {
                                    for (int i = 0; i < objectSummaries.length; i ++) {
                                        String strUserPath = UserDataPaths.getUserDataPath(AppContextHolder.getContext());
                                        String fileName;
                                        // Adds a separator only when the user data path lacks a
                                        // trailing one.
                                        if (strUserPath.endsWith("/")){
                                            fileName = strUserPath + objectSummaries[i].url;
                                        }else {
                                            fileName = strUserPath + File.separator  + objectSummaries[i].url;
                                        }
                                        File checkFile = new File(fileName);
                                        boolean exists = checkFile.exists();
                                        if (exists) {
                                            objectSummaries[i].localExists = true;
                                        } else {
                                            objectSummaries[i].localExists =false;
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            ((ListFileResult) result.data).parent_abs_path = param.parent_abs_path;
                        }
                    }

                    for (Object object : snapshotListeners()) {
                        DiagnosticCallback cb = (DiagnosticCallback) object;
                        try {
                            cb.onFileListResult(result);
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
            break;
            case 4: {
                // 本地用户文件

                String parentPath = null;
                String filterKey = null;
                // Reads the Bundle keys path, keyword and searchSubdir. An empty path falls back
                // to getUserDataDir, and a missing searchSubdir reads as false.
                Bundle bundle = msg.getData();
                parentPath = bundle.getString("path");
                filterKey = bundle.getString("keyword");
                boolean bSearchSubdir = bundle.getBoolean("searchSubdir");

                // code is set to 0 and never changed in this branch, so listeners get code 0 even
                // when the folder is missing and the lists stay empty.
                StateResult<EcuDataLocalModel> result = new StateResult();
                result.code = 0;
                EcuDataLocalModel data = new EcuDataLocalModel();
                if (TextUtils.isEmpty(parentPath)) {
                    parentPath = EcuDataPaths.getUserDataDir();
                }
                data.parentPath = parentPath;
                File file = new File(parentPath);
                if (file.exists()) {
                    File[] files = file.listFiles();

                    if (files != null) {
                        for (File subFile : files) {
                            // Top-level names match case-insensitively: the name is lowercased in
                            // the English locale and the key in the default locale. An unmatched
                            // directory is skipped before any recursion. Below the top level,
                            // collectFiles matches case-sensitively.
                            if (!TextUtils.isEmpty(filterKey)) {
                                if (subFile.getName().toLowerCase(Locale.ENGLISH).contains(filterKey.toLowerCase()) == false) {
                                    continue;
                                }
                            }
                            if (subFile.isDirectory()) {
                                EcuDataLocalModel.DirEntry dirSub = new EcuDataLocalModel.DirEntry();
                                dirSub.name = subFile.getName();
                                dirSub.path = subFile.getPath();
                                data.dirs.add(dirSub);
                                // Without searchSubdir only direct children are listed. With it,
                                // everything under each matched directory is added to the same two
                                // lists.
                                if (bSearchSubdir) {
                                    EcuDataPaths.collectFiles(data, subFile.getPath(), filterKey);
                                }
                            } else {
                                EcuDataLocalModel.FileEntry subFileItem = new EcuDataLocalModel.FileEntry();
                                subFileItem.name = subFile.getName();
                                subFileItem.path = subFile.getPath();
                                subFileItem.size = subFile.length();

                                data.files.add(subFileItem);
                            }
                        }
                    }

                }


                // 查询云端用户文件是否已经通过审核
                if (data.files != null && data.files.size() > 0) {
                    // Only files whose path contains the upload folder are checked. Each becomes a
                    // cloud object name by replacing that folder with ECUData/UserUpload/APP, so
                    // <upload folder>/a.bin becomes ECUData/UserUpload/APP/a.bin.
                    String fileBase = EcuDataPaths.getUserDataDir();
                    ArrayList<String> objNames = new ArrayList<String>();

                    for (EcuDataLocalModel.FileEntry file1 : data.files
                    ) {
                        if (!TextUtils.isEmpty(file1.path) && file1.path.indexOf(fileBase) != -1) {
                            objNames.add(file1.path.replace(fileBase, "ECUData/UserUpload/APP"));
                        }
                    }

                    if (objNames != null && objNames.size() > 0) {

                        EcuDataService resClient = null;
                        try {
                            resClient = new EcuDataService(ModelProfile.getEcuDataUri());
                            resClient.config = appCore.clientConfig.settings.serviceConfig;

                            CheckUploadParameter reqCheckUpload = new CheckUploadParameter();
                            reqCheckUpload.sno = DeviceCompat.getSerialNo(AppContextHolder.getContext());
                            reqCheckUpload.objectNames = objNames;
                            // A failure here is logged, and the local listing is still delivered.
                            StateResult resultRes = resClient.checkUpload(reqCheckUpload);
                            // The reply data is read as a Map from object name to review state. A
                            // non-zero code or null data leaves every reviewed flag as it was.
                            if (resultRes != null && resultRes.code == 0 && resultRes.data != null) {
                                Map dataState = (Map) resultRes.data;
                                for (EcuDataLocalModel.FileEntry ecuFile : data.files
                                ) {
                                    if (!TextUtils.isEmpty(ecuFile.path) && ecuFile.path.indexOf(fileBase) != -1) {
                                        // a file the reply leaves out counts as not reviewed
                                        ecuFile.reviewed = Boolean.TRUE.equals(dataState.get(ecuFile.path.replace(fileBase, "ECUData/UserUpload/APP")));
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                }


                result.data = data;

                for (Object object : snapshotListeners()) {
                    DiagnosticCallback cb = (DiagnosticCallback) object;
                    try {
                        cb.onEcuDataResult(result);
                    } catch (Exception ignored) {
                    }
                }

            }
            break;
            case 3:
                // 获取授权地址后下载文件
                FileEntry fileEntry = (FileEntry) msg.obj;
                LoginState clientSettings = appCore.clientConfig.settings;
                GetAuthFileParameter authParam = new GetAuthFileParameter();
                authParam.Bucket = fileEntry.version;
                authParam.CultureInfo = clientSettings.profile.getDeviceInfo().getCulture();
                authParam.Key = fileEntry.culture;
                authParam.Params = null;
                authParam.Region = fileEntry.path;
                // The session ID comes from the settings' login result, or else from the package
                // loader's. With neither, SessionID is left unset and the request is still sent.
                PadCloudWebServiceResult loginResult = clientSettings.loginResult;
                if (loginResult == null) {
                    OperatingResult session = appCore.packageLoader.loginResult;
                    if (session != null && session.Result != null) {
                        loginResult = (LoginServiceResult) session.Result;
                        authParam.SessionID = loginResult.SessionID;
                    }
                } else {
                    authParam.SessionID = loginResult.SessionID;
                }
                NetPadCloudAuthService authService = new NetPadCloudAuthService(
                        clientSettings.profile.getCloudConfig().getCloudPadServiceUri());
                authService.config = clientSettings.serviceConfig;
                OperatingResult authResult = authService.getAuthFile(authParam);
                // An ErrorCode of 0 or less, together with a non-empty URL, counts as success.
                if (authResult != null && authResult.ErrorCode <= 0) {
                    OSSBaseModel.OSSBaseModelData ossData = ((OSSBaseModel) authResult.Result).Data;
                    if (ossData != null && !TextUtils.isEmpty(ossData.url)) {
                        // QC builds enqueue the entry's culture value as the URL instead of the
                        // returned address. In both cases, culture is passed as the download's
                        // userState, and description is passed as its target folder.
                        if (TextUtils.equals(AppHelper.getPackageName(AppContextHolder.getContext()), "com.ralmezo.QC01")) {
                            enqueueDownload(fileEntry.culture, fileEntry.culture, fileEntry.description, fileEntry.enabled);
                        } else {
                            enqueueDownload(ossData.url, fileEntry.culture, fileEntry.description, fileEntry.enabled);
                        }
                        // This break leaves the whole switch, so the failure notification below is
                        // sent only when authorisation fails or returns no URL.
                        break;
                    }
                }

                // The failure is reported as a finished, errored download with code 20002 and a
                // null task, and its URL is set to the entry's culture value.
                DownloadNotification failNotification = DownloadNotification.newInstance();
                failNotification.setHasError(true);
                failNotification.setProgress(0);
                failNotification.setTargetPath("");
                failNotification.setCurrentSize(0);
                failNotification.setInstall(false);
                failNotification.setIsfinish(true);
                failNotification.setState("END");
                failNotification.setTotalSize(0);
                failNotification.setUrl(fileEntry.culture);
                failNotification.setCanceled(false);
                failNotification.setErrorCode(20002);

                notifyListeners(null, failNotification);

                // Recycled only after every listener has returned.
                failNotification.recycle();
                break;
            case 1:
                // 下载完成后通知云端
                String fileUrl = (String) msg.obj;

                // fileUrl is the notification user state posted by onFinish. The service reply
                // goes to onPathResult.
                EcuDataService client = new EcuDataService(
                        ModelProfile.getEcuDataUri());
                client.config = appCore.clientConfig.settings.serviceConfig;
                StateResult result = client.downloadFile(fileUrl);
                result = this.normalizeResult(result);

                for (Object object : snapshotListeners()) {
                    DiagnosticCallback cb = (DiagnosticCallback) object;
                    try {
                        cb.onPathResult(result);
                    } catch (Exception ignored) {
                    }
                }

                break;
            case 2:
                // get user score
                UserScoreParameter param = (UserScoreParameter) msg.obj;
                // Same pattern as message 1, taking a UserScoreParameter and reporting through
                // onUserScoreResult.
                EcuDataService client1 = new EcuDataService(ModelProfile.getEcuDataUri());
                client1.config = appCore.clientConfig.settings.serviceConfig;
                StateResult result1 = client1.getUserScore(param);
                result1 = this.normalizeResult(result1);

                for (Object object : snapshotListeners()) {
                    DiagnosticCallback cb = (DiagnosticCallback) object;
                    try {
                        cb.onUserScoreResult(result1);
                    } catch (Exception ignored) {
                    }
                }

                break;
            case 5:
                // 上传文件
                UploadFileParmeter.ReqUploadFileParmeter param1 = (UploadFileParmeter.ReqUploadFileParmeter) msg.obj;

                EcuDataService ecuService = new EcuDataService(ModelProfile.getEcuDataUri());
                ecuService.config = appCore.clientConfig.settings.serviceConfig;
                ReqUploadUrlParmeter urlParam = new ReqUploadUrlParmeter();
                urlParam.source = "APP";
                urlParam.url = param1.path;
                // The cloud URL is the local path with the user upload folder removed, so <upload
                // folder>/sub/a.bin becomes /sub/a.bin.
                urlParam.url = urlParam.url.replace(EcuDataPaths.getUserDataDir(), "");

                // result is the variable declared under case 1, whose scope covers the whole
                // switch. Putting case 1 in its own block would stop this from compiling.
                result = ecuService.getUploadUrl(urlParam);
                result = normalizeResult(result);

                // This local hides the settings field for the rest of the switch.
                LoginState settings = appCore.clientConfig.settings;
                StateResult finalResult = new StateResult();


                // A non-zero getUploadUrl code is passed through unchanged. Code 2 marks a failed
                // OSS upload or a submitUpload call that threw.
                if (result.code == 0) {
                    UploadFileParmeter.PostUploadFileParmeter reqUploadParam = new UploadFileParmeter.PostUploadFileParmeter();
                    String cloudOSSServiceUri = settings.profile.getCloudConfig().getCloudOSSServiceUri();
                    // A fixed OSS service address is used when the cloud config gives none.
                    if (TextUtils.isEmpty(cloudOSSServiceUri)) {
                        cloudOSSServiceUri = FixedHosts.at("http://203.0.113.10:9101/");
                    }
                    OssUploadService ossService = new OssUploadService(cloudOSSServiceUri);
                    ossService.config = appCore.clientConfig.settings.serviceConfig;
                    String endPoint = FixedHosts.at("http://" + ((GetUploadUrlResult) result.data).bucketName
                            + ".oss-cn-"
                            + ((GetUploadUrlResult) result.data).region
                            + ".aliyuncs.com");
                    // The file is registered with the ECU service only after the OSS upload
                    // succeeds. Registration uses the key from getUploadUrl as its url, together
                    // with the file's MD5 and name.
                    if (ossService.uploadToOss(((GetUploadUrlResult) result.data).key,
                            param1.path, endPoint)) {
                        File file = new File(param1.path);
                        reqUploadParam.md5 = FileUtils.getFileMd5(file, 4096);
                        reqUploadParam.openid = param1.openid;
                        reqUploadParam.sno = settings.profile.getDeviceInfo().getSerialNo();
                        reqUploadParam.url = ((GetUploadUrlResult) result.data).key;
                        reqUploadParam.src_file_name = file.getName();
                        reqUploadParam.source = "APP";
                        reqUploadParam.if_private = param1.if_private;

                        // submitUpload's reply goes to listeners without passing through
                        // normalizeResult.
                        try {
                            finalResult = ecuService.submitUpload(reqUploadParam);
                        } catch (Exception e) {
                            finalResult.code = 2;
                        }
                    } else {
                        finalResult.code = 2;
                    }
                } else {
                    finalResult.code = result.code;
                }

                for (Object object : snapshotListeners()) {
                    DiagnosticCallback cb = (DiagnosticCallback) object;
                    try {
                        cb.onStringResult(finalResult);
                    } catch (Exception ignored) {
                    }
                }
                break;
            case 7:
                // Only logs the string that MyExport.shareGetString returns; no listener is
                // called.
                Log.i(className, "handleMessage123: " + MyExport.shareGetString());
                break;
        }
    }

    /**
     * Gives a service reply app error codes. A null reply becomes a new result with code 20002, a
     * network message and null data. Code 101 becomes 20207, and code 401 becomes 20102. Any other
     * result, including code 0, is returned as is.
     */
    public final <T extends Serializable> StateResult<T> normalizeResult(StateResult<T> result) {
        if (result == null) {
            result = new StateResult<T>();
            result.data = null;
            result.code = 20002;
            result.msg = "call service failed,please check your network.";
        } else if (result.code == 101) {
            result.code = 20207;
        } else if (result.code == 401) {
            result.code = 20102;
        }

        return result;
    }

    /**
     * Starts the worker if needed. It then posts message 3 after 10 ms, but only when a handler
     * exists and the package loader holds a login result; otherwise it logs the reason and returns
     * false. It checks only the package loader's session, while message 3 first looks at the
     * settings' login result.
     */
    public final boolean startDownload(FileEntry entry) {
        StringBuilder sb = new StringBuilder();
        this.ensureSession();
        Handler cloudThreadHandler = this.getHandlerOrNull();
        if (cloudThreadHandler == null) {
            sb.append(">>>>>>>>>>>>>downloadFile handler==null");
            sb.append("\n");
        } else {
            OperatingResult session = appCore.packageLoader.loginResult;
            if (session == null || session.Result == null) {
                sb.append(">>>>>>>>>>>>>downloadFile session==null");
                sb.append("\n");
            } else {
                Message msg = cloudThreadHandler.obtainMessage(3);
                msg.obj = entry;
                cloudThreadHandler.sendMessageDelayed(msg, 10);
                return true;
            }
        }

        AppLogger.LoggerHolder.INSTANCE.enqueue(sb.toString());
        return false;
    }

    /**
     * Does nothing; completion work happens in onFinish.
     */
    @Override
    public final void onDownloadFinished(DownloadTask mTask) {

    }

    @Override
    public final void onStart(DownloadTask mTask, DownloadNotification notification) {
        this.notifyListeners(mTask, notification);
    }

    @Override
    public final void onProgress(DownloadTask mTask, DownloadNotification notification) {
        this.notifyListeners(mTask, notification);
    }

    /**
     * Listeners hear of the finish first. Then the notification's user state is posted as message
     * 1 after 10 ms so the cloud is told. If no handler exists after ensureSession, no report is
     * posted.
     */
    @Override
    public final void onFinish(DownloadTask mTask, DownloadNotification notification) {
        this.notifyListeners(mTask, notification);

        String filePath = notification.getUserState();

        this.ensureSession();
        Handler cloudThreadHandler = this.getHandlerOrNull();
        if (cloudThreadHandler != null) {
            Message msg = cloudThreadHandler.obtainMessage(1);
            msg.obj = filePath;
            cloudThreadHandler.sendMessageDelayed(msg, 10);
        }
    }

    /**
     * Copies the list under its lock, so callbacks run without the lock held and may add or remove
     * listeners without disturbing the loop.
     */
    private ArrayList snapshotListeners() {
        synchronized (this.listeners) {
            return new ArrayList(this.listeners);
        }
    }

    /**
     * Used for download events and for the failure notifications built in message 3 and in
     * enqueueDownload, where mTask is null.
     */
    public final void notifyListeners(DownloadTask mTask, DownloadNotification noti) {
        for (Object listener : snapshotListeners()) {
            DiagnosticCallback callback = (DiagnosticCallback) listener;
            try {
                callback.onDownloadNotification(mTask, noti);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Null and already registered callbacks are ignored, so each callback appears once in the
     * list.
     */
    public final void addListener(DiagnosticCallback callback) {
        synchronized (this.listeners) {
            if (callback != null && this.listeners.contains(callback) == false) {
                this.listeners.add(callback);
            }
        }

    }

    /**
     * Null or unregistered callbacks are ignored.
     */
    public final void removeListener(DiagnosticCallback callback) {
        synchronized (this.listeners) {
            if (callback != null && this.listeners.contains(callback)) {
                this.listeners.remove(callback);
            }
        }

    }

    /**
     * Does the same as ensureSession.
     */
    public final void startWorker() {
        ensureSession();
    }

    /**
     * Fetches the cloud file key into targetPath on the calling thread: the ECU data service
     * ("downfile") gives the key's address, and the file is fetched from there. Returns targetPath,
     * or "" when the service gives no address or the fetch fails. With overwrite false a file
     * already at targetPath is kept and returned without asking the cloud.
     */
    public final String downloadFile(String key, String targetPath, boolean overwrite) {
        if (!overwrite && new File(targetPath).exists()) {
            return targetPath;
        }
        EcuDataService client = new EcuDataService(ModelProfile.getEcuDataUri());
        client.config = settings.serviceConfig;
        // normalizeResult turns a null reply into code 20002, so a failed call returns "" instead
        // of reading data from null.
        StateResult<String> result = normalizeResult(client.downloadFile(key));
        // Only positive codes count as failure. Zero or a negative code with a non-empty address
        // goes on to the fetch.
        if (result.code > 0 || TextUtils.isEmpty(result.data)) {
            return "";
        }
        return app.network.ResumingDownloader.Holder.INSTANCE.fetchToFile(result.data, targetPath);
    }

    // 确保工作线程已启动
    public final void ensureSession() {
        // A worker that is already running is left as is, so callers may call this before every
        // post.
        if (isRunning()) {
            return;
        }
        startAndReport();
    }

    /**
     * Queues one URL for download and reports any failure to the listeners as a finished, errored
     * notification instead of throwing. Error 30102 means the enqueuer refused the task, and 30103
     * covers any other exception, such as a .. path rejected by ensureLocalDir. An empty targetDir
     * is replaced by the local mirror of the URL's folder.
     */
    public final void enqueueDownload(String serverFilePath, String userState, String targetDir, boolean showProgress) {
        int errorCode = 0;
        try {
            // Created lazily with this worker as the callback, so onStart, onProgress and onFinish
            // arrive here.
            if (this.downloader == null) {
                this.downloader = new DownloadEnqueuer(this);
            }

            String[] urls = new String[]{serverFilePath};
            if (TextUtils.isEmpty(targetDir)) {
                targetDir = EcuDataPaths.ensureLocalDir(serverFilePath);
            }

            DownloadParameter parameter = new DownloadParameter();
            parameter.setServiceName("ECUDataManager");
            parameter.setTargetDir(targetDir);
            parameter.setUrls(urls);
            parameter.setUserState(userState);
            parameter.setShowProgress(showProgress);

            boolean result = this.downloader.enqueue(parameter);
            if (!result) {
                // errorCode is set before throwing, so the catch keeps 30102 rather than replacing
                // it with 30103.
                errorCode = 30102;
                throw new Exception("add download task failed.");
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (errorCode == 0) {
                errorCode = 30103;
            }

            DownloadNotification notification = DownloadNotification.newInstance();
            notification.setHasError(true);
            notification.setProgress(0);
            notification.setTargetPath("");
            notification.setCurrentSize(0);
            notification.setInstall(false);
            notification.setIsfinish(true);
            notification.setState("END");
            notification.setTotalSize(0);
            notification.setUrl(serverFilePath);
            notification.setCanceled(false);
            notification.setErrorCode(errorCode);

            notifyListeners(null, notification);

            notification.recycle();
        }


    }

}
