package diagnosis.paths;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import app.archive.FileUtils;

import com.draronex.diagnostic.common.DeviceUtils;

import java.io.File;

/**
 * Manages user data directory paths.
 */
public final class UserDataPaths {

    /**
     * Gets the user data path (external storage or internal files).
     */
    public static String getUserDataPath(Context context) {
        String path = null;
        int mode = DeviceUtils.getDeviceMode(context);
        // Mode 3 skips shared storage and uses the app external files dir, or internal files if that
        // is unavailable.
        if (mode != 3) {
            if (android.os.Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                    || !android.os.Environment.isExternalStorageRemovable()) {
                File file = android.os.Environment.getExternalStorageDirectory();
                if (file != null && !TextUtils.isEmpty(file.getPath())) {
                    path = file.getPath();
                }
            }
        }
        // Also the fallback when shared storage is unusable or yields an empty path.
        if (mode == 3 || TextUtils.isEmpty(path)) {
            File dir = context.getExternalFilesDir("");
            path = (dir != null ? dir : context.getFilesDir()).getPath();
        }
        // "/storage/emulated/0" gives "/storage/emulated/0/Diagnosis/UserData". The returned path
        // is whatever makeDirectories returns.
        path = path.endsWith("/") ? path + "Diagnosis" + "/" + "UserData" : path + "/" + "Diagnosis" + "/" + "UserData";
        path = FileUtils.makeDirectories(path);
        return path;
    }
}
