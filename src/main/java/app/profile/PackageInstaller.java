/*
 * Runs package installs and uninstalls against the diagnostic package repository on a worker, and
 * reports each result to listeners. requestInstall turns an archive URI into a message.
 * processMessage turns install (0) and uninstall (1) messages into InstallRequest items in
 * requestQueue and calls startWorker, which submits one InstallTask while busy is false. The task
 * drains the queue, calls installPackageV1 or the uninstall logic, and sends message 2 when it
 * stops, so that processMessage restarts it if requests remain. installPackageV1 extracts the
 * archive, prepares the license, parses the package and registers it in packageRepository, whose
 * culture set is chosen by setPackageCode.
 */
package app.profile;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.draronex.diagnostic.dpack.InstallerUserState;
import com.draronex.diagnostic.dpack.v1.PackageTool;
import com.draronex.diagnostic.common.CommonUtils;
import com.draronex.diagnostic.common.DeviceUtils;
import com.draronex.diagnostic.common.ItemQueue;
import com.draronex.diagnostic.common.WorkerMachine;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageCultureInfo;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInstallerEventArguments;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageManager;
import com.draronex.settings.ProfileManager;
import app.archive.ArchiveUtils;
import app.archive.FileUtils;
import app.archive.ZipExtractor;
import appcontext.AppContextHolder;
import logging.FormatLogger;
import app.util.AppLogger;
import app.packageservice.PackageListener;
import app.packageservice.PackageVersionInfo;
import app.diagnostic.packages.DiagnosticPackageParser;
import diagnosis.paths.DiagnosisPaths;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

final public class PackageInstaller extends WorkerMachine {

    public static PackageInstaller instance;

    public Context context;
    /**
     * Created and refreshed by InstallTask on the first install, then reused. installPackageV1
     * reads its enabled flag and vehicles map to check versions and to find an internal package
     * copy.
     */
    public VehicleScanner assetRegistry;
    /**
     * Culture code for the repository view. packageRepository is loaded for it, updateDependents
     * lists its packages, and installPackageV1 uses it as the default culture and in the
     * repeat-install test.
     */
    public String packageCode;
    /**
     * Package cache for packageCode, replaced by setPackageCode; every lookup, add, update and
     * remove in this class goes through it.
     */
    public PackageRegistry packageRepository;
    /**
     * Called in order by notifyListeners from InstallTask after each processed request.
     */
    public ArrayList<PackageListener> listeners;

    /**
     * Text trail for the current install. InstallTask clears it, installation appends to it,
     * and it is written to AppLogger when an install fails or a license has to be regenerated.
     */
    public StringBuilder log = new StringBuilder();
    /**
     * Read once when the installer is built and handed to every DiagnosticPackageParser it
     * creates.
     */
    public Integer prodMacro = ProfileManager.getInstance(AppContextHolder.getContext()).getModelProfile().getProdMacro();
    /**
     * Pending requests; processMessage offers them and InstallTask polls them, both while holding
     * queueLock.
     */
    public ItemQueue<InstallRequest> requestQueue = new ItemQueue<>();
    public Object queueLock = new Object();
    /**
     * True from the moment startWorker submits a task until that task has drained the queue; while
     * it is set, startWorker submits nothing.
     */
    public AtomicBoolean busy = new AtomicBoolean(false);
    /**
     * Created on the first startWorker call and reused afterwards.
     */
    public ThreadPoolExecutor executor;

    /**
     * Field initializers, including prodMacro, run before this body. this.packageCode is still
     * null here, so setPackageCode always loads packageRepository before startAndReport is called.
     */
    public PackageInstaller(Context context, String packageCode) {
        super("PackIns$1");
        this.context = context;
        listeners = new ArrayList<>();
        setPackageCode(packageCode);
        startAndReport();
    }

    /**
     * One queued operation. isInstallOperation chooses between the install fields (archiveFile,
     * installRoot, schema, forced, isCopyInstall, category) and the uninstall field appId;
     * userData is carried by both and passed back in the event.
     */
    public static final class InstallRequest implements Serializable {
        public boolean isInstallOperation;
        public String userData;
        public String appId;

        public  String archiveFile;
        public String installRoot;
        public String schema;
        /**
         * Boxed values; InstallTask unboxes forced and isCopyInstall only for installs, and
         * processMessage always sets both for those.
         */
        public Boolean forced;
        public Boolean isCopyInstall;
        public String category;

    }

    /**
     * Drains requestQueue on an executor thread, or on the caller's thread under CallerRunsPolicy;
     * startWorker submits no second task while busy is set.
     */
    public static final class InstallTask implements Runnable {
        public PackageInstaller owner;

        public InstallTask(PackageInstaller installer) {
            this.owner = installer;
        }

        @Override
        public final void run() {
            int errorCode;

            try {
            // Stops when the queue is empty or the machine stops running. An exception escaping
            // one request ends the whole loop, and later requests then wait for the message-2
            // restart.
            while (owner.isRunning()) {
                InstallRequest request = null;
                synchronized (owner.queueLock) {
                    request = owner.requestQueue.poll();
                }

                if (request == null) {
                    break;
                }
                PackageInstaller owner = this.owner;
                Objects.requireNonNull(owner);
                if (request.isInstallOperation) {
                    String archiveFile = request.archiveFile;
                    String installRoot = request.installRoot;
                    String schema = request.schema;
                    String userData = request.userData;

                    boolean forced = request.forced;
                    boolean isCopyInstall = request.isCopyInstall;

                    DiagnosticPackageInfo packageInfo = null;
                    // errorCode: 0 success, 1 missing dependencies, 2 any other failure, 3 an
                    // IOException whose message mentions ENOSPC (no space left on device).
                    errorCode = 0;
                    String errorInfo = "";

                    // An empty install root falls back to the draronex root directory.
                    if (TextUtils.isEmpty(installRoot)) {
                        installRoot = DiagnosisPaths.getDraronexRootDir(owner.context);
                    }

                    // installPackageV1 dereferences userState, so an install with empty userData
                    // fails inside it and is reported with errorCode 2.
                    InstallerUserState userState = null;
                    if (!TextUtils.isEmpty(userData)) {
                        userState = InstallerUserState.fromString(userData);
                    }

                    // The registry is built once per installer and later installs reuse it.
                    if (owner.assetRegistry == null) {
                        owner.assetRegistry = new VehicleScanner();
                        owner.assetRegistry.refresh();
                    }

                    // The log is reset for each install, so each AppLogger entry holds only this
                    // archive's trail.
                    owner.log.setLength(0);
                    owner.log.append(">>>>>>>>>>>>>>install zip=").append(archiveFile).append("\n");
                    Log.d("PackageInstaller", "doPackageInstall:" + archiveFile);
                    try {
                        // Only SchemaV1 is handled. A SchemaV2 request from requestInstall ends in
                        // the generic catch with errorCode 2.
                        if (schema.equals("SchemaV1")) {
                            packageInfo = owner.installPackageV1(archiveFile, installRoot, forced, userState);
                        } else {
                            throw new Exception("Unsupported schema: " + schema);
                        }
                    } catch (DependenciesNotReadyException e) {
                        owner.log.append(">>>>>>>>>>>>>>install error=").append(e.getMessage()).append("\n");
                        errorCode = 1;
                        packageInfo = e.getPackageInfo();
                        errorInfo = JSON.toJSONString(e.getNotReadyDependencies());
                    } catch (IOException e2) {
                        errorCode = 2;
                        if (!TextUtils.isEmpty(e2.getMessage()) && e2.getMessage().indexOf("ENOSPC") > -1) {
                            errorCode = 3;
                        }
                        errorInfo = e2.getMessage();
                        StringBuilder sb4 = owner.log;
                        sb4.append(">>>>>>>>>>>>>>install,errorCode = 3, error info=").append(errorInfo).append("\n");
                    } catch (Exception e3) {
                        errorCode = 2;
                        errorInfo = e3.getMessage();
                        StringBuilder sb5 = owner.log;
                        sb5.append(">>>>>>>>>>>>>>install,errorCode = 2, error info=").append(errorInfo).append("\n");
                    }

                    // Only failed installs are sent to AppLogger from here; installPackageV1 also
                    // sends the log when it has to regenerate a license.
                    if (errorCode != 0) {
                        StringBuilder sb6 = owner.log;
                        sb6.append(">>>>>>>>>>>>>>install,errorCode!=0").append(errorInfo).append("\n");

                        // The whole trail, with the earlier steps of this install, goes to
                        // AppLogger as one entry.
                        AppLogger.LoggerHolder.INSTANCE.enqueue(owner.log.toString());
                    }

                    // An archive lying directly in the draronex root, minus its "/Vehicles" part, is
                    // reported as INSTALL_LOCAL. For example, with root "<dir>/Vehicles",
                    // "<dir>/a.zip" is local and "<dir>/Vehicles/a.zip" is not.
                    String draronexRootDir = DiagnosisPaths.getDraronexRootDir(owner.context).replace("/Vehicles", "");
                    File zipPath = new File(archiveFile);
                    boolean installLocal = false;
                    // getParent returns null for a bare file name. The exception this causes is
                    // printed, and the install is reported as INSTALL_NORMAL.
                    try {
                        if (zipPath.getParent().equals(draronexRootDir)) {
                            installLocal = true;
                        }
                    } catch (Exception e4) {
                        e4.printStackTrace();
                    }
                    // A COMPLETED event is sent whatever the outcome; errorCode and errorInfo
                    // carry the result. A non-null packageInfo sets the last two counts to 1 and
                    // 0, and a null one sets them to 0 and 1.
                    DiagnosticPackageInstallerEventArguments eventArguments = new DiagnosticPackageInstallerEventArguments(
                            "Install",
                            installLocal ? "INSTALL_LOCAL" : "INSTALL_NORMAL",
                            archiveFile,
                            packageInfo == null ? null : packageInfo.getApplicationId(),
                            packageInfo,
                            errorCode,
                            errorInfo,
                            userData,
                            1,
                            packageInfo == null ? null : packageInfo.getText(),
                            "COMPLETED",
                            packageInfo == null ? 0 : 1,
                            packageInfo == null ? 1 : 0);
                    // The event is flagged as a partial update only when the remote info says so;
                    // a null userState or null remote info gives false.
                    eventArguments.setPartialUpdate(userState != null &&
                            userState.getRemotePackageInfo() != null &&
                            userState.getRemotePackageInfo().partialUpdate);
                    owner.notifyListeners(eventArguments);
                } else {
                    String appId = request.appId;
                    String userData = request.userData;
                    DiagnosticPackageInfo packageInfo = null;
                    errorCode = 0;

                    // A comma (char 44) after the first character marks a batch of ids. An id with
                    // no comma, or one that starts with a comma, takes the single path.
                    if (appId.indexOf(44) > 0) {
                        if (TextUtils.isEmpty(appId)) {
                            continue;
                        }

                        String[] apps = appId.split(",");

                        String removedAppId = "";
                        String removedInstallPath = "";
                        String removedPackageName = "";

                        // Each id is removed from the repository before its files are touched. Ids
                        // that are not found are skipped and leave no trace in the event.
                        for (String id : apps) {
                            packageInfo = owner.packageRepository.removePackage(id);

                            if (packageInfo != null) {
                                // Paths, ids and texts are collected with a trailing comma each,
                                // and the last comma is cut when the event is built; for example
                                // "a,b," becomes "a,b".
                                removedInstallPath = (new StringBuilder(removedInstallPath)).append(packageInfo.getInstallPath()).append(",").toString();
                                removedPackageName = (new StringBuilder(removedPackageName)).append(id).append(",").toString();
                                removedAppId = (new StringBuilder(removedAppId)).append(packageInfo.getText()).append(",").toString();

                                // Here errorCode counts removed packages; the batch event receives
                                // it in two count arguments.
                                errorCode++;

                                // A package with several cultures loses only its selected culture
                                // through removeCulture. One with a single culture, or with no
                                // culture list, has its whole install folder deleted.
                                if (packageInfo.getCultures() != null && packageInfo.getCultures().length != 1) {
                                    owner.removeCulture(packageInfo);

                                } else {
                                    FileUtils.deleteDirectory(packageInfo.getInstallPath());
                                }
                            }
                        }

                        // The joined paths, ids and texts are null when nothing was removed.
                        DiagnosticPackageInstallerEventArguments eventArguments = new DiagnosticPackageInstallerEventArguments(
                                "UninstallBatch", "uninstall", TextUtils.isEmpty(removedInstallPath) ? null : removedInstallPath.substring(0, removedInstallPath.length() - 1),
                                TextUtils.isEmpty(removedPackageName) ? null : removedPackageName.substring(0, removedPackageName.length() - 1),
                                null, 0, null, userData, errorCode, TextUtils.isEmpty(removedAppId)
                                ? null : removedAppId.substring(0, removedAppId.length() - 1), "COMPLETED", errorCode, 0);
                        owner.notifyListeners(eventArguments);


                    } else {
                        // The id is looked up in the current culture. Unlike the batch path, a
                        // multi-culture package stays registered and is only rewritten by
                        // removeCulture.
                        packageInfo = owner.packageRepository.findPackageForCulture(appId);

                        if (packageInfo != null) {
                            if (packageInfo.getCultures() != null && packageInfo.getCultures().length != 1) {
                                owner.removeCulture(packageInfo);
                            } else {
                                FileUtils.deleteDirectory(packageInfo.getInstallPath());
                                owner.packageRepository.removePackage(appId);
                            }
                        }
                        // The event is sent even when nothing was found, with the appId used as
                        // the text.
                        DiagnosticPackageInstallerEventArguments eventArguments = new DiagnosticPackageInstallerEventArguments(
                                "Uninstall", "uninstall", packageInfo == null ? null : packageInfo.getInstallPath(),
                                appId,
                                packageInfo,
                                0,
                                null,
                                userData,
                                1,
                                packageInfo == null ? appId : packageInfo.getText(),
                                "COMPLETED",
                                1,
                                0);
                        owner.notifyListeners(eventArguments);
                    }
                }
            }
            } catch (Exception e6) {
                e6.printStackTrace();
            }

            // busy is cleared before message 2 is sent. A request that arrived after the last
            // poll, whose startWorker returned early because busy was still set, is picked up when
            // processMessage sees a non-empty queue.
            owner.busy.set(false);
            if (owner.isRunning()) {
                Message msg = Message.obtain();
                msg.what = 2;

                try {
                    // A failed send is ignored; queued requests then wait until the next install
                    // or uninstall message calls startWorker.
                    owner.getHandler().sendMessage(msg);
                    return;
                } catch (Exception e5) {
                    return;
                }
            }

        }
    }

    /**
     * Removes the selected culture from a multi-culture package, on disk and in its metadata, and
     * saves the result with updatePackage. The selected culture must appear exactly once in
     * getCultures and in getCultureInformationList, because both new arrays are one shorter. At
     * least one culture must remain, because the first survivor becomes the selected one.
     */
    public final void removeCulture(DiagnosticPackageInfo packageInfo) {
        String culture = packageInfo.getSelectedCulture();

        // pdir is the version folder; for example install path "/p" and version "V1.0" give
        // "/p/V1.0".
        String pdir = packageInfo.getInstallPath() + File.separator +
                packageInfo.getVersionName();

        ArrayList<File> filelist = new ArrayList<File>();
        FileUtils.listAllFiles(pdir, filelist);
        // Two prefixes are built from the culture's localeCountry form, one ending in "_" and one
        // ending in ".".
        String cultureFilePrefix = CommonUtils.localeCountry(culture) + "_";
        String cultureFilePrefix2 = CommonUtils.localeCountry(culture) + ".";
        // The culture's cfg file lies in the install path, beside the version folder rather than
        // inside it, so it is added to the list by hand under its lower-cased name.
        String cultureFilePrefixCfg = packageInfo.getInstallPath() + File.separator + cultureFilePrefix2.toLowerCase(Locale.ENGLISH) + "cfg";
        filelist.add(new File(cultureFilePrefixCfg));
        int mdbCount = 0;
        // hasOther turns false once a link.json or link.txt file is seen; a folder holding such a
        // file is never deleted here.
        boolean hasOther = true;

        for (int i = 0; i < filelist.size(); i++) {
            // Names are compared in upper case, so the _DATA.MDB test and the link tests ignore
            // letter case.
            String tmpfullname = filelist.get(i).getName().toUpperCase(Locale.ENGLISH);
            if (tmpfullname.endsWith("_DATA.MDB")) {
                mdbCount++;
            }
            if (tmpfullname.equalsIgnoreCase("link.json") || tmpfullname.equalsIgnoreCase("link.txt")) {
                hasOther = false;
            }
            // Files matching either prefix are deleted in the same pass that counts them; a thrown
            // exception is printed and the loop goes on.
            if (tmpfullname.startsWith(cultureFilePrefix) || tmpfullname.startsWith(cultureFilePrefix2)) {
                try {
                    filelist.get(i).delete();
                } catch (Exception e5) {
                    e5.printStackTrace();
                }
            }
        }

        // The whole version folder is deleted only when it held at most one *_DATA.MDB file and no
        // link file; with two such files it stays.
        if (mdbCount <= 1 && hasOther) {
            FileUtils.deleteDirectory(pdir);
        }

        // The culture list is rebuilt without the removed culture; for example cultures {en, fr}
        // with en removed give {fr}.
        String[] oldCultures = packageInfo.getCultures();
        String[] newCultures = new String[oldCultures.length - 1];
        int k = 0;
        for (String str : oldCultures) {
            if (!str.equals(culture)) {
                newCultures[k] = str;
                k++;
            }
        }
        packageInfo.setCultures(newCultures);

        DiagnosticPackageCultureInfo[] oldCultureInformations = packageInfo.getCultureInformationList();
        DiagnosticPackageCultureInfo[] newCultureInformations = new DiagnosticPackageCultureInfo[oldCultureInformations.length - 1];
        int k2 = 0;
        for (DiagnosticPackageCultureInfo cultureInformation : oldCultureInformations) {
            if (!cultureInformation.getCulture().equals(culture)) {
                newCultureInformations[k2] = cultureInformation;
                k2++;
            }
        }
        packageInfo.setCultureInformationList(newCultureInformations);

        // The first remaining culture becomes the selected one, and the text, icon, menu,
        // keywords, description and PDF path come from its culture info.
        packageInfo.setSelectedCulture(newCultures[0]);
        packageInfo.setText(newCultureInformations[0].getText());
        packageInfo.setIconPath(newCultureInformations[0].getIconPath());
        packageInfo.setTopMenuPath(newCultureInformations[0].getTopMenuPath());
        packageInfo.setKeywords(newCultureInformations[0].getKeywords());
        packageInfo.setDescription(newCultureInformations[0].getDescription());
        packageInfo.setFuncPdfPath(newCultureInformations[0].getFuncPdfPath());

        this.packageRepository.updatePackage(packageInfo, true);
    }


    /**
     * Handles three message codes: 0 queues an install built from requestInstall's bundle, 1
     * queues an uninstall by appId, and 2, sent by InstallTask when it stops, restarts the worker
     * if requests remain. Any exception, such as one from a missing bundle key, is printed and the
     * message is dropped.
     */
    @Override
    public final void processMessage(Message msg) {
        try {
            Bundle msgData = msg.getData();
            switch (msg.what) {
                case 0:
                    InstallRequest request = new InstallRequest();
                    request.isInstallOperation = true;
                    request.archiveFile = msgData.getString("archiveFile");
                    request.installRoot = msgData.getString("installRoot");
                    request.schema = msgData.getString("schema");
                    request.userData = msgData.getString("userData");
                    request.forced = msgData.getBoolean("forced");
                    // requestInstall always sets category; a message without it throws here, and
                    // the catch drops it.
                    request.isCopyInstall = msgData.getString("category").equals("copyInstall");
                    request.category = msgData.getString("category");
                    synchronized (queueLock) {
                        requestQueue.offer(request);
                    }

                    startWorker();
                    break;
                case 1:
                    // Uninstall requests carry only userData and appId; the install fields stay
                    // null.
                    InstallRequest uninstallRequest = new InstallRequest();
                    uninstallRequest.isInstallOperation = false;
                    uninstallRequest.userData = msgData.getString("userData");
                    uninstallRequest.appId = msgData.getString(APPID);
                    synchronized (queueLock) {
                        requestQueue.offer(uninstallRequest);
                    }
                    startWorker();
                    break;
                case 2:
                    if (requestQueue.queue.size() > 0) {
                        startWorker();
                        break;
                    }
                    break;
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Bundle keys shared by requestInstall and processMessage.
     */
    public final static String SCHEMA = "schema";
    public final static String ARCHIVE_FILE = "archiveFile";
    public final static String APPID = "appId";

    /**
     * The dpack service's install: packageId is the archive URI and packageCode the install root
     * (see requestInstall).
     */
    public final boolean installPackage(String packageId, String packageCode, String userState, boolean forced) {
        return requestInstall(packageId, packageCode, userState, forced);
    }

    public final boolean requestInstall(String zipUri, String installRoot, String userData, boolean forced) {
        if (TextUtils.isEmpty(zipUri)) {
            return false;
        }

        String schema = "SchemaV1";
        Log.d("PackageInstaller", "install request for " + zipUri);
        String category = "copyInstall";

        if (zipUri.startsWith("SchemaV1")) {
            zipUri = zipUri.replace("SchemaV1://", "");
        } else if (zipUri.startsWith("SchemaV2")) {
            zipUri = zipUri.replace("SchemaV2://", "");
            schema = "SchemaV2";
        } else if (zipUri.toLowerCase(Locale.ENGLISH).endsWith(".zip") || zipUri.endsWith(".ZIP")) {
            category = "install";
        } else if (zipUri.toLowerCase(Locale.ENGLISH).endsWith(".dpp") || zipUri.toUpperCase(Locale.ENGLISH).endsWith(".DPP")) {
            schema = "SchemaV2";
            category = "install";
        } else {
            Log.d("PackageInstaller", "install request :return false-> " + zipUri);
            return false;
        }

        Log.d("PackageInstaller", "install request :result -> " + zipUri + ",schema=" + schema);
        Message msg = Message.obtain();
        msg.what = CREATE;
        Bundle data = new Bundle();
        data.putString(ARCHIVE_FILE, zipUri);
        data.putString(SCHEMA, schema);
        data.putString("userData", userData);
        data.putBoolean("forced", forced);
        data.putString("installRoot", installRoot);
        data.putString("category", category);
        msg.setData(data);
        // Any exception from getHandler or sendMessage makes the request return false.
        try {
            getHandler().sendMessage(msg);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * The message code for installs, handled by case 0 in processMessage.
     */
    public final static int CREATE = 0;

    /**
     * The cache is reloaded only when the code changes; a repeat call with the current non-empty
     * code keeps the loaded cache.
     */
    public final void setPackageCode(String packageCode) {
        if (!TextUtils.isEmpty(this.packageCode) && packageCode.equals(this.packageCode))
            return;
        this.packageCode = packageCode;
        this.packageRepository = ProfileFactory.getPackageCache(packageCode, context);
    }

    /**
     * Submits a new InstallTask unless one is active. Requests queued in the meantime are taken by
     * the running task's loop or by the message-2 restart.
     */
    public final void startWorker() {
        if (busy.get()) {
            Log.d("PackageInstaller", "busy,current operations has enqueued.");
            return;
        }
        busy.set(true);

        InstallTask task = new InstallTask(this);

        if (executor == null) {
            // Five fixed threads, a 100-slot queue, and CallerRunsPolicy, which runs a task on the
            // calling thread when the queue is full.
            executor = new ThreadPoolExecutor(5, 5, 5000L, TimeUnit.MICROSECONDS, new LinkedBlockingDeque(100), new ThreadPoolExecutor.CallerRunsPolicy());
        }

        executor.submit(task);
    }

    /**
     * Installs a SchemaV1 archive for the remote package in userState; userState must be non-null.
     * The steps are: return the installed entry if the same version is present in the current
     * culture; check the archive against the asset registry; extract fully or apply a partial
     * update; find the version folder; copy any internal package; generate the license; parse and
     * register the package; delete the previous version's files. Without remote package info (a
     * local archive, or a USB copy's folder) the steps that compare or copy the remote package are
     * skipped.
     * Throws DependenciesNotReadyException when dependencies are missing and forced is false.
     */
    public final DiagnosticPackageInfo installPackageV1(final String zipUri, String installRoot, boolean forced, InstallerUserState userState) throws Exception {
        Log.i("PackageInstaller", "doPackageInstallV1 " + zipUri);
        String installPath;
        String manifestPath;
        String serial;
        // Matches a plain decimal such as "1.20" or "-3". The installed version must pass it, once
        // its "v" is dropped, before a repeat install can be detected.
        String packageregex = "^-?\\d+(\\.\\d+)?$";

        //判断资料包是否已安装
        DiagnosticPackageInfo sameCultureInfo = null;

        PackageVersionInfo packageVersionInfo = userState.getRemotePackageInfo();

        DiagnosticPackageInfo localDiagnosticPackageInfo = null;

        // The installed package with the same CodeNo is deep-copied. The final cleanup reads this
        // copy, not the repository entry.
        if (null != userState.getRemotePackageInfo()) {
            localDiagnosticPackageInfo = this.packageRepository.findPackageForCulture(packageVersionInfo.CodeNo);
            if (localDiagnosticPackageInfo != null) {
                localDiagnosticPackageInfo = localDiagnosticPackageInfo.deepCopy();
            }
            PackageVersionInfo packageVersionInfo1 = userState.getRemotePackageInfo();
            if (null != localDiagnosticPackageInfo && localDiagnosticPackageInfo.isValid()) {
                // For now installPath and manifestPath hold version strings; installPath is
                // reassigned below. Both versions are lower-cased and lose one leading "v", so
                // installed "V1.20" and remote "1.20" both compare as "1.20".
                String lowerCase = localDiagnosticPackageInfo.getVersionName().toLowerCase(Locale.ENGLISH);
                if (lowerCase.startsWith("v")) {
                    installPath = lowerCase.substring(1);
                } else {
                    installPath = lowerCase;
                }
                String lowerCase2 = packageVersionInfo1.Version.toLowerCase(Locale.ENGLISH);
                if (lowerCase2.startsWith("v")) {
                    manifestPath = lowerCase2.substring(1);
                } else {
                    manifestPath = lowerCase2;
                }
                String manifestPath2 = localDiagnosticPackageInfo.getInstallPath();
                // The installed folder must still exist. If compareVersions returns 0 and the
                // selected culture equals packageCode, the installed info is returned and no file
                // is touched.
                if (FileUtils.isPathExists(manifestPath2) && Pattern.compile(packageregex).matcher(installPath).matches()) {
                    serial = installPath;
                    if (CommonUtils.compareVersions(serial, manifestPath) == 0 && localDiagnosticPackageInfo.getSelectedCulture().equals(this.packageCode)) {
                        FormatLogger.info("%s.doPackageInstallV1 ignore repeat install package |%s|%s|", "PackageInstaller", localDiagnosticPackageInfo.getApplicationId(), localDiagnosticPackageInfo.getVersionName());
                        sameCultureInfo = localDiagnosticPackageInfo;
                    }
                }
            }
        }
        if (sameCultureInfo != null) {
            return sameCultureInfo;
        }

        // Runs only when the registry is enabled and remote info exists. The CodeNo must be in
        // vehicles, and its version must equal the remote one once each has a "V" prefix, so
        // "1.20" and "V1.20" match but "V1.2" and "V1.20" do not. A mismatch stops the install
        // before any extraction.
        VehicleScanner vehicleScanner = this.assetRegistry;
        if (vehicleScanner.enabled && null != packageVersionInfo) {
            boolean z;
            String packageName2 = packageVersionInfo.CodeNo;
            String packageText2 = packageVersionInfo.Version;
            if (!vehicleScanner.vehicles.containsKey(packageName2)) {
                z = false;
            } else {
                String manifestText = vehicleScanner.vehicles.get(packageName2).version;
                String lowerCase3 = manifestText;
                String lowerCase4 = packageText2;
                if (!lowerCase3.startsWith("V")) {
                    lowerCase3 = "V" + lowerCase3;
                }
                if (!lowerCase4.startsWith("V")) {
                    lowerCase4 = "V" + lowerCase4;
                }
                if (lowerCase3.equals(lowerCase4)) {
                    z = true;
                } else {
                    z = false;
                }
            }
            if (!z) {
                Log.e("PackageInstaller", "error->asset verify Pack is not valid.");
                throw new Exception("Package is not valid.");
            }
        }

        // The extraction root is installRoot with every "/Vehicles" removed; for example
        // "<dir>/Vehicles" gives "<dir>".
        installPath = installRoot.replace("/Vehicles", "");
        FormatLogger.debug("%s.doPackageInstallV1, prepared install path: %s", "PackageInstaller", installPath);
        InstallTarget installTarget = null;

        String unzipPath = zipUri;
        // Only an exact ".ZIP" ending is renamed to ".zip" on disk; the archive is then opened at
        // the renamed path.
        if (unzipPath.endsWith(".ZIP")) {
            File zipfile = new File(unzipPath);
            unzipPath = unzipPath.replaceAll("\\.ZIP$", ".zip");
            boolean isrenamed = zipfile.renameTo(new File(unzipPath));
            FormatLogger.info("%s.doPackageInstallV1 rename file from %s to %s: %s", "PackageInstaller", zipUri, unzipPath, String.valueOf(isrenamed));
        }
        File archive = new File(unzipPath);
        File unzipfolder = new File(installPath);

        FormatLogger.debug("%s.doPackageInstallV1 unzip start...", "PackageInstaller");
        List<File> unzippedFiles = null;
        // A partial update requires the package to be installed for the current culture, because
        // installedPackage is used at once. The old version lives at <install>/<old version name>
        // and the new one at <install>/V<DestVersion>.
        if (userState.getRemotePackageInfo() != null && userState.getRemotePackageInfo().partialUpdate) {
            // Partial update: extract the delta, then carry unchanged files of the current version over to the new version folder
            DiagnosticPackageInfo installedPackage = this.packageRepository.findPackageForCulture(userState.getRemotePackageInfo().CodeNo);
            String oldVersionName = installedPackage.getVersionName();
            String str = "V" + userState.getRemotePackageInfo().DestVersion;
            String installPath2 = installedPackage.getInstallPath();
            String unzipPath2 = installPath2 + File.separator + oldVersionName;
            String installPath3 = installedPackage.getInstallPath();
            String newVersionPath = installPath3 + File.separator + str;
            // The Draronex.partial flag holds the new version path while the delta is applied. It
            // is deleted only after a license is generated, so it remains if GenerateLicense
            // returns false or an exception stops the update.
            String unzipFlag = installedPackage.getInstallPath() + File.separator + "Draronex.partial";
            FileUtils.writeString(unzipFlag, newVersionPath, false, "");
            ArrayList arrayList = new ArrayList();
            ZipFile zipFile = new ZipFile(archive);
            Enumeration<? extends ZipEntry> enumerations = zipFile.entries();
            try {
                // Backslashes in entry names become slashes. Names containing "../" are logged and
                // skipped, .mdb names go through resolveMdbPath, and a false from extractEntry
                // stops extraction of the remaining entries. Extracted paths are collected as
                // strings in arrayList.
                if (ArchiveUtils.isBlank(null)) {
                    while (true) {
                        if (!enumerations.hasMoreElements()) {
                            break;
                        }
                        ZipEntry zipEntry = enumerations.nextElement();
                        String unzipFile = zipEntry.getName().replace("\\", "/");
                        if (unzipFile.contains("../")) {
                            Log.e("ZipUtils", "entryName: " + unzipFile + " is dangerous!");
                        } else {
                            if (unzipFile.toLowerCase(Locale.ENGLISH).endsWith(".mdb")) {
                                unzipFile = ArchiveUtils.resolveMdbPath(unzipFile);
                            }
                            if (!ArchiveUtils.extractEntry(unzipfolder, arrayList, zipFile, zipEntry, unzipFile)) {
                                break;
                            }
                        }
                    }
                } else {
                    while (true) {
                        if (!enumerations.hasMoreElements()) {
                            break;
                        }
                        ZipEntry zipEntry2 = enumerations.nextElement();
                        String unzipFile2 = zipEntry2.getName().replace("\\", "/");
                        if (unzipFile2.contains("../")) {
                            Log.e("ZipUtils", "entryName: " + unzipFile2 + " is dangerous!");
                        } else if (unzipFile2.contains(null)) {
                            if (unzipFile2.toLowerCase(Locale.ENGLISH).endsWith(".mdb")) {
                                unzipFile2 = ArchiveUtils.resolveMdbPath(unzipFile2);
                            }
                            if (!ArchiveUtils.extractEntry(unzipfolder, arrayList, zipFile, zipEntry2, unzipFile2)) {
                                break;
                            }
                        }
                    }
                }
            } finally {
                // The zip is closed even when extraction throws.
                zipFile.close();
            }
            List<File> extractedFiles = (List<File>) arrayList.stream().map(path -> new File((String) path)).collect(Collectors.toList());
            List<File> fileList = FileUtils.listAllFiles(unzipPath2, new ArrayList<>());

            // Lower-cased codes of the cultures other than the selected one; files whose names
            // start with them are not carried over.
            List<String> cultures = Arrays.stream(installedPackage.getCultures()).filter(c -> !installedPackage.getSelectedCulture().equals(c)).map(c -> c.toLowerCase(Locale.ENGLISH)).collect(Collectors.toList());

            List<File> unmatchedFiles = new ArrayList<>();
            // A regular file other than license.dat is copied into the new version when its
            // lower-cased name starts with no other culture's code and the delta did not supply
            // it. For example, with old V1.0 and new V1.1, "<install>/V1.0/x.db" is copied to
            // "<install>/V1.1/x.db". replace changes every occurrence of the old version name in
            // the path.
            for (File file : fileList) {
                boolean cultureMismatch = true;
                if (file.isFile() && !file.getName().equals("license.dat")) {
                    for (String culture : cultures) {
                        if (file.getName().toLowerCase(Locale.ENGLISH).startsWith(culture)) {
                            cultureMismatch = false;
                        }
                    }
                    if (cultureMismatch && !arrayList.contains(file.getPath().replace(oldVersionName, str))) {
                        unmatchedFiles.add(file);
                    }
                }
            }
            for (File file : unmatchedFiles) {
                FileUtils.copyFileStream(file.getPath(), file.getPath().replace(oldVersionName, str));
            }
            CommonUtils.localeCountry(userState.getRemotePackageInfo().LanguageCode);
            // Only after a license is generated in the new folder is the metadata moved there.
            // Entry assembly and PDF paths get the old version name replaced, the package is
            // re-parsed from the new folder and saved, and updateDependents receives the rewritten
            // installedPackage.
            if (PackageTool.GenerateLicense(newVersionPath, DeviceUtils.getSerialNo(this.context))) {
                installedPackage.setEntryAssembly(installedPackage.getEntryAssembly().replace(installedPackage.getVersionName(), str));
                String funcName = installedPackage.getFuncPdfPath();
                if (!TextUtils.isEmpty(funcName)) {
                    installedPackage.setFuncPdfPath(funcName.replace(installedPackage.getVersionName(), str));
                }
                for (DiagnosticPackageCultureInfo cultureInfo : installedPackage.getCultureInformationList()) {
                    String funcName2 = cultureInfo.getFuncPdfPath();
                    if (!TextUtils.isEmpty(funcName2)) {
                        cultureInfo.setFuncPdfPath(funcName2.replace(installedPackage.getVersionName(), str));
                    }
                }
                DiagnosticPackageParser diagnosticPackageParser = new DiagnosticPackageParser(installedPackage.getInstallPath(), DeviceUtils.getDeviceType(this.context), installedPackage.getSelectedCulture(), str, this.prodMacro);
                DiagnosticPackageInfo packageInfo = diagnosticPackageParser.getPackageInfo();
                this.packageRepository.updatePackage(packageInfo, true);
                updateDependents(installedPackage);
                // The selected culture's files left in the old version folder are then deleted.
                // The prefix passed to PrefixFileFilter is the lower-cased localeCountry code
                // followed by "_".
                String packageText3 = CommonUtils.localeCountry(installedPackage.getSelectedCulture()).toLowerCase(Locale.ENGLISH) + "_";
                File versionRoot = new File(installedPackage.getInstallPath() + File.separator + installedPackage.getVersionName());
                File[] files = versionRoot.listFiles(new PrefixFileFilter(packageText3));
                if (files != null) {
                    for (File file : files) {
                        FileUtils.deleteFile(file.getPath());
                    }
                }
                FileUtils.deleteFile(unzipFlag);
            }
            // The delta's files serve as the unzipped list for the version-folder search below.
            unzippedFiles = extractedFiles;
        } else if (null == userState.getRemotePackageInfo()) {
            // A local archive or folder, with no remote package to mark
            unzippedFiles = ZipExtractor.unzipFile(archive, unzipfolder);
        } else {
            // A "<CodeNo>_UNZIP.temp" marker in the extraction root records
            // "<LanguageCode>=V<version>" during extraction and is deleted afterwards, so it
            // remains only if extraction throws. The version gets a "V" unless it already starts
            // with v or V; for example "1.20" becomes "V1.20".
            String unzipMarker = installPath + File.separator + userState.getRemotePackageInfo().CodeNo + "_UNZIP.temp";
            String remoteVersion = userState.getRemotePackageInfo().Version;
            if (remoteVersion == null || !remoteVersion.toLowerCase(Locale.ENGLISH).startsWith("V".toLowerCase(Locale.ENGLISH))) {
                remoteVersion = "V" + remoteVersion;
            }
            FileUtils.writeString(unzipMarker, userState.getRemotePackageInfo().LanguageCode + "=" + remoteVersion, false, "UTF-8");
            unzippedFiles = ZipExtractor.unzipFile(archive, unzipfolder);
            FileUtils.deleteFile(unzipMarker);
            FormatLogger.info("%s.doPackageInstallV1 unzip finished...%d files", "PackageInstaller", unzippedFiles.size());
        }
        // Version folders are the unzipped entries that VersionDirectoryPredicate accepts. When
        // there are none, the first directory directly under the extraction root is recorded with
        // valid false, which stops the install just below with a NullPointerException (errorCode
        // 2).
        List<File> versionFiles = unzippedFiles.stream().filter(VersionDirectoryPredicate.instance).collect(Collectors.toList());
        if (versionFiles.isEmpty()) {
            String rootPath = installPath;
            // A trailing separator is cut so the parent comparison matches; for example "/x/"
            // becomes "/x".
            if (rootPath.endsWith(File.separator)) {
                rootPath = rootPath.substring(0, rootPath.length() - 1);
            }
            String str6 = "";
            for (File file2 : unzippedFiles) {
                if (file2.isDirectory() && !file2.getPath().equals(rootPath) && file2.getParent().equals(rootPath)) {
                    str6 = file2.getPath();
                    break;
                }
            }
            installTarget = new InstallTarget(str6, null, false, "", unzippedFiles);
        } else {
            // With several version folders, the first one listed is used. The culture comes from
            // the first .cfg file beside it, lower-cased without its extension ("EN.cfg" gives
            // "en"); without such a file, packageCode is kept.
            File entryFile = versionFiles.get(0);
            String versionname = entryFile.getName();
            String culture = this.packageCode;
            for (File file3 : unzippedFiles) {
                if (file3.getParent().equals(entryFile.getParent())
                        && file3.exists() && file3.getName().toLowerCase(Locale.ENGLISH).endsWith(".cfg")) {
                    culture = file3.getName().substring(0, file3.getName().lastIndexOf(".")).toLowerCase(Locale.ENGLISH);
                    break;
                }
            }
            installTarget = new InstallTarget(entryFile.getParent(), versionname, true, culture, unzippedFiles);
        }
        if (!installTarget.valid) {
            throw null;
        }

        Log.d("PackageInstaller", "doPackageInstallV1 diagnosis");
        // When the asset registry has an entry for the CodeNo, its sourcePath is copied into
        // <target>/V<remote version>; a "V" is added when missing.
        if (null != packageVersionInfo) {
            String version = packageVersionInfo.Version;
            if (!version.startsWith("V")) {
                version = "V" + version;
            }
            String newPackageName = installTarget.path + File.separator + version;
            PackageEntry internalPackage = this.assetRegistry.vehicles.get(packageVersionInfo.CodeNo);
            if (internalPackage != null) {
                FileUtils.copyDirectory(internalPackage.sourcePath, newPackageName);
            }
        }
        if (localDiagnosticPackageInfo != null) {
            localDiagnosticPackageInfo.getVersionName();
        }
        String docPath = installTarget.path;
        String versionDir = installTarget.fileName;
        String culture = installTarget.culture;
        try {
            // .mdb names in the target's subfolders are upper-cased; a failure is printed and the
            // install goes on.
            normalizeFileNames(docPath);
        } catch (Exception e2) {
            e2.printStackTrace();
        }

        FormatLogger.debug("%s.doInstallSchemaV1 start...%s", "PackageInstaller", docPath);
        Log.d("PackageInstaller", "doInstallSchemaV1 start:" + docPath);
        File[] versionDirs = new File(docPath).listFiles();
        // manifestPath3 is the version folder used for the license. The loop runs only when no
        // version name is known and picks the "v" folder with the largest number, for example V2.0
        // over V1.5; a compared name that is not "v" plus a number makes parseFloat throw.
        String manifestPath3 = docPath + File.separator + versionDir;
        // No version folder known yet: take the highest "V<number>" folder
        if (TextUtils.isEmpty(versionDir) && versionDirs != null) {
            String currentVersion = versionDir;
            int length = versionDirs.length;
            int i3 = 0;
            while (i3 < length) {
                File dir = versionDirs[i3];
                if (!dir.isFile() && dir.getName().toLowerCase(Locale.ENGLISH).startsWith("v")) {
                    if (TextUtils.isEmpty(currentVersion)) {
                        manifestPath3 = dir.getAbsolutePath();
                        currentVersion = dir.getName();
                    } else if (Float.parseFloat(currentVersion.substring(1)) < Float.parseFloat(dir.getName().substring(1))) {
                        manifestPath3 = dir.getAbsolutePath();
                        currentVersion = dir.getName();
                    }
                }
                i3++;
            }
        }
        // licenseReady stays true, and no license is made, when no serial can be read or when the
        // version folder has no entries accepted by LibScanFileFilter.
        boolean licenseReady = true;
        if (manifestPath3 != null) {
            String licenseSerial = DeviceUtils.getSerialNo(this.context);
            // If this.context yields no serial, the miss is logged and the application context
            // from AppContextHolder is tried.
            if (TextUtils.isEmpty(licenseSerial)) {
                this.log.append(">>>>>>>>>>>>>this context Can't get SerialNo").append("\n");
                licenseSerial = DeviceUtils.getSerialNo(AppContextHolder.getContext());
            }
            if (!TextUtils.isEmpty(licenseSerial)) {
                String[] libDirectories = new File(manifestPath3).list(new LibScanFileFilter());
                if (libDirectories != null && libDirectories.length > 0) {
                    // An existing license.dat is deleted first; if the deletion fails, the old
                    // file is kept and generation is skipped.
                    File licenseFilePath = new File(manifestPath3 + "/license.dat");
                    if (licenseFilePath.exists()) {
                        try {
                            licenseFilePath.delete();
                        } catch (Exception e22) {
                            e22.printStackTrace();
                        }
                    }
                    if (!licenseFilePath.exists()) {
                        this.log.append(">>>>>>>>>>>>>this Generate License SerialNo").append(licenseSerial).append("\n");
                        // A failed generation is tried once more, and a license that fails
                        // ValidateLicense is generated again; both cases send the log to
                        // AppLogger. Success is judged only by license.dat existing afterwards.
                        if (!PackageTool.GenerateLicense(manifestPath3, licenseSerial)) {
                            boolean generated = PackageTool.GenerateLicense(manifestPath3, licenseSerial);
                            this.log.append(">>>>>>>>>>>>>  Generate License result=").append(generated).append("\n");
                            AppLogger.LoggerHolder.INSTANCE.enqueue(this.log.toString());
                        } else if (!PackageTool.ValidateLicense(manifestPath3, licenseSerial)) {
                            PackageTool.GenerateLicense(manifestPath3, licenseSerial);
                            this.log.append(">>>>>>>>>>>>>The authorization file authentication failed. Procedure").append(licenseSerial).append("\n");
                            AppLogger.LoggerHolder.INSTANCE.enqueue(this.log.toString());
                        }
                    }
                    licenseReady = licenseFilePath.exists();
                }
            }
        }
        if (!licenseReady) {
            FormatLogger.error("%s.doInstallSchemaV1, generate license file failed...", "PackageInstaller");
            throw new Exception("generate license file failed.");
        }
        // Parsed from the target folder with the culture and version name found above; an empty
        // text rejects the package.
        DiagnosticPackageInfo packageInfo6 = new DiagnosticPackageParser(docPath, DeviceUtils.getDeviceType(this.context), culture, versionDir, this.prodMacro).getPackageInfo();
        Log.d("PackageInstaller", "doInstallSchemaV1, Text:" + packageInfo6.getText());
        if (TextUtils.isEmpty(packageInfo6.getText())) {
            FormatLogger.error("%s.doInstallSchemaV1 error, package has no text...%s", "PackageInstaller", packageInfo6.getApplicationId());
            throw new Exception("package invalid, text is empty.");
        }
        FormatLogger.debug("%s.doInstallSchemaV1, sync package info start...%s", "PackageInstaller", packageInfo6.getApplicationId());
        // Without forced, dependencies are checked only when getLinkInfo returns a non-JSON link,
        // and each dependency must exist for the package's selected culture. If all exist and the
        // package has no entry assembly, it takes the first dependency's.
        if (!forced) {
            ArrayList arrayList2 = new ArrayList();
            String[] dependencies = packageInfo6.getDependencies();
            if (dependencies != null && dependencies.length != 0) {
                DiagnosticPackageManager.LinkInfo linkInfo = DiagnosticPackageManager.getLinkInfo(packageInfo6);
                if (linkInfo != null && linkInfo.type != DiagnosticPackageManager.LinkType.JSON) {
                    boolean z4 = true;
                    for (String packageName5 : dependencies) {
                        if (this.packageRepository.findPackage(packageInfo6.getSelectedCulture(), packageName5) == null) {
                            arrayList2.add(packageName5);
                            z4 = false;
                        }
                    }
                    if (z4 && TextUtils.isEmpty(packageInfo6.getEntryAssembly())) {
                        packageInfo6.setEntryAssembly(this.packageRepository.findPackageForCulture(dependencies[0]).getEntryAssembly());
                    }
                }
            }
            // With missing dependencies, the package is still saved with updatePackage(false).
            // DependenciesNotReadyException then carries the missing ids and the info back to
            // InstallTask, which reports errorCode 1.
            if (arrayList2.size() != 0) {
                this.packageRepository.updatePackage(packageInfo6, false);
                FormatLogger.error("%s.doInstallSchemaV1 error, dependencies not ready...%s", "PackageInstaller", packageInfo6.getApplicationId());
                Log.d("PackageInstaller", "doInstallSchemaV1, sync package info error:" + packageInfo6.getApplicationId());
                throw new DependenciesNotReadyException(arrayList2, packageInfo6);
            }
            // updateDependents runs before addPackage, so installed packages that depend on this
            // one get its entry assembly.
            updateDependents(packageInfo6);
            this.packageRepository.addPackage(packageInfo6);
            FormatLogger.debug("%s.doInstallSchemaV1 successful...%s", "PackageInstaller", packageInfo6.getApplicationId());
            Log.d("PackageInstaller", "doInstallSchemaV1, sync package info successful:" + packageInfo6.getApplicationId());
        } else {
            DiagnosticPackageInfo packageInfo2;
            // A forced install skips the missing-dependency check. updateDependents runs before
            // any entry assembly is borrowed, so a package without its own does not update its
            // dependents. The borrowed value comes from the first dependency found by
            // findPackageForCulture that has a non-empty entry assembly.
            updateDependents(packageInfo6);
            String[] dependencies2 = packageInfo6.getDependencies();
            if (dependencies2 != null && dependencies2.length != 0) {
                int length3 = dependencies2.length;
                int i4 = 0;
                while (true) {
                    if (i4 >= length3) {
                        packageInfo2 = null;
                        break;
                    }
                    String packageName6 = dependencies2[i4];
                    packageInfo2 = this.packageRepository.findPackageForCulture(packageName6);
                    if (packageInfo2 != null && !TextUtils.isEmpty(packageInfo2.getEntryAssembly())) {
                        break;
                    }
                    i4++;
                }
                if (packageInfo2 != null && TextUtils.isEmpty(packageInfo6.getEntryAssembly())) {
                    packageInfo6.setEntryAssembly(packageInfo2.getEntryAssembly());
                }
            }
            this.packageRepository.addPackage(packageInfo6);
            FormatLogger.debug("%s.doInstallSchemaV1 successful(force)...%s", "PackageInstaller", packageInfo6.getApplicationId());
            Log.d("PackageInstaller", "doInstallSchemaV1, sync package info successful:" + packageInfo6.getApplicationId());
        }
        // Remove the files of the previously installed version
        if (localDiagnosticPackageInfo != null) {
            // This cleanup runs only after the new package is registered, and is skipped when the
            // new version was installed into the old version folder. With a single culture,
            // the whole old version folder is deleted. Otherwise the removeCulture rule applies:
            // the culture's prefixed files are deleted, and the folder goes only when it held at
            // most one *_DATA.MDB file and no link file.
            String _delVersionName = localDiagnosticPackageInfo.getInstallPath() + File.separator + localDiagnosticPackageInfo.getVersionName();
            if (localDiagnosticPackageInfo.getCultureInformationList().length == 1) {
                // File.equals compares abstract paths, so a different spelling of the same folder
                // counts as a different folder.
                if (!new File(_delVersionName).equals(new File(packageInfo6.getInstallPath() + File.separator + packageInfo6.getVersionName()))) {
                    FileUtils.deleteDirectory(_delVersionName);
                }
            } else if (!new File(_delVersionName).equals(new File(packageInfo6.getInstallPath() + File.separator + packageInfo6.getVersionName()))) {
                String packageName7 = localDiagnosticPackageInfo.getSelectedCulture();
                String tempInformation = localDiagnosticPackageInfo.getInstallPath() + File.separator + localDiagnosticPackageInfo.getVersionName();
                ArrayList<File> arrayList3 = new ArrayList<>();
                FileUtils.listAllFiles(tempInformation, arrayList3);
                String str9 = CommonUtils.localeCountry(packageName7) + "_";
                String str10 = CommonUtils.localeCountry(packageName7) + ".";
                int i5 = 0;
                boolean z12 = true;
                // This is the same scan as in removeCulture, run on the old version folder, with
                // deletes made through FileUtils.
                for (int n = 0; n < arrayList3.size(); n++) {
                    String upperCase = arrayList3.get(n).getName().toUpperCase(Locale.ENGLISH);
                    if (upperCase.endsWith("_DATA.MDB")) {
                        i5++;
                    }
                    if (upperCase.equalsIgnoreCase("link.json") || upperCase.equalsIgnoreCase("link.txt")) {
                        z12 = false;
                    }
                    if (upperCase.startsWith(str9) || upperCase.startsWith(str10)) {
                        FileUtils.deleteFile(arrayList3.get(n).getPath());
                    }
                }
                if (i5 <= 1 && z12) {
                    FileUtils.deleteDirectory(tempInformation);
                }
            }
        }
        // Returned to InstallTask, which puts it in the Install event.
        return packageInfo6;
    }

    /**
     * Passes packageInfo's entry assembly to each package of the current culture that lists its
     * application id as a dependency. A dependent whose entry assembly contains the id after the
     * first character is overwritten, for example "/p/ABC/V1/x.so" for id "ABC"; one with no entry
     * assembly is filled in. Every matching dependent is then saved with updatePackage(false).
     * Nothing happens when packageInfo has no entry assembly.
     */
    public final void updateDependents(DiagnosticPackageInfo packageInfo) {
        Log.d("PackageInstaller", "updateThemDependenceMe (" + packageInfo.getApplicationId() + ")");
        if (TextUtils.isEmpty(packageInfo.getEntryAssembly())) {
            return;
        }
        // An empty culture list ends the call early; null entries are skipped.
        DiagnosticPackageInfo[] packageList = this.packageRepository.getPackagesForCulture(this.packageCode);
        if (packageList.length == 0) {
            return;
        }
        for (int i = 0; i < packageList.length; i++) {
            DiagnosticPackageInfo info2 = packageList[i];
            if (info2 != null) {
                String[] __dependencies = info2.getDependencies();
                if (__dependencies != null && __dependencies.length != 0) {
                    for (String _id : __dependencies) {
                        if (_id.equals(packageInfo.getApplicationId())) {
                            if (!TextUtils.isEmpty(info2.getEntryAssembly()) && info2.getEntryAssembly().indexOf(packageInfo.getApplicationId()) > 0) {
                                Log.d("PackageInstaller", "upgrade " + info2.getApplicationId() + " so path.");
                                info2.setEntryAssembly(packageInfo.getEntryAssembly());
                            } else if (TextUtils.isEmpty(info2.getEntryAssembly())) {
                                Log.d("PackageInstaller", "set " + info2.getApplicationId() + " so path.");
                                info2.setEntryAssembly(packageInfo.getEntryAssembly());
                            }
                            this.packageRepository.updatePackage(info2, false);
                            // For each dependent, only the first matching id counts.
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Looks one level down. In each entry that DirectoryFilter accepts, .mdb files found by
     * MdbFileFilter are renamed to their upper-case names, for example "en_data.mdb" to
     * "EN_DATA.MDB". Deeper folders are not visited.
     */
    public final void normalizeFileNames(String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        File[] dirs = new File(path).listFiles(new DirectoryFilter());
        if (dirs != null && dirs.length != 0) {
            for (int i = 0; i < dirs.length; i++) {
                File[] mdbFiles = dirs[i].listFiles(new MdbFileFilter());
                if (mdbFiles != null && mdbFiles.length != 0) {
                    for (File file : mdbFiles) {
                        // Database file names are kept in upper case
                        if (!file.getName().equals(file.getName().toUpperCase(Locale.ENGLISH))) {
                            FileUtils.renameFile(file.getPath(), file.getParent() + "/" + file.getName().toUpperCase(Locale.ENGLISH));
                        }
                    }
                }
            }
        }
    }

    /**
     * Install events go to onPackageInstallCompleted; every other action, Uninstall and
     * UninstallBatch included, goes to onPackageUninstallCompleted. An exception from one listener
     * is printed, and the rest are still called.
     */
    public final void notifyListeners(DiagnosticPackageInstallerEventArguments e) {
        for (PackageListener l : this.listeners) {
            try {

                if (e.getAction().equals("Install"))
                    l.onPackageInstallCompleted(e);
                else
                    l.onPackageUninstallCompleted(e);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Result of the version-folder search in installPackageV1. path is the folder holding the
     * version folder, fileName is that folder's name, culture comes from a .cfg file, and files is
     * the unzipped list; only a valid target is installed.
     */
    public static final class InstallTarget {
        public String path;
        public String fileName;
        public boolean valid;
        public String culture;

        public InstallTarget(String path, String preFileName, boolean valid, String culture, List<File> files) {
            this.path = path;
            this.fileName = preFileName;
            this.valid = valid;
            this.culture = culture;


            this.files = files;
        }

        public List<File> files;
    }
}
