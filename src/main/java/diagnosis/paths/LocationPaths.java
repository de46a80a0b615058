/*
 * Builds the path of "location.txt", either directly in the internal files dir or in a "Diagnosis"
 * folder on external storage, using the two slash helpers to join the parts.
 */
package diagnosis.paths;

import android.content.Context;
import android.os.Environment;

import com.draronex.diagnostic.common.DeviceUtils;

/**
 * Manages location file paths.
 */
public final class LocationPaths {

    /**
     * Gets the location file path.
     */
    public static String getLocationFilePath(Context context) {
        return appendLocationFileName(withTrailingSlash(context.getFilesDir().getPath()));
    }

    /**
     * Gets the external location file path.
     */
    public static String getExternalLocationFilePath(Context context) {
        String root = Environment.getExternalStorageDirectory().getPath();

        // Device profile 8 uses the app's external files dir instead of shared storage.
        if (DeviceUtils.getDeviceProfile(context) == 8) {
            root = context.getExternalFilesDir(null).getAbsolutePath();
        }
        root += "/" + "Diagnosis";
        return appendLocationFileName(withTrailingSlash(root));
    }

    public static String withTrailingSlash(String path) {
        return path.endsWith("/") ? path : path + "/";
    }

    public static String appendLocationFileName(String path) {
        // The slash is normalised again here, so a bare "/a" still gives "/a/location.txt".
        return withTrailingSlash(path) + "location.txt";
    }
}
