/*
 * Keeps a local SQLite table of download records and uploads them to the cloud upgrade service
 * through the machine's Handler. Add and update messages carrying a DownloadLog write its row into
 * download_log. When the record is finished, its URL is checked against the last known one for a
 * CDN switch report, and an upload run is queued three seconds out. A report run reads every row,
 * deletes rows already marked synced, holds back same-day failures and sends the rest, then
 * deletes or marks the rows it sent. Runs are queued only through scheduleReport, which starts the
 * worker if needed and does not queue a report while one is pending.
 */
package com.draronex.appcore.report;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.draronex.appcore.DiagnosticAppManager;
import com.draronex.dcloud.NetPadCloudUpgradeService;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.parameter.ReportDownloadLogsParameter;
import com.draronex.dcloud.parameter.ReportSwitchCDNActionParameter;
import com.draronex.diagnostic.common.DeviceUtils;
import com.draronex.diagnostic.common.NetworkUtils;
import com.draronex.diagnostic.common.TextFormats;
import com.draronex.diagnostic.common.WorkerMachine;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadLog;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadState;

import appcontext.AppContextHolder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;

import logging.FormatLogger;

import app.storage.DownloadLogDao;
import app.storage.MainDatabaseHelper;

import pinyin.ArrayUtils;

public final class DownloadLogReporter extends WorkerMachine {
    /**
     * Message codes handled in processMessage; only the report code is checked with hasMessages,
     * so only report requests are deduplicated.
     */
    private static final int MSG_ON_DOWNLOAD_REPORT = 10000;
    private static final int MSG_ON_ADD_DOWNLOAD_LOG = 10001;
    private static final int MSG_ON_UPDATE_DOWNLOAD_LOG = 10002;
    public DiagnosticAppManager app;
    /**
     * Built in the constructor from the server settings' cloud upgrade URI, and used for both the
     * record upload and the CDN switch report.
     */
    public NetPadCloudUpgradeService uploadService = null;
    /**
     * The URL part matched by URL_PATTERN in the last accepted download; starts empty, so the
     * first finished download only stores its value and reports nothing.
     */
    public String domain = "";
    public DownloadLogDao downloadLogDao;

    /**
     * Dereferences the settings chain of app at once, so app and its client configuration must
     * already exist when this is constructed.
     */
    public DownloadLogReporter(DiagnosticAppManager app) {
        downloadLogDao = new DownloadLogDao(AppContextHolder.getContext());
        this.app = app;
        uploadService = new NetPadCloudUpgradeService(app.clientConfig.manager.settings.getServerSettings().getCloudUpgradeServiceUri());
    }

    @Override
    public final void processMessage(Message msg) {
        switch (msg.what) {
            case MSG_ON_ADD_DOWNLOAD_LOG:
                // msg.obj must be a DownloadLog; every column is written, including Guid, which
                // later updates and deletes use as the key.
                DownloadLog downloadLog = (DownloadLog) msg.obj;
                SQLiteDatabase insertDb = ((MainDatabaseHelper) downloadLogDao.dbHelper).getWritableDatabase();
                ContentValues insertValues = new ContentValues();
                insertValues.put("Guid", downloadLog.Guid);
                insertValues.put("ResType", downloadLog.ResType);
                insertValues.put("ResCode", downloadLog.ResCode);
                insertValues.put("OSVersion", downloadLog.OSVersion);
                insertValues.put("AppVersion", downloadLog.AppVersion);
                insertValues.put("DownloadUrl", downloadLog.DownloadUrl);
                insertValues.put("DownloadSize", downloadLog.DownloadSize);
                insertValues.put("DownloadIndex", downloadLog.DownloadIndex);
                insertValues.put("FileSize", downloadLog.FileSize);
                insertValues.put("Result", downloadLog.Result);
                insertValues.put("ResultCode", downloadLog.ResultCode);
                insertValues.put("ResultMsg", downloadLog.ResultMsg);
                insertValues.put("DownloadBegin", downloadLog.DownloadBegin);
                insertValues.put("DownloadEnd", downloadLog.DownloadEnd);
                insertValues.put("DownloadSpeed", downloadLog.DownloadSpeed);
                insertValues.put("FilePath", downloadLog.FilePath);
                insertValues.put("SyncState", downloadLog.SyncState);
                // The finish handling below runs whatever the insert's outcome, since its return
                // value is not looked at.
                insertDb.insert("download_log", null, insertValues);

                // Only finished downloads lead to a CDN check and a report run 3 seconds later;
                // records in other states wait in the table for a run queued some other way.
                if (downloadLog.DownloadState == DownloadState.DOWN_STATE_FINISH) {
                    reportSwitchCdn(downloadLog);
                    scheduleReport(3);
                }
                break;
            case MSG_ON_UPDATE_DOWNLOAD_LOG:
                downloadLog = (DownloadLog) msg.obj;
                SQLiteDatabase updateDb = ((MainDatabaseHelper) downloadLogDao.dbHelper).getWritableDatabase();
                ContentValues updateValues = new ContentValues();
                // Only the progress and result columns are rewritten; Guid, resource fields,
                // versions, URL and DownloadBegin keep their inserted values, and a Guid with no
                // row changes nothing and creates no row.
                updateValues.put("DownloadSize", downloadLog.DownloadSize);
                updateValues.put("DownloadIndex", downloadLog.DownloadIndex);
                updateValues.put("FileSize", downloadLog.FileSize);
                updateValues.put("Result", downloadLog.Result);
                updateValues.put("ResultCode", downloadLog.ResultCode);
                updateValues.put("ResultMsg", downloadLog.ResultMsg);
                updateValues.put("DownloadEnd", downloadLog.DownloadEnd);
                updateValues.put("DownloadSpeed", downloadLog.DownloadSpeed);
                updateValues.put("FilePath", downloadLog.FilePath);
                updateValues.put("SyncState", downloadLog.SyncState);
                updateDb.update("download_log", updateValues, "Guid = ?", new String[]{String.valueOf(downloadLog.Guid)});
                //更新后判断是否是处于下载完成的状态
                if (downloadLog.DownloadState == DownloadState.DOWN_STATE_FINISH) {
                    reportSwitchCdn(downloadLog);
                    scheduleReport(3);
                }
                break;
            case MSG_ON_DOWNLOAD_REPORT:
                // An inactive device returns without rescheduling, so reporting stops until
                // something else calls scheduleReport.
                if (!DeviceUtils.isActivated(AppContextHolder.getContext())) {
                    return;
                }
                String ticket = app.packageLoader.getTicket();
                // No network or an empty ticket retries the whole run in 60 seconds; only the
                // empty ticket case is logged.
                if (!NetworkUtils.isNetworkAvailable(AppContextHolder.getContext())
                        || TextUtils.isEmpty(ticket)) {
                    if (TextUtils.isEmpty(ticket)) {
                        FormatLogger.logWithTag("WARING", true, "%s session is disable, need login...", "DownloadLog");
                    }
                    scheduleReport(60);
                    return;
                }
                // Records handed to par.parse below form the upload; both the emptiness check and
                // the post-success cleanup read them back through getDownloadLogs.
                ReportDownloadLogsParameter par = new ReportDownloadLogsParameter();
                par.Ticket = ticket;
                par.CultureInfo = app.clientConfig.manager.settings.getCultureSettings().getCulture();
                SQLiteDatabase database = ((MainDatabaseHelper) downloadLogDao.dbHelper).getWritableDatabase();
                // All null arguments read every row and column in no set order; rows are copied
                // into objects and the cursor closed before the loop below deletes anything.
                Cursor mCursor = database.query("download_log",
                        null, null, null, null, null, null);
                List<DownloadLog> downloadLogs = new ArrayList<>();
                while (mCursor != null && mCursor.moveToNext()) {
                    DownloadLog item = new DownloadLog();
                    item.Guid = mCursor.getString(mCursor.getColumnIndexOrThrow("Guid"));
                    item.ResType = mCursor.getInt(mCursor.getColumnIndexOrThrow("ResType"));
                    item.ResCode = mCursor.getString(mCursor.getColumnIndexOrThrow("ResCode"));
                    item.OSVersion = mCursor.getString(mCursor.getColumnIndexOrThrow("OSVersion"));
                    item.AppVersion = mCursor.getString(mCursor.getColumnIndexOrThrow("AppVersion"));
                    item.DownloadUrl = mCursor.getString(mCursor.getColumnIndexOrThrow("DownloadUrl"));
                    item.FileSize = mCursor.getLong(mCursor.getColumnIndexOrThrow("FileSize"));
                    item.FilePath = mCursor.getString(mCursor.getColumnIndexOrThrow("FilePath"));
                    item.Result = mCursor.getInt(mCursor.getColumnIndexOrThrow("Result"));
                    item.ResultCode = mCursor.getInt(mCursor.getColumnIndexOrThrow("ResultCode"));
                    item.ResultMsg = mCursor.getString(mCursor.getColumnIndexOrThrow("ResultMsg"));
                    item.DownloadBegin = mCursor.getLong(mCursor.getColumnIndexOrThrow("DownloadBegin"));
                    item.DownloadEnd = mCursor.getLong(mCursor.getColumnIndexOrThrow("DownloadEnd"));
                    item.DownloadSpeed = mCursor.getLong(mCursor.getColumnIndexOrThrow("DownloadSpeed"));
                    item.DownloadSize = mCursor.getLong(mCursor.getColumnIndexOrThrow("DownloadSize"));
                    item.DownloadIndex = mCursor.getLong(mCursor.getColumnIndexOrThrow("DownloadIndex"));
                    item.SyncState = mCursor.getInt(mCursor.getColumnIndexOrThrow("SyncState"));

                    downloadLogs.add(item);
                }
                mCursor.close();

                for (DownloadLog downloadLog_ : downloadLogs) {
                    // A nonzero SyncState marks a row whose upload succeeded but whose delete did
                    // not, so it is removed now and not sent again.
                    if (downloadLog_.SyncState != 0) {
                        downloadLogDao.deleteByGuid(downloadLog_.Guid);
                        continue;
                    }
                    //处理非成功记录，本次需要处理：
                    //1. 从备份记录中，如果失败，仅当是同一天的，过了这一天，则一定是成功的。
                    if (downloadLog_.Result == -1) {
                        // Calendar fields use the default time zone. Example: a failure begun
                        // yesterday at 23:50 and checked today at 00:10 differs in DAY_OF_MONTH,
                        // so it is sent with Result 1; one begun today is skipped and stays
                        // stored.
                        long begin = downloadLog_.DownloadBegin;
                        Calendar origin = Calendar.getInstance();
                        origin.setTimeInMillis(begin);
                        int oyear = origin.get(Calendar.YEAR);
                        int omonth = origin.get(Calendar.MONTH);
                        int oday = origin.get(Calendar.DAY_OF_MONTH);

                        Calendar today = Calendar.getInstance();
                        int tyear = today.get(Calendar.YEAR);
                        int tmonth = today.get(Calendar.MONTH);
                        int tday = today.get(Calendar.DAY_OF_MONTH);

                        if (oyear != tyear || omonth != tmonth || oday != tday) {
                            // Only the in-memory copy changes; the stored row keeps -1 until it is
                            // sent and removed.
                            downloadLog_.Result = 1;
                        } else {
                            continue;
                        }
                    }

                    par.parse(downloadLog_);
                }
                // Nothing to send returns without rescheduling; held-back same-day failures wait
                // for the next run.
                if (ArrayUtils.isEmpty(par.getDownloadLogs())) {
                    FormatLogger.info("%s report download logs, no logs...", "DownloadLog");
                    return;
                }

                // Called synchronously on the handler's thread; a null or failed result leaves
                // every row in place for a later run, with no retry queued here.
                OperatingResult result = uploadService.reportDownloadRecords(par);
                if (result == null) {
                    FormatLogger.error("%s report download logs error, result is null...", "DownloadLog");
                    return;
                }
                if (result.isSuccess()) {
                    FormatLogger.info("%s report download logs success...", "DownloadLog");

                    for (DownloadLog downloadLog_ : par.getDownloadLogs()) {
                        // A count of zero or less is treated as not deleted; the SyncState set
                        // here makes the next run's check delete the row instead of uploading it
                        // again.
                        if (downloadLogDao.deleteByGuid(downloadLog_.Guid) <= 0) {
                            // Could not delete: mark the record as synced instead
                            SQLiteDatabase syncDb = ((MainDatabaseHelper) downloadLogDao.dbHelper).getWritableDatabase();
                            ContentValues syncValues = new ContentValues();
                            syncValues.put("SyncState", Long.valueOf(1L));
                            syncDb.update("download_log", syncValues, "Guid = ?", new String[]{downloadLog_.Guid});
                        }
                    }
                } else {
                    FormatLogger.error("%s report download logs error...%d", "DownloadLog", result.ErrorCode);
                }
                break;
        }
    }

    /**
     * Takes the text matched by URL_PATTERN in the download URL and reports a switch from domain
     * to it only when both are non-empty, they differ, Result is 1 and isPost is set. domain moves
     * only after a successful report, so a failed one is tried again on the next finished download
     * with the same match.
     */
    public final void reportSwitchCdn(DownloadLog downloadLog) {
        String to = null;
        Matcher m;
        if (!TextUtils.isEmpty(downloadLog.DownloadUrl) && (m = TextFormats.URL_PATTERN.matcher(downloadLog.DownloadUrl)).find()) {
            to = m.group(0);
        }

        // If either side is empty nothing is reported; an empty domain takes the new value, which
        // is null when the URL had no match, so the next call skips too.
        if (TextUtils.isEmpty(domain) || TextUtils.isEmpty(to)) {
            FormatLogger.info("%s report switch CDN action skips. (Domain empty)", "DownloadLog");
            if (TextUtils.isEmpty(domain)) {
                domain = to;
            }
            return;
        }

        // Example: domain holds A and a posted download with Result 1 matches B, so From A To B is
        // sent; a later download matching B sees equal values and skips.
        if (!TextUtils.equals(to, domain) && downloadLog.Result == 1 && downloadLog.isPost) {
            FormatLogger.info("%s report switch CDN action start.", "DownloadLog");

            ReportSwitchCDNActionParameter pars = new ReportSwitchCDNActionParameter();
            pars.From = domain;
            pars.To = to;
            pars.Remark = "";

            OperatingResult result = uploadService.reportSwitchAction(pars);
            if (result == null) {
                FormatLogger.error("%s report switch CDN action error. (Result empty)","DownloadLog");
                return;
            }

            if (!result.isSuccess()) {
                FormatLogger.error("%s report switch CDN action error. (Code: %d)","DownloadLog", result.ErrorCode);
                return;
            }

            domain = to;
            FormatLogger.info("%s report switch CDN action success.", "DownloadLog");
        } else {
            FormatLogger.info("%s report switch CDN action skips. (No Need)", "DownloadLog");
        }
    }

    @Override
    public final void onStartChecked() throws Exception {
        super.onStartChecked();
        scheduleReport(40);
    }

    /**
     * Seconds become milliseconds for the delay. A pending report is left as is, not moved: a 60
     * second retry already waiting still fires at its own time when a finish asks for 3 seconds. A
     * null handler drops the request.
     */
    public final void scheduleReport(long second) {
        ensureStarted();
        Handler handler = getHandlerOrNull();
        if (handler != null) {
            if (!handler.hasMessages(MSG_ON_DOWNLOAD_REPORT)) {
                handler.sendMessageDelayed(handler.obtainMessage(MSG_ON_DOWNLOAD_REPORT), second * 1000);
            }
        }
    }
    /**
     * Starts the machine through startAndReport only when isStarted is false, so scheduleReport
     * reads the handler only after a start attempt.
     */
    public final void ensureStarted() {
        if (isStarted()) {
            return;
        }
        startAndReport();
    }
}
