/*
 * Holds one record returned after reporting a VIN that matched no vehicle series, and moves it
 * between Android components as a Parcelable. writeToParcel writes the id and then seven strings,
 * and the Parcel constructor, which CREATOR calls when unparceling, reads them back in the same
 * order. toString renders the same fields as text.
 */
package com.draronex.dcloud.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * [反馈未匹配车系返回结果]<br>
 */
public class ReportUnknownVinResult implements Parcelable {

    /**
     * Required by the Parcelable contract; Android looks up this static field by name to rebuild
     * single instances and arrays.
     */
    public static final Parcelable.Creator<ReportUnknownVinResult> CREATOR = new Parcelable.Creator<ReportUnknownVinResult>() {
        @Override
        public ReportUnknownVinResult createFromParcel(Parcel source) {
            return new ReportUnknownVinResult(source);
        }

        @Override
        public ReportUnknownVinResult[] newArray(int size) {
            return new ReportUnknownVinResult[size];
        }
    };


    /**
     * [ID]
     */
    private int id;

    /**
     * [车架号]
     */
    private String vin;

    /**
     * [设备序列号]
     */
    private String sno;

    /**
     * [应用版本号]
     */
    private String ver;

    /**
     * [应用更新时间]
     */
    private String uptime;

    /**
     * [处理状态]
     */
    private String state;

    /**
     * [处理人员]
     */
    private String oper_man;

    /**
     * [处理时间]
     */
    private String oper_time;

    public ReportUnknownVinResult() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Parcel stores no field names,
     * so reordering or adding a field on only one side shifts every later value into the wrong
     * field.
     */
    public ReportUnknownVinResult(Parcel in) {
        this.id = in.readInt();
        this.vin = in.readString();
        this.sno = in.readString();
        this.ver = in.readString();
        this.uptime = in.readString();
        this.state = in.readString();
        this.oper_man = in.readString();
        this.oper_time = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order is the format the constructor above expects: int id first, then vin,
        // sno, ver, uptime, state, oper_man and oper_time.
        dest.writeInt(this.id);
        dest.writeString(this.vin);
        dest.writeString(this.sno);
        dest.writeString(this.ver);
        dest.writeString(this.uptime);
        dest.writeString(this.state);
        dest.writeString(this.oper_man);
        dest.writeString(this.oper_time);
    }

    @Override
    public int describeContents() {
        // Returns 0 because the object holds no file descriptors.
        return 0;
    }

    public int getId() {
        return this.id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getOper_man() {
        return this.oper_man;
    }

    public void setOper_man(String oper_man) {
        this.oper_man = oper_man;
    }

    public String getOper_time() {
        return this.oper_time;
    }

    public void setOper_time(String oper_time) {
        this.oper_time = oper_time;
    }

    public String getSno() {
        return this.sno;
    }

    public void setSno(String sno) {
        this.sno = sno;
    }

    public String getState() {
        return this.state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getUptime() {
        return this.uptime;
    }

    public void setUptime(String uptime) {
        this.uptime = uptime;
    }

    public String getVer() {
        return this.ver;
    }

    public void setVer(String ver) {
        this.ver = ver;
    }

    public String getVin() {
        return this.vin;
    }

    public void setVin(String vin) {
        this.vin = vin;
    }

    @Override
    public String toString() {
        // Produces a brace-wrapped summary. With id 5, vin ABC and the rest unset, it gives {id:5,
        // vin:'ABC', sno:'null', ...}, since null strings append as the text null.
        final StringBuilder sb = new StringBuilder("{");
        sb.append("id:").append(this.id);
        sb.append(", vin:'").append(this.vin).append('\'');
        sb.append(", sno:'").append(this.sno).append('\'');
        sb.append(", ver:'").append(this.ver).append('\'');
        sb.append(", uptime:'").append(this.uptime).append('\'');
        sb.append(", state:'").append(this.state).append('\'');
        sb.append(", oper_man:'").append(this.oper_man).append('\'');
        sb.append(", oper_time:'").append(this.oper_time).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
