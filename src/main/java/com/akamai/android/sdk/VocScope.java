/*
 * Two kinds of content. AbstractFeedContentParser treats every row whose scope is not WEBCONTENT
 * as retained.
 */
package com.akamai.android.sdk;

/**
 * What a feed item holds; stored by name in the feeditem "scope" column.
 */
public enum VocScope {
    VIDEO,
    WEBCONTENT
}
