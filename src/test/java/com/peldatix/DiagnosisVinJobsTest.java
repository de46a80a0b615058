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
        return new JSONArray("[" + out.substring(out.indexOf(": ") + 2) + "]").getString(0);
    }

    @Test
    public void findVehicleByVinReadsTheLongestMatchingPieceOfTheVinDatabase() throws Exception {
        FrontEndConsole.FrontEnd fe = new FrontEndConsole.FrontEnd();
        DiagnosticAppManager app = DiagnosticApplicationPlugin.applicationContext;
        // an installed VIN database: <version dir>/<VIN prefix>/<offset>_<segment>/piece.xda
        File vinDb = new File(app.localVinManager.dir, "20240101");
        File vehicleDb = new File(app.storageManager.vehicleDbPath());
        try {
            write(new File(vinDb, "version"), "1.0");
            write(new File(vinDb, "WVW/piece.xda"), "OTHER");
            write(new File(vinDb, "WVW/3_ZZZ/piece.xda"), "GOLF7,NOCODE");
            vehicleDb.getParentFile().mkdirs();
            SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(vehicleDb, null);
            db.execSQL("CREATE TABLE vinsearch(searchText TEXT, codeNo TEXT)");
            db.execSQL("CREATE TABLE vehicles(codeNo TEXT, categoryName TEXT, cn TEXT, tw TEXT, en TEXT)");
            db.execSQL("INSERT INTO vinsearch VALUES(?,?)", new Object[] {"GOLF7", "DG_GOLF"});
            db.execSQL("INSERT INTO vinsearch VALUES(?,?)", new Object[] {"OTHER", "DG_OTHER"});
            db.execSQL("INSERT INTO vehicles VALUES(?,?,?,?,?)", new Object[] {"DG_GOLF", "Europe", "Golf", "Golf", "Golf"});
            db.execSQL("INSERT INTO vehicles VALUES(?,?,?,?,?)", new Object[] {"DG_OTHER", "Europe", "X", "X", "X"});
            db.close();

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
        } finally {
            delete(vinDb);
            vehicleDb.delete();
        }
    }

    @Test
    public void uploadVinNeedsALoginAndAVin() throws Exception {
        FrontEndConsole.FrontEnd fe = new FrontEndConsole.FrontEnd();
        String vin = new JSONObject().put("vin", "WVWZZZ1KZ8W000001").put("carmodel", "Golf").toString();
        String out = fe.call("uploadVin", new JSONArray().put(vin).toString());
        assertTrue(out, out.contains("UPLOAD_VIN_RESULT") && out.contains("\\\"errorCode\\\":20004"));
        out = fe.call("uploadVin", "[]");
        assertTrue(out, out.contains("UPLOAD_VIN_RESULT") && out.contains("\\\"errorCode\\\":20107"));
    }

    @Test
    public void topologyFaultCodeAnswersAnErrorWithoutACloudSession() throws Exception {
        FrontEndConsole.FrontEnd fe = new FrontEndConsole.FrontEnd();
        // the answer goes to the callback that the front end's last commonPost named
        fe.call("commonPost", "[{\"type\":\"checkApp\",\"data\":\"\"}]", 500);
        String out = fe.call("topologyFaultCode", "[{\"reqDtc\":[{\"text\":\"BRAND=VW&x,ECUID=0x1A,FORMAT=#1F\"}]}]");
        JSONObject event = new JSONObject(message(out));
        assertEquals("EVENT_TOPOLOGY_FIG_FAULT_CODE", event.getString("code"));
        assertEquals(20001, new JSONObject(event.getString("data")).getInt("ErrorCode"));
    }
}
