/*
 * Locates a diagnostic entry file under the app's files directory and reads a two-byte version
 * number from such binaries. The version is read at a fixed offset, either from assets or from a
 * file path. setPackageInfo derives the file name, and setFileName turns it into filePath. Native
 * callbacks are kept in a list guarded by lock, and notifyDynamicLibraryClosed tells each of them
 * in turn.
 */
package app.loader;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.ralmezo.platform.DiagnosisNativeCallback;

import app.archive.FileUtils;
import appcontext.AppContextHolder;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

public final class DiagnosticLoader {
    /**
     * Guards every read and write of callbacks.
     */
    public Object lock;
    /**
     * A raw list that holds DiagnosisNativeCallback entries, each at most once.
     */
    public ArrayList callbacks;
    public Context context;
    public SharedPreferences prefs;
    public String baseDir;
    public String fileName;
    public String filePath;
    public DiagnosticPackageInfo packageInfo;

    public final void setFileName(String fileName) {
        this.fileName = fileName;
        // The path is baseDir joined with the name as returned by FileUtils.getFileName.
        filePath = baseDir + "/" + FileUtils.getFileName(this.fileName);
    }

    public DiagnosticLoader(Context context) {
        // Opens a private preferences file and uses the absolute files directory as the base for
        // filePath.
        prefs = context.getSharedPreferences("DRARONEX", Context.MODE_PRIVATE);
        baseDir = context.getFilesDir().getAbsolutePath();
        this.context = context;
        callbacks = new ArrayList<>();
        lock = new Object();
    }

    /**
     * 读取版本
     */
    public static short readVersion(String fileName, InputStream stream) {
        short version = 0;
        try {
            long skip = 0x1002;

            // Names that start with VCIA or VCIB, in any case, are read at the larger offset.
            if (!TextUtils.isEmpty(fileName) && (fileName.toUpperCase(Locale.ENGLISH).startsWith("VCIA")
                    || fileName.toUpperCase(Locale.ENGLISH).startsWith("VCIB"))) {

                skip = 0x3002;
            }
            byte[] buffer = new byte[2];
            stream.skip(skip);
            stream.read(buffer);
            // The two bytes are little-endian: buffer[0] is the low byte and buffer[1] the high
            // byte, so bytes 0x34, 0x12 give 0x1234. Masking with 0xFF keeps a byte such as 0x80
            // from sign-extending.
            short unsignShort1 = (short) ((buffer[1] & 0x000000FF) << 8);
            short unsignShort2 = (short) (buffer[0] & 0x000000FF);
            version = (short) (unsignShort1 | unsignShort2);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The method closes the stream it is given, even when reading fails. On IOException it
            // returns 0.
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return version;
    }

    /**
     * 从本地读取版本
     */
    public static short readVersionFromAssets(String assetsFileName) {
        InputStream stream = null;
        short version = 0;
        Context context = AppContextHolder.getContext();
        // Without an application context the method returns 0 and opens nothing.
        if (context == null) {
            return version;
        }
        try {
            stream = context.getAssets().open(assetsFileName);
            version = readVersion(assetsFileName, stream);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return version;
    }

    /**
     * 从文件读取版本号
     */
    public static short readVersionFromFile(String fileName, String filePath) {
        InputStream stream = null;
        short version = 0;
        Context context = AppContextHolder.getContext();
        if (context == null) {
            return version;
        }
        try {
            // fileName only selects the read offset; the bytes come from filePath. If the file is
            // missing, FileNotFoundException is caught as an IOException and the result is 0.
            stream = new FileInputStream(filePath);
            version = readVersion(fileName, stream);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return version;
    }

    public final void addCallback(DiagnosisNativeCallback callback) {
        synchronized (lock) {
            // Duplicates, judged by equals, are ignored.
            if (!callbacks.contains(callback)) {
                callbacks.add(callback);
            }
        }
    }

    public final void removeCallback(DiagnosisNativeCallback callback) {
        synchronized (lock) {
            // Removing a callback that is not registered does nothing.
            if (callbacks.contains(callback)) {
                callbacks.remove(callback);
            }
        }
    }

    public final void setPackageInfo(DiagnosticPackageInfo packageInfo) {
        this.packageInfo = packageInfo;
        // A null packageInfo is stored, but filePath keeps its earlier value.
        if (this.packageInfo != null) {
            //本地需要重新设置文件名称并刷新filePath
            String fileName = TextUtils.isEmpty(this.packageInfo.getEntryAssembly()) ? (this.packageInfo.getInstallPath() + "/libscan.so") : this.packageInfo.getEntryAssembly();
            setFileName(fileName);
        }
    }


    public final void notifyDynamicLibraryClosed() {
        // Over a copy: a callback may remove itself while it is told (the bridge does).
        synchronized (lock) {
            Iterator callbackIterators = new ArrayList<>(callbacks).iterator();
            while (callbackIterators.hasNext()) {
                DiagnosisNativeCallback callback = (DiagnosisNativeCallback) callbackIterators.next();
                try {
                    callback.onCloseDynamicLibraryCompleted();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
