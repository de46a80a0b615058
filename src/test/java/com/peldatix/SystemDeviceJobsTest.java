/*
 * Robolectric tests that drive the plugin through FrontEnd.call and then check what the call did
 * to the shadowed Android system. FrontEnd.call takes an action name and a JSON argument string
 * and returns the front end's output lines, such as OK: "1". The checks cover the next started
 * activity, Wi-Fi and connectivity state, torch mode, permission requests and queued handler
 * messages. Answers that arrive later, from an activity result or a broadcast, go through answer
 * and scanned. Both clear fe.output, trigger the answer, wait with FrontEndConsole.settle and join
 * the new lines. Wi-Fi, connectivity and app-details jobs work in the static
 * DiagnosticApplicationPlugin context, so those tests read services and started intents through
 * appContext rather than the current Application.
 */
package com.peldatix;

import static com.peldatix.SystemStorageJobsTest.event;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;

import com.draronex.appcore.thirdservice.ScanCodeActivity;
import com.journeyapps.barcodescanner.CaptureActivity;
import com.peldatix.FrontEndConsole.FrontEnd;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import appcontext.AppContextHolder;
import diagnosis.paths.PdfPaths;

/** Jobs that open system screens, other apps, Wi-Fi, camera and media, permissions and app exit. */
@RunWith(RobolectricTestRunner.class)
public class SystemDeviceJobsTest {

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private FrontEnd start() throws Exception {
        return new FrontEnd();
    }

    /**
     * Robolectric hands out each started intent once, so a null from here right after a call
     * proves that call started no activity.
     */
    private static Intent next() {
        return shadowOf(app()).getNextStartedActivity();
    }

    /** The context the app manager works in (built once per process). */
    private static Context appContext() {
        return DiagnosticApplicationPlugin.applicationContext.context;
    }

    @Test
    public void openSystemSettingsOpensWifiOrBluetoothSettings() throws Exception {
        FrontEnd fe = start();
        // Any argument the job does not map to a settings screen, as "NFC" here, answers "0" and
        // starts nothing.
        assertEquals("OK: \"1\"", fe.call("openSystemSettings", "[\"WIFI-15\"]"));
        assertEquals(Settings.ACTION_WIFI_SETTINGS, next().getAction());
        assertEquals("OK: \"1\"", fe.call("openSystemSettings", "[\"BLUETOOTH\"]"));
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, next().getAction());
        assertEquals("OK: \"0\"", fe.call("openSystemSettings", "[\"NFC\"]"));
        assertNull(next());
    }

    @Test
    public void launchMainActivityStartsInstalledAppOnly() throws Exception {
        FrontEnd fe = start();
        String pkg = app().getPackageName();
        // The app's own package resolves to MainActivity, while a package that is not installed
        // answers "0" without starting an activity.
        assertEquals("OK: \"1\"", fe.call("launchMainActivity", "[\"" + pkg + "\"]"));
        assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());
        assertEquals("OK: \"0\"", fe.call("launchMainActivity", "[\"com.example.absent\"]"));
        assertNull(next());
    }

    @Test
    public void openUrlViewsWebPageAndCopiedPdf() throws Exception {
        FrontEnd fe = start();
        assertEquals("OK: \"1\"", fe.call("openUrl", "[\"http://localhost/help\"]"));
        Intent web = next();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://localhost/help", web.getDataString());
        // The upper-case ".PDF" extension still has to be treated as a PDF.
        File pdf = new File(app().getCacheDir(), "Manual.PDF");
        Files.write(pdf.toPath(), "%PDF-1.4".getBytes());
        // A file URL is first copied into the PdfPaths directory, then shown through a content URI
        // with type application/pdf, and never through the file URI itself.
        assertEquals("OK: \"1\"", fe.call("openUrl", "[\"file://" + pdf.getPath() + "\"]"));
        Intent view = next();
        assertEquals("application/pdf", view.getType());
        assertEquals("content", view.getData().getScheme());
        assertTrue(new File(PdfPaths.getPdfPath(fe.plugin.cordova.getActivity()), "Manual.PDF").isFile());
        // An empty URL answers "0".
        assertEquals("OK: \"0\"", fe.call("openUrl", "[\"\"]"));
    }

    @Test
    public void openAppOpensSystemSettings() throws Exception {
        FrontEnd fe = start();
        fe.call("openApp", "[\"SystemSettings\"]", 1000);
        assertEquals(Settings.ACTION_SETTINGS, next().getAction());
    }

    @Test
    public void getPermissionsSetOpensAppDetails() throws Exception {
        FrontEnd fe = start();
        fe.call("getPermissionsSet", "[]", 1000);
        // started from the app manager's context, which may be an earlier test's application
        Object thread = ReflectionHelpers.getField(((ContextWrapper) appContext()).getBaseContext(), "mMainThread");
        Intent intent = ReflectionHelpers.callInstanceMethod(
                shadowOf(((ActivityThread) thread).getInstrumentation()), "getNextStartedActivity");
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals("package:" + appContext().getPackageName(), intent.getDataString());
    }

    /** What the front end got after the started activity answered. */
    private static String answer(FrontEnd fe, Intent started, Intent data) throws Exception {
        // Clearing first leaves in the joined result only the lines produced by this activity
        // result.
        fe.output.clear();
        shadowOf(fe.plugin.cordova.getActivity()).receiveResult(started, Activity.RESULT_OK, data);
        FrontEndConsole.settle(200);
        return String.join("\n", fe.output);
    }

    @Test
    public void scanBarcodeStartsScannerAndPostsCode() throws Exception {
        FrontEnd fe = start();
        fe.call("scanBarcode", "[]", 1000);
        Intent scan = next();
        assertEquals("com.draronex.appcore.thirdservice.ScanCodeActivity", scan.getComponent().getClassName());
        // The scanner hands back its code in the SCAN_RESULT extra, and the plugin reposts it
        // unchanged as a BARCODE_RESULT event.
        assertEquals("LSVAU2180N2183294",
                event(answer(fe, scan, new Intent().putExtra("SCAN_RESULT", "LSVAU2180N2183294")), "BARCODE_RESULT"));
    }

    @Test
    public void scanBarcodeScreenOpensTheCameraScannerThatTheAppDeclares() throws Exception {
        FrontEnd fe = start();
        fe.call("scanBarcode", "[]", 1000);
        // The scan screen needs a back-facing camera to exist before it is built, so one is
        // registered at index 0.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        Activity screen = Robolectric.buildActivity(ScanCodeActivity.class, next()).setup().get();
        Intent capture = shadowOf(screen).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), capture.getComponent().getClassName());
        // A non-null resolution means the app's manifest declares the capture activity, so the
        // explicit intent would really start.
        assertNotNull(app().getPackageManager().resolveActivity(capture, 0));
    }

    @Test
    public void goLauncher3StartsInstalledLauncher() throws Exception {
        FrontEnd fe = start();
        fe.call("goLauncher3", "[]", 1000);
        // With no launcher3 package installed the job starts nothing; once the package is
        // installed it starts that package's Launcher as a home intent.
        assertNull(next());
        PackageInfo launcher = new PackageInfo();
        launcher.packageName = "com.android.launcher3";
        shadowOf(app().getPackageManager()).installPackage(launcher);
        fe.call("goLauncher3", "[]", 1000);
        Intent home = next();
        assertEquals("com.android.launcher3.Launcher", home.getComponent().getClassName());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void mediaSystemOpensAlbumAndCameraUntilClosed() throws Exception {
        FrontEnd fe = start();
        // The media jobs are gated: before openMediaSystem reports MEDIA_STATE 1, openAlbum starts
        // nothing.
        fe.call("openAlbum", "[]", 500);
        assertNull(next());
        assertEquals(1, event(fe.call("openMediaSystem", "[]"), "MEDIA_STATE"));
        fe.call("openAlbum", "[]", 500);
        Intent album = next();
        assertEquals(Intent.ACTION_GET_CONTENT, album.getAction());
        assertEquals("image/*", album.getType());
        File picked = new File(app().getCacheDir(), "picked.jpg");
        // The picked file's URI comes back as MEDIA_RESULT exactly as the picker returned it.
        assertEquals("file://" + picked.getPath(),
                event(answer(fe, album, new Intent().setData(Uri.fromFile(picked))), "MEDIA_RESULT"));

        // The camera job only starts when some activity resolves ACTION_IMAGE_CAPTURE, so a fake
        // camera app is registered for it.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        fe.call("capturePhoto", "[]", 500);
        Intent photo = next();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, photo.getAction());
        assertNotNull(photo.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // The camera answers with an empty intent and the photo lands at the EXTRA_OUTPUT
        // location, so the plugin reports that location as MEDIA_RESULT and the file must exist.
        String saved = (String) event(answer(fe, photo, new Intent()), "MEDIA_RESULT");
        assertTrue(new File(Uri.parse(saved).getPath()).isFile());

        // Closing reports MEDIA_STATE 0, and after that capturePhoto starts nothing again.
        assertEquals(0, event(fe.call("closeMediaSystem", "[]"), "MEDIA_STATE"));
        fe.call("capturePhoto", "[]", 500);
        assertNull(next());
    }

    @Test
    public void wifiSystemReportsStateAndSetWifiStateSwitchesIt() throws Exception {
        FrontEnd fe = start();
        WifiManager wifi = wifi();
        wifi.setWifiEnabled(true);
        assertEquals(WifiManager.WIFI_STATE_ENABLED, event(fe.call("openWifiSystem", "[]"), "WIFI_STATE"));
        // A WPA2 capability string must come out as security true in the scan report.
        shadowOf(wifi).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("Shop", "00:11:22:33:44:55", "[WPA2-PSK-CCMP]", -50, 2412)));
        JSONObject shop = ((JSONArray) event(scanned(fe), "WIFI_SCAN_RESULT")).getJSONObject(0);
        assertEquals("Shop", shop.getString("ssid"));
        assertTrue(shop.getBoolean("security"));
        fe.call("setWifiState", "[\"0\"]", 1000);
        assertFalse(wifi.isWifiEnabled());
        fe.call("setWifiState", "[\"1\"]", 1000);
        assertTrue(wifi.isWifiEnabled());
        fe.call("closeWifiSystem", "[]", 1000);
        // After closeWifiSystem the same broadcast yields no WIFI_SCAN_RESULT event.
        assertNull(event(scanned(fe), "WIFI_SCAN_RESULT"));
    }

    @Test
    public void wifiScanShowsTheAddressOfTheConnectedNetwork() throws Exception {
        FrontEnd fe = start();
        WifiManager wifi = wifi();
        wifi.setWifiEnabled(true);
        fe.call("openWifiSystem", "[]");
        WifiConfiguration saved = new WifiConfiguration();
        // Saved configurations keep the SSID in quotes while the connection info holds it bare, so
        // matching them tests the plugin's quote handling.
        saved.SSID = "\"Shop\"";
        wifi.addNetwork(saved);
        WifiInfo connection = ShadowWifiInfo.newInstance();
        shadowOf(connection).setSSID("Shop");
        shadowOf(connection).setInetAddress(InetAddress.getByName("192.168.1.100"));
        shadowOf(wifi).setConnectionInfo(connection);
        shadowOf(wifi).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("Shop", "00:11:22:33:44:55", "[WPA2-PSK-CCMP]", -50, 2412)));
        JSONObject shop = ((JSONArray) event(scanned(fe), "WIFI_SCAN_RESULT")).getJSONObject(0);
        assertTrue(shop.getBoolean("connected"));
        // The scan entry whose SSID matches the current connection is marked connected and carries
        // the connection's address as ip.
        assertEquals("192.168.1.100", shop.getString("ip"));
    }

    private static WifiManager wifi() {
        return (WifiManager) appContext().getSystemService(Context.WIFI_SERVICE);
    }

    private static String scanned(FrontEnd fe) throws Exception {
        fe.output.clear();
        // The broadcast is sent through the app manager's context, the same one whose WifiManager
        // the tests configure, then given a second to be handled.
        appContext().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        FrontEndConsole.settle(1000);
        return String.join("\n", fe.output);
    }

    @Test
    public void connectWifiAddsNetworkAndReportsConnection() throws Exception {
        FrontEnd fe = start();
        ConnectivityManager cm = (ConnectivityManager) appContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi is marked connected so that connectWifi can report WIFI_CONNECT_STATE 0 within its
        // wait.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(0, event(fe.call("connectWifi", "[\"garage\", \"secret123\"]", 5000), "WIFI_CONNECT_STATE"));
        boolean added = false;
        for (WifiConfiguration c : wifi().getConfiguredNetworks()) {
            // The new configuration must store both the SSID and the key wrapped in double quotes.
            added |= "\"garage\"".equals(c.SSID) && "\"secret123\"".equals(c.preSharedKey);
        }
        assertTrue(added);
    }

    @Test
    public void openFlashLightTogglesBackTorch() throws Exception {
        FrontEnd fe = start();
        // The camera service is taken from AppContextHolder's context, where the plugin looks for
        // a back camera with a flash.
        CameraManager cm = (CameraManager) AppContextHolder.getContext().getSystemService(Context.CAMERA_SERVICE);
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(back).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(cm).addCamera("0", back);
        // Each call answers SUCCESS and flips the torch of camera "0": the first call turns it on,
        // the second turns it off.
        assertEquals("OK: \"SUCCESS\"", fe.call("openFlashLight", "[]"));
        assertTrue(shadowOf(cm).getTorchMode("0"));
        assertEquals("OK: \"SUCCESS\"", fe.call("openFlashLight", "[]"));
        assertFalse(shadowOf(cm).getTorchMode("0"));
    }

    @Test
    public void agreesPrivacyAsksMissingPermissionsAndResumesAfterAnswer() throws Exception {
        FrontEnd fe = start();
        Activity activity = fe.plugin.cordova.getActivity();
        // Only fine location is denied, so the request must contain exactly that one permission.
        shadowOf(app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        fe.plugin.execute("agreesPrivacy", new JSONArray(), null);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION), Arrays.asList(asked.requestedPermissions));
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // A grant result of 0 is PackageManager.PERMISSION_GRANTED, so the request completes as
        // accepted.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {0});
        // while this stays set, every further call waits
        assertFalse(((AtomicBoolean) ReflectionHelpers.getField(fe.plugin, "isPermissionRequesting")).get());
    }

    @Test
    public void permissionStatementAsksBluetoothPermissions() throws Exception {
        FrontEnd fe = start();
        // Bluetooth connect is the denied permission, so permissionStatement must ask for it
        // alone.
        shadowOf(app()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        fe.call("permissionStatement", "[]", 1000);
        ShadowActivity.PermissionsRequest asked = shadowOf(fe.plugin.cordova.getActivity()).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.BLUETOOTH_CONNECT), Arrays.asList(asked.requestedPermissions));
    }

    @Test
    public void finishAppFirstAsksToPressAgain() throws Exception {
        FrontEnd fe = start();
        // only once: a second call within 2 s ends the process (System.exit)
        Object message = event(fe.call("finishApp", "[]"), "APP_MESSAGE");
        // The first call only posts an APP_MESSAGE event whose msgType is TOAST.
        assertEquals("TOAST", ((JSONObject) message).getString("msgType"));
    }

    @Test
    public void quitAppQueuesForcedFinish() throws Exception {
        FrontEnd fe = start();
        // The finish is queued on MainActivity's main-thread handler, so the test inspects that
        // handler's queue.
        Handler handler = ((MainActivity) fe.plugin.cordova.getActivity()).getMainThreadHandler();
        try {
            fe.plugin.execute("quitApp", new JSONArray(), null);
            // message 3 would force the finish, which ends the process: checked, never run
            assertTrue(handler.hasMessages(3));
        } finally {
            // Removing the message in finally keeps it from ever running, even if the assertion
            // fails.
            handler.removeMessages(3);
        }
    }
}
