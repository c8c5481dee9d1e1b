/*
 * Filters the SDK's log messages against one process-wide level and writes those that pass to
 * android.util.Log under a single tag. Each logging method asks isLoggable first, which compares
 * its own priority with the volatile sLevel; setLevel can change that level from any thread.
 * logExistingContent also queries the feed table through AnaProviderContract, so that contract
 * must be initialized before it is called.
 */
package com.akamai.android.sdk;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.util.AnaUtils;

/**
 * The SDK's log: writes through android.util.Log and drops messages below the current level.
 * d() logs at DEBUG, e() at ERROR and dd() (detailed debug) at VERBOSE.
 */
public class Logger {

    public enum LEVEL {
        /**
         * NONE's priority is above every level a message can have, so setting NONE silences all
         * output.
         */
        VERBOSE(Log.VERBOSE), DEBUG(Log.DEBUG), INFO(Log.INFO), WARN(Log.WARN), ERROR(Log.ERROR), NONE(Integer.MAX_VALUE);

        private final int priority;

        LEVEL(int priority) {
            this.priority = priority;
        }
    }

    private static final String TAG = "VocSdk";

    private static volatile LEVEL sLevel = LEVEL.ERROR;

    public static void setLevel(LEVEL level) {
        sLevel = level;
    }

    public static LEVEL getCurrentLogLevel() {
        return sLevel;
    }

    private static boolean isLoggable(LEVEL level) {
        // A message passes when its priority is at least the current level's. With the default
        // ERROR (6), a DEBUG (3) message is dropped and an ERROR message passes.
        return level.priority >= sLevel.priority;
    }

    public static void d(String msg) {
        if (isLoggable(LEVEL.DEBUG)) Log.d(TAG, msg);
    }

    public static void d(String msg, Throwable t) {
        if (isLoggable(LEVEL.DEBUG)) Log.d(TAG, msg, t);
    }

    public static void e(String msg) {
        if (isLoggable(LEVEL.ERROR)) Log.e(TAG, msg);
    }

    public static void e(String msg, Throwable t) {
        if (isLoggable(LEVEL.ERROR)) Log.e(TAG, msg, t);
    }

    public static void dd(Object... parts) {
        // The level is checked before the parts are joined, so a dropped message costs no string
        // building.
        if (!isLoggable(LEVEL.VERBOSE)) return;
        StringBuilder sb = new StringBuilder();
        for (Object part : parts) sb.append(part);
        Log.v(TAG, sb.toString());
    }

    public static void logCurrentConfiguration(Context context) {
        AnaUtils.logCurrentState(context);
    }

    /** Logs every cached feed item row (id, url, ready flag, size). */
    public static void logExistingContent(Context context) {
        // Returns before querying when DEBUG would not pass, because every row is logged only at
        // that level. A null cursor logs nothing.
        if (!isLoggable(LEVEL.DEBUG)) return;
        Cursor cursor = context.getContentResolver().query(AnaProviderContract.CONTENT_URI_FEEDS,
                AnaProviderContract.WEBFEEDITEM_COLUMNS, null, null, null);
        if (cursor == null) return;
        try {
            d("Logger: cached items: " + cursor.getCount());
            while (cursor.moveToNext()) {
                d("Logger: id: " + cursor.getString(cursor.getColumnIndex("_id"))
                        + ", url: " + cursor.getString(cursor.getColumnIndex("url"))
                        + ", ready: " + cursor.getInt(cursor.getColumnIndex("resourceready"))
                        + ", size: " + cursor.getLong(cursor.getColumnIndex("size")));
            }
        } finally {
            cursor.close();
        }
    }
}
