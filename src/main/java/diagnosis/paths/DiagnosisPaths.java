package diagnosis.paths;

import android.content.Context;
import android.os.Environment;

import com.peldatix.DiagnosticUtilsKt;
import com.draronex.diagnostic.common.AppHelper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.util.Locale;

/**
 * Manages core diagnosis directory paths and file operations.
 */
public final class DiagnosisPaths {

    /**
     * Gets the diagnosis directory path.
     */
    public static String getDiagnosisDir(Context context) {
        String rootPath = Environment.getExternalStorageDirectory().getPath();
        StringBuilder localStringBuilder = new StringBuilder();
        // Always under the internal files dir and ends with a separator, e.g.
        // "/data/app/files/Diagnosis/". Callers append to it directly.
        localStringBuilder.append(context.getFilesDir().getPath());
        localStringBuilder.append("/");
        localStringBuilder.append("Diagnosis");
        localStringBuilder.append(File.separator);
        return localStringBuilder.toString();
    }

    /**
     * Gets the DRARONEX directory path.
     */
    public static String getDraronexDir(Context context) {
        String sdcardPath = Environment.getExternalStorageDirectory().getPath();
        String path;
        // Locale.ENGLISH keeps upper-casing stable across device locales. Packages containing
        // "A30UK" in any case use the shared storage root.
        if (AppHelper.getPackageName(context).toUpperCase(Locale.ENGLISH).contains("A30UK")) {
            path = sdcardPath;
        } else {
            path = context.getFilesDir().getPath();
        }
        // No trailing slash: "/data/app/files" gives "/data/app/files/DRARONEX".
        path = path + "/DRARONEX";
        return path;
    }

    /**
     * Gets the cache packs directory path.
     */
    public static String getCachePacksDir(Context context) {
        String path = context.getFilesDir().getPath();
        path = path + File.separator + "DRARONEX" + "/CachePacks";
        return path;
    }

    /**
     * Gets the operating record directory path.
     */
    public static String getOperatingRecordDir(Context context) {
        // Example: "/data/app/files/Diagnosis/.nomedia/OperatingRecord". Directories are created
        // on first call, and the mkdirs result is not checked.
        String record_path = getDiagnosisDir(context) + ".nomedia" + File.separator + "OperatingRecord";
        File localFile = new File(record_path);
        if (!localFile.exists()) {
            localFile.mkdirs();
        }
        return record_path;
    }

    /**
     * Gets the download directory path.
     */
    public static String getDownloadDir(Context context) {
        String sdcardPath = "/diagnose/Draronex";

        String path;
        // A writable "/diagnose/Draronex" gives "/diagnose/Draronex/Diagnosis/Download". Otherwise the
        // internal files dir is the base.
        if (DiagnosticUtilsKt.isDiagnoseDirWritable()) {
            path = sdcardPath;
        } else {
            path = context.getFilesDir().getPath();
        }
        path = path.endsWith("/") ? path + "Diagnosis" + "/" + "Download" : path + "/" + "Diagnosis" + "/" + "Download";
        return path;
    }

    /**
     * Builds the download folder path.
     */
    public static String buildDownloadPath(String basePath) {
        String path = basePath.endsWith("/") ? basePath + "Diagnosis" + "/" + "Download" : basePath + "/" + "Diagnosis" + "/" + "Download";
        return path;
    }

    /**
     * Gets the DRARONEX root directory path.
     */
    public static String getDraronexRootDir(Context context) {
        String draronexPath;
        if (DiagnosticUtilsKt.isDiagnoseDirWritable()) {
            // Same "DRARONEX" leaf as getDraronexDir, under the fixed root when that is writable.
            draronexPath = "/diagnose/Draronex/DRARONEX";
        } else {
            draronexPath = getDraronexDir(context);
        }
        return draronexPath;
    }

    /**
     * Gets the Vehicles directory, where the vehicle packages are installed: the DRARONEX root
     * directory plus "/Vehicles".
     */
    public static String getDraronexVehiclesDir(Context context) {
        return getDraronexRootDir(context) + "/Vehicles";
    }

    /**
     * Reads file content as text.
     */
    public static String readFileText(String filePath) {
        // A missing file and any exception both yield "", because fileText is assigned only after
        // a full read.
        String fileText = "";
        try {
            File file = new File(filePath);
            if (!file.exists()) {
                return "";
            }
            try (FileInputStream inputStream = new FileInputStream(filePath)) {
                int length = inputStream.available();
                byte[] buffer = new byte[length];
                inputStream.read(buffer);
                fileText = new String(buffer, "UTF-8");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fileText;
    }

    /**
     * Writes text content to a file asynchronously.
     */
    public static void writeTextFileAsync(final String fileText, final String filePath) {
        // Returns at once. Failures are only printed on the worker thread, and the caller gets no
        // signal of completion or error.
        new Thread() {
            @Override
            public void run() {
                // filePath must contain "/". Otherwise substring throws on the worker thread,
                // outside the try.
                String directoryName = filePath.substring(0, filePath.lastIndexOf("/"));
                if (!new File(directoryName).exists()) {
                    File fileDirectory = new File(directoryName);
                    fileDirectory.mkdirs();
                }
                File file = new File(filePath);
                try {
                    // FileWriter replaces any existing content and encodes with the platform
                    // default charset.
                    try (BufferedWriter writer = new BufferedWriter(new FileWriter(file))) {
                        for (int i = 0; i < fileText.length(); i++) {
                            writer.write(fileText.charAt(i));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }
}
