/*
 * Chooses the "Diagnosis/Pdf" folder under shared external storage when that storage is mounted or
 * not removable, and under internal files otherwise.
 */
package diagnosis.paths;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Manages PDF file paths.
 */
public final class PdfPaths {

    /**
     * Gets the PDF directory path.
     */
    public static String getPdfPath(Context context) {
        File fileDir = null;
        if (android.os.Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                || !android.os.Environment.isExternalStorageRemovable()) { //如果外部储存可用
            fileDir = Environment.getExternalStorageDirectory();
        } else {
            fileDir = context.getFilesDir();//直接存在/data/data目录下
        }
        String pdfDir = fileDir.getPath();

        // A separator is added only when it is missing, so "/sdcard" and "/sdcard/" both give
        // "/sdcard/Diagnosis/Pdf".
        pdfDir = pdfDir.endsWith("/") ? pdfDir + "Diagnosis" + "/" + "Pdf" : pdfDir + "/" + "Diagnosis" + "/" + "Pdf";
        return pdfDir;
    }

}
