/*
 * Runs one deferred call chosen by type, with target and argument cast to the classes that branch
 * expects. 0 sets the profile culture from a string, and 1 clears a certificate, passing a Cordova
 * callback. 2 turns a cloud operating result into an ECU_QC_DATA_LIST_FILE event for the web view.
 * Any other value requests a camera preview frame with the given callback.
 */
package com.peldatix;

import com.journeyapps.barcodescanner.camera.CameraInstance;
import com.journeyapps.barcodescanner.camera.PreviewCallback;
import com.draronex.dcloud.models.ECUDataListResult;
import com.draronex.dcloud.models.OperatingResult;

import org.apache.cordova.CallbackContext;

public final class PluginCallbackRunnable implements Runnable {

    public final int type;
    public final Object target;
    public final Object argument;

    public PluginCallbackRunnable(Object target, Object argument, int type) {
        this.type = type;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (type) {
            case 0: {
                DiagnosticApplicationPlugin.invokeSetApplicationProfileCulture((DiagnosticApplicationPlugin) target, (String) argument);
                return;
            }
            case 1: {
                DiagnosticApplicationPlugin.invokeClearLingPaoCertificate((DiagnosticApplicationPlugin) target, (CallbackContext) argument);
                return;
            }
            case 2: {
                JavascriptEventBridge callback = (JavascriptEventBridge) target;
                OperatingResult ecuDataListResult = (OperatingResult) argument;
                JavascriptEvent<JavascriptEvent.ECUQCDataListFileResult> event = new JavascriptEvent<>();
                JavascriptEvent.ECUQCDataListFileResult result = new JavascriptEvent.ECUQCDataListFileResult();
                Object listResult;
                // A null result or a null Result field gives error 20002 with the text
                // ERR_CLOUD_CONNECTION_LOST. Otherwise errorCode is 0 and the ECU file list is
                // copied, with Result required to be an ECUDataListResult.
                if (ecuDataListResult != null && (listResult = ecuDataListResult.Result) != null) {
                    result.errorCode = 0;
                    result.errorText = null;
                    result.setEcuFiles(((ECUDataListResult) listResult).getEcuFiles());
                } else {
                    result.errorCode = 20002;
                    result.errorText = "ERR_CLOUD_CONNECTION_LOST";
                }
                event.setFrom("listFile");
                event.setCode("ECU_QC_DATA_LIST_FILE");
                event.setData(result);
                // toString goes through fastjson, so the nested result is sent as a JSON object
                // inside the event.
                callback.sendEventToWebView(event.toString());
                return;
            }
            default: {
                CameraInstance instance = (CameraInstance) target;
                PreviewCallback previewCallback = (PreviewCallback) argument;
                instance.requestPreview(previewCallback);
            }
        }
    }
}
