/*
 * Tests the local package jobs and holds helpers that the other test classes reuse. frontEnd
 * builds a console client, and awaitEvent polls the events it has collected. serve and url run a
 * loopback HTTP server. zip, cloudFile, deleteCloudFolder and installed lay out files in the cloud
 * data folder and in the local package cache. Tests start the work through call, through system
 * broadcasts (media mounted, USB attach and detach, package added) or on the app manager directly.
 * They then check the files, the manager fields or the events. Tests that change the static
 * deviceMode or the session's taskState restore it in finally.
 */
package com.peldatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;

import com.draronex.appcore.DiagnosticAppManager;
import com.draronex.diagnostic.common.DeviceUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Local diagnostic and UI packages: check, install, uninstall, the upgrade list view. */
@RunWith(RobolectricTestRunner.class)
public class PackagesJobsTest {

    static FrontEndConsole.FrontEnd frontEnd() throws Exception {
        // A new client for each caller; its output list collects the events sent to it.
        return new FrontEndConsole.FrontEnd();
    }

    static DiagnosticAppManager app() {
        // Read from a static field of DiagnosticApplicationPlugin, so it returns whatever manager
        // that field holds when called.
        return DiagnosticApplicationPlugin.applicationContext;
    }

    /** Waits for an event that the dpack service's client gets through its session's polling handler. */
    static String awaitEvent(FrontEndConsole.FrontEnd fe, String code, long millis) throws Exception {
        // Polls every 20 ms through settle until code appears in the joined output or millis pass.
        // The output is returned either way, so the caller's assertion shows everything that
        // arrived.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end && !String.join("\n", fe.output).contains(code)) {
            FrontEndConsole.settle(20);
        }
        synchronized (fe.output) {
            return String.join("\n", fe.output);
        }
    }

    /**
     * Writes a zip holding one entry of text, creating parent folders first.
     */
    static File zip(File file, String entry, String text) throws Exception {
        file.getParentFile().mkdirs();
        // try-with-resources closes the stream, which writes the zip's central directory, before
        // the file is returned.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            out.putNextEntry(new ZipEntry(entry));
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    /** A web server on this machine answering every path with body. */
    static HttpServer serve(byte[] body) throws Exception {
        // Port 0 lets the system pick a free port, which url reads back; a backlog of 0 takes the
        // system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // A HEAD request gets the Content-Length header but no body, because -1 in
            // sendResponseHeaders means no body follows.
            boolean head = "HEAD".equals(exchange.getRequestMethod());
            exchange.getResponseHeaders().add("Content-Length", String.valueOf(body.length));
            // Always status 200 with the whole body, whatever Range asks, so resume tests see a
            // full answer.
            exchange.sendResponseHeaders(200, head ? -1 : body.length);
            if (!head) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    static String url(HttpServer server, String file) {
        return "http://localhost:" + server.getAddress().getPort() + "/" + file;
    }

    /** A file of the cloud replacement's data folder (shared by the whole run: tests remove what they put). */
    static File cloudFile(String name) {
        // The base folder comes from the cloud.data system property. Parent folders are created so
        // that callers can write the file at once.
        File file = new File(System.getProperty("cloud.data"), name);
        file.getParentFile().mkdirs();
        return file;
    }

    /** Removes a folder of the data folder with what it holds. */
    static void deleteCloudFolder(String name) throws Exception {
        File folder = new File(System.getProperty("cloud.data"), name);
        if (folder.exists()) {
            // Deletes in reverse path order, so each child (a longer path) goes before its folder;
            // File.delete cannot remove a folder that is not empty.
            try (java.util.stream.Stream<java.nio.file.Path> paths = Files.walk(folder.toPath())) {
                paths.sorted(java.util.Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
        }
    }

    /** An installed vehicle package: its version folder under the package cache's Vehicles. */
    static File installed(String code, String version) {
        // installed("TEST.P2", "V1.0") makes the folder .../Vehicles/TEST/TEST.P2/V1.0 and nothing
        // in it.
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "DRARONEX/CachePacks/Vehicles/TEST/" + code + "/" + version);
        dir.mkdirs();
        return dir;
    }

    @Test
    public void checkDiagnosticPackageListsTheCloudsNewerPackagesInTheClientsLanguage() throws Exception {
        // In the cloud, TEST.P2 has EN versions 2.1 and 1.9, TEST.P3 exists only in DE, and
        // TEST.P4 has EN 1.0.
        zip(cloudFile("packages/TEST.P2/2.1/EN/P2_V2.1.zip"), "x.txt", "package");
        zip(cloudFile("packages/TEST.P2/1.9/EN/P2_V1.9.zip"), "x.txt", "package");
        zip(cloudFile("packages/TEST.P3/3.0/DE/P3_V3.0.zip"), "x.txt", "package");
        zip(cloudFile("packages/TEST.P4/1.0/EN/P4_V1.0.zip"), "x.txt", "package");
        try {
            // installed here: TEST.P2 1.0 and TEST.P4 1.0 (this build lists updates of installed packages only)
            installed("TEST.P2", "V1.0");
            installed("TEST.P4", "V1.0");
            FrontEndConsole.FrontEnd fe = CloudAccountJobsTest.signedIn();
            fe.call("checkDiagnosticPackage", "[]", 200);
            // Waits up to 15 s for the list event that names TEST.P2.
            String out = awaitEvent(fe, "TEST.P2", 15000);
            // The list must carry 2.1, the higher of P2's two cloud versions.
            assertTrue(out, out.contains("TEST.P2") && out.contains("2.1"));
            // not in the client's language, or not newer than the installed one
            assertFalse(out, out.contains("TEST.P3") || out.contains("TEST.P4"));
        } finally {
            // Removed in finally because the cloud data folder is shared by the whole run.
            deleteCloudFolder("packages/TEST.P2");
            deleteCloudFolder("packages/TEST.P3");
            deleteCloudFolder("packages/TEST.P4");
        }
    }

    @Test
    public void checkUpdateVersionInfoIsNotAnsweredForThisChannel() throws Exception {
        // the SMARTBT channel has no version check
        assertEquals("", frontEnd().call("checkUpdateVersionInfo", "[]", 1000));
    }

    @Test
    public void prepareLocalUIPackageInstallsTheUiZipAndCheckUIPackageFindsIt() throws Exception {
        FrontEndConsole.FrontEnd fe = frontEnd();
        // Before any UI is unpacked, the answer is an empty string.
        assertEquals("OK: \"\"", fe.call("checkUIPackage", "[]"));
        String dir = app().localConfigManager.installDir;
        // The zip's top entry is the version folder 7, which holds manifest.json.
        File zip = zip(new File(dir, "ui.zip"), "7/manifest.json", "{\"versionName\":\"7.0\"}");

        String out = fe.call("prepareLocalUIPackage", "[]");
        assertTrue(out, out.contains("PREPARE_LOCAL_UI_PACKAGE_COMPLETED"));
        // The zip is consumed: it is deleted once it has been unpacked into installDir/7.
        assertFalse(zip.exists());
        assertTrue(new File(dir, "7/manifest.json").exists());
        // The answer is the unpacked folder's path with each slash written as \/; for example,
        // /x/7 becomes \/x\/7.
        assertEquals("OK: \"" + new File(dir, "7").getPath().replace("/", "\\/") + "\"", fe.call("checkUIPackage", "[]"));
    }

    @Test
    public void prepareLocalUiPackageActionTakesTheZipFromSharedStorageAndKeepsTheNewestUi() throws Exception {
        FrontEndConsole.FrontEnd fe = frontEnd();
        String dir = app().localConfigManager.installDir;
        // An older UI folder, 3, which the install of version 9 must remove.
        new File(dir, "3").mkdirs();
        // The zip is placed in the external UI folder given by UiPaths, not in installDir.
        File zip = zip(new File(diagnosis.paths.UiPaths.getExternalUiDir(RuntimeEnvironment.getApplication()), "ui.zip"),
                "9/manifest.json", "{\"versionName\":\"9.0\"}");

        String out = fe.call("prepareLocalUiPackageAction", "[]");
        assertTrue(out, out.contains("PREPARE_LOCAL_UI_PACKAGE_COMPLETED"));
        assertFalse(zip.exists());
        assertTrue(new File(dir, "9/manifest.json").exists());
        assertFalse(new File(dir, "3").exists());
    }

    @Test
    public void getLocalPackagesSendsTheLocalPackageTree() throws Exception {
        FrontEndConsole.FrontEnd fe = frontEnd();
        // the tree comes from the dpack service over its session's polling handler (see awaitEvent)
        for (int i = 0; i < 20 && app().packageCache.cachedSummary == null; i++) {
            FrontEndConsole.settle(50);
        }
        // Asked only once the package cache's summary is present or 20 × 50 ms have passed. The
        // answer must name Vehicles and also carry LOCAL_TP_MODEL_INFO.
        String out = fe.call("getLocalPackages", "[]");
        assertTrue(out, out.contains("LOCAL_PACKAGE_LIST") && out.contains("Vehicles"));
        assertTrue(out, out.contains("LOCAL_TP_MODEL_INFO"));
    }

    @Test
    public void installEmbededVinDatabaseEndsAtOnceWithoutAnEmbeddedDatabase() throws Exception {
        String out = frontEnd().call("installEmbededVinDatabase", "[]");
        // With no embedded VIN database, the state reaches END in the direct answer.
        assertTrue(out, out.contains("VIN_DATABASE_STATE") && out.contains("\\\"optStat\\\":\\\"END\\\""));
    }

    @Test
    public void installLocalPackageCountsTheZipsAndHandsThemToThePackageService() throws Exception {
        FrontEndConsole.FrontEnd fe = frontEnd();
        // One zip in the external Diagnosis folder. Its body is not a package, but it is still
        // counted and passed on.
        File zip = zip(new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "Diagnosis/P1.zip"),
                "x.txt", "not a package");
        String out = fe.call("installLocalPackage", "[]");
        // The count comes in the direct answer; the install result comes later as an event.
        assertTrue(out, out.contains("LOCAL_PACKAGE_NUM") && out.contains("\\\"data\\\":1"));
        out = awaitEvent(fe, "PACKAGE_INSTALL_RESULT", 8000);
        assertTrue(out, out.contains("PACKAGE_INSTALL_RESULT"));
    }

    @Test
    public void usbCopyOfAMountedDraronexFolderEndsAtTheLicenceRefusal() throws Exception {
        FrontEndConsole.FrontEnd fe = frontEnd();
        // A pretend volume under the cache dir; the mount broadcast passes its path as the intent
        // data.
        File volume = new File(RuntimeEnvironment.getApplication().getCacheDir(), "usb");
        File lib = new File(volume, "DRARONEX/Vehicles/DEMO/V1.00/libscan.so");
        lib.getParentFile().mkdirs();
        // One byte is enough, because the copy step does not read the library.
        Files.write(lib.toPath(), new byte[] {1});
        // a device whose system gives its serial (detected once per process): the licence is made for it
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), "draronex_otaport", 1);
        Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(), "draronex_serialno", "S1");
        // deviceMode is static and shared by the whole process, so it is saved here and restored
        // in finally.
        int mode = DeviceUtils.deviceMode;
        DeviceUtils.deviceMode = 4;
        try {
            // Cleared so that awaitEvent sees only the events caused by the mount.
            fe.output.clear();
            // The mount broadcast starts copying the volume's package folder into the installer's
            // diagnosis path.
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(volume)));
            String out = awaitEvent(fe, "PACKAGE_INSTALL_RESULT", 20000);
            // The copy starts, and the licence step then fails with this message.
            assertTrue(out, out.contains("COPY_INSTALL_START") && out.contains("generate license file failed."));
            File copied = new File(app().updateHandler.packageInstaller.diagnosisPath, "Vehicles/DEMO/V1.00");
            assertTrue(new File(copied, "libscan.so").exists());
            // The library is copied, but no licence file is written beside it.
            assertFalse(new File(copied, "license.dat").exists());
        } finally {
            DeviceUtils.deviceMode = mode;
        }
    }

    @Test
    public void aUsbDeviceThatIsNoStorageKeepsTheScreenOnOnlyWhileAttached() throws Exception {
        frontEnd();
        // Built with an empty configuration array, so the device offers no storage interface.
        android.hardware.usb.UsbDevice device = new android.hardware.usb.UsbDevice.Builder("/dev/bus/usb/001/002", 1, 2, 0, 0, 0,
                null, null, "1.0", new android.hardware.usb.UsbConfiguration[0], null, false, false, false, false, false)
                .build(new android.hardware.usb.IUsbSerialReader.Default());
        // The keep-screen-on flag is read from the decor view of the activity that the tracker
        // holds as current.
        android.view.View decor = com.draronex.diagnostic.common.ActivityTracker.instance.currentActivity.get().getWindow().getDecorView();
        // no diagnosis task, which would keep the screen on whatever the USB state
        com.draronex.appcore.diagnosis.DiagnosisSession session = app().diagnosticRunner.session;
        com.draronex.appcore.diagnosis.Callback task = session.taskState;
        // Cleared for the test and restored in finally, since the runner's session stays in use
        // after this test.
        session.taskState = null;
        try {
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(android.hardware.usb.UsbManager.ACTION_USB_DEVICE_ATTACHED)
                    .putExtra(android.hardware.usb.UsbManager.EXTRA_DEVICE, device));
            // 200 ms lets the attach broadcast be handled before the flag is read.
            FrontEndConsole.settle(200);
            assertTrue(decor.getKeepScreenOn());
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(android.hardware.usb.UsbManager.ACTION_USB_DEVICE_DETACHED)
                    .putExtra(android.hardware.usb.UsbManager.EXTRA_DEVICE, device));
            FrontEndConsole.settle(200);
            // After the detach the flag is cleared again, because no task holds it.
            assertFalse(decor.getKeepScreenOn());
        } finally {
            session.taskState = task;
        }
    }

    @Test
    public void uninstallPackageGoesThroughThePackageService() throws Exception {
        FrontEndConsole.FrontEnd fe = frontEnd();
        // The changed mark is set within the call's 500 ms; the uninstall result arrives later as
        // an event.
        fe.call("uninstallPackage", "[\"P1\"]", 500);
        assertTrue(app().packageUpdaterManager.packagesChanged);
        String out = awaitEvent(fe, "PACKAGE_UNINSTALL_RESULT", 5000);
        // The result echoes P1, the path given to the call.
        assertTrue(out, out.contains("PACKAGE_UNINSTALL_RESULT") && out.contains("\\\"path\\\":\\\"P1\\\""));
    }

    @Test
    public void enterUpgradeListViewHoldsDetectionAndMarksTheInstall() throws Exception {
        // Entering the view marks an install as in progress and pauses the VCI connector.
        frontEnd().call("enterUpgradeListView", "[]", 200);
        assertTrue(app().packageUpdaterManager.installInProgress.get());
        assertTrue(app().vciConnector.paused.get());
    }

    @Test
    public void exitUpgradeListViewResumesDetection() throws Exception {

        FrontEndConsole.FrontEnd fe = frontEnd();
        fe.call("enterUpgradeListView", "[]", 200);
        // Leaving clears both marks that entering set.
        fe.call("exitUpgradeListView", "[]", 200);
        assertFalse(app().packageUpdaterManager.installInProgress.get());
        assertFalse(app().vciConnector.paused.get());
    }

    @Test
    public void loginFindsTheCloudsNewerAppAndInstallMasterAppDownloadsIt() throws Exception {
        byte[] apk = "newer app".getBytes(StandardCharsets.UTF_8);
        // The newer app in the cloud folder; the announcement must report version 2 and a URL that
        // ends with this path.
        File newer = cloudFile("apk/SMARTBT/smartbt_2.apk");
        Files.write(newer.toPath(), apk);
        try {
            FrontEndConsole.FrontEnd fe = CloudAccountJobsTest.signedIn();
            // the login action checks the version at once, while it logs in anew; an upgrade is announced only
            // when no login is running, so the check waits here until this login is through
            app.cloud.sync.SessionManager session = app().packageLoader;
            // The login time before the new login, used to tell when that login has been recorded.
            long before = session.lastLoginTime;
            // Starts the update thread and posts a task that blocks it until a newer login time is
            // recorded and the session is no longer busy, for at most 1000 × 20 ms. The version
            // check queued behind that task therefore finds no login running.
            app().checkVersionManager.startUpdateThread();
            app().checkVersionManager.handler.post(() -> {
                for (int i = 0; i < 1000 && (session.lastLoginTime == before || session.busy.get()); i++) {
                    android.os.SystemClock.sleep(20);
                }
            });
            String out = CloudAccountJobsTest.await(fe, "login", "[]", "NEW_APP_PREPARED");
            // Pulls the announced download URL out of the event text so it can be passed to
            // installMasterApp.
            java.util.regex.Matcher url = java.util.regex.Pattern.compile("\"url\":\"([^\"]+)\"").matcher(out);
            assertTrue(out, out.contains("\"version\":2") && url.find() && url.group(1).endsWith("/apk/SMARTBT/smartbt_2.apk"));

            out = CloudAccountJobsTest.await(fe, "installMasterApp", "[\"" + url.group(1) + "\", true]", "\"success\":true");
            assertTrue(out, out.contains("NEW_APP_PREPARED"));
            File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "smartbt_2.apk");
            // Comparing MD5 values shows that the downloaded bytes equal the cloud file.
            assertEquals(cloud.CloudServer.md5(apk), cloud.CloudServer.md5(Files.readAllBytes(file.toPath())));
        } finally {
            newer.delete();
        }
    }

    @Test
    public void aPendingAppInstallIsDoneOnlyWhenItsOwnPackageIsInstalled() throws Exception {
        HttpServer server = serve("newer app".getBytes(StandardCharsets.UTF_8));
        android.content.pm.PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
        // Lets the shadow package manager allow install requests so the install goes ahead; reset
        // in finally.
        shadowOf(packages).setCanRequestPackageInstalls(true);
        try {
            FrontEndConsole.FrontEnd fe = frontEnd();
            // Downloads other_3.apk from the local server and waits for NEW_APP_PREPARED.
            CloudAccountJobsTest.await(fe, "installMasterApp", "[\"" + url(server, "other_3.apk") + "\", false]", "NEW_APP_PREPARED");
            // Waits up to 100 × 20 ms for the VCI manager's current task, which holds the
            // downloaded file's path.
            for (int i = 0; i < 100 && app().vciManager.currentTask == null; i++) {
                FrontEndConsole.settle(20);
            }
            File apk = new File(app().vciManager.currentTask.getLocalFile());
            android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
            info.packageName = "com.example.newer";
            // Makes the downloaded archive report the package name com.example.newer, the one this
            // install waits for.
            shadowOf(packages).setPackageArchiveInfo(apk.getPath(), info);
            // another app installed while the installer is open is not this task's install
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.other")));
            FrontEndConsole.settle(200);
            // A package-added broadcast for a different name leaves the APK in place.
            assertTrue(apk.exists());
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.newer")));
            FrontEndConsole.settle(200);
            // The broadcast for the archive's own package ends the install and deletes the APK.
            assertFalse(apk.exists());
        } finally {
            shadowOf(packages).setCanRequestPackageInstalls(false);
            server.stop(0);
        }
    }

    @Test
    public void theStartFetchesTheCloudsVciFirmwareIntoBins() throws Exception {
        byte[] firmware = {1, 2, 3, 4};
        // The same file name must appear under the app's bins folder once it has been fetched.
        File bin = cloudFile("vci/TESTVCI_V1.2.bin");
        Files.write(bin.toPath(), firmware);
        try {
            frontEnd();
            // the start page lists the cloud's bins (hotvci.json) and fetches each whose MD5 it doesn't hold
            File fetched = new File(RuntimeEnvironment.getApplication().getFilesDir(), "bins/TESTVCI_V1.2.bin");
            // Polls up to 150 × 100 ms until the fetched file exists with the same four bytes.
            for (int i = 0; i < 150 && !(fetched.exists() && java.util.Arrays.equals(firmware, Files.readAllBytes(fetched.toPath()))); i++) {
                FrontEndConsole.settle(100);
            }
            assertTrue(java.util.Arrays.equals(firmware, Files.readAllBytes(fetched.toPath())));
            // The fetched list of bins is kept as profile/hotvci.json.
            assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "profile/hotvci.json").exists());
        } finally {
            bin.delete();
        }
    }

    @Test
    public void theMissingManualAppIsReportedWithTheManualThatTheCloudNames() throws Exception {
        // a model whose profile has the PDF manual
        org.robolectric.shadows.ShadowBuild.setModel("D7");
        // The manual in the cloud data folder, under the model's folder, for language en-US.
        File manual = cloudFile("manuals/D7_UM/en-US.pdf");
        Files.write(manual.toPath(), "%PDF".getBytes(StandardCharsets.UTF_8));
        try {
            FrontEndConsole.FrontEnd fe = CloudAccountJobsTest.signedIn();
            // Running the package LXH_VIR_PDF_FILE without its external app gives an
            // EXT_APP_MISSED event.
            String out = CloudAccountJobsTest.await(fe, "runDiagnosticPackageEx", "[\"LXH_VIR_PDF_FILE\", \"0\"]", "EXT_APP_MISSED");
            // The reported URL is the cloud's files base followed by the manual's path inside the
            // data folder.
            assertTrue(out, out.contains("\"url\":\"https://localhost/files/manuals/D7_UM/en-US.pdf\""));
        } finally {
            manual.delete();
        }
    }

    @Test
    public void theMissingPdfReaderIsReportedWithTheResourceThatTheCloudNames() throws Exception {
        File reader = cloudFile("resources/A30PROPdfReader_APP_AND/reader.apk");
        Files.write(reader.toPath(), new byte[] {1});
        try {
            FrontEndConsole.FrontEnd fe = CloudAccountJobsTest.signedIn();
            // The same event for LXH_VIR_PDF_READER carries the reader resource's URL, built the
            // same way from its data path.
            String out = CloudAccountJobsTest.await(fe, "runDiagnosticPackageEx", "[\"LXH_VIR_PDF_READER\", \"0\"]", "EXT_APP_MISSED");
            assertTrue(out, out.contains("\"url\":\"https://localhost/files/resources/A30PROPdfReader_APP_AND/reader.apk\""));
        } finally {
            reader.delete();
        }
    }

    /**
     * True when any broadcast sent so far has the otastatus action.
     */
    static boolean otaStatusAsked() {
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("com.android.draronex.otastatus".equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void showSystemUpgradeAsksTheOtaServiceOnlyOnAnOtaDevice() throws Exception {
        FrontEndConsole.FrontEnd fe = frontEnd();
        // update.txt in external storage is created first, yet without the OTA device mode no
        // status is asked.
        new File(Environment.getExternalStorageDirectory(), "update.txt").createNewFile();
        fe.call("showSystemUpgrade", "[]", 200);
        assertFalse(otaStatusAsked());
        // a device with the OTA port setting is detected (once per process) as mode 2
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), "draronex_otaport", 1);
        int mode = DeviceUtils.deviceMode;
        // The mode is forced to 4 for the second call and restored in finally.
        DeviceUtils.deviceMode = 4;
        try {
            fe.call("showSystemUpgrade", "[]", 200);
            // Now the call asks the OTA service for its status by broadcast.
            assertTrue(otaStatusAsked());
        } finally {
            DeviceUtils.deviceMode = mode;
        }
    }
}
