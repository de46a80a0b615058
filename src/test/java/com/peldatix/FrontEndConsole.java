package com.peldatix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.ralmezo.SMARTBT.R;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The program's start for a user here (./start.sh FILE), not part of the test run: starts the app under
 * Robolectric and plays the web front end's part. It opens the event channel (initJavascriptContext), then
 * for each line "ACTION [JSON-array]" of FILE calls the plugin's execute and prints every result and event.
 */
@RunWith(RobolectricTestRunner.class)
public class FrontEndConsole {

    private final AtomicLong lastOutput = new AtomicLong();

    @Test
    public void run() throws Exception {
        String file = System.getProperty("actions");
        if (file == null) {
            throw new IllegalArgumentException("usage: ./start.sh FILE (lines: ACTION [JSON-array])");
        }
        DiagnosticApplicationPlugin plugin = startApp();
        plugin.execute("initJavascriptContext", new JSONArray(), printing("event", null));
        settle(2000);
        List<String> lines = Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8);
        for (String line : lines) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            int space = line.indexOf(' ');
            String action = space < 0 ? line : line.substring(0, space);
            JSONArray args = new JSONArray(space < 0 ? "[]" : line.substring(space + 1));
            System.out.println(">> " + action + " " + args);
            final boolean[] answered = {false};
            plugin.execute(action, args, printing(action, answered));
            long deadline = System.currentTimeMillis() + Long.getLong("actionSeconds", 15) * 1000;
            while (System.currentTimeMillis() < deadline && !(answered[0] && quietFor(1000))) {
                settle(100);
            }
            settle(500);
            // a page load (e.g. enterMainApplication) makes Cordova recreate its plugins: the loaded page
            // talks to the new plugin and opens its event channel, as the page's script does
            DiagnosticApplicationPlugin now = pluginOf((CordovaActivity) plugin.cordova.getActivity());
            if (now != null && now != plugin) {
                plugin = now;
                plugin.execute("initJavascriptContext", new JSONArray(), printing("event", null));
                settle(500);
            }
        }
    }

    /** The user grants what the app asks for, as at the system's permission prompt. */
    static void grantRequestedPermissions() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        if (info.requestedPermissions != null) {
            shadowOf(app).grantPermissions(info.requestedPermissions);
        }
    }

    /**
     * Starts MainActivity as the launcher does, accepts the privacy agreement as the user would, and waits
     * until the start page has loaded the web view with its plugin.
     */
    static DiagnosticApplicationPlugin startApp() throws Exception {
        // a new process: the app's singletons start empty
        DiagnosticApplicationPlugin.applicationContext = null;
        app.profile.PackageInstaller.instance = null;
        app.profile.ProfileFactory.cache = null;
        grantRequestedPermissions();
        // the cloud's replacement (stubs/cloud), once per JVM, and the settings that point the app at it
        cloud.CloudServer.startOnce();
        System.setProperty("cloud.public.key", cloud.CloudServer.publicKey());
        System.setProperty("cloud.shared.key", cloud.CloudServer.sharedKey());
        // the device's shared storage
        ShadowEnvironment.addExternalDir("sdcard");
        // the room that the system reports for the folder that holds the app's data: that of this machine's disk
        File data = RuntimeEnvironment.getApplication().getDataDir();
        ShadowStatFs.registerStats(data, blocks(data.getTotalSpace()), blocks(data.getFreeSpace()), blocks(data.getUsableSpace()));
        bindServicesOfManifest();
        attachDevices();
        CordovaActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the agreement that this start shows: the last shown dialog with the accept button
        Dialog agreement = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(R.id.ok_button) != null) {
                agreement = dialog;
            }
        }
        if (agreement != null) {
            agreement.findViewById(R.id.ok_button).performClick();
        }
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            DiagnosticApplicationPlugin plugin = pluginOf(activity);
            if (plugin != null) {
                return plugin;
            }
            settle(100);
        }
        throw new IllegalStateException("the start page did not load the web view");
    }

    private static int blocks(long bytes) {
        return (int) Math.min(Integer.MAX_VALUE, bytes / ShadowStatFs.BLOCK_SIZE);
    }

    /**
     * Plays the system's part in bindService: each service that the manifest declares for a
     * draronex.service.action is created and its binder handed to whoever binds that action.
     */
    static void bindServicesOfManifest() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (String action : new String[] {"RPC", "DOWNLOAD", "DIAGNOSTIC_PACKAGE", "DAVM"}) {
            Intent intent = new Intent("draronex.service.action." + action).setPackage(app.getPackageName());
            ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
            Class<? extends Service> type = Class.forName(info.serviceInfo.name).asSubclass(Service.class);
            Service service = Robolectric.buildService(type, intent).create().get();
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(app.getPackageName(), info.serviceInfo.name), service.onBind(intent));
        }
    }

    /**
     * The devices beside the app: the VDI's local service (stubs/vdi) listens on this machine, and with
     * vci.serial set the system reports the VCI (stubs/native) as one bonded, named classic Bluetooth
     * device (vci.address, vci.name), as for a paired VCI.
     */
    static void attachDevices() {
        vdi.VdiServiceStandIn.start();
        String serial = System.getProperty("vci.serial");
        if (serial == null || serial.isEmpty()) {
            return;
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice vci = adapter.getRemoteDevice(System.getProperty("vci.address", "00:11:22:33:44:55"));
        shadowOf(vci).setName(System.getProperty("vci.name", "VCI-" + serial));
        shadowOf(vci).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Collections.singleton(vci));
    }

    static DiagnosticApplicationPlugin pluginOf(CordovaActivity activity) throws Exception {
        Field field = CordovaActivity.class.getDeclaredField("appView");
        field.setAccessible(true);
        CordovaWebView webView = (CordovaWebView) field.get(activity);
        return webView == null ? null
                : (DiagnosticApplicationPlugin) webView.getPluginManager().getPlugin("DiagnosticApplicationPlugin");
    }

    /**
     * One front end for the job tests: the started plugin with its event channel open. call runs an
     * action and returns what came back within the time (answers and events, one a line).
     */
    static final class FrontEnd {
        final DiagnosticApplicationPlugin plugin;
        final List<String> output = java.util.Collections.synchronizedList(new java.util.ArrayList<>());

        FrontEnd() throws Exception {
            plugin = startApp();
            // no web UI package here, so the page never loads: Cordova's 20 s load timeout would only
            // show its error dialog later
            plugin.webView.stopLoading();
            plugin.execute("initJavascriptContext", new JSONArray(), collecting());
            settle(500);
        }

        String call(String action, String args) throws Exception {
            return call(action, args, 3000);
        }

        /** Waits up to millis for the first output, then until the output is quiet for half a second. */
        String call(String action, String args, long millis) throws Exception {
            output.clear();
            plugin.execute(action, new JSONArray(args), collecting());
            long end = System.currentTimeMillis() + millis;
            int seen = -1;
            while (System.currentTimeMillis() < end && (output.isEmpty() || seen != output.size())) {
                seen = output.isEmpty() ? -1 : output.size();
                settle(output.isEmpty() ? 100 : 500);
            }
            synchronized (output) {
                return String.join("\n", output);
            }
        }

        private CallbackContext collecting() {
            return new CallbackContext("test", null) {
                @Override
                public void sendPluginResult(PluginResult result) {
                    if (result.getStatus() != PluginResult.Status.NO_RESULT.ordinal()) {
                        output.add(PluginResult.StatusMessages[result.getStatus()] + ": " + result.getMessage());
                    }
                }
            };
        }
    }

    private CallbackContext printing(String name, boolean[] answered) {
        return new CallbackContext(name, null) {
            @Override
            public void sendPluginResult(PluginResult result) {
                lastOutput.set(System.currentTimeMillis());
                if (answered != null) {
                    answered[0] = true;
                }
                if (result.getStatus() != PluginResult.Status.NO_RESULT.ordinal()) {
                    System.out.println("<< " + name + " " + PluginResult.StatusMessages[result.getStatus()]
                            + ": " + result.getMessage());
                }
            }
        };
    }

    private boolean quietFor(long millis) {
        return System.currentTimeMillis() - lastOutput.get() >= millis;
    }

    /** Runs what the main thread has queued, while the app's worker threads go on. */
    static void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            Thread.sleep(20);
            // the app's clock moves with the real one, so delayed work comes due
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        } while (System.currentTimeMillis() < end);
    }
}
