/*
 * At construction, creates a Diagnosis folder under the app's external files directory when none
 * exists, then stores the diagnosis root path from DiagnosisPaths. The manager passed in must
 * already have its context and client configuration set, because both are read here.
 */
package app.diag;

import java.io.File;
import android.os.Environment;

import app.archive.FileUtils;
import com.draronex.appcore.DiagnosticAppManager;
import diagnosis.paths.DiagnosisPaths;

/**
 * Ensures <external files dir>/Diagnosis exists and resolves diagnosisPath from
 * DiagnosisPaths.getDraronexRootDir, both at construction.
 */
public final class DiagnosisDirectory {
    public DiagnosticAppManager appManager;
    public String diagnosisPath;

    public DiagnosisDirectory(DiagnosticAppManager diagnosticAppManager){
        appManager = diagnosticAppManager;
        Environment.getExternalStorageDirectory().getPath();
        // getExternalFilesDir(null) can return null, and the concatenation then yields
        // "null/Diagnosis".
        String path=appManager.context.getExternalFilesDir(null)+"/Diagnosis";
        // create the Diagnosis folder when missing
        if(!new File(path).exists()){
            FileUtils.makeDirectories(path);
        }
        if(diagnosticAppManager.clientConfig.settings.newVersion){
            diagnosisPath =DiagnosisPaths.getDraronexRootDir(appManager.context);
        }else {
            diagnosisPath = DiagnosisPaths.getDraronexRootDir(appManager.context);
        }

    }
}
