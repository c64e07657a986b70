/*
 * Wraps one private SharedPreferences file named by PREFS_NAME with static string and boolean
 * getters and setters; the overload used is chosen by the type of the default or value passed.
 */
package cn.brisadex.customer.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes simple settings, all in one preferences file.
 */
public class SharedPrefsUtil {

    /**
     * Changing this name points at a new, empty file, so values stored earlier would no longer be
     * found.
     */
    public static final String PREFS_NAME = "massagec_prefs";

    private SharedPrefsUtil() {
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String getValue(Context context, String key, String defValue) {
        return getPrefs(context).getString(key, defValue);
    }

    public static boolean getValue(Context context, String key, boolean defValue) {
        return getPrefs(context).getBoolean(key, defValue);
    }

    public static void putValue(Context context, String key, String value) {
        // apply() updates memory at once and writes to disk in the background, so a following
        // getValue already sees the value.
        getPrefs(context).edit().putString(key, value).apply();
    }

    public static void putValue(Context context, String key, boolean value) {
        getPrefs(context).edit().putBoolean(key, value).apply();
    }
}
