/*
 * Drives the app's cloud account jobs through a FrontEndConsole front end and checks the replies
 * against a local replacement of the cloud, whose data folder the system property cloud.data
 * names. Each test starts a front end and, if it needs to, marks the device activated by writing a
 * client id into the Cocos2dxPrefsFile preferences. It then calls a job by name with JSON
 * arguments and polls the gathered output with await until an expected marker shows. Some tests
 * also seed the diag_biz_data table or files, or read what the cloud's replacement stored under
 * received or outbox. Because the app's context and database persist across tests in the process,
 * tearDown removes the client id and the seeded rows.
 */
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
        // Issues the call once; everything after this only reads fe.output, which gathers the
        // lines the job answers and emits.
        fe.call(action, args, 200);
        String out = "";
        // Polls at most 200 times, calling settle(100) before each read, and stops as soon as the
        // rebuilt text holds expect. If it never does, the last text is still returned, so the
        // caller's assertion fails and shows what did arrive.
        for (int i = 0; i < 200 && !out.contains(expect); i++) {
            FrontEndConsole.settle(100);
            // The text is rebuilt from the whole list on each pass, so it always holds every line
            // gathered so far, not only the new ones.
            StringBuilder sb = new StringBuilder();
            // Iterates while holding the list's monitor, the same lock that any code synchronizing
            // on fe.output takes, so the list is not walked while such code changes it.
            synchronized (fe.output) {
                for (String line : fe.output) {
                    // A line such as OK: "a\"b" carries a JSON string literal after the colon and
                    // space, and at points at that colon.
                    int at = line.indexOf(": \"");
                    // Keeps the prefix up to and including ": " and decodes the literal by parsing
                    // it as the only element of a JSON array: OK: "a\"b" becomes OK: a"b, and OK:
                    // "" becomes OK: followed by nothing. Lines without the marker stay unchanged,
                    // and lines are joined with a newline.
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

    /**
     * A started app whose device signed in to the cloud's replacement (activated, then logged in): the tests
     * begin behind the activation check.
     */
    static FrontEndConsole.FrontEnd signedIn() throws Exception {
        FrontEndConsole.FrontEnd fe = start();
        activate();
        String out = await(fe, "login", "[]", "LOGIN_RESULT");
        // ErrorCode 0 in the LOGIN_RESULT event shows that the cloud's replacement accepted
        // CLIENT-1; every test that starts with signedIn relies on this session.
        assertTrue(out, out.contains("\"code\":\"LOGIN_RESULT\",\"data\":{\"ErrorCode\":0,"));
        return fe;
    }

    /** Waits until a request that the cloud's replacement stored under received/FOLDER holds text; returns it. */
    static String received(String folder, String text) throws Exception {
        // Polls up to 300 rounds, with settle(100) between them. listFiles gives null while the
        // folder does not exist yet, and that case is treated as an empty folder.
        for (int i = 0; i < 300; i++) {
            File[] files = new File(System.getProperty("cloud.data"), "received/" + folder).listFiles();
            for (File file : files == null ? new File[0] : files) {
                String content = new String(Files.readAllBytes(file.toPath()), "UTF-8");
                // Returns the first file whose UTF-8 text holds the marker. Files are scanned in
                // listFiles order, which is unspecified, so the marker should match only one
                // request.
                if (content.contains(text)) {
                    return content;
                }
            }
            FrontEndConsole.settle(100);
        }
        throw new AssertionError("the cloud received no " + text + " under " + folder);
    }

    /** The device counts as activated once it holds a client id (as after an activation). */
    static void activate() {
        // commit writes synchronously, so a job started right after this already sees the id;
        // CLIENT-1 is the id the cloud's devices file holds, as the login test shows.
        DiagnosticApplicationPlugin.applicationContext.context.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE)
                .edit().putString("ClientID", "CLIENT-1").commit();
    }

    /** The app's manager outlives the test (one per process): leave it as found. */
    @After
    public void tearDown() {
        // applicationContext stays null until some test has started a front end, and then there is
        // nothing to undo.
        if (DiagnosticApplicationPlugin.applicationContext != null) {
            DiagnosticApplicationPlugin.applicationContext.context.getSharedPreferences("Cocos2dxPrefsFile",
                    Context.MODE_PRIVATE).edit().remove("ClientID").commit();
            // Removes every Guid that addAccount receives in these tests, so the listing test sees
            // only its own rows and no later test meets them.
            bizDb().delete("diag_biz_data", "Guid IN (?, ?, ?, ?)", new String[] {"g1", "g2", "g3", "g9"});
        }
    }

    private static SQLiteDatabase bizDb() {
        // Takes the DAO singleton's helper as a MainDatabaseHelper so the tests write to
        // diag_biz_data directly, without going through the jobs under test.
        return ((MainDatabaseHelper) BizDataDao.Holder.INSTANCE.dbHelper).getWritableDatabase();
    }

    /**
     * Seeds one diag_biz_data row. The listing test shows that flag 1 marks a third-party account,
     * and that the time, stored in both UpdateTime and CreateTime, orders the list.
     */
    private static void addAccount(String guid, String type, String account, long time, int flag) {
        ContentValues v = new ContentValues();
        v.put("Guid", guid);
        v.put("BusinessType", type);
        v.put("BusinessKey", account);
        v.put("BusinessData", new byte[] {1});
        v.put("AccountFlag", flag);
        v.put("UpdateTime", time);
        v.put("CreateTime", time);
        // insertOrThrow raises an SQLException instead of returning -1, so a failed seed stops the
        // test at once.
        bizDb().insertOrThrow("diag_biz_data", null, v);
    }

    @Test
    public void checkActivatedFollowsTheClientId() throws Exception {
        FrontEndConsole.FrontEnd fe = start();
        // Before activate no client id is stored, so checkActivated answers 0; after it the same
        // front end answers 1, with no restart.
        assertEquals("OK: 0", await(fe, "checkActivated", "[]", "OK"));
        activate();
        assertEquals("OK: 1", await(fe, "checkActivated", "[]", "OK"));
    }

    @Test
    public void commonPostClearActiveDropsTheClientId() throws Exception {
        FrontEndConsole.FrontEnd fe = start();
        activate();
        // The data field is sent as an empty string; the job answers true once it has cleared the
        // id.
        assertEquals("OK: true", await(fe, "commonPost", "[{\"type\":\"clearActive\",\"data\":\"\"}]", "true"));
        // After clearActive the key holds an empty string instead of being removed, so getString
        // returns that value rather than the null default.
        assertEquals("", DiagnosticApplicationPlugin.applicationContext.context
                .getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE).getString("ClientID", null));
    }

    @Test
    public void loginAnswersAKnownDeviceAndRefusesAnUnknownOne() throws Exception {
        FrontEndConsole.FrontEnd fe = start();
        activate();
        String out = await(fe, "login", "[]", "LOGIN_RESULT");
        // The call's own reply is an empty string literal, which await unquotes to "OK: " followed
        // by the newline before the LOGIN_RESULT event.
        assertTrue(out, out.startsWith("OK: \n"));
        assertTrue(out, out.contains("\"code\":\"LOGIN_RESULT\",\"data\":{\"ErrorCode\":0,"));
        // SN-0001 is the serial that the cloud's replacement holds for CLIENT-1.
        assertTrue(out, out.contains("\"SerialNo\":\"SN-0001\""));
        assertEquals("OK: 1", await(fe, "checkActivated", "[]", "OK"));
        // a client id that the cloud's devices file doesn't hold
        DiagnosticApplicationPlugin.applicationContext.context.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE)
                .edit().putString("ClientID", "CLIENT-9").commit();
        // This is a second login in the same front end; ErrorCode 20103 is the refusal for a
        // client id the cloud does not know.
        out = await(fe, "login", "[]", "LOGIN_RESULT");
        assertTrue(out, out.contains("\"code\":\"LOGIN_RESULT\",\"data\":{\"ErrorCode\":20103,"));
    }

    @Test
    public void refreshSubscriptionServiceLogsInAnew() throws Exception {
        FrontEndConsole.FrontEnd fe = start();
        activate();
        // The job answers through the same LOGIN_RESULT event as login, and that event carries the
        // profile's NickName.
        String out = await(fe, "refreshSubscriptionService", "[]", "LOGIN_RESULT");
        assertTrue(out, out.contains("\"code\":\"LOGIN_RESULT\",\"data\":{\"ErrorCode\":0,"));
        assertTrue(out, out.contains("\"NickName\":\"Workshop One\""));
    }

    @Test
    public void activateAdasIsRefused() throws Exception {
        String out = await(start(), "activateAdas",
                "[{\"adasSerialNo\":\"A1\",\"activateCode\":\"C1\"}]", "EVENT_ADAS_ACTIVATE");
        // ErrorCode 2 is the refusal that the activation jobs in these tests share.
        assertTrue(out, out.contains("\"data\":{\"ErrorCode\":2,"));
    }

    @Test
    public void getAdasActivationStatusOnAnAdasModel() throws Exception {
        // Sets Build.MODEL before signedIn, so the app starts with H6PRO as its model.
        ShadowBuild.setModel("H6PRO");
        FrontEndConsole.FrontEnd fe = signedIn();
        String out = await(fe, "getAdasActivationStatus", "[]", "EVENT_GET_ADAS_STATUS");
        // Only the event's origin is checked here, not any activation state.
        assertTrue(out, out.contains("\"from\":\"getAdasActivationStatus\""));
    }

    @Test
    public void activateSubscriptionServiceIsRefused() throws Exception {
        String out = await(start(), "activateSubscriptionService", "[\"CARD-1\"]", "ErrorCode");
        // This job answers in the call's own reply rather than in an event, so the reply begins
        // with the error object.
        assertTrue(out, out.startsWith("OK: {\"ErrorCode\":2,"));
    }

    @Test
    public void activateThirdIsRefused() throws Exception {
        String out = await(start(), "activateThird",
                "[{\"AType\":\"1\",\"SerialNo\":\"S1\",\"ThirdCode\":\"T1\"}]", "EVENT_THIRD_ACTIVATE");
        assertTrue(out, out.contains("\"data\":{\"ErrorCode\":2,"));
        // A refused activation leaves no profile/thirdactivate.json behind, and that is the file
        // isActivateThird reads.
        assertFalse(new File(RuntimeEnvironment.getApplication().getFilesDir(), "profile/thirdactivate.json").exists());
    }

    @Test
    public void isActivateThirdReadsTheStoredActivation() throws Exception {
        FrontEndConsole.FrontEnd fe = start();
        // With no stored file, data is false.
        assertTrue(await(fe, "isActivateThird", "[]", "OK").contains("\"data\":false"));
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "profile/thirdactivate.json");
        // Files.write creates no folders, so the profile folder must already exist under filesDir
        // once the front end has started; this content with AType and SerialNo is read as an
        // activation.
        Files.write(file.toPath(), "{\"AType\":\"1\",\"SerialNo\":\"S1\"}".getBytes("UTF-8"));
        assertTrue(await(fe, "isActivateThird", "[]", "OK").contains("\"data\":true"));
    }

    @Test
    public void domesticVerifyActivationIsRefused() throws Exception {
        FrontEndConsole.FrontEnd fe = start();
        String out = await(fe, "domesticVerifyActivation",
                "[{\"Phone\":\"1\",\"SerialNo\":\"2\",\"ActivateCode\":\"3\",\"CaptchaCode\":\"4\"}]", "DOMESTIC_VERIFY");
        assertTrue(out, out.contains("{\"code\":\"DOMESTIC_VERIFY_ACTIVATION\",\"data\":{\"ErrorCode\":2,"));
        // The refusal leaves the device unactivated.
        assertEquals("OK: 0", await(fe, "checkActivated", "[]", "OK"));
    }

    @Test
    public void sendPhoneVerifyCodeGetsACode() throws Exception {
        String out = await(start(), "sendPhoneVerifyCode",
                "[{\"Phone\":\"1\",\"SerialNo\":\"2\"}]", "SEND_PHONE_VERIFY_CODE");
        assertTrue(out, out.contains("{\"code\":\"SEND_PHONE_VERIFY_CODE\",\"data\":{\"ErrorCode\":0,"));
        // Only the presence of a Signature field is checked, not its value.
        assertTrue(out, out.contains("\"Signature\":"));
    }

    @Test
    public void commonPostSendPhoneCheckCodeThenValidateContactWay() throws Exception {
        FrontEndConsole.FrontEnd fe = signedIn();
        String out = await(fe, "commonPost", "[{\"type\":\"SendPhoneCheckCode\",\"data\":\"5550100\"}]", "COMMON_POST");
        // The regex requires a six-digit CheckCode, and (?s) lets .* cross the newlines that await
        // puts between lines.
        assertTrue(out, out.matches("(?s).*\"data\":\\{\"CheckCode\":\"\\d{6}\".*"));
        // The data field is itself JSON text, so its quotes are escaped twice: once for the Java
        // string and once inside the outer JSON. Validating the number the code was just sent to
        // gives ErrorCode 0, and another number gives 3.
        out = await(fe, "commonPost", "[{\"type\":\"ValidateContactWay\",\"data\":\"{\\\"Phone\\\":\\\"5550100\\\"}\"}]", "COMMON_POST");
        assertTrue(out, out.contains("\"data\":{\"ErrorCode\":0,"));
        out = await(fe, "commonPost", "[{\"type\":\"ValidateContactWay\",\"data\":\"{\\\"Phone\\\":\\\"5550199\\\"}\"}]", "COMMON_POST");
        assertTrue(out, out.contains("\"data\":{\"ErrorCode\":3,"));
    }

    @Test
    public void commonPostSendEmailCheckCode() throws Exception {
        FrontEndConsole.FrontEnd fe = signedIn();
        String out = await(fe, "commonPost", "[{\"type\":\"SendEmailCheckCode\",\"data\":\"a@b.c\"}]", "COMMON_POST");
        assertTrue(out, out.matches("(?s).*\"data\":\\{\"ErrorCode\":0,.*\"CheckCode\":\"\\d{6}\".*"));
    }

    @Test
    public void commonPostActivateAccountIsRefused() throws Exception {
        String out = await(start(), "commonPost", "[{\"type\":\"activateAccount\",\"data\":\"{\\\"SerialNo\\\":\\\"SN-0001\\\"}\"}]",
                "ACCOUNT_ACTIVATE_RESULT");
        // This refusal comes as errorCode 20101, in lower case, inside ACCOUNT_ACTIVATE_RESULT.
        assertTrue(out, out.contains("\"errorCode\":20101"));
    }

    @Test
    public void commonPostActivateInformationIsRefused() throws Exception {
        String out = await(start(), "commonPost", "[{\"type\":\"activateInformation\",\"data\":\"{}\"}]", "EVENT_ACTIVATECALL_BACK");
        // Data 0 is the refusal for activateInformation.
        assertTrue(out, out.contains("{\"code\":\"EVENT_ACTIVATECALL_BACK\",\"data\":0,"));
    }

    @Test
    public void loginDownloadChecksTheAccount() throws Exception {
        FrontEndConsole.FrontEnd fe = start();
        // The argument is JSON text held in a JSON array's string. expert1 with secret1 is an
        // account the cloud's replacement knows and answers "0"; a wrong password answers "3".
        String out = await(fe, "loginDownload", "[\"{\\\"accountNumber\\\":\\\"expert1\\\",\\\"accountPassword\\\":\\\"secret1\\\"}\"]",
                "EVENT_USER_ADVANCED_LOGIN");
        assertTrue(out, out.contains("{\"code\":\"EVENT_USER_ADVANCED_LOGIN\",\"data\":\"0\""));
        out = await(fe, "loginDownload", "[\"{\\\"accountNumber\\\":\\\"expert1\\\",\\\"accountPassword\\\":\\\"wrong\\\"}\"]",
                "EVENT_USER_ADVANCED_LOGIN");
        assertTrue(out, out.contains("{\"code\":\"EVENT_USER_ADVANCED_LOGIN\",\"data\":\"3\""));
    }

    @Test
    public void sendEmailPutsTheMailIntoTheOutbox() throws Exception {
        String out = await(start(), "sendEmail", "[\"subject 1\",\"a@b.c\",\"body\"]", "SEND_MAIL_RESULT");
        assertTrue(out, out.contains("\"data\":{\"errorCode\":0,\"state\":true}"));
        boolean found = false;
        // Every file in the outbox is checked, since other tests leave mails there too, and found
        // turns true once any one of them holds both the subject and the recipient.
        for (File mail : new File(System.getProperty("cloud.data"), "outbox").listFiles(File::isFile)) {
            String text = new String(Files.readAllBytes(mail.toPath()), "UTF-8");
            found |= text.contains("\"subject\":\"subject 1\"") && text.contains("\"emails\":\"a@b.c\"");
        }
        assertTrue(found);
    }

    @Test
    public void sendEmailSendsEveryAttachment() throws Exception {
        // The two attachments are created in the reports folder, which mkdirs creates if it is
        // absent.
        File reports = new File(diagnosis.paths.ReportPaths.getReportsPath(RuntimeEnvironment.getApplication()));
        reports.mkdirs();
        Files.write(new File(reports, "r1.txt").toPath(), "one".getBytes("UTF-8"));
        Files.write(new File(reports, "r2.txt").toPath(), "two".getBytes("UTF-8"));
        // Each attachment is passed as an absolute path after the subject, the recipient and the
        // body.
        String out = await(start(), "sendEmail", "[\"subject 2\",\"a@b.c\",\"body\",\"" + reports + "/r1.txt\",\"" + reports + "/r2.txt\"]", "SEND_MAIL_RESULT");
        assertTrue(out, out.contains("\"state\":true"));
        String sent = "";
        for (File mail : new File(System.getProperty("cloud.data"), "outbox").listFiles(File::isFile)) {
            String text = new String(Files.readAllBytes(mail.toPath()), "UTF-8");
            // If several mails match, the last one in listing order wins; the subject "subject 2"
            // belongs only to this test.
            sent = text.contains("\"subject\":\"subject 2\"") ? text : sent;
        }
        // The sent mail names each attachment with something in front of _r1.txt and _r2.txt, so
        // only these endings are checked.
        assertTrue(sent, sent.contains("_r1.txt") && sent.contains("_r2.txt"));
    }

    @Test
    public void getExpertLoginTypeChecksTheAccount() throws Exception {
        FrontEndConsole.FrontEnd fe = start();
        String out = await(fe, "getExpertLoginType",
                "[{\"pno\":\"p\",\"loginno\":\"expert1\",\"pwd\":\"secret1\",\"diag_sno\":\"d\"}]", "EVENT_EXPERT_LOGIN_TYPE");
        // expert1 with secret1 answers code 0, data "true" and msg "2"; unknown credentials answer
        // code 3 and "false".
        assertTrue(out, out.contains("\"data\":{\"code\":0,\"data\":\"true\",\"msg\":\"2\"}"));
        out = await(fe, "getExpertLoginType",
                "[{\"pno\":\"p\",\"loginno\":\"l\",\"pwd\":\"w\",\"diag_sno\":\"d\"}]", "EVENT_EXPERT_LOGIN_TYPE");
        assertTrue(out, out.contains("\"data\":{\"code\":3,\"data\":\"false\""));
    }

    @Test
    public void checkFCAAutoAuthAccountSignsInWithTheOemAccount() throws Exception {
        FrontEndConsole.FrontEnd fe = signedIn();
        // With a cloud session, tech1 with secret1 is accepted and the job answers 0, while a
        // wrong password answers 2.
        assertEquals("OK: 0", await(fe, "checkFCAAutoAuthAccount",
                "[{\"Username\":\"tech1\",\"Password\":\"secret1\",\"RememberMe\":\"1\"}]", "OK"));
        assertEquals("OK: 2", await(fe, "checkFCAAutoAuthAccount",
                "[{\"Username\":\"tech1\",\"Password\":\"wrong\"}]", "OK"));
    }

    @Test
    public void checkFCAAutoAuthAccountNeedsACloudLogin() throws Exception {
        // Without activation and login the job answers 20001, even for empty credentials.
        assertEquals("OK: 20001", await(start(), "checkFCAAutoAuthAccount", "[{}]", "OK"));
    }

    @Test
    public void getAreaAllowInfoStoresWhatTheZoneRulesAllow() throws Exception {
        FrontEndConsole.FrontEnd fe = signedIn();
        // location.txt holds a country and a city separated by a comma.
        File location = new File(RuntimeEnvironment.getApplication().getFilesDir(), "location.txt");
        Files.write(location.toPath(), "DE,Berlin".getBytes("UTF-8"));
        // The first call's answer is ignored. settle(1000) lets the check store its result, and
        // the second call then reports that stored state.
        await(fe, "getAreaAllowInfo", "[]", "OK");
        FrontEndConsole.settle(1000);
        assertTrue(await(fe, "getAreaAllowInfo", "[]", "OK").contains("\"state\":true"));
        // the rules refuse a position in CN: the stored state turns false
        Files.write(location.toPath(), "CN,Beijing".getBytes("UTF-8"));
        await(fe, "getAreaAllowInfo", "[]", "OK");
        FrontEndConsole.settle(1000);
        assertTrue(await(fe, "getAreaAllowInfo", "[]", "OK").contains("\"state\":false"));
    }

    @Test
    public void bindSerialNoBindsTheSerialAtTheVdiService() throws Exception {
        // the VDI's local service (stubs/vdi) is reached only with more than one network interface
        String out = await(start(), "bindSerialNo", "[\"9870000001\"]", "EVENT_BOCSH_VDI_BIND");
        // This serial is bound at the stub service; bindSerialNoIsNotBound shows that SN123 is
        // not.
        assertTrue(out, out.contains("{\"code\":\"EVENT_BOCSH_VDI_BIND\",\"data\":{\"bound\":true}"));
    }

    @Test
    public void theVdiServiceIsReachedAgainAfterTheConnectionDrops() throws Exception {
        start();
        // The client belongs to the controller's singleton, so the serialNo set here would outlast
        // the test if the finally block did not restore it.
        pelvadex.PelvadexClient client = pelvadex.PelvadexController.getInstance().client;
        // a serial as bindSerialNo takes it, which the service answers
        String serialNo = client.serialNo;
        client.serialNo = "9870000001";
        try {
            // The second round shows that reconnect opens a new connection after close dropped the
            // first.
            for (int round = 0; round < 2; round++) {
                // the first connection, then the one after it dropped
                pelvadex.PelvadexController.getInstance().reconnect();
                // Waits up to 50 rounds of settle(100) for the connection to open.
                for (int i = 0; i < 50 && !client.isOpen(); i++) {
                    FrontEndConsole.settle(100);
                }
                assertTrue("round " + round, client.isOpen());
                client.close();
                // the receive task of the dropped connection ends before the next round
                FrontEndConsole.settle(500);
            }
        } finally {
            // Closing again covers a failed assertion that left the connection open, and serialNo
            // is restored in either case.
            client.close();
            client.serialNo = serialNo;
        }
    }

    @Test
    public void bindSerialNoIsNotBound() throws Exception {
        String out = await(start(), "bindSerialNo", "[\"SN123\"]", "EVENT_BOCSH_VDI_BIND");
        assertTrue(out, out.contains("{\"code\":\"EVENT_BOCSH_VDI_BIND\",\"data\":{\"bound\":false}"));
    }

    @Test
    public void clearLingPaoCertificateDeletesTheCertificates() throws Exception {
        FrontEndConsole.FrontEnd fe = start();
        // The certificate sits in .Cert under the root folder; the assertion below shows that the
        // job removes the whole folder, not only the file.
        File cert = new File(DiagnosisPaths.getDraronexRootDir(RuntimeEnvironment.getApplication()), ".Cert/a.cer");
        cert.getParentFile().mkdirs();
        // createNewFile returns false if a.cer already exists, so a file left over from an earlier
        // run fails the test here.
        assertTrue(cert.createNewFile());
        assertEquals("OK: 0", await(fe, "clearLingPaoCertificate", "[]", "OK"));
        assertFalse(cert.getParentFile().exists());
    }

    @Test
    public void getThirdPartyAccountsGroupsTheAccountsByType() throws Exception {
        FrontEndConsole.FrontEnd fe = start();
        // Worked case: g1 (time 100) and g2 (time 200) carry flag 1, and g3 (time 300) carries
        // flag 0. The expected answer lists only g2 and then g1 under FCA, newest first, and
        // leaves out g3 even though its time is the latest.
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
        // The answer is the count of deleted rows: 1 the first time, then 0 once g9 is gone.
        assertEquals("OK: 1", await(fe, "removeThirdPartyAccount", "[\"g9\"]", "OK"));
        assertEquals("OK: 0", await(fe, "removeThirdPartyAccount", "[\"g9\"]", "OK"));
    }
}
