package com.akamai.android.sdk.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.model.AnaFeedItem;
import com.akamai.android.sdk.util.AnaDiskUtils;
import com.akamai.android.sdk.util.AnaUtils;
import com.akamai.android.sdk.util.VocUtils;

import java.util.Calendar;
import java.util.HashSet;
import java.util.TimeZone;

/**
 * Checks the conditions required to download Akamai content
 */
public class AnaDownloadPolicyManager {

	private Context context;
	
	private TodChecker congestionMonitor;
	// Priorities
	public static final int CONTENT_RELEVANCE_HIGH = 1;
	public static final int CONTENT_RELEVANCE_MEDIUM = 2;
	public static final int CONTENT_RELEVANCE_LOW = 3;
	
	public static final int PRIORITY_HIGH_MAX = 4;
	public static final int PRIORITY_MED_MAX = 7;
	public static final int PRIORITY_LOW_MAX = 10;
	
	// Network preferences
	public static final int WIFI_ONLY = 1;
	public static final int WIFI_AND_CELLULAR = 2;
	public static final int WIFI_AND_CELLULAR_WHEN_CHARGING = 3;
	public static final int NO_DOWNLOAD = 4;
	public static final int WIFI_AND_3G = 5;
	public static final int CELLULAR_ONLY = 6;
	
	private static String logTag = "AnaDownloadPolicyManager";

	// Policies
	public static final int POLICY_OK									= 0;
	public static final int POLICY_LOW_BATTERY							= 1;
	public static final int POLICY_NO_WIFI								= 2;
	public static final int POLICY_NOT_CHARGING							= 3;
	public static final int POLICY_CACHE_FULL							= 4;
	public static final int POLICY_NO_NETWORK							= 5;
	public static final int POLICY_TOD_NOT_ALLOWED						= 6;
	public static final int POLICY_DOWNLOAD_NOT_PERMITTED				= 7;
	public static final int POLICY_DAY_LIMIT_REACHED					= 8;
	public static final int POLICY_INVALID_PRIORITY_FOR_CELL			= 9;
	public static final int POLICY_DAY_RESIDUAL_LIMIT_REACHED			= 10;
	
	public static final int PREFETCH_LIMIT_DEFAULT = 3;
	
	public static final int CACHE_SAFE_LIMIT_PERCENTAGE = 50;
	
	public static final int CACHE_FULL_PERCENTAGE = 99;
	
	/**
	 * cache storage usage percentage at which the cache is considered to be at its threshold
	 */
	public static int CACHE_AT_THRESHOLD_PERCENTAGE = 80;
	
	public AnaDownloadPolicyManager(Context c) {
		context = c;
		congestionMonitor = new TodChecker(context);
	}

	/**
	 * The 1024^3 factor on both values cancels, so the result is usedMemory divided by the
	 * prefetch_storage_limit setting, times 100. For example, 1.5 against 3 gives 50.
	 */
	private float getStorageUsagePercentage() {
		String cachePath = VocUtils.getMediaPath(context, null);
		SharedPreferences preferences = AnaUtils.getSDKSharedPreferences(context);
		String storageMaxSpaceStr = preferences.getString("prefetch_storage_limit", 
				 Integer.toString(PREFETCH_LIMIT_DEFAULT));
		float usedMemGB = (float) (AnaDiskUtils.usedMemory(cachePath) * (1024.0F * 1024.0F * 1024.0F));
		float cacheLimit = Float.parseFloat(storageMaxSpaceStr) * (1024.0F * 1024.0F * 1024.0F);
		return (usedMemGB / cacheLimit)* 100.0F;
	}
	
	/**
	 * @return true if the cache storage usage is at or above CACHE_AT_THRESHOLD_PERCENTAGE
	 */
	public boolean isCacheAtThreshold() {
		return (getStorageUsagePercentage() >= CACHE_AT_THRESHOLD_PERCENTAGE);
	}
	
	/**
	 * Returns the current reason as to why content can't be downloaded
	 */
	public int isDownloadPermitted() {
		SharedPreferences preferences = AnaUtils.getSDKSharedPreferences(context);
		// Stored as a string, so a non-numeric value throws NumberFormatException. Unknown values,
		// including the default 0, fall to the default case and allow download.
		int networkPreference = Integer.parseInt(preferences.getString("network_preference", "0"));

		// Stays POLICY_NO_NETWORK unless a matching network is connected
		int policy = POLICY_NO_NETWORK;
		boolean isNetworkAvailable = isNetworkAvailable();
		
		if (isNetworkAvailable) {
			// check the network policy
			switch(networkPreference) {
				case WIFI_ONLY:
					if (!AnaUtils.isWifiConnected(context))
						policy = POLICY_NO_WIFI;
					else
						policy = POLICY_OK;
					break;
				// If neither cellular nor Wi-Fi is connected, for example on another connected
				// network type, the result stays POLICY_NO_NETWORK.
				case WIFI_AND_CELLULAR:
					if ((AnaUtils.isCellularConnected(context)) || (AnaUtils.isWifiConnected(context)))
						policy = POLICY_OK;
					break;
				case WIFI_AND_CELLULAR_WHEN_CHARGING:
					if (AnaUtils.isBatteryCharging(context)) {
						if ((AnaUtils.isCellularConnected(context)) || (AnaUtils.isWifiConnected(context)))
							policy = POLICY_OK;
					} else {
						policy = POLICY_NOT_CHARGING;
					}
					break;
				case NO_DOWNLOAD:
					policy = POLICY_DOWNLOAD_NOT_PERMITTED;
					break;
				case WIFI_AND_3G:
					if ((AnaUtils.is3GAndAbove(context, 0)) || (AnaUtils.isWifiConnected(context)))
						policy = POLICY_OK;
					break;
				case CELLULAR_ONLY:
					// With Wi-Fi connected this preference leaves POLICY_NO_NETWORK in place.
					if (!(AnaUtils.isWifiConnected(context)) && AnaUtils.isCellularConnected(context)) {
						policy = POLICY_OK;
					}
					break;
				default:
					policy = POLICY_OK;
					break;
			}
			
			// Applies only on cellular without Wi-Fi. While registration is delayed the result
			// stays POLICY_OK.
			if (policy == POLICY_OK) {
				// If no wifi, and cell is connected, then proceed only when TOD information is valid
				if (!AnaUtils.isWifiConnected(context) && AnaUtils.isCellularConnected(context)) {
					if (!congestionMonitor.isRegistrationDelayed()) {
						// Register or proceed with the download only if running as a Congestion Control Server.
						if (!AnaUtils.isCongestionControlEnabled()) {
							policy = POLICY_TOD_NOT_ALLOWED;
						}
					}
				} 	
			}
		}
		
		// While charging the network policy decides
		if (!AnaUtils.isBatteryCharging(context)) {
			if (AnaUtils.isBatteryChargingNeededForPreFetch(context)) {
				policy = POLICY_NOT_CHARGING;
			} else {
				// We need to take care of the battery consumption
				int batteryLevelThreshold = Integer.parseInt(preferences.getString("prefetch_battery_level", "0"));
				if (AnaUtils.getBatteryLevel(context) < batteryLevelThreshold) {
					policy = POLICY_LOW_BATTERY;
				}
			}
		}
		
		if (preferences.getBoolean("skip_policy", false)) {
			policy = POLICY_OK;
		}
		return policy;
	}
	
	/**
	 * Eligibility of content for download. Checks cache availability, network priority and daily quota.
	 * @return 0 if permitted, else reason 
	 */
	protected int isDownloadPermittedForSize(long fileSize, AnaFeedItem item, String cachePath) {
		// Check if the cache storage is available or not
		if (!AnaDiskUtils.isCacheStorageAvailable(fileSize, cachePath, context)) {
			return POLICY_CACHE_FULL;
		}
		if (!isItemAllowedForNetwork(item)) {
			return POLICY_INVALID_PRIORITY_FOR_CELL;
		}	 
		// Check if the needed is within daily quota
		return checkDailyQuota(fileSize, item);
	}
	
	/**
	 * A non-negative quota is a limit and -1 means none. The reason is chosen first but returned
	 * only if the quota is exceeded; otherwise POLICY_OK is returned.
	 */
	private int checkDailyQuota(long fileSize, AnaFeedItem item) {
		SharedPreferences preferences = AnaUtils.getSDKSharedPreferences(context);
		int reason = 0;
		String quotaType = "";
		boolean maxReached = false;
		long dailyQuota = -1;
		long dailyQuotaUsage = 0;
		
		boolean useNewQuota = preferences.getBoolean("use_new_quota_values",false); 
		
		int manifestCount = preferences.getInt("daily_manifest_count", 0);
		
		// Daily Usage Available?
		if (!useNewQuota) {
			quotaType = preferences.getString("daily_quota_type", "");
			
			dailyQuota = preferences.getLong("daily_download_quota", -1);
			dailyQuotaUsage = preferences.getLong("daily_quota_usage", 0);
		} else {
			// In the new mode Wi-Fi takes precedence. With neither network connected the quota
			// stays -1, so no limit applies.
			if (AnaUtils.isWifiConnected(context)) {
				quotaType = "wifi";
				dailyQuota = preferences.getLong("daily_wifi_quota", -1);
				dailyQuotaUsage = preferences.getLong("daily_quota_usage_wifi", 0);
			} else if (AnaUtils.isCellularConnected(context)) {
				quotaType = "cellular";
				dailyQuota = preferences.getLong("daily_cellular_quota", -1);
				dailyQuotaUsage = preferences.getLong("daily_quota_usage_cellular", 0);					
			}
		}
		
		
		Calendar cal = Calendar.getInstance();
	    cal.setTimeZone(TimeZone.getTimeZone("UTC"));
	    // Hour of day in UTC, 0 to 23, not device local time.
	    int tod = cal.get(Calendar.HOUR_OF_DAY);
		// If there is a limitation
		if (dailyQuota > -1) {
			// With the periodic sync flag set and more than 3 manifests today, the quota grows
			// with the UTC hour. For a quota of 900: hours 0 to 8 allow 300, hours 9 to 16 allow
			// 600, and hours 17 to 23 allow the full 900.
			if (AnaCacheService.isPeriodicSyncFlagSet() && (manifestCount > 3)) {
				reason  = POLICY_DAY_RESIDUAL_LIMIT_REACHED;
				// Adjust quotas by the hour of the day
				if (tod > 8) {
					if (tod > 16) {
						reason = POLICY_DAY_LIMIT_REACHED ;
					}
					else {				
						// Multiplying before dividing keeps precision: 1001 gives 667 here, where
						// dividing first would give 666.
						dailyQuota = dailyQuota*2;
						dailyQuota = dailyQuota/3;
					}				
				}
				else { 
					dailyQuota = dailyQuota/3;
				}
			} else {
				reason = POLICY_DAY_LIMIT_REACHED;
			}
			
			// Obey quota
			if (!useNewQuota) {
				// In the old mode an empty or unrecognized quota type means no quota is applied,
				// even when a quota value is stored.
				if (quotaType.length() > 0) {
					// Apply Quota always
					if (quotaType.equals("APPLY_TO_CELLULAR_AND_WIFI")) {	
						// The test is >=, so reaching the quota exactly also blocks: usage 400
						// plus a 100 file against a quota of 500 is refused.
						if (dailyQuotaUsage + fileSize >= dailyQuota) {
							maxReached = true;
						}
					} // Apply Quota only on cellular
					else if (quotaType.equals("APPLY_TO_CELLULAR_ONLY")) {	
						// On cellular only. If on Wi-Fi, ignore quota
						if (!AnaUtils.isWifiConnected(context) && AnaUtils.isCellularConnected(context)) {
							if (dailyQuotaUsage + fileSize >= dailyQuota) {
								maxReached = true;
							}
						}
					}
				}
			} else {
				// Overall quota reached - ignore type
				if (dailyQuotaUsage + fileSize >= dailyQuota) {
					maxReached = true;
				}			
			}
		}
		
		if (maxReached) {
			Logger.d(logTag + ": Daily quota false usage " + dailyQuotaUsage + " quota " + dailyQuota + 
					" type " + quotaType + " hr " + tod );
		} else {
			reason = POLICY_OK;
		}
		
		return reason;
	}
	
	/**
	 * Only priorities above PRIORITY_LOW_MAX are restricted. They are refused on cellular without
	 * Wi-Fi, and on any network when the old quota type is APPLY_TO_CELLULAR_AND_WIFI.
	 */
	private boolean isItemAllowedForNetwork(AnaFeedItem item) {
		boolean isAllowed = true;

		// Items below the lowest priority are not downloaded on cellular
		if (item.getPriority() > PRIORITY_LOW_MAX) {
			SharedPreferences preferences = AnaUtils.getSDKSharedPreferences(context);
			boolean useNewQuota = preferences.getBoolean("use_new_quota_values",false);
			if (!useNewQuota) {
				String quotaType = preferences.getString("daily_quota_type", "");
				if (quotaType.length() > 0)
					if (quotaType.equals("APPLY_TO_CELLULAR_AND_WIFI")) {
						isAllowed = false;
					}
			}
			if (!AnaUtils.isWifiConnected(context)) {
				if (AnaUtils.isCellularConnected(context)) {
					isAllowed = false;
				}
			}	
		} 
		return isAllowed;
	}

	/**
	 * The cases are the POLICY_ constants. Any other value gives "UNKNOWN".
	 */
	static String getPolicyMessage(int policy) {
		String message = "UNKNOWN";
		switch (policy) {
		case POLICY_OK:
			message = "OK";
			break;
		case POLICY_LOW_BATTERY:
			message = "Low Battery";
			break;
		case POLICY_NO_WIFI:
			message = "No WiFi";
			break;
		case POLICY_NOT_CHARGING:
			message = "Not Charging";
			break;
		case POLICY_CACHE_FULL:
			message = "Cache Full";
			break;			
		case POLICY_NO_NETWORK:
			message = "No Network";
			break;
		case POLICY_TOD_NOT_ALLOWED:
			message = "TOD Not Allowed";
			break;
		case POLICY_DOWNLOAD_NOT_PERMITTED:
			message = "Download not permitted";
			break;
		case POLICY_DAY_LIMIT_REACHED:
			message = "Day limit reached";
			break;
		case POLICY_INVALID_PRIORITY_FOR_CELL:
			message = "Invalid Priority for Cell";
			break;
		case POLICY_DAY_RESIDUAL_LIMIT_REACHED:
			message = "Day residual limit reached";
			break;
		}
		return message;
	}
	
	/**
	 * Checks if the network is available
	 */
	protected boolean isNetworkAvailable() {
		// A missing service or no active network counts as unavailable.
		ConnectivityManager connMgr=(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);		
		if(connMgr != null)
		{
	    	NetworkInfo activeNetwork = connMgr.getActiveNetworkInfo();
	    	if(activeNetwork != null && activeNetwork.isConnected())
	    		return true;
		}
		return false;
	}

	/**
	 * The hostname filter set through VocConfigBuilder: mode 1 prefetches only from the listed
	 * hosts, mode 2 from every host but the listed ones, any other mode from every host. Host names
	 * are compared without regard to case.
	 */
	protected boolean isHostAllowed(String url) {
		SharedPreferences preferences = AnaUtils.getSDKSharedPreferences(context);
		int mode = preferences.getInt("hostname_filter_mode", 0);
		String host = Uri.parse(url).getHost();
		boolean listed = false;
		for (String filteredHost : preferences.getStringSet("hostname_filter_list", new HashSet<String>())) {
			listed = listed || filteredHost.equalsIgnoreCase(host);
		}
		if (mode == 1) {
			return listed;
		}
		return mode != 2 || !listed;
	}

	/**
	 * Check if the item priority is okay as per the Content Relevance
	 * @return True if the priority is appropriate, else false
	 */
	protected boolean isAcceptedPriority(int priority) {
		SharedPreferences preferences = AnaUtils.getSDKSharedPreferences(context);
		// Accepted status based on priority
		int relevance = Integer.parseInt(preferences.getString("content_relevance", Integer.toString(CONTENT_RELEVANCE_LOW)));
		boolean isAccepted = false;
		if (relevance == CONTENT_RELEVANCE_HIGH) {
			if (priority <= PRIORITY_HIGH_MAX)
				isAccepted = true;
		} else if (relevance == CONTENT_RELEVANCE_MEDIUM) {
			if (priority <= PRIORITY_MED_MAX)
				isAccepted = true;
		} else if (relevance == CONTENT_RELEVANCE_LOW) {
			isAccepted = true;
		}
		
		return isAccepted;
	}
	
	
	/**
	 * Update the daily usage with the downloaded size
	 */
	protected void updateDayUsage(long size) {
		SharedPreferences preferences = AnaUtils.getSDKSharedPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		long usage = 0;
		// Runs first so that usage from a previous UTC day is zeroed before this size is added.
		verifyDayUsageTimestamp();
	    Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("utc"));
		String quotaType = "";
		// Sizes of zero or below are not recorded.
		if (size > 0) {
			boolean useNewQuota = preferences.getBoolean("use_new_quota_values",false); 
			if (!useNewQuota) {
				quotaType = preferences.getString("daily_quota_type", "");
				if (quotaType.length() > 0) {
					usage = preferences.getLong("daily_quota_usage", 0);

				} else 
					return;
				// Usage is tracked only on the networks the quota applies to
				if (quotaType.equals("APPLY_TO_CELLULAR_ONLY")) {
					if (AnaUtils.isWifiConnected(context) || !AnaUtils.isCellularConnected(context))
						return;
				} else if (!quotaType.equals("APPLY_TO_CELLULAR_AND_WIFI")) {
					return;
				}
				editor.putLong("daily_quota_usage", usage + size);
				// The timestamp is updated only together with usage, and it is what
				// verifyDayUsageTimestamp compares against.
				editor.putLong("daily_quota_ts", cal.getTimeInMillis());
			} else {
				// New field - keep track only on respective networks
				if (AnaUtils.isWifiConnected(context)) {
					usage  = preferences.getLong("daily_quota_usage_wifi", 0);
					editor.putLong("daily_quota_usage_wifi", usage + size);
					editor.putLong("daily_quota_ts", cal.getTimeInMillis());
				} else if (AnaUtils.isCellularConnected(context)) {
					usage  = preferences.getLong("daily_quota_usage_cellular", 0);
					editor.putLong("daily_quota_usage_cellular", usage + size);
					editor.putLong("daily_quota_ts", cal.getTimeInMillis());
				}			
			}
			editor.apply();
		}
	}

	// Show current daily usage
	protected void dailyUsagePrefs() {
		SharedPreferences preferences = AnaUtils.getSDKSharedPreferences(context);
		boolean useNewQuota = preferences.getBoolean("use_new_quota_values",false); 
		if (!useNewQuota)
			Logger.d(logTag + ": " + "Sync parms " + preferences.getString("daily_quota_type", "") + " " +
				preferences.getLong("daily_quota_usage", 0) + " " +  "lastup " +
				preferences.getLong("daily_quota_ts", 0) + " " +
				"count " + preferences.getInt("daily_manifest_count", 0));
		else
			Logger.d(logTag + ": " + "Sync parms daily quota usage: wifi " + preferences.getLong("daily_quota_usage_wifi",0) + 
				 ", cellular "+ preferences.getLong("daily_quota_usage_cellular",0) + " " + "lastup " +
				preferences.getLong("daily_quota_ts", 0) + " " +
				"count " + preferences.getInt("daily_manifest_count", 0));
		
	}
	
	// Resets the daily usage when the last update was on another day
	protected void verifyDayUsageTimestamp() {
		SharedPreferences preferences = AnaUtils.getSDKSharedPreferences(context);

	    long lastTime = preferences.getLong("daily_quota_ts", 0);
		
		// A timestamp of 0 means usage was never recorded, so nothing is reset.
		if (lastTime > 0) {		    
		    Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("utc"));
		    int utcDay = cal.get(Calendar.DATE);
		    cal.setTimeInMillis(lastTime);
		    int updateDay = cal.get(Calendar.DATE);
		    
		    // Compares day of month in UTC. The timestamp is left unchanged, so the reset repeats
		    // on each call until updateDayUsage writes a new one.
		    if (utcDay != updateDay) {
				SharedPreferences.Editor editor = preferences.edit();
				boolean useNewQuota = preferences.getBoolean("use_new_quota_values",false); 
				if (!useNewQuota)
					editor.putLong("daily_quota_usage", 0);
				else {
					editor.putLong("daily_quota_usage_wifi", 0);
					editor.putLong("daily_quota_usage_cellular", 0);
				}
				editor.apply();
		    }
		}
	}

}
