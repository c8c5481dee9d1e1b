/*
 * Shared base of the manifest parsers. loadExistingFeeds reads what is already stored.
 * parseFeedFile reads one segment file and hands each JSON object to the subclass's parseFeedItem,
 * which fills a map of FeedData. processedIds and duplicateCount are state shared between
 * parseFeedFile and parseFeedItem, reset at the start of each file, so one instance can parse only
 * one file at a time.
 */
package com.akamai.android.sdk.internal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.VocScope;
import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.util.AnaUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;

/**
 * Reads segment manifest files (a JSON array of items, see ManifestFiles) into feed rows; the
 * subclass parses each item and stores the result.
 */
abstract class AbstractFeedContentParser {

    protected Context context;
    /** Ids parsed from the current file; an id seen again in that file is a duplicate. */
    protected Set<String> processedIds;
    /**
     * Reset to 0 for each file; parseFeedFile logs it when it is above 0.
     */
    protected int duplicateCount;
    /** Items larger than this (bytes, the individual file limit) are left out. */
    protected long fileSizeLimit;

    AbstractFeedContentParser(Context context) {
        this.context = context;
        this.processedIds = new HashSet<String>();
        // Read once, when the parser is built, so a later change to the limit does not reach this
        // instance.
        this.fileSizeLimit = AnaUtils.getIndividualFileLimit(context);
    }

    abstract void loadFeeds();

    /**
     * jsonString is one array element turned back into text; segment is the long segment name
     * given to parseFeedFile.
     */
    protected abstract void parseFeedItem(String jsonString, Map<String, FeedData> feeds, String segment);

    /**
     * The stored feed rows keyed by url. Rows that no manifest lists are kept (retained): items
     * cached in the foreground (syncPending), saved items and rows of another scope than web
     * content.
     */
    Map<String, FeedBundle> loadExistingFeeds() {
        Map<String, FeedBundle> feeds = new HashMap<String, FeedBundle>();
        Cursor cursor = context.getContentResolver().query(AnaProviderContract.CONTENT_URI_FEEDS,
                new String[]{"_id", "url", "syncPending", "saved", "scope"}, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                FeedBundle bundle = new FeedBundle();
                bundle.id = cursor.getString(0);
                // Columns are read by their position in the projection. The row is retained when
                // syncPending is non-zero, saved is exactly 1, or the scope is anything other than
                // WEBCONTENT, including null. For example, a WEBCONTENT row with syncPending 0 and
                // saved 0 is not retained.
                bundle.retained = cursor.getInt(2) != 0 || cursor.getInt(3) == 1
                        || !VocScope.WEBCONTENT.name().equals(cursor.getString(4));
                // Keyed by url, so when two rows share a url, the row read later replaces the
                // earlier one.
                feeds.put(cursor.getString(1), bundle);
            }
            cursor.close();
        }
        return feeds;
    }

    /**
     * Parses one manifest file; a missing or unreadable file gives no items. Entries that only
     * some item's children named, and that the file does not hold, are left out.
     */
    Map<String, FeedData> parseFeedFile(String path, String segmentLongName) {
        Map<String, FeedData> feeds = new HashMap<String, FeedData>();
        // Reset first, so ids and duplicate counts from an earlier file never carry over.
        processedIds.clear();
        duplicateCount = 0;
        File file = new File(path);
        // A missing file returns the empty map without logging anything.
        if (!file.exists()) {
            return feeds;
        }
        try {
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            FileInputStream in = new FileInputStream(file);
            try {
                byte[] chunk = new byte[8192];
                int read;
                while ((read = in.read(chunk)) != -1) {
                    content.write(chunk, 0, read);
                }
            } finally {
                in.close();
            }
            // The whole file is held in memory and decoded as UTF-8 before it is parsed.
            JSONArray items = new JSONArray(content.toString("UTF-8"));
            for (int i = 0; i < items.length(); i++) {
                // Elements that are not objects, such as strings, numbers or nested arrays, are
                // skipped without a log.
                if (items.optJSONObject(i) != null) {
                    parseFeedItem(items.optJSONObject(i).toString(), feeds, segmentLongName);
                }
            }
        } catch (Exception e) {
            Logger.e("AbstractFeedContentParser: unable to read " + path + ": " + e);
        }
        for (Iterator<FeedData> it = feeds.values().iterator(); it.hasNext(); ) {
            if (it.next().values == null) {
                it.remove();
            }
        }
        if (duplicateCount > 0) {
            Logger.d("AbstractFeedContentParser: " + duplicateCount + " duplicate items in " + path);
        }
        return feeds;
    }

    /** The array's values joined with ",". */
    String joinJsonIds(JSONArray array) {
        // ["a","b"] gives "a,b"; an empty array gives "".
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < array.length(); i++) {
            if (i > 0) {
                ids.append(",");
            }
            ids.append(array.optString(i));
        }
        return ids.toString();
    }

    /** One parsed item: its row values and the ids of its parents and children. */
    static class FeedData {
        ContentValues values;
        HashSet<String> parentIds;
        HashSet<String> childIds;
    }

    /** One stored feed row: its id and whether it is kept when no manifest lists it. */
    static class FeedBundle {
        String id;
        boolean retained;
    }
}
