/*
 * Helps open companion apps from this one. An app key maps either to a package to check and start,
 * or to a cloud resource code whose data is fetched and cached in a static map. The PDF file key
 * maps instead to a document path in the downloads folder. launchApp checks that the target is
 * installed before starting it, and notifyRepelTask broadcasts a package list.
 */
package renmevo;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.text.TextUtils;

import com.draronex.appcore.DiagnosticAppManager;
import com.draronex.dcloud.ProfileCloudService;
import com.draronex.dcloud.models.StateResult;
import com.draronex.diagnostic.common.DeviceCompat;
import com.draronex.diagnostic.common.SwitchablePreferenceStore;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.settings.LoginState;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;

/**
 * 跳转第三方诊断 app
 */
public final class RenmeVo {
    /**
     * Maps each resource code to its last code-0 StateResult and is shared across calls;
     * getCloudResource reads and writes it under the class lock.
     */
    public static HashMap cache = new HashMap();

    /**
     * Uses a fixed application id and icon path, and takes the culture from the login profile's
     * language config.
     */
    public static DiagnosticPackageInfo buildPackageInfo(DiagnosticAppManager appManager) {
        DiagnosticPackageInfo info = new DiagnosticPackageInfo();
        String dviceType = DeviceCompat.getDeviceType(appManager.context);
        if (!TextUtils.isEmpty(dviceType)) {
            dviceType.toUpperCase(Locale.ENGLISH).equals("PS701PRO");
        }
        info.setApplicationId("LXH_VIR_PDF_READER");
        info.setSelectedCulture(appManager.clientConfig.loginState.profile.getLanguageConfig().getCulture());
        info.setIconPath("ignored");
        return info;
    }

    /**
     * Cached code-0 data is returned without a network call. Otherwise the cloud is queried only
     * when the network is available. Failure or no network returns null and leaves the cache
     * unchanged, so the next call tries again.
     */
    public static synchronized String getCloudResource(DiagnosticAppManager appManager, String resourceCode) {
        StateResult stateResult;
        String data = null;
        if (cache.containsKey(resourceCode)) {
            stateResult = (StateResult) cache.get(resourceCode);
        } else {
            stateResult = null;
        }
        if (stateResult != null && stateResult.code == 0) {
            data = (String) stateResult.data;
        } else {
            LoginState loginState = appManager.clientConfig.loginState;
            if (loginState.networkAvailable) {
                ProfileCloudService profileCloudService = new ProfileCloudService(loginState.profile.getCloudConfig().getCloudResRequestUri());
                profileCloudService.enabled = appManager.clientConfig.loginState.connected;
                stateResult = profileCloudService.getProfileByCode(resourceCode);
                if (stateResult != null && stateResult.code == 0) {
                    data = (String) stateResult.data;
                    cache.put(resourceCode, stateResult);
                }
            }
        }
        return data;
    }

    /**
     * Lookup order: the stored value for the key plus the upper-cased culture, then the document
     * URL if online, then the stored value for the bare key. If reading the culture throws, the
     * first key is just "K_". For example, key K, culture en-us and a URL ending in /a.pdf give
     * the downloads folder plus /a.pdf.
     */
    public static String getDownloadPath(DiagnosticAppManager appManager, String key) {
        String upperCase = "";
        try {
            upperCase = appManager.clientConfig.loginState.profile.getLanguageConfig().getCulture().toUpperCase(Locale.ENGLISH);
        } catch (Exception e) {
            // 没有语言时只用 key 查找
        }
        // The store name is set before any read so lookups hit the "DRARONEX" preferences.
        SwitchablePreferenceStore.getInstance().preferenceName = "DRARONEX";
        SwitchablePreferenceStore store = SwitchablePreferenceStore.instance;
        String str = store.getString(key + "_" + upperCase);
        if (TextUtils.isEmpty(str) && appManager.clientConfig.loginState.networkAvailable) {
            str = appManager.checkVersionManager.getDocumentUrl();
        }
        if (TextUtils.isEmpty(str)) {
            str = store.getString(key);
        }
        if (!TextUtils.isEmpty(str)) {
            // Only the part after the last slash is kept; a string with no slash is used whole
            // because lastIndexOf returns -1.
            return appManager.context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()
                    + "/" + str.substring(str.lastIndexOf("/") + 1);
        }
        return null;
    }

    /**
     * Maps an app key to a cloud resource code and returns that resource's data. The PDF file key
     * instead returns the document URL itself. An empty or unknown key gives null.
     */
    public static String resolveResourceName(DiagnosticAppManager appManager, String key) {
        String str;
        if (TextUtils.isEmpty(key)) {
            str = null;
        } else {
            // 按 app key 获取云端资源
            switch (key) {
                case "LXH_VIR_SCREENRECORDER":
                    str = "diagnosisEndoscope_APP_AND";
                    break;
                case "LXH_VIR_PDF_READER":
                    String dviceType = DeviceCompat.getDeviceType(appManager.context);
                    if (TextUtils.isEmpty(dviceType)) {
                        str = "A30PROPdfReader_APP_AND";
                    } else {
                        // One device type, compared after English upper-casing, gets its own
                        // reader resource; an empty or other type gets the default.
                        str = dviceType.toUpperCase(Locale.ENGLISH).equals("PS701PRO") ? "PS701PROPdfReader_APP_AND" : "A30PROPdfReader_APP_AND";
                    }
                    break;
                case "LXH_VIR_OBDPREVIEW":
                    str = "PADOBDPRE_APP_AND";
                    break;
                case "LXH_VIR_PDF_FILE":
                    str = appManager.checkVersionManager.getDocumentUrl();
                    break;
                default:
                    return null;
            }
            if ("LXH_VIR_PDF_FILE".equals(key)) {
                return str;
            }
            return getCloudResource(appManager, str);
        }
        return str;
    }

    /**
     * Joins the package list with semicolons, and substring(1) drops the leading separator the
     * loop adds, so one package gives just its name. Broadcast failures are ignored.
     */
    public static void notifyRepelTask(Context context) {
        String str;
        String[] strArr = new String[]{"com.ralmezo.padpreview"};
        int length = strArr.length;
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < length; i = i + 1) {
            str = strArr[i];
            stringBuilder.append(";");
            stringBuilder.append(str);
        }
        str = stringBuilder.toString().substring(1);
        try {
            Intent intent = new Intent();
            intent.setAction("com.ralmezo.repeltask");
            intent.putExtra("repeltask", str);
            context.sendBroadcast(intent);
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns false for an empty or unrecognised key, a package that is not installed, or the
     * screen recorder app below version code 4. For the PDF file key it only reports whether the
     * downloaded file exists and starts nothing.
     */
    public static boolean launchApp(DiagnosticAppManager appManager, String key) {
        if (TextUtils.isEmpty(key)) {
            return false;
        }
        PackageInfo packageInfo;
        String packageName = "";
        Context context = appManager.context;

        // 获取 app package 值
        switch (key) {
            case "LXH_VIR_SCREENRECORDER":
                packageName = "com.communication.endoscope";
                context = appManager.context;
                int version = 0;
                try {
                    // An absent package leaves the version at 0, so the check below returns false.
                    version = context.getPackageManager().getPackageInfo("com.communication.endoscope", 0).versionCode;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                if (version < 4) {
                    return false;
                }
                break;
            case "LXH_VIR_OBDPREVIEW":
                packageName = "com.ralmezo.padpreview";
                break;
            case "LXH_VIR_PDF_READER":
                packageName = "com.diagnosishelper.A30ProPdfReader";
                break;
            case "LXH_VIR_PDF_FILE":
                packageName = getDownloadPath(appManager, key);
                return !TextUtils.isEmpty(packageName) && new File(packageName).exists();
        }
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        context = appManager.context;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException ignored) {
            packageInfo = null;
        }
        if (packageInfo == null) {
            return false;
        }

        // 启动对应的 APP
        context = appManager.context;
        try {
            // With a launcher entry, that activity class is started explicitly in a new task;
            // without one, the package name is used as an intent action.
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            if (intent != null) {
                String str = intent.getComponent().getClassName();
                intent = new Intent();
                intent.setAction("android.intent.action.MAIN");
                intent.addCategory("android.intent.category.LAUNCHER");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                intent.setComponent(new ComponentName(packageName, str));
            } else {
                intent = new Intent();
                intent.setAction(packageName);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            intent.putExtra("dependPackage", context.getPackageName());
            context.startActivity(intent);
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        // True once the package is installed, even if starting it threw.
        return true;
    }
}
