/*
 * Holds the metadata record for one uploaded log file. The constructor fills in serial number,
 * model, OS version, package name and app version from the application context. The uploader sets
 * the remaining fields, then sends the record as JSON.
 */
package com.draronex.appcore.log;

import com.draronex.diagnostic.common.AppHelper;
import com.draronex.diagnostic.common.DeviceCompat;

import appcontext.AppContextHolder;

public class AppLogs {

    public String sno;
    public String model;
    public String os;
    public String packageName;
    public String appVersion;
    public String lang;
    public String uiVersion;
    public String firmwareVersion;
    public long generateTime;
    public long fileSize;
    public String filePath;
    public String repGuid;
    public int logLevel;
    public String[] label;

    public AppLogs() {
        sno = DeviceCompat.getSerialNo(AppContextHolder.getContext());
        model = DeviceCompat.getDeviceType(AppContextHolder.getContext());
        os = DeviceCompat.getOsVersion();
        packageName = AppHelper.getPackageName(AppContextHolder.getContext());
        appVersion = AppHelper.getVersionName(AppContextHolder.getContext());
    }

}
