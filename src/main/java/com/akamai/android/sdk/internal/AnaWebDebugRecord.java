/*
 * Each call overwrites one preference key, so only the most recent slow request of each kind
 * survives.
 */
package com.akamai.android.sdk.internal;

import android.content.Context;
import android.content.SharedPreferences;

import com.akamai.android.sdk.util.AnaUtils;

/**
 * Keeps the latest request with a high time to first byte in the SDK preferences, for debugging.
 * Requests that stayed under the upper bound go to "high_ttfb_record", slower ones to
 * "very_high_ttfb_record". A record reads "url,timestamp,connectTime,ttfb".
 */
public class AnaWebDebugRecord {

    public static void setHighTtfbRecord(String url, long timeStamp, long connectTime, long ttfb,
                                         boolean belowUpperBound, Context context) {
        SharedPreferences.Editor editor = AnaUtils.getSDKSharedPreferences(context).edit();
        // For example, url x, timestamp 1000, connectTime 50 and ttfb 900 with belowUpperBound
        // true store "x,1000,50,900" under high_ttfb_record.
        editor.putString(belowUpperBound ? "high_ttfb_record" : "very_high_ttfb_record",
                url + "," + timeStamp + "," + connectTime + "," + ttfb);
        editor.apply();
    }
}
