/*
 * Bridges Java to the native diagnosis library loaded in the static initializer: most members are
 * native declarations, while the Java code picks the 32- or 64-bit library, resolves VCI firmware
 * files and versions, maps VCI types to flash start addresses, and passes native progress and
 * message events to the loader's registered callbacks. setEnvironment must supply a
 * DiagnosticLoader first, because the firmware, preference and callback paths read its context,
 * prefs, lock and callbacks, and fall back to defaults or do nothing while it is null.
 * connectState is shared static state that copyDataFile and getStartAddressByVciType set on
 * failure and clearConnectState resets.
 */
package com.ralmezo.platform;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import app.loader.DiagnosticLoader;
import app.loader.ErrorCode;

import app.archive.FileUtils;
import com.draronex.diagnostic.common.CommonUtils;
import com.draronex.settings.ApplicationProfile;
import com.draronex.settings.ProfileStore;
import com.draronex.settings.VCIProfile;
import com.draronex.settings.VciProfileStore;

import appcontext.AppContextHolder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxDownloader;


import diagnosis.paths.DiagnosisPaths;

public class MyExport {

    /**
     * Transport codes for the type argument of initConnect, closeComm and setComm; the values are
     * not contiguous and 5 is not defined here.
     */
    public static final int COMM_TYPE_USB = 3;
    public static final int COMM_TYPE_TTY = 1;
    public static final int COMM_TYPE_BT = 0;
    public static final int COMM_TYPE_WIFI = 2;
    public static final int COMM_TYPE_SOCKET = 6;
    public static final int COMM_TYPE_VDISOCKET = 4;

    /**
     * Parity names as plain strings rather than numeric codes.
     */
    public static final String TTY_PARITY_NONE = "NONE";
    public static final String TTY_PARITY_ODD = "ODD";
    public static final String TTY_PARITY_EVEN = "EVEN";

    // 动态库名称
    public static final String libscan = "libscan.so";
    public static final String libscan_x64 = "libscan_x64.so";

    /**
     * Public and mutable; its starting value 0 equals COMM_TYPE_BT.
     */
    public static int CURRENT_CONNECT_TYPE = 0;
    public static String TAG = "MyExport";

    /**
     * 加载动态库
     *
     * @param filePath 动态库存放的完整路径
     *
     * @return 返回true代表加载成功，返回false代表加载失败
     */
    public static boolean loadDynamic(String filePath) {
        // The 64-bit library is chosen only when all three hold: the model profile says arm64 is
        // supported, the CPU is arm64, and libscan_x64.so exists in the directory; a missing
        // profile or model falls through to the 32-bit loader.
        ApplicationProfile applicationProfile = ProfileStore.load(AppContextHolder.getContext(), true);
        if (applicationProfile != null && applicationProfile.getModelProfile() != null
            && applicationProfile.getModelProfile().getSupportArm64() && CommonUtils.isArm64Cpu()) {
            // The separator is added only to build the path for the existence check; the native
            // loaders still get filePath unchanged, e.g. "/data/libs" is checked as
            // "/data/libs/libscan_x64.so".
            String dir = filePath;
            if (!dir.endsWith(File.separator)) {
                dir += File.separator;
            }
            String dynamic64 = dir + libscan_x64;
            File file = new File(dynamic64);
            if (file.exists()) {
                Log.d(TAG, "loadDynamic " + file.getName());
                return loadDynamicLibraryX64(filePath);
            }
            return loadDynamicLibrary(filePath);
        }
        return loadDynamicLibrary(filePath);
    }

    public static boolean isSmartEnter() {
        return smartEnter;
    }

    public static void setSmartEnter(boolean smartEnter) {
        MyExport.smartEnter = smartEnter;
    }

    /**
     * Shared loader that supplies the context, preferences, callback list and lock; null until
     * setEnvironment runs.
     */
    private static DiagnosticLoader environment;
    private static boolean smartEnter;
    /**
     * When non-empty, this path forces a firmware download and is used as the firmware source for
     * the three names accepted by checkoldVCI.
     */
    private static String downloadVciPath;
    /**
     * Reset to false on each getDownloadFirmwareState call and set to true only when vci.txt
     * contains "1".
     */
    private static boolean ignoreFirmware;

    public static void setDownloadVciPath(String path) {
        downloadVciPath = path;
    }

    public static String getDownloadVciPath() {
        return downloadVciPath;
    }

    private static boolean getDownloadFirmwareState(String boxType) {
        // The decision is made in order: vci.txt containing exactly "1" gives true and sets
        // ignoreFirmware; otherwise, with no loader or an empty boxType, it is false; otherwise
        // the preference stored under boxType is used, defaulting to false. A non-empty download
        // path then overrides all of these to true.
        File file = new File(DiagnosisPaths.getDiagnosisDir(AppContextHolder.getContext()) + "vci.txt");
        String state = FileUtils.readFileToString(file, null);
        // 默认不忽略固件 ,取外部因素,判断是否需要下载固件
        ignoreFirmware = false;
        boolean needDownload;
        if (!TextUtils.isEmpty(state) && state.equals("1")) {
            Log.e(TAG, "--------------------getDownloadFirmwareState:外部因素，不用下载固件");
            needDownload = true;
            ignoreFirmware = true;
        } else if (environment == null || TextUtils.isEmpty(boxType)) {
            needDownload = false;
        }
        else {
            needDownload = environment.prefs.getBoolean(boxType, false);
        }
        // 指定了下载路径时强制下载固件
        if (!TextUtils.isEmpty(getDownloadVciPath())) {
            needDownload = true;
            Log.d(TAG, "Forcibly downloading firmware.........");
        }
        Log.d(TAG, ">>>>>>>>>getDownloadFirmwareState:" + needDownload);
        return needDownload;
    }

    /**
     * Writes the same preference key that getDownloadFirmwareState reads; apply() saves
     * asynchronously, and nothing is stored while environment is null.
     */
    public static void setDownloadFirmwareState(String boxType, boolean state) {
        Log.d(TAG, "--------------------setDownloadFirmwareState:" + boxType + "," + state);
        if (environment != null) {
            SharedPreferences.Editor editor = environment.prefs.edit();
            editor.putBoolean(boxType, state);
            editor.apply();
        }
    }

    /**
     * Ensures the native setContext call is made only once per process, even if setEnvironment is
     * called again.
     */
    private static boolean IssetContext = false;

    public static short getVciFileVersionforAssets(String vciFile) {
        return DiagnosticLoader.readVersionFromAssets(vciFile);
    }

    /**
     * The version source is chosen in order: the download path, for the three names in
     * checkoldVCI; then files/bins/<vciFile> if that file exists; then the bundled asset. The
     * result is 0 when there is no loader or loader context, or when reading throws.
     */
    public static short getVciFileVersion(String vciFile) {
        short version = 0;
        if (!TextUtils.isEmpty(getDownloadVciPath()) && checkoldVCI(vciFile)) {
            version = DiagnosticLoader.readVersionFromFile(vciFile, getDownloadVciPath());
        }
        else {
            InputStream inputStream = null;
            if (environment != null && environment.context != null) {
                try {
                    // The bins path is built from AppContextHolder's context, while the guard
                    // above checks the loader's context.
                    String binFilePath = AppContextHolder.getContext().getFilesDir().getPath() + File.separator + "bins" + File.separator + vciFile;
                    File file = new File(binFilePath);
                    if (file.exists()) {
                        version = DiagnosticLoader.readVersionFromFile(vciFile, binFilePath);
                    }
                    else {
                        inputStream = environment.context.getAssets().open(vciFile);
                        version = DiagnosticLoader.readVersion(vciFile, inputStream);
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                finally {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        Log.d(TAG, "download Vci version:" + version);
        return version;
    }

    private static boolean checkoldVCI(String vciFile) {
        // Exact, case-sensitive match, so only these three file names may be replaced by the
        // download path.
        List<String> vciLists = Arrays.asList("vci38.bin", "vci.bin", "vci3c.bin");
        return vciLists.contains(vciFile);
    }

    /**
     * Returns the firmware path to use and records the result in connectState; with no loader it
     * returns null and sets ERROR_NO_BIN.
     */
    private static String copyDataFile(String vciFile) {
        ErrorCode error = ErrorCode.ERROR_NONE;
        Log.d(TAG, "copyDataFile:" + vciFile);
        if (environment != null) {
            String binFilePath = environment.context.getFilesDir().getPath() + File.separator + "bins" + File.separator + vciFile;
            // For the three names in checkoldVCI with a download path set, the file is copied to
            // files/vci.bin under that fixed name, and the path returned by the copy replaces the
            // bins path.
            if (!TextUtils.isEmpty(getDownloadVciPath()) && checkoldVCI(vciFile)) {
                String filePath = getDownloadVciPath();
                Log.d(TAG, "Firmware Download address:" + filePath);
                String internalFirmwarePath = environment.context.getFilesDir().getPath();
                if (!internalFirmwarePath.endsWith(File.separator)) {
                    internalFirmwarePath += File.separator;
                }
                internalFirmwarePath += "vci.bin";
                binFilePath = FileUtils.copyFileStream(filePath, internalFirmwarePath);
                Log.d(TAG, "copy result Firmware Download address:" + binFilePath);
            }
            Log.d(TAG, String.valueOf(binFilePath));
            // connectState is overwritten either way: ERROR_NO_BIN when the path is empty or the
            // file is missing, otherwise ERROR_NONE.
            if (TextUtils.isEmpty(binFilePath) || !new File(binFilePath).exists()) {
                error = ErrorCode.ERROR_NO_BIN;
            }
            connectState = error;
            return binFilePath;
        }
        connectState = ErrorCode.ERROR_NO_BIN;
        return null;
    }

    @SuppressWarnings({"all"})
    private static native boolean initComm(int type, String address);

    public static boolean initConnect(int type, String address) {
        return initComm(type, address);
    }

    //获取电压,返回是否有电压和值
    private static native int shareReadVehicleVoltage();

    /**
     * The native value packs a presence flag in the high 16 bits and the reading in the low 16,
     * e.g. 0x00010C80 gives (true, 0x0C80 = 3200); low halves above 0x7FFF become negative after
     * the cast to short.
     */
    public static Pair<Boolean, Short> readVehicleVoltage() {
        int code = shareReadVehicleVoltage();
        boolean hasVoltage = (code & 0xffff0000) != 0;
        code = (code & 0x0000ffff);
        return new Pair<Boolean, Short>(hasVoltage, (short) code);
    }

    public static native boolean shareSmartEnterOnce();

    public static native void clearCheckAutoResult();

    public static native String getCheckAutoResult();

    public static native void afterDiagUpdate();
    public static native void shareAfterDiagUpdate();

    public static native String getLogPath();

    public static native void parseCheckAutoTroubleCode();

    public static native void parseCheckAutoErrCode();

    public static native void closeComm(int type);

    public static native String getDiagPath(String subDiagPath);

    public static native void setComm(int comm_type);

    /**
     * FileUtils.copyFileFast is tried first. The stream copy runs only when it fails, and its returned
     * path replaces dest.
     */
    public static boolean copyFile(String src, String dest) {
        // When the fast copy succeeds, dest keeps the caller's string, so the result is true
        // whenever dest was non-empty.
        Log.d(TAG, "start fixPro file to:" + dest);
        if (FileUtils.copyFileFast(src, dest) == null) {
            Log.e(TAG, "fixPro error:" + src + ",run copy");
            dest = FileUtils.copyFileStream(src, dest);
        }
        Log.d(TAG, "result=" + dest);
        return !TextUtils.isEmpty(dest);
    }

    public static native void SaveDynamicCallHandle(byte[] data);

    public static native void DeleteDynamicCallHandle(byte[] data);

    public static native void ignoreDownloadVci(boolean ignore);

    public static native void feedbackScanResult(String sn, String modelName, String ip, String bluetooth, long lastConnectTimestamp, String bundleId,
        String nowTimeTimestamp);

    /**
     * Empty messages are dropped; the rest go to the same "NativeLevel" tag as writeConsole.
     */
    private static void catchCrash(String msg) {
        if (TextUtils.isEmpty(msg)) return;
        Log.i("NativeLevel", msg);
    }

    /**
     * Last failure recorded by the firmware helpers; ERROR_NONE means no error has been recorded
     * since the last reset.
     */
    public static ErrorCode connectState = ErrorCode.ERROR_NONE;

    public static void clearConnectState() {
        connectState = ErrorCode.ERROR_NONE;
    }

    /**
     * Only the low byte of vciType is used, e.g. 0x13A is treated as 0x3A and gives 0x08004000.
     * The erase packet is always 0x0400. Types not listed are looked up in VciProfileStore.
     */
    private static Pair<Integer, Short> getStartAddressByVciType(int vciType) {
        int startAddress = 0x08002000;
        short erasePacket = 0x0400;
        switch ((vciType & 0xFF)) {
            case 0x22:
            case 0x38:
            case 0x3C:
            case 0x83:
                break;
            case 0x3A:
            case 0x3E:
            case 0x40:
            case 0x4A:
            case 0x4B:
            case 0x7C:
            case 0x81:
            case 0x82:
                startAddress = 0x08004000;
                break;
            case 0x85:
                startAddress = 0x08008000;
                break;
            case 0x78:
            case 0x7A:
            case 0x7E:
            case 0x84:
            case 0x86:
            case 0x87:
            case 0x88:
            case 0x89:
            case 0x8A:
            case 0x8B:
            case 0x8C:
            case 0x8E:
            case 0x90:
            case 0x91:
            case 0x92:
            case 0x93:
            case 0x94:
            case 0x96:
            case 0x98:
            case 0x9A:
            case 0x9C:
            case 0x9D:
            case 0x9E:
                startAddress = 0x08010000;
                break;
            case 0xA1:
            case 0xA2:
            case 0xA3:
                startAddress = 0x10020000;
                break;
            // A missing profile or a result of -1 sets ERROR_NO_CONFIG but still returns the
            // default 0x08002000, so callers must check connectState.
            default://其他vci到配置文件找
                VCIProfile vciProfile = VciProfileStore.load();
                if (vciProfile != null) {
                    int address = vciProfile.getVCIStartAddress((vciType & 0xFF));
                    if (address != -1) {
                        startAddress = address;
                    }
                    else {
                        connectState = ErrorCode.ERROR_NO_CONFIG;
                    }
                }
                else {
                    connectState = ErrorCode.ERROR_NO_CONFIG;
                }

                break;
        }

        return new Pair<Integer, Short>(startAddress, erasePacket);
    }

    /**
     * Every registered callback is called while environment.lock is held; an exception from one
     * callback is logged, and the remaining callbacks are still called.
     */
    private static void performDownloadFirmwareUpdateInMainThread(int progress) {
        if (environment != null) {
            Log.i(TAG, "vci...." + progress);
            synchronized (environment.lock) {
                for (Object item : environment.callbacks) {
                    DiagnosisNativeCallback callback = (DiagnosisNativeCallback) item;
                    try {
                        callback.onVCIFirmwareUpgradeProgressChanged(progress);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Same fan-out as the firmware progress method, but reports progress through
     * onZooFirmwareUpgradeProgressChanged.
     */
    private static void performDownloadZooUpdateInMainThread(int progress) {
        if (environment != null) {
            Log.i(TAG, "zoo...." + progress);
            synchronized (environment.lock) {
                for (Object item : environment.callbacks) {
                    DiagnosisNativeCallback callback = (DiagnosisNativeCallback) item;
                    try {
                        callback.onZooFirmwareUpgradeProgressChanged(progress);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * The outer try also catches failures from the iteration itself, so an error here never
     * propagates to the caller.
     */
    private static void performDiagUpdateInMainThread() {
        if (environment != null) {
            try {
                synchronized (environment.lock) {
                    for (Object item : environment.callbacks) {
                        DiagnosisNativeCallback callback = (DiagnosisNativeCallback) item;
                        try {
                            callback.onNativeMessagePrepared();
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Native console output is logged at info level with no empty-string filter, unlike
     * catchCrash.
     */
    private static void writeConsole(String text) {
        Log.i("NativeLevel", text);
    }

    public static native boolean initZoo(String filePath);

    public static native void setConsole(String path);

    public static native void shareInit(char type);

    public static native void shareTerminate();

    //lock & unlock for Diagnosis
    public static native boolean shareIsLocked();

    public static native void shareLock();

    public static native void shareUnlock();

    public static native char shareGetMark();

    public static native void shareSetMark(char mark);

    public static native char shareGetType();

    /**
     * Lets the loader know that the native library has been closed; exceptions from that
     * notification are logged and swallowed.
     */
    public static void onCloseDynamicLibraryComplete() {
        Log.d(TAG, ">>>>>>>>>>>>>onCloseDynamicLibraryComplete");
        if (environment != null) {
            try {
                environment.notifyDynamicLibraryClosed();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Public entry point for the private native closeDynamicLibrary.
     */
    public static void CloseDynamicLibrary() {
        Log.d(TAG, ">>>>>>>>>CloseDynamicLibrary");
        closeDynamicLibrary();
    }

    public static native void shareSetState(char state);

    public static native char shareGetState();

    public static native void shareSetTitle(String title);

    public static native String shareGetTitle();

    public static native void shareSetInfo(String info);

    public static native String shareGetInfo();

    public static native String shareGetString();

    public static native void shareSetFlag(char flag);

    public static native char shareGetFlag();

    public static native void shareSetSel(int sel);

    public static native int shareGetSel();

    public static native short shareGetVciVersion();

    public static native int shareGetVciMaxSpeed();

    public static native byte shareGetVciType();

    /**
     * Public wrappers around the private native state save and restore calls; saveToData's byte
     * array is what restoreFromData expects back.
     */
    public static void restoreFromData(byte[] data) {
        shareRestoreFromData(data);
    }

    public static byte[] saveToData() {
        return shareSaveToData();
    }

    public static native void shareSetAppName(String name);

    public static native void shareSetButton(char button);

    public static native char shareGetButton();

    public static native void shareAddChar(char ch);

    public static native char shareGetChar();

    public static native void shareAddWord(int word);

    public static native int shareGetWord();

    public static native void shareAddDWord(long dword);

    public static native long shareGetDWord();

    public static native void shareAddFloat(float float_val);

    public static native float shareGetFloat();

    public static native void shareAddBinary(byte[] array);

    public static native byte[] shareGetBinary();

    public static native void shareSetTotal(long total);

    public static native long shareGetTotal();

    public static native void shareSetCount(int count);

    public static native int shareGetCount();

    public static native void shareIncCount();

    public static native void shareSetFocus(int focus);

    public static native int shareGetFocus();

    public static native void shareSetIndex(int index);

    public static native int shareGetIndex();

    public static native void shareResetPtr();

    public static native int shareShow();

    public static native void setContext(Context context, AssetManager mgr);

    public static native void startLog(String level);

    public static native void endLog();

    public static native HashMap<String, String> initBox();

    public static native boolean shareCloseSmartEnter();

    public static native boolean shareOpenSmartEnter();

    public static native boolean shareSwitchVciSpeed(int baud);

    public static native boolean shareSwtichCommSpeed(int baud);

    public static native void SetVciOneTimeDataRecv(byte ok);

    //强制更新
    public static native boolean shareForceDownloadVci(byte forceDwonVci, String downloadPath);

    //读取引脚电压
    public static native short[] shareReadPinVoltage();

    /**
     * The loader is stored even when null. The native setContext call and SetVciOneTimeDataRecv(0)
     * run only the first time a loader with a context arrives, so later loaders never reach the
     * native side. The downloader context is refreshed on every call with a context.
     */
    public static void setEnvironment(DiagnosticLoader loader) {
        environment = loader;
        if (environment == null || environment.context == null) return;
        if (!IssetContext) {
            IssetContext = true;
            Log.d("DRARONEX debug", "setContext--->setEnvironment");
            setContext(environment.context, environment.context.getAssets());
            Log.d("DRARONEX debug", "setContext--->SetVciOneTimeDataRecv");

            SetVciOneTimeDataRecv((byte) 0);
        }
        Cocos2dxDownloader.setContext(environment.context);
    }

    public static DiagnosticLoader getEnvironment() {
        return environment;
    }

    /**
     * Both path getters read fields of the loader and return null until a loader is set.
     */
    private static String getWritablePath() {
        return environment != null ? environment.baseDir : null;
    }

    private static String getDynamicLibraryPath() {
        return environment != null ? environment.filePath : null;
    }

    /**
     * The loader is used only as a null check; the path always comes from the shared external
     * storage directory.
     */
    private static String getDefaultStoragePath() {
        if (environment != null) {
            return Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        return null;
    }

    private native static boolean loadDynamicLibrary(String filePath);

    private native static boolean loadDynamicLibraryX64(String filePath);

    private native static void closeDynamicLibrary();

    private native static void shareRestoreFromData(byte[] array);

    private native static byte[] shareSaveToData();

    static {
        // Runs when the class is first used, before any native method can be called; if the
        // library cannot be found, class initialization fails with UnsatisfiedLinkError.
        System.loadLibrary("draronex");
    }

}
