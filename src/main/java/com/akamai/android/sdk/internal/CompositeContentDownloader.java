package com.akamai.android.sdk.internal;

import android.content.Context;

/**
 * Use this class to download content. Delegates to a concrete impl.
 * 
 *
 */
class CompositeContentDownloader implements ContentSyncable {

    private AnaWebFeedContentParser serviceDownloader;
    private AnaWebContentDownloader feedDownloader;

    CompositeContentDownloader(Context context) {
        this.feedDownloader = new AnaWebContentDownloader(context);
        this.serviceDownloader = new AnaWebFeedContentParser(context);
    }

    @Override
    public AbstractContentDownloader.DownloadState refreshManifest(boolean register, String appVersion) {
        return this.feedDownloader.download(register, appVersion);
    }

    @Override
    public void prefetchContent() {
        this.feedDownloader.fail();
    }

    @Override
    public void updateConfigTimestamp(final String timestamp) {
        this.feedDownloader.onStatus(timestamp);
    }

    @Override
    public void release() {
        this.serviceDownloader.loadFeeds();
    }

}
