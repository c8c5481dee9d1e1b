/*
 * Immutable holder of one flag, fixed at construction; VocPolicyController builds it from the
 * displaywhenoffline column of a feedpolicy row.
 */
package com.akamai.android.sdk.model;

/**
 * The policy that applies to a cached feed item (feedpolicy table).
 */
public class VocFeedPolicy {
    private final boolean displayWhenOffline;

    public VocFeedPolicy(boolean displayWhenOffline) {
        this.displayWhenOffline = displayWhenOffline;
    }

    /** Whether the cached copy may be served while the device is offline. */
    public boolean isDisplayWhenOffline() {
        return displayWhenOffline;
    }
}
