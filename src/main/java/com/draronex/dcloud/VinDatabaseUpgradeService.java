/*
 * Queries the latest version of two VIN databases. Each method encrypts a small JSON code request
 * with CryptoUtils and escapes it with ChangeSpecialCharacters. The result is sent as the
 * "parameters" field through getLatestResource, which decrypts and parses the reply.
 */
package com.draronex.dcloud;

import com.alibaba.fastjson.TypeReference;
import com.draronex.dcloud.models.PadCloudWebServiceParameter;
import com.draronex.dcloud.models.StateResult;
import com.draronex.dcloud.models.VinDatabaseVersionResult;

import pinyin.CryptoUtils;

import java.util.HashMap;

public final class VinDatabaseUpgradeService extends JsonCloudService {
    public VinDatabaseUpgradeService(String baseUrl) {
        super(baseUrl);
    }

    public final StateResult<VinDatabaseVersionResult> getVinCodeDatabaseVersion() {
        HashMap<String, String> paramid = new HashMap<String, String>();
        String param = "{\"code\":\"VINCODE_RC\"}";
        // Encrypting comes first and escaping second, and the escaped text is what goes into the
        // form. The two methods differ only in the code value, here "VINCODE_RC" and "VSEARCH_DB"
        // below.
        String parameters = PadCloudWebServiceParameter.ChangeSpecialCharacters(CryptoUtils.encrypt(param.toString()));
        paramid.put("parameters", parameters);
        StateResult<VinDatabaseVersionResult> result = getLatestResource(paramid, new TypeReference<StateResult<VinDatabaseVersionResult>>() {
        });
        paramid.clear();
        return result;
    }

    public final StateResult<VinDatabaseVersionResult> getVinSearchDatabaseVersion() {
        HashMap<String, String> paramid = new HashMap<String, String>();
        String param = "{\"code\":\"VSEARCH_DB\"}";
        String parameters = PadCloudWebServiceParameter.ChangeSpecialCharacters(CryptoUtils.encrypt(param.toString()));
        paramid.put("parameters", parameters);
        StateResult<VinDatabaseVersionResult> result = getLatestResource(paramid, new TypeReference<StateResult<VinDatabaseVersionResult>>() {
        });
        paramid.clear();
        return result;
    }
}
