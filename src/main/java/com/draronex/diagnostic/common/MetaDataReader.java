/*
 * Looks up an application meta-data string by key and Base64-decodes it with default flags.
 * Non-empty results are memoized in a static map; absent keys, empty results and failed lookups
 * return null and are looked up again on the next call.
 */
package com.draronex.diagnostic.common;

import android.content.pm.PackageManager;
import android.os.BaseBundle;
import android.text.TextUtils;
import android.util.Base64;

import appcontext.AppContextHolder;

import java.util.HashMap;

//读取application里面meta-data节点下面Base64编码的属性
public final class MetaDataReader {

    public static final HashMap<String,String> cache = new HashMap<>();

    public static final String getMetaData(String key) {
        if (cache.get(key) != null) {
            return cache.get(key);
        }
        try {
            BaseBundle bundle = AppContextHolder.getContext().getPackageManager().getApplicationInfo(AppContextHolder.getContext().getPackageName(), PackageManager.GET_META_DATA).metaData;
            if (bundle != null) {
                // The decoded bytes become a String in the platform default charset.
                String decoded = new String(Base64.decode(bundle.getString(key, ""), 0));
                if (!TextUtils.isEmpty(decoded)) {
                    cache.put(key, decoded);
                    return decoded;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
