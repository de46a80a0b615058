/*
 * Part of the cloud's replacement for runs and tests on this machine (see CloudServer): sign-in (a plain stand-in, checked against the data folder's devices and accounts files), and the licence, activation and purchase endpoints, which always refuse.
 */
package cloud;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.UUID;

final class AccountService {

    /** The error code of every licence and activation refusal. */
    static final int REFUSED = 2;
    /** The error code of every payment endpoint: not paid. */
    static final int UNPAID = 25;
    /** Sign-in: a client id, serial number or account that the data files don't know. */
    static final int UNKNOWN = 3;

    private static final String DEVICES = "devices.json";
    private static final String ACCOUNTS = "accounts.json";
    private static final String CODES = "codes.json";

    private static final SecureRandom RANDOM = new SecureRandom();

    private AccountService() {
    }

    static void register(CloudServer server) throws Exception {
        server.pad("Login", request -> login(server, request.json()));
        server.pad("SendCheckCode", request -> {
            JSONObject parameter = request.json();
            String contact = first(parameter.getString("Phone"), parameter.getString("Email"));
            JSONObject code = keepCode(server, contact);
            JSONObject result = new JSONObject(true);
            result.put("Signature", code.getString("Signature"));
            result.put("Expires", code.getLongValue("Expires"));
            return CloudServer.ok(result);
        });
        server.pad("SendPhoneCheckCode", request -> checkCode(server, request.json().getString("Phone")));
        server.pad("SendEmailCheckCode", request -> checkCode(server, request.json().getString("Email")));
        server.pad("ValidateContactWay", request -> validateContactWay(server, request.json()));
        server.pad("CheckUsedCountry", request -> usedCountry(server, request.json(), "CheckUsedCountry"));
        server.pad("ChangeUsedCountry", request -> usedCountry(server, request.json(), "ChangeUsedCountry"));
        server.pad("AckChangeUsedCountry", request -> usedCountry(server, request.json(), "AckChangeUsedCountry"));
        server.route(8587, "/acc/check", request -> expertLogin(server, request));
        server.route(33451, "/api/login", request -> loginDownload(server, request));

        // Licence, activation and purchase stay in force: no data, key or setting makes these accept.
        for (String action : new String[] {"ActivateAccount", "ActivateNewAnyscan", "ThirdActivateAccount", "ActivateCard",
                "BindPart", "GetBindPart", "Emulate", "GetEmulateState", "GetVPIN"}) {
            server.pad(action, request -> CloudServer.result(REFUSED, action + " refused: no licence service here", null));
        }
        server.upg("GetProductFunction", request -> CloudServer.result(REFUSED, "GetProductFunction refused: no licence service here", null));
        server.seeded("/padgdsvc/dev/actacc", request -> CloudServer.state(REFUSED, "activation refused: no licence service here", null));
        for (String action : new String[] {"GetVWPin", "GetVWPinState", "GetVWPinOrder", "QueryPinPrice", "GetPinQrcode",
                "BeginTrade", "EndTrade", "GetTradeStateByQrcode"}) {
            server.pad(action, request -> CloudServer.result(UNPAID, action + ": not paid", null));
        }
    }

    /** Login: the devices file's entry for the client id, with a new session id and the time of this login. */
    private static synchronized Object login(CloudServer server, JSONObject parameter) throws Exception {
        JSONArray devices = devices(server);
        JSONObject device = find(devices, "ClientID", parameter.getString("ClientID"));
        if (device == null) {
            return CloudServer.result(UNKNOWN, "unknown client id", null);
        }
        long now = System.currentTimeMillis();
        if (!device.containsKey("RegTime")) {
            // a device's service time runs from its first sign-in
            device.put("RegTime", now);
        }
        device.put("SessionID", UUID.randomUUID().toString());
        device.put("LastLogin", now);
        server.writeJson(DEVICES, devices);

        JSONObject serviceSet = new JSONObject(true);
        serviceSet.put("RegTime", device.getLongValue("RegTime"));
        serviceSet.put("TrialDays", device.getInteger("TrialDays"));
        serviceSet.put("DevID", device.getString("SerialNo"));
        serviceSet.put("SvcSets", device.getJSONArray("ServiceSets"));
        JSONObject result = new JSONObject(true);
        result.put("Status", 0);
        result.put("SessionID", device.getString("SessionID"));
        result.put("Timestamp", now);
        result.put("LastLogin", now);
        for (String field : new String[] {"SerialNo", "AccountName", "NickName", "Phone", "Email"}) {
            result.put(field, device.getString(field));
        }
        result.put("PhoneValid", device.getBooleanValue("PhoneValid"));
        result.put("EmailValid", device.getBooleanValue("EmailValid"));
        result.put("ServerCode", device.getString("Country"));
        result.put("ServiceSet", serviceSet);
        return CloudServer.ok(result);
    }

    /** SendPhoneCheckCode and SendEmailCheckCode: a new code for the contact, kept and handed back. */
    private static Object checkCode(CloudServer server, String contact) throws Exception {
        if (contact == null || contact.isEmpty()) {
            return CloudServer.result(UNKNOWN, "no phone or e-mail", null);
        }
        JSONObject code = keepCode(server, contact);
        JSONObject result = new JSONObject(true);
        result.put("CheckCode", code.getString("CheckCode"));
        result.put("Timestamp", code.getLongValue("Timestamp"));
        result.put("RenewTime", code.getLongValue("Expires"));
        return CloudServer.ok(result);
    }

    private static synchronized JSONObject keepCode(CloudServer server, String contact) throws Exception {
        JSONObject codes = codes(server);
        long now = System.currentTimeMillis();
        JSONObject code = new JSONObject(true);
        code.put("CheckCode", String.format(Locale.ROOT, "%06d", RANDOM.nextInt(1000000)));
        code.put("Signature", UUID.randomUUID().toString());
        code.put("Timestamp", now);
        code.put("Expires", now + 10 * 60 * 1000L);
        codes.put(contact, code);
        server.writeJson(CODES, codes);
        return code;
    }

    /**
     * ValidateContactWay: the phone and e-mail given must each have had a code sent; they become the contact of the
     * device (by client id, or else by the session of its sign-in).
     */
    private static synchronized Object validateContactWay(CloudServer server, JSONObject parameter) throws Exception {
        JSONArray devices = devices(server);
        JSONObject device = find(devices, "ClientID", parameter.getString("ClientID"));
        if (device == null) {
            // the device that signed in with this session
            device = find(devices, "SessionID", parameter.getString("SessionID"));
        }
        JSONObject codes = codes(server);
        String phone = parameter.getString("Phone");
        String email = parameter.getString("Email");
        boolean ok = device != null && !first(phone, email).isEmpty()
                && (isEmpty(phone) || codes.containsKey(phone)) && (isEmpty(email) || codes.containsKey(email));
        JSONObject result = new JSONObject(true);
        result.put("IsOK", ok);
        if (!ok) {
            return CloudServer.result(UNKNOWN, device == null ? "unknown client id" : "no code was sent to this contact", result);
        }
        if (!isEmpty(phone)) {
            device.put("Phone", phone);
            device.put("PhoneValid", true);
        }
        if (!isEmpty(email)) {
            device.put("Email", email);
            device.put("EmailValid", true);
        }
        server.writeJson(DEVICES, devices);
        return CloudServer.ok(result);
    }

    /**
     * The country that the devices file gives the device: CheckUsedCountry says whether the device must change
     * to it, ChangeUsedCountry accepts only that one and AckChangeUsedCountry the one that was changed to.
     */
    private static synchronized Object usedCountry(CloudServer server, JSONObject parameter, String action) throws Exception {
        JSONArray devices = devices(server);
        JSONObject device = find(devices, "SerialNo", parameter.getString("SerialNo"));
        if (device == null) {
            return CloudServer.result(UNKNOWN, "unknown serial number", null);
        }
        String country = device.getString("Country");
        String asked = parameter.getString("CountryCode");
        JSONObject result = new JSONObject(true);
        if ("CheckUsedCountry".equals(action)) {
            result.put("NeedChange", !country.equals(asked));
            result.put("ToCountryCode", country);
        } else if ("ChangeUsedCountry".equals(action)) {
            result.put("IsOK", country.equals(asked));
            if (country.equals(asked)) {
                device.put("ChangedTo", asked);
            }
        } else {
            result.put("IsOK", asked != null && asked.equals(device.remove("ChangedTo")));
        }
        server.writeJson(DEVICES, devices);
        return CloudServer.ok(result);
    }

    /** The expert login (T5 under the shared key): the account's expert type for a known login and password. */
    private static Object expertLogin(CloudServer server, CloudServer.Request request) throws Exception {
        JSONObject parameter = JSONObject.parseObject(CloudServer.sharedDecrypt(request.form().get("parameters")));
        JSONObject account = find(accounts(server), "LoginId", parameter.getString("loginno"));
        boolean known = account != null && account.getString("Password").equals(parameter.getString("pwd"));
        JSONObject reply = CloudServer.state(known ? 0 : UNKNOWN,
                known ? account.getString("ExpertType") : "unknown account or wrong password", Boolean.toString(known));
        return CloudServer.sharedEncrypt(reply.toJSONString()).replace("+", "[ADD]");
    }

    /** loginDownload: code "0" for a known login whose password's MD5 (upper case hex) matches. */
    private static Object loginDownload(CloudServer server, CloudServer.Request request) throws Exception {
        JSONObject account = find(accounts(server), "LoginId", request.query.get("u_loginid"));
        boolean known = account != null && CloudServer.md5(account.getString("Password").getBytes(StandardCharsets.UTF_8))
                .equalsIgnoreCase(String.valueOf(request.query.get("u_pwd")));
        JSONObject reply = new JSONObject(true);
        reply.put("code", known ? "0" : Integer.toString(UNKNOWN));
        reply.put("msg", known ? "" : "unknown account or wrong password");
        return reply;
    }

    private static JSONArray devices(CloudServer server) {
        Object devices = server.readJson(DEVICES);
        return devices instanceof JSONArray ? (JSONArray) devices : new JSONArray();
    }

    private static JSONArray accounts(CloudServer server) {
        Object accounts = server.readJson(ACCOUNTS);
        return accounts instanceof JSONArray ? (JSONArray) accounts : new JSONArray();
    }

    private static JSONObject codes(CloudServer server) {
        Object codes = server.readJson(CODES);
        return codes instanceof JSONObject ? (JSONObject) codes : new JSONObject(true);
    }

    private static JSONObject find(JSONArray entries, String field, String value) {
        if (isEmpty(value)) {
            return null;
        }
        for (int i = 0; i < entries.size(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            if (value.equals(entry.getString(field))) {
                return entry;
            }
        }
        return null;
    }

    private static String first(String a, String b) {
        return !isEmpty(a) ? a : isEmpty(b) ? "" : b;
    }

    private static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
