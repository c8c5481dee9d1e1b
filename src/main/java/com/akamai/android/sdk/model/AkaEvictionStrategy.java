/*
 * Maps each eviction strategy to its stored preference name and to the ORDER BY clause that ranks
 * feed items for removal.
 */
package com.akamai.android.sdk.model;

/**
 * Order in which cached feed items are evicted. The short name is what the "eviction_strategy"
 * preference stores; the sort order is an ORDER BY on the feeditem table, first row evicted first.
 */
public enum AkaEvictionStrategy {
    /**
     * The items with the fewest views go first, and among equal view counts the item accessed
     * longest ago goes first.
     */
    Least_Frequently_Used("LFU", "viewcount ASC, accessts ASC"),
    Least_Recently_Used("LRU", "accessts ASC");

    private final String shortName;
    private final String sortOrder;

    AkaEvictionStrategy(String shortName, String sortOrder) {
        this.shortName = shortName;
        this.sortOrder = sortOrder;
    }

    public String getShortName() {
        return shortName;
    }

    public String getSortOrder() {
        return sortOrder;
    }

    /** An unknown or null short name gives Least_Frequently_Used, the default strategy. */
    public static AkaEvictionStrategy get(String shortName) {
        for (AkaEvictionStrategy strategy : values()) {
            // Case is ignored, so "lru" selects Least_Recently_Used. equalsIgnoreCase(null) is
            // false, so a null name falls through to the default.
            if (strategy.shortName.equalsIgnoreCase(shortName)) {
                return strategy;
            }
        }
        return Least_Frequently_Used;
    }
}
