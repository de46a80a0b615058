/*
 * Base VCI channel for the serial link on native channel 1, and parent of the socket and USB
 * channels. connect opens and selects the port with a label ending in "|NONE", then calls
 * initializeVci. That method powers on an integrated VCI, reconnects if needed, queries the box
 * through initBox, records its serial number and type, saves version data and applies the
 * smart-entry setting. If the first initialization fails on an integrated VCI, connect inverts the
 * reboot flag and retries once, and it stores that flag after a successful initialization. A
 * failure closes the port and powers the VCI off before throwing.
 */
package app.bluetooth2;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import appcontext.AppContextHolder;
import com.draronex.diagnostic.common.AppHelper;
import com.draronex.diagnostic.common.CommonUtils;
import com.draronex.diagnostic.common.DeviceCompat;
import com.draronex.diagnostic.common.SwitchablePreferenceStore;
import com.draronex.settings.ProfileManager;
import com.ralmezo.platform.MyExport;
import pinyin.ArrayUtils;
import app.vci.Channel;

import java.util.HashMap;
import java.util.Locale;

/**
 * VCI通讯连接。
 * 通过串口与VCI设备进行数据交互。
 */
public class VciChannel extends Channel {
    /** VCI信息读取到的vci sn */
    public String serialNumber;
    /** VCI信息读取到的vci type */
    public int vciType;
    /** 是否为集成版VCI */
    public Boolean vciIntegrated;
    /** 是否支持复位vci设备 */
    public Boolean supportReboot;

    public VciChannel(Context context) {
        super(context);
        type = 1;
    }

    @Override
    public void connect() throws Exception {
        String label = this.label;
        // A label already ending in NONE is used as is; any other label X becomes X|NONE.
        if (!label.endsWith("NONE")) {
            label += "|NONE";
        }
        Log.d("tty", "initComm:" + label);

        if (!MyExport.initConnect(1, label)) {
            onClose();
            throw new Exception("no vci channel found.");
        }
        // Set this port as the vci channel.
        MyExport.setComm(1);

        Log.d("DRARONEX debug", ">>>>>>>>The serial port is initialized.");

        // A null vciIntegrated counts as not integrated, so a first failure then throws at once.
        if (initializeVci() == false) {
            boolean bon = (vciIntegrated != null) && (vciIntegrated == true);
            Log.e("DRARONEX debug", ">>>>>>>>VCIIntegrated:" + bon);
            if (!bon) {
                onClose();
                throw new Exception("can not initialize vci device.");
            } else {
                // 集成版VCI：反转复位参数后重试一次
                Log.d("DRARONEX debug", ">>>>>>>>Try init vci again, reversal parameter.");

                // Null or false becomes true and true becomes false. The retry's initializeVci
                // reads this value to choose the wire-boot setting.
                supportReboot = !(supportReboot != null && supportReboot);
                if (initializeVci() == false) {
                    onClose();
                    throw new Exception("can not initialize vci device.");
                } else {
                    SwitchablePreferenceStore.getInstance().putValue("SupportRebootVci", supportReboot);
                    Log.e("DRARONEX debug", ">>>>>>>>Initialization succeeded");
                }
            }
        } else {
            Log.d("--->tty", "初始化串口成功。。。。。。。");
            SwitchablePreferenceStore.getInstance().putValue("SupportRebootVci", supportReboot);
        }
        notifyOpened();
    }

    /**
     * 初始化VCI工具。
     */
    public final boolean initializeVci() {

        // Stays true only when initBox returns a non-empty map; later parse errors fall back to 0
        // instead of failing.
        boolean isInit = true;

        MyExport.clearConnectState();


        // Only hardware with VCI characters is powered on. After a 100 ms pause, wire boot is
        // enabled when reboot is unsupported and the device mode is 2.
        if (DeviceCompat.hasVciCharacters(context)) {
            DeviceCompat.powerOnVci(context);
            CommonUtils.sleepQuietly(100);


            Log.d("DRARONEX debug", "powerOnIntegratedVCI:" + supportReboot);
            boolean reboot = supportReboot != null && supportReboot;
            boolean wtMode = DeviceCompat.getDeviceMode(context) == 2;
            DeviceCompat.setVciWireBoot(context, !reboot && wtMode);

        }
        Log.i("DRARONEX debug", "是否忽略固件下载:" + false);
        MyExport.ignoreDownloadVci(false);

        // After the power-up above, an integrated VCI's port is opened again, using the same NONE
        // label rule as connect.
        if ((vciIntegrated != null) && vciIntegrated) {
            /* Integrated version, let us re-connect port after powering cycled.*/
            String label = this.label;
            if (!label.endsWith("NONE")) {
                label += "|NONE";
            }
            Log.d("tty", "initComm:" + label);
            if (MyExport.initConnect(1, label)) {
                MyExport.setComm(1);
            }
        }

        // Smart entry is closed before initBox; the block at the end decides whether to open it
        // again.
        MyExport.shareCloseSmartEnter();
        HashMap<String, String> info = MyExport.initBox();
        if (!ArrayUtils.isEmpty(info)) {
            serialNumber = info.get("VciSN");

            Log.d("--->tty", "VciSN: " + serialNumber);

            int vci_type = 0;
            try {
                String _type = info.get("VciType");
                // A missing, empty or non-numeric VciType becomes 0, and VciModel and BootVersion
                // follow the same rule.
                if (TextUtils.isEmpty(_type)) {
                    _type = "0";
                }
                vci_type = Integer.parseInt(_type);
                this.vciType = vci_type;
            } catch (NumberFormatException e) {
                vci_type = 0;
                this.vciType = vci_type;
            }

            Log.d("--->tty", "VciType: " + vciType);
            int vci_model = 0;
            try {
                String _model = info.get("VciModel");
                if (TextUtils.isEmpty(_model)) {
                    _model = "0";
                }
                vci_model = Integer.parseInt(_model);
            } catch (NumberFormatException e) {

            }
            Log.d("--->tty", "VciModel: " + vci_model);

            //扫描boot版本
            int bootVersion = 0;
            try {
                String bootVer = info.get("BootVersion");
                bootVersion = Integer.parseInt(TextUtils.isEmpty(bootVer) ? "0" : bootVer);
            } catch (NumberFormatException e) {
            }
            Log.d("--->tty", "BootVersion: " + bootVersion);

            //从底层读取VCI版本信息
            short vci_version = MyExport.shareGetVciVersion();
            Log.d("--->tty","VciVersion: " + vci_version);
            //保存vci版本号
            DeviceCompat.saveVciVersion(
                    String.format(Locale.ENGLISH, "%02x", vciType),
                    vci_version & 0xFFFF,
                    bootVersion,
                    vci_model);


        } else {
            isInit = false;
        }

        if(isInit){
            //读取当前为柴油版还是普通版本
            Boolean dieselHybrid = ProfileManager.getInstance(context).loadProfile(true).getUserProfile().getDieselHybrid();
            if (dieselHybrid == null || !dieselHybrid) {
                Log.e("Configurations", "PackageName:" + AppHelper.getPackageName(AppContextHolder.getContext()));
            }
            //处理智能进入
            if((dieselHybrid != null && dieselHybrid) || AppHelper.getPackageName(AppContextHolder.getContext()).equals("com.ralmezo.KT800DLITE")){
                if(!MyExport.shareOpenSmartEnter()){
                    Log.e("--->tty", "Failed to enable intelligent access!!!!!!!!!!");
                }else{
                    Log.i("--->tty", "Opening intelligent access succeeded!!!!!!!!!!");
                }
            }else{
                if(MyExport.isSmartEnter()){
                    if(MyExport.shareSmartEnterOnce()){
                        Log.i("--->tty", "Opening intelligent access succeeded!!!!!!!!!!");
                    }else{
                        Log.e("--->tty", "Failed to enable intelligent access!!!!!!!!!!");
                    }
                }else{
                    MyExport.shareCloseSmartEnter();
                    Log.e("--->tty", "Turn off intelligent entry。。。。。。。");
                }
            }
        }

        return isInit;
    }

    @Override
    public void onClose() {
        MyExport.closeComm(1);
        // Closing also powers the VCI off, which initializeVci may have powered on.
        DeviceCompat.powerOffVci(context);
    }

    @Override
    public void activate() {
        MyExport.setComm(1);
    }

    public boolean detectVci() {
        if (!initializeVci()) {
            markClosed();
            // Ok we have to close it even when detection failed,
            // because we have powered it on in initializeVci().
            onClose();
            notifyClosed(new Exception("init vci failed when detection."));
            return false;
        }
        return true;
    }
}
