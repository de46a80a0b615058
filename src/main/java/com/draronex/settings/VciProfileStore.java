/*
 * Reads and writes the VCI profile as encrypted JSON in the "hotvci.json" profile file and keeps
 * the last loaded or saved profile in a static cache. Both load and save are static synchronized.
 * Once a profile is cached, load returns it without touching the file, and a successful save
 * replaces the cache.
 */
package com.draronex.settings;

import android.content.Context;
import android.text.TextUtils;

import appcontext.AppContextHolder;

import app.archive.FileUtils;
import diagnosis.paths.ProfilePaths;
import pinyin.CryptoUtils;

import java.io.File;

/**
 * 热更新 VCI 配置的加密文件读写。
 */
public final class VciProfileStore {
    public static VCIProfile cachedProfile;

    /**
     * A missing, empty, undecryptable or unparsable file gives null and is not cached, so each
     * such call reads the file again.
     */
    public static synchronized VCIProfile load() {
        if (cachedProfile != null) {
            return cachedProfile;
        }

        try {
            Context context = AppContextHolder.getContext();
            String path = ProfilePaths.getProfileFile(context, "hotvci.json");
            File f = new File(path);
            String json = FileUtils.readFileToString(f, "UTF-8");

            if (TextUtils.isEmpty(json)) {
                return null;
            }

            json = CryptoUtils.decrypt(json);
            if (!TextUtils.isEmpty(json)) {
                cachedProfile = VCIProfile.fromJson(json);

                return cachedProfile;
            }

            return null;
        } catch (Exception ignore) {

        }

        return null;
    }

    public static VCIProfile getCurrent() {
        return load();
    }

    /**
     * Encrypts before writing; an empty encryption result or a failed write returns false and
     * leaves the cache unchanged.
     */
    public static synchronized boolean save(VCIProfile profile) {
        try {
            Context context = AppContextHolder.getContext();
            String path = ProfilePaths.getProfileFile(context, "hotvci.json");
            String json = profile.toString();
            json = CryptoUtils.encrypt(json);
            if (TextUtils.isEmpty(json)) {
                return false;
            }

            boolean result = FileUtils.writeString(path, json, false, "UTF-8");
            if (result) {
                // The cache is updated only after the file is written, so load never returns a
                // profile that failed to save.
                cachedProfile = profile;

                return true;
            }
        } catch (Exception ignore) {
        }

        return false;
    }
}
