package com.draronex.settings;

import com.draronex.dcloud.models.LoginServiceResult;

/**
 * Mutable state filled and returned by NetworkStateMonitor.refreshState. Fields are public and
 * unsynchronized.
 */
public final class LoginState {
    public boolean initialized;
    public boolean connected;
    public String connectionType;
    public boolean networkAvailable;
    public ProfileManager profile;
    public boolean busy;
    public LoginServiceResult loginResult;

    /* 1 Physical, otherwise 0 */
    public int phyType = 0;

    /**
     * Null when there is no profile or no UI package. The call loads the application profile on
     * first use.
     */
    public final String getProfileVersionName() {
        return profile != null && profile.getUiPackage2() != null
                ? profile.getUiPackage2().getVersionName() : null;
    }

}
