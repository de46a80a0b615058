/*
 * Sends an email through the main/send endpoint as a multipart request that carries text fields
 * and attached files, using the 60-second timeout level. The reply is parsed as a StateResult, and
 * success means its code is 0. A missing or unparsable reply, or an exception, is logged under the
 * SendMail tag and gives false.
 */
package com.draronex.dcloud;

import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.draronex.dcloud.models.StateResult;

import app.network.RequestBuilder;
import app.network.TimeoutLevel;

import java.util.Map;

public final class EmailCloudService extends JsonCloudService  {
    public EmailCloudService(String url) {
        super(url);
    }

    public final boolean sendMail(Map<String, String> params, Map<String, String> files) {
        String msg;
        boolean success = false;
        try {
            RequestBuilder builder = new RequestBuilder(TimeoutLevel.T60S);
            builder.url = resolveUrl("main/send");
            builder.addParams(params);
            builder.addFiles(files);
            // The string returned here is treated as the server's reply and parsed below.
            String response = builder.buildMultipart();
            if (!TextUtils.isEmpty(response)) {
                StateResult<Object> result = JSON.parseObject(response, new TypeReference<StateResult<Object>>() {
                });
                if (result != null) {
                    // This returns directly, so a non-zero code gives false without any log entry.
                    return (0 == result.code);
                } else {
                    msg = "Send mail fail, result serialization failed...";
                }
            } else {
                msg = "Send mail fail, result is null...";
            }
            Log.e("SendMail", msg);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("SendMail", "Send mail fail, exception: " + e.getMessage());
        }
        return success;
    }
}
