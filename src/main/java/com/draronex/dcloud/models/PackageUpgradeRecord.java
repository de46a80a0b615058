/*
 * One package-upgrade record with version, time and status fields. The device serial, model and
 * app version are filled from the application context when the record is built. toString renders
 * it as JSON.
 */
package com.draronex.dcloud.models;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSON;
import com.draronex.diagnostic.common.AppHelper;
import com.draronex.diagnostic.common.DeviceUtils;

import appcontext.AppContextHolder;

import java.io.Serializable;

public class PackageUpgradeRecord implements Serializable {
    /**
     * 是否差量
     */
    public int PartialUpgrade;
    /**
     * 语言编号
     */
    public String LanguageCode;
    /**
     * 升级状态
     */
    public int Status = 1;
    /**
     * 序列号
     */
    public String SerialNo;
    /**
     * 设备型号
     */
    public String DeviceModel;
    /**
     * 应用程序版本
     */
    public String AppVersion;
    /**
     * 当前版本
     */
    public String OriginVersion;
    /**
     * 目标版本
     */
    public String DestVersion;
    /**
     * 升级开始时间
     */
    public String StartTime;
    /**
     * 升级结束时间
     */
    public String EndTime;
    /**
     * 项目包编号
     */
    public String PackageCode;
    /**
     * 备注
     */
    public String Remark;
    /**
     * UI 版本号
     */
    public String UiVersion;

    /**
     * AppContextHolder must already hold a context, because the three device fields are read from
     * it during construction.
     */
    public PackageUpgradeRecord() {
        SerialNo = DeviceUtils.getSerialNo(AppContextHolder.getContext());
        DeviceModel = DeviceUtils.getDeviceType(AppContextHolder.getContext());
        AppVersion = AppHelper.getVersionName(AppContextHolder.getContext());
    }

    @NonNull
    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
