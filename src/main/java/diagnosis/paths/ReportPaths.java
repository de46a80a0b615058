/*
 * Builds the reports folder and the trace log file paths under "Diagnosis" on shared external
 * storage, or under the app's external files dir for device profile 8. A trace path adds a folder
 * named by the trace ID and a log file named from the current time.
 */
package diagnosis.paths;

import android.content.Context;
import android.os.Environment;

import com.draronex.diagnostic.common.DateFormats;
import com.draronex.diagnostic.common.DeviceUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Manages report and trace file paths.
 */
public final class ReportPaths {

    /**
     * Gets the reports directory path.
     */
    public static String getReportsPath(Context context) {
        String root = Environment.getExternalStorageDirectory().getPath();
        if (DeviceUtils.getDeviceProfile(context) == 8) {
            root = context.getExternalFilesDir(null).getAbsolutePath();
        }
        return (root.endsWith("/") ? (root + "Diagnosis" + "/" + "reports") : root + "/" + "Diagnosis" + "/" + "reports");
    }

    /**
     * Gets the trace file path for a given trace ID.
     */
    public static String getTracePath(String traceId, Context context) {
        String path = traceId;
        String rootPath = Environment.getExternalStorageDirectory().getPath();
        if (DeviceUtils.getDeviceProfile(context) == 8) {
            rootPath = context.getExternalFilesDir(null).getAbsolutePath();
        }
        rootPath = rootPath.endsWith("/") ? rootPath + "Diagnosis" + "/" + "traces" : rootPath + "/" + "Diagnosis" + "/" + "traces";
        // The trace ID is used verbatim as a folder name, so "abc" gives
        // ".../Diagnosis/traces/abc/".
        rootPath = rootPath + "/" + path + "/";
        Date date = new Date();
        SimpleDateFormat format = DateFormats.createFormat("yyMMddHHmmss");
        // The pattern yyMMddHHmmss gives a twelve-digit name plus ".log", so two calls in the same
        // second for the same trace ID return the same path.
        String dateStr = format.format(date) + ".log";

        return rootPath + dateStr;
    }
}
