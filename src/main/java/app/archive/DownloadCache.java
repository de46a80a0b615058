/*
 * Tracks a resumable download on disk by pairing a DownloadInfo with the file its bytes go into.
 * load builds the cache, either fresh or from a JSON sidecar at the target path plus "~", and
 * works out the storage folder. openTemp or open then prepares the file, write appends chunks at
 * the task's current size, save records progress in the sidecar, and commit moves the ".temp" file
 * onto the target path. Methods that touch the file or task on an instance are synchronized on it.
 */
package app.archive;

import android.text.TextUtils;


import com.alibaba.fastjson.JSON;

import io.netty.util.internal.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * 下载缓存类
 */
public final class DownloadCache {
    /**
     * Download state; its current size is both the write offset and what save persists.
     */
    public DownloadInfo task;
    /**
     * Set by open or openTemp, one of which must run before write.
     */
    public RandomAccessFile file = null;
    /**
     * Folder holding the target file, as returned by resolvePath.
     */
    public String path;

    /**
     * The field still refers to the closed file afterwards, so writes need a new open or openTemp
     * first.
     */
    public final synchronized void close() {
        if (file == null) {
            return;
        }

        try {
            file.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Any existing target is deleted before the temp file replaces it; the result is whether a
     * file exists at the target path afterwards.
     */
    public final synchronized boolean commit() {
        if (task == null) {
            return false;
        }

        if (TextUtils.isEmpty(task.getTargetPath())) {
            return false;
        }

        String targetPath = task.getTargetPath();
        String tempPath = targetPath + ".temp";

        FileUtils.deletePath(targetPath);

        FileUtils.replaceFile(tempPath, targetPath);

        boolean exists = FileUtils.isPathExists(targetPath);
        return exists;
    }

    /**
     * Unlike openTemp this writes straight into the target path, creating it when missing; task
     * must already be set.
     */
    public final synchronized boolean open() {
        try {
            File targetFile = new File(task.getTargetPath());
            if (!targetFile.exists()) {
                FileUtils.createFile(targetFile);
            }
            file = new RandomAccessFile(targetFile, "rw");
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Opens the temp file. A leftover one is deleted unless the task resumes from a nonzero
     * current size, whose earlier data is kept.
     */
    public final synchronized boolean openTemp() {
        try {
            if (task == null) {
                return false;
            }
            if (TextUtils.isEmpty(task.getTargetPath())) {
                return false;
            }
            File tempFile = new File(task.getTargetPath() + ".temp");
            if (tempFile.exists() && task.getCurrentSize() == 0) {
                FileUtils.deletePath(tempFile.getPath());
            }
            file = new RandomAccessFile(tempFile, "rw");
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Each chunk goes at the offset stored in the task, which then advances: currentSize 1024 with
     * length 512 fills bytes 1024–1535 and leaves 1536. Returns -1 for an invalid task or an
     * oversized length, and 0 when the write fails.
     */
    public final synchronized int write(byte[] buffer, int length) {
        if (!task.isValid()) {
            return -1;
        }

        if (length + 0 > buffer.length) {
            return -1;
        }
        long currentSize = task.getCurrentSize();
        try {
            file.seek(currentSize);
            file.write(buffer, 0, length);
            task.setCurrentSize(currentSize + ((long) length));
        } catch (IOException e) {
            e.printStackTrace();
            length = 0;
        }
        return length;
    }

    /**
     * With no sidecar the passed info is kept and its folder created; with one, the task is
     * rebuilt from that JSON, so the saved sizes replace the passed ones. Returns null if the info
     * is invalid or the sidecar can't be read.
     */
    public final static DownloadCache load(DownloadInfo downloadInfo) {

        if (!downloadInfo.isValid()) {
            return null;
        }
        // Runs first so a directory target becomes a file path before the sidecar name is derived
        // from it.
        resolvePath(downloadInfo);
        String cachePath = downloadInfo.getTargetPath() + "~";
        if (!new File(cachePath).exists()) {
            if (downloadInfo.isValid()) {
                DownloadCache cache = new DownloadCache();
                cache.task = downloadInfo;
                cache.path = resolvePath(cache.task);
                File storageFolder = new File(cache.path);
                if (!storageFolder.exists()) storageFolder.mkdirs();
                return cache;
            }
        } else {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(cachePath);
                int length = fis.available();
                byte[] data = new byte[length];
                fis.read(data, 0, length);
                String json = new String(data, "utf-8");
                DownloadCache cache = new DownloadCache();
                cache.task = JSON.parseObject(json, DownloadInfo.class);
                cache.path = resolvePath(cache.task);
                return cache;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return null;
    }

    /**
     * For an existing directory, the task's target becomes a file inside it named from the URL and
     * the directory is returned; otherwise the target's parent is returned, e.g. "/dl/a.zip" gives
     * "/dl".
     */
    public static String resolvePath(DownloadInfo task) {
        String storagePath = null;
        File targetFile = new File(task.getTargetPath());
        if (targetFile.isDirectory()) {
            storagePath = targetFile.getPath();
            task.setTargetPath(storagePath + "/" + fileNameFromUrl(task.getUrl()));
        } else {
            storagePath = targetFile.getParent();
        }
        return storagePath;
    }

    public static String fileNameFromUrl(String urlString) {
        String result = null;
        if (StringUtil.isNullOrEmpty(urlString)) return null;
        if (urlString.lastIndexOf("?") > 0) urlString = urlString.substring(0, urlString.lastIndexOf("?"));
        result = urlString.substring(urlString.lastIndexOf("/") + 1);
        try {
            result = URLDecoder.decode(result, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Decoding can bring back '/' or '\\', so everything up to the last one is cut to keep a
        // single path component.
        int separator = Math.max(result.lastIndexOf('/'), result.lastIndexOf('\\'));
        if (separator >= 0) result = result.substring(separator + 1);
        if (".".equals(result) || "..".equals(result)) return null;
        return result;
    }

    /**
     * When current size reaches total size the sidecar is removed, so the next load starts fresh;
     * otherwise the task's JSON overwrites it. A total of 0 counts as finished.
     */
    public final synchronized void save() {
        String path = task.getTargetPath() + "~";
        if (task.getCurrentSize() >= task.getTotalSize()) {
            File cacheFile = new File(path);
            if (cacheFile.exists()) {
                cacheFile.delete();
            }
        } else {
            String content = JSON.toJSONString(task);
            FileOutputStream fos = null;
            try {
                byte[] data = content.getBytes("utf-8");
                fos = new FileOutputStream(path, false);
                fos.write(data);
                fos.flush();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
