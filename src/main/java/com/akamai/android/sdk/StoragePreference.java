/*
 * Lists where a feed item's files may be kept; PCD_DEFAULT is the only choice.
 */
package com.akamai.android.sdk;

/**
 * Where a feed item's files are kept; stored by name in the feeditem "storagePreference" column.
 */
public enum StoragePreference {
    PCD_DEFAULT
}
