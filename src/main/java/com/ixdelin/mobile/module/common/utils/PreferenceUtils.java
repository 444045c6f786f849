/*
 * Reads and writes single booleans, ints and strings, each call naming its file; prefs opens that
 * file privately, or the default file when the name is null or empty.
 */
package com.ixdelin.mobile.module.common.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

/**
 * Values kept in a named preferences file; an empty file name means the app's default file.
 */
public class PreferenceUtils {

    private static SharedPreferences prefs(Context context, String file) {
        if (TextUtils.isEmpty(file)) {
            return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        }
        return context.getApplicationContext().getSharedPreferences(file, Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(Context context, String file, String key, boolean defValue) {
        return prefs(context, file).getBoolean(key, defValue);
    }

    public static void putBoolean(Context context, String file, String key, boolean value) {
        // apply updates memory at once and writes to disk in the background, reporting no failure
        // to the caller.
        prefs(context, file).edit().putBoolean(key, value).apply();
    }

    /**
     * A key stored under another type makes this throw ClassCastException instead of returning
     * defValue.
     */
    public static int getInt(Context context, String file, String key, int defValue) {
        return prefs(context, file).getInt(key, defValue);
    }

    public static void putInt(Context context, String file, String key, int value) {
        prefs(context, file).edit().putInt(key, value).apply();
    }

    public static void putString(Context context, String file, String key, String value) {
        prefs(context, file).edit().putString(key, value).apply();
    }
}
