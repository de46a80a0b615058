/*
 * Runs a two-stage startup install for a StartPage, all inside onStart. First, each zip in the
 * storage's local package directory is opened. If any entry name cannot be encoded in GBK, the
 * names are re-read as GBK. The archive is checked for existence and complete split volumes, then
 * extracted entry by entry under the root install directory. A per-package LocalPackageInstaller
 * gets percent progress, then onStart on success or onComplete on failure. Next, the first asset
 * accepted by LocalPackCacheFilter is extracted into the cache-packs directory when its name
 * differs from version.txt. Unless that extraction succeeded, the shared InstallCallback's onStart
 * runs last.
 */
package app.plugin;

import android.content.res.AssetManager;
import android.text.TextUtils;
import android.util.Log;

import app.archive.ArchiveUtils;
import app.archive.FileUtils;
import app.archive.TaskCallback;
import appcontext.AppContextHolder;
import diagnosis.paths.DiagnosisPaths;
import pinyin.ArrayUtils;
import update.DiagnosisStorage;
import update.LocalPackCacheFilter;
import update.LocalPackageInstaller;
import update.ZipFileFilter;
import zip.CentralDirectoryHeader;
import zip.FileHeaderList;
import zip.ZipModel;
import zipfile.ZipFileReader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

// 本地包安装类
public final class PluginInstaller implements TaskCallback {
    /**
     * Shared startup page; its storage is created here on first use and kept on it for later runs.
     */
    public final StartPage core;

    @Override
    public final void onStart() {
        //判断本地是否有待存入的MDB压缩包，有则安装
        StartPage core = this.core;
        // Lazy creation keeps one DiagnosisStorage on the StartPage, so later runs reuse it and
        // its localPackageDir.
        if (core.storage == null) {
            core.storage = new DiagnosisStorage();
        }
        final DiagnosisStorage helper = core.storage;

        // One InstallCallback is handed to every package's LocalPackageInstaller and to the asset
        // extraction, so they all report to the same StartPage.
        final InstallCallback installCallback = new InstallCallback(core);
        File packageDir = helper.localPackageDir;
        // A missing directory gives null instead of a listing; the null and length checks below
        // then skip the whole local-package stage.
        File[] packages = packageDir != null ? packageDir.listFiles(ZipFileFilter.INSTANCE) : null;
        if (!ArrayUtils.isEmpty(packages)) {
            String tag = DiagnosisStorage.TAG;
            Log.i(tag, "local package install requested. ");
            if (packages != null && packages.length > 0) {
                int count = packages.length;
                Log.i(tag, "Number of local packages scanned: " + count);
                // One-element array handed to every LocalPackageInstaller with the total count, so
                // they all share one mutable int.
                int[] installed = {0};
                // Every package extracts into this root, and each entry path is checked against it
                // before writing.
                String installDir = DiagnosisPaths.getDraronexRootDir(AppContextHolder.getContext());
                for (File file : packages) {
                    Log.i(DiagnosisStorage.TAG, "Start installing local package " + file.getName());
                    String absolutePath = file.getAbsolutePath();
                    // A fresh listener per package receives this archive's progress and then
                    // either onStart or onComplete.
                    LocalPackageInstaller listener = new LocalPackageInstaller(helper, installDir, installed, count,
                            installCallback, file);
                    ZipFileReader reader = new ZipFileReader(absolutePath);
                    // Collects full paths of extracted files; it is cleared when the package
                    // fails.
                    ArrayList<String> extractedPaths = new ArrayList<>();
                    try {
                        // Entry names are first decoded as UTF-8 before deciding whether GBK is
                        // needed.
                        Charset charset = StandardCharsets.UTF_8;
                        if (charset == null) {
                            throw new IllegalArgumentException("charset cannot be null");
                        }
                        reader.charset = charset;
                        reader.readZipInfo();
                        ZipModel model = reader.zipModel;
                        FileHeaderList directory;
                        List<CentralDirectoryHeader> headers;
                        // No model or no central directory is treated as an archive with no
                        // entries instead of an error here.
                        if (model != null && (directory = model.centralDirectory) != null) {
                            headers = directory.fileHeaders;
                        } else {
                            headers = Collections.emptyList();
                        }

                        //文件名含GBK无法编码的字符时，改用GBK字符集重新读取
                        CharsetEncoder encoder = Charset.forName("GBK").newEncoder();
                        // The first name GBK cannot encode is enough to switch; the scan stops
                        // there.
                        boolean unencodable = false;
                        for (CentralDirectoryHeader header : headers) {
                            if (!encoder.canEncode(header.fileName)) {
                                unencodable = true;
                                break;
                            }
                        }
                        if (unencodable) {
                            // The UTF-8 reader is closed before a GBK reader opens the same path,
                            // and model and headers are replaced so every later loop uses the GBK
                            // names.
                            reader.close();
                            reader = new ZipFileReader(absolutePath);
                            Charset gbk = Charset.forName("GBK");
                            if (gbk == null) {
                                throw new IllegalArgumentException("charset cannot be null");
                            }
                            reader.charset = gbk;
                            reader.readZipInfo();
                            model = reader.zipModel;
                            if (model != null && (directory = model.centralDirectory) != null) {
                                headers = directory.fileHeaders;
                            } else {
                                headers = Collections.emptyList();
                            }
                        }

                        //校验压缩包存在且分卷完整
                        boolean valid = false;
                        if (reader.file.exists()) {
                            try {
                                // Any exception while re-reading the zip info or listing split
                                // parts marks the archive invalid instead of propagating.
                                reader.readZipInfo();
                                valid = true;
                                if (reader.zipModel.splitArchive) {
                                    for (File part : reader.getSplitZipFiles()) {
                                        if (!part.exists()) {
                                            valid = false;
                                            break;
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                valid = false;
                            }
                        }
                        if (!valid) {
                            // Caught below, so an invalid archive reports onComplete to its
                            // listener and the loop moves on to the next package.
                            throw new Exception("The compressed file is illegal and may be corrupted!!!");
                        }

                        // All headers count toward the total, but only file entries add to
                        // doneSize. Example: files of 300 and 700 bytes report 30 and then 100.
                        long totalSize = 0L;
                        for (CentralDirectoryHeader header : headers) {
                            totalSize += header.uncompressedSize;
                        }
                        // lastPercent starts at 0, so an entry that still rounds to 0% sends no
                        // update.
                        int lastPercent = 0;
                        long doneSize = 0L;
                        for (CentralDirectoryHeader header : headers) {
                            // Backslashes become slashes so Windows-style names map onto nested
                            // directories.
                            String name = header.fileName.replace("\\", "/");
                            String path = installDir + File.separator + name;
                            File target = new File(path);
                            // The canonical-path check rejects names such as ../x that resolve
                            // outside installDir; the exception fails the whole package.
                            if (!isInsideDir(installDir, target)) {
                                throw new IOException("Entry is outside the install directory: " + name);
                            }
                            // Every entry name, directory or file, is offered to the listener
                            // before it is created.
                            listener.detectPackageDir(name);
                            if (header.directory) {
                                if (!target.exists()) {
                                    target.mkdirs();
                                }
                            } else {
                                // Parent directories are created first so nested entries have
                                // somewhere to be written.
                                if (!target.getParentFile().exists()) {
                                    target.getParentFile().mkdirs();
                                }
                                //.mdb后缀统一改为大写
                                reader.extractFile(header, installDir,
                                        name.endsWith(".mdb") ? name.replace(".mdb", ".MDB")
                                        : name.replace(".MDB", ".MDB"));
                                // Records the path built from the name as read, not the
                                // .MDB-renamed name.
                                extractedPaths.add(path);
                                // A zero total skips progress and avoids division by zero.
                                // Example: 250 of 1000 bytes gives 100*250/1000 = 25, sent only if
                                // it differs from the last value.
                                if (totalSize != 0L) {
                                    doneSize += header.uncompressedSize;
                                    int percent = (int) (100L * doneSize / totalSize);
                                    if (lastPercent != percent) {
                                        listener.onProgress(percent);
                                        lastPercent = percent;
                                    }
                                }
                            }
                        }
                        // Success is reported only after every entry has been extracted; a failure
                        // before this point sends onComplete instead.
                        listener.onStart();
                    } catch (Exception e) {
                        e.printStackTrace();
                        listener.onComplete();
                        extractedPaths.clear();
                    } finally {
                        // The reader is closed whether extraction succeeded or not; a close
                        // failure is only printed.
                        try {
                            reader.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        //判断缓存包版本，不一致则重新解压assets中的包
        AssetManager assets = AppContextHolder.getContext().getAssets();
        String[] filesArray;
        try {
            // Lists the asset root; an IOException leaves an empty array, which skips the cache
            // stage.
            filesArray = assets.list("");
        } catch (IOException e) {
            e.printStackTrace();
            filesArray = new String[0];
        }

        String[] finalFilesArray = filesArray;
        // Only the first matching root asset is used, and its file name also serves as the version
        // string stored in version.txt.
        Optional assetName = ArrayUtils.isEmpty(finalFilesArray) ? Optional.empty() : Arrays.stream(finalFilesArray).filter(LocalPackCacheFilter.INSTANCE).findFirst();
        boolean shouldSkip = false;

        if (assetName.isPresent()) {
            String tCacheDir = DiagnosisPaths.getCachePacksDir(AppContextHolder.getContext());
            String versionPath = tCacheDir + File.separator + "version.txt";
            // Reads the version name written by the last successful extraction below.
            String originVersion = TextUtils.isEmpty(versionPath) ? null : FileUtils.readFileToString(new File(versionPath), "UTF-8");
            // Any mismatch deletes the whole cache directory before extracting again, so no stale
            // files survive.
            if (!((String) assetName.get()).equals(originVersion)) {
                FileUtils.deletePath(tCacheDir);

                try {
                    try (InputStream assetInputStream = AppContextHolder.getContext().getAssets().open((String) assetName.get())) {
                        ArchiveUtils.extractStream(assetInputStream, tCacheDir, installCallback);
                        // version.txt is written only after extraction returns, so a failed
                        // extraction keeps the old value and is retried next start.
                        FileUtils.writeString(versionPath, (String) assetName.get(), false, "UTF-8");
                    }
                    // Set only when this extraction and the version write both succeed.
                    shouldSkip = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Reached when no asset matched, the version was current, or extraction threw an
        // IOException.
        if (!shouldSkip) {
            installCallback.onStart();
        }
    }

    /**
     * PluginInstaller is driven through onStart alone; its progress and completion events are
     * ignored.
     */
    @Override
    public void onProgress(int progress) {

    }

    @Override
    public void onComplete() {

    }

    public PluginInstaller(StartPage core) {
        this.core = core;
    }

    /**
     * Both paths are made canonical, so dot-dot segments are resolved before comparison. It
     * accepts the base itself or anything under base plus a separator. Example: base /data/app
     * accepts /data/app/x but rejects /data/app2/x, which a bare prefix test would accept.
     */
    private static boolean isInsideDir(String baseDir, File target) throws IOException {
        String base = new File(baseDir).getCanonicalPath();
        String path = target.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.equals(base) || path.startsWith(prefix);
    }
}
