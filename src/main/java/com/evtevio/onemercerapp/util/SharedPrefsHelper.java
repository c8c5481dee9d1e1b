/*
 * Reads and writes single values in one private preferences file, whose name comes from a string
 * resource. Each call looks the name up again and opens the file through the application context,
 * so callers may pass any context.
 */
package com.evtevio.onemercerapp.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.evtevio.onemercerapp.R;

public class SharedPrefsHelper {

    /**
     * Rewritten on every call and used only as a local value. It is shared across threads, but
     * each call writes it from the same resource before reading it.
     */
    private static String prefsName ;

    public static String getPref(Context context, String key) {
        prefsName = context.getString(R.string.shared_pref_name);
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        // A missing key returns "" rather than null, which callers such as the SNS code rely on
        // when they compare without a null check.
        return prefs.getString(key, "");
    }

    public static void putPref(Context context, String key, Object value) {
        prefsName = context.getString(R.string.shared_pref_name);
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        // Only String, Integer, Boolean and Long values are stored. Any other type, or null,
        // writes nothing, yet apply is still called.
        if (value instanceof String) {
            editor.putString(key, (String)value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (int)value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (boolean)value);
        } else if (value instanceof Long) {
            editor.putLong(key, (long)value);
        }
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // getPref right after sees the new value.
        editor.apply();
    }

    public static boolean getBoolPref(Context context, String key, boolean defValue) {
        prefsName = context.getString(R.string.shared_pref_name);
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        // Throws ClassCastException if the key holds a non-boolean value, which is standard
        // SharedPreferences behaviour.
        return prefs.getBoolean(key, defValue);
    }

    public static void removePref(Context context, String key) {
        prefsName = context.getString(R.string.shared_pref_name);
        final SharedPreferences.Editor editor = context.getApplicationContext().getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
        // Removing a key that is absent is a no-op.
        editor.remove(key);
        editor.apply();
    }
}
