package com.peldatix;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import androidx.core.content.FileProvider;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.DiagnosticAppManager;
import com.draronex.appcore.DiagnosticRunner;
import com.draronex.appcore.database.DiagnosticReportModel;
import com.draronex.appcore.diagnosis.DiagnosisSession2;
import com.draronex.appcore.report.DiagnosticReportDao;
import com.draronex.appcore.report.ReportDetailRecord;
import com.draronex.appcore.thirdservice.FaultCodeFinder;
import com.draronex.diagnostic.common.AppHelper;
import com.draronex.diagnostic.common.DeviceCompat;
import com.draronex.diagnostic.common.ThreadUtils;
import com.draronex.diagnostic.fwcom.event.DiagnosticEventListener;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadParameter;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.settings.ApplicationProfile;
import com.draronex.settings.ModelProfile;
import com.draronex.settings.ServerUrlConfig;
import com.draronex.settings.UserProfile;
import app.archive.BlobCodec;
import app.storage.CachedDbAccess;
import app.util.DeviceChecks;
import app.network.NetworkListener;
import bluetooth.BluetoothHelper;
import bluetooth.BluetoothScanner;
import bluetooth.DeviceNamePrefixFilter;
import diagnosis.paths.RecordPaths;
import download.DownloadEnqueuer;
import appcontext.AppContextHolder;
import wifi.WifiMonitor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiagnosticApplicationPlugin extends CordovaPlugin implements DiagnosticEventListener, NetworkListener {
    public static DiagnosticAppManager applicationContext;
    private BluetoothScanner bluetoothScanner;
    private DownloadEnqueuer downloadTaskManager;
    private BluetoothScanResultCallback iApplicationContextCallback;
    private DiagnosticApplication myApplication;
    private WifiMonitor wifiManager;
    private CallbackContext currentCallback = null;

    /**
     * Replies "0" when the input is empty, has no user profile, or matches the stored profile.
     * Replies "1" after saving.
     */
    private void applyApplicationProfile(String applicationProfileString, CallbackContext callbackContext) {
        if (applicationProfileString == null || (applicationProfileString.isEmpty())) {
            sendPluginResult(callbackContext, "0");
            return;
        }
        try {
            ApplicationProfile appProfile = JSON.parseObject(applicationProfileString, ApplicationProfile.class);
            // The current preCulture always overwrites the incoming one, so the caller cannot
            // change it through this call.
            String curCulture = myApplication.settingsProfile.profileManager.getUserProfile().getPreCulture();
            appProfile.getUserProfile().setPreCulture(curCulture);

            UserProfile oldUserProfile;

            UserProfile newUserProfile = appProfile.getUserProfile();
            if (newUserProfile == null) {
                sendPluginResult(callbackContext, "0");
                return;
            }
            oldUserProfile = myApplication.settingsProfile.profileManager.getApplicationProfile(false).getUserProfile();
            //判断已经设置
            if (TextUtils.equals(JSON.toJSONString(myApplication.settingsProfile.profileManager.getApplicationProfile(false)), applicationProfileString)) {
                sendPluginResult(callbackContext, "0");
                return;
            }
            // Logo upload runs only when enabled and for one specific package name. A logo
            // containing "oss" is kept as is. Any other logo is uploaded, and it is cleared to ""
            // if the upload result is empty or lacks "oss".
            if (applicationContext.clientConfig.settings.logoUploadEnabled &&
                    TextUtils.equals(AppHelper.getPackageName(AppContextHolder.getContext()), "com.ralmezo.NITRO")) {
                //判断Logo是不是oss或者本地
                if (!TextUtils.isEmpty(newUserProfile.getLogo1()) && !newUserProfile.getLogo1().contains("oss")) {
                    String strLogo = applicationContext.reportUploader.uploadLogo(DeviceCompat.getSerialNo(AppContextHolder.getContext()), newUserProfile.getLogo1());
                    if (TextUtils.isEmpty(strLogo) || !strLogo.contains("oss")) {
                        newUserProfile.setLogo1("");
                    } else {
                        newUserProfile.setLogo1(strLogo);
                    }
                }
                if (!TextUtils.isEmpty(newUserProfile.getLogo2()) && !newUserProfile.getLogo2().contains("oss")) {
                    String strLogo = applicationContext.reportUploader.uploadLogo(DeviceCompat.getSerialNo(AppContextHolder.getContext()), newUserProfile.getLogo2());
                    if (TextUtils.isEmpty(strLogo) || !strLogo.contains("oss")) {
                        newUserProfile.setLogo2("");
                    } else {
                        newUserProfile.setLogo2(strLogo);
                    }
                }
            }
            myApplication.settingsProfile.profileManager.getApplicationProfile(false).setUserProfile(newUserProfile);

            //上一次设置的蓝牙替换成新设置的蓝牙
            UserProfile.FavouriteBluetoothDevice service = newUserProfile.getLastBluetoothDevice();
            if (service != null && !TextUtils.isEmpty(service.getMac())) {
                myApplication.settingsProfile.profileManager.getApplicationProfile(false).getUserProfile()
                        .setLastBluetoothDeviceByMac(service.getMac());
                if (oldUserProfile != null) {
                    UserProfile.FavouriteBluetoothDevice oldDevice = oldUserProfile.getLastBluetoothDevice();
                    // The VCI connection is reset only when a previous device existed and its MAC
                    // differs. Choosing the same device, or a first device, keeps the connection.
                    if (oldDevice != null && !TextUtils.equals(oldDevice.getMac(), service.getMac())) {
                        applicationContext.vciConnector.resetConnection();
                    }
                }
            }

            //判断序列号变动记录
            if (TextUtils.isEmpty(newUserProfile.getVciSerialNo()) && !TextUtils.isEmpty(oldUserProfile.getVciSerialNo())) {
                // An empty serial number in the new profile keeps the previously recorded one.
                newUserProfile.setVciSerialNo(oldUserProfile.getVciSerialNo());
            }
            boolean cultureChanged = false;
            if (oldUserProfile != null) cultureChanged = !newUserProfile.getCulture().equals(oldUserProfile.getCulture());
            if (cultureChanged) {
                // Service URIs depend on culture, so they are reapplied to the model profile
                // before save. ECU flash builds skip this.
                if (!DeviceChecks.isEcuFlashApp()) {
                    ModelProfile modelProfile = myApplication.settingsProfile.profileManager.getModelProfile();
                    //加载语言相关网络配置
                    ServerUrlConfig.applyServiceUris(modelProfile, newUserProfile.getCulture());
                    myApplication.settingsProfile.profileManager.getApplicationProfile(false).setModelProfile(modelProfile);
                }
                changeLanguage(newUserProfile.getCulture());
                if (DeviceCompat.getDeviceType(AppContextHolder.getContext()).equalsIgnoreCase("D9HD") && !newUserProfile.getCulture().toLowerCase(Locale.ENGLISH).contains("cn")) {
                    myApplication.settingsProfile.profileManager.getModelProfile().setSupportPDFFile(true);
                }
            }
            myApplication.settingsProfile.profileManager.save();
            // Reload runs only after save, so the updater sees the persisted culture.
            if (cultureChanged) {
                applicationContext.packageUpdaterManager.reload(true);
            }
            sendPluginResult(callbackContext, "1");
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    private void applyApplicationProfileBluetooth() {
        ApplicationProfile settings = getApplicationProfile();
        if (settings == null) {
            return;
        }

        // Notifies the page of the settings change before applying the same settings through
        // setApplicationProfile.
        JavascriptEvent event = new JavascriptEvent<>();
        event.setCode("EVENT_X_SETTINGS_CHANGE");
        event.setData(settings.toString());
        retResult(event.toString(), true);

        setApplicationProfile(null, settings.toString());
    }

    private void applyWifiState(JSONArray data){
        boolean state = false;
        //region  解析参数
        String stateName = "";
        try {
            // isNull(0) is also true for an empty array, so missing input leaves stateName empty.
            if(data != null && !data.isNull(0) && data.length() > 0) {
                stateName = data.getString(0);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Only "1" enables Wi‑Fi; any other value, including missing input, disables it.
        state = TextUtils.equals(stateName, "1");
        //endregion

        if (wifiManager == null) {
            return;
        }
        wifiManager.wifiManager.setWifiEnabled(state);  //启用Wifi
    }

    private void shareFileToWechatTask(JSONArray data) {
        JavascriptEvent<JavascriptEvent.RestApiResult> eventResult = new JavascriptEvent<>();
        JavascriptEvent.RestApiResult  datas = new JavascriptEvent.RestApiResult();
        eventResult.setCode("WECHAT_SHARE_RESULT");
        eventResult.setFrom("WechatShare");

        boolean ishave = false;
        PackageManager pm = this.cordova.getContext().getPackageManager();
        List<PackageInfo> list = pm.getInstalledPackages(0);
        if (list != null) {
            for (int i = 0; i < list.size(); ++i) {
                String name = list.get(i).packageName;
                if ("com.tencent.mm".equals(name)) {
                    ishave = true;
                    break;
                }
            }
        }


        // 20002 is reported when the com.tencent.mm package is not installed. 40001 is reported
        // when the given file does not exist.
        if (!ishave) {
            datas.errorCode = 20002;
            eventResult.setData(datas);
            retResult(eventResult.toString(), true);
            return;
        } 
        String filePath = "";
        try {
            if(data != null && !data.isNull(0) && data.length() > 0) {
                filePath = data.getString(0);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        File file = new File(filePath);

        if (file.exists()) {
            Log.e("SHARE_FILE_PATH", file.getAbsolutePath());
            Context context = this.cordova.getActivity();
            Intent intent = new Intent();
            intent.setPackage("com.tencent.mm");
            intent.setAction("android.intent.action.SEND");
            String type="*/*";
            //获取文件类型
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();

            if (file.getAbsolutePath() != null) {
                try {  
                    mmr.setDataSource(file.getAbsolutePath());
                    String mmarType = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
                    type =  mmarType;
                } catch (Exception ex) {
                    type = "*/*";
                }

            }
            intent.setType(type);
            Uri uri = null;
            try {
                if (context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.N) {
                    uri = androidx.core.content.FileProvider.getUriForFile(context,
                            context.getApplicationContext().getPackageName(), file);
                } else {
                    uri = Uri.fromFile(file);
                }

                intent.putExtra(Intent.EXTRA_STREAM, uri);
            } catch (Exception e) {
                e.printStackTrace();
            }
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            int version = 0;
            try {
                version = context.getPackageManager().getPackageInfo("com.tencent.mm", 0).versionCode;
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (version > 1380) {
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_STREAM, uri);
            }
            // Grants the receiving package read access to the content URI; without it the shared
            // stream cannot be opened.
            context.grantUriPermission("com.tencent.mm", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(Intent.createChooser(intent, file.getName()));
        } else {
            datas.errorCode = 40001;
            eventResult.setData(datas);
            retResult(eventResult.toString(), true);
        }
    }
 
    private void exportDataStreamTask(String savePath) {
        boolean result = applicationContext.diagnosticRunner.startCsvRecord(savePath);

        JavascriptEvent.DataStreamExporterState state = new JavascriptEvent.DataStreamExporterState();
        state.optCode = "START";
        state.state = result;
        // exportPath is the CSV records directory from RecordPaths, not savePath.
        state.exportPath = RecordPaths.getCsvRecordsPath(AppContextHolder.getContext());

        JavascriptEvent<JavascriptEvent.DataStreamExporterState> event = new JavascriptEvent<>();
        event.setFrom("DataStreamExporter");
        event.setData(state);
        event.setCode("DATA_STREAM_EXPORTER_STATE");
        retResult(event.toString(), true);
    }

    private void recordDataStreamTask() {

        boolean result = applicationContext.diagnosticRunner.startCdsRecord();

        JavascriptEvent.DataStreamRecorderState state = new JavascriptEvent.DataStreamRecorderState();
        state.optCode = "START";
        state.state = result;

        JavascriptEvent<JavascriptEvent.DataStreamRecorderState> event = new JavascriptEvent<>();
        event.setFrom("DataStreamRecorder");
        event.setData(state);
        event.setCode("DATA_STREAM_RECORDER_STATE");
        retResult(event.toString(), true);
    }

    private void scanBluetoothDevicesTask(JSONArray data) {
        // The scanner is created once, and the callback is attached only at creation.
        if (bluetoothScanner == null) {
            bluetoothScanner = new BluetoothScanner(applicationContext.context);
            bluetoothScanner.callback = iApplicationContextCallback;
        }
        try {
            // The first element must be a JSONArray of device name prefixes. An empty array starts
            // no scan. Any parse error is rethrown unchecked.
            JSONArray arrayData = (JSONArray) data.get(0);
            if (arrayData != null && arrayData.length() > 0) {
                String[] strs = new String[arrayData.length()];
                for (int i = 0; i < arrayData.length(); i++) {
                    String str = arrayData.getString(i);
                    strs[i] = str;
                }
                BluetoothScanner scanner = bluetoothScanner;
                synchronized (scanner) {
                    scanner.startScan(new DeviceNamePrefixFilter(strs));
                }
            }
        } catch (Exception exc) {
            throw new RuntimeException(exc);
        }
    }

    private void startSelfTestTask() {
        DiagnosticRunner runner = applicationContext.diagnosticRunner;
        // 等待上一次的诊断包结束，最多等待100次，每次50毫秒
        if (runner.session.runningPackage != null) {
            // Waits up to 100 × 50 ms, about 5 s, for the previous package to finish. After that
            // the self test starts anyway and only logs.
            int retries = 100;
            while (retries > 0) {
                retries--;
                if (runner.session.runningPackage == null) {
                    break;
                }
                ThreadUtils.sleep(50);
            }
        }
        if (runner.session.runningPackage != null) {
            Log.e("DiagnosticRunner", ">>>>>>>>>>>>>\u4e0a\u4e00\u6b21\u7684\u8bca\u65ad\u5305\u672a\u7ed3\u675f....");
        }
        Log.e("DiagnosticRunner", ">>>>>>>>>>>>>\u5f00\u59cb\u81ea\u68c0....");
        DiagnosticPackageInfo info = new DiagnosticPackageInfo();
        // stopSelfTestTask recognises the self test by this id; both places must use the same
        // string.
        info.setApplicationId("LXH_SELFTEST");
        info.setDescription("This is a virtual package for self testing of vci.");
        info.setSelectedCulture(runner.profileManager.getUserProfile().getCulture());
        info.setSchema("SchemaV1");
        info.setKeywords(runner.profileManager.getModelProfile().getSelfTestList());
        boolean result = false;
        runner.preparePackage(info);
        if (runner.vci.channel == null) {
            Log.e("DiagnosticRunner", ">>>>>>>>>>>>this.vci.getChannel() == null");
            runner.profileManager.getModelProfile().getBleVCI().booleanValue();
            BluetoothHelper.reset();
        } else {
            // runningPackage is set only when a channel exists. Without a channel the Bluetooth
            // helper is reset and SELF_TEST_STATE reports false.
            runner.session.runningPackage = info;
            result = runner.runPackage(info);
        }

        JavascriptEvent event = new JavascriptEvent<>();
        event.setCode("SELF_TEST_STATE");
        event.setData(result);
        event.setFrom("DAVMService");
        retResult(event.toString(), true);
    }

    private void startUrlDownloadTask(String url) {
        JavascriptEvent.UserDownloadState state = new JavascriptEvent.UserDownloadState();
        state.state = "START";
        state.url = url;

        JavascriptEvent<JavascriptEvent.UserDownloadState> event = new JavascriptEvent<>();
        event.setFrom("UserUrlDownload");
        event.setData(state);
        event.setCode("URL_DOWNLOAD_START");
        // START is reported before the download is queued, so a failed enqueue still shows as
        // started and is only logged.
        retResult(event.toString(), true);

        String[] urls = new String[]{url};

        if (downloadTaskManager == null) {
            downloadTaskManager = new DownloadEnqueuer(iApplicationContextCallback);
        }

        //设置下载相关参数
        DownloadParameter param = new DownloadParameter();
        param.setServiceName("UserDefined");
        param.setShowProgress(true);

        String absoluteSDCardPath = Environment.getExternalStorageDirectory().getPath();
        String pathSplit = File.separator;        
        // Device profile 8 stores downloads under the app-specific external directory instead of
        // shared storage. For example, a root of /storage/emulated/0 gives
        // /storage/emulated/0/Diagnosis.
        if (DeviceCompat.getDeviceProfile(AppContextHolder.getContext()) == 8) {
            absoluteSDCardPath = AppContextHolder.getContext().getExternalFilesDir(null).getAbsolutePath(); 
        }
        String targetDir = absoluteSDCardPath + pathSplit + "Diagnosis";
        File file = new File(targetDir);
        if (!file.exists()) {
            file.mkdirs();
        }
        param.setTargetDir(targetDir);
        param.setUrls(urls);
        if (!downloadTaskManager.enqueue(param)) {
            Log.e("downloadTaskManager", "add download task failed.");
        }
    }

    private void stopDataStreamExportTask() {
        String filePath = applicationContext.diagnosticRunner.stopCsvRecord();

        JavascriptEvent.DataStreamExporterState state = new JavascriptEvent.DataStreamExporterState();
        state.optCode = "STOP";
        // STOP always reports true, whatever stopCsvRecord returned. The file path is included
        // only for one package name.
        state.state = true;
        if(!TextUtils.isEmpty(filePath) && AppContextHolder.getContext().getPackageName().equals("com.ralmezo.H6DPHONE")) {
            state.exportFilePath = filePath;
        }

        JavascriptEvent<JavascriptEvent.DataStreamExporterState> event = new JavascriptEvent<>();
        event.setFrom("DataStreamExporter");
        event.setData(state);
        event.setCode("DATA_STREAM_EXPORTER_STATE");
        retResult(event.toString(), true);
    }

    private void stopDataStreamRecordTask() {

        applicationContext.diagnosticRunner.stopCdsRecord();

        JavascriptEvent.DataStreamRecorderState state = new JavascriptEvent.DataStreamRecorderState();
        state.optCode = "STOP";
        state.state = true;

        JavascriptEvent<JavascriptEvent.DataStreamRecorderState> event = new JavascriptEvent<>();
        event.setFrom("DataStreamRecorder");
        event.setData(state);
        event.setCode("DATA_STREAM_RECORDER_STATE");
        retResult(event.toString(), true);
    }

    private static void stopSelfTestTask() {
        DiagnosticRunner runner = applicationContext.diagnosticRunner;
        Log.d("DiagnosticRunner", " stop SelfTest");
        DiagnosisSession2 session = runner.session;
        if (session != null) {
            DiagnosticPackageInfo runningPackage = session.runningPackage;
            // 只有正在运行的是自检包时才停止
            if (runningPackage != null && runningPackage.getApplicationId().equals("LXH_SELFTEST")) {
                runner.engine.executor.stop(true);
            }
        }
    }

    private void topologyFaultCodeTask(JSONArray data) {
        JavascriptEvent event = new JavascriptEvent<>();
        event.setCode("EVENT_TOPOLOGY_FIG_FAULT_CODE");
        try {
            JSONObject canonicalReq = null;
            if(data != null && !data.isNull(0) && data.length() > 0) {
                canonicalReq  = data.getJSONObject(0);
            }
            // If the first element is missing, canonicalReq is null and this throws. The catch
            // then sends ErrorCode 20001.
            JSONArray items = canonicalReq.getJSONArray("reqDtc");
            if(FaultCodeFinder.instance == null) {
                FaultCodeFinder.instance = new FaultCodeFinder();
            }           
            event.setData(FaultCodeFinder.instance.queryTopologyFaultCode(applicationContext, items));
            Log.i("PluginCore", "runlink: " + event.toString());
        } catch (Exception e) {
            e.printStackTrace();
            event.setData("{\"ErrorCode\":20001}");
        }

        // Replies on currentCallback rather than the default result channel.
        retResult(currentCallback, event.toString(), true);
    }

    private void updateDiagReportTask(JSONArray data) {
        String strData = "";
        try {
            if (data != null && !data.isNull(0) && data.length() > 0) {
                strData = data.getString(0);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        DiagnosticReportModel report = JSON.parseObject(strData, DiagnosticReportModel.class);
        boolean result = false;
        if (report != null) {
            DiagnosticReportDao diagReportDao = applicationContext.diagnosticRunner.session.reportManager;
            CachedDbAccess db = diagReportDao.db;
            // 文本值通过参数绑定
            List<String> args = new ArrayList<>();
            // Placeholders and args must stay in the same order. Each "?" appended here is matched
            // to the next entry in args, and report_id is added last to fill the WHERE
            // placeholder. Inserting a column out of step shifts every later binding.
            StringBuilder sqlBuilder = new StringBuilder().append("UPDATE diag_report SET att_file1=");
            // An empty attachment or remarks value writes SQL NULL and clears the column. In
            // contrast, the customer and order fields below are left out of the statement when
            // empty, so their stored values stay unchanged.
            appendNullableParam(sqlBuilder, args, report.att_file1);
            sqlBuilder.append(",att_file2=");
            appendNullableParam(sqlBuilder, args, report.att_file2);
            sqlBuilder.append(",att_file3=");
            appendNullableParam(sqlBuilder, args, report.att_file3);
            sqlBuilder.append(",remarks=");
            appendNullableParam(sqlBuilder, args, report.remarks);
            if (!TextUtils.isEmpty(report.bill_order)) {
                sqlBuilder.append(",bill_order=?");
                args.add(report.bill_order);
            }
            if (!TextUtils.isEmpty(report.cust_name)) {
                sqlBuilder.append(",cust_name=?");
                args.add(report.cust_name);
            }
            if (!TextUtils.isEmpty(report.cust_email)) {
                sqlBuilder.append(",cust_email=?");
                args.add(report.cust_email);
            }
            if (!TextUtils.isEmpty(report.cust_tel)) {
                sqlBuilder.append(",cust_tel=?");
                args.add(report.cust_tel);
            }
            if (!TextUtils.isEmpty(report.cust_addr)) {
                sqlBuilder.append(",cust_addr=?");
                args.add(report.cust_addr);
            }
            sqlBuilder.append(" WHERE report_id=?;");
            args.add(String.valueOf(report.reportId));
            String sql = sqlBuilder.toString();
            result = db.execute(sql, args.toArray(new String[0]));
        }

        JavascriptEvent event = new JavascriptEvent<>();
        event.setCode("DIAGNOSTIC_REPORT_UPDATE_RESULT");
        event.setData(result);
        event.setFrom("ReportManager");
        retResult(event.toString(), true);
    }

    /**
     * Emits "NULL" with no argument for empty values, or "?" plus one argument otherwise. This
     * keeps the args list in step with the placeholders.
     */
    private static void appendNullableParam(StringBuilder sql, List<String> args, String value) {
        if (TextUtils.isEmpty(value)) {
            sql.append("NULL");
        } else {
            sql.append("?");
            args.add(value);
        }
    }

    private void updateDiagReportExTask(JSONArray data) {
        boolean result = false;
        String strData = "";
        try {
            if (data != null && !data.isNull(0) && data.length() > 0) {
                strData = data.getString(0);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ReportDetailRecord report = null;
        try {
            // A parse failure leaves report null, and the result is false.
            report = JSON.parseObject(strData, ReportDetailRecord.class);
        } catch (Exception ex) {
            Log.d("PluginCore", "updateDiagReportEx error:" + ex.getMessage());
        }
        if (report != null) {
            DiagnosticReportDao diagReportDao = applicationContext.diagnosticRunner.session.reportManager;
            // The detail list is serialized to JSON and then encoded by BlobCodec before storage;
            // only remarks and content are updated.
            byte[] content = BlobCodec.encode(JSON.toJSONString(report.detail));
            DiagnosticReportModel master = report.master;
            result = diagReportDao.updateRemarksAndContent(master.reportId, master.remarks, content);
        }

        JavascriptEvent event = new JavascriptEvent<>();
        event.setCode("DIAGNOSTIC_REPORT_UPDATE_RESULT");
        event.setData(result);
        event.setFrom("ReportManager");
        retResult(event.toString(), true);
    }
}
