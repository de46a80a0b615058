/*
 * Builds the CSV and CDS recording folders, "Diagnosis/csv_records" and "Diagnosis/cds_records",
 * under shared external storage, or under the app's external files dir when the device profile is
 * 8. The two methods differ only in the leaf folder name.
 */
package diagnosis.paths;

import android.content.Context;
import android.os.Environment;

import com.draronex.diagnostic.common.DeviceUtils;

/**
 * Manages CSV and CDS signal recording file paths.
 */
public final class RecordPaths {

    /**
     * Gets the CSV records path.
     */
    public static String getCsvRecordsPath(Context context) {
        String sdcardPath = Environment.getExternalStorageDirectory().getPath();
        // The root is swapped before the suffix is joined, so both roots get the same separator
        // rule.
        if (DeviceUtils.getDeviceProfile(context) == 8) {
            sdcardPath = context.getExternalFilesDir(null).getAbsolutePath();
        }
        // Example: the root "/storage/emulated/0" gives
        // "/storage/emulated/0/Diagnosis/csv_records".
        sdcardPath = sdcardPath.endsWith("/") ? sdcardPath + "Diagnosis" + "/" + "csv_records" : sdcardPath + "/" + "Diagnosis" + "/" + "csv_records";
        return sdcardPath;
    }

    /**
     * Gets the CDS records path.
     */
    public static String getCdsRecordsPath(Context context) {
        String sdcardPath = Environment.getExternalStorageDirectory().getPath();
        if (DeviceUtils.getDeviceProfile(context) == 8) {
            sdcardPath = context.getExternalFilesDir(null).getAbsolutePath();
        }
        sdcardPath = sdcardPath.endsWith("/") ? sdcardPath + "Diagnosis" + "/" + "cds_records" : sdcardPath + "/" + "Diagnosis" + "/" + "cds_records";
        return sdcardPath;
    }

}
