package diagnosis.paths;

import android.content.Context;

import appcontext.AppContextHolder;

import java.io.File;

/**
 * Manages application log file paths.
 */
public final class AppLogPaths {

    /**
     * Gets the application log path.
     */
    public static String getAppLogPath(Context context) {
        String basePath = context.getFilesDir().getPath();
        // Adds a slash only when the base lacks one: "/data/app/files" gives
        // "/data/app/files/Diagnosis/AppLogs".
        String path = basePath.endsWith("/") ? basePath + "Diagnosis" + "/" + "AppLogs" : basePath + "/" + "Diagnosis" + "/" + "AppLogs";
        return path;
    }

    /**
     * Gets the external log path.
     */
    public static String getExternalLogPath() {
        // Uses the shared context holder, not a parameter, and joins with File.separator.
        return AppContextHolder.getContext().getExternalFilesDir(null) + File.separator + "Diagnosis" + File.separator + "Logs";
    }

}
