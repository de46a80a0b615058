/*
 * Runs the diagnosis jobs through a FrontEnd and checks what they leave in the runner's session
 * and dispatcher. Input jobs are tested by placing a package in the session, starting the
 * dispatcher with processor 1 current, and reading the UserInput that the job leaves pending. Run
 * jobs are judged by their end message, a DIAGNOSTIC_DATA event with code 14 whose body carries
 * errorCode and errorText. For a full run a package is laid into the files folder, and
 * VciDataJobsTest attaches or detaches the VCI. endRun clears the session's package and the
 * current processor and stops the dispatcher, so the next test starts idle.
 */
package com.peldatix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.draronex.appcore.DiagnosticRunner;
import com.draronex.appcore.diagnosis.BaseProcessor;
import com.draronex.appcore.diagnosis.ProcessorDispatcher;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Jobs that run diagnosis packages (through the stand-in VCI and engine of stubs/native, or with no VCI) and
 * pass the user's answers to the running one.
 */
@RunWith(RobolectricTestRunner.class)
public class DiagnosisRunJobsTest {

    /**
     * Works only once a FrontEnd has started the app and set applicationContext.
     */
    private static DiagnosticRunner runner() {
        return DiagnosticApplicationPlugin.applicationContext.diagnosticRunner;
    }

    /** The app's manager outlives a test: leave no package running. */
    @After
    public void endRun() {
        // The VCI is detached even when the app never started, because this step sits outside the
        // null guard.
        VciDataJobsTest.detachVci();
        if (DiagnosticApplicationPlugin.applicationContext != null) {
            runner().session.packageInfo = null;
            runner().diagnosisDispatcher.currentProcessor = null;
            // stop(-1) ends the dispatcher started with start(-1) in input.
            runner().diagnosisDispatcher.stop(-1);
        }
    }

    /**
     * With a package running whose current step is not ready for input, runs the job and returns
     * the user input that it handed to the diagnosis (held until a step takes it).
     */
    private static BaseProcessor.UserInput input(String action, String args) throws Exception {
        FrontEndConsole.FrontEnd fe = new FrontEndConsole.FrontEnd();
        // Any package info in the session marks a package as running; only its application id is
        // filled in.
        DiagnosticPackageInfo running = new DiagnosticPackageInfo();
        running.setApplicationId("DG_TEST");
        runner().session.packageInfo = running;
        ProcessorDispatcher dispatcher = runner().diagnosisDispatcher;
        dispatcher.start(-1);
        // Processor 1 is made current directly, so the input is held as pendingRequest instead of
        // being consumed by a step.
        dispatcher.currentProcessor = (BaseProcessor) dispatcher.processors.get(1);
        // execute is called with a null callback because the result is read from the dispatcher,
        // not from the output.
        fe.plugin.execute(action, new JSONArray(args), null);
        // Polls up to 40 times at 50 ms, about 2 s. If nothing arrives, null is returned and
        // assertInput then fails on in.key.
        for (int i = 0; i < 40 && dispatcher.pendingRequest == null; i++) {
            FrontEndConsole.settle(50);
        }
        return dispatcher.pendingRequest;
    }

    /**
     * mode is -1 for the plain jobs and the step given as "pt" (or as the argument) for the Ex
     * jobs; values are the texts in order, or null.
     */
    private static void assertInput(int key, int mode, String[] values, BaseProcessor.UserInput in) {
        assertEquals(key, in.key);
        assertEquals(mode, in.mode);
        assertArrayEquals(values, in.values);
    }

    /** The DIAGNOSTIC_DATA end message (code 14) in the output, as JSON. */
    /** A package as a USB copy leaves it in the package folder: culture file, version folder, vehicle programs. */
    static void placePackage(String id, String version, String name) throws Exception {
        // The layout is files dir/DRARONEX/Vehicles/ID/VERSION, with the culture file en.cfg in
        // the ID folder holding the display name.
        File folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "DRARONEX/Vehicles/" + id + "/" + version);
        folder.mkdirs();
        Files.write(new File(folder.getParentFile(), "en.cfg").toPath(), name.getBytes(StandardCharsets.UTF_8));
        // Both program files are created empty; only their presence in the version folder is
        // needed here.
        new File(folder, "libscan.so").createNewFile();
        new File(folder, "libscan_x64.so").createNewFile();
    }

    private static JSONObject endMessage(String out) throws Exception {
        for (String line : out.split("\n")) {
            if (line.contains("DIAGNOSTIC_DATA")) {
                // substring(4) drops "OK: ". The data holds code, body (itself a JSON string) and
                // appId.
                JSONObject data = new JSONObject(new JSONArray("[" + line.substring(4) + "]").getString(0)).getJSONObject("data");
                assertEquals(14, data.getInt("code"));
                // appId is copied into the parsed body so a test can read errorCode, errorText and
                // appId from one object; optString gives "" when it is absent.
                return new JSONObject(data.getString("body")).put("appId", data.optString("appId"));
            }
        }
        throw new AssertionError("no end message in: " + out);
    }

    @Test
    public void diagnosticBackSendsTheBackKey() throws Exception {
        // The job takes no step, so mode stays -1 and no values are sent; 0xFFFC is the key the
        // test expects for back.
        assertInput(0xFFFC, -1, null, input("diagnosticBack", "[]"));
    }

    @Test
    public void diagnosticBackExSendsTheBackKeyToItsStep() throws Exception {
        // The single argument 9 becomes the input's mode.
        assertInput(0xFFFC, 9, null, input("diagnosticBackEx", "[9]"));
    }

    @Test
    public void diagnosticInputSendsKeyAndTexts() throws Exception {
        // The params strings are passed on as values in their order.
        assertInput(3, -1, new String[] {"12.5", "km"}, input("diagnosticInput", "[{\"key\":3,\"params\":[\"12.5\",\"km\"]}]"));
    }

    @Test
    public void diagnosticInputExSendsKeyAndTextsToItsStep() throws Exception {
        assertInput(3, 6, new String[] {"abc"}, input("diagnosticInputEx", "[{\"pt\":6,\"key\":3,\"params\":[\"abc\"]}]"));
    }

    @Test
    public void diagnosticSelectSendsKeyAndChoices() throws Exception {
        // Numeric params arrive as strings: [1,2] becomes {"1","2"}.
        assertInput(4, -1, new String[] {"1", "2"}, input("diagnosticSelect", "[{\"key\":4,\"params\":[1,2]}]"));
    }

    @Test
    public void diagnosticSelectExSendsKeyAndChoicesToItsStep() throws Exception {
        assertInput(4, 13, new String[] {"7"}, input("diagnosticSelectEx", "[{\"pt\":13,\"key\":4,\"params\":[7]}]"));
    }

    @Test
    public void diagnosticSelectListSendsTheSelectedItems() throws Exception {
        // The items array becomes the values; selectedCount 2 matches its two entries.
        assertInput(5, -1, new String[] {"0", "3"},
                input("diagnosticSelectList", "[{\"key\":5,\"selectedCount\":2,\"items\":[0,3]}]"));
    }

    @Test
    public void diagnosticSelectListExSendsTheSelectedItemsToItsStep() throws Exception {
        assertInput(5, 35, new String[] {"2"},
                input("diagnosticSelectListEx", "[{\"pt\":35,\"key\":5,\"selectedCount\":1,\"items\":[2]}]"));
    }

    // An empty name is answered at once, after the job has parsed its arguments into the session
    // (a named package: see runDiagnosticPackageRunsAPlacedPackageUntilItsVehicleProgramEnds).
    @Test
    public void runDiagnosticPackageEndsWhenNoPackageIsNamed() throws Exception {
        // With an empty name the end message comes at once with errorCode 10112, the code this
        // test expects when no package is named.
        JSONObject end = endMessage(new FrontEndConsole.FrontEnd().call("runDiagnosticPackage", "[\"\"]"));
        assertEquals(10112, end.getInt("errorCode"));
    }

    @Test
    public void runDiagnosticPackageRunsAPlacedPackageUntilItsVehicleProgramEnds() throws Exception {
        // The package must be on disk and the VCI attached before the FrontEnd starts, so that the
        // package service can find the package.
        placePackage("TESTCAR", "V1.00", "Test car");
        VciDataJobsTest.attachVci();
        FrontEndConsole.FrontEnd fe = new FrontEndConsole.FrontEnd();
        // the package service has started (it has sent the app its package tree)
        for (int i = 0; i < 100 && DiagnosticApplicationPlugin.applicationContext.packageCache.cachedSummary == null; i++) {
            // Polls up to 100 times at 50 ms until the package cache has its summary, which is the
            // sign the service sent the package tree.
            FrontEndConsole.settle(50);
        }
        // The call gets 10 s because the run goes through the VCI and the package's vehicle
        // program before it ends.
        JSONObject end = endMessage(fe.call("runDiagnosticPackage", "[\"TESTCAR\"]", 10000));
        assertEquals(0, end.getInt("errorCode"));
        assertEquals("R.text.DIAGNOSEEND", end.getString("errorText"));
        // The session's package is cleared at the end, so a second run in the same app session is
        // not seen as one already running.
        assertNull(runner().session.packageInfo);
        // the user runs it again in the same app session
        end = endMessage(fe.call("runDiagnosticPackage", "[\"TESTCAR\"]", 10000));
        assertEquals("R.text.DIAGNOSEEND", end.getString("errorText"));
    }

    @Test
    public void runDiagnosticPackageExTakesLabelAndAppId() throws Exception {
        // The four arguments are name, "0", label and application id; an empty name still ends at
        // once, yet label and id are already in the session.
        String out = new FrontEndConsole.FrontEnd().call("runDiagnosticPackageEx", "[\"\", \"0\", \"Scan\", \"APP1\"]");
        assertEquals(10112, endMessage(out).getInt("errorCode"));
        assertEquals("Scan", runner().session.pendingLabel);
        assertEquals("APP1", runner().session.applicationId);
    }

    @Test
    public void runDiagnosticPackageExOfAVirtualAppReportsTheMissingApp() throws Exception {
        // For this application id the run ends with errorCode 0, and the output names the external
        // app that is missing.
        String out = new FrontEndConsole.FrontEnd().call("runDiagnosticPackageEx", "[\"LXH_VIR_PDF_READER\", \"0\"]");
        assertEquals(0, endMessage(out).getInt("errorCode"));
        assertTrue(out, out.contains("EXT_APP_MISSED") && out.contains("com.diagnosishelper.A30ProPdfReader"));
    }

    @Test
    public void runDiagnosticLinkPackageEXTakesCultureAndLabel() throws Exception {
        // The culture comes second here and is stored in the session even though the empty name
        // ends the run.
        String out = new FrontEndConsole.FrontEnd().call("runDiagnosticLinkPackageEX", "[\"\", \"de-DE\", \"0\", \"Link\"]");
        assertEquals(10112, endMessage(out).getInt("errorCode"));
        assertEquals("de-DE", runner().session.culture);
        assertEquals("Link", runner().session.pendingLabel);
    }

    @Test
    public void runDiagnosticPackageTPTakesLabelAssemblyAndStartTime() throws Exception {
        // Five arguments: name, label, "3", an assembly text stored as extraJson, and a start time
        // in milliseconds parsed into a long.
        String out = new FrontEndConsole.FrontEnd().call("runDiagnosticPackageTP",
                "[\"\", \"Third\", \"3\", \"asm\", \"1700000000000\"]");
        assertEquals(10112, endMessage(out).getInt("errorCode"));
        assertEquals("Third", runner().session.pendingLabel);
        assertEquals("asm", runner().session.extraJson);
        assertEquals(1700000000000L, runner().session.startTime);
    }

    @Test
    public void startScanVinEndsWithoutAVci() throws Exception {
        // No VCI is attached (endRun detached it), so the VIN scan ends with appId LXH_VINSCAN and
        // errorCode 10111.
        JSONObject end = endMessage(new FrontEndConsole.FrontEnd().call("startScanVin", "[]", 5000));
        assertEquals("LXH_VINSCAN", end.getString("appId"));
        assertEquals(10111, end.getInt("errorCode"));
    }

    @Test
    public void startScanVinEndsWithTheVehiclesVin() throws Exception {
        VciDataJobsTest.attachVci();
        // Backslashes are removed so the JSON escaped inside event lines can be matched as plain
        // text.
        String out = new FrontEndConsole.FrontEnd().call("startScanVin", "[]", 10000).replace("\\", "");
        // The VIN in the event is the one reported by the attached VCI.
        assertTrue(out, out.contains("\"code\":\"VIN_SCAN_END\",\"data\":\"TESTV000000000001\""));
    }

    @Test
    public void stopScanVinAnswersNothingStopped() throws Exception {
        // With nothing running the job answers "0" at once.
        assertEquals("OK: \"0\"", new FrontEndConsole.FrontEnd().call("stopScanVin", "[]"));
    }

    @Test
    public void startSelfTestReportsEachItemAndTheFailingOne() throws Exception {
        VciDataJobsTest.attachVci();
        // The self test gets 15 s for its 26 items.
        String out = new FrontEndConsole.FrontEnd().call("startSelfTest", "[]", 15000).replace("\\", "");
        assertTrue(out, out.contains("\"code\":\"SELF_TEST_STATE\",\"data\":true"));
        // the model profile's 26 items, item 12 failing (selftest.failing)
        assertEquals(out, 26, out.split("SELF_TEST_RESULT", -1).length - 1);
        // split with limit -1 keeps trailing empty pieces, so pieces minus one counts every
        // occurrence: 26 results, 25 of them passing.
        assertEquals(out, 25, out.split("\"state\":true", -1).length - 1);
        assertTrue(out, out.contains("{\"item\":12,\"state\":false}"));
    }

    @Test
    public void forceStopEndsTheSelfTest() throws Exception {
        FrontEndConsole.FrontEnd fe = new FrontEndConsole.FrontEnd();
        DiagnosticPackageInfo selfTest = new DiagnosticPackageInfo();
        selfTest.setApplicationId("LXH_SELFTEST");
        // Marking the self-test package as running is enough for forceStop to end it; the call
        // then clears the session's package.
        runner().session.packageInfo = selfTest;
        fe.call("forceStop", "[]", 500);
        assertNull(runner().session.packageInfo);
    }

    @Test
    public void getTryoutTimesCountsTheUsedTries() throws Exception {
        FrontEndConsole.FrontEnd fe = new FrontEndConsole.FrontEnd();
        // The used tries are kept in the try_out table behind the tryout guard's connection.
        app.storage.CachedDbAccess tries = runner().tryoutGuard.connection;
        int allowed = DiagnosticApplicationPlugin.applicationContext.clientConfig.settings.store.getClientProfile().getTryoutTimes();
        // Records 3 used tries. The answer is the profile's allowed count minus 3; with 10
        // allowed, for example, the data is 7.
        tries.execute("INSERT OR REPLACE INTO try_out(dpkg_id,times) VALUES(?,?);", new Object[] {"ANY_DIAGNOSIS_PACKAGE", 3});
        try {
            String out = fe.call("getTryoutTimes", "[]");
            // The number sits in an escaped JSON string, hence the backslashed quotes, and the
            // trailing comma keeps 7 from matching 70.
            assertTrue(out, out.contains("RESERVED_TRYOUT_TIMES") && out.contains("\\\"data\\\":" + (allowed - 3) + ","));
        } finally {
            // The table is emptied even when the assertion fails, so later tests do not start with
            // used tries.
            tries.execute("DELETE FROM try_out;", null);
        }
    }

    @Test
    public void theImmoBoxTakesTheReplyToARequestThatSendsNoAddress() throws Exception {
        // Building a FrontEnd only starts the app, so that the dispatcher's processors exist; the
        // instance itself is not used.
        new FrontEndConsole.FrontEnd();
        com.draronex.appcore.diagnosis.ImmoProcessor immo =
                (com.draronex.appcore.diagnosis.ImmoProcessor) runner().diagnosisDispatcher.processors.get(21);
        // 0x80, two address bytes, data length 1, the data and the trailing byte
        byte[] reply = {(byte) 0x80, 0x12, 0x34, 0, 1, 0x55, 0x66};
        // No bytes are pending. The reply is one 0x80 byte, two address bytes, a two-byte length
        // of 1, one data byte and one trailing byte, 1+2+2+1+1 = 7, so a complete frame spans all
        // 7 bytes.
        java.util.List frames = immo.parseFrames(new byte[0], reply, reply.length);
        com.draronex.appcore.diagnosis.ImmoProcessor.FrameInfo frame = (com.draronex.appcore.diagnosis.ImmoProcessor.FrameInfo) frames.get(0);
        assertTrue(frame.complete);
        assertEquals(reply.length, frame.length);
    }
}
