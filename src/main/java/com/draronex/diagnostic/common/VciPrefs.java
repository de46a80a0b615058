package com.draronex.diagnostic.common;

import android.content.Context;

/**
 * The VCI settings kept in SwitchablePreferenceStore (for example "SupportRebootVci", which VciChannel
 * writes there): the context and the preferences name the store reads from now.
 */
public final class VciPrefs {
    public Context context;
    public String prefsName;

    public static VciPrefs getInstance() {
        SwitchablePreferenceStore store = SwitchablePreferenceStore.getInstance();
        VciPrefs prefs = new VciPrefs();
        prefs.context = store.appContext;
        prefs.prefsName = store.preferenceName;
        return prefs;
    }
}
