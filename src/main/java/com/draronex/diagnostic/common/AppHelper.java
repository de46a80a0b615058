/*
 * Static helpers for the app's own package and for launching activities. openFile picks a route
 * from the string's ending and prefix. A .apk goes straight to the installer through a
 * FileProvider content URI, a local PDF gets a content URI with a read grant, and an http string
 * is viewed as is. The last two then go through startActivitySafely. Each package lookup calls
 * PackageManager.getPackageInfo on the context's own name and falls back on failure, and
 * getPackageName's result also serves as the FileProvider authority.
 */
package com.draronex.diagnostic.common;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.Locale;

import app.util.DebugFlag;
import appcontext.AppContextHolder;

public final class AppHelper {
    public static boolean openFile(String uri, String mimeType, Context context) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri destUri;
        if (uri.toLowerCase(Locale.ENGLISH).endsWith(".apk")) {
            File file;
            if (uri.startsWith("file://")) {
                file = new File(uri.substring(7));
            } else {
                file = new File(uri);
            }

            // Hand the package over to the system installer through the FileProvider
            String authority = getPackageName(context);
            String path = file.getPath();
            Intent installIntent = new Intent(Intent.ACTION_VIEW);
            installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            installIntent.setDataAndType(FileProvider.getUriForFile(context, authority, new File(path)),
                    "application/vnd.android.package-archive");
            // This branch calls startActivity directly instead of startActivitySafely, so a
            // failure here or in getUriForFile reaches the caller.
            context.startActivity(installIntent);
            return true;
        } else if (uri.toLowerCase(Locale.ENGLISH).endsWith(".pdf") && !uri.startsWith("http")) {
            File file;
            if (uri.startsWith("file://")) {
                file = new File(uri.substring(7));
            } else {
                file = new File(uri);
                uri = "file://" + uri;
            }
            // A path outside the provider's configured paths makes getUriForFile throw, and
            // nothing here catches it.
            destUri = FileProvider.getUriForFile(context, getPackageName(context), file);
            // The caller's mimeType is always replaced for local PDFs.
            mimeType = "application/pdf";

            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else if (uri.startsWith("http")) {
            destUri = Uri.parse(uri);
        } else {
            Log.e("AppUtils", "cannot open:" + uri);
            return false;
        }

        // The http branch keeps the caller's mimeType, and when it is empty only the data URI is
        // set.
        if (!TextUtils.isEmpty(mimeType)) {
            intent.setDataAndType(destUri, mimeType);
        } else {
            intent.setData(destUri);
        }

        return startActivitySafely(intent, context);
    }

    public static String getPackageName(Context context) {
        String packageName = "";
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo packageinfo = manager.getPackageInfo(context.getPackageName(), 0);
            packageName = packageinfo.packageName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Gives "" rather than null when the lookup fails or yields no name.
        return packageName != null ? packageName : "";
    }

    public static String getVersionName(Context context) {
        String versionName = "";
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo packageinfo = manager.getPackageInfo(context.getPackageName(), 0);
            versionName = packageinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Unlike getPackageName, the value is returned without a null check.
        return versionName;
    }

    public static int getVersionCode(Context context) {
        int versionCode = 0;
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo packageinfo = manager.getPackageInfo(context.getPackageName(), 0);
            versionCode = packageinfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    public static boolean isAnyScanDevice() {
        return TextUtils.equals(DeviceUtils.getPackageSuffix(AppContextHolder.getContext()), "ANYSCAN")
                || TextUtils.equals(DeviceUtils.getPackageSuffix(AppContextHolder.getContext()), "XTOOLANYSCAN");
    }

    public static boolean isSmartBtDevice() {
        return TextUtils.equals(DeviceUtils.getPackageSuffix(AppContextHolder.getContext()), "SMARTBT");
    }

    /**
     * A null intent, or any exception from startActivity such as no matching activity, yields
     * false after the stack trace is printed.
     */
    public static boolean startActivitySafely(Intent intent, Context context) {
        if (intent != null) {
            try {
                context.startActivity(intent);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public static void launchInitWizard(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setComponent(new ComponentName(
                "com.d.padinitwizard",
                "com." + "d." + "p" + "a" + "d" + "i" + "n" + "i" + "t" + "w" + "i" + "z" + "a" + "r" + "d" + "." + "F" + "i" + "r" + "s" + "t" + "A" + "c" + "t" + "i" + "v" + "i" + "t" + "y"
        ));
        // The call is unguarded, so if the target package is absent the exception propagates.
        context.startActivity(intent);
    }

    /**
     * The app's package name, which is also its FileProvider authority; init fills both.
     */
    public static String fileProviderAuthority;
    public static String packageName;

    public static void init(Context context) {
        String name = getPackageName(context);
        // packageName is set only while it is still null, but fileProviderAuthority is overwritten
        // on every call. An empty first result is kept, because "" is not null.
        if (packageName == null) {
            packageName = name;
        }
        fileProviderAuthority = name;
    }

    public static String getAppId(Context context) {
        return getPackageName(context);
    }

    public static boolean openUri(String uri, String mimeType, Context context) {
        return openFile(uri, mimeType, context);
    }

    /**
     * Development mode is on while Diagnosis/debug.txt exists in the app's external files (see
     * DebugFlag).
     */
    public static boolean isDevelopmentMode() {
        return DebugFlag.Holder.INSTANCE.enabled;
    }
}
