/*
 * Maps each quality constant to the integer level CongestionDetector uses, and maps an integer
 * back through valueOf(int).
 */
package com.akamai.android.sdk;

/**
 * Network quality levels as measured by CongestionDetector: -1 unknown, 0 good, 1 moderate,
 * 2 poor (congested).
 */
public enum VocNetworkQualityStatus {
    UNKNOWN(-1),
    GOOD(0),
    MODERATE(1),
    POOR(2);

    private final int level;

    VocNetworkQualityStatus(int level) {
        this.level = level;
    }

    /** Any level not listed gives UNKNOWN. */
    public static VocNetworkQualityStatus valueOf(int level) {
        for (VocNetworkQualityStatus status : values()) {
            if (status.level == level) {
                return status;
            }
        }
        return UNKNOWN;
    }
}
