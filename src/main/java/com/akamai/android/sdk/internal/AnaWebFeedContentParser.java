/*
 * Turns per-segment JSON feed files into rows of the feeds provider. loadFeeds reads
 * "<dataPath><segmentName>.json" for each subscribed segment through the base parser, which hands
 * each item to parseFeedItem. parseFeedItem builds a map from unique id to FeedData whose parent
 * and child id sets are linked both ways. Maps from later segments are merged into the first by
 * unioning those sets. storeFeeds then writes the merged map, matching stored rows by URL, and
 * purges non-retained stored rows the new data no longer contains. The processedIds set and
 * duplicateCount counter come from the base parser and are shared across parseFeedItem calls.
 */
package com.akamai.android.sdk.internal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.VocScope;
import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.net.AkaHttpUtils;
import com.akamai.android.sdk.net.VocAccelerator;
import com.akamai.android.sdk.util.AnaUtils;
import com.akamai.android.sdk.util.VocUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

class AnaWebFeedContentParser extends AbstractFeedContentParser {

    AnaWebFeedContentParser(Context context) {
        super(context);
    }

    /**
     * Joins in HashSet iteration order, so the order of the stored list is not stable. Returns an
     * empty string for a null or empty set.
     */
    private String joinIds(HashSet<String> array) {
        String ids = "";
        if (array != null && array.size() > 0) {
            ids = TextUtils.join(",", array.toArray(new String[array.size()]));
        }
        return ids;
    }

    /**
     * Trims each part and collapses duplicates. Example: " a, b,a" gives {a, b}; an empty string
     * gives a set holding one empty id.
     */
    private HashSet<String> splitIds(String ids) {
        HashSet<String> idList = new HashSet<String>();
        String[] elist = ids.split(",");
        for (String eid : elist) {
            idList.add(eid.trim());
        }
        return idList;
    }

    /**
     * Stored feeds are matched by URL. New URLs are bulk-inserted, and matched rows are updated
     * and taken out of the map. Rows left unmatched and not retained are purged, unless storing
     * failed, which purges nothing. When both settings are off, nothing is stored and every
     * non-retained stored feed is purged.
     */
    private void storeFeeds(Map<String, FeedData> feeds) {

        if (null == feeds) {
            return;
        }

        // Keyed by URL. Rows are removed as they are matched, so whatever is left afterwards is
        // stale.
        Map<String, FeedBundle> existingFeeds = loadExistingFeeds();

        boolean prepositionEnabled = VocAccelerator.getInstance().getSecurePreferenceBoolean("preposition", true);
        boolean fgSegmentsEnabled = VocAccelerator.getInstance().getSecurePreferenceBoolean("enable_fgsegments",
                false);

        if (prepositionEnabled || fgSegmentsEnabled) {

            try {

                ArrayList<ContentValues> itemList = new ArrayList<ContentValues>();

                for (Map.Entry<String, FeedData> e : feeds.entrySet()) {
                    String id = e.getKey();
                    FeedData feedData = e.getValue();
                    ContentValues values = feedData.values;
                    String segmentVal = values.getAsString("segment");
                    boolean isFgSegment = VocAccelerator.getInstance().isFgSegment(segmentVal);
                    // Feeds skipped here stay in existingFeeds, so a stored row for a disabled
                    // kind of segment is purged below unless it is retained.
                    if ((!prepositionEnabled && !isFgSegment)
                            || (!fgSegmentsEnabled && isFgSegment)) {
                        continue;
                    }

                    String parentId = joinIds(feedData.parentIds);
                    String childId = joinIds(feedData.childIds);

                    String url = values.getAsString("url");
                    // New rows get the merged parent and child lists, replacing the per-file
                    // childid that parseFeedItem set.
                    if (!existingFeeds.containsKey(url)) {

                        values.put("parentid", parentId);
                        values.put("childid", childId);

                        itemList.add(values);
                    } else {
                        // An existing row keeps its other columns; only its links, expiry and
                        // segment are refreshed.
                        ContentValues uv = new ContentValues();
                        uv.put("childid", childId);
                        uv.put("parentid", parentId);

                        uv.put("expirydate", values.getAsLong("expirydate"));
                        uv.put("segment", values.getAsString("segment"));

                        FeedBundle dbFeed = existingFeeds.get(url);
                        // The same URL arriving under a new id rewrites the row's _id to the new
                        // id, clears its pending sync and refreshes its provider, priority,
                        // categories and policy id, when one is given.
                        if (!dbFeed.id.equals(id)) {
                            uv.put("_id", id);
                            uv.put("syncPending", 0);

                            if (values.containsKey("policyid")) {
                                uv.put("policyid", values.getAsString("policyid"));
                            }
                            uv.put("provider", values.getAsString("provider"));
                            uv.put("priority", values.getAsString("priority"));
                            uv.put("categories", values.getAsString("categories"));
                        }

                        // The row is addressed by its stored id, because the update above may
                        // change that id.
                        Uri feedUri = Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString() + "/" + existingFeeds.get(url).id);
                        context.getContentResolver().update(feedUri, uv, null, null);
                        // Matched rows are taken out here so that they are not purged below.
                        existingFeeds.remove(url);
                    }
                }
                if (!itemList.isEmpty()) {
                    Uri feedUri = Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString());
                    context.getContentResolver().bulkInsert(feedUri, itemList.toArray(new ContentValues[itemList.size()]));
                }
            } catch (Exception e) {
                Logger.e("AnaWebFeedContentParser: Error inserting/updating feeds: " + e);
                e.printStackTrace();
                // Feeds not reached yet would look stale; nothing is purged until a run stores all.
                return;
            }
        }

        ArrayList<String> idsToPurge = collectStalePurgeIds(existingFeeds);
        if (!idsToPurge.isEmpty()) {
            Logger.d("AnaWebFeedContentParser: auto purge size: " + idsToPurge.size());
            // The purge walks stored children; a stale row's children go only if stale themselves.
            ContentValues noChildren = new ContentValues();
            noChildren.put("childid", "");
            context.getContentResolver().update(AnaProviderContract.CONTENT_URI_FEEDS, noChildren,
                    AnaProviderContract.getIdArgsSelectionClause(idsToPurge),
                    idsToPurge.toArray(new String[idsToPurge.size()]));
            AnaServiceUtil.handlePurge("identifierPurge", idsToPurge, false, context);
        }
    }
    /**
     * Collects the ids of leftover rows not flagged as retained; retained rows survive even when
     * no feed file lists them.
     */
    private ArrayList<String> collectStalePurgeIds(Map<String, FeedBundle> existingFeeds) {

        ArrayList<String> idsToPurge = new ArrayList<String>();

        for (FeedBundle feed : existingFeeds.values()) {

            if (!feed.retained) {
                idsToPurge.add(feed.id);
            }

        }
        return idsToPurge;
    }

    /**
     * Returns the subscribed=1 rows in cursor order; the list is empty, never null.
     */
    private List<AnaWebContentDownloader.SegmentSubscription> getSubscriptions() {
        List<AnaWebContentDownloader.SegmentSubscription> segmentList = new ArrayList<AnaWebContentDownloader.SegmentSubscription>();

        Uri contentUri = Uri.parse(AnaProviderContract.CONTENT_URI_SEGMENT_SUBSCRIPTION.toString());

        Cursor cursor = context.getApplicationContext().getContentResolver()
                .query(contentUri, null, "subscribed=?", new String[] { String.valueOf(1) }, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {

                    segmentList.add(new AnaWebContentDownloader.SegmentSubscription(cursor));
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        return segmentList;
    }

    @Override
    void loadFeeds() {
        List<AnaWebContentDownloader.SegmentSubscription> segmentList = getSubscriptions();
        Map<String, FeedData> allFeeds = new HashMap<String, FeedData>();
        String dataPath = VocUtils.getDataPath(context);
        if (segmentList != null) {
             for (AnaWebContentDownloader.SegmentSubscription info : segmentList) {
                 // The file name comes from the segment's short name, while the long name is what
                 // each item stores as its segment.
                 Map<String, FeedData> segmentFeeds = parseFeedFile(dataPath + info.segmentName + ".json",info.longName);
                 // The first non-empty map is copied whole. For an id seen again in a later
                 // segment, the first entry keeps its values, and only the parent and child sets
                 // are unioned. Example: id X in segments A then B keeps segment A and gets the
                 // parents listed in both.
                 if(allFeeds.isEmpty()) {
                     allFeeds.putAll(segmentFeeds);
                 }else{
                    for(Map.Entry<String,FeedData> entry : segmentFeeds.entrySet()){
                         String feedID = entry.getKey();
                         if(!allFeeds.containsKey(feedID)){
                             allFeeds.put(feedID,entry.getValue());
                         }else{
                             FeedData parsedFeed =  allFeeds.get(feedID);
                             FeedData feed = entry.getValue();
                             if(feed.parentIds != null) {
                                 if (parsedFeed.parentIds == null) {
                                     parsedFeed.parentIds = new HashSet<String>();
                                 }
                                 for (String id : feed.parentIds) {
                                     parsedFeed.parentIds.add(id);
                                 }
                             }

                             if (feed.childIds != null) {
                                 if (parsedFeed.childIds == null) {
                                     parsedFeed.childIds = new HashSet<String>();
                                 }
                                 for (String id : feed.childIds) {
                                     parsedFeed.childIds.add(id);
                                 }
                             }
                         }
                    }
                 }
            }
        }
        // Runs even with no subscriptions; the empty map then stores nothing, so every
        // non-retained stored feed is purged.
        storeFeeds(allFeeds);
    }


    @Override
    protected void parseFeedItem(String jsonString, Map<String, FeedData> feeds, String segment) {

        String id = null;
        try {
            AkaJsonObject jo = new AkaJsonObject(new JSONObject(jsonString));

            id = jo.getString("uniqueId", null);
            String url = jo.getString("url", null);
            String fileType =  jo.getString("objectType", null);
            ContentValues itemVal = new ContentValues();
            // Items lacking uniqueId or url are dropped without a log.
            if (null == id || null == url) {
                return;
            }
            // An id already in processedIds is counted as a duplicate and skipped, so its first
            // occurrence is the one kept.
            if (processedIds.contains(id)) {
                duplicateCount++;
                return;
            }

            // The id is recorded before the size check, so an oversized item still causes later
            // copies of its id to be counted as duplicates.
            processedIds.add(id);
            // Without an objectType, the MIME type is looked up from the URL's extension. Example:
            // ".png" gives "image/png"; an unknown or missing extension leaves an empty string.
            if(TextUtils.isEmpty(fileType)){
                String extension = AkaHttpUtils.getFileExtensionFromUrl(url);
                if (extension != null) {
                    MimeTypeMap mime = MimeTypeMap.getSingleton();
                    fileType = mime.getMimeTypeFromExtension(extension);
                }
                if(TextUtils.isEmpty(fileType)){
                    fileType= "";
                }
            }

            String provider = jo.getString("provider", "");
            itemVal.put("_id", id);
            itemVal.put("url", url);
            itemVal.put("size", jo.getLong("objectSize", 0));
            itemVal.put("provider", provider);
            itemVal.put("title", "");
            itemVal.put("summary", "");
            itemVal.put("thumbfile", "");
            itemVal.put("duration", "0");
            itemVal.put("feedtype", fileType);
            itemVal.put("scope", VocScope.WEBCONTENT.name());
            itemVal.put("timestamp", AnaUtils.getCurrentUTCTimeInMillis());
            itemVal.put("videofile", "file_" + id);
            long size = jo.getLong("objectSize", 0);
            // Items over fileSizeLimit never reach the map, so they neither get a row nor link
            // their children to a parent.
            if(size > fileSizeLimit)
            {
                Logger.e("AnaWebFeedContentParser: Size > FileLimit...Skip: " + fileSizeLimit);
                return;
            }
            // content expires 30 days after parsing
            itemVal.put("expirydate",
                        AnaUtils.getCurrentUTCTimeInMillis() + 30 * 86400000L);
            itemVal.put("viewbookmark", 0);
            itemVal.put("viewcount", 0);
            itemVal.put("resourceready", 0);
            // Stored hidden; prefetchContent unhides an item once it is queued for download.
            itemVal.put("hidden", 1);
            itemVal.put("shareurl", "");
            itemVal.put("categories", "");
            itemVal.put("tags", "");
            String priority =  jo.getString("priority", "");

            itemVal.put("priority", priority);
            itemVal.put("segment" , segment);

            JSONArray childArray = jo.getJsonArray("children", null);
            if (childArray != null) {
                itemVal.put("childid", joinJsonIds(childArray));
            }

            String policyName = jo.getString("policyName", "");
            if(!policyName.isEmpty()){
                itemVal.put("policyid", policyName);
            }

            JSONObject headersJsonObject = jo.getJsonObject("headers", null);
            if ( headersJsonObject != null) {
                itemVal.put("billingheaders", headersJsonObject.toString());
            }

            itemVal.put("creationtimestamp",AnaUtils.getCurrentUTCTimeInMillis());
            // A placeholder may already exist, created when a parent listed this id before it was
            // parsed; reusing it keeps the parent ids already gathered.
            FeedData feedData = feeds.get(id);
            if (null == feedData) {
                feedData = new FeedData();
            }
            feedData.values =  itemVal;

            if (itemVal.containsKey("childid")) {
                feedData.childIds = splitIds(itemVal.getAsString("childid"));
                // Drops a self-reference so an item never becomes its own child or parent.
                feedData.childIds.remove(id);
                for (String childId : feedData.childIds) {

                    // A child not parsed yet gets a placeholder holding only its parent ids; its
                    // values are filled in when the child itself is parsed.
                    FeedData childFeed = feeds.get(childId);
                    if (childFeed == null) {
                        childFeed = new FeedData();
                    }
                    if (childFeed.parentIds == null) {
                        childFeed.parentIds = new HashSet<String>();
                    }
                    childFeed.parentIds.add(id);
                    feeds.put(childId, childFeed);
                }
            }
            feeds.put(id, feedData);

        } catch (Exception e) {
            // Any parse failure drops only this item. The logged id is null if the failure came
            // before uniqueId was read.
            Logger.e("AnaWebFeedContentParser: Exception Parsing Id: " + id);
            e.printStackTrace();
        }
    }
}
