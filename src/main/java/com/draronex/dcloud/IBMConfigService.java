/*
 * Queries IBM binding records. It fills fixed routing fields on the caller's CallServiceParameter
 * and passes it to an auth service built from the same URL. The reply is typed as an
 * OperatingResult wrapping a StateResult list of IBMBindResult.
 */
package com.draronex.dcloud;

import com.alibaba.fastjson.TypeReference;
import com.draronex.dcloud.base.RSACloudService;
import com.draronex.dcloud.models.CallServiceParameter;
import com.draronex.dcloud.models.IBMBindResult;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.StateResult;

import java.util.List;

public final class IBMConfigService extends RSACloudService {
    public NetPadCloudAuthService authService;

    public IBMConfigService(String url) {
        super(url);
        authService = new NetPadCloudAuthService(url);
    }

    public final OperatingResult<StateResult<List<IBMBindResult>>> queryIbmBind(CallServiceParameter callServiceParameter) {
        // These fields are overwritten on the caller's object, so it keeps this service's routing
        // after the call.
        callServiceParameter.ContentType = "application/x-www-form-urlencoded; charset=UTF-8";
        callServiceParameter.Invoke = "/diagsourcebind/idm";
        callServiceParameter.ServiceName = "draronex.net.wx_diesel";
        return authService.callService(callServiceParameter, new TypeReference<OperatingResult<StateResult<List<IBMBindResult>>>>() {
        });
    }
}
