/*
 * Accumulates one request's statistics as a mutable map from prefixed key to value, starting with
 * the URL.
 */
package com.akamai.android.sdk.net;

import java.util.HashMap;
import java.util.Map;

/**
 * The values of one httpstats row, keyed by a type prefix and a name: s_ (String, or an Integer
 * flag), i_ (Integer), l_ (Long), b_ (Boolean). AkaHttpUtils.insertHttpStats casts each value to
 * the type its column expects. The URL is stored under "s_url".
 */
public class AkaHttpStatsCollector {

    private final Map<String, Object> stats = new HashMap<String, Object>();

    public AkaHttpStatsCollector(String url) {
        stats.put("s_url", url);
    }

    public void insert(String key, Object value) {
        // Inserting an existing key replaces its value, so the last write for a statistic wins.
        stats.put(key, value);
    }

    public Map<String, Object> getStats() {
        // Returns the live map, so later inserts show up in it.
        return stats;
    }

    @Override
    public String toString() {
        return stats.toString();
    }
}
