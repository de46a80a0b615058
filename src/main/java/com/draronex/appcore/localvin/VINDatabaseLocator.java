/*
 * Finds the newest installed VIN database under one root folder and owns the installer that
 * unpacks into that same folder. locate lists the root through LatestDirFilter to pick the highest
 * all-digit subfolder, then returns it only if its version file has text; getDatabase simply
 * delegates to it. saveStream is a standalone helper that copies a stream to a file.
 */
package com.draronex.appcore.localvin;

import android.text.TextUtils;

import app.archive.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class VINDatabaseLocator {
    public String dir;
    public VinDatabaseInstaller installer;

    public VINDatabaseLocator(String folder) {
        this.dir = folder;
        this.installer = new VinDatabaseInstaller(this.dir);
    }

    /**
     * Deletes any existing file, copies the stream in 4096-byte chunks, and returns path on
     * success or null on any I/O error; the input stream is left open.
     */
    public static String saveStream(InputStream stream, String path) {
        File deviceFile = new File(path);
        if (deviceFile.exists()) {
            deviceFile.delete();
        }
        FileUtils.createFile(deviceFile);
        // write to file
        byte[] buf = new byte[4096];
        int len = 0;
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(deviceFile);
            while ((len = stream.read(buf, 0, buf.length)) > 0){
                fos.write(buf, 0, len);
            }
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
        catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        finally {
            if (fos != null) {
                try {
                    fos.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return path;
    }



    public final VINDatabase getDatabase() {
        return locate();
    }

    public final VINDatabase locate() {
        String last = null;
        if (FileUtils.isPathExists(dir)) {
            // The filter reports its winner through this array; the array that listFiles returns
            // is ignored.
            String[] holder = new String[] {""};
            new File(dir).listFiles(new LatestDirFilter(holder));
            // 找到最后一个
            if (!TextUtils.isEmpty(holder[0])) {
                last = holder[0];
            }
        }
        if (TextUtils.isEmpty(last)) {
            return null;
        }
        // 有VIN库
        String targetDir = this.dir + "/" + last;
        if (!FileUtils.isPathExists(targetDir)) {
            return null;
        }
        VINDatabase database = new VINDatabase();
        database.setPath(targetDir);
        File file = new File(targetDir + "/version");
        String version = FileUtils.readFileToString(file, "UTF-8");
        // An empty or absent version text makes the folder count as no database.
        if (!TextUtils.isEmpty(version)) {
            database.setVersion(version);
            return database;
        }
        return null;
    }

}
