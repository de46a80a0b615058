/*
 * Turns an app-service request carried in a packet into a JSON string reply, or null when there is
 * nothing to answer. onProcess reads the JSON text from the packet reader and parses it into a
 * CallAppServiceInput. It then routes the request by its outer type: set requests go to
 * onProcess4Set and get requests go to onProcess4Get. Each of those picks a handler by body type.
 * isInputValid is the shared key check that the handlers call before reading a request's children.
 */
package com.draronex.appcore.diagnosis.biz;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.diagnosis.DiagnosisSession;
import com.draronex.appcore.diagnosis.biz.get.GetDiagBizData;
import com.draronex.appcore.diagnosis.biz.get.GetEnvParameter;
import com.draronex.appcore.diagnosis.biz.get.GetSessionParameter;
import com.draronex.appcore.diagnosis.biz.set.SetDiagBizData;
import com.draronex.diagnostic.common.PacketBytes;

import app.bluetooth2.Packet;
import pinyin.ArrayUtils;

import java.util.Map;

/**
 * @description app调用
 */
public class CallAppServiceBiz {

    public static final String TAG = "CALL_APP_SERVICE";
    private static final int WEB_BROWSING = 0x00;

    private static final int SERVICE_TYPE_SET = 1;
    private static final int SERVICE_TYPE_GET = 2;
    private static final int SERVICE_TYPE_SIMPLE_UI = 3;
    private static final int GET_SESSION_PARAMETER = 0x00;
    private static final int GET_ENV_PARAMETER = 0x01;
    private static final int GET_DIAG_BIZ_DATA = 0x02;
    private static final int SET_DIAG_BIZ_DATA = 0x03;

    public static final int CALL_APP_SERVICE = 0x0E;

    public static String onProcess(DiagnosisSession session, PacketBytes.ByteReader reader, Packet pkt) {
        try {
            // The value read here is discarded, so only the reader position it leaves behind
            // matters to the readString call below.
            reader.readBytes();
            String json = reader.readString();
            Log.d("CALL_APP_SERVICE", "FK.CALL_APP_SERVICE.JSON: " + json);
            // 统一输入
            CallAppServiceInput<Map<String, Object>> input = JSON.parseObject(json, CallAppServiceInput.class);
            // Only version 1 is dispatched, and only for outer types 1 and 2; any other version or
            // type falls through to a null reply.
            if (input != null && input.version == 1) {
                if (input.type == SERVICE_TYPE_SET) {
                    return onProcess4Set(session, input);
                } else if (input.type == SERVICE_TYPE_GET) {
                    return onProcess4Get(session, input);
                }
            }
        } catch (Exception e) {
            // A reader or parse failure also yields null, so the caller cannot tell it apart from
            // an unsupported request.
            Log.e(TAG, "FK.CALL_APP_SERVICE.Error: " + e.getMessage());
            return null;
        }
        return null;
    }

    /**
     * Checks only that each key is present, so a key mapped to null still passes. For example,
     * keys ("business") against {"business": null} returns true. It returns false when ArrayUtils
     * reports either the map or the key list empty.
     */
    public static boolean isInputValid(Map<String, Object> children, String... keys) {
        if (ArrayUtils.isMapEmpty(children) || ArrayUtils.isArrayEmpty(keys)) {
            return false;
        }
        for (String k : keys) {
            if (!children.containsKey(k)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Maps body type 0, 1 and 2 to the session, environment and cached-data handlers; any other
     * body type returns null. Children are not checked here, and only the cached-data handler
     * reads them.
     */
    private static String onProcess4Get(DiagnosisSession session, CallAppServiceInput<Map<String, Object>> input) {
        if (input == null || input.body == null) {
            return null;
        }

        switch (input.body.type) {
            case GET_SESSION_PARAMETER: {
                return GetSessionParameter.onProcess(session, input);
            }
            case GET_ENV_PARAMETER: {
                return GetEnvParameter.onProcess(session, input);
            }
            case GET_DIAG_BIZ_DATA: {
                return GetDiagBizData.onProcess(session, input);
            }
        }
        return null;
    }

    /**
     * Unlike the get path, a set needs non-null children, and only body type 3 is handled.
     */
    private static String onProcess4Set(DiagnosisSession session, CallAppServiceInput<Map<String, Object>> input) {
        if (input == null || input.body == null || input.body.children == null) {
            return null;
        }

        if (SET_DIAG_BIZ_DATA == input.body.type) {
            return SetDiagBizData.onProcess(session, input);
        }
        return null;
    }
}
