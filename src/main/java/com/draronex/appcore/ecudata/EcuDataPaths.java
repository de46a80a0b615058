/*
 * Builds and walks local folders for ECU data kept under the app's user data path. getUserDataDir
 * gives the fixed user-upload folder, which the worker lists and also strips from upload paths.
 * collectFiles fills an EcuDataLocalModel by walking a folder tree. ensureLocalDir turns a cloud
 * file URL into a local download folder that mirrors the cloud path, creating that folder when it
 * is absent. Nothing is cached, so each call reads the user data path again.
 */
package com.draronex.appcore.ecudata;

import android.text.TextUtils;

import diagnosis.paths.UserDataPaths;

import appcontext.AppContextHolder;

import java.io.File;
import java.net.URI;

public final class EcuDataPaths {

    /**
     * Adds a separator only when the base path lacks a trailing one, so a base of /data/u and a
     * base of /data/u/ both give /data/u/ECU_DATA/ followed by the fixed subfolder.
     */
    public static String getUserDataDir() {

        String strUserDataPath = UserDataPaths.getUserDataPath(AppContextHolder.getContext());
        String fileBase = null;
        if (strUserDataPath.endsWith("/")) {
            fileBase = strUserDataPath + "ECU_DATA/用户数据";
        } else {
            fileBase = strUserDataPath + "/ECU_DATA/用户数据";
        }
        return fileBase;

    }

    /**
     * Walks path depth first and adds each entry whose name contains filterKey to model.dirs or
     * model.files. The match is case-sensitive, and an empty key lets every entry through.
     * Directories are searched even when their own name fails the filter, so a matching a.bin
     * inside an unmatched folder still appears. A missing or unreadable path gives null from
     * listFiles and adds nothing.
     */
    public static void collectFiles(EcuDataLocalModel model, String path, String filterKey) {
        File[] files = new File(path).listFiles();
        if (null != files && files.length > 0) {
            for (File file : files) {
                if (file.isDirectory()) {
                    EcuDataLocalModel.DirEntry dirSub = new EcuDataLocalModel.DirEntry();
                    dirSub.name = file.getName();
                    dirSub.path = file.getPath();

                    boolean bAllow = true;
                    if (!TextUtils.isEmpty(filterKey)) {
                        if (file.getName().contains(filterKey) == false) {
                            bAllow = false;
                        }
                    }
                    if (bAllow) {
                        model.dirs.add(dirSub);
                    }


                    EcuDataPaths.collectFiles(model, file.getPath(), filterKey);
                } else {
                    EcuDataLocalModel.FileEntry subFileItem = new EcuDataLocalModel.FileEntry();
                    subFileItem.name = file.getName();
                    subFileItem.path = file.getPath();
                    subFileItem.size = file.length();

                    boolean bAllow = true;
                    if (!TextUtils.isEmpty(filterKey)) {
                        if (file.getName().contains(filterKey) == false) {
                            bAllow = false;
                        }
                    }

                    if (bAllow) {
                        model.files.add(subFileItem);
                    }
                }
            }
        }
    }


    public static String ensureLocalDir(String cloudFileUrl) {
        //logic to create local directory(refer to the cloud file's path)
        URI uri = URI.create(cloudFileUrl);
        String pathUri = uri.getPath();
        String strParentPath = "";
        if (!TextUtils.isEmpty(pathUri)) {
            strParentPath = pathUri.substring(0, pathUri.lastIndexOf("/"));
        }

        //将云端路径 /ECUData/HD_NEW/ 映射为本地 /ECUData/HD/
        if (!TextUtils.isEmpty(strParentPath) && strParentPath.startsWith("/ECUData/HD_NEW/")) {
            // The prefix includes a trailing slash, so a file sitting directly in /ECUData/HD_NEW
            // has the parent /ECUData/HD_NEW and keeps it unchanged.
            strParentPath = strParentPath.replaceFirst("/ECUData/HD_NEW/", "/ECUData/HD/");
        }


        // Any .. segment throws IllegalArgumentException before a folder is made; enqueueDownload
        // catches this and reports error 30103.
        for (String segment : strParentPath.split("/")) {
            if ("..".equals(segment)) {
                throw new IllegalArgumentException("invalid cloud file path: " + cloudFileUrl);
            }
        }

        // The parent path is appended directly, with no separator added.
        String targetDir = UserDataPaths.getUserDataPath(AppContextHolder.getContext()) + strParentPath;
        File directory = new File(targetDir);
        if (!directory.exists()) {
            directory.mkdirs();
        }
        return targetDir;
    }

}
