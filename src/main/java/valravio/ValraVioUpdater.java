/*
 * Keeps the VCI .bin files in the app's bins directory up to date, driven by messages on the
 * WorkerMachine handler. startHotUpdate, called when checking starts or the network becomes
 * available, sets hotUpdating and posts message 10000, which copies newer asset bins into binDir
 * and then posts 10001. On an activated device, 10001 fetches the remote version list, downloads
 * each bin whose MD5 differs, falls back to the bundled asset after repeated failures, and saves
 * the list as the VCI profile. It then moves any .bin files from the external vci folder into bins
 * and clears hotUpdating, so a later trigger can start again.
 */
package valravio;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import app.archive.DownloadCache;
import app.archive.FileUtils;
import app.network.HttpDownloader;
import app.network.NetworkListener;
import app.util.AppLogger;

import com.draronex.appcore.DiagnosticAppManager;
import com.draronex.dcloud.VciCheckService;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.VCIVersionResult;
import com.draronex.diagnostic.common.DeviceCompat;
import com.draronex.settings.VCIProfile;
import com.draronex.settings.VciProfileStore;

import diagnosis.paths.DiagnosisPaths;

import appcontext.AppContextHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * BIN文件热升级模块
 */
public final class ValraVioUpdater extends BinAssetsBase implements NetworkListener {
    public final Context context;
    /**
     * True from startHotUpdate until message 10001 finishes; stops cycles from overlapping.
     */
    public final AtomicBoolean hotUpdating;
    public final DiagnosticAppManager app;
    /**
     * Set when the debug marker file exists; skips only the remote check in message 10001, not the
     * local vci copy.
     */
    public boolean hasVciFlag = false;

    /**
     * Registers this updater for network callbacks, then finds the debug marker path and prepares
     * binDir and an empty version map.
     */
    public ValraVioUpdater(DiagnosticAppManager externalAppManager) {
        this.app = externalAppManager;
        app.clientConfig.addNetworkListener(this);
        this.context = this.app.context;
        hotUpdating = new AtomicBoolean(false);
        /*-----------------------------------------------------------------------------------
         * 本地调试用文件，存在时跳过远程检查
         * -----------------------------------------------------------------------------------*/
        StringBuilder pathBuilder = new StringBuilder();
        String path;
        // Uses external storage when it is mounted or not removable, otherwise the app's internal
        // files directory; the marker is looked up under Diagnosis/debug there.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                || !Environment.isExternalStorageRemovable()) {
            path = Environment.getExternalStorageDirectory().getAbsolutePath();
        } else {
            path = this.context.getFilesDir().getPath();
        }
        // Avoids a doubled separator when the root already ends with a slash.
        if (path.endsWith("/")) {
            pathBuilder.append(path + "Diagnosis/debug");
        } else {
            pathBuilder.append(path + "/Diagnosis/debug");
        }
        pathBuilder.append("/vci9527.txt");
        hasVciFlag = FileUtils.isPathExists(pathBuilder.toString());
        /*-----------------------------------------------------------------------------------*/
        //保存vci的目录
        this.binDir = this.context.getFilesDir().getPath() + File.separator + "bins";
        // This internal bins directory is both where asset bins are copied and where downloads
        // land.
        FileUtils.makeDirectories(this.binDir);
        //bin文件版本信息
        this.binVersions = new HashMap<String, String>();
    }

    /**
     * Handles the two steps of a hot-update cycle; any other message code is ignored.
     */
    @Override
    public final void processMessage(Message msg) {
        switch (msg.what) {
            case 10000://从assets中加载文件
                AssetManager assetManager = this.context.getResources().getAssets();
                String[] files = null;
                try {
                    // Lists only the top level of the assets; a listing error is swallowed and the
                    // cycle still goes on to 10001.
                    files = assetManager.list("");
                    if (files != null && files.length != 0) {
                        copyBinsFromAssets(files, assetManager);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                //从assets中加载bin后，触发更新动作。
                Handler handler = getHandlerOrNull();
                if (handler != null) {
                    // Posting from inside 10000 means the remote step runs only after the asset
                    // copy has finished.
                    handler.sendEmptyMessageDelayed(10001, 100);
                }
                //BinLogs目录下存在1.txt时才拷贝
                String diagnosisLogRootPath = String.valueOf(AppContextHolder.getContext().getExternalFilesDir(null))
                        + File.separator + "Diagnosis" + File.separator + "BinLogs";
                String binPath = binDir;
                // The bins directory is copied into BinLogs only when a 1.txt marker exists there,
                // whatever the update result.
                boolean copyEnabled = new File(diagnosisLogRootPath + File.separator + "1.txt").exists();
                if (copyEnabled) {
                    FileUtils.copyDirectory(binPath, diagnosisLogRootPath);
                }
                break;
            case 10001://热升级
                // On a device that is not activated, the whole step is skipped and only
                // hotUpdating is cleared.
                if (DeviceCompat.isActivated(this.app.context)) {
                    // Labelled block: breaking out of it abandons the remaining downloads and the
                    // profile save, but the local vci copy below still runs.
                    remoteCheck:
                    if (this.app.clientConfig.settings.hotUpdateEnabled) {
                        if (!hasVciFlag) {
                            Log.d(className, "-----check remote files start.");
                            //打开热更新-------------------------------------------------------------------------------------------------------------------------
                            String checkVerUrl = null;
                            checkVerUrl = this.app.clientConfig.settings.serverConfig.getUriConfig().getVciCheckingVerUri();
                            VciCheckService vciCheckService = new VciCheckService(checkVerUrl);
                            //升级VCI
                            OperatingResult binsInfo = vciCheckService.getVciVersions();
                            //具体下载
                            if (binsInfo != null && binsInfo.Result != null && ((List) binsInfo.Result).size() != 0) {
                                // Each entry supplies a download URL and the expected MD5.
                                List<VCIVersionResult.BinsInfo> binsList = (List<VCIVersionResult.BinsInfo>) binsInfo.Result;
                                int vciLen = binsList.size();
                                Log.d(className, "-----get remote files size " + vciLen);
                                for (int i = 0; i < vciLen; i++) {

                                    // 热更新被关闭时放弃本次检查
                                    if (this.app == null || !this.app.clientConfig.settings.hotUpdateEnabled) {
                                        break remoteCheck;
                                    }

                                    VCIVersionResult.BinsInfo binInfo = binsList.get(i);
                                    String md5 = binInfo.getMd5();
                                    //下载文件
                                    String fileName = DownloadCache.fileNameFromUrl(binInfo.getUrl()) ;
                                    // destPath is where the check after download looks for the
                                    // file that downloadFlawlessFile writes into binDir.
                                    String destPath = this.binDir;
                                    if (destPath.endsWith(File.separator)) {
                                        destPath += fileName;
                                    } else {
                                        destPath += (File.separator + fileName);
                                    }
                                    File destFile = new File(destPath);
                                    // Reads in 4 KB chunks; an existing file is kept when its MD5
                                    // matches the server's, ignoring case.
                                    String fileMd5 = FileUtils.getFileMd5(destFile, 4 * 1024);
                                    boolean isContinueDownload = true;
                                    if (!destFile.exists() || !(fileMd5.equalsIgnoreCase(md5))) {
                                        //下载不成功策略。
                                        //对下载路径中文件进行校验。如果不一致，从assets中读取
                                        //下载一次文件，如果失败继续下载。
                                        //针对每次判断是否处于热更新状态
                                        //每个循环之后需要判断
                                        for (int downloadTime = 0; downloadTime < 3 && this.app != null && this.app.clientConfig.settings.hotUpdateEnabled; downloadTime++) {
                                            try {
                                                HttpDownloader.downloadFlawlessFile(binInfo.getUrl(), this.binDir);
                                            } catch (HttpDownloader.DownloadException e) {
                                                e.printStackTrace();
                                                continue;
                                            }
                                            //下载测试
                                            destFile = new File(destPath);
                                            if (destFile.exists()) {
                                                String destMD5 = FileUtils.getFileMd5(destFile, 4 * 1024);
                                                if (destMD5.equalsIgnoreCase(md5)) {
                                                    // Marks success so the asset fallback below is
                                                    // skipped.
                                                    isContinueDownload = false;
                                                    break;
                                                } else {
                                                    AppLogger.LoggerHolder.INSTANCE.writeBinLog("bin文件下载异常:" + fileName + ",md5效验不通过");
                                                }
                                            }
                                        }
                                        // After three failures, or if hot update was turned off
                                        // mid-download, the bundled asset with exactly this file
                                        // name, if any, is copied over the local file.
                                        if (isContinueDownload) {
                                            AssetManager assets = this.context.getResources().getAssets();
                                            String destFileFromAss = "";
                                            // Reuses the files variable; the empty path lists the
                                            // top level of the assets.
                                            files = null;
                                            try {
                                                files = assets.list(destFileFromAss);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            if (files != null && files.length != 0) {
                                                int fileLen = files.length;
                                                for (int j = 0; j < fileLen; j++) {
                                                    String filePath = files[j];
                                                    if (isBinFile(filePath)) {
                                                        //仅加载赋给文件的bin对应的vci文件
                                                        if (filePath.equals(fileName)) {
                                                            // Copied whatever its version, unlike in
                                                            // copyBinsFromAssets.
                                                            FileUtils.copyAssetToFile(assets, filePath, this.binDir, filePath);
                                                            break;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }//更新结束

                                //针对通讯把数据持久化本地
                                //下载全部完成之后，put新版本VCI.
                                if (vciLen > 0)//如果有查到新的版本，进行更新
                                {
                                    // Saves the full server list as the VCI profile, including
                                    // entries whose download fell back to the bundled asset.
                                    VCIProfile vciProfile = new VCIProfile();
                                    vciProfile.setVciConfigs((List) binsInfo.Result);
                                    VciProfileStore.save(vciProfile);
                                }
                                Log.d(className, "-----check remote files completed.");
                            } else {
                                Log.d(className, "-----get remote files is null");
                            }
                        }
                    }
                    Log.d(className, "-----loading custom VCI files.");
                    /**
                     * 更新完成之后，需要copy到运行目录
                     */
                    String vciDir = AppContextHolder.getContext().getFilesDir().getPath() +
                            File.separator +
                            "bins" +
                            File.separator;
                    // Drop-in folder: each .bin file found here is copied into bins and then
                    // deleted from here.
                    String vciCollectDir = DiagnosisPaths.getDiagnosisDir(AppContextHolder.getContext()) + "vci";
                    boolean hasStorageAccess = false;
                    // From API 30, all-files access is needed to use this shared folder; on older
                    // versions access is assumed.
                    if (Build.VERSION.SDK_INT >= 30) {
                        hasStorageAccess = Environment.isExternalStorageManager();
                    } else {
                        hasStorageAccess = true;
                    }
                    if (hasStorageAccess) {
                        File externalStorageDir = new File(vciCollectDir);
                        if (!externalStorageDir.exists()) {
                            externalStorageDir.mkdirs();
                        }
                        ArrayList<File> vciFiles = FileUtils.listAllFiles(vciCollectDir, null);
                        ArrayList<File> vciBinfiles = new ArrayList<File>();
                        for (File file : vciFiles) {
                            String fileNameTem = file.getName();
                            // Only the lowercase .bin extension is taken, unlike isBinFile, which
                            // also accepts .BIN.
                            if (fileNameTem.endsWith(".bin")) {
                                vciBinfiles.add(file);
                            }
                        }
                        if (vciBinfiles.size() > 0) {
                            for (File binFile : vciBinfiles) {
                                String sourceFileName = binFile.getPath();
                                String destBinFileName = vciDir + binFile.getName();
                                // Copy followed by delete acts as a move into the runtime bins
                                // directory.
                                FileUtils.copyFileStream(sourceFileName, destBinFileName);
                                FileUtils.deleteFile(sourceFileName);
                            }
                        }
                    }
                    // 结束热更新---------------------------------------------------------------------------------------------------------------------------
                    if (hotUpdating.get()) {
                        hotUpdating.set(false);
                        Log.d(className, "-----bin file stop hot update." + hotUpdating.get());
                    }
                }
                // Cleared on every path through 10001, including devices that are not activated,
                // so the next trigger can start a new cycle.
                hotUpdating.set(false);
                break;
        }
    }

    //启动更新
    public final void startHotUpdate() {
        // A cycle already in progress makes this call do nothing.
        if (hotUpdating.get()) {
            return;
        } else {
            hotUpdating.set(true);
        }
        Handler handler = this.getHandlerOrNull();
        if (handler != null) {
            // Message 10000 starts the cycle 50 ms later on the worker's handler.
            handler.sendEmptyMessageDelayed(10000, 50);
        }
        Log.d(className, "-----bin file start hot update." + hotUpdating.get());
    }

    @Override
    public final void onStartChecked() throws Exception {
        super.onStartChecked();
        this.startHotUpdate();
    }

    @Override
    public final void onStopChecked() {
        // After this, copyBinsFromAssets stops recording versions, since binVersions is null.
        if (this.binVersions != null) {
            this.binVersions.clear();
            this.binVersions = null;
        }
    }

    @Override
    public final void onNetworkAvailable() {
        // A network that comes back starts a cycle; the call is ignored if one is already running.
        this.startHotUpdate();
    }

    @Override
    public final void onNetworkUnavailable() {
    }
}
