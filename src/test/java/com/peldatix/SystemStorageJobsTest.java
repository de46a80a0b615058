/*
 * Robolectric tests for the storage-node jobs, the application profile, the menu path, traffic
 * monitoring, the plugin's own channel jobs and loading the UI into the web view. The helpers arg
 * and event build the JSON arguments and read the events back, and the device tests reuse them.
 * event scans the output for lines starting OK: ", reads the rest as a JSON string and parses that
 * string as an event object with code and data. Storage paths are built under the root the static
 * app manager context reports, because the copy and remove jobs refuse paths outside it. Tests
 * that change the profile restore a snapshot at the end, because the profile persists for the
 * whole run.
 */
package com.peldatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.webkit.WebView;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import com.peldatix.FrontEndConsole.FrontEnd;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTrafficStats;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import app.datastream3.DataStreamStateHelper;
import diagnosis.paths.DiagnosisPaths;
import diagnosis.paths.UiPaths;

/** Storage nodes, profile, menu path and the plugin's own channel jobs. */
@RunWith(RobolectricTestRunner.class)
public class SystemStorageJobsTest {

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private FrontEnd start() throws Exception {
        return new FrontEnd();
    }

    /** The data of the first event with this code in the output, or null. */
    static Object event(String out, String code) throws Exception {
        // Error lines are skipped, and the first matching event wins.
        for (String line : out.split("\n")) {
            if (line.startsWith("OK: \"")) {
                // substring(4) keeps the quoted JSON string, the tokener unescapes it, and the
                // inner text is parsed as the event object.
                JSONObject e = new JSONObject((String) new JSONTokener(line.substring(4)).nextValue());
                if (code.equals(e.optString("code"))) {
                    return e.get("data");
                }
            }
        }
        return null;
    }

    private static JSONObject node(FrontEnd fe, String action, String args) throws Exception {
        return (JSONObject) event(fe.call(action, args), "STORAGE_OPERATION_RESULT");
    }

    /**
     * For example, arg("/x", false) gives ["/x",false], the argument array the jobs expect.
     */
    static String arg(Object... values) {
        return new JSONArray(Arrays.asList(values)).toString();
    }

    static CordovaWebView appView(FrontEnd fe) throws Exception {
        // appView is not accessible from outside CordovaActivity, so it is read reflectively from
        // the running activity.
        Field field = CordovaActivity.class.getDeclaredField("appView");
        field.setAccessible(true);
        return (CordovaWebView) field.get(fe.plugin.cordova.getActivity());
    }

    /** The app's storage root, as the running app manager (built once per process) sees it. */
    private static String root() {
        return DiagnosisPaths.getDraronexRootDir(DiagnosticApplicationPlugin.applicationContext.context);
    }

    @Test
    public void addStorageNodeMakesDirectoryAndFile() throws Exception {
        FrontEnd fe = start();
        String dir = root() + "/added/sub";
        // false asks for a directory and creates any missing parents, while true asks for a file.
        JSONObject r = node(fe, "addStorageNode", arg(dir, false));
        assertEquals("ADD_NODE", r.getString("optCode"));
        assertTrue(r.getBoolean("state"));
        assertTrue(new File(dir).isDirectory());
        r = node(fe, "addStorageNode", arg(dir + "/n.txt", true));
        assertTrue(r.getBoolean("state"));
        assertTrue(new File(dir, "n.txt").isFile());
        // a file cannot hold a node
        r = node(fe, "addStorageNode", arg(dir + "/n.txt/x", false));
        assertFalse(r.getBoolean("state"));
    }

    @Test
    public void listStorageNodesListsDirectoriesFirstAndHiddenOnRequest() throws Exception {
        FrontEnd fe = start();
        File dir = new File(root(), "listed");
        new File(dir, "b").mkdirs();
        Files.write(new File(dir, "a.txt").toPath(), "abc".getBytes());
        Files.write(new File(dir, ".hidden").toPath(), "x".getBytes());
        // With false, hidden entries are left out, leaving two entries with the directory b listed
        // before a.txt; the size 3 is the length of "abc".
        JSONObject r = node(fe, "listStorageNodes", arg(dir.getPath(), false));
        assertEquals("LIST_NODE", r.getString("optCode"));
        assertTrue(r.getBoolean("state"));
        JSONArray list = r.getJSONArray("list");
        assertEquals(2, list.length());
        assertEquals("b", list.getJSONObject(0).getString("name"));
        assertEquals("a.txt", list.getJSONObject(1).getString("name"));
        assertEquals(3, list.getJSONObject(1).getLong("size"));
        // With true the hidden entry is included, giving three entries.
        r = node(fe, "listStorageNodes", arg(dir.getPath(), true));
        assertEquals(3, r.getJSONArray("list").length());
    }

    @Test
    public void copyStorageNodeCopiesTreeOnlyInsideRoot() throws Exception {
        FrontEnd fe = start();
        File from = new File(root(), "src");
        new File(from, "d").mkdirs();
        Files.write(new File(from, "d/f.txt").toPath(), "data".getBytes());
        String to = root() + "/dst";
        // Copying is recursive, so the nested d/f.txt arrives under the new name with its content.
        JSONObject r = node(fe, "copyStorageNode", arg(from.getPath(), to));
        assertEquals("COPY_NODE", r.getString("optCode"));
        assertTrue(r.getBoolean("state"));
        assertEquals("data", new String(Files.readAllBytes(new File(to, "d/f.txt").toPath())));
        File outside = new File(app().getCacheDir(), "out");
        // A target outside the storage root is refused, and nothing is created there.
        r = node(fe, "copyStorageNode", arg(from.getPath(), outside.getPath()));
        assertFalse(r.getBoolean("state"));
        assertFalse(outside.exists());
    }

    @Test
    public void removeStorageNodeDeletesOnlyInsideRoot() throws Exception {
        FrontEnd fe = start();
        File dir = new File(DiagnosisPaths.getDraronexDir(DiagnosticApplicationPlugin.applicationContext.context), "gone/x");
        dir.mkdirs();
        Files.write(new File(dir, "f").toPath(), "1".getBytes());
        // The parent directory is deleted together with its subdirectory and file.
        JSONObject r = node(fe, "removeStorageNode", arg(dir.getParent()));
        assertEquals("DEL_NODE", r.getString("optCode"));
        assertTrue(r.getBoolean("state"));
        assertFalse(dir.getParentFile().exists());
        File outside = new File(app().getCacheDir(), "keep");
        Files.write(outside.toPath(), "1".getBytes());
        // A path outside the root is refused and the file stays.
        r = node(fe, "removeStorageNode", arg(outside.getPath()));
        assertFalse(r.getBoolean("state"));
        assertTrue(outside.exists());
    }

    @Test
    public void addMenuPathKeepsPathForDataStream() throws Exception {
        FrontEnd fe = start();
        fe.call("addMenuPath", "[{\"path\":\"Vehicles/Demo/Engine\"}]", 1000);
        // The plugin stores the path in DataStreamStateHelper.savedText, where the data stream
        // reads it.
        assertEquals("Vehicles/Demo/Engine", DataStreamStateHelper.savedText);
    }

    private static JSONObject profile(FrontEnd fe) throws Exception {
        // The answer is OK: followed by a quoted JSON string holding the profile object, so it is
        // unwrapped the same way event does.
        return new JSONObject((String) new JSONTokener(fe.call("getApplicationProfile", "[]").substring(4)).nextValue());
    }

    @Test
    public void getApplicationProfileTakesBondedVciAsLastDevice() throws Exception {
        FrontEnd fe = start();
        String before = profile(fe).toString();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice vci = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(vci).setName("A30-0815");
        // The bonded device must show up among the favourites and become lastBluetoothDevice by
        // its MAC.
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(vci)));
        JSONObject profile = profile(fe);
        JSONObject user = profile.getJSONObject("userProfile");
        assertTrue(user.getJSONArray("favouriteBluetoothDevices").toString().contains("A30-0815"));
        assertEquals("00:11:22:33:44:55", user.getJSONObject("lastBluetoothDevice").getString("mac"));
        fe.call("setApplicationProfile", arg(before)); // the profile is kept for the whole run
    }

    @Test
    public void setApplicationProfileSavesChangeThatGetReturns() throws Exception {
        FrontEnd fe = start();
        JSONObject profile = profile(fe);
        String before = profile.toString();
        // Flipping to the other unit makes the check prove a change whatever unit was saved, and
        // nanoTime makes the nickname new on every run.
        String unit = "British".equals(profile.getJSONObject("userProfile").getString("unit")) ? "American" : "British";
        String name = "Garage " + System.nanoTime();
        profile.getJSONObject("userProfile").put("unit", unit).put("nickName", name);
        assertEquals("OK: \"1\"", fe.call("setApplicationProfile", arg(profile.toString())));
        JSONObject user = profile(fe).getJSONObject("userProfile");
        assertEquals(unit, user.getString("unit"));
        assertEquals(name, user.getString("nickName"));
        // An empty profile string answers "0".
        assertEquals("OK: \"0\"", fe.call("setApplicationProfile", "[\"\"]"));
        assertEquals("OK: \"1\"", fe.call("setApplicationProfile", arg(before)));
    }

    @Test
    public void isExternalStorageManagerReportsAllFilesAccess() throws Exception {
        FrontEnd fe = start();
        // Under Robolectric all-files access starts as granted, and setting the app op to
        // MODE_IGNORED turns the report to false.
        assertEquals(true, event(fe.call("isExternalStorageManager", "[]"), "EVENT_GET_EXTERNAL_STATUS"));
        Application app = app();
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.getApplicationInfo().uid, app.getPackageName(),
                AppOpsManager.MODE_IGNORED);
        assertEquals(false, event(fe.call("isExternalStorageManager", "[]"), "EVENT_GET_EXTERNAL_STATUS"));
    }

    @Test
    public void flowMonitoringReportsSpeedUntilStopped() throws Exception {
        FrontEnd fe = start();
        // The first call takes the current received-byte total as its baseline and reports "0".
        ShadowTrafficStats.setTotalRxBytes(1000);
        assertEquals("0", event(fe.call("flowMonitoring", "[{\"isStartMonitoring\":true}]"), "EVENT_FLOW_MONITORING"));
        ShadowTrafficStats.setTotalRxBytes(1000 + 2048);
        // 2048 more received bytes show up as 2.0KB/s, that is 2048 / 1024, within the four-second
        // wait.
        assertEquals("2.0KB/s", event(fe.call("flowMonitoring", "[{\"isStartMonitoring\":true}]", 4000),
                "EVENT_FLOW_MONITORING"));
        // After stopping, a changed counter produces no output during the 2.5 s settle.
        fe.call("flowMonitoring", "[{\"isStartMonitoring\":false}]", 500);
        ShadowTrafficStats.setTotalRxBytes(9000);
        FrontEndConsole.settle(2500);
        assertTrue(fe.output.isEmpty());
    }

    @Test
    public void coolMethodEchoesAndSignalsEventChannel() throws Exception {
        FrontEnd fe = start();
        // A non-empty argument is echoed back, and a second result carrying a fixed msg object
        // follows it on the event channel.
        assertEquals("OK: \"hi\"\nOK: \"{\\\"msg\\\":\\\"wowowo\\\"}\"", fe.call("coolMethod", "[\"hi\"]"));
        assertEquals("Error: \"Expected one non-empty string argument.\"", fe.call("coolMethod", "[\"\"]"));
    }

    @Test
    public void initJavascriptContextRoutesEventsToNewCallback() throws Exception {
        FrontEnd fe = start();
        List<PluginResult> got = new ArrayList<>();
        // The job answers NO_RESULT with keepCallback set, so this callback stays open and later
        // events, such as MEDIA_STATE from closeMediaSystem, arrive on it.
        fe.plugin.execute("initJavascriptContext", new JSONArray(), new CallbackContext("js", null) {
            @Override
            public void sendPluginResult(PluginResult result) {
                got.add(result);
            }
        });
        assertEquals(PluginResult.Status.NO_RESULT.ordinal(), got.get(0).getStatus());
        assertTrue(got.get(0).getKeepCallback());
        fe.call("closeMediaSystem", "[]", 1000);
        assertTrue(got.get(got.size() - 1).getMessage().contains("MEDIA_STATE"));
    }

    @Test
    public void enterMainApplicationLoadsLatestUi() throws Exception {
        FrontEnd fe = start();
        // A UI folder holding index.html is placed in the internal UI directory, and the web view
        // must load that file by its file URL.
        File ui = new File(UiPaths.getInternalUiDir(app()), "20240101");
        ui.mkdirs();
        Files.write(new File(ui, "index.html").toPath(), "<html></html>".getBytes());
        fe.call("enterMainApplication", "[]", 1000);
        assertEquals("file://" + ui.getPath() + "/index.html",
                shadowOf((WebView) appView(fe).getView()).getLastLoadedUrl());
    }
}
