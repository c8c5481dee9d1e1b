/*
 * Turns SDK status broadcasts into calls on protected callbacks that an app overrides. onReceive
 * accepts only the ACTION_VOC_STATUS action, tests the intent's extras in a fixed order to find
 * the one event it carries, reads that extra's payload and calls the matching callback. The
 * default callbacks only write a debug line through Logger, prefixed with tag.
 */
package com.akamai.android.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.Arrays;

public class VocStatusReceiver extends BroadcastReceiver {
 
    /**
     * Prefix for every debug line that the default callbacks write.
     */
    private final String tag = "VocStatusReceiver";
 
    public VocStatusReceiver() {
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
           
        String action = intent.getAction();

    	// A null action or any other action is ignored. The else-if chain stops at the first extra
    	// present, so an intent holding both SYNC_DONE and NEW_FEEDS reaches only
    	// onCacheSynchDone.
    	if (action != null && action.equals("com.akamai.android.sdk.ACTION_VOC_STATUS")) {
        	
	        // mobile cache is synchronising with CP server
	        if (intent.hasExtra("com.akamai.android.sdk.ACTION_VOC_STATUS.SYNC_START")) {
	        	
	            onCacheSynchStart(context);
	   
	        // Mobile cache has synchronised with CP server
	        } else if (intent.hasExtra("com.akamai.android.sdk.ACTION_VOC_STATUS.SYNC_DONE")) {
	        	
	            onCacheSynchDone(context);
	            
	        // some new feeds have been downloaded
	        } else if (intent.hasExtra("com.akamai.android.sdk.ACTION_VOC_STATUS.NEW_FEEDS")) {
	            // getIntExtra returns the 0 fallback when the value stored under this key is not
	            // an int.
	            int unreadItems = intent.getIntExtra("com.akamai.android.sdk.ACTION_VOC_STATUS.NEW_FEEDS", 0);
	        	onNewContentAvailable(context, unreadItems);
	
	        // policy failure
	        } else if (intent.hasExtra("com.akamai.android.sdk.ACTION_VOC_STATUS.POLICY")) {
	            int error = intent.getIntExtra("com.akamai.android.sdk.ACTION_VOC_STATUS.POLICY", 0);
	        	onPolicyStatusFailure(context, error);
	     
	        // unregister
	        } else if (intent.hasExtra("com.akamai.android.sdk.ACTION_VOC_UNREGISTER")) {
	        	onUnregisterFromServer(context);

	        // Manifest downloaded		
	        } else if (intent.hasExtra("com.akamai.android.sdk.ACTION_VOC_MANIFEST_DOWNLOAD")) {
	        	onManifestDownloaded(context);

	        // Unread New FEED IDs
	        } else if (intent.hasExtra("com.akamai.android.sdk.ACTION_VOC_STATUS.NEW_FEED_IDS")) {
	        	// Feed ids go to the String[] overload of onNewContentAvailable; the array is null
	        	// if the extra holds some other type.
	        	onNewContentAvailable(context, intent.getStringArrayExtra("com.akamai.android.sdk.ACTION_VOC_STATUS.NEW_FEED_IDS"));

	        // Cache Move Progress
	        } else if (intent.hasExtra("com.akamai.android.sdk.ACTION_VOC_CACHE_MOVE")) {
	        	onCacheMoveProgress(context, intent.getIntExtra("com.akamai.android.sdk.ACTION_VOC_CACHE_MOVE", 0));

	        // Network congestion status
	        } else if (intent.hasExtra("com.akamai.android.sdk.ACTION_VOC_CONG_STATUS")) {
	        	// The fallback here is -1 rather than 0 when the stored value is not an int.
	        	onNetworkQualityStatus(context, intent.getIntExtra("com.akamai.android.sdk.ACTION_VOC_CONG_STATUS", -1));

	        // Registration status Bundle
	        } else if (intent.hasExtra("com.akamai.android.sdk.ACTION_VOC_REGISTRATION_STATUS_BUNDLE")) {
	        	// The registration outcome arrives as a nested Bundle; a missing flag reads as
	        	// false and a missing message reads as null.
	        	Bundle bundle = intent.getBundleExtra("com.akamai.android.sdk.ACTION_VOC_REGISTRATION_STATUS_BUNDLE");
	        	boolean isSuccess = bundle.getBoolean("com.akamai.android.sdk.ACTION_VOC_REGISTRATION_STATUS", false);
	        	String message = bundle.getString("com.akamai.android.sdk.ACTION_VOC_REGISTRATION_STATUS_MESSAGE");
	        	onRegistrationStatus(context, isSuccess, message);
	        }
    	}
    }

/**
 * Status Monitoring callbacks. These are called when Akamai
 * sends Intents to the Application. Override these methods in 
 * your application as necessary to handle the events
 * 
 */
    protected void onCacheSynchStart(Context context) {

		Logger.d(tag + ":  onCacheSynchStart ");

	}

    protected void onCacheSynchDone(Context context) {

		Logger.d(tag + ":  onCacheSynchDone ");

	}

    protected void onNewContentAvailable(Context context, int feedCount) {

		Logger.d(tag + ":  onNewContentAvailable " + feedCount);

	}

    protected void onNewContentAvailable(Context context, String[] feedIds) {

		Logger.d(tag + ":  onNewContentAvailable " + Arrays.toString(feedIds));

	}

    protected void onPolicyStatusFailure(Context context, int error) {

		Logger.d(tag + ":  onPolicyStatusFailure " + error);

	}

    protected void onUnregisterFromServer(Context context) {

		Logger.d(tag + ":  On Unregister");

	}

    protected void onManifestDownloaded(Context context) {

		Logger.d(tag + ":  On Manifest Downloaded");

	}

    protected void onCacheMoveProgress(Context context, int progressPercentage) {

		// Only the event name is logged; progressPercentage is not written to the line.
		Logger.d(tag + ":  On Cache Move Progress");

	}

    protected void onNetworkQualityStatus(Context context, int status) {

		Logger.d(tag + ":  On onNetworkQuality " + status);

	}

    protected void onRegistrationStatus(Context context, boolean isSuccess, String message) {

		// Neither isSuccess nor message appears in the logged line.
		Logger.d(tag + ":  On onRegistrationStatus ");

	}

    protected void onPurgeStatus(Context context, String errorCode, String[] feeds) {

		// Arrays.toString writes "null" when feeds is null, so the default never throws on a null
		// array.
		Logger.d(tag + ":  onPurgeStatus " + errorCode + " " + Arrays.toString(feeds));

	}
    
    protected void onCongestionStatus(Context context, int congScore) {

		Logger.d(tag + ":  On onCongestionStatus " + congScore);

	}
}
