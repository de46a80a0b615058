package update;

import app.archive.FileUtils;
import appcontext.AppContextHolder;
import app.plugin.StartPage;

import java.io.File;

/**
 * Makes sure the Diagnosis folder under the app's external files directory exists: the folder
 * where local package archives are dropped for installing (localPackageDir).
 */
public final class DiagnosisStorage {

    /**
     * Shares the start page's log tag so update logs appear together.
     */
    public static final String TAG = StartPage.class.getSimpleName();

    public File localPackageDir;

    public DiagnosisStorage(){
        String path = AppContextHolder.getContext().getExternalFilesDir(null) + "/Diagnosis";
        this.localPackageDir = new File(path);
        if (!localPackageDir.exists()) {
            FileUtils.makeDirectories(path);
        }
    }

}
