package com.peldatix;

import android.bluetooth.BluetoothDevice;
import android.net.wifi.WifiConfiguration;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.DiagnosticAppManager;
import com.draronex.appcore.DiagnosticRunner;
import com.draronex.appcore.diagnosis.BaseProcessor;
import com.draronex.dcloud.NetPadCloudAuthService;
import com.draronex.dcloud.models.AccountRegisterResult;
import com.draronex.dcloud.models.ActivateParameter;
import com.draronex.dcloud.models.FeedBackParameter;
import com.draronex.dcloud.models.FeedBackResult;
import com.draronex.dcloud.models.FeedbackBean;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.RegisterParameter;
import com.draronex.dcloud.oem.fca.FCAAutoAuthSvc;
import com.draronex.dcloud.oem.fca.model.FCALoginResult;
import com.draronex.diagnostic.common.AppHelper;
import com.draronex.diagnostic.common.CommonUtils;
import com.draronex.diagnostic.common.DeviceCompat;
import com.draronex.diagnostic.common.DiagnosticEvents;
import com.draronex.diagnostic.common.PreferenceStore;
import com.draronex.settings.ProfileManager;
import app.network.NetworkListener;
import app.datastream5.DataStreamPlayer;
import app.archive.BlobCodec;
import app.files.FileHelper;
import diagnosis.paths.DiagnosisPaths;
import bluetooth.BluetoothManager2;
import bluetooth.BluetoothScanner;
import wifi.ConnectionWaiter;
import wifi.WifiMonitor;
import wifi.WifiScanManager;
import update.NullChecks;
import appcontext.AppContextHolder;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>Cordova Plugin Implement</p>
 * @see org.apache.cordova.CordovaPlugin
 */
public class DiagnosticApplicationPlugin extends CordovaPlugin implements DiagnosticEvents.DiagnosticEventListener,
        NetworkListener {
    public static DiagnosticAppManager applicationContext;


    public CordovaInterface myCordova;

    private CallbackContext currentCallback = null;

    private DataStreamPlayer dataStreamPlayer;

    private JavascriptEventBridge iApplicationContextCallback;
    private BluetoothScanner bluetoothScanner;
    private WifiScanManager scanner;
    private WifiMonitor wifiManager;

    private void runBindBluetoothDevice(JSONArray args) {//绑定蓝牙设备
        String address = "";
        try {
            if (args != null && !args.isNull(0) && args.length() > 0) {
                address = args.getString(0);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        BluetoothDevice device = BluetoothManager2.getDeviceByAddress(address);
        if (device != null) {
            boolean isSucc = false;
            synchronized (bluetoothScanner) {
                Log.d("d", "start to bind device: " + device.getName() + " " + device.getAddress());
                if (device.getBondState() == BluetoothDevice.BOND_NONE) {
                    BluetoothManager2.createBond(device);
                    isSucc = true;
                } else {
                    Log.w("d", "device is already bounded");
                }
            }
            if (isSucc) { //绑定成功
                return;
            }
        } else {
            Log.w("PluginCore", "device " + address + " not found! ");
        }

        iApplicationContextCallback.sendBluetoothBindResult(false);
    }

    private static void checkFcaAutoAuthAccount(JSONArray args, CallbackContext callbackContext) {
        int errCode = 0;
        if (applicationContext.clientConfig.cloudClient.connected) {
            JsonHelper util = JsonHelper.Holder.INSTANCE;
            FCALoginResult result;
            JSONObject accountRoot = util.getFirstObject(args);
            final String username = util.getStringField(accountRoot, "Username");
            final String psk = util.getStringField(accountRoot, "Password");
            final String remember = util.getStringField(accountRoot, "RememberMe");
            result = FCAAutoAuthSvc.login(username, psk);
            Log.i("FCAAutoAuthSvc", "auto auth check account login result: " + result);
            if (result == null || TextUtils.isEmpty(result.IdToken)) {
                if (result == null) {
                    result = new FCALoginResult();
                }
                result.code = 2;
            } else {
                if (!TextUtils.isEmpty(result.IdToken)) {
                    result.code = 0;
                    Log.i("FCAAutoAuthSvc",
                            "auto auth check account logout result: " + FCAAutoAuthSvc.logout(result.IdToken));
                }
            }


            if (result.code == 0) {
                PreferenceStore.getInstance("AutoAuth").putString2("Username", username);
                PreferenceStore.getInstance("AutoAuth").putString2("Password", psk);
                PreferenceStore.getInstance("AutoAuth").putString2("RememberMe", remember);
            }

            errCode = result.code;

        } else {
            errCode = 20001;
        }
        callbackContext.success(errCode);
    }



    private void closeWifiSystemTask() {
        WifiScanManager scanner = this.scanner;
        if(scanner == null) {
            return;
        }
        synchronized(scanner) {
            if(scanner.scanning) {
                scanner.scanning = false;
                WifiScanManager.WifiStateReceiver receiver = scanner.monitor;
                if(receiver != null) {
                    scanner.context.unregisterReceiver(receiver);
                    scanner.monitor = null;
                }
                scanner.handlerThread.quitSafely();
                scanner.handlerThread = null;
                scanner.handler = null;
            }
        }
    }

    private void commitFeedBackInfo(JSONArray args) {
        JavascriptEvent<Object> event = new JavascriptEvent<>();
        if (!applicationContext.clientConfig.cloudClient.connected) {
            updateReturn("updateVersionAction", "FEED_BACK_COMMIT", 20001, "ERR_CLOUD_CONNECTION_LOST");
            return;
        }
        String message = "";
        try {
            if (args != null && !args.isNull(0) && args.length() > 0) {
                message = args.getString(0);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        FeedbackBean feedbackBean = JSON.parseObject(message, FeedbackBean.class);
        boolean succALl = true;
        if (feedbackBean != null && feedbackBean.getFileList() != null && feedbackBean.getFileList().size() > 0) {
            for(FeedbackBean.FileList file: feedbackBean.getFileList()) {
                if (new File(file.getPath()).exists()) {
                    String ossPath = applicationContext.reportUploader
                            .uploadFile(
                                    DeviceCompat.getSerialNo(AppContextHolder.getContext()),
                                    file.getPath());
                    file.setOssPath(TextUtils.isEmpty(ossPath) ? "" : ossPath);
                    file.setStatus(!TextUtils.isEmpty(ossPath));
                    if (TextUtils.isEmpty(ossPath)) {
                        succALl = false;
                    }
                }
            }
        }

        if (!succALl) {
            Log.d("succALl-->", succALl + "");
            com.alibaba.fastjson.JSONObject object = new com.alibaba.fastjson.JSONObject();
            object.put("pictureList", feedbackBean.getFileList());
            JavascriptEvent<Object> tempEvent = new JavascriptEvent<>();
            tempEvent.setCode("FEED_BACK_IMG_LIST_MIDDLE");
            tempEvent.setData(JSON.toJSONString(object));
            tempEvent.setFrom("FeedBackImage");
            //通知反馈页面更新数据
            retResult(tempEvent.toString(), true);
        } else {
            String[] imgs = new String[feedbackBean.getFileList().size()];
            for (int i = 0; i < feedbackBean.getFileList().size(); i++) {
                imgs[i] = feedbackBean.getFileList().get(i).getOssPath();
            }

            ProfileManager profile = applicationContext.clientConfig.cloudClient.profileManager;
            NetPadCloudAuthService service;
            service = new NetPadCloudAuthService(profile
                    .getModelProfile().getCloudPadServiceUri());

            FeedBackParameter parameter = null;
            parameter = new FeedBackParameter();
            parameter.BackType = feedbackBean.getQuestionType();
            parameter.SNo = DeviceCompat.getSerialNo(AppContextHolder.getContext());
            parameter.Content = feedbackBean.getFeedbackContent();
            parameter.Imgs = imgs;
            parameter.Contact = feedbackBean.getContactNum();
            parameter.SessionID = applicationContext.packageLoader.sessionResult.Result.SessionID;
            try {
                parameter.Model = DeviceCompat.getDeviceType(AppContextHolder.getContext());
                parameter.AppVer = AppHelper.getVersionName(AppContextHolder.getContext());
                parameter.UiVer = profile.getUiPackage2().getVersionName();
                parameter.Path = feedbackBean.getPath();
            } catch (Exception ignored) {
            }

            OperatingResult<FeedBackResult> result = service.addCustomerFeedback(parameter);
            event.setFrom("FeedBackForm");
            event.setCode("FEED_BACK_COMMIT");


            OperatingResult<FeedBackResult> retResult = new OperatingResult<>();
            if (result != null) {
                retResult.ErrorCode = result.Result.IsOK ? 0 : 20003;
                retResult.Message = result.Message;
            } else {
                retResult.ErrorCode = 20003;
            }

            event.setData(retResult);
            retResult(event.toString(), true);
        }
    }

    private void commonPost(String action, String message) {
        JavascriptEvent<Object> parametersEvent = new JavascriptEvent<>();
        if (action.equals("openGuide")) {
            openGuide(currentCallback);
        } else if (action.equals("checkApp")) {
            myCordova.getActivity();
        } else if (action.equals("clearActive")) {
            clearActive(currentCallback);
        } else if (action.equals("getHost")) {
            getHost(currentCallback);
        } else if (action.equals("SendPhoneCheckCode")) {
            SendPhoneCheckCode(action, message, parametersEvent);
        } else if (action.equals("SendEmailCheckCode")) {
            SendEmailCheckCode(action, message, parametersEvent);
        } else if (action.equals("ValidateContactWay")) {
            ValidateContactWay(action, message, parametersEvent);
        } else if (action.equals("activateAccount")) {
            ActivateParameter parameter = JSON.parseObject(message, ActivateParameter.class);
            activateAccount(parameter);
        } else if (action.equals("getLocation")) {
            getLocation();
        } else if (action.equals("getSessionInfo")) {
            getSessionInfo();
        } else if (action.equals("startBatteryMonitor")) {
            startBatteryMonitor();
        } else if (action.equals("downloadingVolume")) {
            futureSystemDormancy(message);
        } else if (action.equals("isNetworkAvailable")) {
            sendServerTime();
        } else if (action.equals("getOperatingRecord")) {
            getOperatingRecord();
        } else if (action.equals("delAllOperatingRecord")) {
            delOperatingRecord();
        } else if (action.equals("getDiagnosePackageInfo")) {
            getDiagnosePackageInfo(message);
        } else if (action.equals("activateInformation")) {
            activateInformation(message);
        } else if (action.equals("prevFrameData")) {
            // previous frame
            DataStreamPlayer dataStreamPlayer = this.dataStreamPlayer;
            if (dataStreamPlayer != null) {
                if (dataStreamPlayer.ready.get()){
                    CommonUtils.sleepQuietly(15);
                    dataStreamPlayer.showNextFrame();
                }else {
                    synchronized (dataStreamPlayer) {
                        if (dataStreamPlayer.isOpened()) {
                            if (dataStreamPlayer.currentFrameIndex >= 1) {
                                try {
                                    dataStreamPlayer.accessFile.seek(dataStreamPlayer.currentFrame.getPrevFrameOffset());
                                    dataStreamPlayer.readFrame();
                                    dataStreamPlayer.currentFrameIndex--;
                                    dataStreamPlayer.dispatchFrame(
                                            BlobCodec.decode(dataStreamPlayer.currentFrame.getContent()));
                                } catch (Exception e) {
                                    dataStreamPlayer.stopPlayback();
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }
        } else if (action.equals("nextFrameData")) {
            // next frame
            DataStreamPlayer dataStreamPlayer = this.dataStreamPlayer;
            if (dataStreamPlayer != null) {
                dataStreamPlayer.showNextFrame();
            }
        } else if (action.equals("someFrameData")) {
            // some frame
            try {
                DataStreamPlayer dataStreamPlayer = this.dataStreamPlayer;
                if (dataStreamPlayer != null) {
                    dataStreamPlayer.seek(Integer.parseInt(message));
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        } else if(action.equals("isSupportedFunctionOrNot")){   // 功能是否支持
            isSupportedFunctionOrNot();
        }
    }

    private void connectWifi(JSONArray args) {
        String ssid = "", psk = "";

        try {
            if (args != null && !args.isNull(0) && args.length() > 0) {
                ssid = args.getString(0);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            if (args != null && !args.isNull(1) && 1 < args.length()) {
                psk = args.getString(1);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        WifiMonitor wifiMonitor = new WifiMonitor(applicationContext.context);
        wifiManager = wifiMonitor;

        wifiMonitor.currentEntry = new WifiMonitor.Callback() {
            @Override
            public final void onStateChanged(int countdown) {
                JavascriptEvent<Object> connectStatusEvent = androidx.constraintlayout.solver.b.a("WIFI_CONNECT_STATE");
                if (countdown == 2)  connectStatusEvent.setData(0);
                else if (countdown == 3)  connectStatusEvent.setData(1);
                else if (countdown == 4)  connectStatusEvent.setData(2);

                connectStatusEvent.setFrom("WifiManager");
                DiagnosticApplicationPlugin.this.retResult(connectStatusEvent.toString(), true);
                DiagnosticApplicationPlugin.this.wifiManager.currentEntry = null;
            }
        };

        List<WifiConfiguration> existingConfigs = wifiMonitor.wifiManager.getConfiguredNetworks();

        if (TextUtils.isEmpty(psk)) {
            WifiConfiguration existingConfig = null;
            for (WifiConfiguration e : existingConfigs) {
                if (listener.SSID.replace("\"", "").equals(ssid)) {
                    existingConfig = e;
                    break;
                }
            }
            if (existingConfig != null) {
                wifiMonitor.wifiManager.enableNetwork(existingConfig.networkId, true);
                wifiMonitor.lastChangeTime = System.currentTimeMillis();
                Thread thread2 = new Thread(new ConnectionWaiter(wifiMonitor));
                thread2.start();
                return;
            }
        }

        int authMode = TextUtils.isEmpty(psk) ? 1 : 5;
        WifiConfiguration e = new WifiConfiguration();
        e.allowedAuthAlgorithms.clear();
        e.allowedGroupCiphers.clear();
        e.allowedKeyManagement.clear();
        e.allowedPairwiseCiphers.clear();
        e.allowedProtocols.clear();

        listener.SSID = "\"" + ssid + "\"";
        switch (NullChecks.minusOne(authMode)) {
            case 0: { //0
                e.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            }
            break;
            case 1: { //1
            }
            break;
            case 3: { //3
                e.preSharedKey = "\"" + psk + "\"";
                e.hiddenSSID = true;
                e.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                e.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                e.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                e.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                e.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                e.status = WifiConfiguration.Status.ENABLED;
            }
            break;
            case 4: { //4
                e.preSharedKey = "\"" + psk + "\"";
                e.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                e.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                e.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                e.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                e.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                e.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                e.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                e.status = WifiConfiguration.Status.ENABLED;
            }
            break;
        }

        int netId = wifiMonitor.wifiManager.addNetwork(e);
        wifiMonitor.wifiManager.enableNetwork(netId, true);
        wifiMonitor.lastChangeTime = System.currentTimeMillis();
        Thread thread2 = new Thread(new ConnectionWaiter(wifiMonitor));
        thread2.start();


    }

    private void copyStorageNode(JSONArray args) {
        String fromPath = "";
        String toPath = "";
        try {
            if (args != null && !args.isNull(0) && args.length() > 0) {
                fromPath = args.getString(0);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            if (args != null && !args.isNull(1) && 1 < args.length()) {
                toPath = args.getString(1);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JavascriptEvent.StorageOperationResult result = new JavascriptEvent.StorageOperationResult();

        result.optCode = "COPY_NODE";
        result.fromPath = fromPath;
        result.toPath = toPath;

        boolean succeed = false;
        try {
            final String baseDirectory = DiagnosisPaths.getBaseDirectory(applicationContext.context);
            FileHelper helper = new FileHelper(new File(fromPath).getParent());
            File sourceFile = new File(fromPath);
            File targetFile = new File(toPath);
            if (!isWithinDirectory(baseDirectory, sourceFile)
                    || !isWithinDirectory(baseDirectory, targetFile)) {
                Log.w("PluginCore", "storage path outside base directory: " + fromPath + " -> " + toPath);
            } else if (sourceFile.isFile()) {
                succeed = helper.copyFile(sourceFile, targetFile);
            } else {
                succeed = helper.copyDirectory(sourceFile, targetFile);
            }

            if (succeed) {
                List<String> names = helper.listNames(baseDirectory, fromPath);
                for (int ix = 0; ix < names.size(); ix++) {//删除
                    Log.i("PluginCore", "remove storage pack size : " + names.size() + "," + ix);
                    applicationContext.packageCache.removeStoragePack(names.get(ix));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        result.state = succeed;

        JavascriptEvent<Object> event = new JavascriptEvent<>();
        event.setFrom("FileSystem");
        event.setData(result);
        event.setCode("STORAGE_OPERATION_RESULT");

        retResult(event.toString(), true);//通知操作结果
    }

    private static boolean isWithinDirectory(String baseDirectory, File file) throws IOException {
        String base = new File(baseDirectory == null ? "" : baseDirectory).getCanonicalPath();
        String target = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.equals(base) || target.startsWith(prefix);
    }

    private static void diagnosticBack() {
        applicationContext.diagnosticRunner.sendCommandArray(0xFFFC, null);
    }

    private static void diagnosticBackEx(JSONArray args) {
        try {
            DiagnosticRunner el = applicationContext.diagnosticRunner;
            int pt = args.getInt(0);
            el.sendCommandWith(pt, 0xFFFC, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 用户输入
     *
     * @param args json array
     */
    private static void diagnosticInput(JSONArray args) {
        JsonHelper util = JsonHelper.Holder.INSTANCE;
        JSONObject accountRoot = util.getFirstObjectSafe(args);
        String[] params = util.getParamsArray(accountRoot);
        if (params.length == 0) {
            return;
        }

        int key = util.getIntOrZero(accountRoot, "key");
        DiagnosticRunner runner = applicationContext.diagnosticRunner;
        if (runner.session.currentDiagnosis != null) {
            BaseProcessor.UserInput parameter = new BaseProcessor.UserInput(key, params);
            runner.diagnosisDispatcher.process(parameter);
        }
    }

    private static void diagnosticInputEx(JSONArray args) {
        JsonHelper util = JsonHelper.Holder.INSTANCE;
        JSONObject accountRoot = util.getFirstObjectSafe(args);
        int pt = util.getIntOrZero(accountRoot, "pt");
        int key = util.getIntOrZero(accountRoot, "key");
        String[] params = util.getParamsArray(accountRoot);
        Log.i("diagnosticInputEx", "ptType = " + pt + "key = " + key);
        applicationContext.diagnosticRunner.sendCommand(pt, key, params);
    }

    private static void diagnosticSelectList(JSONArray args) {
        JsonHelper util = JsonHelper.Holder.INSTANCE;
        JSONObject accountRoot = util.getFirstObjectSafe(args);
        int key = util.getIntOrZero(accountRoot, "key");
        util.getIntOrZero(accountRoot, "selectedCount");
        int[] items = util.getIntArray(accountRoot, "items");
        applicationContext.diagnosticRunner.sendCommandArray(key, items);
    }

    private static void diagnosticSelectListEx(JSONArray args) {
        JsonHelper util = JsonHelper.Holder.INSTANCE;
        JSONObject accountRoot = util.getFirstObjectSafe(args);
        int pt = util.getIntOrZero(accountRoot, "pt");
        int key = util.getIntOrZero(accountRoot, "key");
        util.getIntOrZero(accountRoot, "selectedCount");
        int[] items = util.getIntArray(accountRoot, "items");
        applicationContext.diagnosticRunner.sendCommandWith(pt, key, items);
    }

    private void domesticVerifyActivation(String phone, String code,
                                          String serialNo, String activateCode) {
        NetPadCloudAuthService service = new NetPadCloudAuthService(
                applicationContext.clientConfig.cloudClient.profileManager.getModelProfile().getCloudPadServiceUri());
        OperatingResult<AccountRegisterResult> result = null;

        RegisterParameter parameter = new RegisterParameter();
        parameter.Phone = phone;
        parameter.CheckCode = code;
        parameter.SerialNo = serialNo;
        parameter.ActivateCode = activateCode;
        result = service.activateNewAnyscan(parameter);

        if (result == null) {
            result = new OperatingResult<>();
            result.ErrorCode = 20001;
        }

        if (result.ErrorCode == 0) {
            ProfileManager profile = applicationContext.clientConfig.cloudClient.profileManager;
            profile.getUserProfile2().setSerialNo(serialNo);
            profile.getUserProfile2().setDeviceID(result.Result.getClientID());

            if (!TextUtils.isEmpty(phone)) {
                profile.getUserProfile2().setTel(phone);
            }

            DeviceCompat.saveSerialNo(
                    DiagnosticApplicationPlugin.applicationContext.context,
                    serialNo);
            DeviceCompat.saveDeviceId(DiagnosticApplicationPlugin.applicationContext.context,
                    result.Result.getClientID());
            profile.saveProfile();

            DiagnosticApplicationPlugin.applicationContext.packageLoader
                    .onActivationChanged();
        }

        JavascriptEvent<Object> event = new JavascriptEvent<>();
        event.setData(result);
        event.setCode("DOMESTIC_VERIFY_ACTIVATION");

        retResult(event.toString(), true);
    }

}
