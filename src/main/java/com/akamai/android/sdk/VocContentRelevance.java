/*
 * A plain enum of three settings, running from HIGHLYFOCUSED to BROADSELECTION.
 */
package com.akamai.android.sdk;

/**
 * How narrowly prefetched content follows the user's interests, see VocConfigBuilder.contentRelevance.
 */
public enum VocContentRelevance {
    HIGHLYFOCUSED,
    BALANCED,
    BROADSELECTION
}
