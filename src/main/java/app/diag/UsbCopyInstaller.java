/*
 * Work runs on the WorkerMachine handler as numbered messages. checkUpdate posts 2, which picks
 * the first mounted non-emulated volume (or a fixed fallback path) and calls startDetect.
 * startDetect posts 3 after 500 ms; message 3 polls for the DRARONEX directory and posts 0 after
 * 200 ms. Message 0 waits for the dpack service and starts the install, and message 1 carries its
 * outcome. The copying flag is the shared state that blocks new detections while an install runs,
 * and the receiver is registered in onStartChecked and unregistered in onStopChecked.
 */
package app.diag;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Handler;
import android.os.Message;
import android.os.storage.StorageManager;
import android.text.TextUtils;
import android.util.Log;

import com.draronex.appcore.DiagnosticAppManager;
import com.draronex.diagnostic.common.ActivityTracker;
import com.draronex.diagnostic.common.WorkerMachine;

import media.UsbCopyReceiver;

import java.io.File;
import java.lang.ref.Reference;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Worker that watches storage and USB broadcasts, looks for an DRARONEX directory on removable
 * storage and hands it to the dpack service. The Listener gets COPY_INSTALL_START once the install
 * is accepted and COPY_INSTALL_STOP when it ends.
 */
public final class UsbCopyInstaller extends WorkerMachine implements UsbCopyReceiver.CopyListener {
    /**
     * Receives START and STOP results through notifyListener; when this is null, the results are
     * dropped.
     */
    public Listener listener;
    public DiagnosisDirectory packageInstaller;
    public DiagnosticAppManager appManager;
    public Context context;
    /**
     * Set to the DRARONEX path once an install is accepted.
     */
    public String archivePath;
    public UsbCopyReceiver receiver;
    /**
     * When true, the next message 1 is consumed without notifying, and the flag is reset; message
     * 0 clears it before each attempt.
     */
    public boolean stopped = false;
    /**
     * Message 0 sets this to the install's outcome, and message 1 clears it.
     */
    public AtomicBoolean copying;

    public interface Listener {
        void onCopyProgress(CopyResult result);
    }

    public UsbCopyInstaller(DiagnosticAppManager appContext, Listener l) {
        super("LocalPM$1");
        this.listener = l;
        this.context = appContext.context;
        // DiagnosisDirectory supplies the appManager and diagnosisPath that message 0 uses for the
        // install.
        this.packageInstaller = new DiagnosisDirectory(appContext);
        this.appManager = appContext;
        copying = new AtomicBoolean(false);
    }

    /**
     * Reads the current activity under the tracker's lock and then posts a KeepScreenOnTask on
     * that activity's UI thread. Nothing happens when no activity is tracked or its reference has
     * been cleared.
     */
    public final void setBusyState(boolean busyState) {
        ActivityTracker tracker = ActivityTracker.instance;
        Activity activity;
        synchronized (tracker.lock) {
            Reference<?> ref = tracker.currentActivity;
            if (ref != null) {
                activity = (Activity) ref.get();
            } else {
                activity = null;
            }
        }
        if (activity != null) {
            activity.runOnUiThread(new KeepScreenOnTask(this, activity, busyState));
        }
    }

    @Override
    public final void onStartChecked() throws Exception {
        super.onStartChecked();
        // A surviving receiver is reused; onStopChecked nulls it, so a restart creates a new one.
        if (null == receiver) {
            receiver = new UsbCopyReceiver(this);
        }
        IntentFilter usbFilter = new IntentFilter();
        usbFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        usbFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        // Media mount intents carry file: URIs, and a filter without a data scheme only matches
        // intents that have no data, so this scheme is required.
        usbFilter.addDataScheme("file");
        context.registerReceiver(receiver, usbFilter);

        // USB attach and detach intents carry no data, so they need a second filter without a
        // scheme.
        IntentFilter usbFilter2 = new IntentFilter();
        usbFilter2.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        usbFilter2.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        context.registerReceiver(receiver, usbFilter2);
    }

    @Override
    public final void onStopChecked() {
        Log.d("CopyInstaller", "注销广播");
        if (receiver != null) {
            // Nulling the field after unregistering avoids a second unregisterReceiver call, which
            // Android rejects with IllegalArgumentException.
            context.unregisterReceiver(receiver);
            receiver = null;
        }
        super.onStopChecked();
    }

    /**
     * Codes: 0 starts the copy for the path in obj, 1 reports its end from the bundle, 2 picks a
     * volume, 3 checks a path for DRARONEX.
     */
    @Override
    public final void processMessage(Message msg) {
        String device;
        switch (msg.what) {
            case 0: {
                device = (String) msg.obj;
                // A new copy request is ignored while an install is still running.
                if (copying.get()) {
                    break;
                }

                stopped = false;
                Log.d("CopyInstaller", "preparing copy packages from u disk...");
                DiagnosisDirectory installer = this.packageInstaller;
                boolean result;
                if (!TextUtils.isEmpty(device)) {
                    String schemaPath = "SchemaV1://" + device;
                    if (!TextUtils.isEmpty(schemaPath)) {
                        // Wait up to 10 times for the dpack service to become available.
                        int retry = 10;
                        // Checks up to ten times with 500 ms sleeps, so this blocks the worker
                        // thread for about 5 s at most; interruptions are ignored.
                        while (!installer.appManager.clientConfig.state.initialized) {
                            try {
                                Log.d("LocalPackInstaller", "waiting for dpack service available...");
                                Thread.sleep(500L);
                            } catch (InterruptedException ignored) {
                            }
                            if (--retry <= 0) {
                                Log.d("LocalPackInstaller", "dpack service still not available after wait 10 times!");
                                break;
                            }
                        }
                        // The state is checked again because both a successful wait and the retry
                        // break leave the loop here.
                        if (installer.appManager.clientConfig.state.initialized) {
                            Log.d("LocalPackInstaller", "start to install/copy local package " + schemaPath);
                            result = installer.appManager.packageManager.install(schemaPath, installer.diagnosisPath, true, "");
                        } else {
                            Log.d("LocalPackInstaller", "dpack service still not available after wait 10 times!");
                            result = false;
                        }
                    } else {
                        result = false;
                    }
                } else {
                    result = false;
                }
                // While copying is true, startDetect and messages 0 and 3 do nothing, so only one
                // copy runs at a time.
                this.copying.set(result);

                Log.d("CopyInstaller", "preparing copy packages from u disk " + (result ? "ok" : "failed"));

                // Only an accepted install reaches the listener; a failure here sends it nothing.
                if (result) {
                    archivePath = device;
                    CopyResult r = new CopyResult();
                    r.archiveFile = device;
                    r.errorCode = 0;
                    r.action = "COPY_INSTALL_START";
                    notifyListener(r);
                }
                break;
            }
            case 1: {
                // A stopped install's report is swallowed once, and resetting the flag lets the
                // next report go through.
                if (stopped) {
                    stopped = false;
                    break;
                }
                Log.d("CopyInstaller", "copy packages from u disk completed!");
                BaseBundle b = msg.getData();
                CopyResult r = new CopyResult();
                r.archiveFile = b.getString("archiveFile");
                r.errorCode = b.getInt("errorCode");
                b.getString("errorText");
                r.action = "COPY_INSTALL_STOP";
                notifyListener(r);
                // copying is cleared only after the listener has been notified, so a detection
                // started from onCopyProgress is still blocked.
                copying.set(false);
                break;
            }
            case 2: {
                ArrayList<String> volumes = new ArrayList<>();
                // "storage" is the Context.STORAGE_SERVICE name.
                StorageManager storageManager = (StorageManager) context.getSystemService("storage");
                // Hidden StorageManager APIs, reached by reflection, list the mounted removable volumes.
                try {
                    for (String volume : (String[]) StorageManager.class.getMethod("getVolumePaths")
                            .invoke(storageManager)) {
                        if (((String) StorageManager.class.getMethod("getVolumeState", String.class)
                                .invoke(storageManager, volume)).equals("mounted")) {
                            Locale locale = Locale.ENGLISH;
                            // Internal storage is skipped; for example, /storage/emulated/0 is
                            // excluded, while a path such as /storage/ABCD-1234 is kept.
                            if (!volume.toLowerCase(locale).contains("emulated")
                                    && !volume.toLowerCase(locale).endsWith("internal_sd")) {
                                volumes.add(volume);
                            }
                        }
                    }
                } catch (Exception e) {
                    // A reflection failure leaves the list empty, so the fallback path below is
                    // used.
                    e.printStackTrace();
                }
                String path;
                // Only the first qualifying volume is checked.
                if (volumes.size() > 0) {
                    path = volumes.get(0);
                    Log.d("CopyInstaller", "当前路径:" + path);
                } else {
                    path = "/mnt/usb_storage";
                }
                volumes.clear();

                // Parsing a plain path gives a URI whose getPath is that same path, which
                // startDetect then reads back.
                startDetect(Uri.parse(path));
                break;
            }
            case 3:
                device = (String) msg.obj;
                if (copying.get()) {
                    break;
                }
                Log.d("CopyInstaller", "u disk path:" + device);
                if (TextUtils.isEmpty(device)) {
                    break;
                }

                String usbDraroNexPath = device + File.separator + "DRARONEX";
                File f = new File(usbDraroNexPath);
                boolean draronex = f.exists() && !f.isFile();
                // After the first check, the directory is rechecked up to three times at 500 ms
                // intervals (about 1.5 s), to allow for a volume that is still mounting.
                int retry = 3;
                while(!draronex) {
                    try {
                        Thread.sleep(500L);
                    } catch (Exception ignored) {
                    }
                    Log.d("CopyInstaller", "detect u disk,but is valid,retry it....");
                    draronex = f.exists() && !f.isFile();
                    if (--retry <= 0) break;
                    if (draronex) break;
                }

                if (!draronex) {
                    Log.d("CopyInstaller", usbDraroNexPath + " not exists.");
                    break;
                }
                // list returns null when the directory cannot be read; both that case and an empty
                // directory end the attempt.
                String[] lists = f.list();
                if (null == lists || lists.length == 0) {
                    Log.d("CopyInstaller", usbDraroNexPath + " no files.");
                    break;
                }
                try {
                    // Any exception while getting the handler or posting is logged, and the copy
                    // is not started.
                    Handler th = getHandler();
                    Message m = th.obtainMessage(0);
                    m.obj = usbDraroNexPath;
                    th.sendMessageDelayed(m, 200L);
                } catch (Exception e) {
                    Log.d("CopyInstaller", "start to copy failed:" + e.getMessage());
                    e.printStackTrace();
                }

                break;
        }
    }

    /**
     * Looks for an DRARONEX directory on the mounted removable volume (message 2).
     */
    public final void checkUpdate() {
        // Does nothing when getHandlerOrNull returns null.
        Handler th = getHandlerOrNull();
        if (th != null) {
            th.sendEmptyMessage(2);
        }
    }

    public final void startDetect(Uri data) {
        // While an install is running, the request is dropped before the busy state is touched.
        if (copying.get()) return;
        setBusyState(true);
        try {
            Handler th = getHandler();
            Message m = th.obtainMessage(3);
            // Only the URI's path is handed to message 3.
            m.obj = data.getPath();
            th.sendMessageDelayed(m, 500L);
        } catch (Exception e) {
            Log.d("CopyInstaller", "start to detect DRARONEX failed:" + e.getMessage());
            e.printStackTrace();
        }
    }

    public final void notifyListener(CopyResult result) {
        if (listener != null) {
            listener.onCopyProgress(result);
        }
    }

    /**
     * action is COPY_INSTALL_START or COPY_INSTALL_STOP. archiveFile is the DRARONEX path on start
     * and the bundle's value on stop; errorCode is 0 on start.
     */
    public static final class CopyResult {
        public String action;

        public String archiveFile;
        public int errorCode;
    }
}
