/*
 * Gives access to the stored application profile and its model, user and UI parts, and reads and
 * writes the encrypted ADAS and area files. Profile loading and saving go to ProfileStore. The
 * ADAS and area methods lock on ProfileStore.class, the same lock that ProfileStore's static
 * synchronized methods take, so all file work on these profiles is serialized. Those methods use
 * ProfileStore.context, which ProfileStore.load sets. Most public methods are extra names that
 * forward to getModelProfile, getUserProfile2, getUiPackage2, loadProfile or saveProfile.
 */
package com.draronex.settings;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;

import app.archive.FileUtils;
import diagnosis.paths.ProfilePaths;
import pinyin.CryptoUtils;

public final class ProfileManager {
    /**
     * Process-wide singleton that getInstance creates on first use.
     */
    public static ProfileManager instance;
    public Object context;

    /**
     * Does nothing for null input. The text is encrypted before writing; if encryption gives an
     * empty string nothing is written, and any exception is swallowed.
     */
    public final void saveAreaInfo(String areaInfoStr) {
        synchronized (ProfileStore.class) {
            try {
                if (areaInfoStr != null) {
                    String path = ProfilePaths.getProfileFile(ProfileStore.context, "areaallowinfo.json");
                    String areaInfo = CryptoUtils.encrypt(areaInfoStr);
                    if (!TextUtils.isEmpty(areaInfo)) {
                        FileUtils.writeString(path, areaInfo, false, "UTF-8");
                    }
                }
            } catch (Exception ignore) {
            }
        }
    }

    public ProfileManager(Object context) {
        this.context = context;
    }

    /**
     * Only the first caller's context is stored; contexts passed on later calls are ignored.
     */
    public static synchronized ProfileManager getInstance(Context context) {
        if (ProfileManager.instance == null) {
            ProfileManager.instance = new ProfileManager(context);
        }

        return ProfileManager.instance;
    }

    /**
     * The cached object is marked inactive but stays cached, so loadAdasProfile keeps returning
     * it, inactive, even after the file is deleted.
     */
    public final void clearAdasProfile() {
        synchronized (ProfileStore.class) {
            if (ProfileStore.adasProfile != null) {
                ProfileStore.adasProfile.setActivate(false);
            }
            String path = ProfilePaths.getAdasJsonPath(ProfileStore.context);
            FileUtils.deletePath(path);
        }
    }

    /**
     * Reads and decrypts the file only while nothing is cached. A missing, empty or unreadable
     * file leaves the cache null, so the next call tries again.
     */
    public final AdasProfile loadAdasProfile() {
        synchronized (ProfileStore.class) {
            if (ProfileStore.adasProfile == null) {
                try {
                    String path = ProfilePaths.getAdasJsonPath(ProfileStore.context);
                    File file = new File(path);
                    String adasInfo = FileUtils.readFileToString(file, "UTF-8");
                    if (!TextUtils.isEmpty(adasInfo)) {
                        adasInfo = CryptoUtils.decrypt(adasInfo);
                        if (!TextUtils.isEmpty(adasInfo)) {
                            ProfileStore.adasProfile = AdasProfile.fromJson(adasInfo);
                        }
                    }
                } catch (Exception ignore) {
                }
            }

            return ProfileStore.adasProfile;
        }
    }

    public final ApplicationProfile loadProfile(boolean forceReload) {
        // The stored context is cast to Context; getInstance always passes one.
        return ProfileStore.load((Context) this.context, forceReload);
    }

    public final ModelProfile getModelProfile() {
        ApplicationProfile profile = loadProfile(false);
        ModelProfile modelProfile = profile.getModelProfile();

        // Service URIs are written into the model profile again on every call, taken from the
        // channel host and the user's culture.
        ServerUrlConfig.applyServiceUris(modelProfile, profile.getUserProfile().getCulture());

        return modelProfile;
    }

    public final UIPackage getUiPackage2() {
        // May return null, because ProfileStore.load drops a UI package whose path no longer
        // exists.
        return loadProfile(false).getUiPackage();
    }

    public final UserProfile getUserProfile2() {
        return this.loadProfile(false).getUserProfile();
    }

    public final boolean saveProfile() {
        synchronized (ProfileStore.class) {
            // Returns false without writing when the profile has no unsaved changes.
            return ProfileStore.save(ProfileStore.profile);
        }
    }

    // The names below are the ones callers use for the members above.

    public final ApplicationProfile load(boolean forceReload) {
        return loadProfile(forceReload);
    }

    public final boolean save() {
        return saveProfile();
    }

    public final boolean saveDeviceSettings() {
        return saveProfile();
    }

    public final void saveAreaAllowInfo(String areaInfoStr) {
        saveAreaInfo(areaInfoStr);
    }

    public final AdasProfile getAdasProfile() {
        return loadAdasProfile();
    }

    /** The model profile, which holds the service URIs and the product's capabilities. */
    public final ModelProfile getServerConfig() {
        return getModelProfile();
    }

    public final ModelProfile getServerSettings() {
        return getModelProfile();
    }

    public final ModelProfile getCloudConfig() {
        return getModelProfile();
    }

    public final ModelProfile getServiceEndpoints() {
        return getModelProfile();
    }

    public final ModelProfile getServiceProfile() {
        return getModelProfile();
    }

    public final ModelProfile getSettings() {
        return getModelProfile();
    }

    public final ModelProfile getAppConfig() {
        return getModelProfile();
    }

    public final ModelProfile getConfig() {
        return getModelProfile();
    }

    public final ModelProfile getCapabilities() {
        return getModelProfile();
    }

    public final ModelProfile getProductProfile() {
        return getModelProfile();
    }

    /** The user profile, which holds the device's serial number, culture and units. */
    public final UserProfile getUserProfile() {
        return getUserProfile2();
    }

    public final UserProfile getUserSettings() {
        return getUserProfile2();
    }

    public final UserProfile getUserConfig() {
        return getUserProfile2();
    }

    public final UserProfile getDeviceInfo() {
        return getUserProfile2();
    }

    public final UserProfile getDeviceSettings() {
        return getUserProfile2();
    }

    public final UserProfile getSettingsInfo() {
        return getUserProfile2();
    }

    public final UserProfile getUnitSettings() {
        return getUserProfile2();
    }

    public final UserProfile getLanguageConfig() {
        return getUserProfile2();
    }

    public final UserProfile getLocaleSettings() {
        return getUserProfile2();
    }

    public final ApplicationProfile getApplicationProfile(boolean forceReload) {
        return loadProfile(forceReload);
    }

    /**
     * Never forces a reload, so it returns the profile ProfileStore has cached once one is loaded.
     */
    public final ApplicationProfile getApplicationProfile() {
        return loadProfile(false);
    }

    public final ApplicationProfile loadApplicationProfile(boolean forceReload) {
        return loadProfile(forceReload);
    }

    public final UIPackage getSelectedUIPackage() {
        return getUiPackage2();
    }

    public final ModelProfile getConfiguration() {
        return getModelProfile();
    }

    public final ModelProfile getCurrent() {
        return getModelProfile();
    }

    public final ModelProfile getUriConfig() {
        return getModelProfile();
    }

    public final UserProfile getProfile() {
        return getUserProfile2();
    }

    public final UserProfile currentUserProfile() {
        return getUserProfile2();
    }

    public final UserProfile getCultureSettings() {
        return getUserProfile2();
    }

    public final UIPackage getUiPackage() {
        return getUiPackage2();
    }

    public final ModelProfile getServiceConfig() {
        return getModelProfile();
    }

    public final ModelProfile getClientProfile() {
        return getModelProfile();
    }

    public final ModelProfile get() {
        return getModelProfile();
    }

    public final UserProfile getUserInfo() {
        return getUserProfile2();
    }

    public final UserProfile getLanguageSettings() {
        return getUserProfile2();
    }
}
