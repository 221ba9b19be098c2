/*
 * Reads and writes strings and longs in one private SharedPreferences file named after the app's
 * package, so every caller in the app shares the same store.
 */
package com.github.tvbox.osc.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesUtils {

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key) {
        // Returns null when the key has never been stored.
        return preferences(context).getString(key, null);
    }

    public static void putString(Context context, String key, String value) {
        // apply() updates memory at once and the disk asynchronously, so a later read in the same
        // process already sees the value.
        preferences(context).edit().putString(key, value).apply();
    }

    public static long getLong(Context context, String key, long defaultValue) {
        return preferences(context).getLong(key, defaultValue);
    }

    public static void putLong(Context context, String key, long value) {
        preferences(context).edit().putLong(key, value).apply();
    }
}
