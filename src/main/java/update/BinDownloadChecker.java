package update;

import android.text.TextUtils;

import app.archive.FileUtils;
import appcontext.AppContextHolder;
import app.loader.DiagnosticLoader;
import app.plugin.StartPage;

import com.draronex.settings.LoginState;

import java.io.File;

public final class BinDownloadChecker {

    public static final String TAG = StartPage.class.getSimpleName();
    public String binDir;
    public LoginState settings;

    public BinDownloadChecker(LoginState settings) {
        this.settings = settings;
        String path = AppContextHolder.getContext().getFilesDir().getAbsolutePath() + "/bins";
        this.binDir = path;
        FileUtils.makeDirectories(path);
    }

    /**
     * Returns true when the bin file is missing locally or its version is lower than the bundled
     * asset's. Equal versions need no download. Empty names and names not ending in ".bin" or
     * ".BIN" return false.
     */
    public final boolean needsDownload(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return false;
        }
        if (!fileName.endsWith(".bin") && !fileName.endsWith(".BIN")) {
            return false;
        }

        String localPath = this.binDir + File.separator + fileName;
        if (!FileUtils.isPathExists(localPath)) {
            return true;
        }

        int localVersion = DiagnosticLoader.readVersionFromFile(fileName, localPath);
        int remoteVersion = DiagnosticLoader.readVersionFromAssets(fileName);

        return localVersion < remoteVersion;
    }
}
