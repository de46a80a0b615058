/*
 * Loads the application profile JSON into a static cache and writes it back when it has changed.
 * load first builds a default profile from ProfileFactory and then merges any stored JSON into it
 * with ApplicationProfile.upgrade. The changed flag then tells save whether a write is needed.
 * Both methods are static synchronized, so they share the class lock that ProfileManager also
 * takes.
 */
package com.draronex.settings;

import android.content.Context;
import android.text.TextUtils;

import app.archive.FileUtils;
import app.profile.ProfileFactory;
import diagnosis.paths.ProfilePaths;

import java.io.File;
import java.util.Date;

public final class ProfileStore {
    public static Context context;
    public static ApplicationProfile profile;
    public static AdasProfile adasProfile;
    /**
     * The folder of the profile files that ProfilePaths.getProfileFile names, for example
     * thirdactivate.json; set by load.
     */
    public static String settingsDir;

    /**
     * Rebuilds only on the first call or when forceReload is true; otherwise the cached profile is
     * returned unchanged.
     */
    public static synchronized ApplicationProfile load(Context context, boolean forceReload) {
        if (ProfileStore.profile == null || forceReload) {
            ProfileStore.context = context;
            ProfileStore.settingsDir = new File(ProfilePaths.getProfileFile(context, "")).getPath();
            String path = ProfilePaths.getProfileJsonPath(context);
            File file = new File(path);
            String json = FileUtils.readFileToString(file, "UTF-8");
            ApplicationProfile defaultProfile = new ApplicationProfile();
            defaultProfile.setModelProfile(ProfileFactory.buildModelProfile(ProfileStore.context));
            defaultProfile.setUserProfile(ProfileFactory.buildUserProfile(ProfileStore.context));
            defaultProfile.setUiPackage(null);
            ProfileStore.profile = defaultProfile;
            // With no stored file the defaults are marked changed, so the next save writes them
            // out.
            if (TextUtils.isEmpty(json)) {
                ProfileStore.profile.setChanged(true);
            } else {
                ApplicationProfile profile = ApplicationProfile.fromJSON(json);
                if (profile != null) {
                    // A stored UI package whose folder is gone is dropped, so getUiPackage returns
                    // null rather than a missing path.
                    if (profile.getUiPackage() != null
                            && !FileUtils.isPathExists(profile.getUiPackage().getPath())) {
                        profile.setUiPackage(null);
                    }
                    //Whether to set Changed according to the new Profile version
                    boolean isProfileUpgrade = ApplicationProfile.upgrade(ProfileStore.profile, profile);
                    ProfileStore.profile = profile;
                    ProfileStore.profile.setChanged(isProfileUpgrade);
                } else {
                    // JSON that cannot be parsed falls back to the defaults, marked changed so
                    // that the next save overwrites the file.
                    ProfileStore.profile.setChanged(true);
                }
            }

            //Always clear bt favorite
            ProfileStore.profile.getUserProfile().setFavouriteBluetoothDevices(null);

            ProfileStore.profile.getUiPackage();
        }
        return ProfileStore.profile;
    }

    public static synchronized boolean save(ApplicationProfile profile) {
        if (!profile.isChanged()) {
            return false;
        }
        String path = ProfilePaths.getProfileJsonPath(ProfileStore.context);
        String json = profile.toString();
        // The old time is kept so that a failed write can restore it; the changed flag then stays
        // true and the next save tries again.
        Date lastChangeTime = profile.getLastChangeTime();
        profile.setLastChangeTime(new Date());
        boolean saved = FileUtils.writeString(path, json, false, "UTF-8");
        if (saved) {
            profile.setChanged(false);
        } else {
            profile.setLastChangeTime(lastChangeTime);
        }
        return saved;
    }
}
