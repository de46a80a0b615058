/*
 * Nests a full diagnostic report: client details, a location, vehicle data and an array of
 * modules. Each module holds ECU info pairs, data stream items and trouble codes. DataStreamItem
 * extends NameValuePair and only adds a unit, so an array typed NameValuePair can hold either
 * kind. Every nested class implements Serializable, as does Date, so the whole tree can go through
 * Java serialisation.
 */
package com.draronex.dcloud.models;

import java.io.Serializable;
import java.util.Date;

public class DiagnosticReport implements Serializable {

   public ClientInfo Client;
   public String ReportID;
   public Location Position;
   public String VIN;
   public Integer Mileage;
   public String VehicleName;
   public String TraceFile;
   public String DiagPath;
   public String Attach1;
   public String Attach2;
   public String Attach3;
   public String Remarks;
   public String PackageId;
   public String PackageVer;
   public Date Time;

   public VehicleModule[] Module;

    /**
     * 客户信息
     */
    public static class ClientInfo implements Serializable {

        public String SerialNo; // 设备序列号
        public String OrgId; // 经销商编号
        public String UserName; // 用户名
        public String Workstation; // 工位

    }

    /**
     * 定位
     */
    public static class Location implements Serializable {
        /**
         * lat and lon are primitives, so an unset location reads as 0.0, 0.0 rather than null.
         */
        public double lat;
        public double lon;
        public String poi; // 兴趣点
        public String aoi; // 范围兴趣点
        public String addr; // 地址
    }

    /**
     * 车辆模块
     */
    public static class VehicleModule implements Serializable {

        public String ModuleName; // 模块名称

        public NameValuePair[] EcuInfo; // 一般数据项（软件版本，硬件版本，VIN码等只读属性）

        public DataStreamItem[] Datastream; // 动态数据流

        public VehicleTroubleCode[] TroubleCode; // 故障码

    }

    /**
     * 故障
     */
    public static class VehicleTroubleCode implements Serializable {
        public String Code;
        public String Stat;
        public String Text;
        public String Level;
    }

    /**
     * 动态数据流
     */
    public static class DataStreamItem extends NameValuePair {
        public String Unit;
    }

    /**
     * 名称值对
     */
    public static class NameValuePair implements Serializable {
        public String Name;
        public String Value;
    }
}
