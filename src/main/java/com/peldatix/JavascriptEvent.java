/*
 * Generic event envelope sent to a web view, carrying a code, a typed data payload and a from tag,
 * with nested payload classes for the different event kinds. toString serializes the whole object
 * with fastjson. toStringJson builds the text by hand and expects data to already be a JSON
 * string. The nested classes are plain field holders, several extending cloud result models with
 * errorCode and errorText added. Some also declare string constants for the operation or state
 * values of their fields.
 */
package com.peldatix;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.datastreamplay.DataStreamPlayerNotification;
import com.draronex.appcore.ecudata.EcuDataLocalModel;
import com.draronex.dcloud.models.ECUDataListResult;
import com.draronex.dcloud.models.ListFileResult;
import com.draronex.dcloud.models.UserScoreResult;
import com.draronex.diagnostic.fs.manager.iNode;
import com.draronex.settings.UserProfile;

import java.io.Serializable;
import java.util.List;
import java.util.Locale;

public class JavascriptEvent<DType> implements Serializable {

    private String code;
    private DType data;
    private String from;

    public JavascriptEvent() {
    }

    /**
     * Wraps the value in quotes as a JSON string and maps null or empty to "". Characters are
     * copied as they are, so the value must hold no quote or backslash for the output to parse.
     */
    private String checkParam(String param) {
        return TextUtils.isEmpty(param) ? "\"\"" : "\"" + param + "\"";
    }

    /**
     * Inserts data raw, without quotes, so it must be a String holding a JSON fragment. Null or
     * empty becomes the literal null, and a non-String payload throws ClassCastException at the
     * cast.
     */
    private String checkParam(DType param) {
        if (param == null) return "null";
        @SuppressWarnings("unchecked")
        String tmp = (String) param;
        return TextUtils.isEmpty(tmp) ? "null" : tmp;
    }

    /**
     * Example: code "A", data {"x":1} as a string and from null give
     * {"code":"A","data":{"x":1},"from":""}.
     */
    public String toStringJson() {
        StringBuilder builder = new StringBuilder();

        builder.append("{") //
                .append("\"code\"") //
                .append(":") //
                .append(checkParam(code)) //
                .append(",") //
                .append("\"data\"") //
                .append(":") //
                .append(checkParam(data)) //
                .append(",") //
                .append("\"from\"") //
                .append(":") //
                .append(checkParam(from)) //
                .append("}");//
        String result = builder.toString();
        builder.setLength(0);
        return result;
    }

    /**
     * Sets code and from to the same value, for events whose source tag equals their code.
     */
    public JavascriptEvent<DType> setCodeAndFrom(String codeFrom) {
        this.code = codeFrom;
        this.from = codeFrom;
        return this;
    }

    public String getCode() {
        return this.code;
    }

    public JavascriptEvent<DType> setCode(String code) {
        this.code = code;
        return this;
    }

    public DType getData() {
        return this.data;
    }

    public JavascriptEvent<DType> setData(DType data) {
        this.data = data;
        return this;
    }

    public String getFrom() {
        return this.from;
    }

    public JavascriptEvent<DType> setFrom(String from) {
        this.from = from;
        return this;
    }

    @Override
    @NonNull
    public String toString() {
        // fastjson serializes through the getters, so a data payload of any type becomes nested
        // JSON. By fastjson's default settings, null fields are left out.
        return JSON.toJSONString(this);
    }

    public static class SendMailResult implements Serializable {
        public int errorCode;
        public String errorText;
        public boolean state;

    }

    public static class EcuDataLocalResult extends EcuDataLocalModel {
        public int errorCode;
        public String errorText;
    }

    public static class PrintPdfState implements Serializable {
        public String filePath;
        public boolean state;
    }

    /**
     * Message for the web view. The two constants are the msgType values declared here, and
     * toastText carries the text for a toast.
     */
    public static class ApplicationMessage implements Serializable {
        public static final String MESSAGE_TYPE_TOAST = "TOAST";
        public static final String MESSAGE_TYPE_EXITING = "EXITING";

        public String msgType;
        public String toastText;

    }

    public static class SelfTestItemResult implements Serializable {
        public int item;
        public boolean state;
    }

    public static class VinVehicleInfo implements Serializable {
        public static class VinVehicleInfoItem implements Serializable {
            public String packageCode;
            public String vehicleName;
            public String category;
            public int isNegation;

            /**
             * Hand-formatted JSON for one item. Strings are inserted without escaping, and a null
             * field prints as the quoted text "null". Locale.ENGLISH keeps %d in ASCII digits on
             * any device locale.
             */
            @Override
            public String toString() {
                return String.format(Locale.ENGLISH,
                        "{\"packageCode\":\"%s\",\"vehicleName\":\"%s\",\"category\":\"%s\", \"isNegation\":%d}",
                        packageCode, vehicleName, category, isNegation
                        );
            }

            /**
             * Example: a null list gives null and an empty list gives []. For two items, each is
             * followed by a comma and the last comma is cut, giving [{…},{…}].
             */
            public static String toJsonArrayString(List<VinVehicleInfoItem> list) {
                if (list == null) return "null";
                if (list.size() == 0) return "[]";
                String ret = "[";
                for (VinVehicleInfoItem temp : list) {
                    ret += new StringBuilder().append(temp.toString()).append(",").toString();
                }
                if (ret.length() > 1) {
                    ret = ret.substring(0, ret.length() - 1);
                }
                ret += "]";
                return ret;
            }
        }

        public int errorCode;
        public List<VinVehicleInfoItem> items;
        public String vin;
        @Override
        public String toString() {
            // vin is quoted, while items goes in unquoted because toJsonArrayString already
            // returns a JSON array or the literal null.
            return String.format(Locale.ENGLISH,
                    "{\"vin\":\"%s\",\"items\":%s}",
                    vin, VinVehicleInfoItem.toJsonArrayString(items)
                    );
        }

    }

    /**
     * Download progress report. state is a plain String with four declared constants. The sizes
     * are longs, so values beyond the int range fit, and successNum, canceledNum and failedNum are
     * separate counters.
     */
    public static class UserDownloadState implements Serializable {
        public static final String STATE_START = "START";
        public static final String STATE_PROGRESS = "PROGRESS";
        public static final String STATE_COMPLETED = "COMPLETED";
        public static final String STATE_TASK_END = "TASK_END";
        public String state;
        public String url;
        public long currentSize;
        public long totalSize;
        public String targetFile;
        public boolean hasError;
        public int errorCode;
        public String errorText;
        public int successNum;
        public boolean canceled;
        public int canceledNum;
        public int failedNum;
    }

    /**
     * errorCode is a boxed Integer here, unlike the int fields elsewhere, so it can be null;
     * fastjson then leaves it out by default.
     */
    public static class PackageInstallResult implements Serializable {
        public String path;
        public boolean success;
        public Integer errorCode;
        public String errorText;
    }

    public static class UpdateResult implements Serializable {
        public int errorCode;
        public String errorText;
    }

    public static class ActivateResult implements Serializable {
        public int errorCode;
        public String errorText;
    }

    /**
     * currentSize and totalSize are boxed Longs that can be null, while progress is a plain int.
     */
    public static class DownloadProgressResult implements Serializable {
        public String owner;
        public String url;
        public Long currentSize;
        public Long totalSize;
        public int progress;
    }

    /**
     * Has the same fields as SendMailResult but gives upload results their own type.
     */
    public static class UploadVinResult extends SendMailResult {

    }

    public static class ExternalApp implements Serializable {
        public String packageName;
        public String url;
        public String appId;

    }

    public static class RestApiResult implements Serializable {
        public String url;
        public String data;
        public int errorCode;
        public String errorText;
    }

    /**
     * optCode is a plain String with four declared node-operation constants. list holds nodes, and
     * fromPath and toPath give the paths involved.
     */
    public static class StorageOperationResult implements Serializable {
        public static final String OPERATION_ADD_NODE = "ADD_NODE";
        public static final String OPERATION_COPY_NODE = "COPY_NODE";
        public static final String OPERATION_DEL_NODE = "DEL_NODE";
        public static final String OPERATION_LIST_NODE = "LIST_NODE";

        public String optCode;
        public boolean state;
        public iNode[] list;
        public String fromPath;
        public String toPath;
    }

    /**
     * optCode is a String with five declared playback constants, and notification carries the
     * player's notification object.
     */
    public static class DataStreamPlayerState implements Serializable {
        public static final String OPERATION_START = "START";
        public static final String OPERATION_STOP = "STOP";
        public static final String OPERATION_PAUSE = "PAUSE";
        public static final String OPERATION_RESUME = "RESUME";
        public static final String OPERATION_FRAME = "FRAME";

        public String optCode;
        public boolean state;
        public DataStreamPlayerNotification notification;
    }

    /**
     * Exporter result: the two declared constants are for optCode, and the export directory and
     * file path are reported alongside.
     */
    public static class DataStreamExporterState implements Serializable {
        public static final String OPERATION_START = "START";
        public static final String OPERATION_STOP = "STOP";

        public String optCode;
        public boolean state;
        public String exportPath;
        public String exportFilePath;
    }

    public static class DataStreamRecorderState implements Serializable {
        public static final String OPERATION_START = "START";
        public static final String OPERATION_STOP = "STOP";

        public String optCode;
        public boolean state;
    }

    /**
     * Scanned Bluetooth device data inherited from the favourite-device model, with an error code
     * added.
     */
    public static class BluetoothDeviceScanResult extends UserProfile.FavouriteBluetoothDevice {
        public int errorCode;
    }

    public static class ECUDataUpdataResult implements Serializable {
        public String data;
        public int errorCode;
        public String errorText;
    }

    public static class ECUDataListFileResult extends ListFileResult {
        public int errorCode;
        public String errorText;
    }

    public static class ECUQCDataListFileResult extends ECUDataListResult {
        public int errorCode;
        public String errorText;
    }

    public static class ECUDataUserScoreResult extends UserScoreResult {
        public int errorCode;
        public String errorText;
    }

    /**
     * optCode takes the operation constants and optStat the BEGIN or END constants. downloadState
     * nests a progress payload.
     */
    public static class VINDatabaseState implements Serializable {
        public static final String OPERATION_DOWNLOAD = "DOWNLOAD";
        public static final String OPERATION_REMOTE_CHECK = "REMOTE_CHECK";
        public static final String OPERATION_LOCAL_CHECK = "LOCAL_CHECK";
        public static final String OPERATION_INSTALL = "INSTALL";
        public static final String OPERATION_UNINSTALL = "UNINSTALL";
        public static final String OPERATION_STATE_BEGIN = "BEGIN";
        public static final String OPERATION_STATE_END = "END";

        public String optCode;
        public boolean state;
        public String optStat;
        public JavascriptEvent.DownloadProgressResult downloadState;
    }
}
