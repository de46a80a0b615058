/*
 * Holds a vehicle diagnostic report and writes it out as JSON by hand: vehicle identity strings,
 * one ModuleData per module (ECU info, trouble codes, data streams) and freeze-frame entries keyed
 * by trouble code. Each nested type has its own toJson, and the top-level toJson calls them
 * element by element, so output nests the same way the arrays do. Null strings become "", null
 * arrays become [], and string values pass through CultureUtils.escapeJson. DtcCdsAllBean is a
 * reduced shape: covertTo copies the title and modules, and attaches to each trouble code the
 * freeze-frame stream whose code matches.
 */
package com.draronex.appcore.diagnosis.message;

import android.text.TextUtils;

import com.draronex.diagnostic.common.CultureUtils;

import java.io.Serializable;

/**
 * All fields are public and read directly by the toJson methods; none are required, since every
 * null is turned into an empty string or empty array.
 */
public class DtcDatastreamAllBean implements Serializable {
    public String title;
    public String vin;
    /**
     * Kept as a String, so it is always written as a quoted JSON string, never a number.
     */
    public String mileage;
    public String modelName;
    public String vehicleName;
    public String diagPath;
    public String serialNum;
    /**
     * Written in array order; each element must be non-null because its toJson is called directly.
     */
    public ModuleData[] moduleData;

    /**
     * One module's results; its trouble codes are what covertTo later matches against freeze-frame
     * entries.
     */
    public static class ModuleData implements Serializable {
        public String name;
        public ECUInfo[] ecu;
        public TroubleCode[] troubleCode;
        public DataStream[] dataStream;

        /**
         * Writes name, then the ecu, troubleCode and dataStream arrays, always in that order and
         * always present; a null array is written as [] just like an empty one.
         */
        public String toJson() {
            StringBuilder sb = new StringBuilder("{");
            sb.append(("\"name\":\"" + (name == null ? "" : CultureUtils.escapeJson(name)) + "\"") + ",");
            sb.append("\"ecu\":[");
            if (ecu != null) {
                for (int i = 0; i < ecu.length; i++) {
                    sb.append(ecu[i].toJson());
                    // A comma goes only between elements: with three ECUs the loop appends two
                    // commas, giving [{..},{..},{..}].
                    if (i < ecu.length - 1) {
                        sb.append(",");
                    }
                }
            }
            sb.append("]");
            sb.append(",\"troubleCode\":[");
            if (troubleCode != null) {
                for (int i = 0; i < troubleCode.length; i++) {
                    sb.append(troubleCode[i].toJson());
                    if (i < troubleCode.length - 1) {
                        sb.append(",");
                    }
                }
            }
            sb.append("]");
            sb.append(",\"dataStream\":[");
            if (dataStream != null) {
                for (int i = 0; i < dataStream.length; i++) {
                    sb.append(dataStream[i].toJson());
                    if (i < dataStream.length - 1) {
                        sb.append(",");
                    }
                }
            }
            sb.append("]");
            sb.append("}");
            return sb.toString();
        }
    }

    /**
     * A name/value pair; both are written as JSON strings, with null shown as "".
     */
    public static class ECUInfo implements Serializable {
        public String name;
        public String value;

        public String toJson() {
            return "{" + ("\"name\":\"" + (name == null ? "" : CultureUtils.escapeJson(name)) + "\"") + "," + ("\"value\":\"" + (value == null ? "" : CultureUtils.escapeJson(value)) + "\"") + "}";
        }
    }

    /**
     * The code field is the key covertTo compares, via TextUtils.equals, with Freezon.code.
     */
    public static class TroubleCode implements Serializable {
        public String code;
        public String text;
        public String state;

        public String toJson() {
            return "{" + ("\"code\":\"" + (code == null ? "" : CultureUtils.escapeJson(code)) + "\"") + "," +
                    ("\"text\":\"" + (text == null ? "" : CultureUtils.escapeJson(text)) + "\"") + "," +
                    ("\"state\":\"" + (state == null ? "" : CultureUtils.escapeJson(state)) + "\"") + "}";
        }
    }

    /**
     * max and min are strings, so limits are emitted quoted, e.g. "max":"5000".
     */
    public static class DataStream implements Serializable {
        public String name;
        public String text;
        public String unit;
        public String max;
        public String min;

        public String toJson() {
            return "{" + ("\"name\":\"" + (name == null ? "" : CultureUtils.escapeJson(name)) + "\"") + "," +
                    ("\"text\":\"" + (text == null ? "" : CultureUtils.escapeJson(text)) + "\"") + "," +
                    ("\"unit\":\"" + (unit == null ? "" : CultureUtils.escapeJson(unit)) + "\"") + "," +
                    ("\"max\":\"" + (max == null ? "" : CultureUtils.escapeJson(max)) + "\"") + "," +
                    ("\"min\":\"" + (min == null ? "" : CultureUtils.escapeJson(min)) + "\"") + "}";
        }
    }

    //冻结帧
    public FreezonData[] freezonData;

    /**
     * Groups freeze-frame entries; isNoTrouble is the only non-string value in this file's JSON.
     */
    public static class FreezonData implements Serializable {
        public boolean isNoTrouble;
        public Freezon[] freezon;

        public String toJson() {
            StringBuilder sb = new StringBuilder("{");
            // Written under the key "noTrouble", not the field name, and unquoted, so it reads as
            // a JSON boolean.
            sb.append(("\"noTrouble\":" + (isNoTrouble ? "true" : "false")));
            sb.append(",\"freezon\":[");
            if (freezon != null) {
                for (int i = 0; i < freezon.length; i++) {
                    sb.append(freezon[i].toJson());
                    if (i < freezon.length - 1) {
                        sb.append(",");
                    }
                }
            }
            sb.append("]");
            sb.append("}");
            return sb.toString();
        }
    }

    /**
     * A freeze-frame record for one trouble code; the stream is copied into DtcCdsAllBean when the
     * codes match.
     */
    public static class Freezon implements Serializable {
        public String code;
        public FrozenDataStream[] dataStream; // 数据流列表

        public String toJson() {
            StringBuilder sb = new StringBuilder("{");
            sb.append(("\"code\":\"" + (code == null ? "" : CultureUtils.escapeJson(code)) + "\""));
            sb.append(",\"dataStream\":[");
            if (dataStream != null) {
                for (int i = 0; i < dataStream.length; i++) {
                    sb.append(dataStream[i].toJson());
                    if (i < dataStream.length - 1) {
                        sb.append(",");
                    }
                }
            }
            sb.append("]");
            sb.append("}");
            return sb.toString();
        }
    }

    /**
     * Same three string keys as FrozenDataStreamInner, so both produce identical JSON for the same
     * values.
     */
    public static class FrozenDataStream implements Serializable {
        public String name;
        public String value;
        public String unit;

        public String toJson() {
            return "{" + "\"name\":\"" + (name == null ? "" : CultureUtils.escapeJson(name)) + "\"" +
                    ",\"value\":\"" + (value == null ? "" : CultureUtils.escapeJson(value)) + "\"" +
                    ",\"unit\":\"" + (unit == null ? "" : CultureUtils.escapeJson(unit)) + "\"" +
                    "}";
        }
    }

    /**
     * Writes the seven identity strings first, then moduleData and freezonData; an empty bean
     * gives {"title":"",...,"serialNum":"","moduleData":[],"freezonData":[]}.
     */
    public String toJson() {
        StringBuilder sb = new StringBuilder("{");
        sb.append(("\"title\":\"" + (title == null ? "" : CultureUtils.escapeJson(title)) + "\"") + ",");
        sb.append(("\"vin\":\"" + (vin == null ? "" : CultureUtils.escapeJson(vin)) + "\"") + ",");
        sb.append(("\"mileage\":\"" + (mileage == null ? "" : CultureUtils.escapeJson(mileage)) + "\"") + ",");
        sb.append(("\"modelName\":\"" + (modelName == null ? "" : CultureUtils.escapeJson(modelName)) + "\"") + ",");
        sb.append(("\"vehicleName\":\"" + (vehicleName == null ? "" : CultureUtils.escapeJson(vehicleName)) + "\"") + ",");
        sb.append(("\"diagPath\":\"" + (diagPath == null ? "" : CultureUtils.escapeJson(diagPath)) + "\"") + ",");
        sb.append(("\"serialNum\":\"" + (serialNum == null ? "" : CultureUtils.escapeJson(serialNum)) + "\"") + ",");
        sb.append("\"moduleData\":[");
        if (moduleData != null) {
            for (int i = 0; i < moduleData.length; i++) {
                sb.append(moduleData[i].toJson());
                if (i < moduleData.length - 1) {
                    sb.append(",");
                }
            }
        }
        sb.append("]");
        sb.append(",\"freezonData\":[");
        if (freezonData != null) {
            for (int i = 0; i < freezonData.length; i++) {
                sb.append(freezonData[i].toJson());
                if (i < freezonData.length - 1) {
                    sb.append(",");
                }
            }
        }
        sb.append("]");
        sb.append("}");
        return sb.toString();
    }

    /**
     * Drops vehicle identity, ECU info and data streams, keeping only title, modules and trouble
     * codes with their matched freeze-frame values.
     */
    public static class DtcCdsAllBean implements Serializable {
        public String title;
        public ModuleDataInner[] moduleData;

        public static class ModuleDataInner implements Serializable {
            public String name;
            public TroubleCodeInner[] troubleCode;

            public String toJson() {
                StringBuilder sb = new StringBuilder("{");
                sb.append(("\"name\":\"" + (name == null ? "" : CultureUtils.escapeJson(name)) + "\""));
                sb.append(",\"troubleCode\":[");
                if (troubleCode != null) {
                    for (int i = 0; i < troubleCode.length; i++) {
                        sb.append(troubleCode[i].toJson());
                        if (i < troubleCode.length - 1) {
                            sb.append(",");
                        }
                    }
                }
                sb.append("]");
                sb.append("}");
                return sb.toString();
            }
        }

        public static class TroubleCodeInner implements Serializable {
            public String code;
            public String text;
            public String state;
            /**
             * Stays null when no freeze-frame entry with a non-empty stream matches, which toJson
             * then writes as [].
             */
            public FrozenDataStreamInner[] dataStream;

            public String toJson() {
                StringBuilder sb = new StringBuilder("{");
                sb.append(("\"code\":\"" + (code == null ? "" : CultureUtils.escapeJson(code)) + "\""));
                sb.append((",\"text\":\"" + (text == null ? "" : CultureUtils.escapeJson(text)) + "\""));
                sb.append((",\"state\":\"" + (state == null ? "" : CultureUtils.escapeJson(state)) + "\""));
                sb.append(",\"dataStream\":[");
                if (dataStream != null) {
                    for (int i = 0; i < dataStream.length; i++) {
                        sb.append(dataStream[i].toJson());
                        if (i < dataStream.length - 1) {
                            sb.append(",");
                        }
                    }
                }
                sb.append("]");

                sb.append("}");
                return sb.toString();
            }
        }

        public static class FrozenDataStreamInner implements Serializable {
            public String name;
            public String value;
            public String unit;

            /**
             * Writes name, value and unit as quoted strings, with null shown as "".
             */
            public String toJson() {
                return "{" + "\"name\":\"" + (name == null ? "" : CultureUtils.escapeJson(name)) + "\"" +
                        ",\"value\":\"" + (value == null ? "" : CultureUtils.escapeJson(value)) + "\"" +
                        ",\"unit\":\"" + (unit == null ? "" : CultureUtils.escapeJson(unit)) + "\"" +
                        "}";
            }
        }

        /**
         * Writes {"title":...,"moduleData":[...]}; with a null title and no modules the result is
         * {"title":"","moduleData":[]}.
         */
        public String toJson() {
            StringBuilder sb = new StringBuilder("{");
            sb.append(("\"title\":\"" + (title == null ? "" : CultureUtils.escapeJson(title)) + "\""));
            sb.append(",\"moduleData\":[");
            if (moduleData != null) {
                for (int i = 0; i < moduleData.length; i++) {
                    sb.append(moduleData[i].toJson());
                    if (i < moduleData.length - 1) {
                        sb.append(",");
                    }
                }
            }
            sb.append("]");
            sb.append("}");
            return sb.toString();
        }

        /**
         * A null input gives an empty bean rather than null. Strings are assigned, not copied, so
         * the result shares them with the source; a null or empty source moduleData leaves the
         * target moduleData null.
         */
        public static DtcCdsAllBean covertTo(DtcDatastreamAllBean bean) {
            DtcCdsAllBean dtcCdsAllBean = new DtcCdsAllBean(); // 初始化目标对象
            if (bean == null) {
                return dtcCdsAllBean;
            }
            dtcCdsAllBean.title = bean.title;
            // 转换顶层moduleData
            if (bean.moduleData != null && bean.moduleData.length > 0) {
                // The target array has the same length and order as the source, so index mIdx
                // refers to the same module in both.
                dtcCdsAllBean.moduleData = new ModuleDataInner[bean.moduleData.length];
                // 遍历每个ModuleData
                for (int mIdx = 0; mIdx < bean.moduleData.length; mIdx++) {
                    dtcCdsAllBean.moduleData[mIdx] = new ModuleDataInner();
                    dtcCdsAllBean.moduleData[mIdx].name = bean.moduleData[mIdx].name;
                    // 转换TroubleCode列表
                    if (bean.moduleData[mIdx].troubleCode != null && bean.moduleData[mIdx].troubleCode.length > 0) {
                        // Same for trouble codes: tIdx lines up with the source, and an empty
                        // source list leaves this null rather than a zero-length array.
                        dtcCdsAllBean.moduleData[mIdx].troubleCode = new TroubleCodeInner[bean.moduleData[mIdx].troubleCode.length];
                        for (int tIdx = 0; tIdx < bean.moduleData[mIdx].troubleCode.length; tIdx++) {
                            dtcCdsAllBean.moduleData[mIdx].troubleCode[tIdx] = new TroubleCodeInner();
                            dtcCdsAllBean.moduleData[mIdx].troubleCode[tIdx].code = bean.moduleData[mIdx].troubleCode[tIdx].code;
                            dtcCdsAllBean.moduleData[mIdx].troubleCode[tIdx].text = bean.moduleData[mIdx].troubleCode[tIdx].text;
                            dtcCdsAllBean.moduleData[mIdx].troubleCode[tIdx].state = bean.moduleData[mIdx].troubleCode[tIdx].state;
                            // 查找freezonData中匹配的code对应的dataStream
                            boolean find = false;
                            // 遍历freezonData（多个）
                            if (bean.freezonData != null && bean.freezonData.length > 0) {
                                // The !find check stops the outer scan once a stream is copied,
                                // and the break below stops the inner one, so the first match in
                                // array order wins. If freezonData[0] and freezonData[1] both hold
                                // a stream for the same code, only the one in freezonData[0] is
                                // used.
                                for (int fIdx = 0; fIdx < bean.freezonData.length && !find; fIdx++) {
                                    // 遍历freezon列表（多个）
                                    if (bean.freezonData[fIdx].freezon != null && bean.freezonData[fIdx].freezon.length > 0) {
                                        for (int fzIdx = 0; fzIdx < bean.freezonData[fIdx].freezon.length; fzIdx++) {
                                            // 找到code匹配的freezon项
                                            if (TextUtils.equals(bean.moduleData[mIdx].troubleCode[tIdx].code, bean.freezonData[fIdx].freezon[fzIdx].code)) {
                                                // 转换dataStream
                                                if (bean.freezonData[fIdx].freezon[fzIdx].dataStream != null && bean.freezonData[fIdx].freezon[fzIdx].dataStream.length > 0) {
                                                    dtcCdsAllBean.moduleData[mIdx].troubleCode[tIdx].dataStream = new FrozenDataStreamInner[bean.freezonData[fIdx].freezon[fzIdx].dataStream.length];
                                                    for (int dsIdx = 0; dsIdx < bean.freezonData[fIdx].freezon[fzIdx].dataStream.length; dsIdx++) {
                                                        dtcCdsAllBean.moduleData[mIdx].troubleCode[tIdx].dataStream[dsIdx] = new FrozenDataStreamInner();
                                                        dtcCdsAllBean.moduleData[mIdx].troubleCode[tIdx].dataStream[dsIdx].name = bean.freezonData[fIdx].freezon[fzIdx].dataStream[dsIdx].name;
                                                        dtcCdsAllBean.moduleData[mIdx].troubleCode[tIdx].dataStream[dsIdx].value = bean.freezonData[fIdx].freezon[fzIdx].dataStream[dsIdx].value;
                                                        dtcCdsAllBean.moduleData[mIdx].troubleCode[tIdx].dataStream[dsIdx].unit = bean.freezonData[fIdx].freezon[fzIdx].dataStream[dsIdx].unit;
                                                    }
                                                    find = true;
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return dtcCdsAllBean;
        }
    }
}
