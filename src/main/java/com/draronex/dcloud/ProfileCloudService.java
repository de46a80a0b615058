/*
 * Asks the cloud's profile/latestres endpoint for the latest profile resource of a file code,
 * which is sent as the "code" parameter.
 */
package com.draronex.dcloud;

import com.alibaba.fastjson.TypeReference;
import com.draronex.dcloud.models.StateResult;

import java.util.HashMap;

public final class ProfileCloudService extends JsonCloudService {
    public ProfileCloudService(String serverUrl) {
        super(serverUrl);
    }

    public final StateResult getProfileByCode(String fileCode){
        HashMap<String ,String > parameters =new HashMap<String ,String >();
        parameters.put("code",fileCode);

        // The payload of the reply is read as a string.
        return requestWithParams("profile/latestres", parameters, new TypeReference<StateResult<String>>(){});
    }
}
