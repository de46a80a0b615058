package com.draronex.diagnostic.common;

import android.content.Context;

/**
 * The VCI settings kept in PreferenceStore2 (for example "SupportRebootVci", which VciChannel
 * writes there): the context and the preferences name the store reads from now.
 */
public final class VciPrefs {
    public Context context;
    public String prefsName;

    public static VciPrefs getInstance() {
        PreferenceStore2 store = PreferenceStore2.getInstance();
        VciPrefs prefs = new VciPrefs();
        prefs.context = store.appContext;
        prefs.prefsName = store.preferenceName;
        return prefs;
    }
}
