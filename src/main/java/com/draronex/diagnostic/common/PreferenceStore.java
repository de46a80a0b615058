package com.draronex.diagnostic.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import appcontext.AppContextHolder;

import java.util.HashMap;

@SuppressLint("ApplySharedPref")
public final class PreferenceStore {
    public static final HashMap<String, PreferenceStore> instances = new HashMap<>();

    /**
     * A null name throws. Empty or whitespace-only names share the "DraroNex" store.
     */
    public static PreferenceStore getInstance(String name) {
        boolean nameIsBlank = true;
        for (int i = 0, n = name.length(); i < n; i++) {
            if (!Character.isWhitespace(name.charAt(i))) {
                nameIsBlank = false;
                break;
            }
        }
        if (nameIsBlank)
            name = "DraroNex";

        PreferenceStore prefs;
        synchronized (PreferenceStore.class) {
            prefs = instances.get(name);
        }
        if (prefs == null) {
            // Creation is re-checked under the class lock, so each name gets exactly one instance.
            synchronized (PreferenceStore.class) {
                prefs = instances.get(name);
                if (prefs == null) {
                    prefs = new PreferenceStore(name);
                    instances.put(name, prefs);
                }
            }
        }
        return prefs;
    }

    public SharedPreferences prefs;

    public PreferenceStore(String name) {
        // Needs AppContextHolder to hold a context before the first lookup of any name.
        prefs = AppContextHolder.getContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public final String getString(@NonNull String sectionName, String defaultValue) {
        return prefs.getString(sectionName, defaultValue);
    }

    public final void putString(@NonNull String name, String value) {
        // apply() writes to disk asynchronously. The in-memory value is visible to getString at
        // once.
        prefs.edit().putString(name, value).apply();
    }

    public final void put(@NonNull String name, String value) {
        putString(name, value);
    }
}
