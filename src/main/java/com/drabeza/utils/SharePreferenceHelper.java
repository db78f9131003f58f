/*
 * Each getter and setter opens the same named file through the given Context and reads or writes
 * one key. The setters use apply, which updates the in-memory values at once and writes to disk in
 * the background, so a read right after a set sees the new value.
 */
package com.drabeza.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Static access to the app's one private preferences file.
 */
public class SharePreferenceHelper {
    private static final String PREF_FILE = "com.drabeza.PREFERENCES";

    /**
     * The name and mode are fixed, so any Context of the app reaches the same file.
     */
    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
    }

    public static String getSharedPreferenceString(Context context, String key, String defValue) {
        return getPreferences(context).getString(key, defValue);
    }

    public static void setSharedPreferenceString(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).apply();
    }

    public static boolean getSharedPreferenceBoolean(Context context, String key, boolean defValue) {
        return getPreferences(context).getBoolean(key, defValue);
    }

    public static void setSharedPreferenceBoolean(Context context, String key, boolean value) {
        getPreferences(context).edit().putBoolean(key, value).apply();
    }

    /**
     * If the key was stored as another type, getInt throws ClassCastException instead of returning
     * the default.
     */
    public static int getSharedPreferenceInt(Context context, String key, int defValue) {
        return getPreferences(context).getInt(key, defValue);
    }

    public static void setSharedPreferenceInt(Context context, String key, int value) {
        getPreferences(context).edit().putInt(key, value).apply();
    }
}
