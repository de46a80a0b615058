package update;

import android.text.TextUtils;
import android.util.Log;

import app.archive.FileUtils;
import app.archive.TaskCallback;
import appcontext.AppContextHolder;
import app.diag.LocalPackageCache;

import com.peldatix.DiagnosticApplicationPlugin;
import com.draronex.appcore.DiagnosticAppManager;
import com.draronex.diagnostic.dpack.v1.PackageTool;
import com.draronex.diagnostic.common.DeviceCompat;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Callback for one local package archive. The counter array is shared by every installer in a
 * batch, so it counts finished packages across all of them. total is the batch size and must be
 * positive, or the progress divisions throw ArithmeticException.
 */
public final class LocalPackageInstaller implements TaskCallback {

    public final DiagnosisStorage owner;
    public final String packageName;
    public final int[] counter;
    public final int total;
    public final TaskCallback listener;
    public final File packageFile;

    public String vehicleId;
    public String packageDir;
    public String vehicleRoot;

    public LocalPackageInstaller(DiagnosisStorage owner, String packageName, int[] counter, int total, TaskCallback listener, File packageFile){
        this.owner = owner;
        this.packageName = packageName;
        this.counter = counter;
        this.total = total;
        this.listener = listener;
        this.packageFile = packageFile;
        this.vehicleId = null;
        this.packageDir = null;
        this.vehicleRoot = null;
    }

    @Override
    public final void onStart() {
        Log.i(DiagnosisStorage.TAG, "Completed installing local package " + this.packageFile.getName());
        counter[0]++;

        FileUtils.deleteFile(this.packageFile.getAbsolutePath());

        if (!TextUtils.isEmpty(packageDir)
                && !FileUtils.isPathExists(packageDir + File.separator + "license.dat")) {
            boolean result = PackageTool.GenerateLicense(packageDir, DeviceCompat.getSerialNo(AppContextHolder.getContext()));
            Log.i(DiagnosisStorage.TAG, "Local package license generate result: " + result);
        }

        // Check if completed
        if (counter[0] >= total && listener != null) {
            listener.onStart();
        }
    }

    @Override
    public final void onProgress(int progress) {
        // Earlier packages count as whole hundreds; for example, counter 2, progress 50, total 4
        // gives (200 + 50) / 4 = 62.
        int totalProgress = (counter[0] * 100 + progress) / total;
        TaskCallback l = this.listener;
        if (l != null) {
            l.onProgress(totalProgress);
        }
    }

    /**
     * Only the first matching entry sets packageDir. For example, "Vehicles/A/B_C/V1.00/" gives
     * packageDir "Vehicles/A/B_C/V1.00", vehicleId "B_C" and vehicleRoot "Vehicles/A/B_C". Both
     * paths are then prefixed with packageName.
     */
    public final void detectPackageDir(String entryName){
        if (TextUtils.isEmpty(packageDir)) {
            // Extract package dir
            Pattern pattern = Pattern.compile("Vehicles/\\w*/\\w{0,2}_\\w*/V\\d+(.\\d+)/");
            Matcher matcher = pattern.matcher(entryName);
            if (matcher.find()) {
                String found = matcher.group();
                this.packageDir = found;
                this.packageDir = found.substring(0, found.length() - 1);

                if (TextUtils.isEmpty(vehicleId)) {
                    // vehicleId
                    String[] parts = packageDir.split("/");
                    vehicleId = parts[2];

                    String idStr = vehicleId;
                    // Cut after the first occurrence of vehicleId to get its directory.
                    String prefix = packageDir.substring(0, packageDir.indexOf(idStr) + idStr.length());
                    vehicleRoot = prefix;
                }

                if (!TextUtils.isEmpty(vehicleRoot)) {
                    vehicleRoot = packageName + File.separator + vehicleRoot;
                }

                if (!TextUtils.isEmpty(this.packageDir)) {
                    this.packageDir = packageName + File.separator + this.packageDir;
                }
            }
        }
    }

    @Override
    public final void onComplete() {
        Log.i(DiagnosisStorage.TAG, "Error installing local package " + this.packageFile.getName());
        if (!TextUtils.isEmpty(vehicleRoot)) {
            FileUtils.deleteDirectory(vehicleRoot);
        }

        counter[0]++;
        FileUtils.replaceFile(this.packageFile.getAbsolutePath(), this.packageFile.getAbsolutePath() + ".err" + System.currentTimeMillis());

        TaskCallback l2 = this.listener;
        if (l2 != null) {
            l2.onProgress(counter[0] * 100 / total);
        }

        // The last package clears the local package cache before notifying the listener.
        if (counter[0] >= total && this.listener != null) {
            DiagnosticAppManager appManager = DiagnosticApplicationPlugin.applicationContext;
            if (appManager != null) {
                LocalPackageCache cache = appManager.packageCache;
                if (cache != null) {
                    cache.clear();
                }
            }
            this.listener.onStart();
        }
    }
}
