/*
 * Syncs a per-culture package configuration from the cloud and keeps it both as an encrypted JSON
 * file and as a static in-memory cache. syncClientConfig fetches the client config and compares an
 * MD5 of its JSON with the one stored under "CCVersion". On a change it rewrites the culture
 * preference store and the package file. loadPkgConfig lazily fills the cache from that file and
 * returns one culture's map from package id to operation code, which rebuildVehicleNode uses to
 * prune packages from a menu tree. loadPkgConfig, savePkgConfig and the clearing blocks in the
 * sync all take the class lock.
 */
package com.draronex.settings;

import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.draronex.dcloud.DiagConfigService;
import com.draronex.dcloud.models.ClientConfig;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.diagnostic.common.CommonUtils;
import com.draronex.diagnostic.common.PreferenceStore;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageManager;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageMenuNode;

import appcontext.AppContextHolder;
import app.archive.FileUtils;
import diagnosis.paths.ProfilePaths;
import pinyin.ArrayUtils;
import pinyin.CryptoUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

//车系配置
@SuppressWarnings({"RedundantSuppression", "unchecked"})
public final class ClientConfigStorage {

    // Maps culture to a map from package id to operation code. Null means not yet loaded or no
    // configuration; within this class it is written only while holding the class lock.
    public static Map<String, Map<String, String>> pkgConfigs = null;

    /**
     * Hears that the local package configuration changed.
     */
    public interface ConfigChangedCallback {
        void onConfigChanged();
    }

    public static PreferenceStore cultureStore() {
        // Preference store holding each supported culture id mapped to its culture code.
        return PreferenceStore.getInstance("CCCulture");
    }

    public static PreferenceStore getCultureStore() {
        return cultureStore();
    }

    /**
     * The operation code of each package id for the culture (see loadPkgConfig).
     */
    public static Map<String, String> getPackageNames(String culture) {
        // Same result as loadPkgConfig, including null when nothing is loaded or the culture is
        // empty.
        return loadPkgConfig(culture);
    }

    public static boolean isHidden(String value) {
        return isHideCode(value);
    }

    /**
     * A deleted or expired package.
     */
    public static boolean isDisabled(String value) {
        // A hidden package is neither deleted nor expired, so it is not disabled, yet
        // rebuildVehicleNode still prunes it.
        return isDeleteCode(value) || isExpireCode(value);
    }

    public static boolean sync(LoginState loginState, ConfigChangedCallback callback) {
        return syncClientConfig(loginState, callback);
    }

    public static boolean isDeleteCode(String value) {
        // Codes match exactly and case-sensitively; null matches none of them.
        return TextUtils.equals(value, "delete");
    }

    public static boolean isExpireCode(String value) {
        return TextUtils.equals(value, "expire");
    }

    public static boolean isHideCode(String value) {
        return TextUtils.equals(value, "hide");
    }

    public static synchronized Map<String, String> loadPkgConfig(String culture) {
        try {
            // The file is read only while the cache is null. A missing or empty file leaves the
            // cache null, so the next call tries the file again.
            if (pkgConfigs == null) {
                //加载本地配置文件
                String path = ProfilePaths.getClientJsonPath(AppContextHolder.getContext());
                File file = new File(path);
                if (file.exists() && file.isFile()) {
                    String sEncrypted = FileUtils.readFileToString(new File(path), "UTF-8");
                    if (!TextUtils.isEmpty(sEncrypted)) {
                        // The file holds encrypted text, which is decrypted and then parsed into
                        // the nested map.
                        pkgConfigs = JSON.parseObject(CryptoUtils.decrypt(sEncrypted), new TypeReference<Map<String, Map<String, String>>>() {
                        });
                    }
                }
                Log.i("-CC-", "-----local pkg config load completed.");
            }
            // The culture is used as given, while the sync stores keys after
            // CommonUtils.normalizeLocale, so callers must pass the culture in that form to get a
            // hit.
            if (pkgConfigs == null || TextUtils.isEmpty(culture)) return null;
            //根据语言加载相关的软件包
            Map<String, String> configs = pkgConfigs.get(culture);
            if (ArrayUtils.isMapEmpty(configs)) {
                Log.i("-CC-", "-----local pkg config for " + culture + " is null.");
            } else {
                Log.i("-CC-", "-----local pkg config for " + culture + " size " + configs.size());
            }
            // The inner map is returned straight from the cache, so callers share it with every
            // other caller.
            return configs;
        } catch (Exception x) {
            // Any failure in reading, decrypting or parsing gives null.
            x.printStackTrace();
        }
        return null;
    }

    /**
     * 节点是否需要从树形结构中移除
     */
    public static void rebuildVehicleNode(DiagnosticPackageMenuNode oldNode, String culture) {
        if (oldNode == null) return;
        //载入当前的语言包配置
        Map<String, String> pkgConfigs = loadPkgConfig(culture);
        //如果没有配置信息，直接使用缺省的主页信息
        List<String> aDeletePkgIds = null;
        // A culture with no entries leaves the list null, and the method returns without touching
        // the tree.
        if (!ArrayUtils.isMapEmpty(pkgConfigs)) {
            aDeletePkgIds = new ArrayList<>();
            //逐一检查，是否存在需要删除节点
            for (Map.Entry<String, String> entry : pkgConfigs.entrySet()) {
                // Hidden, expired and deleted packages are all removed from the tree.
                if (isDeleteCode(entry.getValue()) || isHideCode(entry.getValue()) || isExpireCode(entry.getValue())) {
                    aDeletePkgIds.add(entry.getKey());
                }
            }
            Log.i("-CC-", "-----rebuild vehicle node required pkgIds: " + aDeletePkgIds.size());
        }
        if (ArrayUtils.isCollectionEmpty(aDeletePkgIds)) return;
        for (String sPkgId : aDeletePkgIds) {
            //根据PKGID去遍历树形结构节点
            DiagnosticPackageMenuNode oByPkgIdNode = DiagnosticPackageManager.getPackageNodeFromNode(oldNode, sPkgId);
            if (oByPkgIdNode == null) continue;
            DiagnosticPackageMenuNode parent = oByPkgIdNode.getParent();
            if (parent == null) continue;
            // The node is removed from its parent, and a parent left with no children is removed
            // from the grandparent; only that one level collapses, so an emptied grandparent
            // remains.
            parent.getChildren().remove(oByPkgIdNode);
            if (parent.getChildren().size() == 0) {
                try {
                    // When the emptied parent has no parent of its own, the resulting
                    // NullPointerException is caught and logged, and the empty parent stays.
                    parent.getParent().getChildren().remove(parent);
                } catch (Exception x) {
                    x.printStackTrace();
                }
            }
        }
    }

    /**
     * { "suptCultures":[{"id": "1", "code": "tt"}, {"id": "2", "code": "zh-CN"}],
     * "diagPkgConfigs": [
     * { "supportCulture": "xx", "diagPkgOpers":
     * [ { "pkgId": "VW.AUDI.UNDEFINED.IO.DEFAULT", "operType": "hide" },
     * { "pkgId": "VW.AUDI.UNDEFINED.IO.DEFAULT", "operType": "expire" },
     * { "pkgId": "VW.AUDI.UNDEFINED.IO.DEFAULT", "operType": "delete" } ] },
     * { "supportCulture": "yy", "diagPkgOpers":
     * [ { "pkgId": "JAGUARLANDROVER.JAGUAR.XE.2014-.CHINA.X760.0000.0000.CAN", "operType": "delete" },
     * { "pkgId": "JAGUARLANDROVER.JAGUAR.XE.2014-.CHINA.X760.0000.0000.CARMAN", "operType": "delete" },
     * { "pkgId": "JAGUARLANDROVER.JAGUAR.XE.2014-.CHINA.X760.0000.0000.DIAG", "operType": "delete" } ] }
     * ] }
     */
    public static boolean syncClientConfig(LoginState loginState, ConfigChangedCallback callback) {
        //未登录或无网络
        if (loginState == null || !loginState.networkAvailable) return false;
        //获取CLIENTCONFIG
        DiagConfigService diagConfigService = new DiagConfigService(loginState.profile.getServiceProfile().getCloudPadServiceUri());
        // Returns false with nothing changed when there is no result, it failed, or it has no
        // payload. From here on the method returns true even if saving fails.
        OperatingResult updateResult = diagConfigService.getClientConfig();
        if (updateResult == null || !updateResult.isSuccess() || updateResult.Result == null) {
            Log.i("-CC-", "-----sync client config error, " + (updateResult != null ? updateResult.ErrorCode : "N/A"));
            return false;
        }
        Log.i("-CC-", "-----sync client config success.");
        ClientConfig data = (ClientConfig) updateResult.Result;
        boolean update2Local = false;
        if (data != null) {
            //判断配置文件是否发生变化
            String newMd5 = FileUtils.getStringMd5(JSON.toJSONString(data));
            String localMd5 = PreferenceStore.getInstance("").getString("CCVersion", "");
            //配置文件发生改变
            if (!TextUtils.equals(newMd5, localMd5)) {
                //车系配置
                if (ArrayUtils.isArrayEmpty(data.suptCultures)) {
                    Log.i("-CC-", "-----client config empty, clear local culture config.");
                    cultureStore().prefs.edit().clear().apply();
                } else {
                    //保存语言配置
                    for (ClientConfig.SuptCulture culture : data.suptCultures) {
                        cultureStore().putString(culture.id, culture.code);
                    }
                    Log.i("-CC-", "-----client config success, update local culture config.");
                }
                //车系软件包配置
                update2Local = true;
                String sClientJsonPath = ProfilePaths.getClientJsonPath(AppContextHolder.getContext());
                if (ArrayUtils.isArrayEmpty(data.diagPkgConfigs)) {
                    // Cleared under the loader's lock, so a load in progress cannot bring the old
                    // file back into the cache.
                    synchronized (ClientConfigStorage.class) {
                        // The cache and the file are cleared together, so a later load finds
                        // neither.
                        pkgConfigs = null;
                        FileUtils.deleteFile(ProfilePaths.getClientJsonPath(AppContextHolder.getContext()));
                    }
                    // The callback runs outside the lock.
                    if (callback != null) callback.onConfigChanged();
                    Log.i("-CC-", "-----client config empty, clear local pkg config.");
                } else {
                    try {
                        Map<String, Map<String, String>> data4Save = new HashMap<>();
                        for (ClientConfig.DiagPkgConfig diagPkgConfig : data.diagPkgConfigs) {
                            if (diagPkgConfig == null) continue;
                            // Entries with no culture or no operations are skipped. When two
                            // entries normalize to the same culture, the later one replaces the
                            // earlier.
                            if (TextUtils.isEmpty(diagPkgConfig.supportCulture) || ArrayUtils.isArrayEmpty(diagPkgConfig.diagPkgOpers)) continue;
                            Map<String, String> item = new HashMap<>();
                            for (ClientConfig.DiagPkgConfig.DiagPkgOper oper : diagPkgConfig.diagPkgOpers) {
                                if (oper == null) continue;
                                if (TextUtils.isEmpty(oper.pkgId) || TextUtils.isEmpty(oper.operType)) continue;
                                // A later operation on the same package id overwrites an earlier
                                // one; in the example above the three "xx" entries leave only
                                // "delete".
                                item.put(oper.pkgId, oper.operType);
                            }
                            if (item.size() == 0) continue;
                            data4Save.put(CommonUtils.normalizeLocale(diagPkgConfig.supportCulture), item);
                        }
                        // If every entry was filtered out, local data is cleared as for an empty
                        // config, but the MD5 is not stored, so the next sync handles it again.
                        if (data4Save.size() <= 0) {
                            synchronized (ClientConfigStorage.class) {
                                pkgConfigs = null;
                                FileUtils.deleteFile(ProfilePaths.getClientJsonPath(AppContextHolder.getContext()));
                            }
                            if (callback != null) callback.onConfigChanged();
                            Log.i("-CC-", "-----client config invalid, clear local pkg config.");
                            update2Local = false;
                        } else {
                            String plain = JSON.toJSONString(data4Save);
                            if (TextUtils.isEmpty(plain) ||
                                    !savePkgConfig(sClientJsonPath, plain, data4Save)) {
                                update2Local = false;
                            } else {
                                Log.i("-CC-", "-----client config success, update local pkg config.");
                                // The cache is replaced only after the file write succeeds, under
                                // the loader's lock, so memory and file stay in step.
                                if (callback != null) callback.onConfigChanged();
                            }
                        }
                    } catch (Exception x) {
                        // On an exception the MD5 is not stored, so the next sync retries.
                        x.printStackTrace();
                        update2Local = false;
                    }
                }
                if (update2Local) {
                    // The hash is stored only after the package part was saved or cleared.
                    PreferenceStore.getInstance("").putString("CCVersion", newMd5);
                }
            }
        }
        return true;
    }

    // Synchronized on the class lock, like loadPkgConfig. The cache is swapped only after the
    // encrypted write reports success; a false return or an exception leaves the old cache in
    // place.
    private static synchronized boolean savePkgConfig(String path, String plain, Map<String, Map<String, String>> data) throws Exception {
        if (!FileUtils.writeString(path, CryptoUtils.encrypt(plain), false, "UTF-8")) return false;
        pkgConfigs = data;
        return true;
    }
}
