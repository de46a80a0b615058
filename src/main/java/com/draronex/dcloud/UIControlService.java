/*
 * UI info client that delegates entirely to the inherited RSACloudService request method.
 */
package com.draronex.dcloud;

import com.alibaba.fastjson.TypeReference;
import com.draronex.dcloud.base.RSACloudService;
import com.draronex.dcloud.models.GetUIInfoParameter;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.UIResult;

public final class UIControlService extends RSACloudService {
    public UIControlService(String baseUrl) {
        super(baseUrl);
    }

    public final OperatingResult<UIResult> getUIInfo(GetUIInfoParameter getDeviceParameter) {
        // Asks the "GetDeviceInfo" endpoint and passes 0 for both trailing arguments.
        return request("GetDeviceInfo",getDeviceParameter,new TypeReference<OperatingResult<UIResult>>(){},0,0);
    }
}
