/*
 * Caches feed content for the SDK. A single process-wide instance tracks feed ids and in-progress
 * downloads, loads content sources from the provider, writes streamed responses into internal
 * storage and queues batch downloads. downloadFromInputStream checks the foreground-caching
 * policy, finds or creates the feed item, skips ready or recently refreshed content, evicts synced
 * items to make room, claims the id in the runnables map, reads the declared length, writes the
 * file and updates the feed row. downloadGenericFeeds queues DownloadRunnables through the same
 * map, so an id is never downloaded twice at once. The feeds set and runnables map are guarded by
 * the instance lock.
 */
package com.akamai.android.sdk.internal;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.VocScope;
import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.model.AnaContentSource;
import com.akamai.android.sdk.model.AnaFeedItem;
import com.akamai.android.sdk.net.AkaHttpUtils;
import com.akamai.android.sdk.net.AkaResponseHeaderParser;
import com.akamai.android.sdk.util.AnaDiskUtils;
import com.akamai.android.sdk.util.AnaUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class AnaDownloadManager {
    /**
     * The instance keeps only the application context, set in the constructor, so it does not hold
     * an activity.
     */
    @SuppressLint("StaticFieldLeak")
    private static AnaDownloadManager instance;
    private HashSet<String> feeds;
    private AnaDownloadPolicyManager policyManager;
    private ExecutorService foregroundCacheExecutor;
    /**
     * Keyed by feed item id. Having the key is what blocks a second download of the same id; a
     * null value marks a foreground download, and a non-null value is a queued batch
     * DownloadRunnable.
     */
    private Map<String, DownloadRunnable> runnables;
    private Context context;
    private Map<String, AnaContentSource> sources;
    /**
     * 15 minutes, which is 900000 ms.
     */
    private final long minRefreshInterval = TimeUnit.MINUTES.toMillis(15);

    private boolean signOut = false;

    private AnaDownloadManager(Context context) {
        this.sources = new HashMap<>();
        this.runnables = new HashMap<>();
        this.feeds = new HashSet<>();
        this.foregroundCacheExecutor = Executors.newSingleThreadExecutor();
        this.context = context.getApplicationContext();
        this.policyManager = new AnaDownloadPolicyManager(this.context);
        this.loadSources();
    }

    /**
     * Rebuilds the map from the sources table, keyed by source id, so a later row with the same id
     * replaces an earlier one. A null cursor leaves the map empty.
     */
    private void loadSources() {
        sources.clear();

        Cursor cursor = context.getContentResolver()
                .query(Uri.parse(AnaProviderContract.CONTENT_URI_SOURCES.toString()), null, null, null, null);

        if (cursor != null) {
            // On an empty cursor this leaves isAfterLast true, so the loop body does not run.
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                AnaContentSource source = new AnaContentSource(cursor);
                sources.put(source.getId(), source);
                cursor.moveToNext();
            }
            cursor.close();
        }
    }

    /**
     * Deletes synced, ready items one at a time and checks free internal space after each delete.
     * Returns true as soon as spaceNeeded fits, and false once the list runs out or any error
     * occurs.
     */
    private boolean evictToFreeSpace(long spaceNeeded) {
        Cursor cursor = null;
        AnaFeedItem anaFeedItem;

        // The configured eviction strategy sets the order in which items are deleted.
        String sortOrder = AnaUtils.getEvictionStrategy(context).getSortOrder();

        try {

            cursor = context.getApplicationContext().getContentResolver().query(AnaProviderContract.CONTENT_URI_FEEDS,
                    null, "syncPending=? and resourceready=?",
                    new String[]{String.valueOf(1), "1"}, sortOrder);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        anaFeedItem = new AnaFeedItem(cursor);
                        Logger.dd("DwnldMgr: Foreground cache: deleting id: " + anaFeedItem.getId() + ", url: " + anaFeedItem.getUrl());

                        AnaFeedController.deleteFeed(context, anaFeedItem.getId(), 1);
                        // The download goes to internal storage, so only room there counts.
                        if (AnaDiskUtils.isCacheStorageAvailable(spaceNeeded, AnaDiskUtils.getInternalStoragePath(context), context)) {
                            return true;
                        }
                        cursor.moveToNext();
                    }
                }
            }
        } catch (Exception e) {
            // Eviction failures are treated as no space freed
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return false;
    }

    /**
     * Only the context from the first call is used; later arguments are ignored.
     */
    public static synchronized AnaDownloadManager getInstance(Context context) {
        if (instance == null) {
            instance = new AnaDownloadManager(context);
        }
        return instance;
    }

    /**
     * Returns false when the id is already present.
     */
    public synchronized boolean addFeed(String feedId) {
        return feeds.add(feedId);
    }

    /**
     * First caller wins. Because containsKey is used, a null runnable still counts as a claim.
     */
    public synchronized boolean addRunnable(String id, DownloadRunnable runnable) {
        boolean ret = false;
        if (!runnables.containsKey(id)) {
            runnables.put(id, runnable);
            ret = true;
        }
        return ret;
    }

    /**
     * Also drops the claims of foreground downloads still running; their later removal of the id
     * has no effect.
     */
    public synchronized void clearFeeds() {
        feeds.clear();
        runnables.clear();
    }

    public synchronized boolean containsFeed(String feedId) {
        return feeds.contains(feedId);
    }

    public void downloadFromInputStream(String url, InputStream ins, String id, AkaResponseHeaderParser headerParser, long length)
            throws IOException {
        SharedPreferences sharedPreferences = AnaUtils.getSDKSharedPreferences(context);
        // Defaults to false, so the policy check runs only when the preference is set.
        boolean foregroundCacheAllowed = sharedPreferences.getBoolean("enablePolicyForegroundCaching", false);

        if (foregroundCacheAllowed) {
            int allowed = policyManager.isDownloadPermitted();
            if (allowed != AnaDownloadPolicyManager.POLICY_OK) {
                Logger.dd("DwnldMgr: Foreground caching: policy failure, skip reason: "
                        + AnaDownloadPolicyManager.getPolicyMessage(allowed));
                return;
            }
        }
        long now = System.currentTimeMillis();
        String feedId = null;
        AnaFeedItem item = null;

        if (TextUtils.isEmpty(id)) {
            // Without an id, the current time in milliseconds becomes the id of the new web feed
            // item.
            feedId = String.valueOf(System.currentTimeMillis());
        } else {
            item = AnaFeedController.getAnaFeedItem(context, id);
        }

        // An unknown id is skipped; without an id a new web feed item is created.
        if (item == null) {
            if (!TextUtils.isEmpty(id)) {
                Logger.dd("DwnldMgr: Foreground caching: ID not found, skip, id: " + id);
                return;
            } else {
                item = AnaFeedController.createWebFeedItem(context, url, feedId, length);
            }
        }

        BufferedOutputStream bufferedWriter = null;
        boolean added = false;
        try {
            if (item != null) {
                boolean isWebContent = item.getScope() == VocScope.WEBCONTENT;
                if (item.isResourceReady()) {
                    if (!isWebContent) {
                        Logger.dd("DwnldMgr: Foreground caching: NON web content: already downloaded, skip id: " + item.getId());
                        return;
                    } else {
                        // Skips only when both hold: refreshed under 15 minutes ago and still
                        // within max-age. Refreshed 10 minutes ago with maxage 3600 s, it skips;
                        // with maxage 300 s it expired at 5 minutes, so it downloads again.
                        if (((now - item.getRefreshTimeStamp()) < minRefreshInterval)
                                && now < (item.getRefreshTimeStamp()
                                + (TimeUnit.SECONDS.toMillis(AkaHttpUtils.getMaxAge(item, AnaUtils.getSDKSharedPreferences(context)))))) {
                            Logger.dd("DwnldMgr: Foreground caching: skip web content download within min refresh interval for id: "
                                    + item.getId());
                            return;
                        }
                    }
                }
                // The read loop casts to int and the body is held in one byte array, so a negative
                // (unknown) or oversized length is refused.
                if (length < 0 || length > Integer.MAX_VALUE) {
                    Logger.dd("DwnldMgr: Foreground caching: unsupported content length: " + length + ", skip id: " + item.getId());
                    return;
                }
                String internalStoragePath = AnaDiskUtils.getInternalStoragePath(context);
                if (!AnaDiskUtils.isCacheStorageAvailable(length, internalStoragePath, context)) {
                    if (!evictToFreeSpace(length)) {
                        Logger.dd("DwnldMgr: Foreground caching (MAP): No space, skip");
                        return;
                    }
                }
                // The claim comes after the early checks, so returns above need no cleanup. added
                // tells the finally block whether this call owns the claim.
                added = addRunnable(item.getId(), null);
                if (!added) {
                    Logger.dd("DwnldMgr: Foreground caching: already in queue skip id: " + item.getId());
                    return;
                }

                File file = new File(internalStoragePath + item.getVideoFileName());

                if (!file.exists()) {
                    file.createNewFile();
                }

                // The whole body is held in memory so it can be transformed as a whole before
                // anything is written.
                ByteArrayOutputStream received = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                long remaining = length;
                int read;
                // Reads at most length bytes. A zero length reads nothing and writes an empty file;
                // a stream that ends early fails the download, so the item is not marked ready and
                // the file is not opened for writing.
                while (remaining > 0 && (read = ins.read(chunk, 0, (int) Math.min(chunk.length, remaining))) != -1) {
                    received.write(chunk, 0, read);
                    remaining -= read;
                }
                if (remaining > 0) {
                    throw new IOException("Stream ended " + remaining + " bytes short of " + length);
                }
                byte[] buff = received.toByteArray();

                // Only web content fetched over https goes through SecureContentProcessor. The
                // processed bytes are what gets stored, so the file size can differ from length.
                if (isWebContent && url.startsWith("https")) {
                    SecureContentProcessor processor = new SecureContentProcessor(context);
                    buff = processor.process(buff);
                }

                bufferedWriter = new BufferedOutputStream(new FileOutputStream(file));
                bufferedWriter.write(buff);
                bufferedWriter.flush();

                ContentValues cv = new ContentValues();
                cv.put("resourceready", true);
                cv.put("sourcePath", internalStoragePath);
                // The size is taken from the file on disk, and is written only when the item had
                // none recorded.
                long fSize = file.length();
                if (item.getSize() == 0 && fSize > 0) {
                    cv.put("size", fSize);
                }
                if (isWebContent) {
                    String contentType = headerParser.getContentType();
                    if (!TextUtils.isEmpty(contentType) && !contentType.equals(item.getType())) {
                        cv.put("feedtype", contentType);
                    }
                    cv.put("responseheaders",
                            AkaHttpUtils.convertToStringHeaders(headerParser.getBareHeaders()));
                    // Expiry is in milliseconds; maxage is stored in seconds, matching how it is
                    // read back in the refresh check. For example, 3600000 ms becomes 3600.
                    cv.put("maxage", (headerParser.getExpiry() / 1000L));
                    cv.put("refreshtimestamp", System.currentTimeMillis());
                    cv.put("mustRevalidate", (headerParser.mustRevalidate()) ? 1 : 0);
                }

                // Updates the single feed row addressed by the item id.
                context.getContentResolver().update(Uri.parse(
                        AnaProviderContract.CONTENT_URI_FEEDS.toString() + "/" + item.getId()), cv, null, null);

                // Adds the bytes actually written, after any processing, to the used-storage
                // total.
                AnaDiskUtils.addToUsedMemory(file.length());
            } else {
                Logger.dd("DwnldMgr: Foreground caching: feeditem null!, id: " + id + ", url: " + url);
            }
        } catch (Exception e) {
            // Failures, including a short stream, are swallowed. Only the close in the finally
            // block can throw out of this method.
            e.printStackTrace();
        } finally {
            // Runs on every exit after this call marked the id, including early returns and
            // exceptions, so the id does not stay marked as in progress. A call that did not mark
            // it leaves the marker or runnable of the call that did.
            if (item != null && added) {
                synchronized (this) {
                    runnables.remove(item.getId());
                }
            }
            if (bufferedWriter != null) {
                bufferedWriter.close();
            }
        }
    }

    /**
     * Ids already claimed, by a foreground download or an earlier batch, are not submitted. The
     * executor is shut down after queuing, so the submitted tasks still run and the caller can
     * wait on the returned executor. Nothing here removes their entries from the runnables map.
     */
    public ExecutorService downloadGenericFeeds(LinkedHashMap<String, AnaFeedItem> toBeDownloaded) {
        ExecutorService downloadExecutor = Executors.newSingleThreadExecutor();

        for (AnaFeedItem item : toBeDownloaded.values()) {
            DownloadRunnable runnable = new DownloadRunnable(item, policyManager, context,
                    false, AnaUtils.getMaxContentDuration(context), false);
            boolean added = addRunnable(item.getId(), runnable);
            if (added) {
                downloadExecutor.submit(runnable);
            }
        }
        downloadExecutor.shutdown();
        return downloadExecutor;
    }

    /**
     * A shared single-thread executor, created once with the instance and not shut down here.
     */
    public ExecutorService getForegroundCacheHandler() {
        return foregroundCacheExecutor;
    }

    /**
     * Returns null both for an unknown id and for a foreground download's marker.
     */
    public synchronized DownloadRunnable getRunnable(String id) {
        return runnables.get(id);
    }

    public boolean isSignOut() {
        return signOut;
    }

    /**
     * Releases the id's claim. The sync-in-progress flag is cleared only when the caller says this
     * is the last feed and no claim remains, foreground markers included. Returns whether the id
     * was in the feeds set.
     */
    public synchronized boolean removeFeed(String feedId, boolean lastFeed) {
        runnables.remove(feedId);
        if (lastFeed && runnables.isEmpty()) {
            AnaCacheService.setSyncInProgress(false);
        }
        return feeds.remove(feedId);
    }

    public void setSignOut(boolean signOut) {
        this.signOut = signOut;
    }

}
