/*
 * Installs a downloaded VIN database zip on its own worker thread. install queues an UNZIP message
 * that unpacks the archive into dir and writes the given version into the unpacked top folder.
 * That folder is then renamed to the current time in milliseconds so locate will pick it. The zip
 * and every other entry in dir are deleted, and success or code 50001 is reported through the
 * callback. The worker must be started first, or install returns false. A GC message deletes one
 * named directory.
 */
package com.draronex.appcore.localvin;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import app.archive.BlobCodec;
import app.archive.FileUtils;
import com.peldatix.JavascriptEventBridge;
import com.draronex.diagnostic.common.WorkerMachine;

import java.io.File;
import java.io.IOException;
import java.util.List;

public final class VinDatabaseInstaller extends WorkerMachine {

    private static final int UNZIP    = 0;
    private static final int GC       = 1;

    public static interface InstallListener {
    }

    public String          dir;
    /**
     * Stays null unless assigned from outside; when set it must be a JavascriptEventBridge, since
     * it is cast before each report.
     */
    public InstallListener callback;

    @Override
    public final void processMessage(Message msg) {
        switch (msg.what) {
        case VinDatabaseInstaller.GC:
            String target = msg.getData().getString("FILE");
            try {
                FileUtils.deleteDirectory(target);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            break;

        case VinDatabaseInstaller.UNZIP:
            File       file     = null;
            List<File> unziped  = null;
            String     filename = msg.getData().getString("FILE");
            // 解压
            try {
                String version = msg.getData().getString("VERSION");
                Log.d("VINInstaller", "start to install,version:" + version + ",file:" + filename);
                // A file name or folder that BlobCodec.isEmpty flags is passed to unzip as null.
                unziped = BlobCodec.unzip(BlobCodec.isEmpty(filename) ? null : new File(filename),
                        BlobCodec.isEmpty(this.dir) ? null : new File(this.dir));
                // A null or empty list counts as failure: the archive is deleted and 50001 is
                // reported with no exception.
                if (unziped == null || unziped.size() == 0) {
                    // 解压缩失败
                    file = new File(filename);
                    if (file.exists()) {
                        file.delete();
                    }
                    Log.d("VINInstaller", "installing vin database failed:");
                    if (callback != null) {
                        ((JavascriptEventBridge) this.callback).onVinDatabaseInstalled(null, 50001);
                    }
                }
                else {
                    // step3: 记录版本信息
                    String name = unziped.get(0).getAbsolutePath().replace(this.dir + "/", "");
                    // The archive's first entry must lie inside a top-level folder. With dir
                    // "/d/vin" and first entry "/d/vin/db/a.bin", name is "db/a.bin" and sub is
                    // "db". An entry with no '/' makes indexOf return -1, and substring then
                    // throws.
                    String sub = name.substring(0, name.indexOf('/'));

                    // The version text written here is what locate later reads back.
                    file = new File(this.dir + "/" + sub + "/version");
                    if (!file.exists()) {
                        file.createNewFile();
                    }
                    Log.d("VINInstaller", "writing version:" + version);
                    FileUtils.writeString(file.getAbsolutePath(), version, false, "UTF-8");

                    // step4: rename folder
                    String src = this.dir + "/" + sub;
                    // A millisecond timestamp is an all-digit name, so LatestDirFilter accepts it;
                    // a later install, with a larger value of the same length, wins.
                    String des = this.dir + "/" + System.currentTimeMillis();
                    Log.d("VINInstaller", "renaming folder to " + des);
                    FileUtils.replaceFile(src, des);

                    // step5: delete zip file
                    Log.d("VINInstaller", "deleting " + filename);
                    FileUtils.deleteFile(filename);

                    Log.d("VINInstaller", "deleting legacy versions....");
                    // step6: remove legacy version
                    file = new File(this.dir);
                    String[] dirs = file.list();
                    // Everything in dir except the new folder is removed, including older
                    // databases and any other leftover entries.
                    for (int i = 0; i < dirs.length; i++) {
                        String dirname = this.dir + "/" + dirs[i];
                        if (!dirname.equals(des)) {
                            Log.d("VINInstaller", "deleting legacy vin database:" + dirs[i]);
                            FileUtils.deletePath(dirname);
                        }
                    }

                    if (callback != null) {
                        ((JavascriptEventBridge) this.callback).onVinDatabaseInstalled(null, 0);
                    }
                    Log.d("VINInstaller", "installing vin database(version " + version + ") success.");
                }
            }
            catch (IOException e) {
                e.printStackTrace();
                Log.d("VINInstaller", "installing vin database failed:" + e.getMessage());
                if (callback != null) {
                    ((JavascriptEventBridge) this.callback).onVinDatabaseInstalled(e, 50001);
                }
            }
            finally {
                // Clears only the returned list; the unpacked files stay on disk.
                if (unziped != null) {
                    unziped.clear();
                }
            }
            break;

        default:
            break;
        }
    }

    public VinDatabaseInstaller(String dir) {
        super("LocalVIN_I_$1");
        this.dir = dir;
        this.callback = null;
    }

    /**
     * Starts a fresh worker for the next install; install needs it running.
     */
    public final void reset() {
        stop();
        start();
    }

    /**
     * Returns true once the UNZIP message is queued, not when installation succeeds; the outcome
     * arrives later through the callback.
     */
    public final boolean install(String filename, String version) {
        if (!isStarted()) {
            return false;
        }
        try {
            Message msg = getHandler().obtainMessage(VinDatabaseInstaller.UNZIP);
            Bundle info = new Bundle();
            info.putString("FILE", filename);
            info.putString("VERSION", version);
            msg.setData(info);
            getHandler().sendMessage(msg);
            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

}
