/*
 * Implements ContentSyncable by forwarding each call. Manifest refresh, prefetching and timestamp
 * updates go to one AnaWebContentDownloader, and feed loading goes to an AnaWebFeedContentParser;
 * both are built from the same Context.
 */
package com.akamai.android.sdk.internal;

import android.content.Context;

/**
 * Use this class to download content. Delegates to a concrete impl.
 * 
 *
 */
class CompositeContentDownloader implements ContentSyncable {

    private AnaWebFeedContentParser feedParser;
    private AnaWebContentDownloader feedDownloader;

    CompositeContentDownloader(Context context) {
        this.feedDownloader = new AnaWebContentDownloader(context);
        this.feedParser = new AnaWebFeedContentParser(context);
    }

    @Override
    public AbstractContentDownloader.DownloadState refreshManifest(boolean force, String notificationData) {
        // notificationData is passed as the download's source argument.
        return this.feedDownloader.download(force, notificationData);
    }

    @Override
    public void prefetchContent() {
        this.feedDownloader.prefetchContent();
    }

    @Override
    public void updateConfigTimestamp(final String notificationData) {
        this.feedDownloader.updateConfigTimestamp(notificationData);
    }

    @Override
    public void loadFeeds() {
        this.feedParser.loadFeeds();
    }

}
