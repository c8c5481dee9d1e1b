/*
 * Every public factory below starts from one shared base intent and adds a single extra that names
 * the event, so a receiver tells events apart by which extra key is present, not by the action.
 * The methods only build intents and keep no state; sending them is left to the caller.
 */
package com.akamai.android.sdk.internal;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Builds the status broadcasts that VocStatusReceiver dispatches. Each intent has the action
 * ACTION_VOC_STATUS, the category com.akamai.android.sdk and one event extra; it is limited to the
 * host app's package so that its (non-exported) receiver gets it.
 */
public class AnaStatusHelper {

    /**
     * Every factory calls this first, so all status intents share one action, category and target
     * package; a change here changes them for every event at once.
     */
    private static Intent createStatusIntent(Context context) {
        Intent intent = new Intent("com.akamai.android.sdk.ACTION_VOC_STATUS");
        intent.addCategory("com.akamai.android.sdk");
        intent.setPackage(context.getPackageName());
        return intent;
    }

    /** extras holds ACTION_VOC_REGISTRATION_STATUS (boolean) and ..._MESSAGE (String). */
    public static Intent createRegistrationStatusIntent(Context context, Bundle extras) {
        // The bundle is attached as one nested extra rather than merged, so the receiver must read
        // the boolean and the message out of that bundle.
        return createStatusIntent(context).putExtra("com.akamai.android.sdk.ACTION_VOC_REGISTRATION_STATUS_BUNDLE", extras);
    }

    public static Intent createNewContentIntent(Context context, int newItems) {
        return createStatusIntent(context).putExtra("com.akamai.android.sdk.ACTION_VOC_STATUS.NEW_FEEDS", newItems);
    }

    public static Intent createPolicyResultIntent(Context context, int policyResult) {
        return createStatusIntent(context).putExtra("com.akamai.android.sdk.ACTION_VOC_STATUS.POLICY", policyResult);
    }

    public static Intent createCacheSyncStartIntent(Context context) {
        // The sync start, sync done, manifest and unregister events carry only a constant true
        // flag; the presence of the key is the signal.
        return createStatusIntent(context).putExtra("com.akamai.android.sdk.ACTION_VOC_STATUS.SYNC_START", true);
    }

    public static Intent createCacheSyncDoneIntent(Context context) {
        return createStatusIntent(context).putExtra("com.akamai.android.sdk.ACTION_VOC_STATUS.SYNC_DONE", true);
    }

    public static Intent createManifestDownloadedIntent(Context context) {
        return createStatusIntent(context).putExtra("com.akamai.android.sdk.ACTION_VOC_MANIFEST_DOWNLOAD", true);
    }

    public static Intent createUnregisterIntent(Context context) {
        return createStatusIntent(context).putExtra("com.akamai.android.sdk.ACTION_VOC_UNREGISTER", true);
    }

    /** status is the network quality level: -1 unknown, 0 good, 1 moderate, 2 poor. */
    public static Intent createCongestionStatusIntent(Context context, int status) {
        // The value is passed through unchecked, so an unknown level (-1) is sent like any other
        // level.
        return createStatusIntent(context).putExtra("com.akamai.android.sdk.ACTION_VOC_CONG_STATUS", status);
    }
}
