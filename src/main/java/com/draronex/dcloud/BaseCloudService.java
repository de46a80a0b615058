/*
 * Abstract base for the cloud clients. It keeps a server base URL, joins relative paths onto it
 * with resolveUrl, and posts form or JSON bodies through HttpClientUtil.postText. Replies are
 * turned into a StateResult with fastjson and the caller's TypeReference. Each request method
 * catches its own exceptions, prints the stack trace and returns null.
 */
package com.draronex.dcloud;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.draronex.dcloud.models.StateResult;
import com.draronex.settings.ProfileManager;

import java.util.HashMap;

/// <summary>
/// 云端服务基类
/// </summary>
public abstract class BaseCloudService {
    /**
     * resolveUrl reads this on every call, so assigning a new value redirects all later requests.
     */
    public String baseUrl;
    public boolean enabled;
    /**
     * Whether the client is connected; the callers set it from their login state.
     */
    public boolean connected;
    /**
     * The profiles the service was created for.
     */
    public ProfileManager config;

    public BaseCloudService(String baseUrl) {
        this.baseUrl = baseUrl;
    }
    public final String resolveUrl(String path){
        String result = baseUrl;
        if(!TextUtils.isEmpty(result)) {
            if (!result.endsWith("/"))
                result += "/";
            result += path;
        }
        return result;
    }

    /**
     * The parsed object is cast to StateResult, so reference must describe a StateResult type. An
     * empty reply, a failed request or a parse error each give null.
     */
    public final StateResult postForm(String url, String form, TypeReference reference) {
        try {
            String result = sendRequest(url, form, "application/x-www-form-urlencoded");
            if(TextUtils.isEmpty(result)) {
                return null;
            } else {
                return (StateResult) JSON.parseObject(result, reference);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Works like postForm but sends the body as application/json.
     */
    public final StateResult postJson(String url, String json,TypeReference reference){
        try{
            String result = sendRequest(url, json, "application/json");

            if(TextUtils.isEmpty(result)) {
                return null;
            } else {
                return (StateResult) JSON.parseObject(result, reference);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * A connect timeout of 0 makes openPostConnection use its 50000 ms default; the read timeout
     * is 10000 ms. A non-200 reply or any exception gives null.
     */
    public final String sendRequest(String url, String content,String contentType) {
        try {
            HashMap<String, String> headers = new HashMap<String, String>();

            headers.put("Content-Type", contentType);
            String result = HttpClientUtil.postText(url, content, headers, 0, 10000);
            headers.clear();
            return result;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }
}
