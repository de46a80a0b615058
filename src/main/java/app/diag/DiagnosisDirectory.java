package app.diag;

import android.os.Environment;

import app.archive.FileUtils;
import com.draronex.appcore.DiagnosticAppManager;
import diagnosis.paths.DiagnosisPaths;

/**
 * Ensures <external files dir>/Diagnosis exists and resolves diagnosisPath from
 * DiagnosisPaths.getDraronexRootDir, both at construction.
 */
public final class DiagnosisDirectory {
    public DiagnosticAppManager appContext;
    public String diagnosisPath;

    public DiagnosisDirectory(DiagnosticAppManager diagnosticAppManager){
        appContext = diagnosticAppManager;
        Environment.getExternalStorageDirectory().getPath();
        String path=appContext.context.getExternalFilesDir(null)+"/Diagnosis";
        // create the Diagnosis folder when missing
        if(!androidx.constraintlayout.solver.a_2.b(path)){
            FileUtils.makeDirectories(path);
        }
        if(diagnosticAppManager.clientConfig.settings.newVersion){
            diagnosisPath =DiagnosisPaths.getDraronexRootDir(appContext.context);
        }else {
            diagnosisPath = DiagnosisPaths.getDraronexRootDir(appContext.context);
        }

    }
}
