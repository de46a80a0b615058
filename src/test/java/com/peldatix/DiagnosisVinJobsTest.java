/*
 * Tests the VIN jobs: finding vehicles in the local VIN database once entering the main page has
 * downloaded it, installing the embedded database, uploading a VIN with and without a login, and
 * looking up a topology fault code's text. Each test calls through a FrontEnd and unquotes the
 * single output line with message. Waits poll the app's localVinManager and storageManager until
 * the downloaded files show up. Signed-in tests come from CloudAccountJobsTest, and the upload
 * test reads what the cloud server wrote under cloud.data's received/vin.
 */
package com.peldatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.draronex.appcore.DiagnosticAppManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Jobs on a vehicle's VIN and its fault codes: the local VIN database, uploads, topology lookups. */
@RunWith(RobolectricTestRunner.class)
public class DiagnosisVinJobsTest {

    private static void write(File file, String text) throws Exception {
        // The parent folders are created first so the write does not fail on a fresh files folder.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    /** The message of the output's one line, unquoted. */
    private static String message(String out) throws Exception {
        // Takes the text after the first ": " (the status prefix) and unquotes it by parsing it as
        // a one-element JSON array; this assumes the output is one line.
        return new JSONArray("[" + out.substring(out.indexOf(": ") + 2) + "]").getString(0);
    }

    /** Enters the main page, which fetches the newest VIN and vehicle databases, and waits for them. */
    private static void awaitDownloadedDatabases(FrontEndConsole.FrontEnd fe, DiagnosticAppManager app) throws Exception {
        // Only 500 ms are given to the call itself, since the downloads go on afterwards and are
        // waited for below.
        fe.call("enterMainApplication", "[]", 500);
        // Polls up to 300 times at 100 ms, about 30 s, until both a VIN database is located and
        // the vehicle database's version file exists.
        for (int i = 0; i < 300 && (app.localVinManager.locate() == null
                || !new File(app.storageManager.versionPath()).exists()); i++) {
            FrontEndConsole.settle(100);
        }
    }

    @Test
    public void findVehicleByVinReadsTheDownloadedVinDatabase() throws Exception {
        FrontEndConsole.FrontEnd fe = new FrontEndConsole.FrontEnd();
        DiagnosticAppManager app = DiagnosticApplicationPlugin.applicationContext;
        awaitDownloadedDatabases(fe, app);
        // The downloaded database reports 5.5.0, which sets it apart from the embedded 5.4.8
        // checked below.
        assertEquals("5.5.0", app.localVinManager.locate().getVersion());
        JSONObject info = new JSONObject(message(fe.call("findVehicleByVin", "[\"WVWZZZ1KZ8W000001\"]")));
        assertEquals("WVWZZZ1KZ8W000001", info.getString("vin"));
        JSONArray items = info.getJSONArray("items");
        assertEquals(1, items.length());
        JSONObject golf = items.getJSONObject(0);
        assertEquals("DG_GOLF", golf.getString("packageCode"));
        assertEquals("Golf", golf.getString("vehicleName"));
        assertEquals("Europe", golf.getString("category"));
        assertEquals(1, golf.getInt("isNegation"));
        // a VIN whose prefix the database does not hold finds nothing
        assertTrue(new JSONObject(message(fe.call("findVehicleByVin", "[\"JT1ABC\"]"))).isNull("items"));
    }

    @Test
    public void installEmbededVinDatabaseInstallsOneThatHoldsNoVehicles() throws Exception {
        FrontEndConsole.FrontEnd fe = new FrontEndConsole.FrontEnd();
        DiagnosticAppManager app = DiagnosticApplicationPlugin.applicationContext;
        // The answer comes at once with optStat BEGIN, and the install goes on after the call
        // returns.
        String out = fe.call("installEmbededVinDatabase", "[]");
        assertTrue(out, out.contains("\\\"optStat\\\":\\\"BEGIN\\\""));
        for (int i = 0; i < 100 && app.localVinManager.locate() == null; i++) {
            FrontEndConsole.settle(100);
        }
        assertEquals("5.4.8", app.localVinManager.locate().getVersion());
        // The embedded database holds no vehicles, so the same VIN that the downloaded one finds
        // yields null items here.
        assertTrue(new JSONObject(message(fe.call("findVehicleByVin", "[\"WVWZZZ1KZ8W000001\"]"))).isNull("items"));
    }

    @Test
    public void uploadVinNeedsALoginAndAVin() throws Exception {
        FrontEndConsole.FrontEnd fe = new FrontEndConsole.FrontEnd();
        String vin = new JSONObject().put("vin", "WVWZZZ1KZ8W000001").put("carmodel", "Golf").toString();
        // With no login the job answers errorCode 20004; with no VIN argument it answers 20107.
        String out = fe.call("uploadVin", new JSONArray().put(vin).toString());
        assertTrue(out, out.contains("UPLOAD_VIN_RESULT") && out.contains("\\\"errorCode\\\":20004"));
        out = fe.call("uploadVin", "[]");
        assertTrue(out, out.contains("UPLOAD_VIN_RESULT") && out.contains("\\\"errorCode\\\":20107"));
    }

    @Test
    public void uploadVinStoresThePictureAndTheVin() throws Exception {
        FrontEndConsole.FrontEnd fe = CloudAccountJobsTest.signedIn();
        File picture = new File(org.robolectric.RuntimeEnvironment.getApplication().getFilesDir(), "vin.jpg");
        write(picture, "picture");
        String vin = new JSONObject().put("vin", "WVWZZZ1KZ8W000001").put("carmodel", "Golf")
                .put("vinpic", picture.getPath()).toString();
        // The upload's result comes as a later event, so this waits for UPLOAD_VIN_RESULT instead
        // of taking the first output.
        String out = CloudAccountJobsTest.await(fe, "uploadVin", new JSONArray().put(vin).toString(), "UPLOAD_VIN_RESULT");
        assertTrue(out, out.contains("\"errorCode\":0") && out.contains("\"state\":true"));
        File[] reports = new File(System.getProperty("cloud.data"), "received/vin").listFiles();
        // Reads the last file in the listing as the newest received record, which must contain
        // both the VIN and the picture's file name.
        String last = new String(Files.readAllBytes(reports[reports.length - 1].toPath()), StandardCharsets.UTF_8);
        assertTrue(last, last.contains("\"vin\":\"WVWZZZ1KZ8W000001\"") && last.contains("vin.jpg"));
    }

    @Test
    public void topologyFaultCodeFindsTheCodesText() throws Exception {
        FrontEndConsole.FrontEnd fe = CloudAccountJobsTest.signedIn();
        // the answer goes to the callback that the front end's last commonPost named
        fe.call("commonPost", "[{\"type\":\"checkApp\",\"data\":\"\"}]", 500);
        // The code's text holds brand, ECU id and format as comma-separated key=value pairs.
        String out = fe.call("topologyFaultCode", "[{\"reqDtc\":[{\"text\":\"BRAND=VW&x,ECUID=0x1A,FORMAT=#1F\"}]}]");
        JSONObject event = new JSONObject(message(out));
        assertEquals("EVENT_TOPOLOGY_FIG_FAULT_CODE", event.getString("code"));
        // The event's data is itself a JSON string, so it is parsed a second time to read
        // ErrorCode and Result.
        JSONObject result = new JSONObject(event.getString("data"));
        assertEquals(0, result.getInt("ErrorCode"));
        assertTrue(result.toString(), result.getString("Result").contains("Engine control module: no signal"));
    }
}
