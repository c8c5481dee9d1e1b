package com.akamai.android.sdk.net;

import android.content.Context;

import com.akamai.android.sdk.util.AnaUtils;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * mPulse custom metrics keyed by URL: each metric has a regular expression, and every beaconed
 * URL it matches counts once for that metric. The patterns are the JSON object
 * {"metric name": "url regex", ...} in the SDK preference "mpulse_metrics".
 */
class AkaMetricHandler {

    private static final AkaMetricHandler instance = new AkaMetricHandler();

    /**
     * This is a concurrent map, so match can iterate while another thread loads patterns without a
     * ConcurrentModificationException.
     */
    private final Map<String, Pattern> patterns = new ConcurrentHashMap<String, Pattern>();

    static AkaMetricHandler getInstance() {
        return instance;
    }

    /**
     * Replaces the loaded patterns. A missing or malformed preference leaves none, and a pattern
     * that does not compile is skipped.
     */
    void loadPatterns(Context context) {
        // The map is cleared before parsing, so a preference that fails to parse leaves no
        // patterns rather than the previous ones.
        patterns.clear();
        try {
            JSONObject metrics = new JSONObject(AnaUtils.getSDKSharedPreferences(context).getString("mpulse_metrics", "{}"));
            Iterator<String> names = metrics.keys();
            while (names.hasNext()) {
                String name = names.next();
                try {
                    patterns.put(name, Pattern.compile(metrics.getString(name)));
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * The names of the metrics whose pattern occurs in the URL.
     */
    List<String> match(String url) {
        List<String> matched = new ArrayList<String>();
        for (Map.Entry<String, Pattern> entry : patterns.entrySet()) {
            if (entry.getValue().matcher(url).find()) {
                matched.add(entry.getKey());
            }
        }
        return matched;
    }

    /**
     * Each match counts once.
     */
    int getMetricValue(String name) {
        // The name is ignored, and every metric reports 1 per matched URL.
        return 1;
    }
}
