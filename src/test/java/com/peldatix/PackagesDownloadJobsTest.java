/*
 * Tests the download jobs through a FrontEndConsole.FrontEnd: call sends an action name with JSON
 * arguments and returns the answer text, while later events collect in fe.output. A loopback
 * HttpServer from PackagesJobsTest.serve supplies the bytes. The tests then check the files
 * written under the app's external folders or the events received. The package upgrade tests first
 * run upgradeList, which lays out cloud zips and an installed version, signs in and waits for the
 * upgrade list. They remove the cloud package folder in finally, because that folder is shared by
 * the whole run.
 */
package com.peldatix;

import static com.peldatix.PackagesJobsTest.frontEnd;
import static com.peldatix.PackagesJobsTest.serve;
import static com.peldatix.PackagesJobsTest.url;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Downloads: user files, repair documents, the UI and diagnostic packages, and cancelling. */
@RunWith(RobolectricTestRunner.class)
public class PackagesDownloadJobsTest {

    /**
     * The app's external Downloads folder, where download, RepairDownload and the package installs
     * write their files.
     */
    static File downloads() {
        return RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
    }

    /**
     * Reads the whole file as UTF-8 text, to compare it with the small bodies the test server
     * sends.
     */
    static String content(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void downloadWritesTheFileIntoDownloadsAndRefusesNoUrls() throws Exception {
        HttpServer server = serve("data".getBytes(StandardCharsets.UTF_8));
        try {
            FrontEndConsole.FrontEnd fe = frontEnd();
            // The answer must hold a USER_DOWNLOAD_STATE event with successNum 1. The
            // backslash-escaped quotes show that the event data sits as JSON inside a quoted
            // string.
            String out = fe.call("download", "[\"" + url(server, "a.bin") + "\"]", 8000);
            assertTrue(out, out.contains("USER_DOWNLOAD_STATE") && out.contains("\\\"successNum\\\":1"));
            // The file keeps the URL's last segment as its name, so a.bin is written as
            // Downloads/a.bin.
            assertEquals("data", content(new File(downloads(), "a.bin")));
            // An empty URL list is refused: the answer must carry the code 30101.
            out = fe.call("download", "[]");
            assertTrue(out, out.contains("30101"));
        } finally {
            // stop(0) closes the server at once, so its port is freed even when an assertion
            // failed.
            server.stop(0);
        }
    }

    @Test
    public void aResumedDownloadThatTheServerSendsWholeIsWrittenFromTheStart() throws Exception {
        // serve answers 200 with the whole body whatever Range asks
        HttpServer server = serve("0123456789".getBytes(StandardCharsets.UTF_8));
        try {
            File target = new File(downloads(), "resumed.bin");
            // Four bytes already on disk stand for the part that an earlier attempt saved.
            Files.write(target.toPath(), "0123".getBytes(StandardCharsets.UTF_8));
            // the record that an interrupted download leaves beside its file: 4 of the 10 bytes saved
            app.archive.DownloadInfo saved = new app.archive.DownloadInfo();
            saved.setUrl(url(server, "resumed.bin"));
            saved.setTargetPath(target.getPath());
            saved.setTotalSize(10);
            saved.setCurrentSize(4);
            // Saving the record makes downloadFile resume from byte 4. Because the server answers
            // 200 with the full body, the file must be rewritten from the start. If the body were
            // appended, the file would read 01230123456789 instead of 0123456789.
            app.archive.DownloadCache.load(saved).save();
            app.network.HttpDownloader.downloadFile(url(server, "resumed.bin"), target.getPath(), null);
            assertEquals("0123456789", content(target));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void repairDownloadFetchesTheMissingPdfAndOpensAPresentOne() throws Exception {
        HttpServer server = serve("%PDF".getBytes(StandardCharsets.UTF_8));
        try {
            FrontEndConsole.FrontEnd fe = frontEnd();
            // The target name is the URL's last segment plus .pdf, so doc becomes doc.pdf in
            // Downloads.
            String out = fe.call("RepairDownload", "[\"" + url(server, "doc") + "\"]", 8000);
            assertTrue(out, out.contains("\\\"successNum\\\":1"));
            assertEquals("%PDF", content(new File(downloads(), "doc.pdf")));
            // now the file is here: it is opened in a viewer
            assertEquals("OK: \"1\"", fe.call("RepairDownload", "[\"" + url(server, "doc") + "\"]"));
            // getNextStartedActivity returns the earliest activity start that the shadow
            // application recorded and not yet handed out.
            Intent viewer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void startUrlDownloadAsksForTheAddressAndDownloadsIt() throws Exception {
        HttpServer server = serve("url".getBytes(StandardCharsets.UTF_8));
        try {
            FrontEndConsole.FrontEnd fe = frontEnd();
            // The call only opens the address dialog; the 200 ms lets it be shown.
            fe.call("startUrlDownload", "[]", 200);
            // the address dialog: an edit field over the cancel and OK buttons
            ViewGroup content = null;
            // Scans every dialog shown so far and keeps the last showing one whose content starts
            // with a group whose first child is an EditText. If none matches, content stays null
            // and the test fails on the next line.
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                View view = dialog.isShowing() ? ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0) : null;
                if (view instanceof ViewGroup && ((ViewGroup) view).getChildAt(0) instanceof EditText) {
                    content = (ViewGroup) view;
                }
            }
            ((EditText) content.getChildAt(0)).setText(url(server, "u.bin"));
            // Cleared so that the wait below sees only this download's events, including its
            // TASK_END.
            fe.output.clear();
            ((Button) ((ViewGroup) content.getChildAt(1)).getChildAt(1)).performClick();
            long end = System.currentTimeMillis() + 8000;
            // Polls every 100 ms, for up to 8 seconds, until TASK_END appears in the joined
            // output.
            while (!String.join("\n", fe.output).contains("TASK_END") && System.currentTimeMillis() < end) {
                FrontEndConsole.settle(100);
            }
            // URL_DOWNLOAD_START proves that the OK button started a download of the typed
            // address.
            assertTrue(String.join("\n", fe.output), String.join("\n", fe.output).contains("URL_DOWNLOAD_START"));
            // this device profile keeps downloads in the app's external files
            assertEquals("url", content(new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "Diagnosis/u.bin")));
        } finally {
            server.stop(0);
        }
    }

    /**
     * The cloud's upgrade list, as the updater gets it after login: the replacement serves TEST.P2 2.1 over the
     * installed 1.0, and the device has room for it.
     */
    static FrontEndConsole.FrontEnd upgradeList() throws Exception {
        // The zip body is not a real package; what counts is its cloud path, which gives the
        // package code, version 2.1 and the EN language folder.
        PackagesJobsTest.zip(PackagesJobsTest.cloudFile("packages/TEST.P2/2.1/EN/P2_V2.1.zip"), "x.txt", "not a package");
        // The installed V1.0 makes 2.1 a newer version, so the package is listed as an upgrade.
        PackagesJobsTest.installed("TEST.P2", "V1.0");
        FrontEndConsole.FrontEnd fe = CloudAccountJobsTest.signedIn();
        fe.call("checkDiagnosticPackage", "[]", 200);
        // Waits up to 15 s for an event that names TEST.P2, which is the upgrade list reaching the
        // client.
        assertTrue(PackagesJobsTest.awaitEvent(fe, "TEST.P2", 15000).contains("TEST.P2"));
        return fe;
    }

    @Test
    public void downloadAndInstallPackageDownloadsThePackageAndHandsItToTheInstaller() throws Exception {
        try {
            FrontEndConsole.FrontEnd fe = upgradeList();
            // With the list known, the call downloads the package named in the arguments and
            // passes it to the installer.
            fe.call("downloadAndInstallPackage", "[\"TEST.P2\"]", 1000);
            // The result comes later as an event, so the test waits up to 15 s for it.
            String out = PackagesJobsTest.awaitEvent(fe, "PACKAGE_INSTALL_RESULT", 15000);
            // the installer's licence tool refuses what it is handed
            assertTrue(out, out.contains("PACKAGE_INSTALL_RESULT") && out.contains("Download\\/P2_V2.1.zip"));
        } finally {
            PackagesJobsTest.deleteCloudFolder("packages/TEST.P2");
        }
    }

    @Test
    public void downloadAndInstallPackageDownloadsTheDeltaFromTheInstalledVersion() throws Exception {
        // The delta from version 1.0 lies under delta/ beside the full package, named after the
        // installed version.
        PackagesJobsTest.zip(PackagesJobsTest.cloudFile("packages/TEST.P2/2.1/EN/delta/1.0.zip"), "x.txt", "a delta");
        // the installed 1.0 as the package folder holds it
        DiagnosisRunJobsTest.placePackage("TEST.P2", "V1.0", "Test package");
        try {
            FrontEndConsole.FrontEnd fe = upgradeList();
            fe.call("downloadAndInstallPackage", "[\"TEST.P2\"]", 1000);
            // The result must name Download/1.0.zip, which shows that the delta was fetched
            // instead of the full P2_V2.1.zip.
            String out = PackagesJobsTest.awaitEvent(fe, "PACKAGE_INSTALL_RESULT", 15000);
            // the delta from the installed 1.0, checked against its MD5; the installer's licence tool refuses it
            assertTrue(out, out.contains("PACKAGE_INSTALL_RESULT") && out.contains("Download\\/1.0.zip"));
        } finally {
            PackagesJobsTest.deleteCloudFolder("packages/TEST.P2");
        }
    }

    @Test
    public void downloadAndInstallAllPackagesDownloadsEveryPendingPackage() throws Exception {
        try {
            FrontEndConsole.FrontEnd fe = upgradeList();
            // With only TEST.P2 pending, the install result must name its full package zip.
            fe.call("downloadAndInstallAllPackages", "[]", 1000);
            String out = PackagesJobsTest.awaitEvent(fe, "PACKAGE_INSTALL_RESULT", 15000);
            assertTrue(out, out.contains("PACKAGE_INSTALL_RESULT") && out.contains("Download\\/P2_V2.1.zip"));
        } finally {
            PackagesJobsTest.deleteCloudFolder("packages/TEST.P2");
        }
    }

    @Test
    public void downloadAndInstallUIInstallsTheNewestUiThatTheCloudNames() throws Exception {
        // The UI zip's version folder, 8, holds a manifest with versionName 8.0. The zip is
        // deleted in finally because it lies in the shared cloud folder.
        File zip = PackagesJobsTest.zip(PackagesJobsTest.cloudFile("ui/embededui_V8.zip"), "8/manifest.json", "{\"versionName\":\"8.0\"}");
        try {
            FrontEndConsole.FrontEnd fe = frontEnd();
            fe.call("downloadAndInstallUI", "[]", 200);
            String out = PackagesJobsTest.awaitEvent(fe, "UI_INSTALL_RESULT", 15000);
            // The install must report install ok and unpack folder 8 into the configured
            // installDir.
            assertTrue(out, out.contains("UI_INSTALL_RESULT") && out.contains("install ok"));
            File dir = new File(PackagesJobsTest.app().localConfigManager.installDir);
            assertTrue(new File(dir, "8/manifest.json").exists());
        } finally {
            zip.delete();
        }
    }

    @Test
    public void downloadCancelCancelsThroughTheDownloadService() throws Exception {
        // localhost:1 is only an address to cancel; the answer comes straight from the download
        // service's cancel call.
        String out = frontEnd().call("downloadCancel", "[\"http://localhost:1/a.zip\"]");
        // the answer reuses the code PREPARE_LOCAL_UI_PACKAGE_COMPLETED; data is the service's answer
        assertTrue(out, out.contains("\\\"from\\\":\\\"downloadCancel\\\"") && out.contains("\\\"data\\\":true"));
    }

    @Test
    public void repairListAnswersTheBrandTree() throws Exception {
        // The brand tree must not contain the document titles, which belong to the child table of
        // a model.
        String out = frontEnd().call("RepairList", "[]", 10000);
        assertTrue(out, out.contains("USER_DOWNLOAD_REPAIR_LIST") && out.contains("Volkswagen") && out.contains("Golf")
                && !out.contains("Timing belt"));
    }

    @Test
    public void repairChildTableAnswersTheModelsDocumentsInTheLanguage() throws Exception {
        // Asks with language en-US, brand 1 and model 11. The English title must be present and
        // the German one absent, so only documents in the requested language are returned.
        String out = frontEnd().call("RepairChildTable", "[\"{\\\"lang\\\":\\\"en-US\\\",\\\"brandid\\\":\\\"1\\\",\\\"modelid\\\":\\\"11\\\"}\"]", 10000);
        assertTrue(out, out.contains("USER_DOWNLOAD_REPAIR_CHILDTABLE") && out.contains("Timing belt") && !out.contains("Zahnriemen"));
    }
}
