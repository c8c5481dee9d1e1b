package com.akamai.android.sdk.model;

/**
 * Custom connection parameters an app registers for a hostname through
 * VocService.setCustomConnectionParameters. It carries no settings: nothing in the SDK reads them.
 */
public class MapConnectionParameters {
}
