/*
 * One runnable is run per feed item. run() registers the item id with the download manager, checks
 * sign-out and the download policy, calls download(), and always deregisters the id in finally, so
 * the manager's set of active downloads stays balanced even when download() throws. download() is
 * a chain of early returns (freshness, HTTP status, cacheability, disk space). Only after all of
 * them pass does it write the file, update the provider row and charge the bytes to the
 * used-memory and daily-usage counters.
 */
package com.akamai.android.sdk.internal;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.VocScope;
import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.model.AnaFeedItem;
import com.akamai.android.sdk.net.AkaHttpUtils;
import com.akamai.android.sdk.net.AkaResponseHeaderParser;
import com.akamai.android.sdk.util.AnaDiskUtils;
import com.akamai.android.sdk.util.AnaUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Downloads one prefetched feed item into the cache, where AkaURLConnection looks for it: the
 * internal media directory under the item's file name, https web content encrypted by
 * SecureContentProcessor. The row then gets resourceready, the response headers, max-age and
 * refresh time. The item's billing headers are sent with the request. An item still within its
 * max-age, a reply other than 200, a reply that may not be cached (AkaResponseHeaderParser) and an
 * item that no longer fits the cache are skipped, and so is every item after a sign-out and a
 * background (not isForeground) item once the download policy no longer permits downloads.
 */
class DownloadRunnable implements Runnable {

    private final AnaFeedItem item;
    private final AnaDownloadPolicyManager policyManager;
    private final Context context;
    /**
     * When true, the policy check is bypassed, so the item downloads even when the policy refuses
     * background prefetch; sign-out still stops it.
     */
    private final boolean isForeground;
    private final int maxDuration;
    private final boolean lastFeed;

    /**
     * @param maxDuration stored as the item's maxdurationtocache
     * @param lastFeed    whether this is the last item of the sync, which then ends when no other
     *                    download is left (AnaDownloadManager.removeFeed)
     */
    DownloadRunnable(AnaFeedItem item, AnaDownloadPolicyManager policyManager, Context context,
                     boolean isForeground, int maxDuration, boolean lastFeed) {
        this.item = item;
        this.policyManager = policyManager;
        this.context = context;
        this.isForeground = isForeground;
        this.maxDuration = maxDuration;
        this.lastFeed = lastFeed;
    }

    @Override
    public void run() {
        AnaDownloadManager downloadManager = AnaDownloadManager.getInstance(context);
        // The id is added before any check, so that removeFeed in finally always has a matching
        // entry, even for skipped items.
        downloadManager.addFeed(item.getId());
        try {
            if (!downloadManager.isSignOut() && (isForeground || policyManager.isDownloadPermitted() == AnaDownloadPolicyManager.POLICY_OK)) {
                download();
            }
        } catch (Exception e) {
            // Failures are logged and swallowed; the row is not updated, so the item is not marked
            // resourceready by this run.
            Logger.e("DownloadRunnable: download failed, id: " + item.getId(), e);
        } finally {
            // lastFeed is passed on every path, whether the item was skipped, failed or
            // downloaded, so the sync can still end when its last item does not download.
            downloadManager.removeFeed(item.getId(), lastFeed);
        }
    }

    private void download() throws Exception {
        // Fresh means refresh time plus max-age in seconds. For example, an item refreshed at
        // 1,000,000 ms with a max-age of 600 s is skipped until 1,600,000 ms. An item that is not
        // resourceready is always fetched.
        if (item.isResourceReady() && System.currentTimeMillis() < item.getRefreshTimeStamp()
                + TimeUnit.SECONDS.toMillis(AkaHttpUtils.getMaxAge(item, AnaUtils.getSDKSharedPreferences(context)))) {
            Logger.dd("DownloadRunnable: still fresh, skip id: " + item.getId());
            return;
        }
        AkaHttpClientHelper helper = new AkaHttpClientHelper();
        for (Map.Entry<String, String> header : AnaUtils.getBillingHeaders(context, item.getId()).entrySet()) {
            helper.setHeader(header.getKey(), header.getValue());
        }
        // helper.get fills this object in place; the status, headers and body are read from it
        // afterward.
        AnaRegistrationClient.Response response = new AnaRegistrationClient.Response();
        helper.get(context, item.getUrl(), response);
        if (response.statusCode != 200) {
            Logger.d("DownloadRunnable: " + response.getErrorMessage() + ", skip id: " + item.getId());
            return;
        }
        AkaResponseHeaderParser headerParser = new AkaResponseHeaderParser(
                AkaHttpUtils.convertToWebViewHeaders(response.headers, true));
        if (!headerParser.canDownload()) {
            Logger.d("DownloadRunnable: not cacheable, skip id: " + item.getId());
            return;
        }
        byte[] buff = response.body;
        String storagePath = AnaDiskUtils.getInternalStoragePath(context);
        // The space check uses the received body length, taken before the https web content is
        // processed.
        if (!AnaDiskUtils.isCacheStorageAvailable(buff.length, storagePath, context)) {
            Logger.d("DownloadRunnable: no space, skip id: " + item.getId());
            return;
        }
        if (item.getScope() == VocScope.WEBCONTENT && item.getUrl().startsWith("https")) {
            buff = new SecureContentProcessor(context).process(buff);
        }
        // storagePath is joined to the file name by plain concatenation, so it must end with a
        // separator for the file to land inside the directory.
        File file = new File(storagePath + item.getVideoFileName());
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(buff);
        } finally {
            out.close();
        }

        ContentValues cv = new ContentValues();
        cv.put("resourceready", true);
        // The size column is filled only when the feed gave no size; a nonzero size from the feed
        // is kept as it is.
        if (item.getSize() == 0) {
            cv.put("size", file.length());
        }
        String contentType = headerParser.getContentType();
        // The feed type is overwritten only by a non-empty content type that differs from the
        // current one.
        if (!TextUtils.isEmpty(contentType) && !contentType.equals(item.getType())) {
            cv.put("feedtype", contentType);
        }
        cv.put("responseheaders", AkaHttpUtils.convertToStringHeaders(headerParser.getBareHeaders()));
        // The expiry is divided by 1000 to store seconds, the unit the freshness check reads back
        // as max-age; for example, 3,600,000 gives 3600.
        cv.put("maxage", (headerParser.getExpiry() / 1000L));
        cv.put("refreshtimestamp", System.currentTimeMillis());
        cv.put("mustRevalidate", (headerParser.mustRevalidate()) ? 1 : 0);
        cv.put("sourcePath", storagePath);
        cv.put("maxdurationtocache", maxDuration);
        cv.put("downloadCompletionTimestamp", System.currentTimeMillis());
        // The row is addressed by appending the item id to the feeds content URI.
        context.getContentResolver().update(Uri.parse(
                AnaProviderContract.CONTENT_URI_FEEDS.toString() + "/" + item.getId()), cv, null, null);

        // The counters are charged with the on-disk length, which for https web content is the
        // processed size, and only after the row update succeeded without throwing.
        AnaDiskUtils.addToUsedMemory(file.length());
        policyManager.updateDayUsage(file.length());
    }
}
