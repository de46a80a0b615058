package com.peldatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import app.archive.BlobCodec;
import com.draronex.appcore.recyclerview.csv.CSVDataTraceActivity;
import diagnosis.paths.RecordPaths;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;

/**
 * The VCI information and firmware jobs, through the stand-in VCI (stubs/native) or with none attached, and
 * the CSV file and data stream record / export / play jobs.
 */
@RunWith(RobolectricTestRunner.class)
public class VciDataJobsTest {

    /** The stand-in VCI is attached (the properties that stubs/native reads, as ./start.sh sets them). */
    static void attachVci() {
        System.setProperty("vci.serial", "9870000001");
        System.setProperty("vci.type", "0x38");
        System.setProperty("vci.version", "0x0105");
        System.setProperty("vehicle.vin", "TESTV000000000001");
        System.setProperty("selftest.failing", "12");
    }

    @After
    public void endTest() {
        detachVci();
    }

    static void detachVci() {
        for (String name : new String[] {"vci.serial", "vci.type", "vci.version", "vehicle.vin", "selftest.failing", "vehicle.voltage"}) {
            System.clearProperty(name);
        }
    }

    /** The front end enters its main page, where the app detects the VCI once. */
    static FrontEndConsole.FrontEnd startWithVci() throws Exception {
        attachVci();
        FrontEndConsole.FrontEnd fe = new FrontEndConsole.FrontEnd();
        fe.call("enterMainApplication", "[]", 500);
        for (int i = 0; i < 100 && DiagnosticApplicationPlugin.applicationContext.vciConnector.getActiveChannels().isEmpty(); i++) {
            FrontEndConsole.settle(100);
        }
        return fe;
    }

    /** The local firmware file for VCI type 0x38, of this version (u16 LE at 0x1002). */
    private static void localFirmware(int version) throws Exception {
        File bin = new File(RuntimeEnvironment.getApplication().getFilesDir(), "bins/vci38.bin");
        bin.getParentFile().mkdirs();
        byte[] bytes = new byte[0x1004];
        bytes[0x1002] = (byte) version;
        bytes[0x1003] = (byte) (version >> 8);
        Files.write(bin.toPath(), bytes);
    }

    private FrontEndConsole.FrontEnd start() throws Exception {
        return new FrontEndConsole.FrontEnd();
    }

    /** What the front end got since the last call, after ms went by. */
    private static String after(FrontEndConsole.FrontEnd fe, int ms) throws Exception {
        // the player keeps the record's pace in real time
        FrontEndConsole.settle(ms);
        synchronized (fe.output) {
            return String.join("\n", fe.output).replace("\\", "");
        }
    }

    private static String call(FrontEndConsole.FrontEnd fe, String action, String args) throws Exception {
        return fe.call(action, args).replace("\\", "");
    }

    private static File csvDir() {
        File dir = new File(RecordPaths.getCsvRecordsPath(RuntimeEnvironment.getApplication()));
        dir.mkdirs();
        return dir;
    }

    /** A data stream record file ("LXH-DATASTREAM", frame count, frames) whose frames have these titles. */
    private static String recordFile(String... titles) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("LXH-DATASTREAM");
        out.writeInt(titles.length);
        long prev = 0;
        for (int i = 0; i < titles.length; i++) {
            byte[] content = BlobCodec.encode("{\"title\":\"" + titles[i] + "\"}");
            long at = bytes.size();
            out.writeLong(1000 + 1500 * i);
            out.writeLong(prev);
            out.writeLong(at + 28 + content.length);
            out.writeInt(content.length);
            out.write(content);
            prev = at;
        }
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "stream.cds");
        Files.write(file.toPath(), bytes.toByteArray());
        return file.getPath();
    }

    @Test
    public void getVCIInfoReportsTheVcisAndTheLocalFirmware() throws Exception {
        localFirmware(0x0106);
        String out = call(startWithVci(), "getVCIInfo", "[]");
        assertTrue(out, out.contains("\"code\":\"VCI_INFO\"") && out.contains("\"vciFwVersion\":261")
                && out.contains("\"vciType\":56") && out.contains("\"localFwVersion\":262") && out.contains("\"vciName\":\"vci38\""));
    }

    @Test
    public void getVoltageReportsNoVoltageWithoutAVehicle() throws Exception {
        String out = call(start(), "getVoltage", "[]");
        assertTrue(out, out.contains("\"code\":\"VEHICLE_VOLTAGE\"") && !out.contains("\"data\""));
    }

    @Test
    public void getVoltageReportsTheVoltageThatTheSessionsVciReads() throws Exception {
        attachVci();
        System.setProperty("vehicle.voltage", "12300");
        FrontEndConsole.FrontEnd fe = start();
        // the session takes the VCI's channel as a run does before its package starts
        DiagnosticApplicationPlugin.applicationContext.diagnosticRunner.buildVciIfNecessary(null);
        String out = call(fe, "getVoltage", "[]");
        assertTrue(out, out.contains("\"code\":\"VEHICLE_VOLTAGE\",\"data\":{\"vehicleVoltage\":12300}"));
    }

    @Test
    public void vciFwUpgradeReportsNoChannelAndEndsTheRequest() throws Exception {
        FrontEndConsole.FrontEnd fe = start();
        fe.call("vciFwUpgrade", "[]", 500);
        String out = after(fe, 300);
        assertTrue(out, out.contains("\"code\":\"VCI_FW_UPGRADE\",\"data\":1"));
        assertFalse(DiagnosticApplicationPlugin.applicationContext.firmwareManager.isStarted());
    }

    @Test
    public void vciFwUpgradeDownloadsTheLocalFirmwareToTheVci() throws Exception {
        FrontEndConsole.FrontEnd fe = startWithVci();
        fe.call("vciFwUpgrade", "[]", 500);
        String out = after(fe, 500);
        assertTrue(out, out.contains("\"code\":\"VCI_FW_UPGRADE\",\"data\":2"));
        localFirmware(0x0106);
        fe.call("vciFwUpgrade", "[]", 500);
        out = after(fe, 500);
        assertTrue(out, out.contains("\"code\":\"VCI_FW_UPGRADE\",\"data\":0"));
    }

    @Test
    public void getCSVDataListListsOnlyTheCsvRecords() throws Exception {
        FrontEndConsole.FrontEnd fe = start();
        new File(csvDir(), "run1.csv").createNewFile();
        new File(csvDir(), "notes.txt").createNewFile();
        String out = call(fe, "getCSVDataList", "[]");
        assertTrue(out, out.contains("CSV_FILE_LIST") && out.contains("run1.csv") && !out.contains("notes.txt"));
    }

    @Test
    public void deleteCsvFilePathsDeletesTheFilesAndAnswersTheList() throws Exception {
        FrontEndConsole.FrontEnd fe = start();
        File gone = new File(csvDir(), "run1.csv");
        gone.createNewFile();
        new File(csvDir(), "run2.csv").createNewFile();
        String out = call(fe, "deleteCsvFilePaths", "[[\"" + gone.getPath() + "\"]]");
        assertFalse(gone.exists());
        assertTrue(out, out.contains("CSV_FILE_LIST") && out.contains("run2.csv") && !out.contains("run1.csv"));
    }

    @Test
    public void enterCsvPageOpensTheCsvTraceWithThePath() throws Exception {
        FrontEndConsole.FrontEnd fe = start();
        fe.call("enterCsvPage", "[\"/records/run1.csv\"]", 500);
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CSVDataTraceActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("/records/run1.csv", opened.getStringExtra("csvFilePath"));
    }

    @Test
    public void startDataStreamRecordFailsWithNoDiagnosisRunning() throws Exception {
        String out = call(start(), "startDataStreamRecord", "[]");
        assertTrue(out, out.contains("DATA_STREAM_RECORDER_STATE") && out.contains("\"optCode\":\"START\",\"state\":false"));
    }

    @Test
    public void stopDataStreamRecordAnswersStopped() throws Exception {
        String out = call(start(), "stopDataStreamRecord", "[]");
        assertTrue(out, out.contains("DATA_STREAM_RECORDER_STATE") && out.contains("\"optCode\":\"STOP\",\"state\":true"));
    }

    @Test
    public void startDataStreamExportFailsWithNoDiagnosisRunningAndNamesTheCsvFolder() throws Exception {
        String out = call(start(), "startDataStreamExport", "[\"run.csv\"]");
        assertTrue(out, out.contains("DATA_STREAM_EXPORTER_STATE") && out.contains("\"state\":false")
                && out.contains("\"exportPath\":\"" + csvDir().getPath() + "\""));
    }

    @Test
    public void stopDataStreamExportAnswersStopped() throws Exception {
        String out = call(start(), "stopDataStreamExport", "[]");
        assertTrue(out, out.contains("DATA_STREAM_EXPORTER_STATE") && out.contains("\"optCode\":\"STOP\",\"state\":true"));
    }

    @Test
    public void startDataStreamPlayPlaysTheRecordFrameByFrame() throws Exception {
        FrontEndConsole.FrontEnd fe = start();
        String out = call(fe, "startDataStreamPlay", "[\"" + recordFile("F1", "F2") + "\"]");
        assertTrue(out, out.contains("\"optCode\":\"START\"") && out.contains("\"frameCount\":2") && out.contains("F1"));
        out = after(fe, 4500);
        assertTrue(out, out.contains("\"optCode\":\"FRAME\"") && out.contains("F2")
                && out.indexOf("F2") < out.indexOf("\"optCode\":\"STOP\""));
        // a file that is not there
        out = call(fe, "startDataStreamPlay", "[\"/no/such.cds\"]");
        assertTrue(out, out.contains("\"errorCode\":40001"));
    }

    @Test
    public void pauseDataStreamPlayHoldsThePlayback() throws Exception {
        FrontEndConsole.FrontEnd fe = start();
        call(fe, "startDataStreamPlay", "[\"" + recordFile("F1", "F2", "F3") + "\"]");
        String out = call(fe, "pauseDataStreamPlay", "[]");
        assertTrue(out, out.contains("\"optCode\":\"PAUSE\",\"state\":true"));
        out = after(fe, 1500);
        assertFalse(out, out.contains("F3") || out.contains("STOP"));
    }

    @Test
    public void resumeDataStreamPlayGoesOnToTheEnd() throws Exception {
        FrontEndConsole.FrontEnd fe = start();
        assertTrue(call(fe, "resumeDataStreamPlay", "[]").contains("\"optCode\":\"RESUME\",\"state\":false"));
        call(fe, "startDataStreamPlay", "[\"" + recordFile("F1", "F2", "F3") + "\"]");
        call(fe, "pauseDataStreamPlay", "[]");
        after(fe, 1000);
        String out = call(fe, "resumeDataStreamPlay", "[]");
        assertTrue(out, out.contains("\"optCode\":\"RESUME\",\"state\":true"));
        out = after(fe, 6000);
        assertTrue(out, out.contains("F3") && out.contains("\"optCode\":\"STOP\""));
    }

    @Test
    public void commonPostSomeFrameDataShowsTheChosenFrame() throws Exception {
        FrontEndConsole.FrontEnd fe = start();
        call(fe, "startDataStreamPlay", "[\"" + recordFile("F1", "F2", "F3", "F4", "F5") + "\"]");
        call(fe, "pauseDataStreamPlay", "[]");
        String out = call(fe, "commonPost", "[{\"type\":\"someFrameData\",\"data\":\"3\"}]");
        assertTrue(out, out.contains("F3") && !out.contains("F4"));
        out = call(fe, "commonPost", "[{\"type\":\"someFrameData\",\"data\":\"1\"}]");
        assertTrue(out, out.contains("F1") && !out.contains("\"optCode\":\"STOP\""));
    }

    @Test
    public void stopDataStreamPlayStopsThePlayer() throws Exception {
        FrontEndConsole.FrontEnd fe = start();
        String out = call(fe, "stopDataStreamPlay", "[]");
        assertTrue(out, out.contains("\"optCode\":\"STOP\",\"state\":false"));
        call(fe, "startDataStreamPlay", "[\"" + recordFile("F1", "F2", "F3") + "\"]");
        out = call(fe, "stopDataStreamPlay", "[]");
        assertTrue(out, out.contains("\"optCode\":\"STOP\",\"state\":true"));
        out = after(fe, 4000);
        assertFalse(out, out.contains("F3"));
    }
}
