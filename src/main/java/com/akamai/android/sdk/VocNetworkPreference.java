/*
 * A plain enum; its constants carry no data and are compared by identity.
 */
package com.akamai.android.sdk;

/**
 * Networks on which content may be prefetched, see VocConfigBuilder.networkPreference.
 */
public enum VocNetworkPreference {
    NODOWNLOAD,
    WIFI,
    WIFICELLULAR,
    WIFI3G,
    CELLULAR
}
