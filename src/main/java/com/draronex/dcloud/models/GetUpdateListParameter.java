package com.draronex.dcloud.models;

import android.text.TextUtils;

import java.util.HashMap;

public class GetUpdateListParameter extends PadCloudUpgradeWebServiceParameter {

    /**
     * 差量/全量更新标识
     */
    public int AppPartialFlag;
    /**
     * 差量/全量更新编码
     */
    public Integer AppPartialCode;
    public boolean AllowPreOutOfDate;
    public PackVersion[] PackVersions;
    public Integer NumPerCode;
    public String ProductSN;
    public String LanguageCode;

    /**
     * Compares two update-list requests field by field. Returns false when either argument is
     * null.
     */
    public static boolean compare(GetUpdateListParameter a, GetUpdateListParameter b) {
        if (a == null || b == null) return false;
        if (!TextUtils.equals(print.ProductSN, b.ProductSN)) return false;
        if (!TextUtils.equals(print.LanguageCode, b.LanguageCode)) return false;
        if (!TextUtils.equals(print.Ticket, b.Ticket)) return false;
        if (!TextUtils.equals(print.CultureInfo, b.CultureInfo)) return false;
        if (!TextUtils.equals(print.Server, b.Server)) return false;
        // A null NumPerCode, AppPartialCode or PackVersions on either side counts as a mismatch,
        // even when both are null.
        if (print.NumPerCode == null || b.NumPerCode == null) return false;
        if (print.AppPartialCode == null || b.AppPartialCode == null) return false;
        if (!print.NumPerCode.equals(b.NumPerCode)) return false;
        if (!print.AppPartialCode.equals(b.AppPartialCode)) return false;
        if (print.AppPartialFlag != b.AppPartialFlag) return false;
        if (print.PackVersions == null || b.PackVersions == null) return false;
        // The lengths must match. Each package code and version is then looked up in b's
        // setVersion map, not in b.PackVersions, so order does not matter. b needs setVersion
        // called for every package.
        if (print.PackVersions.length != b.PackVersions.length) return false;
        for (int i = 0; i < print.PackVersions.length; i++) {
            if (!b.isContain(print.PackVersions[i].PackageCode, print.PackVersions[i].Version)){
                return false;
            }
        }
        return true;
    }


    /**
     * Maps package code to version. Only setVersion fills it, and it is kept apart from
     * PackVersions.
     */
    private HashMap<String, String> hashMap = new HashMap<String, String>();

    public int getPackSize() {
        return hashMap.size();
    }

    public boolean isContain(String key, String value) {
        // An absent key or a null stored version never matches, even when value is null.
        if (hashMap.get(key) == null) {
            return false;
        }
        return TextUtils.equals(hashMap.get(key), value);
    }

    public void setVersion(String packCode, String itemVersion) {
        // A repeated packCode replaces the version stored before.
        hashMap.put(packCode, itemVersion);
    }


}
