/*
 * Checks a remote service for a newer VIN database and downloads it over the local file on a
 * WorkerMachine thread. requestUpgrade starts the worker if needed and posts message 1987,
 * clearing pending so that only one check is queued at a time. processMessage runs the check, then
 * sets pending back and stops the worker, so each request starts the worker again. A missing
 * service, failed response or empty field only logs and ends the check. checkRemoteVersion just
 * calls requestUpgrade.
 */
package app.vehicledb;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import app.archive.FileUtils;
import app.network.HttpDownloader;

import com.draronex.appcore.DiagnosticAppManager;
import com.draronex.dcloud.VinDatabaseUpgradeService;
import com.draronex.dcloud.models.StateResult;
import com.draronex.dcloud.models.VinDatabaseVersionResult;
import com.draronex.diagnostic.common.CommonUtils;
import com.draronex.diagnostic.common.WorkerMachine;
import com.draronex.settings.ModelProfile;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

public final class VinDatabaseUpgrader extends WorkerMachine {

    public AtomicBoolean pending;
    public DiagnosticAppManager app;

    public VinDatabaseUpgrader(DiagnosticAppManager app) {
        super("VDBUPGR$1");
        this.app = app;
        // Starts true, meaning a new check may be queued.
        this.pending = new AtomicBoolean(true);
    }

    @Override
    public void processMessage(Message msg) {
        switch (msg.what) {
            case 1987:
                // Makes sure a local database and version file exist before versions are compared.
                app.storageManager.ensureDatabase();

                VinDatabaseUpgradeService dbupgrade = null;
                try {
                    dbupgrade = new VinDatabaseUpgradeService(ModelProfile.getVinDatabaseUri());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (dbupgrade == null) {
                    Log.d("VDBUpgrader", "check remote vin db,but can not new VinDatabaseUpgradeService.");
                    break;
                }

                StateResult<VinDatabaseVersionResult> res = dbupgrade.getVinSearchDatabaseVersion();
                if (res == null) {
                    Log.d("VDBUpgrader", "check remote vehicle db,but no response,check network or server ready.");
                    break;
                }

                if (res.code != 0) {
                    Log.d("VDBUpgrader", "check remote vehicle db,but response error:" + res.code + ",is server ready?");
                    break;
                }

                if (res.data == null) {
                    Log.d("VDBUpgrader", "check remote vehicle db,but response data empty,is server ready?");
                    break;
                }

                if (TextUtils.isEmpty(res.data.ver) || TextUtils.isEmpty(res.data.url)) {
                    Log.d("VDBUpgrader", "check remote vehicle db,but response data is invalid.");
                    break;
                }

                String latestVersion = res.data.ver;
                // Keeps the text after the last "=", so "ver=3.1" becomes "3.1".
                if (latestVersion.contains("="))
                    latestVersion = latestVersion.substring(latestVersion.lastIndexOf("=") + 1);

                // A missing version file leaves the current version empty for the comparison.
                String currentVersion = "";
                File file = new File(app.storageManager.versionPath());
                if (file.exists())
                    currentVersion = FileUtils.readFileToString(file, "UTF-8");

                // Downloads only when the comparison result is negative; the version is written
                // only after the download returns without throwing, so a failed download keeps the
                // old version.
                if (CommonUtils.compareVersions(currentVersion, latestVersion) < 0) {
                    try {
                        HttpDownloader.downloadFile(res.data.url, app.storageManager.vehicleDbPath(), null);
                        app.storageManager.writeVersion(latestVersion);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            default:
                // Other message codes return here without resetting pending or stopping the
                // worker.
                return;
        }

        pending.set(true);
        stop();
    }

    /** Asks the cloud whether a newer VIN database is there (requestUpgrade). */
    public void checkRemoteVersion() {
        requestUpgrade();
    }

    public synchronized void requestUpgrade() {
        // A check is already queued or running, so this request is dropped.
        if (!pending.get())
            return;

        if (!isStarted())
            startAndReport();

        Handler handler = getHandlerOrNull();
        // Without a handler, pending stays true, so a later call can retry.
        if (handler == null)
            return;

        pending.set(false);
        handler.sendMessage(handler.obtainMessage(1987));
    }
}
