/*
 * Builds a fault-code lookup from topology entries and sends it to the public query service,
 * returning the service's result serialized as JSON. Each entry's "text" must contain BRAND=,
 * ECUID= and FORMAT=; brand and protocol come from the first such entry, and every such entry adds
 * one id to a comma list. A missing or invalid session, or a null service result, throws
 * JSONException.
 */
package com.draronex.appcore.thirdservice;

import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.draronex.appcore.DiagnosticAppManager;
import com.draronex.dcloud.NetPadCloudAuthService;
import com.draronex.dcloud.models.CallServiceParameter;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.diagnostic.common.CommonUtils;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FaultCodeFinder {

  public static FaultCodeFinder instance;

  public final String queryTopologyFaultCode(DiagnosticAppManager appManager, JSONArray codes) throws JSONException {
    if (appManager == null
        || appManager.packageLoader == null
        || !appManager.packageLoader.hasValidSession()) {
      throw new JSONException("Query error.");
    }
    String localCountry = CommonUtils.localeCountry(
        appManager.clientConfig.session.profile.getLocaleSettings().getCulture());
    String brand = "";
    String protocol = "";
    String brandId = "";
    for (int i = 0; i < codes.length(); i++) {
      JSONObject codeItem = codes.getJSONObject(i);
      String value = codeItem.getString("text");
      Log.i("FaultCodeFinder", "topologyFaultCode: " + value);
      if (TextUtils.isEmpty(value) || !value.contains("BRAND=") || !value.contains("ECUID=") || !value.contains("FORMAT=")) {
        continue;
      }
      // Parsing relies on the key order; e.g. "BRAND=AB&ECUID=0x7E0,1&FORMAT=P#1A" gives brand
      // "AB", protocol 0x7E0 = 2016 and id 0x1A = 26.
      String[] strings = value.split("=");
      if (TextUtils.isEmpty(brand)) {
        brand = strings[1].substring(0, strings[1].indexOf("&"));
      }
      if (TextUtils.isEmpty(protocol)) {
        protocol = "" + Integer.parseInt(strings[2].substring(2, strings[2].indexOf(",")), 16);
      }
      // Non-hex text here or in the protocol throws NumberFormatException, which is not caught.
      int id = Integer.parseInt(strings[3].substring(strings[3].lastIndexOf("#") + 1), 16);
      brandId += id + ",";
    }
    // Drop the trailing separator
    brandId = brandId.substring(0, brandId.length() - 1);
    String params = String.format(Locale.ENGLISH,
        "brand=%s&ecu=%s&dtcValue=%s&lang=%s", brand, protocol, brandId, localCountry);
    Log.i("FaultCodeFinder", "topologyFaultCode: " + params);
    String sessionId = appManager.packageLoader.getSessionId();
    String cultureInfo = appManager.clientConfig.session.profile.getLocaleSettings().getCulture();
    NetPadCloudAuthService cloudAuthService = appManager.checkVersionManager
        .releaseDownloadClient();

    CallServiceParameter callServiceParameter = new CallServiceParameter();
    callServiceParameter.ServiceName = "draronex-pubquery";
    callServiceParameter.Invoke = "/malCode/findCode";
    callServiceParameter.Content = params;
    callServiceParameter.ContentType = "application/x-www-form-urlencoded;charset=utf-8";
    callServiceParameter.SessionID = sessionId;
    callServiceParameter.CultureInfo = cultureInfo;
    OperatingResult result = cloudAuthService.callService(callServiceParameter, new TypeReference<OperatingResult<String>>() {
    });
    // Any non-null result is returned, even one carrying an error code; only null throws.
    if (result != null) {
      return JSON.toJSONString(result);
    }
    throw new JSONException("Query error.");
  }

}
