package update;

import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import app.archive.ArchiveUtils;
import app.archive.FileUtils;
import app.archive.TaskCallback;
import appcontext.AppContextHolder;
import app.network.CodedException;
import app.network.OkHttpDownloader;
import app.plugin.StartPage;

import com.alibaba.fastjson.JSON;
import com.draronex.settings.ApplicationProfile;
import com.draronex.settings.LoginState;
import com.draronex.settings.UIPackage;

import diagnosis.paths.UiPaths;

import java.io.File;
import java.io.IOException;

import okhttp3.Request;

/**
 * Installs the UI package into the internal UI directory and records its manifest in the
 * application profile.
 */
public final class UiUpdater {

    public static final String TAG = StartPage.class.getSimpleName();
    public File uiDir;
    public LoginState settings;
    public File unzipMarker;

    /**
     * A leftover "checkUI.unzip" marker means an extraction was interrupted, so the whole UI
     * directory is wiped. Otherwise leftover ".zip" and ".temp" files are deleted, and errors
     * while deleting are ignored.
     */
    public UiUpdater(LoginState settings){
        this.settings = settings;
        String path = UiPaths.getInternalUiDir(AppContextHolder.getContext());
        this.uiDir = new File(path);
        this.unzipMarker = new File(path, "checkUI.unzip");
        if (this.unzipMarker.exists()) {
            FileUtils.deleteDirectory(path);
        }
        if (!this.uiDir.exists()) {
            FileUtils.makeDirectories(path);
        } else {
            try {
                File[] zipFiles = FileUtils.listFilesByPrefixSuffix(path, null, ".zip");
                for (int j = 0; j < zipFiles.length; j++) {
                    zipFiles[j].delete();
                }

                File[] zipFiles2 = FileUtils.listFilesByPrefixSuffix(path, null, ".temp");
                for (int j = 0; j < zipFiles2.length; j++) {
                    zipFiles2[j].delete();
                }
            } catch (Exception e) {

            }
        }
    }

    /*
     * Finds bundled embeddedui asset
     */
    public final UiPackageInfo findEmbeddedUi() {
        try {
            String[] children = AppContextHolder.getContext().getAssets().list("");
            if (children != null && children.length > 0) {
                for (String name : children) {
                    if (name.startsWith("embededui")) {
                        // The asset name becomes version. Type 1 makes updateUi copy the asset out
                        // before unzipping.
                        UiPackageInfo info = new UiPackageInfo(name);
                        return info;
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /*
     * Extracts ui zip
     */
    public final void unzipUi(UiPackageInfo info,int baseProgress, TaskCallback listener) {

        // The marker exists until extraction succeeds, which lets the constructor detect an
        // interrupted run.
        FileUtils.createFile(this.unzipMarker);
        ArchiveUtils.extractZip(info.path, this.uiDir.getAbsolutePath(), new TaskCallback() {
            @Override
            public final void onProgress(int progress) {
                TaskCallback l2 = listener;
                if (l2 != null) {
                    // Maps extraction onto the range from baseProgress to 100; for example, base
                    // 50 and progress 40 give 20 + 50 = 70.
                    int progressVal = ((100 - baseProgress) * progress) / 100 + baseProgress;
                    l2.onProgress(progressVal);
                }
            }

            @Override
            public final void onStart() {
                Log.i(UiUpdater.TAG, "latest ui unzip completed. " + info.version);
                // Marker and archive are removed before the manifest is read, so even a missing or
                // bad manifest leaves a finished install.
                FileUtils.deleteFile(unzipMarker.getPath());
                FileUtils.deleteFile(info.path);

                String uiPath = UiPaths.findLatestFile(uiDir.getAbsolutePath());
                if (!TextUtils.isEmpty(uiPath)) {
                    // Appends the manifest name with exactly one separator.
                    String manifestPath = uiPath.endsWith("/") ? uiPath + "manifest.json" : uiPath + "/manifest.json";
                    File file = new File(manifestPath);
                    if (file.exists()) {
                        String jsonString = FileUtils.readFileToString(file, "UTF-8");
                        if (!TextUtils.isEmpty(jsonString)) {
                            try {
                                UIPackage uiPackage = JSON.parseObject(jsonString, UIPackage.class);
                                if (uiPackage != null) {
                                    uiPackage.setPath(uiPath);
                                    // The profile is only saved when an entry loads. Parse errors
                                    // are swallowed and the listener still gets onStart.
                                    ApplicationProfile entry = settings.profile.load(false);
                                    if (entry != null) {
                                        entry.setUiPackage(uiPackage);
                                        settings.profile.save();
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                }
                TaskCallback l2 = listener;
                if (l2 != null) {
                    l2.onStart();
                }
            }

            @Override
            public final void onComplete() {
                Log.i(UiUpdater.TAG, "latest ui unzip error. " + info.version);
                // The archive is renamed, not deleted, and the partial UI directory is removed.
                FileUtils.replaceFile(info.path, info.path + ".err" + System.currentTimeMillis());
                FileUtils.deleteDirectory(uiDir.getAbsolutePath());

                TaskCallback l2 = listener;
                if (l2 != null) {
                    l2.onComplete();
                }
            }
        });
    }

    public final void updateUi(UiPackageInfo info, TaskCallback listener) {
        // Null info or type 3 skips the update and calls listener.onStart directly, so listener
        // must not be null here.
        if (info != null && info.type != 3) {
            Log.i(UiUpdater.TAG, "latest ui update required, " + info.version);
            // minusOne maps types 1, 2 and 4 to cases 0, 1 and 3; type 0 throws
            // NullPointerException. Other types return without notifying the listener.
            switch (NullChecks.minusOne(info.type)) {
                case 0 -> {
                    // Copy assets first
                    info.path = FileUtils.copyAssetOverwrite(AppContextHolder.getContext(), info.version, this.uiDir.getAbsolutePath());
                }
                case 1 -> {
                    // Package is already on disk, unzip it directly
                }
                case 3 -> {
                    // Final archive path; the download goes to the same path plus ".temp".
                    String savePath = uiDir.getAbsolutePath() +
                            (uiDir.getAbsolutePath().endsWith("/") ? "" : "/") + info.version;
                    String tempPath = savePath + ".temp";
                    OkHttpDownloader downloader = OkHttpDownloader.Holder.INSTANCE;
                    String url = info.path;
                    OnlineUiDownloadCallback callback = new OnlineUiDownloadCallback(this, info, savePath, listener);
                    try {
                        File file = new File(tempPath);
                        if (!file.exists()) {
                            file.createNewFile();
                        }
                        // Bytes already in the ".temp" file are the resume offset.
                        long length = file.length();
                        long contentLength = downloader.fetchContentLength(url);
                        // A zero content length is reported as an error instead of downloading.
                        if (contentLength == 0L) {
                            callback.onError(new CodedException("content length is zero."));
                            return;
                        }
                        // Already fully downloaded
                        if (contentLength == length) {
                            callback.onSuccess(tempPath);
                            return;
                        }
                        // Resume from the bytes already on disk
                        Request request = new Request.Builder().url(url).addHeader("RANGE", "bytes=" + length + "-")
                                .build();
                        Log.d("Download", "download  range " + length);
                        // A client is created for this url and stored on the shared downloader
                        // before the call.
                        downloader.downloadToFile((downloader.client = OkHttpDownloader.getClient(url)).newCall(request),
                                file, length, contentLength, callback);
                    } catch (Exception e) {
                        e.printStackTrace();
                        callback.onError(e);
                    }
                    return;
                }
                default -> {
                    return;
                }
            }

            // Types 1 and 2 reach here; unzipping fills the full 0–100 range.
            unzipUi(info, 0, listener);
            return;
        }
        listener.onStart();
    }

    /**
     * type selects the update source in updateUi; version and path depend on that source.
     */
    public static final class UiPackageInfo {

        public int type;
        public String version;
        public String path;

        public UiPackageInfo(int type){
            this.type = type;
            this.version = "";
            this.path = "";
        }

        public UiPackageInfo(String version) {
            this.type = 1;
            this.version = version;
            this.path = null;
        }

        @NonNull
        @Override
        public final String toString(){
            // Serialized with fastjson, so it shows every public field.
            return JSON.toJSONString(this);
        }


    }
}
