/*
 * Builds every content URI of the SDK's provider from the host app's package name, and makes SQL
 * IN clauses for queries against it. initialize fills the public static fields in one call, and
 * other classes then read those fields directly. The three clause helpers turn id or provider
 * lists into selection text, using either escaped literals or ? placeholders.
 */
package com.akamai.android.sdk.db;

import android.content.Context;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * Authority and content URIs of AnaContentProvider. The authority depends on the host app, so
 * initialize(Context) must run before any field is used; the manifest must declare the provider
 * with the authority "<package>.AnaContentProvider".
 */
public class AnaProviderContract {

    /**
     * Null, like every URI field below, until initialize runs.
     */
    public static String AUTHORITY;

    public static Uri CONTENT_URI_FEEDS;
    public static Uri CONTENT_URI_FEEDS_FILTER;
    public static Uri CONTENT_URI_FEED_DELETED;
    public static Uri CONTENT_URI_FEED_POLICY;
    public static Uri CONTENT_URI_SEGMENT_SUBSCRIPTION;
    public static Uri CONTENT_URI_SOURCES;
    public static Uri DELETED_FEEDS_URI;
    public static Uri EVENT_LOG_URI;
    public static Uri USER_EVENTS_URI;
    public static Uri ACTIVITY_SESSION_STATS_URI;
    public static Uri HTTP_CONSUMPTION_STATS_URI;
    public static Uri FEEDSTATS_URI;

    /** Projection read by position in AnaFeedController.createFeedItemFromCursor. */
    public static final String[] WEBFEEDITEM_COLUMNS = { "_id", "url", "resourceready", "refreshtimestamp",
            "maxage", "parentid", "childid", "responseheaders", "policyid", "videofile", "feedtype", "scope",
            "viewcount", "accessts", "syncPending", "segment", "size", "mustRevalidate" };

    /**
     * Running it again with the same package name sets equal values.
     */
    public static synchronized void initialize(Context context) {
        AUTHORITY = context.getPackageName() + ".AnaContentProvider";
        Uri base = Uri.parse("content://" + AUTHORITY);
        CONTENT_URI_FEEDS = Uri.withAppendedPath(base, "feeditems");
        CONTENT_URI_FEEDS_FILTER = Uri.withAppendedPath(base, "feeditems/filter");
        CONTENT_URI_FEED_DELETED = Uri.withAppendedPath(base, "feeditems/deleted");
        CONTENT_URI_FEED_POLICY = Uri.withAppendedPath(base, "feedpolicy");
        CONTENT_URI_SEGMENT_SUBSCRIPTION = Uri.withAppendedPath(base, "segments");
        CONTENT_URI_SOURCES = Uri.withAppendedPath(base, "contentsources");
        DELETED_FEEDS_URI = Uri.withAppendedPath(base, "deletedfeeds");
        EVENT_LOG_URI = Uri.withAppendedPath(base, "eventlogs");
        USER_EVENTS_URI = Uri.withAppendedPath(base, "userevents");
        ACTIVITY_SESSION_STATS_URI = Uri.withAppendedPath(base, "sessionstats");
        HTTP_CONSUMPTION_STATS_URI = Uri.withAppendedPath(base, "httpstats");
        FEEDSTATS_URI = Uri.withAppendedPath(base, "feedstats");
    }

    /** "_id IN ('a','b')" with each id escaped, or "" for no ids; callers pass no selection args. */
    public static String getIdSelectionClause(Collection<String> ids) {
        return getInClause("_id", ids);
    }

    /** "_id IN (?,?,...)", one placeholder an id: callers pass the ids as selection args. */
    public static String getIdArgsSelectionClause(Collection<String> ids) {
        // Each id becomes one ?, so two ids give "_id IN (?,?)". ids must not be null, and an
        // empty collection gives "_id IN ()"; postStatus calls this only with a non-empty list.
        return "_id IN (" + TextUtils.join(",", Collections.nCopies(ids.size(), "?")) + ")";
    }

    /** "provider IN (...)" for the given content source ids, or "" for none. */
    public static String getProviderSelectionClause(ArrayList<String> providers) {
        // Escapes values as getIdSelectionClause does, e.g. [p1] gives "provider IN ('p1')".
        return getInClause("provider", providers);
    }

    private static String getInClause(String column, Collection<String> values) {
        // Null and empty input both return "" rather than an IN clause with no values.
        if (values == null || values.isEmpty()) {
            return "";
        }
        StringBuilder clause = new StringBuilder(column).append(" IN (");
        boolean first = true;
        for (String value : values) {
            if (!first) {
                clause.append(',');
            }
            // sqlEscapeString quotes each value and doubles any single quote inside it, so
            // ["a","b'c"] gives "_id IN ('a','b''c')".
            clause.append(DatabaseUtils.sqlEscapeString(value));
            first = false;
        }
        return clause.append(')').toString();
    }
}
