/*
 * Keeps the shared in-memory bookkeeping for racing two network paths per host. It holds a set of
 * hosts with a race under way, a map from host to the last winning IP and path, and a random
 * choice of race method. All collections are concurrent, so connections on different threads may
 * mark, clear and read them at the same time.
 */
package com.akamai.android.sdk.net;

import android.content.Context;
import android.text.TextUtils;

import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-host state of the multipath race: which hosts have a race running, and the IP (with its
 * path) that won the last race for a host, reused until a connection to it fails.
 */
class AkaMultiPathHandler {

    static class WinnerIP {
        final String ip;
        final int pathType;

        WinnerIP(String ip, int pathType) {
            this.ip = ip;
            this.pathType = pathType;
        }
    }

    private final Set<String> racesInProgress = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private final Map<String, WinnerIP> winners = new ConcurrentHashMap<String, WinnerIP>();
    private final Random random = new Random();

    /**
     * All state is in memory, so nothing is read from the context.
     */
    AkaMultiPathHandler(Context context) {
    }

    /**
     * Only URLs with a host name can race: the two paths differ in how the name is resolved, so an
     * IP literal (or an unparsable URL) never matches.
     */
    boolean match(String url) {
        try {
            String host = new URL(url).getHost();
            return !TextUtils.isEmpty(host) && !host.startsWith("[") && !host.matches("[0-9.]+");
        } catch (Exception e) {
            return false;
        }
    }

    boolean isRaceInProgress(String host) {
        return racesInProgress.contains(host);
    }

    void markRaceInProgress(String host) {
        // Marking an already marked host changes nothing, and one clear removes the mark, so marks
        // are not counted.
        racesInProgress.add(host);
    }

    void clearRaceInProgress(String host) {
        racesInProgress.remove(host);
    }

    /**
     * Null when no race has been won for the host.
     */
    WinnerIP getWinningIp(String host) {
        // The null check is needed because ConcurrentHashMap.get throws on a null key.
        return host == null ? null : winners.get(host);
    }

    void removeWinningIp(String host) {
        winners.remove(host);
    }

    /**
     * The race method: 0 closes the losing response unread, 1 reads a small losing response to
     * its end (see AkaURLConnection.onConnect). Each race picks one at random, so the stats
     * compare both.
     */
    int selectMethod() {
        return random.nextInt(2);
    }

    void addWinner(String host, String ip, int path) {
        // An empty host or IP is ignored and leaves any earlier winner in place; otherwise the new
        // winner replaces the old one.
        if (!TextUtils.isEmpty(host) && !TextUtils.isEmpty(ip)) {
            winners.put(host, new WinnerIP(ip, path));
        }
    }
}
