package com.peldatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.storage.BizDataDao;
import app.storage.MainDatabaseHelper;
import diagnosis.paths.DiagnosisPaths;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.nio.file.Files;

/** Login, activation, third-party accounts and other cloud account jobs, with no network. */
@RunWith(RobolectricTestRunner.class)
public class CloudAccountJobsTest {

    /** Runs the job and returns its output (messages unquoted) once it holds expect. */
    static String await(FrontEndConsole.FrontEnd fe, String action, String args, String expect) throws Exception {
        fe.call(action, args, 200);
        String out = "";
        for (int i = 0; i < 200 && !out.contains(expect); i++) {
            FrontEndConsole.settle(100);
            StringBuilder sb = new StringBuilder();
            synchronized (fe.output) {
                for (String line : fe.output) {
                    int at = line.indexOf(": \"");
                    sb.append(sb.length() == 0 ? "" : "\n").append(at < 0 ? line
                            : line.substring(0, at + 2) + new JSONArray("[" + line.substring(at + 2) + "]").getString(0));
                }
            }
            out = sb.toString();
        }
        return out;
    }

    static FrontEndConsole.FrontEnd start() throws Exception {
        return new FrontEndConsole.FrontEnd();
    }

    /** The device counts as activated once it holds a client id (as after an activation). */
    private static void activate() {
        DiagnosticApplicationPlugin.applicationContext.context.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE)
                .edit().putString("ClientID", "CLIENT-1").commit();
    }

    /** The app's manager outlives the test (one per process): leave it as found. */
    @After
    public void tearDown() {
        if (DiagnosticApplicationPlugin.applicationContext != null) {
            DiagnosticApplicationPlugin.applicationContext.context.getSharedPreferences("Cocos2dxPrefsFile",
                    Context.MODE_PRIVATE).edit().remove("ClientID").commit();
            bizDb().delete("diag_biz_data", "Guid IN (?, ?, ?, ?)", new String[] {"g1", "g2", "g3", "g9"});
        }
    }

    private static SQLiteDatabase bizDb() {
        return ((MainDatabaseHelper) BizDataDao.Holder.INSTANCE.dbHelper).getWritableDatabase();
    }

    private static void addAccount(String guid, String type, String account, long time, int flag) {
        ContentValues v = new ContentValues();
        v.put("Guid", guid);
        v.put("BusinessType", type);
        v.put("BusinessKey", account);
        v.put("BusinessData", new byte[] {1});
        v.put("AccountFlag", flag);
        v.put("UpdateTime", time);
        v.put("CreateTime", time);
        bizDb().insertOrThrow("diag_biz_data", null, v);
    }

    @Test
    public void checkActivatedFollowsTheClientId() throws Exception {
        FrontEndConsole.FrontEnd fe = start();
        assertEquals("OK: 0", await(fe, "checkActivated", "[]", "OK"));
        activate();
        assertEquals("OK: 1", await(fe, "checkActivated", "[]", "OK"));
    }

    @Test
    public void commonPostClearActiveDropsTheClientId() throws Exception {
        FrontEndConsole.FrontEnd fe = start();
        activate();
        assertEquals("OK: true", await(fe, "commonPost", "[{\"type\":\"clearActive\",\"data\":\"\"}]", "true"));
        assertEquals("", DiagnosticApplicationPlugin.applicationContext.context
                .getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE).getString("ClientID", null));
    }

    @Test
    public void loginAnswersAndReportsTheFailedLogin() throws Exception {
        FrontEndConsole.FrontEnd fe = start();
        activate();
        String out = await(fe, "login", "[]", "LOGIN_RESULT");
        assertTrue(out, out.startsWith("OK: \n"));
        assertTrue(out, out.contains("\"code\":\"LOGIN_RESULT\",\"data\":{\"ErrorCode\":"));
    }

    @Test
    public void refreshSubscriptionServiceLogsInAnew() throws Exception {
        FrontEndConsole.FrontEnd fe = start();
        activate();
        String out = await(fe, "refreshSubscriptionService", "[]", "LOGIN_RESULT");
        assertTrue(out, out.contains("\"code\":\"LOGIN_RESULT\",\"data\":{\"ErrorCode\":"));
    }

    @Test
    public void activateAdasFailsWithoutCloud() throws Exception {
        String out = await(start(), "activateAdas",
                "[{\"adasSerialNo\":\"A1\",\"activateCode\":\"C1\"}]", "EVENT_ADAS_ACTIVATE");
        assertTrue(out, out.contains("\"data\":{\"ErrorCode\":10001,\"success\":false}"));
    }

    @Test
    public void getAdasActivationStatusOnAnAdasModel() throws Exception {
        ShadowBuild.setModel("H6PRO");
        String out = await(start(), "getAdasActivationStatus", "[]", "EVENT_GET_ADAS_STATUS");
        assertTrue(out, out.contains("\"from\":\"getAdasActivationStatus\""));
    }

    @Test
    public void activateSubscriptionServiceFailsWithoutCloud() throws Exception {
        String out = await(start(), "activateSubscriptionService", "[\"CARD-1\"]", "ErrorCode");
        assertEquals("OK: {\"ErrorCode\":20001,\"success\":false}", out);
    }

    @Test
    public void activateThirdFailsWithoutCloud() throws Exception {
        String out = await(start(), "activateThird",
                "[{\"AType\":\"1\",\"SerialNo\":\"S1\",\"ThirdCode\":\"T1\"}]", "EVENT_THIRD_ACTIVATE");
        assertTrue(out, out.contains("\"data\":{\"ErrorCode\":10001,\"success\":false}"));
    }

    @Test
    public void isActivateThirdReadsTheStoredActivation() throws Exception {
        FrontEndConsole.FrontEnd fe = start();
        assertTrue(await(fe, "isActivateThird", "[]", "OK").contains("\"data\":false"));
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "profile/thirdactivate.json");
        Files.write(file.toPath(), "{\"AType\":\"1\",\"SerialNo\":\"S1\"}".getBytes("UTF-8"));
        assertTrue(await(fe, "isActivateThird", "[]", "OK").contains("\"data\":true"));
    }

    @Test
    public void domesticVerifyActivationFailsWithoutCloud() throws Exception {
        String out = await(start(), "domesticVerifyActivation",
                "[{\"Phone\":\"1\",\"SerialNo\":\"2\",\"ActivateCode\":\"3\",\"CaptchaCode\":\"4\"}]", "DOMESTIC_VERIFY");
        assertTrue(out, out.contains("{\"code\":\"DOMESTIC_VERIFY_ACTIVATION\",\"data\":{\"ErrorCode\":20001"));
    }

    @Test
    public void sendPhoneVerifyCodeGetsNoCloudResult() throws Exception {
        String out = await(start(), "sendPhoneVerifyCode",
                "[{\"Phone\":\"1\",\"SerialNo\":\"2\"}]", "SEND_PHONE_VERIFY_CODE");
        assertTrue(out, out.contains("{\"code\":\"SEND_PHONE_VERIFY_CODE\"}"));
    }

    @Test
    public void sendEmailFails() throws Exception {
        String out = await(start(), "sendEmail", "[\"s\",\"a@b.c\",\"body\"]", "SEND_MAIL_RESULT");
        assertTrue(out, out.contains("\"data\":{\"errorCode\":10101,\"state\":false}"));
    }

    @Test
    public void getExpertLoginTypeWithoutAnswer() throws Exception {
        String out = await(start(), "getExpertLoginType",
                "[{\"pno\":\"p\",\"loginno\":\"l\",\"pwd\":\"w\",\"diag_sno\":\"d\"}]", "EVENT_EXPERT_LOGIN_TYPE");
        assertTrue(out, out.contains("\"data\":{\"code\":0}"));
    }

    @Test
    public void checkFCAAutoAuthAccountFailsWithoutCloud() throws Exception {
        assertEquals("OK: 20001", await(start(), "checkFCAAutoAuthAccount", "[{}]", "OK"));
    }

    @Test
    public void getAreaAllowInfoWithoutCloud() throws Exception {
        String out = await(start(), "getAreaAllowInfo", "[]", "OK");
        assertTrue(out, out.contains("\"code\":\"EVENT_GET_AREA_ALLOWINFO\",\"data\":{\"sno\":\"\",\"state\":false"));
    }

    @Test
    public void bindSerialNoBindsTheSerialAtTheVdiService() throws Exception {
        // the VDI's local service (stubs/vdi) is reached only with more than one network interface
        String out = await(start(), "bindSerialNo", "[\"9870000001\"]", "EVENT_BOCSH_VDI_BIND");
        assertTrue(out, out.contains("{\"code\":\"EVENT_BOCSH_VDI_BIND\",\"data\":{\"bound\":true}"));
    }

    @Test
    public void bindSerialNoIsNotBound() throws Exception {
        String out = await(start(), "bindSerialNo", "[\"SN123\"]", "EVENT_BOCSH_VDI_BIND");
        assertTrue(out, out.contains("{\"code\":\"EVENT_BOCSH_VDI_BIND\",\"data\":{\"bound\":false}"));
    }

    @Test
    public void clearLingPaoCertificateDeletesTheCertificates() throws Exception {
        FrontEndConsole.FrontEnd fe = start();
        File cert = new File(DiagnosisPaths.getDraronexRootDir(RuntimeEnvironment.getApplication()), ".Cert/a.cer");
        cert.getParentFile().mkdirs();
        assertTrue(cert.createNewFile());
        assertEquals("OK: 0", await(fe, "clearLingPaoCertificate", "[]", "OK"));
        assertFalse(cert.getParentFile().exists());
    }

    @Test
    public void getThirdPartyAccountsGroupsTheAccountsByType() throws Exception {
        FrontEndConsole.FrontEnd fe = start();
        addAccount("g1", "FCA", "old", 100, 1);
        addAccount("g2", "FCA", "new", 200, 1);
        addAccount("g3", "FCA", "notAnAccount", 300, 0);
        String out = await(fe, "getThirdPartyAccounts", "[]", "OK");
        assertEquals("OK: {\"FCA\":[{\"id\":\"g2\",\"time\":200,\"account\":\"new\"},"
                + "{\"id\":\"g1\",\"time\":100,\"account\":\"old\"}]}", out);
    }

    @Test
    public void removeThirdPartyAccountDeletesTheRow() throws Exception {
        FrontEndConsole.FrontEnd fe = start();
        addAccount("g9", "FCA", "acc", 100, 1);
        assertEquals("OK: 1", await(fe, "removeThirdPartyAccount", "[\"g9\"]", "OK"));
        assertEquals("OK: 0", await(fe, "removeThirdPartyAccount", "[\"g9\"]", "OK"));
    }
}
