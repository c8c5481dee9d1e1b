/*
 * Static helpers that an SDK inside a host app uses to read its settings, inspect the device and
 * network, and store server-supplied congestion thresholds. Nearly every settings getter reads
 * from the store that getSDKSharedPreferences picks, so the "prefsCopyFailedOnUpgrade" flag in the
 * default preferences decides which file all of them see. Numbers kept as strings are parsed with
 * a fallback equal to their default, while long thresholds written by storeCongestionThresholds
 * are read back by the per-radio getters. Connectivity checks go through getNetworkInfo to find a
 * network by type and isActiveNetworkOfType to confirm it is the active one. loadDefaultPrefs
 * seeds the server address and policy strings that getVocServer and the other getters later read.
 */
package com.akamai.android.sdk.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Debug;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.internal.AnaGooglePlaySdkWrapper;
import com.akamai.android.sdk.model.AkaEvictionStrategy;
import com.akamai.android.sdk.net.VocAccelerator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holder for static helpers only; nothing here keeps per-instance state, and all shared state
 * lives in the preferences file or the content provider.
 */
public class AnaUtils {
    /**
     * Returned by getBuildVersion and written to "sdk_version" by loadDefaultPrefs.
     */
    public static final String SDK_VERSION = "19.4.1";

    /**
     * Private so the class cannot be instantiated.
     */
    private AnaUtils() {

    }

    /**
     * Find out app version code
     * @return package version code
     */
    public static int getAppVersion(Context context) {
        // Reads the host package's own PackageInfo; flags 0 asks for no extra sections, which is
        // enough for the version fields.
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.d("AnaUtils: Could not get package name:", e);
            // 0 stands for an unknown version, so callers cannot tell a missing package from a
            // real version code of 0.
            return 0;
        }
    }

    /*
     * Get the current battery level in percent, 0 if it is unknown or 100 if reading it fails
     */
    public static int getBatteryLevel(Context context) {
        try {
            // ACTION_BATTERY_CHANGED is sticky, so registering a null receiver just returns the
            // last broadcast intent and registers nothing, leaving nothing to unregister.
            Intent batteryIntent = context.getApplicationContext()
                    .registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (batteryIntent == null) {
                return 0;
            }

            int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);

            // A missing extra defaults to 0, so either value being absent reports 0; the scale
            // check also keeps the division below from dividing by zero.
            if (level == 0 || scale == 0) {
                return 0;
            }
            // Scales the raw level to a percentage with integer division, e.g. level 45 on scale
            // 50 gives 4500 / 50 = 90.
            return (level * 100) / scale;
        } catch (Exception e) {
            return 100;
        }
    }

    /**
     * Get headers (if any) required by original host
     * @param context
     * @param svid
     * @return headers as a key value pair (HashMap)
     */

    public static HashMap<String, String> getBillingHeaders(Context context, String svid) {
        // The map comes back empty for a null context, an empty svid, no matching feed row, a null
        // column value or unparsable JSON.
        HashMap<String,String> headers = new HashMap<String,String> ();

        if (context == null || TextUtils.isEmpty(svid)) {
            return headers;
        }

        String[] feedProjection = {"billingheaders"};
        Uri feedUri = AnaProviderContract.CONTENT_URI_FEEDS;
        // Looks up the single feed row whose _id equals svid, asking only for the stored JSON of
        // headers.
        Cursor fc = context.getContentResolver().query(feedUri,
                feedProjection, "_id=?", new String[]{svid}, null);
        if (fc != null) {
            // Only the first row is read; if the cursor is empty, isAfterLast is true and the map
            // stays empty.
            fc.moveToFirst();
            if (!fc.isAfterLast()) {
                try {
                    int idxBillingHeaders = fc.getColumnIndex("billingheaders");
                    String billingHeaders = fc.getString(idxBillingHeaders);
                    if (billingHeaders != null) {
                        JSONObject jheaders = new JSONObject(billingHeaders);
                        // Copies each top-level JSON key into the map, so {"a":"1","b":"2"}
                        // becomes a=1, b=2.
                        Iterator kiter = jheaders.keys();
                        while (kiter.hasNext()) {
                            String key = (String) kiter.next();
                            if (key != null && jheaders.getString(key) != null) {
                                headers.put(key, jheaders.getString(key));
                            }
                        }
                    }
                }
                catch(org.json.JSONException e) {
                }
            }
            // The cursor is closed whether or not a row was read.
            fc.close();
        }
        return headers;
    }

    /**
     * Helper function to fetch the latest build version
     * @return Latest build version
     */
    public static String getBuildVersion() {
        return SDK_VERSION;
    }

    /**
     *
     * @param context
     * @return current carrier name
     */
    public static String getCarrier(Context context) {
        // Stays empty when the telephony service is missing or the call throws.
        String name = "";

        try {
            TelephonyManager telephonyManager = (TelephonyManager)
                    context.getSystemService(Context.TELEPHONY_SERVICE);

            if (telephonyManager != null) {
                name = telephonyManager.getNetworkOperatorName();
            }
        } catch (Exception e) {
            Logger.e("AnaUtils: Unable to get carrier info: " + e);
        }

        return name;
    }

    /**
     * Loads and returns the network quality high threshold setting
     * @param context
     * @return value of threshold
     */
    public static int getCongestionControlHighThreshold(Context context) {
        int threshold = 0;

        // These settings are stored as strings, so they are parsed here.
        SharedPreferences preferences = getSDKSharedPreferences(context);
        String val = preferences.getString("congestion_control_high_threshold","80");
        try {
            threshold = Integer.parseInt(val);
        }
        catch(NumberFormatException e) {
            // A non-numeric stored value, e.g. "abc", falls back to the same 80 the lookup uses as
            // its default.
            threshold = Integer.parseInt("80");
        }

        return threshold;
    }

    /**
     * Loads and returns the network quality low threshold setting
     * @param context
     * @return value of threshold
     */
    public static int getCongestionControlLowThreshold(Context context) {
        // Same string-to-number pattern as the high threshold, with 40 as both the lookup default
        // and the parse fallback.
        int threshold = 0;

        SharedPreferences preferences = getSDKSharedPreferences(context);
        String val = preferences.getString("congestion_control_low_threshold","40");
        try {
            threshold = Integer.parseInt(val);
        }
        catch(NumberFormatException e) {
            threshold = Integer.parseInt("40");
        }

        return threshold;
    }

    /**
     * Get the port number of the congestion control server
     * @param context
     * @return congestion control server port
     */
    public static int getCongestionControlPort(Context context) {
        int port = 0;

        SharedPreferences preferences = getSDKSharedPreferences(context);
        // Stored as a string; an unparsable value gives port 50000.
        String val = preferences.getString("congestion_server_port", "50000");
        try {
            port = Integer.parseInt(val);
        }
        catch(NumberFormatException e) {
            port = Integer.parseInt("50000");
        }

        return port;
    }

    /**
     * Get the retry interval for congestion control
     * @param context
     * @return retry interval
     */
    public static long getCongestionControlRetryInterval(Context context) {
        long retryInterval = 0;

        SharedPreferences preferences = getSDKSharedPreferences(context);
        // Parsed as a long; an unparsable value gives 2000.
        String val = preferences.getString("congestion_control_retry_interval", "2000");
        try {
            retryInterval = Long.parseLong(val);
        }
        catch(NumberFormatException e) {
            retryInterval = Long.parseLong("2000");
        }

        return retryInterval;
    }

    /**
     * Get the server to use for congestion control
     * @param context
     * @return congestion control server address
     */
    public static String getCongestionControlServer(Context context) {
        // Uses the same address getVocServer builds, including its prefix rule.
        return getVocServer(context);
    }

    public static long getCongestionPollInterval(Context context) {
            long pollInterval = 0;

            SharedPreferences preferences = getSDKSharedPreferences(context);
            // Stored as a string and parsed as a long; a bad value gives 60, the same as when the
            // key is absent.
            String val = preferences.getString("congestion_control_interval","60");
            try {
                pollInterval = Long.parseLong(val);
            }
            catch(NumberFormatException e) {
                pollInterval = Long.parseLong("60");
            }

            return pollInterval;
    }

    public static long getCongestionResponseThreshold(Context context) {
        long threshold = 0;

        SharedPreferences preferences = getSDKSharedPreferences(context);
        // Stored as a string; an unparsable value falls back to 1000.
        String val = preferences.getString("congestion_control_response_threshold","1000");
        try {
            threshold = Long.parseLong(val);
        }
        catch(NumberFormatException e) {
            threshold = Long.parseLong("1000");
        }

        return threshold;
    }

    /**
     * Get the current timestamp in UTC in milliseconds
     * @return Milliseconds since Epoch time
     */
    public static long getCurrentUTCTimeInMillis() {
        // Epoch milliseconds do not depend on the time zone, so this equals
        // System.currentTimeMillis(); the UTC calendar changes only field views.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("utc"));
        return cal.getTimeInMillis();
    }

    public static long getEDGECongHighThreshold(Context context)
    {
        long val;

        SharedPreferences preferences = getSDKSharedPreferences(context);

        // Written as a long under the "2G" radio entry by storeCongestionThresholds; default 512 *
        // 1024 = 524288.
        val = preferences.getLong("cong_edge_high_threshold", 512 * 1024);
        return val;
    }

    public static long getEDGECongLowThreshold(Context context)
    {
        long val;

        SharedPreferences preferences = getSDKSharedPreferences(context);

        // Default 256 * 1024 = 262144; overwritten by a "2G" entry from storeCongestionThresholds.
        val = preferences.getLong("cong_edge_low_threshold", 256 * 1024);
        return val;
    }

    /**
     * Get the current global eviction strategy
     * @param context
     * @return the stored eviction strategy, least frequently used by default
     */
    public static AkaEvictionStrategy getEvictionStrategy(Context context) {
        SharedPreferences preferences = getSDKSharedPreferences(context);
        // Only the strategy's short name is stored; the default is the least-frequently-used
        // strategy's short name, and AkaEvictionStrategy.get maps the name back to a value.
        String shortName = preferences.getString("eviction_strategy",
                AkaEvictionStrategy.Least_Frequently_Used.getShortName());

        return AkaEvictionStrategy.get(shortName);
    }

    /**
     * Get the subscribed segments with the fgSegment value set
     * @param context
     * @return A list of segment names
     */
    public static synchronized List<String> getFGSegments(Context context) {
        // The method is static synchronized, so calls serialize on the AnaUtils class lock.
        List<String> featureGroups = new ArrayList<String>();

        ContentResolver resolver = context.getApplicationContext().getContentResolver();
        Uri uri = AnaProviderContract.CONTENT_URI_SEGMENT_SUBSCRIPTION;
        String[] nameColumns = {"sgmntlname"};
        // Both flags must be "1": the segment has to be subscribed and marked as a feature-group
        // segment.
        String selection = "subscribed=? and fgSegment=?";
        String selectionArgs[] = {"1", "1"};
        Cursor cursor = resolver.query(uri, nameColumns, selection, selectionArgs, null);
        if (cursor != null) {
            // moveToFirst returns false on an empty result, so the list stays empty; rows with an
            // empty or null name are skipped.
            if (cursor.moveToFirst()) {
                while(!cursor.isAfterLast()) {
                    String name = cursor.getString(0);
                    if (!TextUtils.isEmpty(name)) {
                        featureGroups.add(name);
                    }
                    cursor.moveToNext();
                }
            }
            // Closed after the loop, including when there were no rows.
            cursor.close();
        }

        return featureGroups;
    }

    public static long getHSPACongHighThreshold(Context context) {
        long val;

        SharedPreferences preferences = getSDKSharedPreferences(context);

        // Written as a long under the "3.5G" radio entry; default 1024 * 1024 = 1048576.
        val = preferences.getLong("cong_hspa_high_threshold", 1024 * 1024);
        return val;
    }

    public static long getHSPACongLowThreshold(Context context) {
        long val;

        SharedPreferences preferences = getSDKSharedPreferences(context);

        // Default 512 * 1024 = 524288; overwritten by a "3.5G" entry.
        val = preferences.getLong("cong_hspa_low_threshold", 512 * 1024);
        return val;
    }

    public static String getHostAppVersion(Context context) {
        String version = "";

        // Any failure is logged and leaves the empty string as the result.
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = info.versionName;
        } catch (Exception e) {
            Logger.e("AnaUtils: Cannot find package info");
        }

        return version;
    }

    /**
     * Helper function that converts seconds since epoch time into a HTTP compatible time format
     * @param time
     * @return A HTTP time formatted string (GMT)
     */
    public static String getHttpTime(long time) {
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.US);
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            // Converts seconds to the milliseconds Date expects, e.g. 0 gives "Thu, 01 Jan 1970
            // 00:00:00 GMT" after the suffix is added.
            Date date = new Date(time * 1000);
            String httpTime = dateFormat.format(date);

            return httpTime + " GMT";
        } catch (Exception e) {
            Logger.dd("LOG_TAG exception in getHttpTime");
        }

        // Reached only when formatting throws.
        return ("");
    }

    /**
     * Get the user set individual file size limit
     * @param context
     * @return the individual file size limit
     */
    public static long getIndividualFileLimit(Context context) {
        SharedPreferences preferences = getSDKSharedPreferences(context);
        String limit = preferences.getString("file_limit", "100");
        // The string "Unlimited" means no per-file limit and maps to Long.MAX_VALUE.
        if (limit.equals("Unlimited")) {
            return Long.MAX_VALUE;
        }
        else {
            // Otherwise the value is in megabytes, e.g. the default "100" gives 100 * 1048576 =
            // 104857600 bytes.
            long maxSize = Long.valueOf(limit) * 1048576L;
            return maxSize;
        }
    }

    public static long getLTECongHighThreshold(Context context) {
        long val;

        SharedPreferences preferences = getSDKSharedPreferences(context);

        // Written as a long under the "4G" radio entry; default 3 * 1024 * 1024 = 3145728.
        val = preferences.getLong("cong_lte_high_threshold", 3 * 1024 * 1024);
        return val;
    }

    public static long getLTECongLowThreshold(Context context) {
        long val;

        SharedPreferences preferences = getSDKSharedPreferences(context);

        // Default 512 * 1024 = 524288; overwritten by a "4G" entry.
        val = preferences.getLong("cong_lte_low_threshold", 512 * 1024);
        return val;
    }

    public static Location getLocation(Context context) {
        LocationManager locationManager;
        Location bestLocation = null;
        try {
            // Reads each provider's last known fix without asking for new updates, so the result
            // may be old or null.
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

            List<String> providers = locationManager.getAllProviders();
            float bestAccuracy = Float.MAX_VALUE;
            long bestTime = 0;
            for (String provider : providers) {
                Location loc = locationManager.getLastKnownLocation(provider);
                if (loc != null) {
                    float accuracy  = loc.getAccuracy();
                    long time = loc.getTime();

                    // A fix replaces the current best only when it is both newer and has a smaller
                    // accuracy radius. For example, a first fix at time 100 with radius 20 is
                    // taken, because the starting values are 0 and Float.MAX_VALUE, but a later
                    // fix at 200 with radius 30 is not.
                    if ((time > bestTime) && (accuracy < bestAccuracy)) {
                        bestLocation = loc;
                        bestAccuracy = accuracy;
                        bestTime = time;
                    }
                }
            }
        }
        catch(Exception e) {
        }

        // Any exception ends the scan, and the best fix found so far is returned, or null if none
        // was found.
        return bestLocation;
    }

    public static String getLookupServerUrl() {
        String lookupServer = "lookup.voc-server.example";

        // Server profile of this build
        String serverProfile = "production";

        // With the profile set to "production", the second host is returned; the first is used
        // only for a profile that does not contain that word.
        if (serverProfile.toLowerCase().contains("production")) {
            lookupServer = "prod-lookup.voc-server.example";
        }

        return lookupServer;
    }

    /**
     * Get the current life-time counter for max content duration
     * @param context
     * @return max content duration
     */
    public static int getMaxContentDuration(Context context) {
        SharedPreferences preferences = getSDKSharedPreferences(context);
        // 0 when nothing has been stored.
        int duration = preferences.getInt("max_content_duration", 0);
        return duration;
    }

    /**
     * Get the Mobile Carrier details
     * @param context
     * @return the MCC-MNC codes
     */
    public static String getMccMnc(Context context) {
        String mcc, mnc;
        String result = "";
        // A null telephony service leaves simOperator null and the result empty.
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String simOperator = tm != null ? tm.getSimOperator() : null;
        try {
            if (simOperator != null && !simOperator.isEmpty()) {
                // The first three digits are the MCC and the rest the MNC, e.g. "310260" gives
                // "MCC310,MNC260".
                mcc = "MCC" + simOperator.substring(0, 3);
                mnc = "MNC" + simOperator.substring(3);
                result = mcc + "," + mnc;
            }
        } catch (Exception e) {
            // A string shorter than three characters throws in substring; the error is logged and
            // the result stays empty.
            Logger.d("AnaUtils: Exception getting mnc/mcc", e);
        }
       return result;
    }

    /**
     * The generation labels are the same strings that storeCongestionThresholds uses for its
     * "radio" field.
     */
    public static String getNetworkGen(int networkType) {
        String gen;
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GPRS:
                // Only the listed types get a lower label; any unlisted value, including 0 for an
                // unknown type, falls to the default below.
                gen = "2G";
                break;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSPA:
                gen = "3G";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                gen = "3.5G";
                break;
            default:
                //All other types, e.g. NETWORK_TYPE_LTE and NETWORK_TYPE_HSPAP
                gen = "4G";
                break;
        }

        return gen;
    }

    //NOTE: The netType is one of the ConnectivityManager.TYPE_* values
    public static NetworkInfo getNetworkInfo(ConnectivityManager cm, int netType) {
        NetworkInfo info = null;

        try {
        // Before Lollipop, the lookup is done directly by ConnectivityManager.TYPE_* value.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            info = cm.getNetworkInfo(netType);
        } else {//Starting with Lollipop we have to find the network ourself
            // Returns the first network whose type matches netType; with no match the result is
            // null.
            Network[] networks = cm.getAllNetworks();
            if (networks != null) {
                for (Network network : networks) {
                    NetworkInfo netInfo = cm.getNetworkInfo(network);
                    if (netInfo != null) {
                        if (netInfo.getType() == netType) {
                            info = netInfo;
                            break;
                        }
                    }
                }
            }
        }
    } catch (Exception e) {
        // Any failure, such as a null manager, is logged and gives null.
        Logger.e("Unable to get network info " + e);
    }

        return info;
    }

    /**
     * Get the current freq for network quality testing
     * @param context
     * @return network quality frequency
     */
    public static int getNetworkQualityFrequency(Context context) {
        SharedPreferences preferences = getSDKSharedPreferences(context);
        // Defaults to 5 when unset.
        int freq = preferences.getInt("network_quality_frequency", 5);
        return freq;
    }

    /**
     * Get the current duration for network quality testing
     * @param context
     * @return network quality duration
     */
    public static int getNetworkQualityDuration(Context context) {
        SharedPreferences preferences = getSDKSharedPreferences(context);
        // Defaults to 30 when unset.
        int duration = preferences.getInt("network_quality_duration", 30);
        return duration;
    }

    /**
     * Get the method used for network quality measurement
     * @param context
     * @return network quality method
     */
    public static String getNetworkQualityMethod(Context context) {
        SharedPreferences preferences = getSDKSharedPreferences(context);
        // Defaults to "https" when unset.
        String method = preferences.getString("network_quality_method", "https");
        return method;
    }

    /**
     * Get the current ping count used for network quality testing
     * @param context
     * @return network quality ping count
     */
    public static int getNetworkQualityPingCount(Context context) {
        SharedPreferences preferences = getSDKSharedPreferences(context);
        // Defaults to 5 pings when unset.
        int freq = preferences.getInt("network_quality_ping_count", 5);
        return freq;
    }

    /**
     * Get the current ping frequency used for network quality testing
     * @param context
     * @return network quality ping frequency
     */
    public static int getNetworkQualityPingFrequency(Context context) {
        SharedPreferences preferences = getSDKSharedPreferences(context);
        // Defaults to 2 when unset.
        int freq = preferences.getInt("network_quality_ping_frequency", 2);
        return freq;
    }

    /**
     * Get the resource url used for network quality measurement
     * @param context
     * @return network quality uri
     */
    public static String getNetworkQualityUri(Context context) {
        SharedPreferences preferences = getSDKSharedPreferences(context);
        // The default is a host and path with no scheme.
        String uri = preferences.getString("network_quality_uri", "netquality.example/mobile/v1/network-quality-test");
        return uri;
    }

    /**
     * Get the name of the node network (wifi or mobile) the device is currently
     * connected to
     * @param context
     * @return the name of the current node network
     */
    public static String getNetworkTypeName(Context context) {
        String networkName = "";

        ConnectivityManager connMgr = (ConnectivityManager) context.
                getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connMgr != null) {
            // Only the active network counts, and only when it is connected; an active network of
            // any other type, such as ethernet, gives "".
            NetworkInfo info = connMgr.getActiveNetworkInfo();

            if (info != null && info.isConnected()) {
                if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                    networkName = "WIFI";
                }
                else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                    // Mobile networks are named "MOBILE:" plus the subtype, e.g. "MOBILE:LTE".
                    networkName = getMobileSubtypeName(info.getSubtype());
                }
            }
        }
        return networkName;
    }

    /**
     * Subtypes not listed, UMTS for example, leave the name empty, so the result is just
     * "MOBILE:".
     */
    private static String getMobileSubtypeName(int subtype) {
        String subtypename = "";

        switch (subtype) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                subtypename = "1xRTT";
                break;
            case TelephonyManager.NETWORK_TYPE_CDMA:
                subtypename = "CDMA";
                break;
            case TelephonyManager.NETWORK_TYPE_EDGE:
                subtypename = "EDGE";
                break;
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                subtypename = "EHRPD";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                subtypename = "EVDO_0";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                subtypename = "EVDO_A";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                subtypename = "EVDO_B";
                break;
            case TelephonyManager.NETWORK_TYPE_GPRS:
                subtypename = "GPRS";
                break;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                subtypename = "HSDPA";
                break;
            case TelephonyManager.NETWORK_TYPE_HSPA:
                subtypename = "HSPA";
                break;
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                subtypename = "HSPAP";
                break;
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                subtypename = "HSUPA";
                break;
            case TelephonyManager.NETWORK_TYPE_IDEN:
                subtypename = "IDEN";
                break;
            case TelephonyManager.NETWORK_TYPE_LTE:
                subtypename = "LTE";
                break;
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                subtypename = "IWLAN";
                break;
            case TelephonyManager.NETWORK_TYPE_GSM:
                subtypename = "GSM";
                break;
        }
        return ("MOBILE:" + subtypename);
    }

    /**
     * Gets the version string associated with the previous build. Useful for when we want to determine if a user
     * has upgraded our SDK
     * @param context
     * @return Previous build version or Unknown if none is stored
     */

    public static String getOldBuildVersion(Context context) {
        SharedPreferences preferences = getSDKSharedPreferences(context);
        // "Unknown" when no previous version is stored.
        String version = preferences.getString("sdk_version_old", "Unknown");
        return version;
    }

    /**
     * Get the current product flavor
     * @param context
     * @return product flavor of the sdk
     */
    public static String getProductFlavor(Context context) {
        SharedPreferences preferences = getSDKSharedPreferences(context);
        // Empty when no flavor has been stored.
        String flavor = preferences.getString("product_flavor", "");
        return flavor;
    }

    public static String getProperty(String name) {
        Process process = null;
        BufferedReader br = null;
        String property = "";

        try
        {
            // Runs the getprop binary with the name appended to the command string; the property
            // value is read from the process's standard output.
            process     = Runtime.getRuntime().exec("/system/bin/getprop " + name);
            br          = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));
            StringBuilder buffer = new StringBuilder();
            String nextLine;

            try {
                // Each output line gets a trailing "\n", so a one-line value "4096,87380" comes
                // back as "4096,87380\n".
                while((nextLine = br.readLine()) != null) {
                    buffer.append(nextLine).append("\n");
                }
            }
            catch(IOException e) {
                // A read error keeps the lines read so far.
                Logger.d("AnaUtils: getProperty " + e);
            }

            Logger.dd("AnaUtils: getProperty(): " + buffer);
            property = buffer.toString();
        }
        catch (Exception e) {
            Logger.d("AnaUtils: getProperty " + e);
        }
        finally {
            // The child process is destroyed whether the read succeeded or not.
            if (process != null) {
                try {
                    process.destroy();
                }
                catch (Exception e) {
                }
            }
        }

        // Empty when the command could not be started.
        return property;
    }

    public static SharedPreferences getSDKSharedPreferences(Context context) {
        SharedPreferences returnPrefs = null;
        // The flag lives in the default preferences, not in the SDK file, so it can be read before
        // the store is chosen.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean prefsCopyFailedOnUpgrade = prefs.getBoolean("prefsCopyFailedOnUpgrade", false);
        // When the flag is set, every getter in this class reads and writes the default
        // preferences; otherwise it uses the dedicated private file.
        if (prefsCopyFailedOnUpgrade)
            returnPrefs = prefs;
        else
            returnPrefs = context.getSharedPreferences("com.akamai.android.sdk.PCDPreferences", Context.MODE_PRIVATE);
        return returnPrefs;
    }

    public static String getServerIpAddress(Context context) {
        SharedPreferences preferences = AnaUtils.getSDKSharedPreferences(context);
        String currentServerIP = "";
        // Appending to "" just returns the stored address, or "" when none is stored.
        currentServerIP = currentServerIP + preferences.getString("server_ip_address", "");
        return currentServerIP;
    }

    public static JSONObject getServerState(Context context) {
        // An empty object is returned when nothing is stored or the stored text is not valid JSON.
        JSONObject json = new JSONObject();
        try {
            String content = null;
            SharedPreferences sp = getSDKSharedPreferences(context);
            content = sp.getString("server_state", "");
            if (!TextUtils.isEmpty(content)) {
                json = new JSONObject(content);
            }
        } catch (JSONException e) {
        }
        return json;
    }

    /**
     * Returns the ASU signal level of the first registered cell. Only checked for cellular networks
     * on API levels above 17
     * @param context
     * @return ASU signal level, or -1 if unavailable
     */
    @SuppressLint("MissingPermission")
    public static int getSignalStrength(Context context) {
        int asuLevel = -1;

        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            // CellInfo is queried only on API 18 and above; on older levels the result stays -1.
            if (android.os.Build.VERSION.SDK_INT > 17) {
                List<CellInfo> cellInfoList = null;
                if (telephonyManager != null) {
                    cellInfoList = telephonyManager.getAllCellInfo();
                }

                if (cellInfoList != null && cellInfoList.size() > 0) {
                    for (final CellInfo info : cellInfoList) {
                        // Cells the device is not registered on, such as neighbouring cells, are
                        // skipped.
                        if (!info.isRegistered()) {
                            continue;
                        }

                        // The first registered cell of one of these four types sets the level and
                        // ends the loop; a registered cell of any other type is passed over.
                        if (info instanceof CellInfoGsm) {
                            asuLevel = ((CellInfoGsm) info).getCellSignalStrength().getAsuLevel();
                            break;
                        } else if (info instanceof CellInfoLte) {
                            asuLevel = ((CellInfoLte) info).getCellSignalStrength().getAsuLevel();
                            break;
                        } else if (info instanceof CellInfoCdma) {
                            asuLevel = ((CellInfoCdma) info).getCellSignalStrength().getAsuLevel();
                            break;
                        } else if (info instanceof CellInfoWcdma) {
                            asuLevel = ((CellInfoWcdma) info).getCellSignalStrength().getAsuLevel();
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
        }

        // -1 when no match was found or any call threw.
        return asuLevel;
    }

    @SuppressWarnings("deprecation")
    public static String getTcpBuffSizes(ConnectivityManager cm, Context context, android.net.NetworkInfo networkInfo) {
        String buffSizes = "";

        // Nothing is reported unless the given network is connected.
        if (networkInfo == null || !networkInfo.isConnected()) {
            return buffSizes;
        }
        else {
            // On Lollipop and above the sizes come from the LinkProperties of the connected
            // network whose type matches networkInfo.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Network[] networks = cm.getAllNetworks();
                for (Network network : networks) {
                    android.net.NetworkInfo netInfo = cm.getNetworkInfo(network);
                    if ((netInfo != null) && (netInfo.getType() == networkInfo.getType()) && netInfo.isConnected()) {
                        LinkProperties props = cm.getLinkProperties(network);

                        try {
                            // getTcpBufferSizes is looked up and invoked by reflection; any
                            // failure is logged and leaves the result empty.
                            Method m = props.getClass().getMethod("getTcpBufferSizes", (Class[]) null);
                            buffSizes = (String) m.invoke(props, (Object[]) null);
                        } catch (Exception e) {
                            Logger.d("AnaUtils: getTcpBuffSizes(): " + e);
                        }
                        // Returns after the first matching network, whether or not the reflective
                        // call worked.
                        return buffSizes;
                    }
                }
            } else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                String tcpbuffProperty = "";

                if (isWifiConnected(context)) {
                    tcpbuffProperty = "net.tcp.buffersize.wifi";
                }
                else if (isCellularConnected(context)) {
                    // For cellular, the property name depends on the subtype; an unmapped subtype
                    // leaves it empty and nothing is read.
                    tcpbuffProperty = getTcpBufferProperty(networkInfo.getSubtype());
                }

                if (!TextUtils.isEmpty(tcpbuffProperty)) {
                    try {
                        // The value keeps the trailing newline that getProperty adds.
                        buffSizes = AnaUtils.getProperty(tcpbuffProperty);
                    } catch (Exception e) {
                        Logger.d("AnaUtils: getTcpBufferSize(): " + e);
                    }
                }
            }
        }

        return buffSizes;
    }

    //NOTE: Maps a mobile network subtype to its TCP buffer size system property
    public static String getTcpBufferProperty(int networkType) {
        // Unlisted subtypes return "", which getTcpBuffSizes takes to mean nothing should be read.
        String tcpBuffProperty = "";

        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_EDGE:
                tcpBuffProperty = "net.tcp.buffersize.edge";
                break;
            case TelephonyManager.NETWORK_TYPE_GPRS:
                tcpBuffProperty = "net.tcp.buffersize.gprs";
                break;
            case TelephonyManager.NETWORK_TYPE_UMTS:
                tcpBuffProperty = "net.tcp.buffersize.umts";
                break;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                tcpBuffProperty = "net.tcp.buffersize.hsdpa";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                // All three EVDO variants share the same property.
                tcpBuffProperty = "net.tcp.buffersize.evdo";
                break;
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                tcpBuffProperty = "net.tcp.buffersize.hsupa";
                break;
            case TelephonyManager.NETWORK_TYPE_HSPA:
                tcpBuffProperty = "net.tcp.buffersize.hspa";
                break;
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                tcpBuffProperty = "net.tcp.buffersize.hspap";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                tcpBuffProperty = "net.tcp.buffersize.evdo";
                break;
            case TelephonyManager.NETWORK_TYPE_LTE:
                // LTE reads the UMTS property.
                tcpBuffProperty = "net.tcp.buffersize.umts";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                tcpBuffProperty = "net.tcp.buffersize.evdo";
                break;
            default:
                break;
        }

        return tcpBuffProperty;
    }

    public static String getTodPolicy(Context context) {
        SharedPreferences preferences = AnaUtils.getSDKSharedPreferences(context);
        String tod = preferences.getString("tod_policy", "");
        // Returns the stored policy, or "" when it is empty or absent.
        if (tod != null && !tod.isEmpty()) {
            return tod;
        }
        else {
            return "";
        }
    }

    public static String getUserAgentString(Context context) {
        String version = "";

        try {
            // Same package lookup as getHostAppVersion, but only NameNotFoundException is caught
            // here.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.e("AnaUtils: Cannot find package info");
        }

        // The result is a fixed prefix, a space and versionName; if the lookup fails, the version
        // part is empty and the string ends with the space.
        return "com.akamai.anaina " + version;
    }

    /**
     * Get the current voc ID
     * @param context
     * @return the voc id generated for the device
     */
    public static String getVocId(Context context) {
        SharedPreferences preferences = getSDKSharedPreferences(context);
        String id = "";
        String vocId = preferences.getString("voc_id", "");
        // "" when no id has been generated yet.
        if (!TextUtils.isEmpty(vocId)) {
            id = vocId;
        }

        return id;
    }

    public static String getVocServer(Context context) {

        StringBuilder builder = new StringBuilder("");
        SharedPreferences preferences = getSDKSharedPreferences(context);
        String currentServerIP = preferences.getString("server_ip_address", "");
        String currentServerPrefix = preferences.getString("server_prefix", "");
        String serverEdit = preferences.getString("server_edit", "");

        // The prefix applies only when the stored address is the default host seeded by
        // loadDefaultPrefs and server_edit is not "lookup".
        if (currentServerIP.equals("voc-server.example") && !serverEdit.equals("lookup")) {
            if (!currentServerPrefix.isEmpty()) {
                builder.append(currentServerPrefix);
            } else {
                // Examples: prefix "eu" gives "eu.voc-server.example"; no prefix gives
                // "default.voc-server.example"; any other stored address is returned unchanged.
                builder.append("default");
            }
            builder.append(".");
        }
        builder.append(currentServerIP);

        return builder.toString();
    }

    public static boolean is3GAndAbove(Context context, int networkSubtype) {
        boolean is3GplusNetwork = false;

        // 0 is TelephonyManager.NETWORK_TYPE_UNKNOWN; in that case the subtype of the connected
        // mobile network is used, and if there is none it stays 0 and the result is false.
        if (networkSubtype == 0) {
            //If we don't know the network subtype take it from the connected mobile network
            ConnectivityManager cm = (ConnectivityManager) context.
                    getSystemService(Context.CONNECTIVITY_SERVICE);
            android.net.NetworkInfo info = AnaUtils.getNetworkInfo(cm, ConnectivityManager.TYPE_MOBILE);
            if (info != null && info.isConnected()) {
                networkSubtype = info.getSubtype();
            }
        }
            switch (networkSubtype) {
                // UMTS, HSPA, EVDO and eHRPD variants count as 3G or above.
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    is3GplusNetwork = true;
                    break;
                case TelephonyManager.NETWORK_TYPE_LTE:
                    is3GplusNetwork = true;
                    break;
                // 2G types such as GPRS, EDGE and CDMA, and any unlisted or unknown value, give
                // false.
                default:
                    is3GplusNetwork = false;
                    break;
            }

        return is3GplusNetwork;
    }

    /**
     * Check if device is plugged in and is in charging state
     * @param context
     * @return true if device is charging, false otherwise
     */
    public static boolean isBatteryCharging(Context context) {
        boolean isCharging = false;

        try {
            // Same sticky-intent read as getBatteryLevel, but it registers on the given context
            // rather than the application context.
            Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

            if (batteryIntent == null) {
                return isCharging;
            }

            // Are we charging / charged?
            if ((batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1) == BatteryManager.BATTERY_STATUS_CHARGING) ||
                    (batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1) == BatteryManager.BATTERY_STATUS_FULL)) {
                // A full battery counts as charging as well as one that is actually charging.
                isCharging = true;
            }
        }
        catch(Exception e) {

        }

        return isCharging;
    }

    /**
     * Checks if prefetch is restricted to the battery charging state
     * @param context
     * @return true if this value is set as part of the prefetch policy, false otherwise
     */
    public static boolean isBatteryChargingNeededForPreFetch(Context context) {
        SharedPreferences preferences = getSDKSharedPreferences(context);
        // Defaults to false, and loadDefaultPrefs also seeds it as false.
        boolean batteryCharging = preferences.getBoolean("prefetch_battery_charging", false);
        return batteryCharging;
    }

    public static boolean isCellularConnected(Context context) {
        boolean networkAvailable = false;

        try {
            ConnectivityManager cm = (ConnectivityManager) context.
                    getSystemService(Context.CONNECTIVITY_SERVICE);
            android.net.NetworkInfo cellularInfo = getNetworkInfo(cm, ConnectivityManager.TYPE_MOBILE);
            android.net.NetworkInfo wifiInfo = getNetworkInfo(cm, ConnectivityManager.TYPE_WIFI);

            // True when the mobile network is connected and active.
            if (cellularInfo != null && cellularInfo.isConnected() && isActiveNetworkOfType(cm, cellularInfo)) {
                networkAvailable = true;
            } else if (wifiInfo != null && wifiInfo.isConnected() && isActiveNetworkMetered(cm)) {
                if (isActiveNetworkOfType(cm, wifiInfo)) {
                    networkAvailable = true;
                }
            }
        }
        catch(Exception e) {
            // Any failure is logged and reports false.
            Logger.e("Unable to get cell info " + e);
        }

        return networkAvailable;
    }

    public static boolean isCongestionControlEnabled() {
        // Read from VocAccelerator's secure preference store, not from the SDK preferences file.
        boolean enabled = VocAccelerator.getInstance().
                        getSecurePreferenceBoolean("congestion_control",false);
        return enabled;
    }

    public static boolean isCongestionControlEnabledWifi(Context context) {
        SharedPreferences preferences = getSDKSharedPreferences(context);
        boolean enabled = preferences.getBoolean("congestion_control_wifi",false);
        // True when either the Wi-Fi-specific flag or the general flag is on.
        return enabled || isCongestionControlEnabled();
    }

    public static boolean isEmulator() {
        boolean emulator = false;

        try {
            // Logs the build fields that the checks below test.
            Logger.d("AnaUtilsPRODUCT:" + android.os.Build.PRODUCT);
            Logger.d("AnaUtilsMANUFACTURER :" + android.os.Build.MANUFACTURER);
            Logger.d("AnaUtilsBRAND :" + android.os.Build.BRAND);
            Logger.d("AnaUtilsDEVICE :" + android.os.Build.DEVICE);
            Logger.d("AnaUtilsMODEL :" + android.os.Build.MODEL);
            Logger.d("AnaUtilsFINGERPRINT :" + android.os.Build.FINGERPRINT);
            // Any one matching marker, such as a fingerprint starting with "generic", marks the
            // device as an emulator.
            if (android.os.Build.FINGERPRINT.startsWith("generic")
                    || android.os.Build.FINGERPRINT.startsWith("unknown")
                    || android.os.Build.MODEL.contains("google_sdk")
                    || android.os.Build.MODEL.contains("Emulator")
                    || android.os.Build.MODEL.contains("Android SDK built for x86")
                    || android.os.Build.MANUFACTURER.contains("Genymotion")
                    || android.os.Build.MANUFACTURER.equals("unknown")
                    || android.os.Build.DEVICE.startsWith("generic")
                    || android.os.Build.DEVICE.equals("vbox86p")
                    || android.os.Build.PRODUCT.equals("google_sdk")
                    || android.os.Build.PRODUCT.equals("vbox86p")
                    || android.os.Build.PRODUCT.equals("sdk_google_phone_x86")
                    || android.os.Build.BRAND.contains("generic")) {
                emulator = true;
            }
        }
        catch(Exception e) {
        }

        // An exception while reading the build fields gives false.
        return emulator;
    }

    public static boolean isLookupDone(Context context) {
        SharedPreferences preferences = getSDKSharedPreferences(context);
        boolean delayRegistration = preferences.getBoolean("delay_registration", false);
        long lastLookupTs = preferences.getLong("lookup_ts", 0);

        // A cached lookup is honoured only when delayed registration is on; otherwise this returns
        // false.
        if (delayRegistration) { // Check how long ago was the last lookup
            long currTs = System.currentTimeMillis();
            // Get the time since we did the last lookup. If it was within the last day then we use that,
            // otherwise we need to redo the lookup
            if ((currTs - lastLookupTs) < 86400000L) {
                // Lookup was done within the last day, so lets use that
                return true;
            }
        }

        return false;
    }

    public static boolean isPrefetchAllowed(Context context) {
        SharedPreferences preferences = getSDKSharedPreferences(context);
        // Prefetch is allowed unless it has been turned off explicitly.
        return preferences.getBoolean("prefetch_enabled", true);
    }

    public static boolean isWifiConnected(Context context) {
        boolean networkAvailable = false;

        try {
            ConnectivityManager cm = (ConnectivityManager) context.
                    getSystemService(Context.CONNECTIVITY_SERVICE);
            android.net.NetworkInfo wifiInfo = getNetworkInfo(cm, ConnectivityManager.TYPE_WIFI);
            android.net.NetworkInfo ethernetInfo = getNetworkInfo(cm, ConnectivityManager.TYPE_ETHERNET);
            // Wi-Fi counts only when it is connected, unmetered and is the active network.
            if (wifiInfo != null && wifiInfo.isConnected() && !isActiveNetworkMetered(cm) &&
                    isActiveNetworkOfType(cm, wifiInfo)) {
                networkAvailable = true;
            } else {
                //An active ethernet connection is treated as wifi as well
                if (ethernetInfo != null && ethernetInfo.isConnected() && isActiveNetworkOfType(cm, ethernetInfo)) {
                    networkAvailable = true;
                }
            }
        }
        catch(Exception e) {
            // Any failure is logged and reports false.
            Logger.e("Unable to get wifi info " + e);
        }
        return networkAvailable;
    }

    /**
     * Checks to see if the isActiveNetworkMetered() method is available on the current OS and invokes it.
     * @param connectivityManager
     * @return whether the active network is metered, false where the method is not available
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private static boolean isActiveNetworkMetered(ConnectivityManager connectivityManager) {
        boolean metered = false;
        // Below API 16 the network is reported as unmetered, so isWifiConnected accepts any active
        // Wi-Fi and isCellularConnected's Wi-Fi branch cannot match.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            metered = connectivityManager.isActiveNetworkMetered();
        }
        return metered;
    }

    /**
     * Checks to see if we are comparing the active network info with the current active network
     * @param connectivityManager
     * @param networkInfo
     * @return true if the two values match
     */
    private static boolean isActiveNetworkOfType(ConnectivityManager connectivityManager, android.net.NetworkInfo networkInfo) {
        android.net.NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // Only the network types are compared, not the specific network, and a null on either side
        // gives false.
        return (activeNetwork != null) && (networkInfo != null) && (activeNetwork.getType() == networkInfo.getType());
    }

    public static void loadDefaultPrefs(Context context) {
        SharedPreferences prefs = getSDKSharedPreferences(context);
        // The presence of server_ip_address marks that defaults were already written; on later
        // calls only a missing sdk_version is added.
        if (!prefs.contains("server_ip_address")) {
            Logger.d("AnaUtils: loading default prefs");
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("server_ip_address", "voc-server.example");
            // Policy values are stored as strings, which the string-parsing getters read, e.g.
            // file_limit "100" for getIndividualFileLimit.
            editor.putString("network_preference", "2");
            editor.putString("prefetch_battery_level", "30");
            editor.putString("content_relevance", "3");
            editor.putBoolean("prefetch_battery_charging", false);
            editor.putString("prefetch_storage_limit", "3");
            editor.putString("file_limit", "100");
            editor.putString("sdk_version", AnaUtils.getBuildVersion());
            // apply() commits to memory at once and writes to disk asynchronously.
            editor.apply();
        } else if (!prefs.contains("sdk_version")) {
            SharedPreferences.Editor editor = prefs.edit();
            // An existing sdk_version is not overwritten here.
            editor.putString("sdk_version", AnaUtils.getBuildVersion());
            editor.apply();
        }
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("HardwareIds")
    public static void logCurrentState(Context context) {
        // Dumps device, settings and quota state to the debug log; it reads values only and
        // changes nothing.
        String mediaPath = VocUtils.getMediaPath(context, null);
        SharedPreferences prefs = AnaUtils.getSDKSharedPreferences(context);
        boolean newQuotaScheme = prefs.getBoolean("use_new_quota_values", false);
        Logger.d("AnaUtils: MCC-MNC " + getMccMnc(context));
        Logger.d("AnaUtils: Version " + AnaUtils.getUserAgentString(context));
        Logger.d("AnaUtils: TOD " +  AnaUtils.getTodPolicy(context));
        Logger.d("AnaUtils: VocId " + AnaUtils.getVocId(context));
        Logger.d("AnaUtils: Battery Level " + getBatteryLevel(context));
        Logger.d("AnaUtils: Total Memory  "+ AnaDiskUtils.totalMemory(mediaPath)+" GB");
        Logger.d("AnaUtils: Used Memory  "+ AnaDiskUtils.usedMemory(mediaPath)+" GB");
        Logger.d("AnaUtils: Free Memory  "+ AnaDiskUtils.freeMemory(mediaPath)+" GB");
        Logger.d("AnaUtils: Android id " +  Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        Logger.d("AnaUtils: Device Type " +  android.os.Build.MODEL);
        Logger.d("AnaUtils: OS Version " + android.os.Build.VERSION.RELEASE);
        Logger.d("AnaUtils: Wifi Status " + AnaUtils.isWifiConnected(context));
        Logger.d("AnaUtils: VoC Server  " + AnaUtils.getServerIpAddress(context));
        Logger.d("AnaUtils: Server setting " + prefs.getString("server_ip_address", ""));
        Logger.d("AnaUtils: Server Prefix  " + prefs.getString("server_prefix", ""));
        Logger.d("AnaUtils: Aborted notification " + prefs.getBoolean("abortedNotification", false));
        Logger.d("AnaUtils: Pending sync " + prefs.getBoolean("pending_sync", false));
        // The quota scheme flag decides which set of quota keys is logged: one shared quota, or
        // separate Wi-Fi and cellular quotas.
        if (!newQuotaScheme) {
            Logger.d("AnaUtils: Daily quota limit  " + prefs.getLong("daily_download_quota", -1));
            Logger.d("AnaUtils: Daily quota type  " + prefs.getString("daily_quota_type", ""));
            Logger.d("AnaUtils: Daily quota usage  " + prefs.getLong("daily_quota_usage", 0));
        } else {
            Logger.d("AnaUtils: Daily quota limit WiFi " + prefs.getLong("daily_wifi_quota", -1));
            Logger.d("AnaUtils: Daily quota usage WiFi " + prefs.getLong("daily_quota_usage_wifi", 0));
            Logger.d("AnaUtils: Daily quota limit Cellular " + prefs.getLong("daily_cellular_quota", -1));
            Logger.d("AnaUtils: Daily quota usage Cellular " + prefs.getLong("daily_quota_usage_cellular", 0));
        }
        Logger.d("AnaUtils: Daily quota timestamp " + prefs.getLong("daily_quota_ts", 0));
        Logger.d("AnaUtils: Gcm notification timestamp " + prefs.getLong("gcm_recv_ts", 0));
        Logger.d("AnaUtils: Gcm subscribed topics " + prefs.getString("gcm_subscribed_topics", ""));
        Logger.d("AnaUtils: Network preference  "+ prefs.getString("network_preference", "0"));
        Logger.d("AnaUtils: Battery level policy  " + prefs.getString("prefetch_battery_level", "0"));
        Logger.d("AnaUtils: Prefetch storage limit  " + prefs.getString("prefetch_storage_limit", "0"));
        Logger.d("AnaUtils: cache fill  " + prefs.getLong("last_cache_fill", 0));
        Logger.d("AnaUtils: exp " + prefs.getLong("token_expiry", 0));
        Logger.d("AnaUtils: Current server ssl certificate " + prefs.getString("sslCertificate", ""));
        // check memory
        ActivityManager actManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        // Starts as an empty array, so a null ActivityManager skips the memory line.
        Debug.MemoryInfo mem[] = new Debug.MemoryInfo[0];

        int pids[] = new int[1];
        pids[0] = android.os.Process.myPid();

        // Asks for the memory info of this process alone; Debug.MemoryInfo totals are in
        // kilobytes.
        if (actManager != null) mem = actManager.getProcessMemoryInfo(pids);

        if (mem != null && mem.length > 0)
            Logger.d("AnaUtils: Misc " + mem[0].getTotalPss() + " , " + mem[0].getTotalPrivateDirty() + " , " + mem[0].getTotalSharedDirty());
        Logger.d("AnaUtils: id  " + AnaGooglePlaySdkWrapper.getInstance().getRegistrationId(context));
    }

    /**
     * Each entry needs "radio", "highThreshold" and "lowThreshold", and may have "timeout". The
     * labels "2G", "3G", "3.5G" and "4G" write the edge, 3g, hspa and lte key families that the
     * matching getters read.
     */
    public static void storeCongestionThresholds(JSONArray data, SharedPreferences.Editor editor) {
        if (data != null) {
            String radio;
            long lowThreshold;
            long highThreshold;
            int timeout;

            try {
                for (int i = 0; i < data.length(); i++) {
                    timeout = -1;
                    JSONObject rset = data.getJSONObject(i);
                    radio = rset.getString("radio");
                    // Thresholds are multiplied by 1000 before being stored, e.g. highThreshold
                    // 1024 becomes 1024000.
                    highThreshold = rset.getInt("highThreshold")*1000;
                    lowThreshold = rset.getInt("lowThreshold")*1000;
                    // timeout stays -1 when absent, so the per-radio timeout key is left
                    // untouched.
                    if (rset.has("timeout")) {
                        timeout = rset.getInt("timeout");
                    }
                    // An entry whose low or high threshold is 0 or negative is skipped completely,
                    // as is an entry with an unknown radio label.
                    if (lowThreshold > 0 && highThreshold > 0) {
                        if (radio.equals("2G")) {
                            editor.putLong("cong_edge_low_threshold",lowThreshold);
                            editor.putLong("cong_edge_high_threshold",highThreshold);
                            if (timeout > 0) {
                                editor.putInt("network_quality_2g_timeout", timeout);
                            }
                        }

                        if (radio.equals("3G")) {
                            editor.putLong("cong_3g_low_threshold",lowThreshold);
                            editor.putLong("cong_3g_high_threshold",highThreshold);
                            if (timeout > 0) {
                                editor.putInt("network_quality_3g_timeout", timeout);
                            }
                        }

                        if (radio.equals("3.5G")) {
                            editor.putLong("cong_hspa_low_threshold",lowThreshold);
                            editor.putLong("cong_hspa_high_threshold",highThreshold);
                            if (timeout > 0) {
                                editor.putInt("network_quality_3_5g_timeout", timeout);
                            }
                        }

                        if (radio.equals("4G")) {
                            editor.putLong("cong_lte_low_threshold",lowThreshold);
                            editor.putLong("cong_lte_high_threshold",highThreshold);
                            if (timeout > 0) {
                                editor.putInt("network_quality_4g_timeout", timeout);
                            }
                        }
                    }
                }
                // Edits are committed once, after the whole array has been processed; a malformed
                // entry throws before this, so this method commits none of the array's edits.
                editor.apply();
            }
            catch(Exception e) {
                Logger.e("AnaUtils: storeCongestionThresholds ", e);
            }
        }
    }

    public static int get2GTestTimeout(Context context) {
        SharedPreferences preferences = getSDKSharedPreferences(context);
        // Milliseconds are not stated; the default is 1200, replaced by a positive "2G" timeout
        // from storeCongestionThresholds.
        return preferences.getInt("network_quality_2g_timeout",1200);
    }

    public static long get3GCongHighThreshold(Context context) {
        long val;

        SharedPreferences preferences = getSDKSharedPreferences(context);

        // Written under the "3G" radio entry; default 1024 * 1024 = 1048576.
        val = preferences.getLong("cong_3g_high_threshold", 1024 * 1024);
        return val;
    }

    public static long get3GCongLowThreshold(Context context) {
        long val;

        SharedPreferences preferences = getSDKSharedPreferences(context);

        // Default 512 * 1024 = 524288; overwritten by a "3G" entry.
        val = preferences.getLong("cong_3g_low_threshold", 512 * 1024);
        return val;
    }

    public static int get3GTestTimeout(Context context) {
        SharedPreferences preferences = getSDKSharedPreferences(context);
        // Default 800; set by a positive "3G" timeout.
        return preferences.getInt("network_quality_3g_timeout",800);
    }

    public static int get3_5GTestTimeout(Context context) {
        SharedPreferences preferences = getSDKSharedPreferences(context);
        // Default 800; set by a positive "3.5G" timeout.
        return preferences.getInt("network_quality_3_5g_timeout",800);
    }

    public static int get4GTestTimeout(Context context) {
        SharedPreferences preferences = getSDKSharedPreferences(context);
        // Default 600; set by a positive "4G" timeout.
        return preferences.getInt("network_quality_4g_timeout",600);
    }

    public static boolean tokenRefresh(Context context) {
        SharedPreferences preferences = getSDKSharedPreferences(context);
        // The expiry is stored in seconds, and 0 means no token expiry is recorded, which gives
        // false.
        long exp = preferences.getLong("token_expiry", 0);
        //Refresh the token if it expires within the next hour
        if ((exp > 0) && (1000 * exp - AnaUtils.getCurrentUTCTimeInMillis()) < 3600000) {
            return true;
        }
        else {
            return false;
        }
    }
}
