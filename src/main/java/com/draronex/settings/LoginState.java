package com.draronex.settings;

import com.draronex.dcloud.models.LoginServiceResult;

/**
 * Mutable state filled and returned by NetworkStateMonitor.refreshState. Fields are public and
 * unsynchronized.
 */
public final class LoginState extends SettingsProfile {
    public boolean initialized;
    public boolean connected;
    public String connectionType;
    public boolean networkAvailable;
    /**
     * Whether the DAVM service is bound; DiagnosticAppManager sets it.
     */
    public boolean davmConnected;

    // Switches that callers read and that no file sets yet; they stay off until something sets
    // them.
    public boolean ready;
    public boolean enabled;
    public boolean debugMode;
    public boolean newVersion;
    public boolean uiDisabled;
    public boolean cleanupEnabled;
    public boolean hotUpdateEnabled;
    public boolean logUploadEnabled;
    public boolean logoUploadEnabled;
    public boolean backgroundEnabled;
    public boolean vehicleDirEnabled;
    public boolean checkVersionEnabled;
    public boolean useCustomInstallDir;
    public ProfileManager profile;

    // The names callers use for the profile manager; setProfile keeps them all on the same one.
    public ProfileManager settings;
    public ProfileManager profileManager;
    public ProfileManager profileStore;
    public ProfileManager profileHolder;
    public ProfileManager profileSource;
    public ProfileManager store;
    public ProfileManager manager;
    public ProfileManager urlConfig;
    public ProfileManager appCore;
    public ProfileManager serviceConfig;
    public ProfileManager settingsStore;
    public ProfileManager provider;
    public ProfileManager profiles;
    public ProfileManager serverConfig;
    public boolean busy;
    public LoginServiceResult loginResult;

    /* 1 Physical, otherwise 0 */
    public int phyType = 0;

    public final void setProfile(ProfileManager profileManager) {
        this.profile = this.session = this.settings = this.profileManager = this.profileStore = profileManager;
        this.profileHolder = this.profileSource = this.store = this.manager = this.urlConfig = profileManager;
        this.appCore = this.serviceConfig = this.settingsStore = this.provider = profileManager;
        this.profiles = this.serverConfig = profileManager;
    }

    /**
     * Null when there is no profile or no UI package. The call loads the application profile on
     * first use.
     */
    public final String getProfileVersionName() {
        return profile != null && profile.getUiPackage2() != null
                ? profile.getUiPackage2().getVersionName() : null;
    }

}
