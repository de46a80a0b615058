/*
 * Signs in to a remote authorization service with stored credentials, makes one named call with
 * the returned token, then logs out and returns the outcome as a JSON string. processAutoAuth
 * drives the order: login first, then a switch on invokeName that checks the JSON input, posts a
 * request carrying the tool serial, and maps the reply onto an FCABaseResult code. logout runs
 * afterwards whenever a token was obtained. login and logout are standalone helpers; each call
 * builds its own RequestBuilder and the class keeps no state.
 */
package com.draronex.dcloud.oem.fca;

import android.text.TextUtils;
import android.util.Log;

import app.network.FixedHosts;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.draronex.dcloud.oem.fca.model.FCAADInitiateResult;
import com.draronex.dcloud.oem.fca.model.FCAADRequestResult;
import com.draronex.dcloud.oem.fca.model.FCABaseResult;
import com.draronex.dcloud.oem.fca.model.FCALoginResult;
import com.draronex.diagnostic.common.DeviceUtils;
import com.draronex.diagnostic.common.PreferenceStore;

import app.network.RequestBuilder;
import appcontext.AppContextHolder;

import java.util.HashMap;

public final class FCAAutoAuthSvc {

    /**
     * Returns code 1 when required input fields are empty, code 2 when login fails or the server
     * gives no usable reply, otherwise the parsed server reply. invokeName must not be null, since
     * a switch on a null String throws NullPointerException.
     */
    public static final String processAutoAuth(String invokeName, String invokeBody) {
        // 获取凭据
        String username = PreferenceStore.getInstance("AutoAuth").getString("Username", "");
        // Missing credentials default to empty strings, and the login request is still sent.
        String password = PreferenceStore.getInstance("AutoAuth").getString("Password", "");

        // 登录
        FCALoginResult loginResult = login(username, password);

        Log.i("FCAAutoAuthSvc", "auto auth do process login: " + (loginResult != null ? loginResult.code : null));

        // 认证
        String callbackBody = "";

        // The body runs once; a break inside a case leaves only the switch, so each case still
        // reaches the serialization below.
        do {
            // Returning here skips logout, as there is no token to end.
            if (loginResult == null || TextUtils.isEmpty(loginResult.IdToken)) {
                return new FCABaseResult(2).toString();
            }

            FCABaseResult result = null;

            switch (invokeName) {
                case "ADInitiate": {
                    // Input that parses to null is swapped for an empty object, so absent fields
                    // read as null and lead to code 1.
                    JSONObject invokeBodyObj = JSON.parseObject(invokeBody);
                    if (invokeBodyObj == null) invokeBodyObj = new JSONObject();

                    String policyType = invokeBodyObj.getString("PolicyType");

                    // A missing policy type defaults to the same value sent as oemID.
                    if (TextUtils.isEmpty(policyType)) {
                        policyType = "FCA";
                    }

                    String vin = invokeBodyObj.getString("vin");
                    String ecuSN = invokeBodyObj.getString("ecuSN");
                    String ecuPKIUUID = invokeBodyObj.getString("ecuPKIUUID");

                    if (TextUtils.isEmpty(policyType) || TextUtils.isEmpty(vin) ||
                            TextUtils.isEmpty(ecuSN) || TextUtils.isEmpty(ecuPKIUUID)) {
                        result = new FCABaseResult(1);
                        break;
                    }

                    String IdToken = loginResult.IdToken;
                    String toolSerial = DeviceUtils.getSerialNo(AppContextHolder.getContext());

                    HashMap<String, String> body = new HashMap<>();
                    body.put("oemID", "FCA");
                    body.put("vin", vin);
                    body.put("ecuSN", ecuSN);
                    body.put("ecuPKIUUID", ecuPKIUUID);
                    body.put("policyType", policyType);
                    body.put("toolMfgUUID", "<TOOL_MFG_UUID>");
                    body.put("toolModelUUID", "<TOOL_MODEL_UUID>");
                    body.put("toolSerial", toolSerial);

                    RequestBuilder request = RequestBuilder.create();
                    // The login IdToken authorizes this call, so it has to run before logout.
                    request.setAuthorization(IdToken);
                    request.url = FixedHosts.at("https://api.autoauth.com/autoauth/ADinitiate/");
                    request.jsonBody = body;
                    request.buildBody(true);
                    String responseText = request.executeForString();

                    FCAADInitiateResult initiateResult = null;

                    // An empty reply leaves result null, which becomes code 2 below.
                    if (!TextUtils.isEmpty(responseText)) {
                        initiateResult = JSON.parseObject(responseText, new TypeReference<FCAADInitiateResult>() {
                        });
                        result = initiateResult;
                    }

                    Log.i("TAG", "doProcess: " + JSON.toJSONString(result));

                    // Success is judged by content, not by the server's code. A reply holding both
                    // oemBuffer and sessionID but no code goes from -1 to 0, while
                    // {"errorCode":5,"errorDesc":"x"} keeps code 5 and its message.
                    if (result != null && !TextUtils.isEmpty(initiateResult.oemBuffer) && !TextUtils.isEmpty(initiateResult.sessionID)) {
                        // 认证成功
                        result.code = 0;
                    }

                    Log.i("FCAAutoAuthSvc", "auto auth AD initiate result: " + result);

                    // -1 remains only when the reply had no code and lacked the success fields; it
                    // is reported as 2.
                    if (result == null || result.code == -1) {
                        result = new FCABaseResult(2);
                    }

                    break;
                }

                case "ADRequest": {
                    JSONObject invokeBodyObj = JSON.parseObject(invokeBody);
                    if (invokeBodyObj == null) invokeBodyObj = new JSONObject();

                    String sessionID = invokeBodyObj.getString("sessionID");
                    String ecuChallenge = invokeBodyObj.getString("ecuChallenge");

                    // Either field empty gives code 1 without any network call.
                    if (TextUtils.isEmpty(sessionID) || TextUtils.isEmpty(ecuChallenge)) {
                        result = new FCABaseResult(1);
                        break;
                    }

                    String IdToken = loginResult.IdToken;
                    String toolSerial = DeviceUtils.getSerialNo(AppContextHolder.getContext());

                    HashMap<String, String> body = new HashMap<>();
                    body.put("oemID", "FCA");
                    body.put("sessionID", sessionID);
                    body.put("toolSerial", toolSerial);
                    body.put("ecuChallenge", ecuChallenge);
                    body.put("toolMfgUUID", "<TOOL_MFG_UUID>");
                    body.put("toolModelUUID", "<TOOL_MODEL_UUID>");

                    RequestBuilder request = RequestBuilder.create();
                    request.setAuthorization(IdToken);
                    request.url = FixedHosts.at("https://api.autoauth.com/autoauth/ADrequest/");
                    request.jsonBody = body;
                    request.buildBody(true);
                    String responseText = request.executeForString();

                    FCAADRequestResult requestResult = null;

                    if (!TextUtils.isEmpty(responseText)) {
                        requestResult = JSON.parseObject(responseText, new TypeReference<FCAADRequestResult>() {
                        });
                        result = requestResult;
                    }

                    // Same rule as ADInitiate: code 0 only when sgwChallengeResponse and sessionID
                    // are both present; a server code is otherwise kept.
                    if (result != null && !TextUtils.isEmpty(requestResult.sgwChallengeResponse) && !TextUtils.isEmpty(requestResult.sessionID)) {
                        // 认证成功
                        result.code = 0;
                    }

                    Log.i("FCAAutoAuthSvc", "auto auth AD request result: " + result);

                    if (result == null || result.code == -1) {
                        result = new FCABaseResult(2);
                    }

                    break;
                }
            }

            // unknown invoke names leave the callback body empty
            if (result != null) {
                callbackBody = result.toString();
            }
        } while (false);

        // Reaching here means login gave a non-empty IdToken, so the session is ended before
        // returning; logout's reply is only logged.
        if (!TextUtils.isEmpty(loginResult.IdToken)) {
            String result = logout(loginResult.IdToken);
            Log.i("FCAAutoAuthSvc", "auto auth AD request logout: " + result);
        }

        return callbackBody;
    }

    /**
     * Posts the credentials as JSON with no authorization and returns the parsed reply, or null on
     * an empty reply. A reply that is not valid JSON makes fastjson throw, and nothing here
     * catches it.
     */
    public static final FCALoginResult login(String username, String user_password) {
        HashMap<String, String> body = new HashMap<>();
        body.put("username", username);
        body.put("password", user_password);

        Log.i("TAG", "login: " + username);

        RequestBuilder request = RequestBuilder.create();
        request.url = FixedHosts.at("https://api.autoauth.com/autoauth/login/");
        request.jsonBody = body;
        request.buildBody(true);
        String responseText = request.executeForString();

        if (!TextUtils.isEmpty(responseText)) {
            FCALoginResult result = JSON.parseObject(responseText, new TypeReference<FCALoginResult>() {
            });
            return result;
        }
        return null;
    }

    /**
     * Ends the session for idToken with a GET request and returns the raw response text.
     */
    public static final String logout(String idToken) {
        RequestBuilder request = RequestBuilder.create();
        request.setAuthorization(idToken);
        request.url = FixedHosts.at("https://api.autoauth.com/autoauth/logout/");
        request.buildGetUrl();
        return request.executeForString();
    }
}
