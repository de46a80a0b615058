/*
 * Closes a diagnosis run. onRequest frees the serial port and wake lock, may offer the user a
 * report form, then calls finishDiagnosis. The form is a ReportMessage sent with code 106, after
 * which the thread blocks on the shared ThreadWaiter until handleInput gets key 1 or 2; for key 1
 * it first copies the edited fields into the report temp data. Because onRequest waits before
 * calling finishDiagnosis, those edits reach the temp data before triggerUpload. finishDiagnosis
 * stops the package, fills location and vehicle fields, triggers the upload, notifies the UI with
 * code 14 and may pulse the VCI RTS line before powering the VCI off.
 */
package com.draronex.appcore.diagnosis;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.draronex.appcore.common.GeoPosition;
import com.draronex.appcore.diagnosis.message.EndMessage;
import com.draronex.appcore.diagnosis.message.ReportMessage;
import com.draronex.appcore.report.ReportController;
import com.draronex.appcore.report.ReportRecorder;
import com.draronex.appcore.report.ReportTempData;
import com.draronex.dcloud.models.DiagnosticReport;
import com.draronex.diagnostic.common.DeviceCompat;
import com.draronex.diagnostic.common.SwitchablePreferenceStore;
import com.draronex.diagnostic.common.ThreadWaiter;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;

import app.datastream3.DataStreamStateHelper;
import app.pelnezo.DavmServiceClient;
import app.briberia.WakeLockHolder;
import app.bluetooth2.Packet;
import app.serial.SerialPortUtils;

public final class EndStep extends BaseProcessor {

    public EndStep(DiagnosisSession context) {
        super(context, 14);
    }

    @Override
    public void onStart(int code) {
    }

    @Override
    public void onStop(int code) {
    }

    @Override
    public void onRequest(DAVMServiceClient client, Packet response, DAVMNotification notification) {
        boolean streamRunning = DataStreamStateHelper.streamRunning;

        SerialPortUtils serialPort = SerialPortUtils.Holder.INSTANCE;
        // Port shutdown and wake-lock release share one try, and any exception is swallowed, so a
        // failure here does not stop the report and finish steps.
        try {
            // Disconnect USB device if being connected
            if (serialPort.port != null) {
                // running is cleared and the buffer emptied before close, and port is nulled
                // afterwards, so the null check skips this block on a later end.
                serialPort.running = false;
                serialPort.buffer.clear();
                serialPort.port.close();
                serialPort.port = null;
            }

            WakeLockHolder wakeLockHolder = WakeLockHolder.Holder.INSTANCE;
            // Locking the holder keeps the held flag and the release in step for other users of
            // the same holder; held is set false even when wakeLock is null.
            synchronized (wakeLockHolder) {
                if (wakeLockHolder.held.get()) {
                    PowerManager.WakeLock wakeLock = wakeLockHolder.wakeLock;
                    if (wakeLock != null) {
                        wakeLock.release();
                    }
                    wakeLockHolder.held.set(false);
                }
            }
        } catch (Exception ignored) {
        }

        context.locked = false;

        boolean noSupportNewReport;
        //是否支持电子报告
        try {
            // A null flag counts as no support, so only an explicit false enables the report path;
            // an exception while reading capabilities also enables it.
            Boolean noSupportFlag = context.settings.getCapabilities().getNoSupportNewReport();
            noSupportNewReport = noSupportFlag == null || noSupportFlag;
        } catch (Exception e) {
            noSupportNewReport = false;
        }

        if(!noSupportNewReport){
            boolean noReport = false;
            try {
                // The form is shown only when reportManager.ready is false; a null reportManager
                // leaves noReport false and so also allows the form.
                noReport=context.reportManager.ready;
            } catch (NullPointerException ignored) {
            }

            if(!noReport) {

                com.draronex.appcore.diagnosis.DiagnosisSession.ErrorInfo errorInfo = this.context.errorInfo;
                // A session error skips the form entirely and is only logged.
                if (errorInfo == null) {
                    // Generate report
                    ReportTempData data = null;

                    try {
                        // A null anywhere in this chain leaves data null; any NullPointerException
                        // from the calls below is then caught and the form is skipped.
                        data = context.reportManager.helper.recorder.tempData;

                    } catch (NullPointerException ignored) {
                    }

                    try {
                        context.filterVehicleModules(data);

                        if (data.isReportDataReady()) {
                            ReportMessage reportMessage = new ReportMessage();
                            reportMessage.errorCode = 0;
                            reportMessage.errorText = "R.text.REPORT_GENERATOR_SETTING";

                            reportMessage.vehicleName = data.getVehicleName();
                            reportMessage.vehicleYear = data.getVehicleYear();
                            reportMessage.vehicleNumber = "";
                            reportMessage.vin = data.getVin();
                            // Mileage goes out as text and comes back through Float.parseFloat in
                            // handleInput.
                            reportMessage.mileage = String.valueOf(data.getMileage());

                            try {
                                reportMessage.reportName = context.packageInfo.getText();
                            }catch(Exception e){
                                reportMessage.reportName="";
                            }

                            try {
                                reportMessage.reportName = context.packageInfo.getText();

                                String unitName = context.settings.getUnitSettings().getUnit();

                                // Unit code: an empty setting uses the report data's unit,
                                // "British" gives "1", "American" gives "2", and any other name
                                // gives "0"; an exception falls back to the data's unit.
                                if(TextUtils.isEmpty(unitName))
                                    reportMessage.unit = String.valueOf(data.getUnit());
                                else if(unitName.equals("British"))
                                    reportMessage.unit = "1";
                                else if(unitName.equals("American"))
                                    reportMessage.unit = "2";
                                else
                                    reportMessage.unit = "0";

                            }catch(Exception er){
                                reportMessage.unit = String.valueOf(data.getUnit());
                            }

                            // WriteMapNullValue keeps null fields in the JSON, so the form
                            // receives every key even when it has no value.
                            context.uiMessage.setBody(JSON.toJSONString(reportMessage, SerializerFeature.WriteMapNullValue));
                            context.uiMessage.setCode(106);
                            // After notifying, the thread blocks on the shared waiter, which
                            // handleInput wakes for key 1 or 2 in this step's mode.
                            context.notifyListener();

                            // Give chances to wake thread to change the content.
                            ThreadWaiter.ThreadWaiterHolder.INSTANCE.await();
                        }
                    } catch (NullPointerException ex) {
                        ex.printStackTrace();
                    }

                } else {
                    Log.d("k", "-----pt end with external stop reason. code: " + errorInfo.code);
                }
            }
        }

        // Reached whether or not the form was shown or an error was logged.
        finishDiagnosis(client);
    }

    @Override
    public boolean handleInput(BaseProcessor.UserInput params) {
        // Keys 1 and 2 in this step's mode are handled: for key 1 edits are applied to tempData,
        // then the waiting onRequest thread is woken. The method always returns false.
        if (params != null && (params.key == 1 || params.key == 2) && params.mode == this.code) {
            if (params.key == 1 && params.values != null && params.values.length > 0) {
                // values[0] is the edited form as JSON with the same fields as the ReportMessage
                // sent earlier.
                ReportMessage message = JSON.parseObject(params.values[0], ReportMessage.class);

                ReportTempData data = null;
                try {
                    data = context.reportManager.helper.recorder.tempData;
                } catch (NullPointerException ignored) {
                }

                if (data.isReportDataReady()) {
                    // Only non-null fields overwrite the temp data, so fields left out of the JSON
                    // keep their earlier values.
                    if (message.vehicleName != null) {
                        data.setVehicleName(message.vehicleName);
                    }
                    if (message.vehicleNumber != null) {
                        data.setVehicleNumber(message.vehicleNumber);
                    }
                    if (message.vehicleYear != null) {
                        data.setVehicleYear(message.vehicleYear);
                    }
                    if (message.vin != null) {
                        data.setVin(message.vin);
                    }
                    if (message.reportName != null) {
                        data.setReportName(message.reportName);
                    }

                    // Mileage and unit are parsed in separate tries, so a bad value in one still
                    // lets the other apply; a null unit makes Integer.parseInt throw
                    // NumberFormatException, which is also caught.
                    try {
                        data.setMileage(Float.parseFloat(message.mileage));
                    } catch (NumberFormatException | NullPointerException ignored) {
                        Log.d("k", "-----user input param error. mileage: " + message.mileage);
                    }
                    try {
                        data.setUnit(Integer.parseInt(message.unit));
                    } catch (NumberFormatException ignored) {
                        Log.d("k", "-----user input param error. unit: " + message.unit);
                    }
                }
            }

            if (params.key == 1 || params.key == 2) {
                ThreadWaiter.ThreadWaiterHolder.INSTANCE.wake();
            }
        }

        return false;
    }

    @Override
    public void onDummyRequest(DavmServiceClient client, Packet response, DummyDAVMNotification notification) {
        onRequest(null, response, null);
    }

    /**
     * The passed client is used only when context.started is false; otherwise the session's
     * davmClient sends the stop control and stops the package.
     */
    public void finishDiagnosis(DAVMServiceClient client) {
        // Clean s/w signal and release resources
        if (!context.started) {
            client.control("STOP_LOW_LINK_DATA_LOG", null);
            client.stop(false);
        } else {
            context.davmClient.sendControl("STOP_LOW_LINK_DATA_LOG", null);
            context.davmClient.stopPackage(false);
        }
        context.core.packageManager.registerPackageStopped(context.packageInfo.getApplicationId());

        // When the reference count is above 1, release(refCnt) drops every reference at once, e.g.
        // refCnt 3 releases 3 and frees the buffer; a count of 1 is left alone.
        if (context.buffer != null && context.buffer.refCnt() > 1) {
            context.buffer.release(context.buffer.refCnt());
        }

        // The saved position is JSON; a parse failure is printed and the report gets no location.
        String locationJson = context.core.userManager.loadPosition();
        if (!TextUtils.isEmpty(locationJson)) {
            try {
                GeoPosition geoPosition = JSON.parseObject(locationJson, GeoPosition.class);
                if (geoPosition != null) {
                    DiagnosticReport.Location location = new DiagnosticReport.Location();
                    location.addr = geoPosition.Address;
                    location.aoi = geoPosition.AoiName;
                    location.lat = geoPosition.Latitude;
                    location.lon = geoPosition.Longitude;
                    location.poi = geoPosition.PoiName;
                    context.reportManager.helper.setPosition(location);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The client settings' token becomes the vehicle model and its name the vehicle year; each
        // write locks the controller, then its recorder, and is skipped when no temp data exists.
        if (context.clientSettings != null) {
            ReportController controller = context.reportManager.helper;
            String vehicleModel = context.clientSettings.token;
            synchronized (controller) {
                ReportRecorder recorder = controller.recorder;
                synchronized (recorder) {
                    ReportTempData tempData = recorder.tempData;
                    if (tempData != null) {
                        tempData.setVehicleModel(vehicleModel);
                    }
                }
            }
            controller = context.reportManager.helper;
            String vehicleYear = context.clientSettings.name;
            synchronized (controller) {
                ReportRecorder recorder = controller.recorder;
                synchronized (recorder) {
                    ReportTempData tempData = recorder.tempData;
                    if (tempData != null) {
                        tempData.setVehicleYear(vehicleYear);
                    }
                }
            }
        }

        boolean noReport = false;
        try {
            noReport = context.reportManager.ready;
        } catch (NullPointerException ignored) {
        }
        // When reportManager.ready is true, the vehicle module list is emptied before the upload
        // is triggered.
        if (noReport && context.getReportData() != null && context.getReportData().getVehicleModules() != null) {
            context.getReportData().getVehicleModules().clear();
        }

        // The id returned by triggerUpload is passed to the UI in the end message.
        int reportId = context.triggerUpload(true);

        // Notify diagnosis finished.
        EndMessage message = new EndMessage();
        message.errorCode = 0;
        message.errorText = "R.text.DIAGNOSEEND";
        // A shown disconnect dialog takes priority: its flag is reset and the message keeps code 0
        // even when errorInfo is set; otherwise errorInfo's code and text replace the defaults.
        if (DataStreamStateHelper.disconnectDialogShown) {
            DataStreamStateHelper.disconnectDialogShown = false;
        } else if (context.errorInfo != null) {
            message.errorCode = context.errorInfo.code;
            message.errorText = context.errorInfo.text;
        }
        message.reportId = reportId;
        context.uiMessage.setBody(JSON.toJSONString(message));
        context.uiMessage.setCode(14);
        context.notifyListener();

        // The pulse is considered only when the capability is present; the stored SupportRebootVci
        // preference then decides, defaulting to the capability's value.
        Boolean supportRebootVci = context.settings.getCapabilities().getSupportRebootVic();
        if (supportRebootVci != null) {
            SwitchablePreferenceStore store = SwitchablePreferenceStore.getInstance();
            Boolean vciResetFlag = store.appContext.getSharedPreferences(store.preferenceName, Context.MODE_PRIVATE)
                    .getBoolean("SupportRebootVci", supportRebootVci);
            if (vciResetFlag != null) {
                Context appContext = context.context;
                boolean resetFlag = vciResetFlag;
                if (DeviceCompat.isVciControlSupported(appContext)) {
                    // Toggle the VCI wire RTS line: on, off, on (or the inverse)
                    boolean rtsOn = true;
                    // RTS starts high only in VCI mode 2 with resetFlag false; every other case
                    // starts low. The line is set to the start level, then the opposite, then the
                    // start level again, 10 ms apart, e.g. mode 2 with flag false gives 1, 0, 1,
                    // and flag true gives 0, 1, 0.
                    if (DeviceCompat.getVciMode(appContext) != 2) {
                        rtsOn = false;
                    }
                    if (resetFlag) {
                        rtsOn = false;
                    }
                    StringBuilder log = new StringBuilder().append(">>>>>>>>>>>>>>>>>>ResetVCI\n");
                    Intent firstIntent = new Intent("com.langren.vci");
                    firstIntent.putExtra("name", "vci_wire_rts");
                    firstIntent.putExtra("onoff", rtsOn ? "1" : "0");
                    firstIntent.putExtra("set_or_get", "set");
                    appContext.sendBroadcast(firstIntent);
                    log.append("\nvci_wire_rts:").append(rtsOn ? "1" : "0").append("\n");
                    SystemClock.sleep(10L);

                    Intent secondIntent = new Intent("com.langren.vci");
                    secondIntent.putExtra("name", "vci_wire_rts");
                    secondIntent.putExtra("onoff", rtsOn ? "0" : "1");
                    secondIntent.putExtra("set_or_get", "set");
                    appContext.sendBroadcast(secondIntent);
                    log.append("vci_wire_rts:").append(rtsOn ? "0" : "1").append("\n");
                    SystemClock.sleep(10L);

                    Intent thirdIntent = new Intent("com.langren.vci");
                    thirdIntent.putExtra("name", "vci_wire_rts");
                    thirdIntent.putExtra("onoff", rtsOn ? "1" : "0");
                    thirdIntent.putExtra("set_or_get", "set");
                    appContext.sendBroadcast(thirdIntent);
                    Log.d("DeviceCompat",
                            log.append("vci_wire_rts:").append(rtsOn ? "1" : "0").append("\n").toString());
                }
            }
        }
        // The VCI is powered off whether or not the RTS pulse ran.
        DeviceCompat.powerOffVci(context.context);

        // Clearing overrideCode is the last step of finishing the run.
        DeviceInfoHandler.overrideCode = 0;
    }
}
