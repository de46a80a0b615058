/*
 * One business data row, with the JSON names business, key, data and isAccount.
 */
package com.draronex.appcore.database;

import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;

import app.archive.FileUtils;

import java.io.Serializable;
import java.util.Locale;

public class DiagBizDataModel implements Serializable {
    @JSONField(name = "business")
    public String bizType;
    @JSONField(name = "key")
    public String bizKey;
    @JSONField(name = "data")
    public String bizData;
    @JSONField(name = "isAccount")
    public boolean isAccountData;

    //生成该行的唯一标识
    @JSONField(serialize = false, deserialize = false)
    public String getGuid() {
        // Hashes type, key and 1 or 0 joined without separators, with nulls as empty, so bizData
        // is ignored. Type "ab" with key "" hashes the same as type "a" with key "b".
        return FileUtils.getStringMd5(String.format(Locale.ENGLISH, "%s%s%s",
                TextUtils.isEmpty(bizType) ? "" : bizType,
                TextUtils.isEmpty(bizKey) ? "" : bizKey,
                isAccountData ? "1" : "0"));
    }
}
