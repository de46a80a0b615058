/*
 * Reads the diag_report table through the inherited query method and turns its rows into
 * DiagnosticReportModel objects. searchReports counts the rows that match the caller's filter,
 * then fetches one time-ordered page and wraps it with paging numbers. findReportById fetches one
 * full row. Both pass each row to readReport, which fills only the fields whose columns the cursor
 * has. findReportContent reads only the content blob and parses it into a ReportTempData. Each
 * method opens and closes its own cursor.
 */
package app.storage;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.database.DiagnosticReportModel;
import com.draronex.appcore.database.SearchResult;
import com.draronex.appcore.report.ReportTempData;

import app.archive.BlobCodec;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class ReportDao extends CachedDbAccess {

    public ReportDao(Context ctx) { }

    //region [diag_report] 查询diag_reports
    public final SearchResult<DiagnosticReportModel> searchReports(
            String whereSql,
            int pageIndex,
            int pageSize) {
        // Stays 0 if the count query throws or finds nothing, which skips the page query and
        // yields an empty page with total 0.
        int total = 0;
        List<DiagnosticReportModel> bufList = new ArrayList<>();
        // whereSql is raw SQL without the WHERE keyword, and null or empty means no filter; the
        // count and page queries use the same text, so total and data agree.
        String select = TextUtils.isEmpty(whereSql) ? "" : "WHERE " + whereSql;
        // The list leaves out content, bill_order and every cust_* column except cust_name, so
        // search results keep those model fields at their defaults.
        String columns = "report_id,rep_guid,category,vehicle,packagename,time,duration,sawn,synced,thirdsynced,state,trace_file,att_file1,att_file2,att_file3,remarks,pack_id,pack_ver,app_ver,ui_ver,model,vehSysId,diag_path,cust_name";
        if (TextUtils.isEmpty(columns)) {
            columns = "*";
        }
        // Count
        String sql = "SELECT COUNT(*) FROM diag_report " +
                (TextUtils.isEmpty(whereSql) ? "" : "WHERE " + whereSql) +
                ";";
        Cursor cursor = null;
        try {
            cursor = query(sql);
            if (cursor.getCount() > 0) {
                cursor.moveToNext();
                total = cursor.getInt(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
        if (total > 0) {
            // pageIndex is zero-based: with pageIndex 2 and pageSize 20 this appends LIMIT 20
            // OFFSET 40, which gives matches 41 to 60 in newest-first order.
            sql = "SELECT " + columns + " " +
                    "FROM diag_report " + select + " " +
                    "ORDER BY time DESC " +
                    "LIMIT " + pageSize + " OFFSET " + (pageIndex * pageSize) +
                    ";";
            try {
                cursor = query(sql);
                if (cursor != null) {
                    // If a read fails partway through, the rows already read are kept, so a page
                    // can be short while total stays unchanged.
                    while (cursor.moveToNext()) {
                        DiagnosticReportModel item = readReport(cursor);
                        bufList.add(item);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The close comes after the try, so the cursor is released even when reading fails; a
            // failing close is only logged.
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                cursor = null;
            }
        }
        SearchResult<DiagnosticReportModel> paging = new SearchResult<>();
        // The array is sized to the rows that were read, so it is empty rather than null when
        // nothing matched.
        paging.setData(new DiagnosticReportModel[bufList.size()]);
        if (bufList.size() > 0) {
            bufList.toArray(paging.getData());
        }
        paging.setPageIndex(pageIndex);
        paging.setPageSize(pageSize);
        // total is the full match count, not the page length.
        paging.setTotal(total);
        return paging;
    }
    //endregion

    //region [diag_report] 根据report_id查找记录
    public final DiagnosticReportModel findReportById(int reportId) {
        // Stays null when the query gives no cursor or no row has this id; SELECT * fills every
        // field, content included.
        DiagnosticReportModel model = null;
        // Query
        String sql = "SELECT * FROM diag_report " +
                "WHERE report_id=" + reportId + ";";
        Cursor cursor = query(sql);
        if (cursor == null) {
            return model;
        } else {
            if (cursor.moveToNext()) {
                model = readReport(cursor);
            }
            cursor.close();
            cursor = null;
        }
        return model;
    }
    //endregion

    //region [diag_report] 读取诊断报告
    public final DiagnosticReportModel readReport(Cursor cursor) {
        // Maps the cursor's current row without moving the cursor or closing it, which stays the
        // caller's job. getColumnIndex returns -1 for a missing column, and that field keeps its
        // default, so the same method serves both the narrow search query and SELECT * queries.
        DiagnosticReportModel model = new DiagnosticReportModel();
        int colIndex;
        // Fields
        colIndex = cursor.getColumnIndex("report_id");
        if (colIndex > -1)
            model.reportId = cursor.getInt(colIndex);
        colIndex = cursor.getColumnIndex("rep_guid");
        if (colIndex > -1)
            model.rep_guid = cursor.getString(colIndex);
        colIndex = cursor.getColumnIndex("category");
        if (colIndex > -1)
            model.category = cursor.getString(colIndex);
        colIndex = cursor.getColumnIndex("vehicle");
        if (colIndex > -1)
            model.vehicle = cursor.getString(colIndex);
        colIndex = cursor.getColumnIndex("packagename");
        if (colIndex > -1)
            model.packagename = cursor.getString(colIndex);
        colIndex = cursor.getColumnIndex("time");
        if (colIndex > -1) {
            try {
                // time holds epoch milliseconds; if reading it throws, the date is set to null and
                // the rest of the row is still read.
                model.time = new Date(cursor.getLong(colIndex));
            } catch (Exception e1) {
                model.time = null;
            }
        }
        colIndex = cursor.getColumnIndex("duration");
        if (colIndex > -1)
            model.duration = cursor.getInt(colIndex);
        colIndex = cursor.getColumnIndex("sawn");
        // Flags are stored as integers and only values above zero count as true.
        if (colIndex > -1)
            model.sawn = cursor.getInt(colIndex) > 0;
        colIndex = cursor.getColumnIndex("synced");
        if (colIndex > -1)
            model.synced = cursor.getInt(colIndex) > 0;
        colIndex = cursor.getColumnIndex("thirdsynced");
        if (colIndex > -1)
            model.thirdsynced = cursor.getInt(colIndex) > 0;
        colIndex = cursor.getColumnIndex("state");
        if (colIndex > -1)
            model.state = cursor.getString(colIndex);
        colIndex = cursor.getColumnIndex("content");
        if (colIndex > -1)
            model.content = cursor.getBlob(colIndex);
        colIndex = cursor.getColumnIndex("trace_file");
        if (colIndex > -1)
            model.trace_file = cursor.getString(colIndex);
        colIndex = cursor.getColumnIndex("att_file1");
        if (colIndex > -1)
            model.att_file1 = cursor.getString(colIndex);
        colIndex = cursor.getColumnIndex("att_file2");
        if (colIndex > -1)
            model.att_file2 = cursor.getString(colIndex);
        colIndex = cursor.getColumnIndex("att_file3");
        if (colIndex > -1)
            model.att_file3 = cursor.getString(colIndex);
        colIndex = cursor.getColumnIndex("remarks");
        if (colIndex > -1)
            model.remarks = cursor.getString(colIndex);
        colIndex = cursor.getColumnIndex("pack_id");
        if (colIndex > -1)
            model.pack_id = cursor.getString(colIndex);
        colIndex = cursor.getColumnIndex("pack_ver");
        if (colIndex > -1)
            model.pack_ver = cursor.getString(colIndex);
        colIndex = cursor.getColumnIndex("app_ver");
        if (colIndex > -1)
            model.app_ver = cursor.getString(colIndex);
        colIndex = cursor.getColumnIndex("ui_ver");
        if (colIndex > -1)
            model.ui_ver = cursor.getString(colIndex);
        colIndex = cursor.getColumnIndex("model");
        if (colIndex > -1)
            model.model = cursor.getString(colIndex);
        colIndex = cursor.getColumnIndex("bill_order");
        if (colIndex > -1)
            model.bill_order = cursor.getString(colIndex);
        colIndex = cursor.getColumnIndex("cust_name");
        if (colIndex > -1)
            model.cust_name = cursor.getString(colIndex);
        colIndex = cursor.getColumnIndex("cust_email");
        if (colIndex > -1)
            model.cust_email = cursor.getString(colIndex);
        colIndex = cursor.getColumnIndex("cust_tel");
        if (colIndex > -1)
            model.cust_tel = cursor.getString(colIndex);
        colIndex = cursor.getColumnIndex("cust_addr");
        if (colIndex > -1)
            model.cust_addr = cursor.getString(colIndex);
        colIndex = cursor.getColumnIndex("vehSysId");
        if (colIndex > -1)
            model.vehSysId = cursor.getLong(colIndex);
        colIndex = cursor.getColumnIndex("diag_path");
        if (colIndex > -1)
            model.diag_path = cursor.getString(colIndex);
        return model;
    }
    //endregion

    //region [diag_report] 读取诊断报告临时数据
    public final ReportTempData findReportContent(int reportId) {
        // Stays null when there is no cursor, no matching row, or the blob is null or empty.
        ReportTempData rtd = null;
        // Query
        String sql = "SELECT content FROM diag_report " +
                "WHERE report_id=" + reportId + ";";
        Cursor cursor = query(sql);
        if (cursor == null) {
            return rtd;
        }
        try {
        if (cursor.moveToNext()) {
            int colIndex = cursor.getColumnIndex("content");
            if (colIndex > -1) {
                byte[] data = cursor.getBlob(colIndex);
                if ((null != data) && (data.length > 0)) {
                    // The blob is decoded with BlobCodec and parsed as JSON; any exception from
                    // either step reaches the caller, and the finally still closes the cursor.
                    rtd = JSON.parseObject(BlobCodec.decode(data), ReportTempData.class);
                }
            }
        }
        } finally {
            cursor.close();
        }
        cursor = null;
        return rtd;
    }
    //endregion
}
