package com.draronex.settings;

/**
 * The part of the login state that the start page reads: whether the network is up and the
 * profiles of the session. LoginState is the one kind there is.
 */
public class SettingsProfile {
    /**
     * Same as LoginState.networkAvailable; NetworkStateMonitor sets both.
     */
    public boolean online;
    /**
     * The profile manager, under the name the start page uses (see LoginState.setProfile).
     */
    public ProfileManager session;
}
