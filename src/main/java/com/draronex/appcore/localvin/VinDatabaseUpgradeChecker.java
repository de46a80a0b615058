/*
 * Checks the cloud for a newer VIN database on a worker thread and, when one is found, downloads
 * it and hands it to the locator's installer. checkRemoteVersion posts one check at a time,
 * guarded by ready. The handler asks the upgrade service for the remote version and URL and
 * compares it with the locally located version. It then downloads the zip into the locator's
 * folder and queues the install. After every check, successful or not, ready is set again and the
 * worker stops.
 */
package com.draronex.appcore.localvin;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import app.archive.FileUtils;
import app.network.ResumingDownloader;

import com.draronex.appcore.DiagnosticAppManager;
import com.draronex.dcloud.VinDatabaseUpgradeService;
import com.draronex.dcloud.models.StateResult;
import com.draronex.dcloud.models.VinDatabaseVersionResult;
import com.draronex.diagnostic.common.CommonUtils;
import com.draronex.diagnostic.common.WorkerMachine;
import com.draronex.settings.ModelProfile;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

public final class VinDatabaseUpgradeChecker extends WorkerMachine {

    public DiagnosticAppManager app;
    /**
     * True when no check is queued or running; starts true so the first call proceeds.
     */
    public AtomicBoolean        ready;

    /**
     * Downloads into a sibling file named dest plus "~" and then moves it onto dest; if anything
     * throws, including the fetch, dest is not replaced and false is returned.
     */
    private boolean download(String url, String dest) {
        File tmp = new File(dest + "~");
        try {
            if (tmp.exists()) {
                tmp.delete();
            }
            if (!tmp.getParentFile().exists()) {
                tmp.getParentFile().mkdirs();
            }
            tmp.createNewFile();
            Log.d("VINUpgrader", "start to download new remote vin database file.");
            ResumingDownloader.Holder.INSTANCE.fetchToFile(url, tmp.getPath());
            boolean result = FileUtils.isPathExists(tmp.getPath()) ?
                FileUtils.replaceFile(tmp.getPath(), dest) : false;
            Log.d("VINUpgrader", "download new remote vin database file result:" + result);
            return result;
        }
        catch (Exception e) {
            Log.d("VINUpgrader", "download new remote vin database file failed.");
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public final void processMessage(Message msg) {
        switch (msg.what) {
        case 1987:

            VinDatabaseUpgradeService service = null;
            try {
                service = new VinDatabaseUpgradeService(ModelProfile.getVinDatabaseUri());
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            if (service == null) {
                Log.d("VINUpgrader", "check remote vin db,but can not new VinDatabaseUpgradeService.");
            }
            else {
                StateResult<VinDatabaseVersionResult> result = service.getVinCodeDatabaseVersion();
                if (result == null) {
                    Log.d("VINUpgrader", "check remote vin db,but no response,check network or server ready.");
                }
                else if (result.code != 0) {
                    Log.d("VINUpgrader", "check remote vin db,but response error:" + result.code + ",is server ready?");
                }
                else if (result.data == null) {
                    Log.d("VINUpgrader", "check remote vin db,but response data empty,is server ready?");
                }
                else if (TextUtils.isEmpty(result.data.ver) || TextUtils.isEmpty(result.data.url)) {
                    Log.d("VINUpgrader", "check remote vin db,but response data is invalid.");
                }
                else {
                    VINDatabase holder = this.app.localVinManager.locate();
                    // need to upgrade?
                    boolean need = true;
                    // With no local database, need stays true and the remote one is always
                    // fetched.
                    if (holder != null) {
                        // Non-null here, since locate returns a database only with a non-empty
                        // version.
                        String current = holder.getVersion();
                        // Only the text after the last "=" is compared: "ver=1.4.2" becomes
                        // "1.4.2", and a value without "=" is used whole.
                        if (current.contains("=")) {
                            current = current.substring(current.lastIndexOf("=") + 1);
                        }
                        String remote = result.data.ver;
                        if (remote.contains("=")) {
                            remote = remote.substring(remote.lastIndexOf("=") + 1);
                        }
                        // An upgrade runs only when compareVersions ranks the local version below
                        // the remote one; equal versions skip it.
                        need = CommonUtils.compareVersions(current, remote) < 0;
                    }
                    if (need) {
                        // download to dest dir and delete local old
                        String dest = this.app.localVinManager.dir + "/vindb.zip";
                        if (this.download(result.data.url, dest)) {
                            Log.d("VINUpgrader", "start to install new remote vin database(version " + result.data.ver + ").");
                            VinDatabaseInstaller installer = this.app.localVinManager.installer;
                            // The installer's worker is started first, since install refuses to
                            // queue when it is not running.
                            installer.startAndReport();
                            installer.install(dest, result.data.ver);
                        }
                    }
                }
            }
            this.ready.set(true);
            this.stop();
            break;

        default:
            break;
        }
    }

    public VinDatabaseUpgradeChecker(DiagnosticAppManager app) {
        super("VINDBUPGR$1");
        this.app = app;
        this.ready = new AtomicBoolean(true);
    }

    /**
     * Synchronized with the ready flag so two callers cannot queue two checks; if the worker has
     * no handler, the call returns with ready still true.
     */
    public final synchronized void checkRemoteVersion() {
        if (!this.ready.get()) {
            return;
        }
        if (!this.isStarted()) {
            this.startAndReport();
        }
        Handler h = this.getHandlerOrNull();
        if (h == null) {
            return;
        }
        this.ready.set(false);
        h.sendMessage(h.obtainMessage(1987));
    }
}
