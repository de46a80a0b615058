/*
 * Works out every cloud service URI from the build's channel host and writes them into a
 * ModelProfile. Each host-based URI is the host, a "/" and a fixed service path. For a host H, the
 * upgrade service becomes H/ugdsvc/UpgradeService.asmx/. Two base URIs are fixed absolute values
 * that do not depend on the host, and isTdsModel checks the device type against a fixed model list
 * and caches the answer.
 */
package com.draronex.settings;

import com.draronex.diagnostic.common.CommonUtils;
import com.draronex.diagnostic.common.DeviceCompat;


import appcontext.AppContextHolder;

import app.service.ServiceAdapter;

import pinyin.ArrayUtils;

/**
 * 根据渠道配置计算各服务地址。
 */
public final class ServerUrlConfig {
    public static final String[] tdsModels = new String[] {"TDS810", "TDS860"};
    /**
     * Null means not yet computed; after the first isTdsModel call it holds the answer for the
     * life of the process.
     */
    public static Boolean tdsCached = null;

    public static final ServiceAdapter throwableSuppressor = new ServiceAdapter();

    public static boolean isTdsModel() {
        if (tdsCached == null) {
            // True only when the device type equals one of the two listed models, for example
            // "TDS860".
            tdsCached = ArrayUtils.contains(tdsModels, DeviceCompat.getDeviceType(AppContextHolder.getContext()));
        }

        return tdsCached != null && tdsCached;
    }

    public static ModelProfile createProfile(String culture) {
        ModelProfile profile = new ModelProfile();
        applyServiceUris(profile, culture);

        return profile;
    }

    public static ModelProfile applyServiceUris(ModelProfile profile, String culture) {
        String cultureCountry = CommonUtils.localeCountry(culture);
        boolean isChina = cultureCountry.equalsIgnoreCase("cn");
        String serverUrl = DeviceCompat.getChannelInfo().host;

        StringBuilder builder = new StringBuilder();
        serverUrl = builder.append(serverUrl).append("/").toString();

        profile.setCloudPadServiceUri(serverUrl + "ps90svc/AuthService.asmx/");
        profile.setCloudUpgradeServiceUri(serverUrl + "ugdsvc/UpgradeService.asmx/");
        profile.setCloudCheckUIUri(serverUrl + "padgdsvc/");
        // These two setters are static, so they apply to every ModelProfile; the latest call wins.
        ModelProfile.setVinDatabaseUri(serverUrl + "productsvc/vsearch/");
        ModelProfile.setEcuDataUri(serverUrl + "sharesvc/ECUData/");
        profile.setCloudOSSServiceUri(serverUrl + "ecusvc/");
        profile.setCloudLogServiceUri(serverUrl + "logsvc/");
        profile.setCloudEcuDataBaseUri(serverUrl + "ecusvc/vinpic/upload");

        profile.setDtcOnlineServiceUri(serverUrl + "ddatasvc/malCode/findCode");
        // This base and the upload base below are fixed values and ignore the channel host.
        profile.setStaticResourceBaseUri("https://static-files.example/");

        profile.setCloudAppUpgradeUri(serverUrl + "productsvc/");
        profile.setCloudOSSUploadBaseUri("http://assets-store.example/");
        profile.setCloudResRequestUri(serverUrl + "padgdsvc/");
        profile.setVciCheckingVerUri(serverUrl + "padgdsvc/");
        profile.setIdmUrlHead(serverUrl + "diagviewsvc/index.html");
        profile.setEmailSendUri(serverUrl + "utilssvc/");

        return profile;
    }
}
