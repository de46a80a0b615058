/*
 * A process-wide store over one SharedPreferences file, Cocos2dxPrefsFile in private mode, reached
 * through the context captured at the first getInstance call. Each read and write fetches the file
 * again from that context; writes pick the typed putter by the value's runtime class and save with
 * apply when reflection finds it, else with commit.
 */
package com.draronex.diagnostic.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import appcontext.AppContextHolder;

public final class SwitchablePreferenceStore
{
    public Context appContext;
    public String preferenceName;
    public static SwitchablePreferenceStore instance;
    
    public SwitchablePreferenceStore() {
        this.preferenceName = "Cocos2dxPrefsFile";
        this.appContext = AppContextHolder.getContext();
    }
    
    public static synchronized SwitchablePreferenceStore getInstance() {
        if (instance == null) {
            instance = new SwitchablePreferenceStore();
        }
        return instance;
    }
    
    public final int getInt(final String key, final int defaultValue) {
        // SharedPreferences throws ClassCastException if the key holds a non-int value, such as
        // one that putValue stored as a string.
        return this.appContext.getSharedPreferences(this.preferenceName, Context.MODE_PRIVATE).getInt(key, defaultValue);
    }
    
    public final String getString(final String key) {
        return this.appContext.getSharedPreferences(this.preferenceName, Context.MODE_PRIVATE).getString(key, "");
    }
    
    /**
     * Value under key as a string, whatever type it was stored as. Missing keys read as "".
     */
    public final String getLong(final String key) {
        // Reading through getAll accepts any stored type: an int 5 reads as "5" and a boolean as
        // "true".
        final Object value = this.appContext.getSharedPreferences(this.preferenceName, Context.MODE_PRIVATE).getAll().get(key);
        return value == null ? "" : value.toString();
    }

    public final void setLong(final String key, final Object o) {
        // Stores any type, not just longs, by the same rules as putValue.
        putValue(key, o);
    }

    public final void putValue(final String key, final Object o) {
        final SharedPreferences.Editor edit = this.appContext.getSharedPreferences(this.preferenceName, Context.MODE_PRIVATE).edit();
        if (o instanceof String) {
            edit.putString(key, (String)o);
        }
        else if (o instanceof Integer) {
            edit.putInt(key, (int)o);
        }
        else if (o instanceof Boolean) {
            edit.putBoolean(key, (boolean)o);
        }
        else if (o instanceof Float) {
            edit.putFloat(key, (float)o);
        }
        else if (o instanceof Long) {
            edit.putLong(key, (long)o);
        }
        else {
            // Other types, such as Double, are saved as their toString text and null as "", so 2.5
            // given as a Double is later read back as the string "2.5".
            String value;
            if (o == null) {
                value = "";
            }
            else {
                value = o.toString();
            }
            edit.putString(key, value);
        }
        // Prefer the asynchronous apply() when available, else fall back to commit().
        if (ApplyMethodHolder.applyMethod != null) {
            try {
                // On success, apply queues the write in the background and commit is skipped; any
                // reflection failure falls through to commit, which writes synchronously.
                ApplyMethodHolder.applyMethod.invoke(edit, new Object[0]);
                return;
            }
            catch (IllegalArgumentException ex) {}
            catch (IllegalAccessException ex) {}
            catch (InvocationTargetException ex) {}
        }
        edit.commit();
    }
    
    public static final class ApplyMethodHolder
    {
        public static final Method applyMethod;
        
        static {
            // Looked up once, when this holder class is first used; it stays null if the method is
            // absent, which sends every write to commit.
            Method method = null;
            try {
                method = SharedPreferences.Editor.class.getMethod("apply", (Class<?>[])new Class[0]);
            }
            catch (NoSuchMethodException ex) {}
            applyMethod = method;
        }
    }
}
