/*
 * Runs as an Android service that copies the device logcat stream into timestamped files, zips
 * them and uploads the archives to a cloud service. On creation it becomes the default
 * uncaught-exception handler and starts two chained background tasks. Collection writes a header,
 * then warning-level logcat lines, through the shared logWriter until the file hits its size cap,
 * and then packs the eligible logs. The logStore cache, keyed by file name, carries a crash mark:
 * uncaughtException sets it, packing moves it to the zip, and a successful upload turns it into a
 * Crash label and clears it.
 */
package com.draronex.appcore.log;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSON;
import com.peldatix.AppLogsDispatchTask;
import com.peldatix.NetworkTaskRunnable;
import com.draronex.appcore.DiagnosticAppManager;
import com.draronex.dcloud.NetPadCloudAuthService;
import com.draronex.dcloud.models.CallServiceParameter;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.diagnostic.common.AppHelper;
import com.draronex.diagnostic.common.DeviceCompat;
import com.draronex.diagnostic.common.ExecutorUtils;
import com.draronex.diagnostic.common.FileCache;
import com.draronex.diagnostic.common.ThreadUtils;
import com.draronex.settings.ApplicationProfile;
import com.draronex.settings.ProfileStore;

import app.archive.ArchiveUtils;
import app.archive.FileUtils;
import diagnosis.paths.AppLogPaths;
import logs.LogCleanupFilter;
import logs.LogUploadFilter;
import pinyin.ArrayUtils;

import appcontext.AppContextHolder;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class AppLogsCollector extends Service implements Thread.UncaughtExceptionHandler {

    public static final int DEFAULT_STATE;

    static {
        DEFAULT_STATE = 0;
    }

    /**
     * Taken from DiagnosticAppManager.instance in onCreate. uploadLogs reads its clientConfig
     * before any null check, so that instance must exist when uploads run.
     */
    public DiagnosticAppManager appInstance;
    /**
     * Shared by collectLogs, writeLine and uncaughtException, so crash traces land in the file
     * that logcat output is being appended to. It stays null until collection starts.
     */
    public BufferedWriter logWriter = null;
    public FileCache logStore;
    /**
     * Set by createLogFile; uncaughtException uses it as the crash-mark key, storing 1 under that
     * name.
     */
    public String currentLogName = null;
    private Thread.UncaughtExceptionHandler previousHandler;

    @Override
    public final void onCreate() {
        super.onCreate();
        logStore = FileCache.open(this, "APP_ERROR_LOG");
        appInstance = DiagnosticAppManager.instance;
        Log.i("ALC", "app logs collector on create...s1");
        // From here on, any thread without its own handler reports uncaught exceptions to this
        // service, which then passes them on to the previous default handler.
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
        Log.i("ALC", "app logs collector on create...s2: ");
        // Runs the first task asynchronously and the second only after the first completes, on
        // ExecutorUtils.executor. onCreate does not wait for either.
        ExecutorUtils.runAsync(new NetworkTaskRunnable(this, 1))
                .thenRunAsync(
                        new AppLogsDispatchTask(this, 2),
                        ExecutorUtils.executor
                );
        Log.i("ALC", "app logs collector on create...s3: ");
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        Log.i("ALC", "app logs collector on destroy...");
    }

    public final void collectLogs() {
        InputStreamReader isr = null;
        BufferedReader br = null;
        FileWriter fw = null;
        Process p = null;
        try {
            Log.i("ALC", "collect app logs start...");
            // Each call makes a new file, so every collection run writes to its own file.
            File lf = createLogFile();
            fw = new FileWriter(lf, true);
            logWriter = new BufferedWriter(fw);

            writeLine(buildLogHeader());

            // Streams logcat with timestamps for all tags at warning priority and above. readLine
            // blocks while logcat is idle, so the loop ends only at end of stream, at the size
            // cap, or on a read error.
            p = Runtime.getRuntime().exec(new String[]{"logcat", "-v", "time", "*:W"});
            isr = new InputStreamReader(p.getInputStream());
            br = new BufferedReader(isr, 1024);
            String line;
            while ((line = br.readLine()) != null) {
                if (TextUtils.isEmpty(line)) continue;
                // roll the log over once the current file reaches 300 MB
                boolean res = lf.exists() && lf.isFile() && lf.length() < 314572800L;
                // A failed check packs the logs and leaves the loop without writing the line just
                // read. The check fails when the file passes 314572800 bytes (300 × 1024 × 1024),
                // or when it no longer exists as a regular file.
                if (!res) {
                    packAndCompressLogs();
                    break;
                }
                writeLine(line);
            }
        } catch (IOException ex) {
            Log.i("ALC", "collect app logs error: " + ex.getMessage());
        } finally {
            FileUtils.closeQuietly(isr);
            FileUtils.closeQuietly(br);
            FileUtils.closeQuietly(logWriter);
            FileUtils.closeQuietly(fw);
            if (p != null) p.destroy();
        }
    }

    public final String buildLogHeader() {
        // Builds one comma-separated line. UI version and culture are added only when the stored
        // profile and those parts exist, so the header has five to seven fields.
        StringBuffer logHeader = new StringBuffer();
        logHeader.append("Time: " + new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.ENGLISH).format(new Date()));
        logHeader.append(", SN: " + DeviceCompat.getSerialNo(this));
        logHeader.append(", Model: " + DeviceCompat.getDeviceType(this));
        logHeader.append(", OS: " + DeviceCompat.getOsVersion());
        logHeader.append(", APP: " + AppHelper.getVersionName(this));
        ApplicationProfile anp = ProfileStore.load(this, false);
        if (anp != null) {
            if (anp.getUiPackage() != null) {
                logHeader.append(", UI: " + anp.getUiPackage().getVersionName());
            }
            if (anp.getUserProfile() != null) {
                logHeader.append(", Culture: " + anp.getUserProfile().getCulture());
            }
        }
        logHeader.append("\n");
        return logHeader.toString();
    }

    public final void packAndCompressLogs() {
        Log.i("ALC", "pack & compress app logs file start...");
        File logsRoot = new File(AppLogPaths.getAppLogPath(this));
        File[] logs = logsRoot.listFiles(new LogCleanupFilter(this));
        if (ArrayUtils.isEmpty(logs)) {
            Log.i("ALC", "pack & compress app logs file count...0");
            return;
        }
        Log.i("ALC", "pack & compress app logs file count: " + logs.length);
        boolean clean = false;
        try {
            // The archive is named after the first listed file, with .log swapped for .zip; for
            // example, 12345.log gives 12345.zip.
            String zipFileName = logs[0].getName().replace(".log", ".zip");
            boolean res = ArchiveUtils.zipFiles(Arrays.asList(logs), new File(logsRoot, zipFileName));
            // Originals are deleted only after a successful zip; if zipping fails they stay in
            // place.
            if (res) {
                for (File file : logs) {
                    FileUtils.deleteFile(file.getPath());
                    // Each deleted file's crash mark is removed, and if there was any, the archive
                    // gets a single mark.
                    if (logStore != null && logStore.getObject(file.getName()) != null) {
                        logStore.remove(file.getName());
                        clean = true;
                    }
                }
                // carry the crash mark over to the archive
                if (clean && logStore != null) {
                    logStore.putObject(zipFileName, 1);
                }
            }
        } catch (IOException ex) {
            Log.i("ALC", "pack & compress app logs file fail: " + ex.getMessage());
        }
        Log.i("ALC", "pack & compress app logs file end...");
    }

    public final void uploadLogs() {
        Log.i("ALC", "upload app logs start...");
        File logsRoot = new File(AppLogPaths.getAppLogPath(this));
        File[] logs = logsRoot.listFiles(new LogUploadFilter(this, 0));
        if (ArrayUtils.isEmpty(logs)) {
            Log.i("ALC", "upload app logs count...0");
            return;
        }
        Log.i("ALC", "upload app logs count: " + logs.length);
        // Sorting by last-modified time uploads the oldest file first.
        Arrays.sort(logs, Comparator.comparingLong(File::lastModified));
        // Allows three failed network checks. With retry at 3, the loop logs 3, 2 and 1, sleeps 5
        // s after the first two, and returns on the third, so about 10 s pass before every file is
        // skipped.
        int retry = 3;
        while (!appInstance.clientConfig.state.networkAvailable) {
            Log.i("ALC", "upload app logs end. No network =>" + (retry--));
            if (retry <= 0) return;
            ThreadUtils.sleepQuietly(5000);
        }
        Log.i("ALC", "upload app logs start...");
        for (File file : logs) {
            boolean ret = false;
            // On an unactivated device the upload is skipped and the file is kept.
            if (DeviceCompat.isActivated(this)) {
                // wait until a valid session is available
                while (true) {
                    // This wait has no limit; it polls every 5 s.
                    if (appInstance != null && appInstance.packageLoader != null && appInstance.packageLoader.hasValidSession()) {
                        break;
                    }
                    Log.i("ALC", "upload app logs error.(No session): ");
                    ThreadUtils.sleepQuietly(5000);
                }
                String sno = DeviceCompat.getSerialNo(this);
                // The file goes to object storage first. If the returned path is empty, the
                // metadata call is skipped and the file is kept.
                String filePath = appInstance.reportUploader.uploadToOss("AppLogs", file.getPath());
                String firmwareVersion = DeviceCompat.getFirmwareInfo() != null ?
                        ((HashMap<?, ?>) DeviceCompat.getFirmwareInfo()).get("firmwareVersion").toString() : "";
                if (!TextUtils.isEmpty(filePath)) {
                    AppLogs appLogs = new AppLogs();
                    String name = file.getName();
                    // Prefixes the serial unless the name already starts with it; for example,
                    // serial ABC and 12345.zip give ABC12345.zip.
                    appLogs.repGuid = name.startsWith(sno) ? name : sno + name;
                    // A crash mark gives level 2 with labels Normal and Crash; otherwise the
                    // record gets level 0 with Normal only.
                    if (logStore != null && logStore.getObject(file.getName()) != null) {
                        appLogs.logLevel = 0x02;
                        appLogs.label = new String[]{"Normal", "Crash"};
                    } else {
                        appLogs.logLevel = 0x00;
                        appLogs.label = new String[]{"Normal"};
                    }
                    ApplicationProfile anp = ProfileStore.load(this, false);
                    if (anp != null) {
                        if (anp.getUserProfile() != null) {
                            appLogs.lang = anp.getUserProfile().getCulture();
                        }
                        if (anp.getUiPackage() != null) {
                            appLogs.uiVersion = anp.getUiPackage().getVersionName();
                        }
                    }
                    appLogs.firmwareVersion = firmwareVersion;
                    appLogs.generateTime = file.lastModified();
                    appLogs.fileSize = file.length();
                    appLogs.filePath = filePath;
                    CallServiceParameter callServiceParameter = new CallServiceParameter();
                    callServiceParameter.CultureInfo = appLogs.lang;
                    callServiceParameter.SessionID = appInstance.packageLoader.getSessionId();
                    callServiceParameter.Content = JSON.toJSONString(appLogs);

                    NetPadCloudAuthService cloudAuthService =
                            new NetPadCloudAuthService(DiagnosticAppManager.instance.clientConfig.state.profile.getModelProfile().getCloudPadServiceUri());
                    OperatingResult rtn = cloudAuthService.uploadDiagnosisLog(callServiceParameter);
                    // Both the outer result and its inner Result must report success. Only then is
                    // the crash mark cleared and the file deleted.
                    if (rtn != null && rtn.isSuccess() && rtn.Result != null && ((OperatingResult) rtn.Result).isSuccess()) {
                        ret = true;
                        if (logStore != null && logStore.getObject(file.getName()) != null) {
                            logStore.remove(file.getName());
                        }
                    }
                }
            } else {
                ret = false;
                Log.i("ALC", "upload app logs skip.(Not activated): ");
            }
            if (ret) FileUtils.deleteFile(file.getPath());
            Log.i("ALC", ret == false ? "upload app logs fail =>" + file.getName() : "upload app logs success =>" + file.getName());
        }
        Log.i("ALC", "upload app logs end...");
    }

    public final void writeLine(String info) {
        // Does nothing before collection opens a writer, or when the text is null or empty.
        if (logWriter == null) return;
        if (!TextUtils.isEmpty(info)) {
            try {
                logWriter.write(info);
                logWriter.newLine();
                // Flushing after each line puts it on disk at once, so a crash trace written just
                // before the process dies is not left in the buffer.
                logWriter.flush();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    public final File createLogFile() {
        // The name is the current epoch milliseconds plus .log, the form isStaleLogFile checks by
        // parsing.
        currentLogName = System.currentTimeMillis() + ".log";
        File file = new File(AppLogPaths.getAppLogPath(this), currentLogName);
        FileUtils.createFile(file);
        return file;
    }

    public final boolean isStaleLogFile(File file) {
        if (file == null || !file.exists() || !file.isFile()) return true;
        try {
            // Cuts off the last four characters and treats the file as stale if the rest is not a
            // long. For example, 12345.log passes and notes.log fails; a name shorter than four
            // characters throws, which also returns stale.
            Long.parseLong(file.getName().substring(0, file.getName().length() - 4));
        } catch (Exception ex) {
            return true;
        }
        // 259200000 ms = 3 × 24 × 3600 × 1000.
        long lastModified = System.currentTimeMillis() - file.lastModified();
        // older than 3 days
        return lastModified > 259200000L;
    }

    @Override
    public final void uncaughtException(@NonNull Thread thread, @NonNull Throwable e) {
        StringWriter sw = null;
        PrintWriter pw = null;
        try {
            sw = new StringWriter();
            pw = new PrintWriter(sw);
            // Renders the stack trace to text so it can be written to the log as one block between
            // banner lines.
            e.printStackTrace(pw);
            // mark the current log file as containing a crash
            if (TextUtils.isEmpty(currentLogName) == false && logStore != null)
                logStore.putObject(currentLogName, 1);
            StringBuffer info = new StringBuffer();
            info.append("------------------------- Uncaught Exception -------------------------\n");
            info.append(sw.toString());
            info.append("------------------------- Uncaught Exception -------------------------\n");
            writeLine(info.toString());
            e.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            FileUtils.closeQuietly(sw);
            FileUtils.closeQuietly(pw);
        }
        // Passes the exception to the handler that was set before onCreate so its normal handling
        // still runs. It is skipped when that handler is this object, which would otherwise call
        // itself endlessly.
        if (previousHandler != null && previousHandler != this) {
            previousHandler.uncaughtException(thread, e);
        }
    }

}
