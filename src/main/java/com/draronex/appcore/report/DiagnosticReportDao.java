/*
 * Keeps diagnostic reports in the diag_report table: it writes rows from report models, reads them
 * back as master-plus-detail records, pages through search results and removes rows together with
 * their files. The constructor wires a ReportRecorder into a ReportController and opens a
 * ReportDao on the given context. The recorder supplies both the trace file path used on insert
 * and the model built from temporary data. Detail content is stored as a blob that
 * BlobCodec.decode turns into JSON text, which fastjson parses into ReportTempData.
 * getCurrentDetail reads the shared currentReport field, so that field must be set before the call
 * returns anything but an empty record.
 */
package com.draronex.appcore.report;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.database.DiagnosticReportModel;
import com.draronex.appcore.database.SearchResult;
import com.draronex.diagnostic.common.DeviceCompat;

import appcontext.AppContextHolder;

import java.io.File;

import app.archive.BlobCodec;
import app.archive.FileUtils;
import app.storage.CachedDbAccess;
import app.storage.MainDatabaseHelper;
import app.storage.ReportDao;

public final class DiagnosticReportDao {
    /**
     * Report of the running session; getCurrentDetail returns an empty record while this is null.
     */
    public DiagnosticReportModel currentReport;
    public ReportController helper;
    public ReportDao database;
    public Context context;
    /**
     * Set once the front end has saved this run's report itself (the plugin's autoscan report save); the
     * end step then makes no report of its own. A start clears it.
     */
    public boolean ready;

    public DiagnosticReportDao(String path, Context context){
        this.context = context;
        ReportRecorder recorder = new ReportRecorder(this);
        this.helper = new ReportController(recorder);
        this.database = new ReportDao(this.context);
    }

    public final ReportController getHelper(){
        return helper;
    }

    /**
     * Returns the same controller as getHelper, so both names reach one object.
     */
    public final ReportController getRecorder(){
        return helper;
    }

    /**
     * A report model of the running recording built from the given data, not stored.
     */
    public final DiagnosticReportModel generateReportInfo(ReportTempData tempData){
        return helper.recorder.buildModel(tempData);
    }

    public final boolean insertReport(DiagnosticReportModel report){
        // The trace path is always taken from the recorder and overwrites whatever the model held.
        // A path to a file that no longer exists is set to null, so the row stores NULL, as it
        // does when the recorder has no path.
        if(! TextUtils.isEmpty(report.trace_file = helper.recorder.traceFile)) {
            if(!(new File(report.trace_file)).exists())
                    report.trace_file = null;
        }
        // Quotes inside values are doubled so they stay inside their SQL literal
        String sql = "INSERT INTO diag_report(rep_guid,category,vehicle,packagename,time,duration,sawn,synced,thirdsynced,state,content,trace_file,att_file1,att_file2,att_file3,remarks,pack_id,pack_ver,app_ver,ui_ver,model,bill_order,cust_name,cust_email,cust_tel,cust_addr,vehSysId,diag_path) VALUES('"
                + String.valueOf(report.rep_guid).replace("'", "''") + "',"
                + (TextUtils.isEmpty(report.category) ? "NULL" : "'" + report.category.replace("'", "''") + "'") + ","
                + (TextUtils.isEmpty(report.vehicle) ? "NULL" : "'" + CachedDbAccess.escape(report.vehicle) + "'") + ","
                + (TextUtils.isEmpty(report.packagename) ? "NULL" : "'" + report.packagename.replace("'", "''") + "'") + ","
                + report.time.getTime() + "," + report.duration + ","
                + (report.sawn ? 1 : 0) + "," + (report.synced ? 1 : 0) + ","
                + (report.thirdsynced ? 1 : 0) + ","
                + (TextUtils.isEmpty(report.state) ? "NULL" : "'" + report.state.replace("'", "''") + "'")
                + ",?,"
                + (TextUtils.isEmpty(report.trace_file) ? "NULL" : "'" + report.trace_file.replace("'", "''") + "'")
                + ",NULL,NULL,NULL,NULL,"
                + (TextUtils.isEmpty(report.pack_id) ? "NULL" : "'" + report.pack_id.replace("'", "''") + "'") + ","
                + (TextUtils.isEmpty(report.pack_ver) ? "NULL" : "'" + report.pack_ver.replace("'", "''") + "'") + ","
                + (TextUtils.isEmpty(report.app_ver) ? "NULL" : "'" + report.app_ver.replace("'", "''") + "'") + ","
                + (TextUtils.isEmpty(report.ui_ver) ? "NULL" : "'" + report.ui_ver.replace("'", "''") + "'") + ","
                + (TextUtils.isEmpty(report.model) ? "NULL" : "'" + report.model.replace("'", "''") + "'") + ","
                + (TextUtils.isEmpty(report.bill_order) ? "NULL" : "'" + report.bill_order.replace("'", "''") + "'") + ","
                + (TextUtils.isEmpty(report.cust_name) ? "NULL" : "'" + CachedDbAccess.escape(report.cust_name) + "'") + ","
                + (TextUtils.isEmpty(report.cust_email) ? "NULL" : "'" + report.cust_email.replace("'", "''") + "'") + ","
                + (TextUtils.isEmpty(report.cust_tel) ? "NULL" : "'" + report.cust_tel.replace("'", "''") + "'") + ","
                + (TextUtils.isEmpty(report.cust_addr) ? "NULL" : "'" + report.cust_addr.replace("'", "''") + "'") + ","
                + (report.vehSysId == null ? "NULL" : report.vehSysId) + ","
                + (!TextUtils.isEmpty(report.diag_path) ? "'" + CachedDbAccess.escape(report.diag_path) + "'" : "NULL")
                + ");";
        // Text fields that are empty or null become SQL NULL. Time is written as epoch
        // milliseconds, so report.time must not be null. vehSysId goes in unquoted as a number.
        boolean ok = false;
        try {
            // The content blob is the only bound argument and fills the single ? placeholder; the
            // three attachment columns and remarks are always written as NULL. Any exception is
            // printed and reported as false rather than thrown.
            ok = database.execute(sql, new Object[]{report.content});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ok;
    }

    public final int findReportIdByGuid(String guid){
        // Returns -1 when no row has this GUID or the query gives no cursor. A null guid is looked
        // up as the text "null" through String.valueOf.
        Cursor cursor = database.query("SELECT report_id FROM diag_report WHERE rep_guid='" + String.valueOf(guid).replace("'", "''") + "';");
        int reportId = -1;
        if (cursor != null) {
            if (cursor.moveToNext())
                reportId = cursor.getInt(0);
            cursor.close();
        }
        return reportId;
    }

    public final ReportDetailRecord getCurrentDetail(){
        ReportDetailRecord record = new ReportDetailRecord();
        if(currentReport != null) {
            // A missing or empty blob leaves detail null while master is still filled.
            if(null != currentReport.content && currentReport.content.length>0) {
                String text = BlobCodec.decode(currentReport.content);
                ReportTempData tmpDetail = JSON.parseObject(text,ReportTempData.class);
                record.detail = tmpDetail;
            }
            // The master comes from currentReport.copy() with its content set to null, since the
            // decoded form is already in detail.
            record.master = currentReport.copy();
            record.master.content = null;
        }
        return record;
    }

    public final ReportDetailRecord getReportDetail(int reportId, boolean withContent) {
        // Returns null when no row has this id. The blob is decoded before withContent is checked,
        // so detail is filled either way; withContent only decides whether master keeps the raw
        // bytes.
        DiagnosticReportModel master = database.findReportById(reportId);
        if(master == null)
            return null;
        ReportTempData detail = null;
        byte[] txtBinary = master.content;
        if(null != txtBinary && txtBinary.length>0) {
            String text = BlobCodec.decode(txtBinary);
            ReportTempData tmpDetail = JSON.parseObject(text,ReportTempData.class);
            detail = tmpDetail;
        }
        if(!withContent)
            master.content = null;
        if (TextUtils.isEmpty(master.remarks))
            master.remarks = "";
        ReportDetailRecord record = new ReportDetailRecord();
        record.master = master;
        record.detail = detail;
        return  record;
    }

    public final boolean updateRemarksAndContent(int reportId, String remarks, byte[] txtBinary){
        ContentValues values = new ContentValues();
        values.put("remarks", remarks);
        values.put("content", txtBinary);
        try {
            // Both columns are overwritten, so a null remarks or blob clears the stored value. The
            // update runs on the helper's readable database, and if that is reported closed the
            // helper's onOpen is called on it first.
            SQLiteDatabase db = ((MainDatabaseHelper) database.source).getReadableDatabase();
            if (!db.isOpen())
                ((MainDatabaseHelper) database.source).onOpen(db);
            // True only when at least one row matched; an unknown id or any exception gives false.
            return db.update("diag_report", values, "report_id=?", new String[]{"" + reportId}) > 0;
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public final SearchResult<DiagnosticReportModel> searchReports(String keyword, int pageIdx, int pageSize, boolean excludeBySinger){
        try {
            // keyword is used as a SQL condition. With excludeBySinger it is wrapped in
            // parentheses and joined with a filter that drops VINSCAN rows, so state='x' becomes
            // (state='x') AND category<>'VINSCAN'.
            if (excludeBySinger) {
                if (!TextUtils.isEmpty(keyword))
                    keyword = "(" + keyword + ") AND category<>'VINSCAN'";
                else
                    keyword = "category<>'VINSCAN'";
            }
            SearchResult<DiagnosticReportModel> res = database.searchReports(keyword, pageIdx, pageSize);
            // On devices whose type equals IP819TP, ignoring case, each result row gets a second
            // query for its stored content to fill TPMSRunParameter; rows without content keep
            // their value.
            if (DeviceCompat.getDeviceType(AppContextHolder.getContext()).equalsIgnoreCase("IP819TP")) {
                if(res.getData()!=null){
                    for (int i = 0; i<res.getData().length; i++) {
                        int rid = res.getData()[i].reportId;
                        ReportTempData data = database.findReportContent(rid);
                        if(data!=null){
                            res.getData()[i].TPMSRunParameter = data.getTPMSRunParameter();
                        }
                    }
                }
            }
            return res;
        } finally {

        }
    }

    public final boolean deleteReport(DiagnosticReportModel report){
        // The trace file and all three attachment files named by the model are deleted before the
        // row is removed by reportId, so the files are gone even if the row delete then fails.
        if(!TextUtils.isEmpty(report.trace_file))
            FileUtils.deleteFile(report.trace_file);
        if(!TextUtils.isEmpty(report.att_file1))
            FileUtils.deleteFile(report.att_file1);
        if(!TextUtils.isEmpty(report.att_file2))
            FileUtils.deleteFile(report.att_file2);
        if(!TextUtils.isEmpty(report.att_file3))
            FileUtils.deleteFile(report.att_file3);
        int reportId = report.reportId;
        return database.execute("DELETE FROM diag_report WHERE report_id=" + reportId + ";", null);
    }
}
