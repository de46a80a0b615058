package com.peldatix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;

import app.archive.FileUtils;
import bluetooth.BluetoothManager2;
import com.alibaba.fastjson.JSON;
import com.draronex.appcore.DiagnosticAppManager;
import com.draronex.appcore.DiagnosticRunner;
import com.draronex.appcore.diagnosis.DiagnosisSession2;
import com.draronex.appcore.diagnosis.message.EndMessage;
import com.draronex.appcore.thirdservice.ScanCodeActivity;
import com.draronex.dcloud.EmailCloudService;
import com.draronex.dcloud.models.ExpertLoginTypeServiceResult;
import com.draronex.dcloud.models.FeedbackBean;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.diagnostic.common.DeviceCompat;
import com.draronex.diagnostic.common.PermissionManager;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.settings.LoginState;
import com.draronex.settings.UserProfile;
import app.network.NetworkListener;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * <p>诊断应用插件.</p>
 * 承接Cordova与Android(Java)原生通信<br/>
 * 包括诊断服务的启动,蓝牙/VCI/电源处理等等
 *
 * @see Runnable 工作线程通过Runnable实现
 * */
public class DiagnosticApplicationPlugin extends CordovaPlugin implements PermissionManager.DiagnosticEventListener, NetworkListener {

    /**
     * 诊断总控
     * */
    public static DiagnosticAppManager applicationContext;
    private final Map<String, Method> executeMap = new HashMap<>();
    private PrintMessageHandler mainThreadHandler;

    public CordovaInterface myCordova;
    private boolean isShowPrivacyPolicy;
    private boolean isUndataServerTime;
    private PermissionManager advancePermissionManager;
    /**
     * 权限请求进行中的标志
     */
    private AtomicBoolean isPermissionRequesting;
    /**
     * Cordova WebView的js回调
     */
    private CallbackContext eventCallbackContext;

    private void sendEmail(CallbackContext callbackContext, final JSONArray params) {
        returnNoResult(callbackContext);
        final JavascriptEvent<JavascriptEvent.SendMailResult> javascriptEvent = new JavascriptEvent<>();
        javascriptEvent.setFrom("MailSender");
        myCordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                JavascriptEvent.SendMailResult sendMailResult = new JavascriptEvent.SendMailResult();
                try {
                    //从startIndex位置开始全是附件路径
                    final int startIndex = 3;

                    String tmpAttachments = "";
                    try {
                        tmpAttachments = params != null && !params.isNull(startIndex) && startIndex < params.length() ? params.getString(startIndex) : "";
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    String[] filepaths = null;
                    if (!TextUtils.isEmpty(tmpAttachments) && params.length() >= (startIndex + 1)) {
                        int fileNum = params.length() - startIndex;
                        filepaths = new String[fileNum];
                        for (int index = 0 ; index < fileNum; index++) {
                            filepaths[index] = FilePathHandler.buildSafeFilePath(params.getString(index + startIndex));
                        }
                    }

                    String subject = JsonHelper.JsonHelperHolder.INSTANCE.getStringAt(params,0);
                    String emails = JsonHelper.JsonHelperHolder.INSTANCE.getStringAt(params,1);
                    String send_email_content = JsonHelper.JsonHelperHolder.INSTANCE.getStringAt(params,2);

                    LoginState loginState = applicationContext.clientConfig.loginState;
                    boolean checkNetworkState = loginState.networkAvailable;
                    if (checkNetworkState) {
                        String url = loginState.profile.getAppConfig().getEmailSendUri();
                        EmailCloudService emailCloudService = new EmailCloudService(url);
                        Context context = applicationContext.context;
                        String productId = DeviceCompat.getPackageSuffix(context);
                        String sno = DeviceCompat.getSerialNo(context);
                        String timestamp = "" + System.currentTimeMillis();
                        String secretKey = "<sign-salt>";
                        String preSign = secretKey + productId + productId + sno + timestamp;
                        String sign = FileUtils.getStringMd5(preSign);
                        Map<String,String> motherdata = new HashMap<>();
                        motherdata.put("productId",productId);
                        motherdata.put("sno",sno);
                        motherdata.put("model",productId);
                        motherdata.put("timestamp",timestamp);
                        motherdata.put("sign",sign.toUpperCase());
                        motherdata.put("subject",subject);
                        motherdata.put("content",send_email_content);
                        motherdata.put("emails",emails);

                        Map<String,String> filepathMap = null;
                        if (filepaths != null && filepaths.length > 0) {
                            filepathMap = new HashMap<>();
                            for (String filepath : filepaths) {
                                filepathMap.put("attachments", filepath);
                            }
                        }

                        boolean b = emailCloudService.sendMail(motherdata, filepathMap);

                        sendMailResult.state = b;
                        if (b) {
                            sendMailResult.errorCode = 0;
                        } else {
                            sendMailResult.errorCode = 0x2775;
                        }
                    } else {
                        sendMailResult.state = false;
                        sendMailResult.errorCode = 0x4E21;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    sendMailResult.state = false;
                    sendMailResult.errorCode = 0x2775;
                    sendMailResult.errorText =  e.getMessage();
                }

                javascriptEvent.setData(sendMailResult);
                javascriptEvent.setCode("SEND_MAIL_RESULT");
                retResult(javascriptEvent.toString(), true);
            }
        });
    }

    private void sendPhoneVerifyCode(CallbackContext callbackContext, final JSONArray params) throws JSONException {
        returnNoResult(callbackContext);
        String Phone = params.getJSONObject(0).getString("Phone");
        String SerialNo = params.getJSONObject(0).getString("SerialNo");
        PluginPairTask pluginPairTask = new PluginPairTask(this, Phone, SerialNo, 0);
        myCordova.getThreadPool().submit(pluginPairTask);
    }

    private void sendPluginResult(CallbackContext callbackContext, String ret) {
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, ret));
    }

    private void setApplicationProfile(final CallbackContext callbackContext, final String cultules) {
        myCordova.getThreadPool().submit(() -> handleSetApplicationProfileCulture(cultules, callbackContext));
    }

    private void setApplicationProfile(CallbackContext callbackContext, final JSONArray params) {
        PluginPairTask pluginPairTask = new PluginPairTask(this, params, callbackContext, 1);
        myCordova.getThreadPool().submit(pluginPairTask);
    }

    private void setExpertLoginType(ExpertLoginTypeServiceResult result) {
        int type = 0;
        if ("true".equals(result.data)) {
            try {
                type = Integer.parseInt(result.msg);
            } catch (Exception ignored) {
            }
        }
        UserProfile.setExpertTypeTemp(type);
    }

    private void setImagePickResult(String imagePickUrl) {
        com.alibaba.fastjson.JSONObject out = new com.alibaba.fastjson.JSONObject();
        List<FeedbackBean.FileList> fileLists = new ArrayList<>();
        if (!TextUtils.isEmpty(imagePickUrl)) {
            FeedbackBean.FileList fileList = new FeedbackBean.FileList();
            fileList.setPath(imagePickUrl);
            fileList.setStatus(true);
            fileList.setId(imagePickUrl);
            fileList.setOssPath("");
            fileLists.add(fileList);
        }
        out.put("pictureList", fileLists);
        JavascriptEvent<Object> javascriptEvent = new JavascriptEvent<>();
        javascriptEvent.setCode("FEED_BACK_IMG_LIST");
        javascriptEvent.setData(out.toString());
        javascriptEvent.setFrom("FeedBackImage");
        retResult(javascriptEvent.toString(), true);
    }

    private void setWifiState(CallbackContext callbackContext, final JSONArray args) {
        returnNoResult(callbackContext);
        PluginDispatchRunnable pluginDispatchRunnable = new PluginDispatchRunnable(this, args, 0);
        myCordova.getThreadPool().submit(pluginDispatchRunnable);
    }

    private void startBatteryMonitor() {
        if (this.mainThreadHandler != null) {
            // 8: 电池监控消息
            mainThreadHandler.sendEmptyMessage(8);
        }
    }

    private void startDataStreamExport(CallbackContext callbackContext, final JSONArray args) throws JSONException {
        returnNoResult(callbackContext);
        String code = args.getString(0);
        PluginJsonTask multiTask1 = new PluginJsonTask(this, code, 1);
        myCordova.getThreadPool().submit(multiTask1);
    }

    private void startDataStreamRecord(CallbackContext callbackContext, final JSONArray args) {
        returnNoResult(callbackContext);
        PluginDispatchTask dispatchTask = new PluginDispatchTask(this, 0);
        myCordova.getThreadPool().submit(dispatchTask);
    }

    private void startScanBluetoothDevices(final CallbackContext callbackContext, final JSONArray args) {
        returnNoResult(callbackContext);
        myCordova.getThreadPool().submit(() -> handleStartScanBluetoothDevices(args));
    }

    private void startScanVin(final CallbackContext callbackContext, final JSONArray args) {
        returnNoResult(callbackContext);
        myCordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                DiagnosticRunner diagnosticRunner = applicationContext.diagnosticRunner;
                Objects.requireNonNull(diagnosticRunner);
                DiagnosticPackageInfo packageInfo = new DiagnosticPackageInfo();
                packageInfo.setApplicationId("LXH_VINSCAN");
                packageInfo.setDescription("This is a virtual package for scanning vin of vehicle.");
                packageInfo.setSelectedCulture(diagnosticRunner.settings.getUserConfig().getCulture());
                packageInfo.setSchema("SchemaV1");
                packageInfo.setVersionCode(1);
                packageInfo.setVersionName("V1.0.0");
                packageInfo.setText("VINSCAN");
                DiagnosisSession2 session = diagnosticRunner.session;
                session.packageText = "VINSCAN";
                session.packageInfo = packageInfo;
                diagnosticRunner.setCurrentPackage(packageInfo);

                //0 为未启动 1 为已启动
                int state;
                if (diagnosticRunner.vci.channel == null) {
                    Log.e("DiagnosticRunner", ">>>>>>>>>>>>this.vci.getChannel() == null");
                    diagnosticRunner.settings.getAppConfig().getBleVCI().booleanValue();
                    BluetoothManager2.reset();
                    state = 0;
                } else {
                    state = diagnosticRunner.runPackage(diagnosticRunner.session.packageInfo) ? 1 : 0;
                }
                if (diagnosticRunner.vci.channel == null) {
                    EndMessage msg = new EndMessage();
                    msg.errorCode = 10111;
                    msg.errorText = "R.text.ConnectVCI";
                    msg.reportId = -1;
                    diagnosticRunner.session.message.setAppId(packageInfo.getApplicationId());
                    diagnosticRunner.session.message.setBody(JSON.toJSONString(msg));
                    diagnosticRunner.session.message.setCode(14);
                    diagnosticRunner.sendMessage(diagnosticRunner.session.message);
                }
                if (state != 0) {
                    JavascriptEvent javascriptEvent = androidx.constraintlayout.solver.b.a("VIN_SCAN_BEGIN_STATE");
                    javascriptEvent.setData(state);
                    javascriptEvent.setFrom("DAVMService");
                    retResult(javascriptEvent.toString(), true);
                }
            }
        });
    }

    private void startSelfTest(CallbackContext callbackContext, final JSONArray args) {
        returnNoResult(callbackContext);
        myCordova.getThreadPool().submit(new PluginPhaseRunnable(this, 2));
    }

    private void stopDataStreamExport(CallbackContext callbackContext, final JSONArray args) {
        returnNoResult(callbackContext);
        myCordova.getThreadPool().submit(new PluginPhaseRunnable(this, 4));
    }

    private void stopDataStreamPlay(final CallbackContext callbackContext, final JSONArray args) {
        returnNoResult(callbackContext);
        myCordova.getThreadPool().submit(new PluginStateTask(this, 1));
    }

    private void stopDataStreamRecord(CallbackContext callbackContext, final JSONArray args) {
        returnNoResult(callbackContext);
        myCordova.getThreadPool().submit(new PluginActionTask(this, 0));
    }

    private void stopScanBluetoothDevices(final CallbackContext callbackContext, final JSONArray args) {
        returnNoResult(callbackContext);
        myCordova.getThreadPool().submit(new PluginStateRunnable(this, 2));
    }

    private void stopSelfTest(CallbackContext callbackContext, JSONArray args) {
        returnNoResult(callbackContext);
        myCordova.getThreadPool().submit(DiagnosticApplicationPlugin::handleStopSelfTest);
    }

    public static void downloadAndInstallPackage2(JSONArray args) {
        handleDownloadAndInstallPackage(args);
    }

    public static void cancelDownload(DiagnosticApplicationPlugin thiz, JSONArray args) {
        thiz.handleDownloadCancel(args);
    }

    private void topologyFaultCode(CallbackContext callbackContext, final JSONArray args) {
        returnNoResult(callbackContext);
        myCordova.getThreadPool().submit(new PluginJsonArrayTask(this, args, 0));
    }

    private void updateDiagReport(CallbackContext callbackContext, final JSONArray args) {
        returnNoResult(callbackContext);
        myCordova.getThreadPool().submit(new PluginMultiTask(this, args, 2));
    }

    private void updateDiagReportEx(CallbackContext callbackContext, final JSONArray args) {
        returnNoResult(callbackContext);
        PluginJsonDispatchTask pluginJsonDispatchTask = new PluginJsonDispatchTask(this, args, 0);
        myCordova.getThreadPool().submit(pluginJsonDispatchTask);

    }

    private void updateReturn(String from, String code, int errorCode, String message) {
        JavascriptEvent<Object> javascriptEvent = new JavascriptEvent<>();
        javascriptEvent.setFrom(from);
        javascriptEvent.setCode(code);
        OperatingResult<Object> result = new OperatingResult<>();
        result.ErrorCode = errorCode;
        result.Message = message;
        javascriptEvent.setData(result);
        retResult(javascriptEvent.toString(), true);
    }

    private void uploadVin(CallbackContext callbackContext, final JSONArray args) {
        returnNoResult(callbackContext);
        myCordova.getThreadPool().submit(new PluginJsonArrayTask(this, args, 1));
    }

    public static void openWechatMiniProgram2(DiagnosticApplicationPlugin thiz) {
        thiz.handleOpenWechatMiniProgram();
    }

    public static void installEmbeddedVinDatabase(DiagnosticApplicationPlugin thiz) {
        thiz.handleInstallEmbeddedVinDatabase();
    }

    private void vciFwUpgrade(CallbackContext callbackContext, JSONArray args) {
        returnNoResult(callbackContext);
        PluginStateTask stateTask = new PluginStateTask(this, 0);
        myCordova.getThreadPool().submit(stateTask);
    }

    public static void download2(DiagnosticApplicationPlugin thiz, JSONArray args) {
        thiz.handleDownload(args);
    }

    public static void diagnosticSelectList2(JSONArray args) {
        handleDiagnosticSelectList(args);
    }

    public static void loginDownload2(DiagnosticApplicationPlugin thiz, JSONArray args) {
        thiz.handleLoginDownload(args);
    }

    public static void diagnosticInputEx2(JSONArray args) {
        handleDiagnosticInputEx(args);
    }

    public static void stopBluetoothScan(DiagnosticApplicationPlugin thiz) {
        thiz.handleStopScanBluetoothDevices();
    }

    public static void applyApplicationProfile(DiagnosticApplicationPlugin thiz, JSONArray args, CallbackContext callbackContext) {
        thiz.handleSetApplicationProfile(args, callbackContext);
    }

    public static void listEcuDataFile2(DiagnosticApplicationPlugin thiz, JSONArray args) {
        thiz.handleListEcuDataFile(args);
    }

    public void addMenuPath(CallbackContext callbackContext, final JSONArray args) {
        myCordova.getThreadPool().submit(new JsonPluginTask(args, 0));
    }

    public void checkFCAAutoAuthAccount(CallbackContext callbackContext, final JSONArray args) {
        myCordova.getThreadPool().submit(new PluginDispatchRunnable(args, callbackContext));
    }

    public void deleteCsvFilePaths(final CallbackContext callbackContext, final JSONArray args) {
        cordova.getThreadPool().submit(() -> handleDeleteCsvFilePaths(args, callbackContext));
    }

    public void doRequestPermissions(@NonNull Activity activity, @NonNull String[] permissions, int requestCode) {
        myCordova.requestPermissions(this, requestCode, permissions);
    }

    public void endApplication() {
        executeMap.clear();

        if (applicationContext != null) {
            applicationContext.stop();
        }
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        //等待权限取得成功后，再进行业务逻辑
        while (isPermissionRequesting.get()) {
        }

        boolean isLocationAllow = advancePermissionManager.isGranted("android.permission.BLUETOOTH");
        //Android 12及以上以蓝牙权限的结果代替存储写权限
        boolean isWriteFileAllow = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ?
                advancePermissionManager.isGranted("android.permission.WRITE_EXTERNAL_STORAGE") : isLocationAllow;

        if (!(isShowPrivacyPolicy || isWriteFileAllow)) {
            Toast.makeText(myCordova.getActivity(), "no WRITE permission", Toast.LENGTH_SHORT).show();
            myCordova.getActivity().finish();
            System.exit(0);
            return false;
        }

        if (!TextUtils.isEmpty(action)) {
            Log.i("PluginCore", "execute action:>>>>>> " + action);
            try {
                Method method = null;
                if (executeMap.containsKey(action)) {
                    method = executeMap.get(action);
                } else {
                    method = this.getClass().getDeclaredMethod(action, CallbackContext.class, JSONArray.class);
                    method.setAccessible(true);

                    executeMap.put(action, method);
                }
                if (method != null) {
                    method.invoke(this, callbackContext, args);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return true;
    }

    public void finishApp(CallbackContext callbackContext, JSONArray args) {
        returnNoResult(callbackContext);
        ((MainActivity) (cordova.getActivity())).exitApp();
    }

    public CallbackContext getEventCallbackContext() {
        return eventCallbackContext;
    }

    public void getThirdPartyAccounts(CallbackContext callbackContext, JSONArray args) {
        myCordova.getThreadPool().submit(new PluginCallbackTask(this, callbackContext, 0));
    }

    public <T> void notifyEventToFrontEndpoint(JavascriptEvent<T> javascriptEvent) {
        retResult(javascriptEvent.toString(), true);
    }

    @Override
    public void onNetworkAvailable() {
        if (this.isUndataServerTime) {
            sendServerTime();
        }
    }

    @Override
    public void onNetworkUnavailable() {

    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionManager advancePermissionManager = this.advancePermissionManager;
        Objects.requireNonNull(advancePermissionManager);
        if (requestCode == 1987) {
            if (grantResults.length > 0) {
                for (int index = 0; index < permissions.length; index++) {
                    advancePermissionManager.permissionStates.put(permissions[index], grantResults[index]);
                }
            }
            PermissionManager.DiagnosticEventListener listener = advancePermissionManager.listener;
            if (listener != null) {
                try {
                    listener.onRequestPermissionsResultCompleted(requestCode, permissions, grantResults);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void openApp(CallbackContext callbackContext, JSONArray args) {
        returnNoResult(callbackContext);
        PluginMultiTask multiTask = new PluginMultiTask(this, args, 3);
        myCordova.getThreadPool().submit(multiTask);

    }

    public void removeThirdPartyAccount(CallbackContext callbackContext, JSONArray args) {
        myCordova.getThreadPool().submit(() -> handleRemoveThirdPartyAccount(args, callbackContext));
    }

    public void saveAutoScanReport(CallbackContext callbackContext, JSONArray args) {
        returnNoResult(callbackContext);
        PluginJsonTaskRunnable jsonRunnable = new PluginJsonTaskRunnable(this, args, 0);
        myCordova.getThreadPool().submit(jsonRunnable);
    }

    public void setApplicationProfileBluetooth() {
        myCordova.getThreadPool().submit(new PluginStepTask(this, 0));
    }

    public void setApplicationProfileCulture(String cultules) {
                    myCordova.getThreadPool().submit(new PluginCallbackRunnable(this, cultules, 0));
    }

    public void setApplicationProfileUnit(String unit) {
        myCordova.getThreadPool().submit(new PluginMultiTask(this, unit, 4));
    }

    public void shareFileToWechat(CallbackContext callbackContext, JSONArray args) {
        returnNoResult(callbackContext);
        myCordova.getThreadPool().submit(new PluginArrayMultiTask(this, args, 0));
    }

    /**
     * 启动扫码界面
     */
    public void startBarcodeScan() {

        if (myCordova == null) return;

        Intent intent = new Intent(cordova.getActivity(), ScanCodeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        myCordova.startActivityForResult(this, intent, 1989);
    }
}
