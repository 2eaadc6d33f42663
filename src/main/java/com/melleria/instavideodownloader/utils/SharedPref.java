/*
 * Wraps the default SharedPreferences in one process-wide instance, created on the first
 * getInstance call. Reads pass their defaults through, writes apply asynchronously, and night mode
 * is kept under its own key.
 */
package com.melleria.instavideodownloader.utils;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

/**
 * The app's one SharedPreferences: the same file the settings screen writes, so the settings
 * switches, StorageChooser's "storage_chooser_path" and the app's own keys sit side by side.
 */
public class SharedPref {

    private static final String NIGHT_MODE = "night_mode";

    private static SharedPref instance;

    private final SharedPreferences preferences;

    private SharedPref(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Synchronized so that concurrent first calls create only one instance. It keeps the
     * application context, so no activity is held.
     */
    public static synchronized SharedPref getInstance(Context context) {
        if (instance == null) {
            instance = new SharedPref(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Reads the static instance directly, so it needs an earlier getInstance call or it throws
     * NullPointerException.
     */
    public static SharedPreferences getSharedPreferences() {
        return instance.preferences;
    }

    /**
     * Returns "" when the key is unset.
     */
    public String getString(String key) {
        return preferences.getString(key, "");
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public void putString(String key, String value) {
        // apply updates memory at once and writes to disk in the background.
        preferences.edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public boolean isNightModeEnabled() {
        return preferences.getBoolean(NIGHT_MODE, false);
    }

    public void setIsNightModeEnabled(boolean isNightModeEnabled) {
        putBoolean(NIGHT_MODE, isNightModeEnabled);
    }
}
