/*
 * Handles report-related diagnosis packets, choosing the work by the header flag. Flag 0 encodes
 * the session's pending trouble-code, data-stream, version or text message as zero-terminated
 * UTF-8 fields on the request and replies. Flags 1 and 3 parse a vehicle report payload into
 * ReportTempData, merge it into the recorder and apply client settings. Flag 4 turns a combined
 * trouble-code, data-stream and freeze-frame payload into JSON for listeners, and flag 5 builds an
 * auto-scan report with generateReportInfo. Every parser reads fields strictly in wire order
 * through one ByteReader. currentRequest keeps the last packet so handleInput can answer it later.
 */
package com.draronex.appcore.diagnosis;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.database.DiagnosticReportModel;
import com.draronex.appcore.diagnosis.message.AutoScanModule;
import com.draronex.appcore.diagnosis.message.CDSMessage;
import com.draronex.appcore.diagnosis.message.DTCMessage;
import com.draronex.appcore.diagnosis.message.DtcDatastreamAllBean;
import com.draronex.dcloud.models.DiagnosticReport.VehicleTroubleCode;
import com.draronex.appcore.diagnosis.message.VersionMessage;
import com.draronex.appcore.report.DiagnosticReportDao;
import com.draronex.appcore.report.ReportDetailRecord;
import com.draronex.appcore.report.ReportRecorder;
import com.draronex.appcore.report.ReportTempData;
import com.draronex.dcloud.models.DiagnosticReport;
import com.draronex.diagnostic.common.FileCache;
import com.draronex.diagnostic.common.PacketBytes;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;

import appcontext.AppContextHolder;
import constants.AppConstants;
import app.pelnezo.DavmServiceClient;
import app.bluetooth2.Packet;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

public final class ReportDiagnosisHandler extends BaseProcessor {
    /**
     * Last packet passed to onRequest; handleInput writes the user's choice into it and sends it
     * back. onStart and onStop reset it to null.
     */
    public Packet currentRequest;

    public ReportDiagnosisHandler(DiagnosisSession session) {
        super(session, 20);
    }

    @Override
    public final void onStart(int lastCode) {
        currentRequest = null;
    }

    @Override
    public final void onStop(int finishedCode) {
        currentRequest = null;
    }

    @Override
    public final void onRequest(
            DAVMServiceClient client, Packet request, DAVMNotification notification) {
        currentRequest = request;
        // The flag picks the packet kind, and for flag 0 the state picks which pending session
        // message to send.
        int type = request.getHeader().getFixedHeader().getFlag();
        if (type == 0) {
            int state = request.getHeader().getFixedHeader().getState();
            context.settings.getSettingsInfo().getCulture();
            if (state == 0) {
                //故障码: 每项为 名称/内容/状态, 均以0结尾
                DTCMessage dtcMessage = context.dtcMessage;
                // With no pending message the count is 0, so the loop is skipped and the reply
                // goes out with no new payload.
                int itemCount = (dtcMessage != null && dtcMessage.items != null) ? dtcMessage.items.length : 0;
                request.getHeader().getFixedHeader().setItemCount(itemCount);
                ArrayList<byte[]> entries = new ArrayList<>();
                int totalLength = 0;
                for (int i = 0; i < itemCount; i++) {
                    try {
                        DTCMessage.DTCItem item = context.dtcMessage.items[i];
                        // Null fields become empty strings, so an entry still carries all three
                        // terminators; e.g. name "P0101", text "MAF", empty state gives
                        // 5+1+3+1+0+1 = 11 bytes.
                        byte[] nameBytes = (item.name == null ? "" : item.name).getBytes("UTF-8");
                        byte[] textBytes = (item.text == null ? "" : item.text).getBytes("UTF-8");
                        byte[] stateBytes = (item.state == null ? "" : item.state).getBytes("UTF-8");
                        byte[] entry = new byte[nameBytes.length + 1 + textBytes.length + 1 + stateBytes.length + 1];
                        totalLength += entry.length;
                        int offset = 0;
                        System.arraycopy(nameBytes, 0, entry, offset, nameBytes.length);
                        offset += nameBytes.length;
                        entry[offset++] = 0;
                        System.arraycopy(textBytes, 0, entry, offset, textBytes.length);
                        offset += textBytes.length;
                        entry[offset++] = 0;
                        System.arraycopy(stateBytes, 0, entry, offset, stateBytes.length);
                        offset += stateBytes.length;
                        entry[offset] = 0;
                        entries.add(entry);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        request.getHeader().getFixedHeader().setItemCount(0);
                        entries.clear();
                        break;
                    }
                }
                // Entries are concatenated in order into one buffer whose size was summed in
                // totalLength, so no resizing is needed.
                if (entries.size() > 0) {
                    byte[] payload = new byte[totalLength];
                    int offset = 0;
                    for (byte[] entry : entries) {
                        System.arraycopy(entry, 0, payload, offset, entry.length);
                        offset += entry.length;
                    }
                    request.setPayload(payload);
                }
                // The message is consumed; a later state-0 request answers with count 0 unless a
                // new message has been stored.
                context.dtcMessage = null;
                sendResponse(request);
                return;
            }
            if (state == 1) {
                //数据流: 每项为 名称/值/单位/最大值/最小值, 均以0结尾
                CDSMessage cdsMessage = context.cdsMessage;
                int itemCount = (cdsMessage != null && cdsMessage.items != null) ? cdsMessage.items.length : 0;
                request.getHeader().getFixedHeader().setItemCount(itemCount);
                ArrayList<byte[]> entries = new ArrayList<>();
                int totalLength = 0;
                for (int i = 0; i < itemCount; i++) {
                    // Each field starts empty and is replaced only when non-null, giving five
                    // terminated fields per entry; e.g. name "RPM", value "800", unit "rpm", empty
                    // max and min give 3+1+3+1+3+1+1+1 = 14 bytes.
                    byte[] nameBytes = new byte[0];
                    byte[] valueBytes = new byte[0];
                    byte[] unitBytes = new byte[0];
                    byte[] maxBytes = new byte[0];
                    byte[] minBytes = new byte[0];
                    CDSMessage current = context.cdsMessage;
                    try {
                        CDSMessage.CDSItem item = current.items[i];
                        if (item.name != null) {
                            nameBytes = item.name.getBytes("UTF-8");
                        }
                        if (item.value != null) {
                            valueBytes = item.value.getBytes("UTF-8");
                        }
                        if (item.unit != null) {
                            unitBytes = item.unit.getBytes("UTF-8");
                        }
                        if (item.max != null) {
                            maxBytes = item.max.getBytes("UTF-8");
                        }
                        if (item.min != null) {
                            minBytes = item.min.getBytes("UTF-8");
                        }
                        byte[] entry = new byte[nameBytes.length + 1 + valueBytes.length + 1 + unitBytes.length + 1
                                + maxBytes.length + 1 + minBytes.length + 1];
                        totalLength += entry.length;
                        int offset = 0;
                        System.arraycopy(nameBytes, 0, entry, offset, nameBytes.length);
                        offset += nameBytes.length;
                        entry[offset++] = 0;
                        System.arraycopy(valueBytes, 0, entry, offset, valueBytes.length);
                        offset += valueBytes.length;
                        entry[offset++] = 0;
                        System.arraycopy(unitBytes, 0, entry, offset, unitBytes.length);
                        offset += unitBytes.length;
                        entry[offset++] = 0;
                        System.arraycopy(maxBytes, 0, entry, offset, maxBytes.length);
                        offset += maxBytes.length;
                        entry[offset++] = 0;
                        System.arraycopy(minBytes, 0, entry, offset, minBytes.length);
                        offset += minBytes.length;
                        entry[offset] = 0;
                        entries.add(entry);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        request.getHeader().getFixedHeader().setItemCount(0);
                        entries.clear();
                        break;
                    }
                }
                if (entries.size() > 0) {
                    byte[] payload = new byte[totalLength];
                    int offset = 0;
                    for (byte[] entry : entries) {
                        System.arraycopy(entry, 0, payload, offset, entry.length);
                        offset += entry.length;
                    }
                    request.setPayload(payload);
                }
                // Clears the data-stream message once it has been encoded, like the trouble-code
                // branch.
                context.cdsMessage = null;
                sendResponse(request);
                return;
            }
            if (state == 2) {
                //版本信息: 每项为 名称/值, 均以0结尾
                VersionMessage versionMessage = context.versionMessage;
                int itemCount = (versionMessage != null && versionMessage.items != null) ? versionMessage.items.length : 0;
                request.getHeader().getFixedHeader().setItemCount(itemCount);
                ArrayList<byte[]> entries = new ArrayList<>();
                int totalLength = 0;
                for (int i = 0; i < itemCount; i++) {
                    try {
                        // Version entries carry two terminated fields; e.g. name "SW", value "1.2"
                        // gives 2+1+3+1 = 7 bytes.
                        VersionMessage.VersionItem item = versionMessage.items[i];
                        byte[] nameBytes = (item.name == null ? "" : item.name).getBytes("UTF-8");
                        byte[] valueBytes = (item.value == null ? "" : item.value).getBytes("UTF-8");
                        byte[] entry = new byte[nameBytes.length + 1 + valueBytes.length + 1];
                        totalLength += entry.length;
                        int offset = 0;
                        System.arraycopy(nameBytes, 0, entry, offset, nameBytes.length);
                        offset += nameBytes.length;
                        entry[offset++] = 0;
                        System.arraycopy(valueBytes, 0, entry, offset, valueBytes.length);
                        offset += valueBytes.length;
                        entry[offset] = 0;
                        entries.add(entry);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        request.getHeader().getFixedHeader().setItemCount(0);
                        entries.clear();
                        break;
                    }
                }
                if (entries.size() > 0) {
                    byte[] payload = new byte[totalLength];
                    int offset = 0;
                    for (byte[] entry : entries) {
                        System.arraycopy(entry, 0, payload, offset, entry.length);
                        offset += entry.length;
                    }
                    request.setPayload(payload);
                }
                context.versionMessage = null;
                sendResponse(request);
                return;
            }
            if (state == 3) {
                //文本: 以0结尾
                byte[] payload = null;
                try {
                    String text = context.packageText;
                    byte[] textBytes = (text == null ? "" : text).getBytes("UTF-8");
                    payload = new byte[textBytes.length + 1];
                    System.arraycopy(textBytes, 0, payload, 0, textBytes.length);
                    payload[textBytes.length] = 0;
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    payload = new byte[]{0};
                } finally {
                    request.setPayload(payload);
                }
                // This branch does not return, so the reply is sent by the shared sendResponse at
                // the end of the method.
                context.packageText = null;
            }
        } else if (type == 1) {
            // Flag 1 parses the report without a model-name field (buildReport reads it only when
            // the flag is above 2), then sets model and year from client settings; the reply is
            // sent at the end.
            buildReport(request);
            updateReportVehicle();
        } else if (type != 2) {
            // Flag 3 builds the report only when the session's pendingCode is 2; it then sets key
            // 1 and replies. Otherwise it falls through to the plain reply at the end.
            if (type == 3 && context.pendingCode == 2) {
                buildReport(request);
                updateReportVehicle();
                // currentRequest is the same packet as request here, since it was assigned at the
                // top of this method.
                currentRequest.getHeader().getFixedHeader().setKey(1);
                sendResponse(currentRequest);
                return;
            }
            if (type == 4) {
                // Returns directly, so flag 4 sends no reply packet from this handler.
                sendDtcDatastream(request);
                return;
            }
            if (type == 5) {
                try {
                    // Wire order: VIN, model, uint32 mileage, vehicle name, diagnostic path and
                    // year strings, then a uint16 module count. Each module has a name, a uint16
                    // code count and code/text/status string triples.
                    PacketBytes.ByteReader byteReader = new PacketBytes.ByteReader();
                    byteReader.data = request.getPayload();
                    byteReader.position = request.getPayloadOffset();

                    String vin = byteReader.readString("UTF-8");
                    String modeName = byteReader.readString("UTF-8");
                    long milesage = byteReader.readUint32();
                    String vehicleName = byteReader.readString("UTF-8");
                    String diagPath = byteReader.readString("UTF-8");
                    String vehicleYear = byteReader.readString("UTF-8");

                    // An empty diagnostic path is replaced with the application default.
                    if (TextUtils.isEmpty(diagPath)) {
                        diagPath = AppConstants.DEFAULT_DIAG_PATH;
                    }

                    ReportTempData reportTempData = new ReportTempData();
                    reportTempData.setVin(vin);
                    reportTempData.setVehicleModel(modeName);
                    reportTempData.setMileage((float) (int) milesage);
                    reportTempData.setVehicleName(vehicleName);
                    reportTempData.setDiagPath(diagPath);
                    reportTempData.setReportType(1);
                    reportTempData.setVehicleYear(vehicleYear);
                    // Any failure while reading the package info text, including a null
                    // packageInfo, leaves an empty report name.
                    try {
                        reportTempData.setReportName(context.packageInfo.getText());
                    } catch (Exception e) {
                        reportTempData.setReportName("");
                    }

                    int moduleCount = byteReader.readUint16();
                    AutoScanModule[] modules = new AutoScanModule[moduleCount];
                    for (int i = 0; i < moduleCount; i++) {
                        modules[i] = new AutoScanModule();
                        String moduleName = byteReader.readString("UTF-8");
                        modules[i].ModuleName = moduleName;
                        int TroubleCode_len = byteReader.readUint16();
                        modules[i].TroubleCode = new VehicleTroubleCode[TroubleCode_len];
                        for (int j = 0; j < TroubleCode_len; j++) {
                            String code = byteReader.readString("UTF-8");
                            String text = byteReader.readString("UTF-8");
                            String stat = byteReader.readString("UTF-8");
                            modules[i].TroubleCode[j] = new VehicleTroubleCode();
                            modules[i].TroubleCode[j].Code = code;
                            modules[i].TroubleCode[j].Text = text;
                            modules[i].TroubleCode[j].Stat = stat;
                        }
                    }
                    reportTempData.setScanModules(modules);

                    ReportRecorder recorder = context.reportManager.helper.recorder;
                    DiagnosticReportModel reportInfo;
                    // The report record is generated under the recorder's lock, the same monitor
                    // updateReportVehicle uses for the pending data.
                    synchronized (recorder) {
                        reportInfo = recorder.store.generateReportInfo(reportTempData);
                    }
                    DiagnosticReportDao reportManager = context.reportManager;
                    // Making the new record current lets getCurrentDetail return its details,
                    // which are published as JSON with code 110.
                    reportManager.currentReport = reportInfo;
                    ReportDetailRecord detailRecord = reportManager.getCurrentDetail();
                    context.message.setBody(JSON.toJSONString(detailRecord));
                    context.message.setCode(110);
                    context.notifyListener();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        sendResponse(request);
    }

    /**
     * Copies clientSettings.token into the pending data's vehicle model and clientSettings.name
     * into its vehicle year. Nothing happens when clientSettings is null or the recorder holds no
     * tempData. onRequest calls it right after buildReport.
     */
    public final void updateReportVehicle() {
        DiagnosisSession session = this.context;
        DiagnosisSession.ClientSettings clientSettings = session.clientSettings;
        if (clientSettings != null) {
            ReportRecorder recorder = session.reportManager.helper.recorder;
            String vehicleModel = clientSettings.token;
            // The recorder holds the pending tempData; both blocks lock it.
            synchronized (recorder) {
                ReportRecorder store = recorder;
                // Locks the same object again; Java monitors are reentrant, so the nested block
                // does not deadlock.
                synchronized (store) {
                    ReportTempData tempData = store.tempData;
                    if (tempData != null) {
                        tempData.setVehicleModel(vehicleModel);
                    }
                }
            }
            DiagnosisSession currentSession = this.context;
            ReportRecorder currentRecorder = currentSession.reportManager.helper.recorder;
            // Re-reads clientSettings from the session for the year update instead of reusing the
            // earlier local.
            String vehicleYear = currentSession.clientSettings.name;
            synchronized (currentRecorder) {
                ReportRecorder store = currentRecorder;
                synchronized (store) {
                    ReportTempData tempData = store.tempData;
                    if (tempData != null) {
                        tempData.setVehicleYear(vehicleYear);
                    }
                }
            }
        }
    }


    /**
     * Wraps parsing so that a short or malformed payload is printed rather than thrown back into
     * onRequest.
     */
    public final void sendDtcDatastream(Packet request) {
        try {
            readDtcDatastream(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses the flag-4 payload into DtcDatastreamAllBean, converts it and publishes it as JSON
     * with message code 101. Reached from onRequest the flag is 4, so the model-name string is
     * always read there.
     */
    private void readDtcDatastream(Packet request) {
        DtcDatastreamAllBean dtcDatastreamAllBean = new DtcDatastreamAllBean();
        dtcDatastreamAllBean.title = request.getHeader().getTitle();
        int type = request.getHeader().getFixedHeader().getFlag();

        PacketBytes.ByteReader byteReader = new PacketBytes.ByteReader();
        byteReader.wrap(request.getPayload(), request.getPayloadOffset());
        dtcDatastreamAllBean.vin = byteReader.readString("UTF-8");
        if (type > 2) {
            dtcDatastreamAllBean.modelName = byteReader.readString("UTF-8");
        }
        // Mileage is kept as its decimal text, e.g. 12345 becomes "12345".
        dtcDatastreamAllBean.mileage = "" + byteReader.readUint32();

        dtcDatastreamAllBean.vehicleName = byteReader.readString("UTF-8");
        dtcDatastreamAllBean.diagPath = byteReader.readString("UTF-8");
        dtcDatastreamAllBean.serialNum = context.settings.getSettingsInfo().getSerialNo();

        // The module count comes from the header's item count, not from the payload; with 0 the
        // module array stays null and the loop is skipped.
        int moduleCount = request.getHeader().getFixedHeader().getItemCount();
        if (moduleCount > 0) {
            dtcDatastreamAllBean.moduleData = new DtcDatastreamAllBean.ModuleData[moduleCount];
        }
        for (int i = 0; i < moduleCount; i++) {
            dtcDatastreamAllBean.moduleData[i] = new DtcDatastreamAllBean.ModuleData();
            dtcDatastreamAllBean.moduleData[i].name = byteReader.readString("UTF-8");
            //ecu信息
            int ecuIndex = byteReader.readUint16() & 0xffff;
            if (ecuIndex > 0) {
                dtcDatastreamAllBean.moduleData[i].ecu = new DtcDatastreamAllBean.ECUInfo[ecuIndex];
            }
            for (int j = 0; j < ecuIndex; j++) {
                dtcDatastreamAllBean.moduleData[i].ecu[j] = new DtcDatastreamAllBean.ECUInfo();
                dtcDatastreamAllBean.moduleData[i].ecu[j].name = byteReader.readString("UTF-8");
                dtcDatastreamAllBean.moduleData[i].ecu[j].value = byteReader.readString("UTF-8");
            }
            //故障码信息
            int troubleIndex = byteReader.readUint16() & 0xffff;
            if (troubleIndex > 0) {
                dtcDatastreamAllBean.moduleData[i].troubleCode = new DtcDatastreamAllBean.TroubleCode[troubleIndex];
            }
            for (int j = 0; j < troubleIndex; j++) {

                dtcDatastreamAllBean.moduleData[i].troubleCode[j] = new DtcDatastreamAllBean.TroubleCode();


                dtcDatastreamAllBean.moduleData[i].troubleCode[j].code = byteReader.readString("UTF-8");
                dtcDatastreamAllBean.moduleData[i].troubleCode[j].text = byteReader.readString("UTF-8");
                dtcDatastreamAllBean.moduleData[i].troubleCode[j].state = byteReader.readString("UTF-8");
            }
            //数据流信息
            int dataStreamIndex = byteReader.readUint16() & 0xffff;
            if (dataStreamIndex > 0) {
                dtcDatastreamAllBean.moduleData[i].dataStream = new DtcDatastreamAllBean.DataStream[dataStreamIndex];
            }
            for (int j = 0; j < dataStreamIndex; j++) {
                dtcDatastreamAllBean.moduleData[i].dataStream[j] = new DtcDatastreamAllBean.DataStream();
                String name = byteReader.readString("UTF-8");
                String value = byteReader.readString("UTF-8");
                String unit = byteReader.readString("UTF-8");
                String maxValue = byteReader.readString("UTF-8");
                String minValue = byteReader.readString("UTF-8");
                // Value, min and max are folded into the display text; e.g. value "12", min "0",
                // max "100" gives "12|[0,100]", only min "5" gives "12|5", and an empty value with
                // both gives "[0,100]". With no bounds the value is left as is.
                if (!TextUtils.isEmpty(value)) {
                    if (!TextUtils.isEmpty(minValue) && !TextUtils.isEmpty(maxValue)) {
                        value = String.format(Locale.ENGLISH, "%s|[%s,%s]", value, minValue, maxValue);
                    } else if (!TextUtils.isEmpty(minValue)) {
                        value = String.format(Locale.ENGLISH, "%s|%s", value, minValue);
                    } else if (!TextUtils.isEmpty(maxValue)) {
                        value = String.format(Locale.ENGLISH, "%s|%s", value, maxValue);
                    }
                } else {
                    if (!TextUtils.isEmpty(minValue) && !TextUtils.isEmpty(maxValue)) {
                        value = String.format(Locale.ENGLISH, "[%s,%s]", minValue, maxValue);
                    } else if (!TextUtils.isEmpty(minValue)) {
                        value = String.format(Locale.ENGLISH, "%s", minValue);
                    } else if (!TextUtils.isEmpty(maxValue)) {
                        value = String.format(Locale.ENGLISH, "%s", maxValue);
                    }
                }

                dtcDatastreamAllBean.moduleData[i].dataStream[j].name = name;
                dtcDatastreamAllBean.moduleData[i].dataStream[j].text = value;
                dtcDatastreamAllBean.moduleData[i].dataStream[j].unit = unit;
                // The raw bounds are kept in their own fields beside the combined text.
                dtcDatastreamAllBean.moduleData[i].dataStream[j].max = maxValue;
                dtcDatastreamAllBean.moduleData[i].dataStream[j].min = minValue;
            }
        }

        //读取冻结帧
        // @Freeze
        String logName = byteReader.readString("UTF-8");

        if ("@Freeze".equals(logName)) {
            if (moduleCount > 0) {
                dtcDatastreamAllBean.freezonData = new DtcDatastreamAllBean.FreezonData[moduleCount];
            }
            for (int m = 0; m < moduleCount; m++) {
                dtcDatastreamAllBean.freezonData[m] = new DtcDatastreamAllBean.FreezonData();
                // Any non-zero status byte sets isNoTrouble.
                dtcDatastreamAllBean.freezonData[m].isNoTrouble = byteReader.readByte() != 0;
                int DTCItemCount = byteReader.readUint16() & 0xffff;

                //故障码信息
                if (DTCItemCount > 0) {
                    dtcDatastreamAllBean.freezonData[m].freezon = new DtcDatastreamAllBean.Freezon[DTCItemCount];
                }
                for (int j = 0; j < DTCItemCount; j++) {
                    dtcDatastreamAllBean.freezonData[m].freezon[j] = new DtcDatastreamAllBean.Freezon();
                    dtcDatastreamAllBean.freezonData[m].freezon[j].code = byteReader.readString("UTF-8");
                    //冻结帧
                    int dataStreamCount = byteReader.readUint16() & 0xffff;
                    if (dataStreamCount > 0) {
                        // Each frozen entry carries only name, value and unit, unlike live data
                        // streams, which also carry max and min.
                        dtcDatastreamAllBean.freezonData[m].freezon[j].dataStream = new DtcDatastreamAllBean.FrozenDataStream[dataStreamCount];
                    }
                    for (int k = 0; k < dataStreamCount; k++) {
                        dtcDatastreamAllBean.freezonData[m].freezon[j].dataStream[k] = new DtcDatastreamAllBean.FrozenDataStream();
                        dtcDatastreamAllBean.freezonData[m].freezon[j].dataStream[k].name = byteReader.readString("UTF-8");
                        dtcDatastreamAllBean.freezonData[m].freezon[j].dataStream[k].value = byteReader.readString("UTF-8");
                        dtcDatastreamAllBean.freezonData[m].freezon[j].dataStream[k].unit = byteReader.readString("UTF-8");
                    }
                }
            }
        }

        // The bean is converted with covertTo before serializing, so listeners receive the
        // converted form.
        DtcDatastreamAllBean.DtcCdsAllBean dtcCdsAllBean = DtcDatastreamAllBean.DtcCdsAllBean.covertTo(dtcDatastreamAllBean);
        context.message.setBody(dtcCdsAllBean.toJson());
        context.message.setCode(101);

        context.notifyListener();
    }

    @Override
    public final void onDummyRequest(DavmServiceClient client, Packet request, DummyDAVMNotification notification) {
        onRequest(null, request, null);
    }

    @Override
    public final boolean handleInput(UserInput input) {
        if (code != input.mode && input.mode != 101) {
            return false;
        }
        Packet.FixedHeader header;
        switch (input.key) {
            case 1:
                header = currentRequest.getHeader().getFixedHeader();
                break;
            case 65532:
                header = currentRequest.getHeader().getFixedHeader();
                break;
            default:
                return false;
        }
        header.setSelectedIndex(input.key);
        sendResponse(currentRequest);
        return true;
    }

    /**
     * Parses a report payload into ReportTempData and merges it into the recorder. Fields are read
     * in order: VIN, model when the flag is above 2, uint32 mileage, vehicle name, diagnostic
     * path, module blocks, the freeze-frame tag slot, then the TPMS tag slot.
     */
    public final void buildReport(Packet request) {
        int type = request.getHeader().getFixedHeader().getFlag();

        ReportTempData reportData = new ReportTempData();
        PacketBytes.ByteReader byteReader = new PacketBytes.ByteReader();
        byteReader.wrap(request.getPayload(), request.getPayloadOffset());

        try {
            reportData.setVin(byteReader.readString("UTF-8"));
            // An empty VIN falls back to the current task's region when a task exists.
            if (TextUtils.isEmpty(reportData.getVin())) {
                if (getContext().getCurrentTask() != null) {
                    reportData.setVin(getContext().getCurrentTask().region);
                }
            }
            if (type > 2) {
                reportData.setVehicleModel(byteReader.readString("UTF-8"));
            }

            reportData.setMileage((float) byteReader.readUint32());

            //车辆名称
            String vehicleName = byteReader.readString("UTF-8");
            // An empty vehicle name falls back to the package info text.
            reportData.setVehicleName(TextUtils.isEmpty(vehicleName) ? getContext().getPackageInfo().getText() : vehicleName);
            reportData.setDiagPath(byteReader.readString("UTF-8"));

            getContext().getSettings().getSettingsInfo().getSerialNo();

            //模块数量
            int moduleCount = request.getHeader().getFixedHeader().getItemCount();
            reportData.setVehicleModules(new ArrayList<ReportTempData.VehicleModule>());
            // The VIN is cached under the report file's name before the modules are parsed, so the
            // cache entry remains even if later parsing throws.
            File tempReport = new File(getContext().getReportFilePath());
            //按报告文件名缓存VIN
            FileCache fileCache = FileCache.get(AppContextHolder.getContext());
            fileCache.putString(tempReport.getName(), reportData.getVin());

            // The module count comes from the header's item count, as in readDtcDatastream.
            for (int m = 0; m < moduleCount; m++) {
                ReportTempData.VehicleModule vehicleModule = new ReportTempData.VehicleModule();
                vehicleModule.moduleName = byteReader.readString("UTF-8");
                vehicleModule.ecuInfos = new ArrayList<>();
                //ecu信息
                int ecuIndex = byteReader.readUint16();

                for (int i = 0; i < ecuIndex; i++) {
                    DiagnosticReport.NameValuePair pair = new DiagnosticReport.NameValuePair();
                    pair.Name = byteReader.readString("UTF-8");
                    pair.Value = byteReader.readString("UTF-8");
                    vehicleModule.ecuInfos.add(pair);
                }
                vehicleModule.troubleCodes = new ArrayList<>();
                //故障码信息
                int troubleIndex = byteReader.readUint16();

                for (int i = 0; i < troubleIndex; i++) {
                    DiagnosticReport.VehicleTroubleCode troubleCode = new DiagnosticReport.VehicleTroubleCode();
                    troubleCode.Code = byteReader.readString("UTF-8");
                    troubleCode.Text = byteReader.readString("UTF-8");
                    troubleCode.Stat = byteReader.readString("UTF-8");
                    vehicleModule.troubleCodes.add(troubleCode);
                }
                vehicleModule.dataStreams = new ArrayList<>();
                //数据流信息
                int dataStreamIndex = byteReader.readUint16();

                for (int i = 0; i < dataStreamIndex; i++) {
                    String name = byteReader.readString("UTF-8");
                    String value = byteReader.readString("UTF-8");
                    String unit = byteReader.readString("UTF-8");
                    String maxValue = byteReader.readString("UTF-8");
                    String minValue = byteReader.readString("UTF-8");
                    // Unlike readDtcDatastream, bounds fill the text only when the value is empty;
                    // e.g. empty value with min "0" and max "100" gives "[0,100]", while value
                    // "12" stays "12".
                    if (TextUtils.isEmpty(value)) {
                        if (!TextUtils.isEmpty(minValue) && !TextUtils.isEmpty(maxValue)) {
                            value = String.format(Locale.ENGLISH, "[%s,%s]", minValue, maxValue);
                        } else if (!TextUtils.isEmpty(minValue)) {
                            value = String.format(Locale.ENGLISH, "%s", minValue);
                        } else if (!TextUtils.isEmpty(maxValue)) {
                            value = String.format(Locale.ENGLISH, "%s", maxValue);
                        }
                    }
                    ReportTempData.DataStream datastream = new ReportTempData.DataStream();
                    datastream.max = maxValue;
                    datastream.min = minValue;
                    datastream.name = name;
                    datastream.text = value;
                    datastream.unit = unit;
                    vehicleModule.dataStreams.add(datastream);
                }
                vehicleModule.freezeItems = new ArrayList<>();
                // A module with an empty name is folded into the previous one, filling only that
                // module's empty lists; e.g. "Engine" with only ECU info followed by an unnamed
                // block with codes gives Engine those codes. An unnamed first module is appended,
                // since there is no previous one.
                if (TextUtils.isEmpty(vehicleModule.moduleName) && reportData.getVehicleModules().size() > 0) {
                    ReportTempData.VehicleModule vm = reportData.getVehicleModules().get(reportData.getVehicleModules().size() - 1);
                    if (vm.ecuInfos == null || vm.ecuInfos.size() == 0) {
                        vm.ecuInfos = vehicleModule.ecuInfos;
                    }
                    if (vm.troubleCodes == null || vm.troubleCodes.size() == 0) {
                        vm.troubleCodes = vehicleModule.troubleCodes;
                    }
                    if (vm.dataStreams == null || vm.dataStreams.size() == 0) {
                        vm.dataStreams = vehicleModule.dataStreams;
                    }
                } else {
                    reportData.getVehicleModules().add(vehicleModule);
                }
            }

            //读取冻结帧
            String logNameFreeze = byteReader.readString("UTF-8");

            // Each freeze block starts with a status byte that is read and ignored. Items are
            // attached to the last module in the list, whose freezeItems is replaced by a new list
            // for each block that has codes.
            if ("@Freeze".equals(logNameFreeze)) {
                for (int m = 0; m < moduleCount; m++) {
                    byteReader.readByte();
                    int DTCItemCount = byteReader.readUint16();
                    if (DTCItemCount > 0 && reportData.getVehicleModules() != null && reportData.getVehicleModules().size() > 0) {
                        ReportTempData.VehicleModule vehicleModule = reportData.getVehicleModules().get(reportData.getVehicleModules().size() - 1);
                        vehicleModule.freezeItems = new ArrayList<ReportTempData.FreezeItem>();

                        for (int i = 0; i < DTCItemCount; i++) {
                            ReportTempData.FreezeItem freezeItem = new ReportTempData.FreezeItem();
                            freezeItem.dtcCode = byteReader.readString("UTF-8");

                            freezeItem.dataStreams = new ArrayList<>();
                            int dataStreamIndex = byteReader.readUint16();

                            for (int k = 0; k < dataStreamIndex; k++) {
                                ReportTempData.DataStream dataStream = new ReportTempData.DataStream();
                                dataStream.name = byteReader.readString("UTF-8");
                                dataStream.text = byteReader.readString("UTF-8");
                                dataStream.unit = byteReader.readString("UTF-8");
                                freezeItem.dataStreams.add(dataStream);
                            }
                            vehicleModule.freezeItems.add(freezeItem);
                        }
                    }
                }
            }

            //读取TPMS内容
            String logNameTSPM = byteReader.readString("UTF-8");

            if ("@TPMSData".equals(logNameTSPM)) {
                //登记参数
                ReportTempData.TpmsReport report = new ReportTempData.TpmsReport();
                report.TPMSSensorParNum = byteReader.readString("UTF-8");
                report.TPMSSensorPrintNum = byteReader.readString("UTF-8");
                report.TPMSSensorSN = byteReader.readString("UTF-8");
                // Run parameters come from the session's extra JSON, not from the payload.
                reportData.setTPMSRunParameter(getContext().getExtraJson());

                int readAbleCount = byteReader.readUint16();
                // One sensor entry is built per count, each made of six strings read in a fixed
                // order.
                report.tpmsSensors = new ReportTempData.TpmsSensor[readAbleCount];
                for (int m = 0; m < readAbleCount; m++) {//根据读体数量循环获取信息
                    String tirePosition = byteReader.readString("UTF-8");
                    String classID = byteReader.readString("UTF-8");
                    String obdId = byteReader.readString("UTF-8");
                    String pressure = byteReader.readString("UTF-8");
                    String temperature = byteReader.readString("UTF-8");
                    String batteryInfo = byteReader.readString("UTF-8");

                    report.tpmsSensors[m] = new ReportTempData.TpmsSensor();
                    report.tpmsSensors[m].tirePos = tirePosition;
                    report.tpmsSensors[m].activeId = classID;
                    report.tpmsSensors[m].obdId = obdId;
                    report.tpmsSensors[m].pressure = pressure;
                    report.tpmsSensors[m].temp = temperature;
                    report.tpmsSensors[m].batteryInfo = batteryInfo;
                }
                reportData.setTpmsReport(report);
            }

            // Modules whose four lists are all empty are dropped, but only when there is no TPMS
            // sensor data; with TPMS data every module is kept.
            Iterator<ReportTempData.VehicleModule> iterator = reportData.getVehicleModules().iterator();
            if (reportData.getTpmsReport() == null || reportData.getTpmsReport().tpmsSensors == null) {
                while (iterator.hasNext()) {
                    ReportTempData.VehicleModule vm = iterator.next();
                    if (vm == null || ((vm.dataStreams == null || vm.dataStreams.isEmpty()) &&
                            (vm.ecuInfos == null || vm.ecuInfos.isEmpty()) &&
                            (vm.troubleCodes == null || vm.troubleCodes.isEmpty()) &&
                            (vm.freezeItems == null || vm.freezeItems.isEmpty()))) {
                        iterator.remove();
                    }
                }
            }


            // Merging happens only when at least one module survives. The unit setting maps
            // case-insensitively to Metric 0, British 1, American 2, and any other value to 0.
            if (reportData.getVehicleModules().size() > 0) {
                reportData.setClientInfo(new DiagnosticReport.ClientInfo());
                String unit = getContext().getSettings().getSettingsInfo().getUnit();
                int unitIndex = 0;
                if (unit.equalsIgnoreCase("Metric")) {
                    unitIndex = 0;
                } else if (unit.equalsIgnoreCase("British")) {
                    unitIndex = 1;
                } else if (unit.equalsIgnoreCase("American")) {
                    unitIndex = 2;
                }
                reportData.setUnit(unitIndex);
                getContext().getReportManager().getRecorder().mergeTempData(reportData);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
