/*
 * Reports a VIN the app could not decode, by filling a CallServiceParameter and handing it to the
 * inherited callService.
 */
package com.draronex.dcloud;

import com.alibaba.fastjson.TypeReference;
import com.draronex.dcloud.models.CallServiceParameter;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.ReportUnknownVinResult;
import com.draronex.dcloud.models.StateResult;

public final class UnknownVinService extends NetPadCloudAuthService {
    public UnknownVinService(String serverUrl) {
        super(serverUrl);
    }
    public final OperatingResult<StateResult<ReportUnknownVinResult>> reportUnknownVin(CallServiceParameter parameter, String sno,String vin,String ver){
        // The caller's parameter object is overwritten in place. The body is joined without
        // encoding, so sno "A1", vin "V2" and ver "3" give "sno=A1&vin=V2&ver=3".
        parameter.ContentType = "application/x-www-form-urlencoded; charset=UTF-8";
        parameter.Invoke = "/autovin_log/add";
        parameter.ServiceName = "draronex.net.autovin";
        parameter.Content = "sno=" + sno + "&vin=" + vin + "&ver=" + ver;
        return callService(parameter, new TypeReference<OperatingResult<StateResult<ReportUnknownVinResult>>>() {});
    }
}
