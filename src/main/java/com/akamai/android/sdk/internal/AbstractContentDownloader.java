/*
 * Base class for content downloaders. It holds a policy manager, a registration client, a
 * per-source map and the Context, and leaves the actual download to subclasses. Cache cleanup runs
 * through pruneCache: when the policy manager reports the cache at its threshold, it collects IDs
 * from getExpiredIds and getEvictionIds, notifies VocAccelerator, deletes the matching feed rows
 * and resets AnaDiskUtils' used-memory count. isVocIdRegistered checks that the stored VOC id
 * matches the Google Play registration id. prefetchContent and updateConfigTimestamp are hooks for
 * subclasses to override.
 */
package com.akamai.android.sdk.internal;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.model.AnaContentSource;
import com.akamai.android.sdk.model.AnaFeedItem;
import com.akamai.android.sdk.net.VocAccelerator;
import com.akamai.android.sdk.util.AnaDiskUtils;
import com.akamai.android.sdk.util.AnaUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

abstract class AbstractContentDownloader {
    protected AnaDownloadPolicyManager policyManager;
    protected AnaRegistrationClient registrationClient;
    protected Map<String, AnaContentSource> contentSources;
    protected Context context;
    protected boolean enabled;

    AbstractContentDownloader(Context context, boolean enabled) {
        this.context = context;
        this.policyManager = new AnaDownloadPolicyManager(context);
        this.registrationClient = new AnaRegistrationClient(context);
        this.contentSources = new HashMap<String, AnaContentSource>();
        this.enabled = enabled;
    }

    abstract DownloadState download(boolean force, String source);

    /**
     * Maps a numeric status to a label: 0 gives "success", 1 gives "failure" and 2 gives "not
     * needed". Any other value, such as -1 or 3, gives an empty string.
     */
    public static String describeStatus(int status) {
        switch (status) {
            case 0: return "success";
            case 1: return "failure";
            case 2: return "not needed";
            default: return "";
        }
    }

    /**
     * The base version always throws, so callers rely on a subclass override.
     */
    protected void prefetchContent() {
        throw new UnsupportedOperationException("Not Implemented");
    }

    protected void updateConfigTimestamp(String notificationData) {
        // do nothing by default
    }

    /**
     * Both flags start false, so a freshly created state reads as neither needed nor successful
     * until the subclass sets them.
     */
    class DownloadState {
        private boolean success = false;
        private boolean needed = false;

        public void setSuccess(boolean success) {
            this.success = success;
        }

        public boolean getSuccess() {
            return success;
        }

        public void setNeeded(boolean needed) {
            this.needed = needed;
        }

        public boolean getNeeded() {
            return needed;
        }
    }


    /**
     * The caller's set is changed in place and returned. A null argument is replaced by an empty
     * set, so the result is never null. Expired and eviction IDs are added only at the threshold,
     * but IDs the caller passed in are deleted either way.
     */
    protected Set<String> pruneCache(Set<String> ids) {
        if (ids == null) {
            ids = new HashSet<String>();
        }

        if (this.policyManager.isCacheAtThreshold()) {
            ids.addAll(this.getExpiredIds());
            ids.addAll(this.getEvictionIds());
        }

        // Nothing is notified or deleted when the set is empty. For example, a null argument with
        // the cache below threshold returns an empty set and makes no database call.
        if (ids.size() > 0) {
            VocAccelerator.getInstance().onDelete(ids);
            Logger.d("AbstractContentDownloader: Prune cache size " + ids.size());
            // getExpiredIds has already deleted its own rows, but the clause built here also
            // covers the eviction IDs and the caller's IDs, which no earlier step removed.
            this.context.getContentResolver().delete(AnaProviderContract.CONTENT_URI_FEEDS,
                    AnaProviderContract.getIdSelectionClause(ids), null /* selection Args */);
            AnaDiskUtils.resetUsedMemory();
        }

        return ids;
    }

    /**
     * Deletes the expired content from the cache
     *
     * @return the IDs of the expired feeds
     */
    protected Set<String> getExpiredIds() {
        Set<String> ids = new HashSet<String>();
        // Reads every feed row with no selection, so expiry is tested in Java for each row against
        // the current UTC time.
        Cursor dbCursor = this.context.getContentResolver().query(
                Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString()),
                null,
                null,
                null,
                null);

        if (dbCursor != null) {
            // On an empty cursor isAfterLast is already true, so ignoring moveToFirst's result is
            // harmless and the loop body never runs.
            dbCursor.moveToFirst();
            while (!dbCursor.isAfterLast()) {
                AnaFeedItem anaFeedItem = new AnaFeedItem(dbCursor);
                // An item counts as expired only when the current time is strictly greater than
                // its expiry date, so an item expiring exactly now survives this pass. Items whose
                // saved status is FEED_SAVED are kept even when expired.
                if (AnaUtils.getCurrentUTCTimeInMillis() > anaFeedItem.getExpiryDate()) {
                    if (anaFeedItem.getSavedStatus() != AnaFeedItem.FEED_SAVED) {
                        // Every ID that deleteFeedItem returns for this item is collected, and all
                        // of them go into the delete clause below.
                        for (String id : AnaServiceUtil.deleteFeedItem(anaFeedItem, context)) {
                            ids.add(id);
                        }
                    }
                }
                dbCursor.moveToNext();
            }
            dbCursor.close();
            // The rows are deleted only after the cursor is closed, so the deletion never runs
            // while the result set is still being read.
            if (ids.size() > 0) {
                this.context.getContentResolver().delete(AnaProviderContract.CONTENT_URI_FEEDS,
                        AnaProviderContract.getIdSelectionClause(ids), null /* selection Args */);
            }
        }

        return ids;
    }

    /**
     * Get the set of IDs of feeds that are scheduled for eviction
     *
     * @return the IDs of the evicted feeds
     */
    protected Set<String> getEvictionIds() {
        // Unlike getExpiredIds, this method does not delete rows itself; it only returns IDs, and
        // pruneCache removes them.
        Set<String> ids = new HashSet<String>();
        // The configured eviction strategy supplies the sort order, so rows are visited in
        // eviction priority and the first rows returned are removed first.
        String sortOrder = AnaUtils.getEvictionStrategy(this.context).getSortOrder();
        Cursor dbCursor = this.context.getContentResolver().query(
                Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString()),
                null,
                "persisttoexpiration=0", // don't delete feeds persisted till expiration
                null,
                sortOrder);
        if (dbCursor != null) {
            if (dbCursor.moveToFirst()) {
                while (!dbCursor.isAfterLast()) {
                    AnaFeedItem anaFeedItem = new AnaFeedItem(dbCursor);
                    if (anaFeedItem.getSavedStatus() != AnaFeedItem.FEED_SAVED) {
                        for (String id : AnaServiceUtil.deleteFeedItem(anaFeedItem, context)) {
                            ids.add(id);
                        }
                    }
                    // The threshold is checked only after a row has been handled, so the first row
                    // is always considered. Saved rows are skipped but still trigger the check.
                    // The loop stops as soon as the policy manager reports the cache below
                    // threshold.
                    dbCursor.moveToNext();
                    if (!policyManager.isCacheAtThreshold()) {
                        break;
                    }
                }
            }
            dbCursor.close();
        }
        return ids;
    }

    /**
     * Returns true only when both ids are non-empty and equal. A missing id on either side returns
     * false.
     */
    protected boolean isVocIdRegistered() {
        String registeredVocId = AnaUtils.getVocId(context);
        String registeredRegID = AnaGooglePlaySdkWrapper.getInstance().getRegistrationId(context);

        if (TextUtils.isEmpty(registeredVocId)
                || TextUtils.isEmpty(registeredRegID)) {
            return false;
        }
        if(!registeredRegID.equals(registeredVocId)) {
            return false;
        }
        return true;
    }
}
