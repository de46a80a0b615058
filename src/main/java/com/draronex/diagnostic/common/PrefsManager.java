package com.draronex.diagnostic.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import app.AppContextHolder;

import java.util.HashMap;

@SuppressLint("ApplySharedPref")
public final class PrefsManager {
    public static final HashMap<String, PrefsManager> instances = new HashMap<>();

    /**
     * A null name throws. Empty or whitespace-only names share the "DraroNex" store.
     */
    public static PrefsManager getInstance(String name) {
        boolean nameIsBlank = true;
        for (int i = 0, n = name.length(); i < n; i++) {
            if (!Character.isWhitespace(name.charAt(i))) {
                nameIsBlank = false;
                break;
            }
        }
        if (nameIsBlank)
            name = "DraroNex";

        PrefsManager prefs = instances.get(name);
        if (prefs == null) {
            // Creation is re-checked under the class lock, so each name gets exactly one instance.
            synchronized (PrefsManager.class) {
                prefs = instances.get(name);
                if (prefs == null) {
                    prefs = new PrefsManager(name);
                    instances.put(name, prefs);
                }
            }
        }
        return prefs;
    }

    public SharedPreferences prefs;

    public PrefsManager(String name) {
        // Needs AppContextHolder to hold a context before the first lookup of any name.
        prefs = AppContextHolder.getContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public final String getString(@NonNull String sectionName, String defaultValue) {
        return prefs.getString(sectionName, defaultValue);
    }

    public final void putString2(@NonNull String name, String value) {
        // apply() writes to disk asynchronously. The in-memory value is visible to getString at
        // once.
        prefs.edit().putString(name, value).apply();
    }
}
