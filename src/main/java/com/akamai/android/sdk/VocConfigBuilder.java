package com.akamai.android.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.akamai.android.sdk.internal.AnaGooglePlaySdkWrapper;
import com.akamai.android.sdk.model.AkaEvictionStrategy;
import com.akamai.android.sdk.model.VocDownloadOrder;
import com.akamai.android.sdk.util.AnaUtils;
import com.akamai.android.sdk.util.VocUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

/**
 * Each setter writes its value to the SDK shared preferences at once with apply() and returns
 * this, so calls can be chained. No separate build step is needed; a later call to the same setter
 * overwrites the earlier value.
 */
public class VocConfigBuilder {
	Context appContext;

	public VocConfigBuilder(Context context) {
		// Only the application context is kept, so the builder never holds on to an activity.
		appContext = context.getApplicationContext();
		// Defaults are loaded before any setter runs, so values set through this builder are
		// written after them and take precedence.
		loadDefaultPrefs();
	}
	/**
	 * Applies the hostname filter either using a whitelist or a blacklist
	 *
	 * @param hostnameFilterMode
	 *            whether to use a whitelist or blacklist (0 none, 1 whitelist and 2 blacklist, 0 when the set is null)
	 * @param filteredHostnames
	 *            filtered hostnames, as hostnames or hostname based urls
	 */
	private VocConfigBuilder applyHostnameFilter(int hostnameFilterMode, Set<String> filteredHostnames) {
		// get a hostname (not url or ip address) only set, we just need the hostnames
		Set<String> sanitizedHostnames = new HashSet<>();
		if (filteredHostnames == null) {
			// A null set clears the filter: mode 0 is stored together with an empty host list.
			hostnameFilterMode = 0;
		} else {
			for (String hostnameBasedUrl : filteredHostnames) {
				URL url = null;
				// Adding http if the protocol is not mentioned
				if (!hostnameBasedUrl.startsWith("http://") && !hostnameBasedUrl.startsWith("https://")) {
					StringBuilder strBldrUrl = new StringBuilder(hostnameBasedUrl);
					strBldrUrl.insert(0, "http://");
					hostnameBasedUrl = strBldrUrl.toString();
				}
				try {
					url = new URL(hostnameBasedUrl);
				} catch (MalformedURLException e) {
				}
				// An entry that fails to parse is stored whole, including any prefix added above,
				// rather than being dropped.
				if (url == null || url.getHost() == null) {
					// using the hostname based url in case there's an exception
					sanitizedHostnames.add(hostnameBasedUrl);
				} else {
					sanitizedHostnames.add(url.getHost());
				}
			}
		}
		SharedPreferences.Editor editor = AnaUtils.getSDKSharedPreferences(appContext).edit();
		editor.putInt("hostname_filter_mode", hostnameFilterMode);
		// The list is a set, so two URLs on the same host produce one entry.
		editor.putStringSet("hostname_filter_list", sanitizedHostnames);
		editor.apply();
		return this;
	}

	/**
	 * Load default app-provided SharedPreferences values
	 */
	private void loadDefaultPrefs() {
		AnaUtils.loadDefaultPrefs(appContext);
	}

	/**
	 * Set the content category/area of interest to optimize downloaded content to the user interest.
	 * 
	 * @param value
	 *            the content relevance value
	 */
	public VocConfigBuilder contentRelevance(VocContentRelevance value) {
		SharedPreferences.Editor editor = AnaUtils.getSDKSharedPreferences(appContext).edit();

		// A null value throws at the switch. An enum constant with no case leaves the key
		// unchanged but still applies the editor.
		switch (value) {
		case HIGHLYFOCUSED:
			// Relevance is stored as the string codes "1" to "3", not as an int.
			editor.putString("content_relevance", "1");
			break;
		case BALANCED:
			editor.putString("content_relevance", "2");
			break;
		case BROADSELECTION:
			editor.putString("content_relevance", "3");
			break;
		}

		editor.apply();
		return this;
	}

	/**
	 * Disable the automatic background data prefetching.
	 *
	 * @deprecated Use disableAutoPrefetch() instead
	 */
	@Deprecated
	public VocConfigBuilder disableBackgroundDownloads() {
		SharedPreferences.Editor editor = AnaUtils.getSDKSharedPreferences(appContext).edit();
		editor.putBoolean("prefetch_enabled", false);
		editor.apply();
		return this;
	}

	/**
	 * This writes the same key as disableBackgroundDownloads, so the two are interchangeable.
	 */
	public VocConfigBuilder disableAutoPrefetch() {
		SharedPreferences.Editor editor = AnaUtils.getSDKSharedPreferences(appContext).edit();
		editor.putBoolean("prefetch_enabled", false);
		editor.apply();
		return this;
	}

	/**
	 * Set the order of download
	 */

	public VocConfigBuilder downloadOrder(VocDownloadOrder value) {
		SharedPreferences.Editor editor = AnaUtils.getSDKSharedPreferences(appContext).edit();

		switch (value) {
		case PRIORITY:
			editor.putString("downloadOrder", "priorityOrder");
			break;
		case TIMESTAMP:
			editor.putString("downloadOrder", "timestampOrder");
			break;
		}

		editor.apply();
		return this;
	}

	/**
	 * Enable background prefetching.
	 *
	 * @deprecated Use enableAutoPrefetch() instead
	 */
	@Deprecated
	public VocConfigBuilder enableBackgroundDownloads() {
		SharedPreferences.Editor editor = AnaUtils.getSDKSharedPreferences(appContext).edit();
		editor.putBoolean("prefetch_enabled", true);
		editor.apply();
		return this;
	}

	public VocConfigBuilder enableAutoPrefetch() {
		SharedPreferences.Editor editor = AnaUtils.getSDKSharedPreferences(appContext).edit();
		editor.putBoolean("prefetch_enabled", true);
		editor.apply();
		return this;
	}

	/**
	 * Enable or disable the eviction strategy setting for foreground caching.
	 */
	public VocConfigBuilder enablePolicyForForegroundCache(boolean enablePolicyForegroundCaching) {
		SharedPreferences.Editor editor = AnaUtils.getSDKSharedPreferences(appContext).edit();
		editor.putBoolean("enablePolicyForegroundCaching", enablePolicyForegroundCaching);

		editor.apply();
		return this;
	}
	/**
	 * Set eviction strategy
	 */
	public VocConfigBuilder evictionStrategy(AkaEvictionStrategy value) {
		SharedPreferences.Editor editor = AnaUtils.getSDKSharedPreferences(appContext).edit();

		switch (value) {
		case Least_Frequently_Used:
			editor.putString("eviction_strategy", AkaEvictionStrategy.Least_Frequently_Used.getShortName());
			break;

		case Least_Recently_Used:
			editor.putString("eviction_strategy", AkaEvictionStrategy.Least_Recently_Used.getShortName());
			break;
		}

		editor.apply();
		return this;
	}

	/**
	 * Set the individual file size above which the file will not be downloaded to the device.
	 */
	public VocConfigBuilder individualFileLimit(int value) {
		SharedPreferences.Editor editor = AnaUtils.getSDKSharedPreferences(appContext).edit();
		// The value is stored as a decimal string without any range check.
		editor.putString("file_limit", Integer.toString(value));
		editor.apply();
		return this;
	}

	/**
	 * Sets the lookup server address.
	 */
	public VocConfigBuilder lookupAddress(String value) {
		SharedPreferences.Editor editor = AnaUtils.getSDKSharedPreferences(appContext).edit();
		editor.putString("lookup_server_address", value);
		editor.apply();
		return this;
	}

	/**
	 * Sets the maximum number of threads to use for download while processing the sync notification api.
	 */
	public VocConfigBuilder maxThreadsForSync(int value) {
		SharedPreferences.Editor editor = AnaUtils.getSDKSharedPreferences(appContext).edit();
		// Unlike the other numeric limits, this one is stored as an int.
		editor.putInt("max_threads_sync", value);
		editor.apply();
		return this;
	}

	/**
	 * Sets the path that the SDK will use for background downloads.
	 *
	 * @param value
	 *            the path to use for background downloads, null or empty for the default location
	 */
	public VocConfigBuilder mediaPath(String value) {
		SharedPreferences.Editor editor = AnaUtils.getSDKSharedPreferences(appContext).edit();
		// An empty string is what selects the default location.
		if (value == null || value.isEmpty()) {
			// if its null we use default location
			editor.putString("media_path", "");
		} else if (!VocUtils.getMediaPath(appContext, null).equals(value)) {
			editor.putString("media_path", value);
		}
		editor.apply();
		return this;
	}

	/**
	 * Sets the minimum battery level required before prefetching will start.
	 *
	 * @param value
	 *            percentage battery left, between 0 and 100.
	 */
	public VocConfigBuilder minBatteryLevelForPrefetch(int value) {
		SharedPreferences.Editor editor = AnaUtils.getSDKSharedPreferences(appContext).edit();
		editor.putString("prefetch_battery_level", Integer.toString(value));
		editor.apply();
		return this;
	}

	/**
	 * Sets the network preference for cacheing of data.
	 *
	 * @param value
	 *            The network preference from {@link VocNetworkPreference} enumeration.
	 */
	public VocConfigBuilder networkPreference(VocNetworkPreference value) {
		SharedPreferences.Editor editor = AnaUtils.getSDKSharedPreferences(appContext).edit();
		// The stored codes are not in enum order: NODOWNLOAD is "4", WIFI "1", WIFICELLULAR "2",
		// WIFI3G "5", CELLULAR "6".
		switch (value) {
		case NODOWNLOAD:
			editor.putString("network_preference", "4");
			break;
		case WIFI:
			editor.putString("network_preference", "1");
			break;
		case WIFICELLULAR:
			editor.putString("network_preference", "2");
			break;
		case WIFI3G:
			editor.putString("network_preference", "5");
			break;
		case CELLULAR:
			editor.putString("network_preference", "6");
			break;
		}
		// This flag is set whenever the switch completes, marking the preference as chosen by the
		// app.
		editor.putBoolean("network_preference_user_edit", true);
		editor.apply();
		return this;
	}

	/**
	 * Sets the size limit on how large the prefetch cache is allowed to grow.
	 */
	public VocConfigBuilder prefetchLimit(int value) {
		SharedPreferences.Editor editor = AnaUtils.getSDKSharedPreferences(appContext).edit();
		editor.putString("prefetch_storage_limit", Integer.toString(value));
		editor.apply();
		return this;
	}

	/**
	 * Set whether prefetching happens only while the device is charging.
	 */
	public VocConfigBuilder prefetchOnlyWhenCharging(boolean value) {
		SharedPreferences.Editor editor = AnaUtils.getSDKSharedPreferences(appContext).edit();
		editor.putBoolean("prefetch_battery_charging", value);
		editor.apply();
		return this;
	}

	/**
	 * The IP address of the service.
	 * <p>
	 * <b>Note that the method will have no effect (IP address will not be changed) if the SDK is currently registered with the server. </b>
	 */
	public VocConfigBuilder serverIpAddress(String value) {
		// check if we are registered, if NO, proceed to set, if YES do nothing
		if (TextUtils.isEmpty(AnaGooglePlaySdkWrapper.getInstance().getRegistrationId(appContext))) {
			// An empty registration id means not registered. Otherwise the call changes nothing
			// and still returns this.
			SharedPreferences.Editor editor = AnaUtils.getSDKSharedPreferences(appContext).edit();
			editor.putString("server_ip_address", value);
			editor.apply();
		}
		return this;
	}

	/**
	 * Filter list of blacklisted hostname based URLs, disabling prefetching from these URLs.
	 * If set to null, the hostname filter is cleared.
	 *
	 * @param hostnameBasedUrls
	 *            A Set<String> containing URLs that will not be prefetched.
	 */

	public VocConfigBuilder setBlacklist(Set<String> hostnameBasedUrls) {
		// Mode 2 is the blacklist.
		return applyHostnameFilter(2, hostnameBasedUrls);
	}

	/**
	 * Filter list of whitelisted hostname based URLs, enabling prefetching only from these urls.
	 * If set to null, the hostname filter is cleared.
	 *
	 * @param hostnameBasedUrls
	 *            A Set<String> containing URLs that will be allowed to prefetch.
	 */
	public VocConfigBuilder setWhitelist(Set<String> hostnameBasedUrls) {
		// Mode 1 is the whitelist.
		return applyHostnameFilter(1, hostnameBasedUrls);
	}
}
