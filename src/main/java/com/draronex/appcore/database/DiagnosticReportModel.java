/*
 * Holds one diagnostic report: identifiers, vehicle and package details, sync flags, file paths,
 * raw content, customer contact fields and timing. copy builds a field-by-field duplicate, and
 * toString renders most fields for logs.
 */
package com.draronex.appcore.database;

import app.storage.ReportConstants;

import java.util.Date;

public class DiagnosticReportModel extends ReportConstants {

    public int reportId;
    public String rep_guid;
    public String category;
    public String vehicle;
    public String packagename;
    public int duration;
    public boolean sawn;
    public boolean synced;
    public boolean thirdsynced; // 是否已同步第三方
    public String state;
    public String trace_file;
    public String att_file1;
    public String att_file2;
    public String att_file3;
    /**
     * copy assigns this array by reference, so the copy and the original share the same bytes.
     */
    public byte[] content;
    public String remarks;
    public String pack_id;
    public String pack_ver;
    public String app_ver;
    public String ui_ver;
    public String model;
    /**
     * Date is mutable and copy shares the same instance, so changing it through either report
     * changes both.
     */
    public Date time;
    public String bill_order;
    public String cust_name;
    public String cust_email;
    public String cust_tel;
    public String cust_addr;
    /**
     * A boxed Long that may be null; toString prints it as null without quotes.
     */
    public Long vehSysId;
    public String diag_path;
    public String TPMSRunParameter;

    /**
     * Every field declared in this class is assigned here, in a different order from the
     * declarations. Anything inherited from ReportConstants is left at its default. A new field
     * must be added here, or copies will lose it.
     */
    public DiagnosticReportModel copy()
    {
        DiagnosticReportModel report = new DiagnosticReportModel();
        report.category = this.category;
        report.rep_guid = this.rep_guid;
        report.trace_file = this.trace_file;
        report.app_ver = this.app_ver;
        report.ui_ver = this.ui_ver;
        report.model = this.model;
        report.state = this.state;
        report.time = this.time;
        report.duration = this.duration;
        report.reportId = this.reportId;
        report.vehicle = this.vehicle;
        report.packagename = this.packagename;
        report.sawn = this.sawn;
        report.synced = this.synced;
        report.thirdsynced = this.thirdsynced;
        report.content = this.content;
        report.att_file1 = this.att_file1;
        report.att_file2 = this.att_file2;
        report.att_file3 = this.att_file3;
        report.remarks = this.remarks;
        report.pack_id = this.pack_id;
        report.pack_ver = this.pack_ver;
        report.bill_order = this.bill_order;
        report.cust_name = this.cust_name;
        report.cust_email = this.cust_email;
        report.cust_tel = this.cust_tel;
        report.cust_addr = this.cust_addr;
        report.vehSysId = this.vehSysId;
        report.diag_path = this.diag_path;
        report.TPMSRunParameter = this.TPMSRunParameter;
        return report;
    }

    @Override
    public String toString() {
        return "{" +
                "reportId=" + reportId +
                ", rep_guid='" + rep_guid + '\'' +
                ", category='" + category + '\'' +
                ", vehicle='" + vehicle + '\'' +
                ", packagename='" + packagename + '\'' +
                ", duration=" + duration +
                ", sawn=" + sawn +
                ", synced=" + synced +
                ", thirdsynced=" + thirdsynced +
                ", state='" + state + '\'' +
                ", trace_file='" + trace_file + '\'' +
                ", att_file1='" + att_file1 + '\'' +
                ", att_file2='" + att_file2 + '\'' +
                ", att_file3='" + att_file3 + '\'' +
                ", remarks='" + remarks + '\'' +
                ", pack_id='" + pack_id + '\'' +
                ", pack_ver='" + pack_ver + '\'' +
                ", app_ver='" + app_ver + '\'' +
                ", ui_ver='" + ui_ver + '\'' +
                ", model='" + model + '\'' +
                ", bill_order='" + bill_order + '\'' +
                ", cust_name='" + cust_name + '\'' +
                ", cust_email='" + cust_email + '\'' +
                ", cust_tel='" + cust_tel + '\'' +
                ", cust_addr='" + cust_addr + '\'' +
                ", vehSysId=" + vehSysId +
                ", diag_path='" + diag_path + '\'' +
                '}';
    }
}
