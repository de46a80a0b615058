/*
 * Drives the app's ECU data, feedback, WeChat, REST, BPIC and log jobs through the front end that
 * CloudAccountJobsTest.start returns, and waits on the replies with its await. Tests seed files
 * under the app's files folder or the ECU user data folder. They then compare the job's reply, or
 * what the cloud's replacement stored below the cloud.data folder, with what they expect. Tests
 * that need a cloud session begin with CloudAccountJobsTest.signedIn, and the others check the
 * answer given without a session. Two tests set shared state, the package loader's login result
 * and the default uncaught exception handler, and put it back in finally blocks.
 */
package com.peldatix;

import static com.peldatix.CloudAccountJobsTest.await;
import static com.peldatix.CloudAccountJobsTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.draronex.dcloud.models.LoginServiceResult;
import com.draronex.dcloud.models.OperatingResult;

import java.io.File;
import java.nio.file.Files;

/** ECU data files (local backups and the cloud's), feedback, WeChat, REST and BPIC jobs, with no network. */
@RunWith(RobolectricTestRunner.class)
public class CloudEcuDataJobsTest {

    /**
     * Creates an empty file at path below filesDir, making its folders first. createNewFile
     * returns false when the file already exists, so a file left from an earlier run fails the
     * assertion instead of being reused.
     */
    private static File file(String path) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), path);
        f.getParentFile().mkdirs();
        assertTrue(f.createNewFile());
        return f;
    }

    @Test
    public void getEcuDataLocalBackupsListsTheMatchingFiles() throws Exception {
        File vin = file("backups/VIN123_a.bin");
        file("backups/other.bin");
        // The keyword vin123 matches VIN123_a.bin regardless of case, while other.bin does not
        // match and is left out; searchSubDir false limits the search to this one folder.
        String out = await(start(), "getEcuDataLocalBackups", "[{\"path\":\""
                + vin.getParent() + "\",\"keyword\":\"vin123\",\"searchSubDir\":false}]", "ECU_DATA_BACKUPS");
        // A fresh empty file has size 0 and, having never been uploaded, reviewed false.
        assertTrue(out, out.contains("\"errorCode\":0,\"files\":[{\"name\":\"VIN123_a.bin\",\"path\":\"" + vin.getPath()
                + "\",\"reviewed\":false,\"size\":0}]"));
    }

    @Test
    public void getEcuDataLocalBackupsNamesTheFoldersAndTellsWhichUserFilesTheCloudReviewed() throws Exception {
        File f = new File(com.draronex.appcore.ecudata.EcuDataPaths.getUserDataDir(), "passat/sent.bin");
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), "sent".getBytes("UTF-8"));
        FrontEndConsole.FrontEnd fe = start();
        // Uploading the file first is what makes it count as reviewed below; this upload's own
        // reply is not checked.
        await(fe, "UpdataEcuDataLocalFile", "[{\"path\":\"" + f.getPath() + "\"}]", "ECU_DATA_UPDATA_BACKUPS");
        // An empty keyword with searchSubDir true lists the whole user data tree: the passat
        // folder appears with only its name and path, and sent.bin with size 4, the four bytes of
        // "sent".
        String out = await(fe, "getEcuDataLocalBackups", "[{\"path\":\"" + com.draronex.appcore.ecudata.EcuDataPaths.getUserDataDir()
                + "\",\"keyword\":\"\",\"searchSubDir\":true}]", "ECU_DATA_BACKUPS");
        assertTrue(out, out.contains("{\"name\":\"passat\",\"path\":\"" + f.getParent() + "\"}"));
        assertTrue(out, out.contains("{\"name\":\"sent.bin\",\"path\":\"" + f.getPath() + "\",\"reviewed\":true,\"size\":4}"));
    }

    @Test
    public void delEcuDataLocalBackupsDeletesTheFile() throws Exception {
        File f = file("backups/a.bin");
        FrontEndConsole.FrontEnd fe = start();
        // Answers 1 when the file was deleted, and 0 when it no longer exists.
        assertEquals("OK: 1", await(fe, "delEcuDataLocalBackups", "[{\"path\":\"" + f.getPath() + "\"}]", "OK"));
        assertFalse(f.exists());
        assertEquals("OK: 0", await(fe, "delEcuDataLocalBackups", "[{\"path\":\"" + f.getPath() + "\"}]", "OK"));
    }

    @Test
    public void updataEcuDataLocalFileUploadsAndSubmitsTheFile() throws Exception {
        File f = new File(com.draronex.appcore.ecudata.EcuDataPaths.getUserDataDir(), "golf/upload.bin");
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), "uploaded ECU data".getBytes("UTF-8"));
        String out = await(start(), "UpdataEcuDataLocalFile",
                "[{\"path\":\"" + f.getPath() + "\"}]", "ECU_DATA_UPDATA_BACKUPS");
        assertTrue(out, out.contains("\"data\":{\"errorCode\":0,"));
        // the server holds the file under the key it gave, and the submission names it
        File cloudData = new File(System.getProperty("cloud.data"));
        // The stored key is ECUData/UserUpload/APP followed by the file's path below the user data
        // folder, so golf/upload.bin becomes ECUData/UserUpload/APP/golf/upload.bin.
        assertEquals("uploaded ECU data", new String(Files.readAllBytes(
                new File(cloudData, "ecudata-uploads/ECUData/UserUpload/APP/golf/upload.bin").toPath()), "UTF-8"));
        assertTrue(new String(Files.readAllBytes(new File(cloudData, "ecudata-submitted.json").toPath()), "UTF-8")
                .contains("ECUData/UserUpload/APP/golf/upload.bin"));
    }

    @Test
    public void listEcuDataFileListsTheCloudsFolder() throws Exception {
        String out = await(start(), "listEcuDataFile",
                "[{\"parent_abs_path\":\"ECUData/VW\",\"PageSize\":10,\"PageIndex\":1}]", "ECU_DATA_LIST_FILE");
        // golf-ecu.bin is a 16-byte file that the cloud's replacement holds under ECUData/VW; the
        // request asks for the first page, of up to 10 entries.
        assertTrue(out, out.contains("\"url\":\"ECUData/VW/golf-ecu.bin\"") && out.contains("\"size\":16"));
    }

    @Test
    public void scoreEcuDataFileKeepsTheScorePerFile() throws Exception {
        String out = await(start(), "scoreEcuDataFile",
                "[{\"url\":\"ECUData/VW/golf-ecu.bin\",\"score\":4,\"sno\":\"S1\"}]", "ECU_DATA_USER_SCORE");
        // The reply repeats the request's score and url.
        assertTrue(out, out.contains("\"score\":4") && out.contains("\"url\":\"ECUData/VW/golf-ecu.bin\""));
        // a file the cloud doesn't hold gets no score
        out = await(start(), "scoreEcuDataFile", "[{\"url\":\"a.bin\",\"score\":4}]", "ECU_DATA_USER_SCORE");
        assertTrue(out, out.contains("\"errorCode\":404"));
    }

    @Test
    public void downloadEcuDataFileFetchesTheAuthorizedFile() throws Exception {
        String out = await(CloudAccountJobsTest.signedIn(), "downloadEcuDataFile",
                "[{\"culture\":\"ECUData/VW/golf-ecu.bin\",\"url\":\"ECUData/VW/golf-ecu.bin\"}]", "\"isfinish\":true");
        assertTrue(out, out.contains("\"hasError\":false") && out.contains("golf-ecu.bin"));
    }

    @Test
    public void downloadEcuDataFileNeedsALogin() throws Exception {
        String out = await(start(), "downloadEcuDataFile",
                "[{\"url\":\"ECUData/a.bin\"}]", "USER_DOWNLOAD_STATE");
        // Without a login the job reports 20001 and hasError true in USER_DOWNLOAD_STATE.
        assertTrue(out, out.contains("\"errorCode\":20001,") && out.contains("\"hasError\":true"));
    }

    @Test
    public void ecuFileListViewPausesVciDetection() throws Exception {
        FrontEndConsole.FrontEnd fe = start();
        // Called without await, since these jobs are checked through the VCI connector's paused
        // flag, which is read right after each call returns.
        fe.call("enterEcuFileListView", "[]", 100);
        assertTrue(DiagnosticApplicationPlugin.applicationContext.vciConnector.paused.get());
        fe.call("exitEcuFileListView", "[]", 100);
        assertFalse(DiagnosticApplicationPlugin.applicationContext.vciConnector.paused.get());
    }

    @Test
    public void feedbackAnswersTheNetworkState() throws Exception {
        // The call's own reply is the text OK.
        assertEquals("OK: OK", await(start(), "feedback", "[]", "OK"));
    }

    @Test
    public void commitFeedBackInfoUploadsTheImagesAndCommits() throws Exception {
        FrontEndConsole.FrontEnd fe = CloudAccountJobsTest.signedIn();
        File image = file("feedback/shot.png");
        Files.write(image.toPath(), new byte[] {1, 2, 3});
        String out = await(fe, "commitFeedBackInfo", "[\"{\\\"feedbackContent\\\":\\\"x\\\","
                + "\\\"fileList\\\":[{\\\"path\\\":\\\"" + image.getPath() + "\\\"}]}\"]", "FEED_BACK_COMMIT");
        assertTrue(out, out.contains("\"code\":\"FEED_BACK_COMMIT\",\"data\":{\"ErrorCode\":0"));
    }

    @Test
    public void commitFeedBackInfoCommitsATextWithoutImages() throws Exception {
        String out = await(CloudAccountJobsTest.signedIn(), "commitFeedBackInfo",
                "[\"{\\\"feedbackContent\\\":\\\"x\\\"}\"]", "FEED_BACK_COMMIT");
        assertTrue(out, out.contains("\"code\":\"FEED_BACK_COMMIT\",\"data\":{\"ErrorCode\":0"));
    }

    @Test
    public void commitFeedBackInfoNeedsACloudLogin() throws Exception {
        String out = await(start(), "commitFeedBackInfo",
                "[\"{\\\"feedbackContent\\\":\\\"x\\\"}\"]", "FEED_BACK_COMMIT");
        // Without a login the commit answers 20001 with the message ERR_CLOUD_CONNECTION_LOST.
        assertTrue(out, out.contains("\"data\":{\"ErrorCode\":20001,\"Message\":\"ERR_CLOUD_CONNECTION_LOST\""));
    }

    @Test
    public void selectFeedBackImgOpensTheImagePicker() throws Exception {
        FrontEndConsole.FrontEnd fe = start();
        // The job starts an activity for a result; Robolectric records it on the activity's shadow
        // without running it.
        fe.call("selectFeedBackImg", "[]", 1000);
        android.content.Intent picked = org.robolectric.Shadows.shadowOf(
                (android.app.Activity) fe.plugin.cordova.getActivity()).getNextStartedActivityForResult().intent;
        assertEquals("android.intent.action.PICK", picked.getAction());
    }

    @Test
    public void getMaintainDocOffline() throws Exception {
        String out = await(start(), "getMaintainDoc", "[]", "MAINTAIN_DOC_DETAIL");
        assertTrue(out, out.contains("{\"code\":\"MAINTAIN_DOC_DETAIL\",\"data\":{}"));
    }

    @Test
    public void getMaintainDocAnswersTheDocumentLibrarysAddressOnceSignedIn() throws Exception {
        String out = await(CloudAccountJobsTest.signedIn(), "getMaintainDoc", "[]", "MAINTAIN_DOC_DETAIL");
        // repair/daida.json of the cloud's replacement
        assertTrue(out, out.contains("{\"code\":\"MAINTAIN_DOC_DETAIL\",\"data\":{\"url\":\"https://localhost/files/repair/daida/index.html\"}"));
    }

    @Test
    public void theStartFetchesTheBpicSourcesOnceSignedIn() throws Exception {
        // a model whose profile supports BPIC
        org.robolectric.shadows.ShadowBuild.setModel("E2");
        // After signedIn's login the app fetches the BPIC sources on its own. The loop waits up to
        // 150 rounds of settle(100) for the surface JSON to be written.
        CloudAccountJobsTest.signedIn();
        File surface = new File(diagnosis.paths.ProfilePaths.getSurfaceJsonPath(RuntimeEnvironment.getApplication()));
        for (int i = 0; i < 150 && !surface.exists(); i++) {
            FrontEndConsole.settle(100);
        }
        // the sources that the cloud's replacement binds (repair/diagsource.json)
        assertTrue(DiagnosticApplicationPlugin.applicationContext.bpicManager.hasValueId("WX-1"));
    }

    @Test
    public void theLogsCollectorUploadsTheAppsLogsOnceSignedIn() throws Exception {
        CloudAccountJobsTest.signedIn();
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Naming the log by the current time keeps this run's report apart from any left in
        // received/applog before.
        String name = Long.toString(System.currentTimeMillis());
        File log = new File(diagnosis.paths.AppLogPaths.getAppLogPath(app), name + ".log");
        log.getParentFile().mkdirs();
        Files.write(log.toPath(), "W/app: a warning".getBytes("UTF-8"));
        // Saved here and restored in finally, so a default handler set while the service runs does
        // not outlive the test.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        try {
            // the system creates the service that the start asked for
            android.content.Intent intent;
            // Robolectric only records started services. The loop takes them off the queue until
            // it reaches the AppLogsCollector intent, and that service is then created by hand.
            do {
                intent = org.robolectric.Shadows.shadowOf(app).getNextStartedService();
            } while (intent.getComponent() == null || !intent.getComponent().getClassName().endsWith("AppLogsCollector"));
            org.robolectric.Robolectric.buildService(com.draronex.appcore.log.AppLogsCollector.class, intent).create();
            // the log is packed, put on the cloud's storage and reported
            String report = CloudAccountJobsTest.received("applog", "\"repGuid\":\"SN-0001" + name + ".zip\"");
            // repGuid joins the serial SN-0001 with the zip's name; the report gives the zip's
            // address under the cloud's oss storage, and the next line checks that the file itself
            // is there.
            assertTrue(report, report.contains("\"filePath\":\"https://localhost/oss/AppLogs/" + name + ".zip\""));
            assertTrue(new File(System.getProperty("cloud.data"), "oss/AppLogs/" + name + ".zip").isFile());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    @Test
    public void theLoginReportsTheDevicesPosition() throws Exception {
        FrontEndConsole.FrontEnd fe = start();
        // The current time makes the position unique to this run, so received cannot match a
        // report left earlier.
        String position = "48.1," + System.currentTimeMillis();
        File file = new File(diagnosis.paths.LocationPaths.getExternalLocationFilePath(RuntimeEnvironment.getApplication()));
        file.getParentFile().mkdirs();
        // The location file is written before activate and login, so the login already finds it.
        Files.write(file.toPath(), position.getBytes("UTF-8"));
        CloudAccountJobsTest.activate();
        await(fe, "login", "[]", "LOGIN_RESULT");
        CloudAccountJobsTest.received("location", "\"Position\":\"" + position + "\"");
    }

    @Test
    public void restAPIReportsTheRefusedConnection() throws Exception {
        String out = await(start(), "restAPI",
                "[\"http://localhost:9/api\",\"GET\",\"\"]", "REST_API_RESULT");
        // Nothing is expected to listen on port 9 of localhost; the refused connection gives
        // errorCode 20002, and the url is echoed back.
        assertTrue(out, out.contains("\"errorCode\":20002,") && out.contains("\"url\":\"http://localhost:9/api\""));
    }

    @Test
    public void restAPIFetchesThePageWithAGet() throws Exception {
        // Port 0 lets the system pick a free port, which getAddress reads back; a backlog of 0
        // means the system default.
        com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(
                new java.net.InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), 0), 0);
        // the page names the method it was asked with
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestMethod().getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String out = await(start(), "restAPI", "[\"http://localhost:" + server.getAddress().getPort() + "/api\",\"GET\",\"\"]",
                    "REST_API_RESULT");
            // The page's body is the request method, so data GET shows that the job sent a GET.
            assertTrue(out, out.contains("\"data\":\"GET\",\"errorCode\":0,"));
        } finally {
            // stop(0) closes the server at once, without waiting for open exchanges.
            server.stop(0);
        }
    }

    @Test
    public void shareFileToWechatWithoutWechat() throws Exception {
        String out = await(start(), "shareFileToWechat", "[\"/x.pdf\"]", "WECHAT_SHARE_RESULT");
        // With no WeChat on the emulated device, sharing answers 20002.
        assertTrue(out, out.contains("\"data\":{\"errorCode\":20002}"));
    }

    @Test
    public void openWechatMiniProgramWithoutWechat() throws Exception {
        FrontEndConsole.FrontEnd fe = start();
        // the reply goes to the channel that the front end's last commonPost named
        await(fe, "commonPost", "[{\"type\":\"getLocation\",\"data\":\"\"}]", "LOCATION_RESULT");
        String out = await(fe, "openWechatMiniProgram", "[]", "OPEN_WECHAT_STATE_RESULT");
        // Without WeChat the job answers 404.
        assertTrue(out, out.contains("\"data\":{\"errorCode\":404}"));
    }

    @Test
    public void appendBPICUrlBuildsTheSessionsUrl() throws Exception {
        FrontEndConsole.FrontEnd fe = start();
        // the BPIC configuration and the session that a login with BPIC support leaves behind
        File surface = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Diagnosis/profile/surface.json");
        surface.getParentFile().mkdirs();
        // surface.json names the valueId "v 1", whose space shows how the URL is encoded.
        Files.write(surface.toPath(), "{\"code\":0,\"data\":[{\"valueId\":\"v 1\"}]}".getBytes("UTF-8"));
        OperatingResult<LoginServiceResult> login = new OperatingResult<>();
        login.Result = new LoginServiceResult();
        login.Result.SessionID = "S1";
        // A login result with session S1 is set directly on the package loader and cleared in
        // finally, because the loader outlives the test.
        DiagnosticApplicationPlugin.applicationContext.packageLoader.loginResult = login;
        try {
            // the reply goes to the channel that the front end's last commonPost named
            await(fe, "commonPost", "[{\"type\":\"getLocation\",\"data\":\"\"}]", "LOCATION_RESULT");
            String out = await(fe, "appendBPICUrl", "[\"{\\\"appId\\\":\\\"a\\\",\\\"valueId\\\":\\\"v 1\\\"}\"]", "EVENT_BPIC_FINISH");
            // "v 1" appears form-encoded as v+1 and the session as sid=S1; the packid and lang
            // values are not checked.
            assertTrue(out, out.contains("/index.html?packid=") && out.contains("&valueId=v+1&type=BPIC&sid=S1&lang="));
        } finally {
            DiagnosticApplicationPlugin.applicationContext.packageLoader.loginResult = null;
        }
    }
}
