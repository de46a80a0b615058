/*
 * Uploads a diagnosis log in one step: it serializes the log to JSON, encodes it with BlobCodec,
 * and sends it hex-encoded in the parameters field with compress set to 1.
 */
package com.draronex.dcloud;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.draronex.dcloud.models.DiagnosisLog;
import com.draronex.dcloud.models.StateResult;
import com.draronex.diagnostic.common.CommonUtils;

import app.archive.BlobCodec;

import java.util.HashMap;

public final class DiagnosisLogService extends JsonCloudService {

    public DiagnosisLogService(String url) {
        super(url);
    }

    public final StateResult<Boolean> uploadLog(DiagnosisLog diagnosisLog) {
        String json = JSON.toJSONString(diagnosisLog);
        byte[] encoded = BlobCodec.encode(json);
        // Hex encoding turns the encoded bytes into text that fits a string form field.
        String hexString = CommonUtils.toHexString(encoded);
        HashMap<String, String> paramsMap = new HashMap<>();
        paramsMap.put("parameters", hexString);
        paramsMap.put("compress", "1");
        // The raw cast drops the generic type, but the type token still parses the reply as a
        // StateResult of Boolean.
        StateResult result = (StateResult) requestWithParams("log/upload", paramsMap, new TypeReference<StateResult<Boolean>>() {
        });
        paramsMap.clear();
        return result;
    }
}
