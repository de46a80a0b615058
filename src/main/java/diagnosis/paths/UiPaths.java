/*
 * Builds UI directory paths of the form "Diagnosis/ui/<device type in upper case>" under internal
 * files or external storage. It also picks the highest-numbered subfolder of the internal one as
 * the latest UI. buildUiDirPath does the joining and findLatestFile does the search.
 */
package diagnosis.paths;

import android.content.Context;
import android.os.Environment;

import com.draronex.diagnostic.common.CommonUtils;
import com.draronex.diagnostic.common.DeviceUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.Locale;

/**
 * Manages UI file paths for TA and skin files.
 */
public final class UiPaths {

    /**
     * Gets the internal UI directory path.
     */
    public static String getInternalUiDir(Context context) {
        String type = DeviceUtils.getDeviceType(context);
        return buildUiDirPath(context.getFilesDir().getPath(), type);
    }

    /**
     * Gets the external UI directory path.
     */
    public static String getExternalUiDir(Context context) {
        String type = DeviceUtils.getDeviceType(context);
        String sdcardPath = Environment.getExternalStorageDirectory().getPath();
        // Device profile 8 uses the app's external files dir instead of shared storage.
        if (DeviceUtils.getDeviceProfile(context) == 8) {
            sdcardPath = context.getExternalFilesDir(null).getAbsolutePath();
        }
        return buildUiDirPath(sdcardPath, type);
    }

    /**
     * Gets the latest UI file path.
     */
    public static String getLatestUiFile(Context context) {
        // Only the internal UI directory is searched, never the external one.
        String path = getInternalUiDir(context);
        return findLatestFile(path);
    }

    /**
     * Finds the latest numeric file in the given directory.
     */
    public static String findLatestFile(String path) {
        // Returns null when the directory is missing or has no subfolder whose name is all digits.
        File dirFile = new File(path);
        if (!dirFile.exists()) {
            return null;
        }
        // Accepts only entries that are not files and whose names are all digits, so "12" and "7"
        // pass but "v2" does not.
        File[] folders = dirFile.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                if (pathname.isFile())
                    return false;
                return CommonUtils.isDigits(pathname.getName());
            }
        });
        if (folders == null || folders.length == 0) {
            return null;
        }
        // The first entry seeds the maximum, and later entries replace it only when strictly
        // larger. With "3", "12" and "7" the "12" path wins, and on equal numbers the earlier
        // listed entry is kept.
        String result = folders[0].getPath();
        int max = Integer.parseInt(folders[0].getName());
        for (int i = 1; i < folders.length; i++) {
            if (CommonUtils.isDigits(folders[i].getName()) && max < Integer.parseInt(folders[i].getName())) {
                result = folders[i].getPath();
                max = Integer.parseInt(folders[i].getName());
            }
        }
        return result;
    }

    /**
     * Builds the UI directory path.
     */
    public static String buildUiDirPath(String basePath, String type) {
        String path = basePath;
        // Locale.ENGLISH keeps the upper-casing independent of the device locale.
        path = path.endsWith("/") ?
                path + "Diagnosis" + "/" + "ui" + "/" + type.toUpperCase(Locale.ENGLISH)
                : path + "/" + "Diagnosis" + "/" + "ui" + "/" + type.toUpperCase(Locale.ENGLISH);
        return path;
    }
}
