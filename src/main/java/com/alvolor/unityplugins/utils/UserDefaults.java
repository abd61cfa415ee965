/*
 * Static wrapper around one Android SharedPreferences store that init opens once; until then every
 * getter returns the caller's default and every setter does nothing.
 */
package com.alvolor.unityplugins.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class UserDefaults {
    /**
     * Stays null until init runs, and each method checks it first.
     */
    private static SharedPreferences PREFERENCES = null;

    public static boolean getBoolean(String name, boolean defaultValue) {
        if (PREFERENCES == null) return defaultValue;

        return PREFERENCES.getBoolean(name, defaultValue);
    }

    public static int getInt(String name, int defaultValue) {
        if (PREFERENCES == null) return defaultValue;

        return PREFERENCES.getInt(name, defaultValue);
    }

    public static String getString(String name, String defaultValue) {
        if (PREFERENCES == null) return defaultValue;

        return PREFERENCES.getString(name, defaultValue);
    }

    public static void init(Context context, String name) {
        // Only the first call opens a store, so a later call with a different name keeps the first
        // one.
        if (PREFERENCES == null) {
            PREFERENCES = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        }
    }

    public static void setBoolean(String name, boolean value) {
        if (PREFERENCES == null) return;

        // apply updates memory at once and writes to disk in the background, so a getter called
        // right after sees the new value.
        PREFERENCES.edit().putBoolean(name, value).apply();
    }

    public static void setInt(String name, int value) {
        if (PREFERENCES == null) return;

        PREFERENCES.edit().putInt(name, value).apply();
    }

    public static void setString(String name, String value) {
        if (PREFERENCES == null) return;

        PREFERENCES.edit().putString(name, value).apply();
    }
}
