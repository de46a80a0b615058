/*
 * Holds one diagnosis log record. Most of its fields are public; two private flags, isUpload and
 * isDel, are reached only through their accessors. toString prints a labelled list of most fields.
 */
package com.draronex.dcloud.models;

import java.io.Serializable;

/**
 * 诊断日志
 */
public class DiagnosisLog implements Serializable {

    public String sno;
    /**
     * reportId, duration and vehSysId are boxed, so they may be null and then print as null in
     * toString.
     */
    public Integer reportId;
    public String rep_guid;
    public String category;
    public String vehicle;
    public String packagename;
    public String time;
    public Integer duration;
    public String state;
    public String content;
    public String trace_file;
    public String att_file1;
    public String att_file2;
    public String att_file3;
    public String remarks;
    public String pack_id;
    public String pack_ver;
    public String app_ver;
    public String ui_ver;
    public String model;
    public String bill_order;
    public String cust_name;
    public String cust_email;
    public String cust_tel;
    public String cust_addr;

    public String vin;
    public String diag_path;
    public Long vehSysId;
    /**
     * Private, with bean-style accessors isUpload and setUpload, unlike the public fields above.
     */
    private boolean isUpload;
    private boolean isDel;

    /**
     * Covers every field from sno through cust_addr, plus vehSysId. vin, diag_path and both
     * private flags are left out, so two records that differ only in these print the same.
     */
    @Override
    public String toString() {
        return "DiagnosisLog{" +
                "sno='" + sno + '\'' +
                ", reportId=" + reportId +
                ", rep_guid='" + rep_guid + '\'' +
                ", category='" + category + '\'' +
                ", vehicle='" + vehicle + '\'' +
                ", packagename='" + packagename + '\'' +
                ", time='" + time + '\'' +
                ", duration=" + duration +
                ", state='" + state + '\'' +
                ", content='" + content + '\'' +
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
                '}';
    }

    /**
     * By the JavaBeans rule for boolean is-getters, this accessor and setUpload form a property
     * named upload.
     */
    public boolean isUpload() {
        return isUpload;
    }

    public boolean isDel() {
        return isDel;
    }

    public void setUpload(boolean upload) {
        isUpload = upload;
    }

    public void setDel(boolean del) {
        isDel = del;
    }
}
