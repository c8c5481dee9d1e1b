/*
 * Keeps the cached web content in step with the server. download() first sends any pending
 * registration or segment-subscription update under a shared lock. processManifest then refreshes
 * the config and policy files when a notification carries changed timestamps, and fetches
 * per-segment manifests for subscribed segments; a broadcast follows whenever at least one
 * manifest arrived. prefetchContent walks the stored top-level feeds breadth-first through their
 * child ids, admits items that pass the host, priority, foreground and size checks, unhides them
 * and blocks until the download manager has run them. The SDK shared preferences hold the paths
 * and timestamps ("config_path", "policy_path", "manifest_path", "config_ts", "policy_ts") that
 * these steps read and advance.
 */
package com.akamai.android.sdk.internal;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.model.AnaFeedItem;
import com.akamai.android.sdk.net.VocAccelerator;
import com.akamai.android.sdk.util.AnaUtils;
import com.akamai.android.sdk.util.VocUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;

class AnaWebContentDownloader extends AbstractContentDownloader {

    AnaWebContentDownloader(Context context) {
        super(context, false);
    }

    /**
     * Deletes every stored feed policy row, then stores the new array. A null or empty array
     * leaves the current policy in place, so an empty payload never wipes it.
     */
    private void replacePolicy(JSONArray policyArray){
        if(policyArray != null && policyArray.length() > 0){
            context.getContentResolver().delete(AnaProviderContract.CONTENT_URI_FEED_POLICY, null, null);
            new VocPolicyController().storePolicy(context, policyArray);
        }
    }

    /**
     * Returns false when no "manifest_path" is stored (after marking no download needed),
     * otherwise true; download() ignores this value and reads downloadState instead, whose needed
     * flag is true only if some segment manifest was fetched.
     */
    private boolean processManifest(boolean isForceDownload, String nCloudNotification, boolean skipPolicyTimestamp
                                                          , DownloadState downloadState){
            AnaNotificationData nCloudNotificationData = new AnaNotificationData(nCloudNotification);
            SharedPreferences preferences = AnaUtils.getSDKSharedPreferences(context);

            String policyFilename = preferences.getString("policy_path", "");
            String manifestFileName = preferences.getString("config_path", "");
            SharedPreferences.Editor editor = preferences.edit();

            List<SegmentSubscription> segmentList =  getSubscribedSegments();

            long configTimeStamp = nCloudNotificationData.getConfigTimeStamp();
            long manifestTimeStamp = preferences.getLong("config_ts", 0);
            // The config is fetched only when the notification carries a positive timestamp that
            // differs from the stored one, even an older one, and a config path is known. Example:
            // stored 0, notification 500, so the config is downloaded and 500 is recorded; a later
            // notification with 500 skips it. The download is given the previously stored
            // timestamp.
            if (configTimeStamp > 0 && configTimeStamp != manifestTimeStamp && !TextUtils.isEmpty(manifestFileName)) {
                 if(ManifestFiles.downloadConfig(manifestFileName,manifestTimeStamp)){
                    // The timestamp is staged only after a successful download, so a failed fetch
                    // is retried on the next notification carrying the same value.
                    editor.putLong("config_ts",configTimeStamp);
                    // Reloads the subscriptions after a config download, so the segment loop below
                    // works from the table as it stands afterwards.
                    segmentList = getSubscribedSegments();
                }
            }

            long newPolicyTimeStamp = nCloudNotificationData.getPolicyTimeStamp();
            long policyTimestamp =  preferences.getLong("policy_ts", 0);
            // Same rule as the config above. When skipPolicyTimestamp is set (download() passes
            // the caller's own force flag), the policy is still replaced but "policy_ts" keeps its
            // old value, so the next notification with this timestamp fetches the policy again.
            if(newPolicyTimeStamp > 0  && newPolicyTimeStamp !=  policyTimestamp && !TextUtils.isEmpty(policyFilename)){
                JSONArray policyPayload =  ManifestFiles.downloadPolicy(policyFilename, policyTimestamp);
                if(policyPayload != null){
                    replacePolicy(policyPayload);
                    if(!skipPolicyTimestamp){
                        editor.putLong("policy_ts", newPolicyTimeStamp);
                    }
                }
            }
            // Commits both staged timestamps at once; apply updates the in-memory preferences
            // immediately and writes to disk in the background.
            editor.apply();

            String downloadPath =  preferences.getString("manifest_path", "");
            // Segment manifests are fetched relative to this base path, so without it no segment
            // can be updated.
            if (TextUtils.isEmpty(downloadPath)) {
                Logger.e("AnaWebContentDownloader: manifest base path missing...");
                downloadState.setNeeded(false);
                return false;
            }
            boolean manifestDownloaded = false;
            if (segmentList != null) {
                Logger.d("AnaWebContentDownloader: segmentList: " + segmentList);
                for (SegmentSubscription infoNode : segmentList) {
                    long tsDataFile = nCloudNotificationData.getSegmentsTSMap(infoNode.segmentName);

                    // A segment is fetched when forced or when its notification timestamp is newer
                    // than the stored one. Example: stored 100, notification 120, so it is
                    // fetched; with 100 it is skipped. The && short-circuits, so no download is
                    // attempted otherwise.
                    if ((isForceDownload || tsDataFile > infoNode.timestamp)
                        && ManifestFiles.downloadSegmentManifest(downloadPath, infoNode.segmentName, infoNode.httpTs)) {

                        // Forced fetches leave the stored segment timestamp alone, since the
                        // notification value may be no newer than what is stored.
                        if (!isForceDownload) {
                            ContentValues cv = new ContentValues();
                            cv.put("timestamp", tsDataFile);
                            context.getContentResolver().update(AnaProviderContract.CONTENT_URI_SEGMENT_SUBSCRIPTION, cv, "sgmntsname=?", new String[] { infoNode.segmentName });
                        }
                        manifestDownloaded = true;
                    }
                }
                downloadState.setNeeded(manifestDownloaded);
                return true;
            } else {
                return false;
            }
    }

    /**
     * Returns the rows flagged subscribed=1 in cursor order; the list is empty, never null, when
     * there are no rows or the query returns no cursor.
     */
    private List<SegmentSubscription> getSubscribedSegments() {

        List<SegmentSubscription> segmentList = new ArrayList<SegmentSubscription>();

        Uri contentUri = Uri.parse(AnaProviderContract.CONTENT_URI_SEGMENT_SUBSCRIPTION.toString());

        Cursor cursor = context.getApplicationContext().getContentResolver().query(contentUri, null, "subscribed=?", new String[] { String.valueOf(1) }, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                while(!cursor.isAfterLast()) {

                    segmentList.add(new SegmentSubscription(cursor));
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        return segmentList;
    }

    /**
     * Runs under AnaCacheService.REGISTER_UPDATE_LOCK, so reading the pending-change flags and
     * sending the update cannot interleave with other holders of that lock. Returns 2 with no
     * network call when no segment change is pending and isVocIdRegistered() is false; otherwise
     * the status comes from ManifestFiles.sendRegistrationUpdate.
     */
    private int computeRegistrationStatus() {
        synchronized (AnaCacheService.REGISTER_UPDATE_LOCK) {
            SharedPreferences prefs = AnaUtils.getSDKSharedPreferences(context);

            boolean isDeviceRegistered = isVocIdRegistered();
            // A segment change counts as pending if the "segments_not_send" key exists at all,
            // whatever its value, or if "fg_segments_not_send" is true.
            boolean segmentChanged = prefs.contains("segments_not_send") || prefs.getBoolean("fg_segments_not_send",
                    false);

            if (!segmentChanged && !isDeviceRegistered) {
                return 2;
            }

            // Keyed by long name, so of two rows with the same long name the later one wins. The
            // map stays empty when only the registration needs sending.
            Map<String, SegmentSubscription> segmentList = new HashMap<String, SegmentSubscription>();

            if (segmentChanged) {
                Logger.d("Change in segment subscription detected.");

                Uri contentUri = Uri.parse(AnaProviderContract.CONTENT_URI_SEGMENT_SUBSCRIPTION.toString());

                // Reads every subscription row, subscribed or not, so the update carries the full
                // table.
                Cursor cursor = context.getApplicationContext().getContentResolver().query(contentUri, null, null, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        while(!cursor.isAfterLast()) {

                            SegmentSubscription infoNode = new SegmentSubscription(cursor);
                            segmentList.put(infoNode.longName, infoNode);
                            cursor.moveToNext();
                        }
                    }
                    cursor.close();
                }
            }

            return ManifestFiles.sendRegistrationUpdate(segmentList, isDeviceRegistered, segmentChanged, false);
        }
    }

    @Override
    DownloadState download(boolean isForceDownload, String nCloudNotification) {

        // Registration runs first because its status steers the manifest step: 1 marks the
        // download state successful, and 0 forces every segment manifest to be fetched.
        int regUpdateStatus = computeRegistrationStatus();

        DownloadState downloadState = new DownloadState();

        Logger.d("AnaWebContentDownloader: regUpdate: " + describeStatus(regUpdateStatus));
        if (regUpdateStatus == 1) {
            downloadState.setSuccess(true);
        }
        // Only the caller's own flag is passed as skipPolicyTimestamp, so a force caused by
        // registration status 0 still records the new policy timestamp.
        boolean forceDownload = isForceDownload || regUpdateStatus == 0;
        processManifest(forceDownload , nCloudNotification ,isForceDownload ,downloadState);

        // The broadcast goes out only when at least one segment manifest was downloaded.
        if (downloadState.getNeeded()) {
            context.sendBroadcast(AnaStatusHelper.createManifestDownloadedIntent(context));
        }

        return downloadState;
    }

    @Override
    protected void prefetchContent() {
        String logMsg;

        // Preposition defaults to on and foreground segments to off; prefetch needs at least one
        // of them enabled.
        boolean prepositionEnabled = VocAccelerator.getInstance().getSecurePreferenceBoolean("preposition",
                true);
        boolean fgSegmentsEnabled = VocAccelerator.getInstance().getSecurePreferenceBoolean("enable_fgsegments",
                false);

        if (AnaUtils.isPrefetchAllowed(context) && (prepositionEnabled || fgSegmentsEnabled)) {
                policyManager.verifyDayUsageTimestamp();
                policyManager.dailyUsagePrefs();
                Uri feedUri = Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString());
                // Only root items are read here: rows with an empty parentid and no pending sync.
                // Children enter the queue later through their parents' child id lists.
                Cursor cursor = context.getContentResolver().query(feedUri, null, "parentid='' and syncPending=0",
                        null, null);

                Queue<AnaFeedItem> queuedItems = new LinkedList<AnaFeedItem>();
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        while (!cursor.isAfterLast()) {
                            AnaFeedItem mediaItem = new AnaFeedItem(cursor);

                            boolean isFgSegment = VocAccelerator.getInstance().isFgSegment(mediaItem.getSegment());

                            // Items in a foreground segment are skipped when foreground segments
                            // are disabled, and all other items when preposition is disabled;
                            // storeFeeds applies the same rule.
                            if ((!fgSegmentsEnabled && isFgSegment)
                                     || (!prepositionEnabled && !isFgSegment)) {
                                cursor.moveToNext();
                                continue;
                            }

                            queuedItems.add(mediaItem);
                            cursor.moveToNext();
                        }
                    }
                    cursor.close();
                }

                List<String> itemsToSync = new ArrayList<String>();
                // Keyed by id to drop duplicates, and insertion-ordered so the download manager
                // gets items in breadth-first admission order.
                LinkedHashMap<String, AnaFeedItem> queuedMediaItems = new LinkedHashMap<String, AnaFeedItem>();

                long totalSize = 0;

                // A refusal here queues nothing and only broadcasts the result.
                int result = policyManager.isDownloadPermitted();
                if (result == AnaDownloadPolicyManager.POLICY_OK) {
                    boolean isAppInForeground = VocAccelerator.getInstance().isAppInForeground();
                    List<AnaFeedItem> finalItems = new ArrayList<AnaFeedItem>();

                    // The policy-result broadcast is sent at most once per run, on the first
                    // per-item refusal.
                    boolean policyResultPending = true;
                    while (!queuedItems.isEmpty()) {
                        AnaFeedItem mediaItem = queuedItems.remove();

                        // An id reachable from several parents is queued once. Items on hosts the
                        // hostname filter (VocConfigBuilder) excludes are not prefetched, nor are
                        // children reached only through them.
                        if (queuedMediaItems.containsKey(mediaItem.getId()) || !policyManager.isHostAllowed(mediaItem.getUrl())) {
                            continue;
                        }

                        boolean itemAccepted = policyManager.isAcceptedPriority(mediaItem.getPriority());
                        // An item needs an accepted priority and must either be outside a
                        // foreground segment, have no segment, or be seen while the app is in the
                        // foreground; so foreground-segment items are prefetched only while the
                        // app is in the foreground.
                        if (itemAccepted && (isAppInForeground || TextUtils.isEmpty(mediaItem.getSegment())
                                || !VocAccelerator.getInstance().isFgSegment(mediaItem.getSegment()))) {
                            long mediaSize = mediaItem.getSize();
                            String filePath = VocUtils.getMediaPath(context, null);
                            // The size check covers the running total including this item.
                            // Example: 40 already queued plus a 15-sized item is checked as 55.
                            // The total grows only when the item is admitted.
                            result = policyManager.isDownloadPermittedForSize(totalSize + mediaSize, mediaItem, filePath);
                            if (result == AnaDownloadPolicyManager.POLICY_OK) {
                                queuedMediaItems.put(mediaItem.getId(), mediaItem);
                                totalSize += mediaSize;

                                String childIds = mediaItem.getChildId();
                                if (!TextUtils.isEmpty(childIds)) {
                                    // Child ids are split on commas without trimming and looked up
                                    // one by one; missing or sync-pending children are skipped.
                                    // Enqueuing at the tail keeps the walk breadth-first.
                                    String[] childIdList = childIds.split(",");
                                    for (String id : childIdList) {
                                        AnaFeedItem childItem = AnaFeedController.getAnaFeedItem(context, id);
                                        if (childItem != null && !childItem.isSyncPending()) {
                                            queuedItems.add(childItem);
                                        }
                                    }
                                }
                            } else {
                                if (policyResultPending) {
                                    context.sendBroadcast(AnaStatusHelper.createPolicyResultIntent(context, result));
                                    policyResultPending = false;
                                }

                                // A cell-priority refusal skips only this item and the walk goes
                                // on; any other refusal stops queueing and keeps what was admitted
                                // so far.
                                if (result != AnaDownloadPolicyManager.POLICY_INVALID_PRIORITY_FOR_CELL) {
                                    logMsg = "AnaWebContentDownloader: WebContent: Done queueing for download " + result
                                             + " size " + queuedMediaItems.size();
                                    Logger.d(logMsg);
                                    break;
                                }
                            }
                        }
                    }
                } else {
                    context.sendBroadcast(AnaStatusHelper.createPolicyResultIntent(context, result));
                }

                logMsg = "AnaWebContentDownloader: WebContent: Queued for download  " + queuedMediaItems.size() + ", policy  "
                         + result;
                Logger.d(logMsg);

                if (!queuedMediaItems.isEmpty()) {
                    // result holds the last check made, so a walk that stopped on a full cache
                    // prunes it before downloading.
                    if (result == AnaDownloadPolicyManager.POLICY_CACHE_FULL) {
                        getPendingIds();
                    }

                    // Admitted rows are unhidden; the parser stores every item hidden.
                    itemsToSync.addAll(queuedMediaItems.keySet());
                    ContentValues values = new ContentValues();
                    values.put("hidden", 0);
                    context.getContentResolver().update(AnaProviderContract.CONTENT_URI_FEEDS, values, AnaProviderContract.getIdSelectionClause(itemsToSync),
                            null);

                    AnaDownloadManager downloadScheduler = AnaDownloadManager.getInstance(context);
                    ExecutorService tasks = downloadScheduler.downloadGenericFeeds(queuedMediaItems);

                    try {
                        // Waits for the executor to terminate. If the wait is interrupted, the
                        // downloads are cancelled, the interrupt is kept for the caller and the
                        // feeds are still cleared.
                        tasks.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
                    } catch (InterruptedException e) {
                        tasks.shutdownNow();
                        Thread.currentThread().interrupt();
                    }
                    downloadScheduler.clearFeeds();
                }
                logMsg = "AnaWebContentDownloader: WebContent: Done";
        } else {
            logMsg = "AnaWebContentDownloader: WebContent: prefetch not allowed";
        }
        Logger.d(logMsg);
    }

    @Override
    protected void updateConfigTimestamp(String nCloudNotification) {
        SharedPreferences preferences = AnaUtils.getSDKSharedPreferences(context);
        long configTimestamp = preferences.getLong("config_ts", 0);
        boolean isDownloadNeeded = false;
        long newConfigTS = 0;
        if(!TextUtils.isEmpty(nCloudNotification)) {
            AnaNotificationData nCloudNotificationData = new AnaNotificationData(nCloudNotification);
            newConfigTS = nCloudNotificationData.getConfigTimeStamp();
            if (newConfigTS > 0 && newConfigTS != configTimestamp) {
                isDownloadNeeded = true;
            }
        }else{
            long lastConfigCheckTs = preferences.getLong("lastconfigupdate_ts", 0);
            long duration = System.currentTimeMillis() - lastConfigCheckTs;
            // refresh the config at most once a day without a notification
            if (duration > 86400000L) {
                isDownloadNeeded = true;
            }
        }
        if(isDownloadNeeded){
            String manifestFileName = preferences.getString("config_path", "");
            if(!TextUtils.isEmpty(manifestFileName)){
                ManifestFiles.prepareConfigDownload();
                if(ManifestFiles.downloadConfig(manifestFileName,configTimestamp)){
                    // Without a notification newConfigTS stays 0, so only notification-driven
                    // downloads record a new "config_ts".
                    if(newConfigTS != 0){
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putLong("config_ts",newConfigTS);
                        editor.apply();
                    }
                }
            }
        }

    }

    /**
     * Passes an empty set to pruneCache and returns its result; prefetchContent calls it only for
     * the pruning and ignores the returned ids.
     */
    protected Set<String> getPendingIds() {

        Set<String> syncItems = new HashSet<String>();
        return pruneCache(syncItems);
    }

    /**
     * One row of the segment subscription table. The subscribed and fgSegment flags are true only
     * for the stored value 1, and toString yields the long name, which is what segment list log
     * lines print.
     */
    static class SegmentSubscription {
        String segmentName;
        long timestamp;
        String httpTs;
        boolean subscribed;
        String longName;
        boolean fgSegment;

        SegmentSubscription(Cursor cursor) {
            segmentName = cursor.getString(cursor.getColumnIndex("sgmntsname"));
            longName = cursor.getString(cursor.getColumnIndex("sgmntlname"));
            httpTs = cursor.getString(cursor.getColumnIndex("httpts"));
            timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
            subscribed = cursor.getInt(cursor.getColumnIndex("subscribed")) == 1;
            fgSegment = cursor.getInt(cursor.getColumnIndex("fgSegment")) == 1;
        }

        @Override
        public String toString() {
            return longName;
        }
    }
}
