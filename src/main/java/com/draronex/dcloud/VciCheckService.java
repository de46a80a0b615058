/*
 * Fetches the list of VCI firmware versions. It sends the device serial number and package suffix
 * from DeviceUtils to "dev/vci" through RequestBuilder, and parses the reply with fastjson into an
 * OperatingResult of BinsInfo entries. An empty reply or any exception gives null.
 */
package com.draronex.dcloud;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.VCIVersionResult;
import com.draronex.diagnostic.common.DeviceUtils;

import appcontext.AppContextHolder;

import app.network.RequestBuilder;
import app.network.TimeoutLevel;

import java.util.HashMap;
import java.util.List;

public final class VciCheckService extends JsonCloudService {
    public VciCheckService(String serverUrl) {
        super(serverUrl);
    }

    public final OperatingResult<List<VCIVersionResult.BinsInfo>> getVciVersions() {
        OperatingResult<List<VCIVersionResult.BinsInfo>> result=null;
        try {
            HashMap<String, String> parameters = new HashMap<String, String>();
            parameters.put("sno", DeviceUtils.getSerialNo(AppContextHolder.getContext()));
            parameters.put("model", DeviceUtils.getPackageSuffix(AppContextHolder.getContext()));

            // Uses the T5S timeout level instead of RequestBuilder.create.
            RequestBuilder builder = new RequestBuilder(TimeoutLevel.T5S);
            builder.url = resolveUrl("dev/vci");
            builder.addParams(parameters);
            builder.buildBody(false);
            String resultString = builder.executeForString();
            if (!TextUtils.isEmpty(resultString)) {
                TypeReference<OperatingResult<List<VCIVersionResult.BinsInfo>>> type=new TypeReference<OperatingResult<List<VCIVersionResult.BinsInfo>>>(){};
                if (!TextUtils.isEmpty(resultString) ) {
                    // The reply is parsed here directly rather than through parseResult, because
                    // the expected type is OperatingResult and not StateResult.
                    result = JSON.parseObject(resultString,type);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Alias of getVciVersions.
     */
    public final OperatingResult<List<VCIVersionResult.BinsInfo>> checkVersions() {
        return getVciVersions();
    }
}
