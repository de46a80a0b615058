/*
 * Answers a get request with the current session id and user culture as a two-key JSON object.
 * Both values fall back to empty strings when the session, its core, the package loader or the
 * user info is null.
 */
package com.draronex.appcore.diagnosis.biz.get;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.diagnosis.DiagnosisSession;
import com.draronex.appcore.diagnosis.biz.CallAppServiceInput;

import app.cloud.sync.SessionManager;

import java.util.HashMap;
import java.util.Map;

/**
 * @description app获取会话参数
 */
public class GetSessionParameter {

    public static final String onProcess(DiagnosisSession session, CallAppServiceInput<Map<String, Object>> input) {
        // Empty defaults guarantee that both keys appear in the reply even when no session data is
        // reachable.
        String sessionId = "";
        String cultureInfo = "";
        if (session != null && session.core != null) {
            SessionManager manager = session.core.packageLoader;
            sessionId = manager != null ? manager.getSessionId() : "";
            // getUserInfo is called twice, once for the null check and once to read the culture.
            if (session.core.clientConfig.config.settings.getUserInfo() != null) {
                cultureInfo = session.core.clientConfig.config.settings.getUserInfo().getCulture();
            }
        }
        Map<String, Object> map = new HashMap<>();
        map.put("sessionId", sessionId);
        map.put("cultureInfo", cultureInfo);
        String json = JSON.toJSONString(map);
        Log.d("CALL_APP_SERVICE", "FK.GET_SESSION_PARAMETER.JSON: " + json);
        return json;
    }
}
