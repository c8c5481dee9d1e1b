/*
 * Registers the device for push messages through Google Play Services and keeps the resulting
 * registration id in the SDK's shared preferences. A caller goes through register, which claims a
 * single in-progress slot in beginRegistration, prepares the token client and then starts a
 * background thread in sendRegistrationAsync. That thread fetches a push token, adds the SIM
 * operator's country and network codes, and passes everything to AnaRegistrationClient. The
 * in-progress flag is shared state: it is set only when no id is stored yet, and this class clears
 * it through resetRegInProgress. One shared instance comes from getInstance.
 */
package com.akamai.android.sdk.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.VocService;
import com.akamai.android.sdk.util.AnaUtils;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

/**
 * This class is used to register with GCM and also to store and retrieve GCM registration 
 * id persistently.
 */
public class AnaGooglePlaySdkWrapper {
	
    public static String SENDER_ID = "YOUR_GCM_SENDER_ID";
	
	private static AnaGooglePlaySdkWrapper instance = null;
	private static final String NA = "NA"; // Not Available
	
	private InstanceID instanceIdClient;
	/**
	 * Set under the instance lock in beginRegistration and cleared in resetRegInProgress; volatile
	 * so that the worker thread and callers see the latest value.
	 */
	private volatile boolean  registrationInProgress = false;
	
	private void sendRegistrationAsync(final Context context, final Bundle regInfo, final VocService.VocAysncResponseHandler responseHandler) {
		Runnable task = new Runnable() {
			
			@Override
			public void run() {
				try {
					AnaRegistrationClient client = new AnaRegistrationClient(context);
					
					// Inside the Runnable, this refers to the Runnable itself, not to the wrapper
					// instance.
					synchronized(this) {
						if (instanceIdClient != null) {
						    String msgToken = "";

		                    // Try 3 times and then give up
		                    int retryCount = 0;
		                    // Stops as soon as a non-empty token arrives or after three attempts.
		                    // An IOException only ends the current attempt, and each success is
		                    // written into regInfo at once.
		                    while (retryCount < 3 && msgToken.isEmpty()) {
		                        try {
		                            Logger.d("AnaGooglePlaySdkWrapper: Fetching gcm registration id, trial attempt #" + (retryCount + 1));
		                            msgToken = instanceIdClient.getToken(SENDER_ID, "GCM");
                                    regInfo.putString("pushToken", msgToken);
		                        } catch (IOException e) {
		                            Logger.e("AnaGooglePlaySdkWrapper: " + e.getMessage());
		                        }
		                        ++retryCount;
		                    }
		                    // After three failed attempts the bundle carries the NA marker, so the
		                    // backend still gets a pushToken field.
		                    if (msgToken.isEmpty()) {
		                        regInfo.putString("pushToken", NA);
		                    }
						}

		                // The SIM operator string puts the three-digit country code first and the
		                // network code after it. For example, "310260" gives mcc "310" and mnc
		                // "260".
		                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		                String networkCode = null;
		                if (tm != null) {
		                    networkCode = tm.getSimOperator();
		                }
		                if (networkCode != null) {
		                	String mcc = "";
		                	String mnc = "";
		    				// If the operator string is shorter than three characters, substring
		    				// throws and both codes are sent as empty strings.
		    				try {
		    					mcc = networkCode.substring(0, 3);
		    					mnc = networkCode.substring(3);
		                    } catch(Exception e){
		                    	// do nothing 
		                    }
		                    regInfo.putString("mobileCountryCode", mcc);
		                    regInfo.putString("mobileNetworkCode", mnc);
		                }

						// Runs even when instanceIdClient is null. In that case the bundle keeps
						// whatever pushToken register put in it.
						client.sendRegistration(regInfo, responseHandler);
					}
				}
				catch(Exception e) {
					// Any failure before or during the send is reported to the handler with code
					// -1 and its message. The in-progress flag is then cleared so that a later
					// register call can start again.
					Logger.e("AnaGooglePlaySdkWrapper: " + e.getMessage());
					Bundle responseParams = new Bundle();
					responseParams.putString("error_message", e.getMessage());
					responseHandler.send(-1, responseParams);
					resetRegInProgress();
				}
			}
		};
		
		new Thread(task).start();
	}
	
	/**
	 * Synchronized so that only one caller can move the flag from false to true. It returns true
	 * only when no registration is running and no id is stored. A stored id makes it return false
	 * and leaves the flag unset.
	 */
	private synchronized boolean beginRegistration(Context context) {
		boolean start = false;
		if (!registrationInProgress) {
			String regId = getRegistrationId(context);
			start = registrationInProgress = TextUtils.isEmpty(regId);
		}
		
		return start;
	}
	
	private static int getAppVersionCode(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // A missing own package is turned into an unchecked exception, which reaches the
            // caller of storeRegistrationId.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
	
	/**
	 * 
     * Get the singleton instance of this class
     *  
	 */
	public static synchronized AnaGooglePlaySdkWrapper getInstance() {
		if (instance == null) {
			instance = new AnaGooglePlaySdkWrapper();
		}
		return instance;
	}
	
	/**
	 * Checks whether Google Play Services are available.
	 * 
     * @param context Application context
     * @return true if play services are available on the device
 	 */
    public boolean checkPlayServices(Context context) {
    	int resultCode = com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context.getApplicationContext());
        // Zero is the Play Services success code. Any other result returns false, but the log line
        // is written only when the user cannot resolve the problem.
        if (resultCode != 0) {
            if (!com.google.android.gms.common.GoogleApiAvailability.getInstance().isUserResolvableError(resultCode)) {
                Logger.d("AnaGooglePlaySdkWrapper: This device is not supported.");
            }
            return false;
        }
        return true;
    }
	
	/**
	 * Creates the InstanceID client lazily under the instance lock. The token is fetched outside
	 * the lock, and the method returns null on any failure.
	 */
	public String fetchRegistrationId(Context context) {
		Logger.d( "AnaGooglePlaySdkWrapper: Registering with GCM");

    	String token = null;
        try {
        	synchronized(this) {
                if (instanceIdClient == null) {
                	instanceIdClient = InstanceID.getInstance(context);
                }
        	}
        	
            token = instanceIdClient.getToken(SENDER_ID, "GCM");
        }
        catch(Exception e) {
        	Logger.e( "AnaGooglePlaySdkWrapper: " + e.getMessage());
        }

        return token;
	}
	
	/**
	 * Returns the empty string when no id has been stored. Callers treat empty as not yet
	 * registered.
	 */
	public String getRegistrationId(Context context) {
		SharedPreferences prefs = AnaUtils.getSDKSharedPreferences(context);
        String registrationId = prefs.getString("registration_id", "");
        if (registrationId.isEmpty()) {
        	return "";
        }
        return registrationId;
	}
	
    /**
	 * Get the GCM Registration ID and send the registration asynchronously to the backend.
	 * 
	 * @param context Application context
	 * @param regInfo Bundle containing information about this registration
	 * @param responseHandler Handler for this asynchronous registration
	 * @return true if an asynchronous registration was started
	 * 
     */
	public boolean register(Context context, Bundle regInfo, VocService.VocAysncResponseHandler responseHandler) {
		boolean success = false;
		
        // A false result here means a registration is already running or an id is already stored.
        // The handler receives code -1, and the method returns false.
        if (!beginRegistration(context)) {
            Logger.d("AnaGooglePlaySdkWrapper: Registration in progress or active");
            Bundle responseParams = new Bundle();
            responseParams.putString("error_message", "Registration in progress or active");
            responseHandler.send(-1, responseParams);
        } else {
            if (checkPlayServices(context)) {
                instanceIdClient = InstanceID.getInstance(context);
            } else {
                Logger.d("AnaGooglePlaySdkWrapper: No valid Google Play Services APK found.");
                regInfo.putString("pushToken", NA);
            }

			// Checked again after the claim, so the async send starts, and true is returned, only
			// while the preferences still hold no id.
			String registrationId = getRegistrationId(context.getApplicationContext());
			if (registrationId.isEmpty()) {
				success = true;
				sendRegistrationAsync(context, regInfo, responseHandler);
			}
		}
		
		return success;
	}
	
	/**
	 * Reset GCM registration in progress status
	 * 
     */
	public synchronized void resetRegInProgress() {
		registrationInProgress = false;
	}
	
	/**
	 * Store the GCM Registration ID persistently for future use.
	 * 
	 * @param context Application context
	 * @param gcmRegistrationId GCM registration id to store persistently
	 * 
     */
	public void storeRegistrationId(Context context, String gcmRegistrationId) {
		// Stores the app's version code next to the id. The write uses apply, so it completes
		// asynchronously.
		SharedPreferences prefs = AnaUtils.getSDKSharedPreferences(context);
	    int appVersion = getAppVersionCode(context);
	    Logger.d("AnaGooglePlaySdkWrapper: Saving regId on app version " + appVersion);
	    SharedPreferences.Editor editor = prefs.edit();
	    editor.putString("registration_id", gcmRegistrationId);
	    editor.putInt("appVersion", appVersion);
	    editor.apply();
	}

}
