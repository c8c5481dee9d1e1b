package com.akamai.android.sdk.internal;

/**
 * Manifest refresh, prefetch, config timestamp update and feed loading for one content source.
 */
interface ContentSyncable {
    /**
     * Refreshes the manifest with the latest if available.
     */
    AbstractContentDownloader.DownloadState refreshManifest(boolean force, String sCloudNotification);

    /**
     * Triggers auto download of the enabled segments.
     */
    void prefetchContent();

    void updateConfigTimestamp(String sCloudNotification);

    void loadFeeds();
}
