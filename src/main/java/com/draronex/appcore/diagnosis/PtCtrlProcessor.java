/*
 * Decodes control frames whose payload starts with a type byte and a subtype byte, and branches on
 * the type. The branches change the network, start or stop link logging, record report data, copy
 * files, pick the tool channel, notify the listener, and register or remove dynamic-call handles.
 * Most branches end in one shared sendResponse of the same frame, possibly with a new payload or
 * result. The PIN and channel branches unlock the context instead, and the auto-login branch
 * stores the frame in deferredFrame so that handleInput can answer it later. The reader field
 * exists only while onRequest runs, so changeNetwork can read the extra payload that cases 5 and 6
 * need.
 */
package com.draronex.appcore.diagnosis;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.draronex.DraronexManager;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.DiagnosticRunner;
import com.draronex.appcore.diagnosis.biz.CallAppServiceBiz;
import com.draronex.appcore.diagnosis.message.CtrlIDMMessage;
import com.draronex.appcore.diagnosis.message.CtrlMessage;
import com.draronex.appcore.diagnosis.message.CtrlPinMessage;
import com.draronex.appcore.report.ReportController;
import com.draronex.appcore.report.ReportRecorder;
import com.draronex.dcloud.models.DiagnosisLog;
import com.draronex.diagnostic.common.CommonUtils;
import com.draronex.diagnostic.common.DateFormats;
import com.draronex.diagnostic.common.DeviceCompat;
import com.draronex.diagnostic.common.PacketBytes;
import com.draronex.diagnostic.common.PreferenceStore;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;
import com.draronex.settings.LoginState;
import com.ralmezo.platform.MyExport;

import appcontext.AppContextHolder;
import app.archive.FileUtils;
import app.pelnezo.DavmServiceClient;
import app.bluetooth2.Packet;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * 处理PT_CTRL控制命令<br/>
 * 1. 执行APP功能<br/>
 * 2. 改变网络<br/>
 * 3. 控制与工具通信频道<br/>
 * 4. 记录电子钥匙操作日志<br/>
 * 5. 动态调用函数注册<br/>
 * 6. 动态调用函数注销<br/>
 * 7. 自动登录时提供用户名和密码
 *
 */
public final class PtCtrlProcessor extends BaseProcessor {
    /** 诊断命令. */
    private static final int MSG_CHANGE_NETWORK = 0; // 切换网络
    /**
     * Each type constant is matched against the first payload byte in onRequest. A type with no
     * case, such as 10 or 12, skips the switch and the frame is returned unchanged.
     */
    private static final int MSG_DATA_LOG = 1; // 通讯过程日志记录
    private static final int MSG_NO_USE = 2; // 诊断配置的路径
    public static final int MSG_COPY_FILE = 3; // 复制文件
    public static final int MSG_ACTIVATE_VCI = 4; // 激活VCI
    private static final int MSG_CTRL_PIN = 5; // PIN按钮显示控制
    public static final int MSG_CTRL_IDM = 6; // IDM控制服务
    public static final int MSG_KEY_LOG = 7; // 电子钥匙操作日志记录
    public static final int MSG_DYNAMIC_CALL_REG = 8; //动态调用函数注册
    public static final int MSG_DYNAMIC_CALL_UNREG = 9; //动态调用函数注销
    public static final int MSG_AUTO_AUTH = 11;    //自动登录
    public static final int MSG_COPY_FILE_PATH = 13;   //以中字符方式传递 文件sources_file_path,和dest_file_path 拷贝
    public static final int MSG_CALL_APP_SERVICE = 14;

    /* 消息长度*/
    private static final int CTRL_FRAME_LEN = 2;

    /**
     * Set only by the auto-login branch. handleInput reads it without a null check, so keys 0x460
     * and 0x461 need an auto-login request to have come first.
     */
    public Packet deferredFrame;
    /**
     * A new reader is made for each onRequest and set to null at its end. changeNetwork cases 5
     * and 6 read from it, and when it is null they report failure.
     */
    public PacketBytes.ByteReader reader = null;
    /**
     * Filled by the type-2, subtype-0 branch and copied into later key-log records; it stays empty
     * until such a frame arrives.
     */
    public String diagPath = "";

    public PtCtrlProcessor(DiagnosisSession session) {
        super(session, 25);
    }

    @Override
    public final void onStart(int container) {
    }

    @Override
    public final void onStop(int container) {
    }

    @Override
    public final void onRequest(DAVMServiceClient client, Packet frame, DAVMNotification notification) {
        boolean isSuccess;
        int subType;
        byte msgType = 0;
        byte msgSubType = 0;
        reader = new PacketBytes.ByteReader();
        reader.data = frame.getPayload();
        reader.position = frame.getPayloadOffset();
        try {
            // If either header read throws, the catch below still lets the frame be sent back.
            msgType = reader.readByte();
            msgSubType = reader.readByte();

            // The subtype comes from a signed byte, so a byte of 0xFF gives -1 and matches no
            // subtype test.
            subType = msgSubType;
            switch (msgType) {
                case MSG_DATA_LOG: {
                    // Subtype 0 stops the link data log for the current report name; any other
                    // value creates the report file.
                    if (subType == 0) {
                        Log.e("PtCtrlProcessor", "---------->stopLog");
                        context.sendAction("STOP_LOW_LINK_DATA_LOG", context.reportManager.helper.reportName);
                    } else {
                        Log.e("PtCtrlProcessor", "---------->startLogTraceIfNecessary");
                        context.createReportFile();
                    }
                    break;
                }

                case MSG_CHANGE_NETWORK: {
                    changeNetwork(frame, subType);
                    break;
                }

                case MSG_NO_USE:
                    if (subType == 0) {
                        // Like the other branches that read fields after the two header bytes,
                        // this one calls readBytes before reading them.
                        reader.readBytes();
                        long timestamp = reader.readUint32();
                        String path = this.diagPath = reader.readString("UTF-8");
                        ReportController reportController = context.reportManager.helper;
                        // The uint32 is stored as vehSysId and the string as diagPath. Each write
                        // locks the controller and then its recorder; other code that locks both
                        // should use the same order to avoid deadlock.
                        synchronized (reportController) {
                            ReportRecorder reportRecorder = reportController.recorder;
                            synchronized (reportRecorder) {
                                reportRecorder.vehSysId = timestamp;
                            }
                        }
                        reportController = context.reportManager.helper;
                        synchronized (reportController) {
                            ReportRecorder reportRecorder = reportController.recorder;
                            synchronized (reportRecorder) {
                                reportRecorder.diagPath = path;
                            }
                        }
                    }
                    break;
                case MSG_CTRL_PIN: {
                    CtrlMessage message = new CtrlMessage();
                    CtrlPinMessage pinMessage = new CtrlPinMessage();
                    // Any nonzero subtype shows the PIN button.
                    pinMessage.showBtn = subType != 0;
                    message.msgType = msgType;
                    message.data = pinMessage;

                    context.message.setBody(JSON.toJSONString(message));
                    context.message.setCode(0x19);
                    context.notifyListener();
                    // This branch unlocks with 0xFFF9 and returns, so no frame is sent back for
                    // it.
                    context.unlockWithKey(0xFFF9);
                    return;
                }
                case MSG_ACTIVATE_VCI:
                    // Subtype 0 calls ensureChannel(false) and subtype 1 calls
                    // ensureChannel(true). Subtype 2 builds the VCI and succeeds only if a current
                    // VCI exists afterwards; any other subtype reports 0. The result goes out
                    // through unlockWithKey instead of a frame reply.
                    isSuccess = false;
                    if (subType == 0) {
                        Log.d("PtCtrlProcessor", "change channel to bluetooth....");
                        isSuccess = ((DiagnosticRunner) context.taskState).ensureChannel(false);
                    } else if (subType == 1) {
                        Log.d("PtCtrlProcessor", "change channel to tty....");
                        isSuccess = ((DiagnosticRunner) context.taskState).ensureChannel(true);
                    } else if (subType == 0x02) { // 激活VCI
                        DiagnosticRunner runner = ((DiagnosticRunner) context.taskState);
                        runner.buildVciIfNecessary(runner.session.packageInfo);
                        isSuccess = (runner.vciManager.current != null);
                    }
                    context.unlockWithKey(isSuccess ? 1 : 0);
                    Log.d("PtCtrlProcessor", "PT_CTRL unlock on thread:" + Thread.currentThread().getId());
                    return;

                case MSG_COPY_FILE:
                    if (subType == 0) {
                        reader.readBytes();
                        // The source file is copied into the app's files directory under the same
                        // name, so /sdcard/x/a.bin becomes filesDir/a.bin. Success depends only on
                        // the destination file existing afterwards; copy errors are only logged.
                        isSuccess = false;
                        String sourceFilePath = reader.readString("utf-8");
                        File sourceFile = new File(sourceFilePath);
                        String destFilePath = "";
                        if (sourceFile.exists()) {
                            destFilePath = AppContextHolder.getContext().getFilesDir() + File.separator + sourceFile.getName();
                            try {
                                Log.d("PtCtrlProcessor", "copy file: " + sourceFilePath);
                                Log.d("PtCtrlProcessor", "copy file finish: " + destFilePath + ", result: " + FileUtils.copyFileStream(sourceFilePath, destFilePath));
                            } catch (Exception e) {
                                Log.e("PtCtrlProcessor", "copy file error: " + e.getMessage());
                            }

                            if (!TextUtils.isEmpty(destFilePath) && new File(destFilePath).exists()) {
                                isSuccess = true;
                            }
                        }

                        // If the source file does not exist, the reply echoes the source path with
                        // result 0.
                        if (TextUtils.isEmpty(destFilePath)) destFilePath = sourceFilePath;
                        // 设置payload
                        byte[] destPathBytes = destFilePath.getBytes("UTF-8");

                        // The payload is the path, a zero byte, the path again and another zero
                        // byte. For a 3-byte path that is 8 bytes: bytes 0–2 hold the path, byte 3
                        // is 0, bytes 4–6 hold the path and byte 7 is 0.
                        byte[] buffer = new byte[((destPathBytes == null ? 0 : destPathBytes.length) + 1) * 2];

                        System.arraycopy(destPathBytes, 0, buffer, 0, destPathBytes.length);
                        buffer[destPathBytes.length + 1] = 0; //空终止符

                        System.arraycopy(destPathBytes, 0, buffer, destPathBytes.length + 1, destPathBytes.length);
                        buffer[destPathBytes.length * 2 + 1] = 0; //空终止符

                        frame.setPayload(buffer);
                        // This branch reports success as 1; the path-copy branch below uses
                        // 0xFFFA.
                        frame.getHeader().getFixedHeader().setResult(isSuccess ? 1 : 0);
                    }
                    break;
                case MSG_CTRL_IDM: {
                    // A package name string and a uint32 are sent to the listener as JSON with
                    // code 0x28, and then the frame is sent back as usual.
                    reader.readBytes();
                    CtrlIDMMessage verMessage = new CtrlIDMMessage();
                    verMessage.packName = reader.readString("utf-8");
                    verMessage.idm = reader.readUint32();

                    CtrlMessage message = new CtrlMessage();
                    message.msgType = msgType;
                    message.data = verMessage;

                    context.message.setBody(JSON.toJSONString(message));
                    context.message.setCode(0x28);
                    context.notifyListener();
                    break;
                }
                case MSG_KEY_LOG: {
                    reader.readBytes();
                    // When the device type matches either model name below (case ignored), the
                    // listener gets only the raw VIN with code 0x6d. Every other device gets a
                    // full log record as JSON with code 0x29.
                    String deviceType = DeviceCompat.getDeviceType(AppContextHolder.getContext());
                    // TDS900 PRO 和 TDS900 两个机型的走向不一样
                    boolean isTDS900 = false;
                    if (!TextUtils.isEmpty(deviceType)) {
                        if (deviceType.equalsIgnoreCase("TDS900 PRO") || deviceType.equalsIgnoreCase("TDS900")) {
                            isTDS900 = true;
                        }
                    }
                    String vin = reader.readString("utf-8");

                    if (isTDS900) {
                        context.message.setBody(vin);
                        context.message.setCode(0x6d);
                        context.notifyListener();
                    } else {
                        // diagPath comes from an earlier type-2 frame and is empty if none has
                        // arrived. Each record gets the current local time and a new random GUID.
                        DiagnosisLog verMessage = new DiagnosisLog();
                        verMessage.diag_path = diagPath;
                        SimpleDateFormat sdf = DateFormats.createFormat("yyyy-MM-dd HH:mm:ss");
                        String date = sdf.format(new Date(System.currentTimeMillis()));
                        verMessage.time = date;
                        verMessage.vin = vin;
                        String randomGUID = UUID.randomUUID().toString();
                        verMessage.rep_guid = randomGUID;
                        verMessage.model = DeviceCompat.getDeviceType(AppContextHolder.getContext());
                        verMessage.state = "NORMAL";
                        verMessage.category = "ImmoKey";
                        String remark = "反犯罪操作记录说明";
                        verMessage.remarks = remark;

                        //APP_VER 记录选择的app
                        LoginState loginState = context.core.clientConfig.loginState;
                        verMessage.app_ver = loginState.connectionType;
                        verMessage.ui_ver = loginState.getProfileVersionName();
                        verMessage.sno = DeviceCompat.getSerialNo(AppContextHolder.getContext());
                        verMessage.pack_id = context.packageInfo.getApplicationId();

                        context.message.setBody(JSON.toJSONString(verMessage));
                        context.message.setCode(0x29);
                        context.notifyListener();
                    }
                    break;
                }
                case MSG_DYNAMIC_CALL_REG: {
                    reader.readBytes();
                    // The length byte is masked to the range 0–255, so 0x90 reads as 144 rather
                    // than -112. That many handle bytes are then read; if the payload is too
                    // short, the reader throws, the outer catch takes it, and the frame is still
                    // sent back.
                    int accessid_len = reader.readByte() & 0xFF;
                    Log.d("PtCtrlProcessor", "ptctrl:len=" + accessid_len);
                    byte[] accessid = new byte[accessid_len];
                    for (int i = 0; i < accessid_len; i++) {
                        accessid[i] = reader.readByte();
                        Log.d("PtCtrlProcessor", "ptctrl:" + String.format(Locale.ENGLISH
                                , "%02X ", accessid[i] & 0xFF));
                    }
                    MyExport.SaveDynamicCallHandle(accessid);

                    break;
                }
                case MSG_DYNAMIC_CALL_UNREG: {
                    reader.readBytes();
                    // Same layout as registration: an unsigned length byte, then that many handle
                    // bytes, which are passed to the delete call.
                    int accessid_len = reader.readByte() & 0xFF;
                    Log.d("PtCtrlProcessor", "delete,ptctrl:len=" + accessid_len);
                    byte[] accessid = new byte[accessid_len];
                    for (int i = 0; i < accessid_len; i++) {
                        accessid[i] = reader.readByte();
                        Log.d("PtCtrlProcessor", "delete,ptctrl:" + String.format(Locale.ENGLISH
                                , "%02X ", accessid[i] & 0xFF));
                    }
                    MyExport.DeleteDynamicCallHandle(accessid);
                    break;
                }
                case MSG_AUTO_AUTH: {
                    String account = "";
                    String pwd = "";
                    boolean isRemember = false;
                    // The username is always returned. The password is returned only when the
                    // stored RememberMe value is exactly "1"; otherwise it is an empty string.
                    // RememberMe defaults to "0".
                    account = PreferenceStore.getInstance("AutoAuth").getString("Username", account);
                    String remember = PreferenceStore.getInstance("AutoAuth").getString("RememberMe", "0");
                    if (!TextUtils.isEmpty(remember) && TextUtils.equals("1", remember)) {
                        isRemember = true;
                    }
                    //只有记住密码的情况下才返回密码字段给工具
                    if (isRemember) {
                        pwd = PreferenceStore.getInstance("AutoAuth").getString("Password", pwd);
                    }
                    Map<String, String> map = new HashMap<>();
                    map.put("Username", account);
                    map.put("Password", pwd);
                    map.put("RememberMe", remember);


                    context.message.setBody(JSON.toJSONString(map));
                    context.message.setCode(0x70);
                    context.notifyListener();

                    // The frame is kept and the method returns without replying; handleInput sends
                    // the answer later.
                    this.deferredFrame = frame;
                    return;
                }
                case MSG_COPY_FILE_PATH: {
                    if (subType == 0) {
                        reader.readBytes();
                        isSuccess = false;
                        // These two strings are read with readString() and no charset, unlike the
                        // other branches.
                        String sourceFilePath = reader.readString();
                        String destFilePath = reader.readString();

                        if (!TextUtils.isEmpty(sourceFilePath) && !TextUtils.isEmpty(destFilePath)) {
                            // Any existing destination file is deleted first. Success here is
                            // judged by the copy call returning a non-empty path.
                            FileUtils.deleteFile(destFilePath);

                            String copySuccessedPath = "";
                            // Sources that start with "assets/" are read from the app assets.
                            // replace removes every "assets/" in the string, and the destination
                            // is split at its last separator: "assets/c/x.bin" to "/d/y.bin" gives
                            // asset "c/x.bin", directory "/d" and file "y.bin". A destination with
                            // no separator makes substring throw, which the outer catch takes.
                            if (sourceFilePath.startsWith("assets/")) {
                                String assetFileName = sourceFilePath.replace("assets/", "");
                                String dir = destFilePath.substring(0, destFilePath.lastIndexOf(File.separator));
                                String fileName = destFilePath.substring(destFilePath.lastIndexOf(File.separator) + 1);

                                copySuccessedPath = FileUtils.copyAssetToFile(context.context.getAssets(), assetFileName, dir, fileName);
                            } else {
                                copySuccessedPath = FileUtils.copyFileStream(sourceFilePath, destFilePath);
                            }

                            if (!TextUtils.isEmpty(copySuccessedPath)) {
                                isSuccess = true;
                                Log.i("PtCtrlProcessor", "-----Copy assets file completed, path: " + copySuccessedPath);
                            }
                        }

                        // The payload is cleared and only the result is set: 0xFFFA on success, 0
                        // on failure.
                        frame.setPayload(null);
                        frame.getHeader().getFixedHeader().setResult(isSuccess ? 0xFFFA : 0);
                    }
                    break;
                }
                case MSG_CALL_APP_SERVICE: {
                    // A non-null response becomes a null-terminated payload with result 0xFFFA. A
                    // null response sets result 0 and leaves the payload as it was.
                    String response = CallAppServiceBiz.onProcess(context, reader, frame);
                    if (response != null) {
                        byte[] result = PacketBytes.toNullTerminated(response);
                        frame.setPayload(result);
                        frame.getHeader().getFixedHeader().setResult(0xFFFA);
                    } else {
                        frame.getHeader().getFixedHeader().setResult(0);
                    }
                    break;
                }
            }
        } catch (Exception e) {
            // A parse failure only prints the trace. The frame is still sent back with whatever
            // the branch had set before it failed.
            e.printStackTrace();
        }
        // Cleared so that changeNetwork, if called outside onRequest, finds no reader and does not
        // reuse an old one.
        reader = null;
        sendResponse(frame);
    }


    @Override
    public final boolean handleInput(UserInput event) {
        int key = event.key;

        if (key == 0x460) {
            // 重置结果
            deferredFrame.setPayload(null);
            deferredFrame.getHeader().getFixedHeader().setKey(0xFFFC);
            sendResponse(deferredFrame);
            return true;
        } else if (key == 0x461) {
            // Both values are empty literals, so both byte arrays stay null and the buffer is 2 +
            // 0 + 0 + 2 = 4 zero bytes.
            String imei = "";
            String pwd = "";
            byte[] imeiBytes = null;
            byte[] pwdBytes = null;

            if (!TextUtils.isEmpty(imei)) {
                try {
                    imeiBytes = imei.getBytes("UTF-8");
                } catch (UnsupportedEncodingException ignored) {
                }
            }

            if (!TextUtils.isEmpty(pwd)) {
                try {
                    pwdBytes = pwd.getBytes("UTF-8");
                } catch (UnsupportedEncodingException ignored) {
                }
            }


            int imeiLen = imeiBytes == null ? 0 : imeiBytes.length;
            int mobileLen = pwdBytes == null ? 0 : pwdBytes.length;

            // The layout is two flag bytes, the account, a zero byte, the password and a zero
            // byte. With a 3-byte account and a 4-byte password it is 2 + 3 + 4 + 2 = 11 bytes,
            // with the zeros at indexes 5 and 10.
            byte[] buffer = new byte[CTRL_FRAME_LEN + imeiLen + mobileLen + 2];
            //写入自动登录标志位
            buffer[0] = 0;
            buffer[1] = 0;

            //payload：账号和密码，均以0结尾
            if (imeiBytes == null) {
                buffer[CTRL_FRAME_LEN] = 0;
            } else {
                System.arraycopy(imeiBytes, 0, buffer, CTRL_FRAME_LEN, imeiLen);
                buffer[CTRL_FRAME_LEN + imeiLen] = 0; //空终止符
            }
            if (pwdBytes == null) {
                buffer[CTRL_FRAME_LEN + imeiLen + 1] = 0;
            } else {
                System.arraycopy(pwdBytes, 0, buffer, CTRL_FRAME_LEN + imeiLen + 1, mobileLen);
                buffer[CTRL_FRAME_LEN + imeiLen + mobileLen + 1] = 0; //空终止符
            }
            deferredFrame.setPayload(buffer);

            // Key 0x461 answers the deferred frame with key 0xFFFA.
            deferredFrame.getHeader().getFixedHeader().setKey(0xFFFA);

            sendResponse(deferredFrame);
            return true;
        }
        return false;
    }

    /**
     * 切换网络
     *
     * @param type type=1：关闭wifi；
     *             type=2：开启以太网；
     *             type=3：开启wifi；
     *             type=4：打开自动网络连接；
     */
    public final void changeNetwork(Packet frame, int type) {
        // Cases 0–4 only prepare the intent and fall through to the broadcast at the end. Cases 1
        // and 3 on API levels below 29 switch Wi-Fi directly and return without broadcasting.
        // Cases 5 and 6 configure addresses and return, and any other type does nothing.
        final String IFACE_ACTION = "com.draronex.action.IFACECHANGE";
        Intent intent = new Intent();
        intent.setAction(IFACE_ACTION);
        Log.i("PtCtrlProcessor", "type: " + type);

        switch (type) {
            case 0: //切换到wifi
                intent.putExtra("to", "wifi");
                break;
            case 1: //关闭wifi
                // From API level 29, WifiManager.setWifiEnabled no longer changes the Wi-Fi state
                // for ordinary apps, so newer systems get a broadcast request instead.
                if (Build.VERSION.SDK_INT < 29) {
                    WifiManager wifiManager = (WifiManager) AppContextHolder.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    wifiManager.setWifiEnabled(false);
                    return;
                } else {
                    intent.putExtra("to", "TurnoffWifi");
                }
                break;
            case 2: //开启以太网
                intent.putExtra("to", "TurnonEth0");
                break;
            case 3://开启wifi
                if (Build.VERSION.SDK_INT < 29) {
                    WifiManager wifiManager = (WifiManager) AppContextHolder.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    wifiManager.setWifiEnabled(true);
                    return;
                } else {
                    intent.putExtra("to", "TurnonWifi");
                }
                break;
            case 4:    //DHCP
                Log.i("PtCtrlProcessor", "changeNetwork: " + type);
                // The DHCP case replaces the action set above and adds FLAG_ACTIVITY_NEW_TASK
                // before the broadcast.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction("android.intent.action.draronex.net.dhcp");
                intent.putExtra("dhcp", "dchp");
                break;
            case 5: {
                //DOIP Static IP set
                PacketBytes.ByteReader packetReader = reader;
                if (null != frame && null != packetReader) {
                    packetReader.readBytes();
                    long ip = packetReader.readUint32();
                    long gateway = packetReader.readUint32();
                    long subnetMask = packetReader.readUint32();
                    long dns1 = packetReader.readUint32();
                    long dns2 = packetReader.readUint32();

                    String ipString = CommonUtils.ipToString(ip);
                    String ipGateWay = CommonUtils.ipToString(gateway);
                    String subnetMaskString = CommonUtils.ipToString(subnetMask);
                    String ipDNS1 = CommonUtils.ipToString(dns1);
                    String ipDNS2 = CommonUtils.ipToString(dns2);
                    Log.i("DOIP5", ">>>ip: " + ipString);
                    Log.i("DOIP5", ">>>gateWay: " + ipGateWay);
                    Log.i("DOIP5", ">>>netMask: " + subnetMaskString);
                    Log.i("DOIP5", ">>>dns1: " + ipDNS1);
                    Log.i("DOIP5", ">>>dns2: " + ipDNS2);
                    try {
                        // The system service is looked up by name; any exception from the lookup
                        // or the call sets ipResult to 0.
                        DraronexManager draronexManager = (DraronexManager) AppContextHolder.getContext().getSystemService("draronex_service");
                        draronexManager.setIPaddress(ipString, ipGateWay, subnetMaskString, ipDNS1, ipDNS2);
                        frame.getHeader().getFixedHeader().setIpResult(0x01);
                    } catch (Exception e) {
                        e.printStackTrace();
                        frame.getHeader().getFixedHeader().setIpResult(0x00);
                    }
                } else {
                    frame.getHeader().getFixedHeader().setIpResult(0x00);
                }
                return;
            }
            case 6: {
                //DOIP 配置工况网络
                PacketBytes.ByteReader packetReader = reader;
                // This case reads four UTF-8 strings: the address, the gateway and the start and
                // end of a range. Their outcome goes into ipResult in the same way as case 5.
                if (null != frame && null != packetReader) {
                    packetReader.readBytes();
                    String ipString = packetReader.readString("UTF-8");
                    String gateWayString = packetReader.readString("UTF-8");
                    String ipStart = packetReader.readString("UTF-8");
                    String ipEnd = packetReader.readString("UTF-8");
                    Log.i("DOIP6", ">>>ip: " + ipString);
                    Log.i("DOIP6", ">>>gateWay: " + gateWayString);
                    Log.i("DOIP6", ">>>ipStart: " + ipStart);
                    Log.i("DOIP6", ">>>ipEnd: " + ipEnd);
                    try {
                        DraronexManager draronexManager = (DraronexManager) AppContextHolder.getContext().getSystemService("draronex_service");
                        draronexManager.setDoIPaddress(ipString, gateWayString, ipStart, ipEnd);
                        frame.getHeader().getFixedHeader().setIpResult(0x01);
                    } catch (Exception e) {
                        e.printStackTrace();
                        frame.getHeader().getFixedHeader().setIpResult(0x00);
                    }
                } else {
                    frame.getHeader().getFixedHeader().setIpResult(0x00);
                }
                return;
            }
            default:
                return;
        }
        //发送广播
        AppContextHolder.getContext().sendBroadcast(intent);
    }

    @Override
    public final void onDummyRequest(DavmServiceClient serviceClient, Packet frame, DummyDAVMNotification notification) {
        // onRequest does not use the client or the notification, so the dummy path can pass null
        // for both.
        onRequest(null, frame, null);
    }
}
