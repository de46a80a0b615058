/*
 * Sends a VIN report to the cloud on a short-lived background thread and reports the outcome to
 * the web view. upload starts a fresh HandlerThread and posts the parameter to WorkHandler.
 * WorkHandler first uploads any local picture to the cloud ECU database endpoint and swaps the
 * picture field for the server's reference. It then submits the report through the pad service,
 * sends an UPLOAD_VIN_RESULT event through the listener and quits its own looper. Codes 20005 and
 * 20002 mark picture and report failures.
 */
package com.draronex.appcore.localvin;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.TypeReference;
import com.peldatix.JavascriptEvent;
import com.peldatix.JavascriptEventBridge;
import com.draronex.dcloud.NetPadCloudAuthService;
import com.draronex.dcloud.models.BooleanServiceResult;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.ReportVINServiceParameter;
import com.draronex.dcloud.models.StateResult;
import com.draronex.settings.NetworkStateMonitor;

import app.network.HttpDownloader;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public final class VINUploader {

    /**
     * Cleared by the worker when an upload finishes, whatever its outcome.
     */
    public AtomicBoolean uploading;

    public NetworkStateMonitor settings;
    public String           token;
    public UploadListener   listener;
    public HandlerThread    workThread;
    /**
     * Replaced by each upload call, which starts a new thread and handler every time.
     */
    public WorkHandler      handler;

    public final class WorkHandler extends Handler {
        private static final int UPLOAD_VIN = 0;

        public String token;

        public WorkHandler(Looper looper, String token) {
            super(looper);
            this.token = token;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case UPLOAD_VIN:
                ReportVINServiceParameter parameter = (ReportVINServiceParameter) msg.obj;
                // step1: 提交图片
                StateResult<String> stateResult = null;
                int errorCode = 0;
                String errorText = "";
                HashMap<String, String> params = new HashMap<String, String>();
                // The token form field goes only with the picture upload; the map is cleared right
                // after.
                params.put("token", token);

                // 没图片就不传了
                try {
                    if (!TextUtils.isEmpty(parameter.vinpic)) {
                        String path = HttpDownloader
                                .uploadFile(
                            parameter.vinpic,
                            settings.state.appCore.getCloudConfig().getCloudEcuDataBaseUri(),
                            params,
                            null);
                        params.clear();
                        if (!TextUtils.isEmpty(path)) {
                            // The server reply is parsed as a StateResult whose data is the stored
                            // picture reference; a malformed reply throws JSONException, which is
                            // handled below as 20005.
                            stateResult = JSON.parseObject(path, new TypeReference<StateResult<String>>() {
                            });
                            if (stateResult == null || stateResult.code != 0 || TextUtils.isEmpty(stateResult.data)) {
                                errorText = stateResult == null ? "" : stateResult.msg;
                                errorCode = 20005; // 图片传送失败
                            }
                        }
                        else {
                            errorCode = 20005;
                        }
                    }

                    // A failed or skipped picture upload sends the report without a picture rather
                    // than with the local path.
                    if (stateResult == null || TextUtils.isEmpty(stateResult.data)) {
                        // 没有图片也提交
                        parameter.vinpic = null;
                    }
                    else {
                        parameter.vinpic = stateResult.data;
                    }

                    // a successful submit keeps the picture's error code
                    OperatingResult result = VINUploader.this.call(parameter);
                    // A report failure overrides the picture code: a failed picture (20005)
                    // followed by a rejected report ends as 20002 with the report's message.
                    // Result must hold a BooleanServiceResult, since it is cast.
                    if (result == null || result.ErrorCode != 0 || result.Result == null ||
                        !((BooleanServiceResult) result.Result).IsOK) {
                        errorCode = 20002; // 提交vin信息到服务器失败
                        errorText = result == null ? "" : result.Message;
                    }
                }
                catch (HttpDownloader.DownloadException e) {
                    e.printStackTrace();
                    errorCode = 20005;
                    errorText = e.getMessage();
                }
                catch (JSONException e) {
                    e.printStackTrace();
                    errorCode = 20005;
                    errorText = e.getMessage();
                }

                if (listener != null) {
                    // The listener must be a JavascriptEventBridge, since it is cast before the
                    // event is sent.
                    JavascriptEventBridge bridge = (JavascriptEventBridge) listener;
                    JavascriptEvent.SendMailResult uploadResult = new JavascriptEvent.UploadVinResult();
                    uploadResult.errorCode = errorCode;
                    uploadResult.errorText = errorText;
                    uploadResult.state = errorCode == 0;
                    JavascriptEvent event = new JavascriptEvent<>();
                    event.setFrom("VINUploader");
                    event.setData(uploadResult);
                    event.setCode("UPLOAD_VIN_RESULT");
                    bridge.sendEventToWebView(event.toString());
                }

                uploading.set(false);
                // Quitting the looper ends this upload's HandlerThread, so each thread serves one
                // message.
                getLooper().quit();
                break;

            default:
                super.handleMessage(msg);
                break;
            }
        }
    }

    public static interface UploadListener {
    }

    /**
     * Builds a fresh service per call and sets its enabled flag from the monitor's current network
     * state.
     */
    private OperatingResult call(ReportVINServiceParameter parameter) {
        NetPadCloudAuthService service = new NetPadCloudAuthService(settings.state.appCore.getCloudConfig().getCloudPadServiceUri());
        service.enabled = settings.state.networkAvailable;
        return service.reportVin(parameter);
    }

    /**
     * Only stores its inputs; no thread starts until upload is called.
     */
    public VINUploader(NetworkStateMonitor settings, String token, UploadListener listener) {
        this.settings = settings;

        // step1: 判断网络行不行
        boolean cloudEnabled = settings.state.networkAvailable;
        this.token = token;

        uploading = new AtomicBoolean(false);
        this.listener = listener;
    }


    /**
     * Each call spins up its own thread, so overlapping calls run in parallel and the fields keep
     * only the latest thread and handler.
     */
    public final void upload(ReportVINServiceParameter parameter) {
        workThread = new HandlerThread("VINUploader$1");
        workThread.start();
        handler = new WorkHandler(workThread.getLooper(), token);
        Message message = handler.obtainMessage(WorkHandler.UPLOAD_VIN);
        message.obj = parameter;
        handler.sendMessage(message);
    }
}
