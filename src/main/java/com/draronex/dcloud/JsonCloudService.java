/*
 * Adds the RequestBuilder-based request style shared by the JSON services. Parameters are posted
 * to a path under the base URL, and the reply string is parsed into a StateResult through
 * parseResult. The getLatestResource route also passes the reply through CryptoUtils.decrypt
 * before parsing.
 */
package com.draronex.dcloud;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.draronex.dcloud.models.StateResult;

import app.network.RequestBuilder;

import pinyin.CryptoUtils;

import java.util.Map;

/// <summary>
/// 用Json通讯的云端服务
/// </summary>
public abstract class JsonCloudService extends BaseCloudService {
    public JsonCloudService(String baseUrl) {
        super(baseUrl);
    }

    /**
     * Always targets the "latestres" path. An empty reply, or an exception while building,
     * sending, decrypting or parsing, gives null.
     */
    public StateResult getLatestResource(Map paraments,TypeReference reference){
        try {
            RequestBuilder builder = RequestBuilder.create();
            builder.url = resolveUrl("latestres");
            builder.addParams(paraments);
            builder.buildBody(false);
            String content = builder.executeForString();
            if(TextUtils.isEmpty(content)) {
                return null;
            } else {
                content = CryptoUtils.decrypt(content);
                return parseResult(content,reference);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

/**
 * Same flow as getLatestResource but for any path, with no decryption of the reply.
 */
public StateResult requestWithParams(String path,Map paraments,TypeReference reference){
    try {
        RequestBuilder builder = RequestBuilder.create();
        builder.url = resolveUrl(path);
        builder.addParams(paraments);
        builder.buildBody(false);
        String content = builder.executeForString();
        if(TextUtils.isEmpty(content)) {
            return null;
        } else {
            return parseResult(content,reference);
        }
    } catch (Exception ex) {
        ex.printStackTrace();
    }
    return null;
}

    /// <summary>
    /// json反序列化
    /// </summary>
    public StateResult parseResult(String content,TypeReference reference){
        // Returns null for null or empty content. Otherwise the fastjson result is cast to
        // StateResult.
        if(TextUtils.isEmpty(content))
            return null;
        else

        return (StateResult) JSON.parseObject(content, reference);
    }

}
