/*
 * Record of one download attempt, kept as public fields and serialised with fastjson: who asked
 * for it, the file, the URLs tried, byte counts and timing. The constructor fills in device
 * details and a start time. copy produces a second record for the same attempt that keeps its
 * Guid.
 */
package com.draronex.diagnostic.fwcom.servicedriver.download;

import com.alibaba.fastjson.annotation.JSONField;
import com.draronex.diagnostic.common.AppHelper;
import com.draronex.diagnostic.common.DeviceUtils;

import appcontext.AppContextHolder;

public class DownloadLog {
    public int SyncState;
    public int Result;
    public int ResultCode;
    /**
     * Several fields go out under other JSON names, such as ResultMsg as RrrMsg and ResType as
     * Func, so readers of the JSON must use those names.
     */
    @JSONField(name = "RrrMsg")
    public String ResultMsg;
    @JSONField(name = "Func")
    public int ResType; // 文件类型

    @JSONField(name = "CodeNo")
    public String ResCode; // 文件关键字
    @JSONField(name = "ProductSN")
    public String SerialNo; // 序列号
    @JSONField(name = "OS")
    public String OSType = "Android";  // 系统类型
    public String OSVersion;   // 系统版本
    public String AppVersion;


    public long FileSize; // 文件大小
    public String FilePath; // 文件路径

    public String DownloadUrl; //请求下载的地址
    public String LastDownloadUrl; //成功下载的地址
    public long DownloadSize; // 文件下载大小
    public long DownloadIndex; // 下载起始位置
    @JSONField(name = "BeginTime")
    public long DownloadBegin; // 下载起始时间点
    @JSONField(name = "EndTime")
    public long DownloadEnd; // 下载结束时间点
    @JSONField(name = "AvgSpeed")
    public long DownloadSpeed; // 平均速率
    public boolean isPost = true;
    public DownloadState DownloadState = com.draronex.diagnostic.fwcom.servicedriver.download.DownloadState.DOWN_STATE_CREATE;

    public String Guid;

    public DownloadLog() {
        Result = -1;
        SyncState = 0;
        DownloadState = com.draronex.diagnostic.fwcom.servicedriver.download.DownloadState.DOWN_STATE_CREATE;
        OSVersion = DeviceUtils.getProductVersion();
        OSType = "Android";
        SerialNo = DeviceUtils.getSerialNo(AppContextHolder.getContext());
        AppVersion = AppHelper.getVersionName(AppContextHolder.getContext());
        DownloadState = com.draronex.diagnostic.fwcom.servicedriver.download.DownloadState.DOWN_STATE_CREATE;
        DownloadBegin = System.currentTimeMillis();
        // The Guid joins the serial number and the start time in milliseconds, so serial ABC
        // starting at 1000 gives ABC-1000. Two logs built in the same millisecond on one device
        // get the same Guid.
        Guid = SerialNo + "-" + DownloadBegin;
    }

    public DownloadLog copy() {
        // The new instance reruns the constructor's device lookups and gets a fresh start time and
        // Guid. The copied fields below then overwrite those values, so the copy keeps the
        // original Guid and DownloadBegin.
        DownloadLog log = new DownloadLog();
        log.Guid = Guid;
        log.ResType = ResType;
        log.ResCode = ResCode;
        log.SerialNo = SerialNo;
        log.OSType = OSType;
        log.OSVersion = OSVersion;
        log.AppVersion = AppVersion;
        log.FileSize = FileSize;
        log.FilePath = FilePath;
        log.Result = Result;
        log.ResultCode = ResultCode;
        log.ResultMsg = ResultMsg;
        log.DownloadUrl = DownloadUrl;
        log.DownloadSize = DownloadSize;
        log.DownloadIndex = DownloadIndex;
        log.DownloadBegin = DownloadBegin;
        log.DownloadEnd = DownloadEnd;
        log.DownloadSpeed = DownloadSpeed;
        log.SyncState = SyncState;
        log.DownloadState = DownloadState;
        log.LastDownloadUrl = LastDownloadUrl;
        return log;
    }
}
