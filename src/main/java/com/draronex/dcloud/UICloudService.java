/*
 * Device UI client. checkUI posts the device's characters, hwid, model, osv and sno to "dev/ui"
 * and parses a StateResult<UIVersionModel>. activateAccount posts the activation string to
 * "dev/actacc" through HttpClientUtil.postEncrypted and parses the decrypted UTF-8 reply as a
 * StateResult<String>. Both return null on an empty reply or on failure.
 */
package com.draronex.dcloud;

import android.text.TextUtils;

import com.alibaba.fastjson.TypeReference;
import com.draronex.dcloud.models.AccountActivateParameter;
import com.draronex.dcloud.models.CheckUIParameter;
import com.draronex.dcloud.models.StateResult;
import com.draronex.dcloud.models.UIVersionModel;

import app.network.RequestBuilder;

import pinyin.CryptoUtils;

import java.util.HashMap;

public final class UICloudService extends JsonCloudService {
    public UICloudService(String serverUrl) {
        super(serverUrl);
    }

    /**
     * Null fields of uiParameter are put into the map as null values. The map is cleared after the
     * request, whether it succeeded or not.
     */
    public final StateResult<UIVersionModel> checkUI(CheckUIParameter uiParameter) {
        StateResult<UIVersionModel> result = null;
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("characters", uiParameter.characters);
        parameters.put("hwid", uiParameter.hwid);
        parameters.put("model", uiParameter.model);
        parameters.put("osv", uiParameter.osv);
        parameters.put("sno", uiParameter.sno);

        try {
            RequestBuilder builder = RequestBuilder.create();
            builder.url = resolveUrl("dev/ui");
            builder.addParams(parameters);
            builder.buildBody(false);
            String content = builder.executeForString();
            if (!TextUtils.isEmpty(content))
                result = parseResult(content, new TypeReference<StateResult<UIVersionModel>>() {
                });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        parameters.clear();
        return result;
    }

    /**
     * Alias of checkUI with identical behaviour.
     */
    public final StateResult<UIVersionModel> checkUi(CheckUIParameter uiParameter) {
        return checkUI(uiParameter);
    }

    public final StateResult<String> activateAccount(AccountActivateParameter uiParameter) {

        try {
            // A fresh key comes from CryptoUtils.generateKey on each call. postEncrypted only
            // decrypts with a 16-character key; with any other key it returns null, and so does
            // this method.
            byte[] data = HttpClientUtil.postEncrypted(resolveUrl("dev/actacc"), uiParameter.getActivateParameterString(), CryptoUtils.generateKey());
            if (data != null && data.length > 0) {
                String content = new String(data, "utf-8");
                return parseResult(content, new TypeReference<StateResult<String>>() {
                });
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }
}
