/*
 * Two bare constants with no fields or methods of their own.
 */
package com.akamai.android.sdk.model;

/**
 * Order of prefetch downloads, see VocConfigBuilder.downloadOrder.
 */
public enum VocDownloadOrder {
    PRIORITY,
    TIMESTAMP
}
