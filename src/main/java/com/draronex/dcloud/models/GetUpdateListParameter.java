/*
 * Request for an upgrade package list. It also carries a private map from package code to version,
 * filled by setVersion. compare uses that map to decide whether two requests ask for the same
 * thing. Callers must fill PackVersions and also call setVersion for each package before compare
 * can match. Otherwise isContain finds nothing and compare returns false.
 */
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
     * Returns true only when every compared field matches. A null argument returns false. Strings
     * are compared with TextUtils.equals, so two nulls count as equal.
     */
    public static boolean compare(GetUpdateListParameter a, GetUpdateListParameter b) {
        if (a == null || b == null) return false;
        if (!TextUtils.equals(a.ProductSN, b.ProductSN)) return false;
        if (!TextUtils.equals(a.LanguageCode, b.LanguageCode)) return false;
        if (!TextUtils.equals(a.Ticket, b.Ticket)) return false;
        if (!TextUtils.equals(a.CultureInfo, b.CultureInfo)) return false;
        if (!TextUtils.equals(a.Server, b.Server)) return false;
        // NumPerCode and AppPartialCode are boxed. If either side is null, the result is false,
        // even when both are null.
        if (a.NumPerCode == null || b.NumPerCode == null) return false;
        if (a.AppPartialCode == null || b.AppPartialCode == null) return false;
        if (!a.NumPerCode.equals(b.NumPerCode)) return false;
        if (!a.AppPartialCode.equals(b.AppPartialCode)) return false;
        if (a.AppPartialFlag != b.AppPartialFlag) return false;
        if (a.PackVersions == null || b.PackVersions == null) return false;
        if (a.PackVersions.length != b.PackVersions.length) return false;
        // Each of a's PackVersions entries is looked up in b's map, not in b's array. The arrays
        // must have the same length, but b.PackVersions' contents are never read. Example: a has
        // {X,"1.0"} and b's map holds X→"1.0", so this check passes. If b's map holds X→"1.1", it
        // fails.
        for (int i = 0; i < a.PackVersions.length; i++) {
            if (!b.isContain(a.PackVersions[i].PackageCode, a.PackVersions[i].Version)){
                return false;
            }
        }
        return true;
    }


    /**
     * Package code to version, filled only through setVersion. getPackSize counts its entries, not
     * PackVersions.
     */
    private HashMap<String, String> hashMap = new HashMap<String, String>();

    public int getPackSize() {
        return hashMap.size();
    }

    /**
     * A missing key, or a key mapped to null, returns false, even when value is also null.
     */
    public boolean isContain(String key, String value) {
        if (hashMap.get(key) == null) {
            return false;
        }
        return TextUtils.equals(hashMap.get(key), value);
    }

    /**
     * Putting the same packCode again replaces the earlier version.
     */
    public void setVersion(String packCode, String itemVersion) {
        hashMap.put(packCode, itemVersion);
    }


}
