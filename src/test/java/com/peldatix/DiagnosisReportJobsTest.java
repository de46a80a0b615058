/*
 * Runs the front end's report jobs against the app's report DAO and checks their events and the
 * stored rows. Helpers build a row with the table's required columns, insert it through the DAO
 * and read its id back by guid. Each test then calls a job through a FrontEnd and pulls the named
 * event from the output's "OK: " lines. Results are checked both in the event payload and in the
 * database, through findReportById or getReportDetail. The DAO outlives a test, so endRun clears
 * currentReport after each one, and saveAutoScanReport depends on currentReport being set before
 * the call.
 */
package com.peldatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.archive.BlobCodec;

import com.draronex.appcore.report.DiagnosticReportDao;
import com.draronex.appcore.database.DiagnosticReportModel;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

/** Jobs on stored diagnosis reports: list, detail, update, save, remove. */
@RunWith(RobolectricTestRunner.class)
public class DiagnosisReportJobsTest {

    /** The app's manager outlives a test: leave no report of a run behind. */
    @After
    public void endRun() {
        // applicationContext is null when a test failed before any FrontEnd started the app, and
        // reports() would then throw instead of cleaning up.
        if (DiagnosticApplicationPlugin.applicationContext != null) {
            reports().currentReport = null;
        }
    }

    /**
     * Dereferences the static application context, so it works only after startApp has set
     * applicationContext; every test builds its FrontEnd before the first report helper runs.
     */
    private static DiagnosticReportDao reports() {
        return DiagnosticApplicationPlugin.applicationContext.diagnosticRunner.session.reportManager;
    }

    /** A report as a diagnosis run makes it (the table's required columns set). */
    private static DiagnosticReportModel report(String guid, String category) {
        DiagnosticReportModel m = new DiagnosticReportModel();
        m.rep_guid = guid;
        m.category = category;
        m.time = new Date();
        // One chained assignment gives all five required columns the same value "1".
        m.pack_id = m.pack_ver = m.app_ver = m.ui_ver = m.model = "1";
        return m;
    }

    /** A report as a finished diagnosis leaves it in the database; returns its id. */
    private static int addReport(String vehicle) {
        DiagnosticReportModel m = report("guid-" + vehicle, "DIAG");
        m.vehicle = vehicle;
        // The content is stored through BlobCodec; the detail job's "vin" (for example "VIN-Polo")
        // is this JSON decoded again.
        m.content = BlobCodec.encode("{\"vin\":\"VIN-" + vehicle + "\"}");
        assertTrue(reports().insertReport(m));
        // insertReport gives only a boolean, so the id is looked up by guid; the guid is "guid-"
        // plus the vehicle, so two reports of one vehicle would share it.
        return reports().findReportIdByGuid(m.rep_guid);
    }

    private static JSONObject event(String out, String code) throws Exception {
        // The first success line that holds the code wins. The text after "OK: " is a JSON string
        // literal, so wrapping it in brackets and parsing it as an array unquotes it, and the
        // unquoted text is then parsed as the event object.
        for (String line : out.split("\n")) {
            if (line.startsWith("OK: ") && line.contains(code)) {
                return new JSONObject(new org.json.JSONArray("[" + line.substring(4) + "]").getString(0));
            }
        }
        // The failure message carries the whole output, so a missing event shows what came back
        // instead.
        throw new AssertionError("no " + code + " in: " + out);
    }

    /** Stores a report and a VIN scan of the vehicle, then answers getDiagReports for the key. */
    private static JSONObject reportsBesideAVinScan(String vehicle, String key) throws Exception {
        FrontEndConsole.FrontEnd fe = new FrontEndConsole.FrontEnd();
        addReport(vehicle);
        // The scan has the same vehicle but category VINSCAN, so a condition on the vehicle alone
        // matches two rows, not one.
        DiagnosticReportModel scan = report("scan", "VINSCAN");
        scan.vehicle = vehicle;
        assertTrue(reports().insertReport(scan));
        // the key is the search condition; the app's reports outlive one test
        return event(fe.call("getDiagReports", "[\"" + key + "\", 0, 10]"), "DIAGNOSTIC_REPORT_SET").getJSONObject("data");
    }

    @Test
    public void getDiagReportsListsStoredReportsButNotVinScans() throws Exception {
        // Two rows match vehicle='Golf', yet total is 1: only the stored report is counted.
        JSONObject set = reportsBesideAVinScan("Golf", "vehicle='Golf'");
        assertEquals(1, set.getInt("total"));
        assertEquals("Golf", set.getJSONArray("data").getJSONObject(0).getString("vehicle"));
    }

    @Test
    public void getDiagReportsKeepsVinScansOutOfAKeyWithOr() throws Exception {
        // With an OR in the key the total stays 1, so the VIN scan stays out even when one side of
        // the OR matches its vehicle.
        JSONObject set = reportsBesideAVinScan("Jetta", "vehicle='Jetta' OR vehicle='Nothing'");
        assertEquals(1, set.getInt("total"));
    }

    @Test
    public void getDiagReportDetailSendsMasterAndDetail() throws Exception {
        FrontEndConsole.FrontEnd fe = new FrontEndConsole.FrontEnd();
        int id = addReport("Polo");
        // The answer pairs master (the row's columns) with detail (the decoded content), so both
        // the vehicle and the VIN can be checked in one event.
        JSONObject data = event(fe.call("getDiagReportDetail", "[" + id + "]"), "DIAGNOSTIC_REPORT_DETAIL").getJSONObject("data");
        assertEquals("Polo", data.getJSONObject("master").getString("vehicle"));
        assertEquals("VIN-Polo", data.getJSONObject("detail").getString("vin"));
    }

    @Test
    public void removeDiagReportDeletesTheRow() throws Exception {
        FrontEndConsole.FrontEnd fe = new FrontEndConsole.FrontEnd();
        int id = addReport("Up");
        // The whole answer is the plain string "1", with no event wrapper.
        assertEquals("OK: \"1\"", fe.call("removeDiagReport", "[" + id + "]"));
        assertNull(reports().database.findReportById(id));
    }

    @Test
    public void deleteAllDiagnoseReportsEmptiesTheTable() throws Exception {
        FrontEndConsole.FrontEnd fe = new FrontEndConsole.FrontEnd();
        int id = addReport("Fox");
        assertEquals("OK: \"SUCCESS\"", fe.call("deleteAllDiagnoseReports", "[]"));
        assertNull(reports().database.findReportById(id));
    }

    @Test
    public void updateDiagReportWritesRemarksAndCustomer() throws Exception {
        FrontEndConsole.FrontEnd fe = new FrontEndConsole.FrontEnd();
        int id = addReport("Lupo");
        // The job takes its report as a JSON string inside the argument array, not as a nested
        // object.
        String report = new JSONObject().put("reportId", id).put("remarks", "brakes").put("cust_name", "Ann").toString();
        String out = fe.call("updateDiagReport", new org.json.JSONArray().put(report).toString());
        assertTrue(event(out, "DIAGNOSTIC_REPORT_UPDATE_RESULT").getBoolean("data"));
        DiagnosticReportModel row = reports().database.findReportById(id);
        assertEquals("brakes", row.remarks);
        assertEquals("Ann", row.cust_name);
    }

    @Test
    public void updateDiagReportExWritesRemarksAndDetail() throws Exception {
        FrontEndConsole.FrontEnd fe = new FrontEndConsole.FrontEnd();
        int id = addReport("Bora");
        // master carries the row's columns and reportId, while detail replaces fields of the
        // encoded content; the assertions below check each one separately.
        String record = new JSONObject().put("master", new JSONObject().put("reportId", id).put("remarks", "ok"))
                .put("detail", new JSONObject().put("vin", "NEWVIN")).toString();
        String out = fe.call("updateDiagReportEx", new org.json.JSONArray().put(record).toString());
        assertTrue(event(out, "DIAGNOSTIC_REPORT_UPDATE_RESULT").getBoolean("data"));
        assertEquals("ok", reports().database.findReportById(id).remarks);
        assertEquals("NEWVIN", reports().getReportDetail(id, false).detail.getVin());
    }

    @Test
    public void theLoginUploadsTheReportsNotSyncedYet() throws Exception {
        FrontEndConsole.FrontEnd fe = new FrontEndConsole.FrontEnd();
        // The time suffix makes this run's VIN unique, so the match among the cloud's received
        // records is this run's upload.
        String vehicle = "Golf" + System.currentTimeMillis();
        int id = addReport(vehicle);
        CloudAccountJobsTest.activate();
        fe.call("login", "[]", 200);
        CloudAccountJobsTest.received("diagnoserecord", "\"VIN\":\"VIN-" + vehicle + "\"");
        // Polls up to 50 times at 100 ms, about 5 s, because the synced flag can be set after the
        // login's output has been collected.
        for (int i = 0; i < 50 && !reports().database.findReportById(id).synced; i++) {
            FrontEndConsole.settle(100);
        }
        assertTrue(reports().database.findReportById(id).synced);
    }

    @Test
    public void saveAutoScanReportStoresTheRunningReport() throws Exception {
        FrontEndConsole.FrontEnd fe = new FrontEndConsole.FrontEnd();
        DiagnosticReportModel running = report("running", "DIAG");
        running.content = BlobCodec.encode("{\"vin\":\"OLD\"}");
        // The job saves the manager's currentReport rather than a row named in its arguments;
        // endRun clears it again afterwards.
        reports().currentReport = running;
        String msg = new JSONObject().put("vin", "WVW123").put("reportName", "Scan 1").toString();
        String out = fe.call("saveAutoScanReport", new org.json.JSONArray().put(msg).toString());
        // The event's data is the saved report's guid, which is then used to find its row.
        assertEquals("running", event(out, "DIAGNOSTIC_SAVE_AUTOSCAN_REPORT_DETAIL").getString("data"));
        int id = reports().findReportIdByGuid("running");
        // reportName is stored in cust_name, and the message's vin replaces "OLD" in the encoded
        // content.
        assertEquals("Scan 1", reports().database.findReportById(id).cust_name);
        assertEquals("WVW123", reports().getReportDetail(id, false).detail.getVin());
    }
}
