/*
 * Fetches client and diagnostic configuration from the cloud. getClientConfig sends the device
 * serial number and client ID as a JSON string through the inherited request call. queryDiagConfig
 * fills fixed routing fields on a caller-supplied parameter and hands it to an auth service built
 * from the same URL.
 */
package com.draronex.dcloud;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.draronex.dcloud.base.RSACloudService;
import com.draronex.dcloud.models.CallServiceParameter;
import com.draronex.dcloud.models.ClientConfig;
import com.draronex.dcloud.models.DiagConfigModel;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.StateResult;
import com.draronex.diagnostic.common.DeviceUtils;

import appcontext.AppContextHolder;

import java.util.HashMap;
import java.util.List;

public final class DiagConfigService extends RSACloudService {
    public NetPadCloudAuthService authService;

    public DiagConfigService(String url) {
        super(url);
        // The auth service gets the same base URL given to this service.
        authService = new NetPadCloudAuthService(url);
    }

    public final OperatingResult<ClientConfig> getClientConfig() {
        HashMap<String, String> paramsMap = new HashMap<>();
        paramsMap.put("SerialNo", DeviceUtils.getSerialNo(AppContextHolder.getContext()));
        paramsMap.put("ClientID", DeviceUtils.getDeviceId(AppContextHolder.getContext()));
        // The anonymous TypeReference subclass keeps the full generic type, so fastjson can build
        // a ClientConfig inside the result.
        return request("GetClientConfig", JSON.toJSONString(paramsMap), new TypeReference<OperatingResult<ClientConfig>>() {
        }, 0, 0);
    }

    public final OperatingResult<StateResult<List<DiagConfigModel>>> queryDiagConfig(CallServiceParameter callServiceParameter) {
        // These three fields are overwritten on the caller's object, so it is changed in place.
        callServiceParameter.ContentType = "application/x-www-form-urlencoded;charset=utf-8";
        callServiceParameter.Invoke = "/appQuery/getConfigOper";
        callServiceParameter.ServiceName = "draronex-profile";
        return authService.callService(callServiceParameter, new TypeReference<OperatingResult<StateResult<List<DiagConfigModel>>>>() {
        });
    }
}
