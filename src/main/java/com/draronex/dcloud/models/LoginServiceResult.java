/*
 * Login response: account details, notices, the account's devices, and a service configuration.
 * isAuthorizationExpires judges trial expiry from ServiceSet, LastLogin and Timestamp. Nested
 * types model the devices (Device) and the service configuration with its service-point groups
 * (DevSvcSetConfig, ServiceSetInstance).
 */
package com.draronex.dcloud.models;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.util.Date;

public class LoginServiceResult extends PadCloudWebServiceResult {

    /**
     * Values of Status, matching the states listed in its comment.
     */
    public static final int LOGIN_STATUS_NORMAL = 0x00;
    public static final int LOGIN_STATUS_ACCOUNT_NOT_ACTIVATED = 0x01;
    public static final int LOGIN_STATUS_ACCOUNT_NOT_MATCHED = 0x02;
    public static final int LOGIN_STATUS_ACCOUNT_EXCEPTION = 0x03;
    public static final int LOGIN_STATUS_UNKNOWN_EXCEPTION = 0x04;

    /**
     * 登录状态 0：正常登录，1：账户未激活，2：当前设备未能使用当前账户，3：账户异常，4：未知异常
     */
    public int Status;
    /**
     * 时间戳
     */
    public long Timestamp;
    /**
     * 账户名称
     */
    public String AccountName;
    /**
     * 昵称
     */
    public String NickName;
    /**
     * 手机号码
     */
    public String Phone;
    /**
     * 手机认证
     */
    public Boolean PhoneValid;
    /**
     * 注册时间
     */
    public Date CreateTime;
    /**
     * 电子邮箱
     */
    public String Email;
    /**
     * 电子邮箱是否已通过验证
     */
    public Boolean EmailValid;
    /**
     * 上一次登录时间
     */
    public Date LastLogin;
    /**
     * 上一次锁定时间
     */
    public Date LastLock;
    /**
     * 序列号
     */
    public String SerialNo;
    /**
     * 服务区域
     */
    public String ServerCode;
    /**
     * 升级服务器地址
     */
    public String UpgradeServer;
    /**
     * 产品文化信息
     */
    public String ProductCultureInfo;
    /**
     * 是否有公告
     */
    public Boolean HasNotice;
    /**
     * 公告标题
     */
    public String NoticeTitle;
    /**
     * 公告内容
     */
    public String[] NoticeContent;
    /**
     * 设备集合
     */
    public Device[] AllDevices;
    /**
     * 服务配置集合
     */
    public DevSvcSetConfig ServiceSet;

    /**
     * Kept out of JSON in both directions, so the is-prefixed method is not treated as a property.
     */
    @JSONField(deserialize = false, serialize = false)
    public boolean isAuthorizationExpires() {
        // Without a service configuration, the account never counts as expired.
        if (ServiceSet == null) {
            return false;
        }

        // A missing or non-positive registration time, timestamp or last login counts as expired.
        if (ServiceSet.RegTime == null
          || ServiceSet.RegTime.getTime() <= 0L
          || Timestamp <= 0L
          || LastLogin == null
          || LastLogin.getTime() <= 0L) {
            return true;
        }
        // Elapsed time is measured up to LastLogin, not the device clock.
        long now = LastLogin.getTime();
        long reg = ServiceSet.RegTime.getTime();
        // TrialDays is an Integer. If it is null, unboxing it here throws NullPointerException.
        long days = ServiceSet.TrialDays;
        // 试用总小时数减去自注册以来已过的小时数
        if ((days * 24) - (now - reg) / (1000 * 60 * 60) <= 0 && days != 30) {
            return true;
        }

        return false;
    }

    /**
     * 下列为用到的内部类===========================================================================
     */
    public static class Device {

        /**
         * 序列号
         */
        public String SerialNo;
        /**
         * 设备名
         */
        public String DeviceName;
        /**
         * 激活码
         */
        public String ActiveCode;
        /**
         * 激活时间
         */
        public Date ActiveTime;
        /**
         * 出货时间
         */
        public Date ProductTime;
        /**
         * 设备ID
         */
        public String DeviceId;
        /**
         * 设备类型
         */
        public String DeviceType;
        /**
         * PID
         */
        public String PID;
        /**
         * 客户号
         */
        public String OrgID;
        /**
         * 设备描述
         */
        public String Characters;
        /**
         * 系统版本
         */
        public String OSVersion;
        /**
         * 应用版本
         */
        public String AppVersion;
        /**
         * 账号
         */
        public String AccountName;
        /**
         * 是否有服务集合
         */
        public Boolean ServiceSet;
        /**
         * 是否允许通过PC工具激活
         */
        public Boolean PCTool;
    }

    /**
     * Service configuration for a device. isAuthorizationExpires reads RegTime and TrialDays from
     * it.
     */
    public static class DevSvcSetConfig implements Serializable {
        /**
         * Starts at −1 when no value is supplied.
         */
        public long ExpireDate = -1;
        /**
         * 注册时间
         */
        public Date RegTime;
        /**
         * 试用天数
         */
        public Integer TrialDays;
        /**
         * 设备序列号
         */
        public String DevID;
        /**
         * 设备授权服务点
         */
        public ServiceSetInstance[] SvcSets;
    }

    /**
     * One service-point group. Each has its own include or exclude lists for special functions,
     * vehicle series and zones, plus activation and deadline dates.
     */
    public static class ServiceSetInstance implements Serializable {
        /**
         * 服务点组名称
         */
        public String Name;
        /**
         * 是否永久
         */
        public boolean IsForever;
        /**
         * 是否有特殊功能
         */
        public Boolean HaveSFunc;
        /**
         * 是否排除特殊功能
         */
        public Boolean IsSFuncsExcept;
        /**
         * 特殊功能列表
         */
        public String[] SFuncs;
        /**
         * 是否有车系列表
         */
        public Boolean HaveVehSoft;
        /**
         * 是否排除车系
         */
        public Boolean IsVehSoftsExcept;
        /**
         * 车系列表
         */
        public String[] VehSofts;
        /**
         * 是否有专区列表
         */
        public Boolean HaveZone;
        /**
         * 是否排除专区
         */
        public Boolean IsZonesExcept;
        /**
         * 专区列表
         */
        public String[] Zones;
        /**
         * 是否有OBDII
         */
        public Boolean HaveOBDII;
        /**
         * 激活日期
         */
        public Date ActiveTime;
        /**
         * 激活截止日期
         */
        public Date Deadline;
    }
}
