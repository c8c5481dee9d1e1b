/*
 * Static helpers for the HTTP layer. They build the connectivity request header, convert response
 * headers between multi-valued maps, single-valued maps and a flat ";;"/"==" string stored with
 * feed items, copy cookies between the default CookieHandler and connections, and decide whether
 * cached or cacheable content can be used. updateHttpStats is the main statistics path: it adds
 * device and network fields to a collector, persists them through insertHttpStats, which counts
 * rows toward a background upload, and then sends a beacon. Shared static state is the lazily
 * filled stream-handler cache, the receive-window cache keyed by network subtype, and the upload
 * counter.
 */
package com.akamai.android.sdk.net;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.akamai.android.impulse.IAkaMpulse;
import com.akamai.android.impulse.MapUrlBeaconInfo;
import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.VocService;
import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.internal.AnaBitRateCalculator;
import com.akamai.android.sdk.internal.AnaFeedController;
import com.akamai.android.sdk.internal.AnaNetworkQualityStatus;
import com.akamai.android.sdk.internal.AnaServiceUtil;
import com.akamai.android.sdk.internal.AnaWebDebugRecord;
import com.akamai.android.sdk.internal.VocPolicyController;
import com.akamai.android.sdk.model.AnaFeedItem;
import com.akamai.android.sdk.model.VocFeedPolicy;
import com.akamai.android.sdk.util.AnaUtils;

import java.net.CookieHandler;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;

public class AkaHttpUtils {

    /**
     * Extensions that qualify for the image query rewrite in getAkaUrl. The lookup is an exact,
     * case-sensitive string match, so "PNG" does not qualify.
     */
    private static final HashSet<String> imageExtensions = new HashSet<String>(6);
    /**
     * Filled lazily by getDefaultHandler. It stays null when the reflective lookup fails, so the
     * next call tries again.
     */
    private static URLStreamHandler httpsHandler = null;
    private static URLStreamHandler httpHandler = null;
    /**
     * Maps a NetworkInfo subtype to its parsed receive-window value. Only successful parses are
     * stored, so failures are retried on the next call.
     */
    private static Hashtable<Integer, Long> rwndCache = new Hashtable<Integer, Long>();
    /**
     * Counts rows inserted by insertHttpStats since the last upload. Every caller shares it, and
     * uploadAnalyticsIfNeeded resets it to 0 when the threshold is reached.
     */
    private static int uploadCount = 0;

    static {
        imageExtensions.add("jpg");
        imageExtensions.add("jpeg");
        imageExtensions.add("png");
        imageExtensions.add("gif");
        imageExtensions.add("tiff");
        imageExtensions.add("bmp");
    }

    /**
     * Returns -1 unless the get_sigstrength preference is on; only then is the instance's reading
     * used.
     */
    static int readSignalStrength() {
        int signalStrengthValue = -1;
        VocAccelerator instance = VocAccelerator.getInstance();
        if (instance.getSecurePreferenceBoolean("get_sigstrength", false)) {
            signalStrengthValue = instance.getSignalStrength();
        }

        return signalStrengthValue;
    }

    /**
     * A null context gives the same -1 sentinel that readSignalStrength uses.
     */
    static int getBatteryLevel(Context appContext) {
        return (appContext == null) ?
                -1 :
                AnaUtils.getBatteryLevel(appContext);
    }

    /**
     * A null item and a negative max age both become 0, for example -5 gives 0. The result is
     * never negative.
     */
    static int getItemMaxAge(AnaFeedItem item) {
        return Math.max(0, (item != null) ? item.getMaxAge() : 0);
    }

    /**
     * Trims whitespace, then removes at most one leading and one trailing semicolon. For example,
     * " ;a;; " becomes ";a;;" and then "a;". A null source throws NullPointerException.
     */
    static String stripSemicolons(String source) {
        String result = source.trim();

        if (result.startsWith(";")) {
            result = result.substring(1);
        }

        if (result.endsWith(";")) {
            int len = result.length();
            result = result.substring(0, len - 1);
        }
        return result;
    }

    /**
     * When the config is enabled, the three-argument URL constructor parses urlPath as an absolute
     * URL but routes connections through the chosen handler. If that handler is null, java.net.URL
     * falls back to its default handler.
     */
    static URL createUrl(String urlPath, boolean useHttps) throws MalformedURLException {
        if (!StreamHandlerConfig.enabled) {
            return new URL(urlPath);
        }

        return new URL(null, urlPath, useHttps ? StreamHandlerConfig.httpsHandler : StreamHandlerConfig.httpHandler);
    }

    /**
     * Stores the list as a JSON array string, so ["a=1","b=2"] becomes the text ["a=1","b=2"]. A
     * null or empty list leaves the key absent from the map.
     */
    private static void putHeaderList(Map<String, String> map, String key,
                                      List<String> headers) {
        if (headers != null && headers.size() > 0) {
            JSONArray array = new JSONArray();
            for (String h : headers) {
                array.put(h);
            }
            map.put(key, array.toString());
        }
    }

    /**
     * Mutates cursorHeaders: parsed bare headers overwrite entries with the same key. The merged
     * map is serialised and set on the item at once, and the row update is queued on the
     * accelerator's executor. The captured values are final so the Runnable can use them after
     * this method returns.
     */
    static void storeResponseHeaders(Map<String, String> respHeaders,
                                     Map<String, String> cursorHeaders, final Context context, final AnaFeedItem item) {
        final long maxAgeSeconds;
        final String headersString;
        final AkaResponseHeaderParser parser = new AkaResponseHeaderParser(respHeaders);
        Map<String, String> parsedHeaders = parser.getBareHeaders();
        Set<String> keys = parsedHeaders.keySet();
        for (String key : keys) {
            cursorHeaders.put(key, parsedHeaders.get(key));
        }
        // Integer division drops the remainder, so an expiry of 90500 is stored as a maxage of 90.
        maxAgeSeconds = parser.getExpiry() / 1000;
        headersString = convertToStringHeaders(cursorHeaders);
        // The item is updated synchronously, so in-memory readers see the new headers before the
        // queued database write runs.
        item.setRespHeaders(headersString);
        VocAccelerator.getInstance().submitTask(new Runnable() {
            @Override
            public void run() {
                ContentValues cv = new ContentValues();
                cv.put("responseheaders", headersString);
                cv.put("maxage", maxAgeSeconds);
                cv.put("refreshtimestamp", System.currentTimeMillis());
                // The row is addressed by appending the item id to the feeds content URI.
                Uri itemUri = Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString() +
                        "/" + item.getId());
                context.getContentResolver().update(itemUri, cv, null, null);
            }
        });
    }

    /**
     * Takes the text after the last dot only when that dot comes after the last slash. For
     * "/a.b/c", the slash is at 4 and extensionDot is 3, so the result is false. "/img/x.JPG"
     * gives true because the comparison ignores case. A path ending in a dot yields an empty
     * extension and false.
     */
    static boolean isJpegUri(URI uri) {
        String urlPath = uri.getPath();

        if (TextUtils.isEmpty(urlPath)) {
            return false;
        }

        boolean isJpg = false;

        int pathLen = urlPath.length();
        int lastSlash = urlPath.lastIndexOf('/');
        int extensionDot = urlPath.lastIndexOf('.') + 1;

        if (extensionDot > lastSlash) {
            String fileExtension = "";
            try {
                fileExtension = urlPath.substring(extensionDot, pathLen);
            } catch (Exception f) {
            }
            if (fileExtension.equalsIgnoreCase("jpg") ||
                    fileExtension.equalsIgnoreCase("jpeg")) {
                isJpg = true;
            }
        }

        return isJpg;
    }

    /**
     * Skips when there is no default handler, no connection, or when the connection URL matches
     * the fallback URL textually and forceFallback is false. fallbackUrl must be non-null, because
     * it is dereferenced before the try block. If cookies exist for the connection's own URL and
     * fallback is not forced, no header is set here.
     */
    public static void addCookies(URLConnection urlConnection, URL fallbackUrl, boolean forceFallback) {
        CookieHandler cookieHandler = CookieHandler.getDefault();
        if (cookieHandler == null || urlConnection == null
                || (urlConnection.getURL().toExternalForm().equals(fallbackUrl.toExternalForm())
                && (!forceFallback))) {
            return;
        }

        try {
            Map<String, List<String>> cookieHeaders = cookieHandler.get(urlConnection.getURL().toURI(),
                    urlConnection.getRequestProperties());
            if ((cookieHeaders == null || cookieHeaders.isEmpty()) || forceFallback) {
                cookieHeaders = cookieHandler.get(fallbackUrl.toURI(), urlConnection.getRequestProperties());
                if (cookieHeaders != null && !cookieHeaders.isEmpty()) {
                    List<String> headerStrings = cookieHeaders.get("Cookie");
                    if (headerStrings != null && !headerStrings.isEmpty()) {
                        // Replaces any existing Cookie property. Values are joined with ";" and no
                        // space, so ["a=1","b=2"] becomes "a=1;b=2".
                        urlConnection.setRequestProperty("Cookie", TextUtils.join(";", headerStrings));
                    }
                }
            }
        } catch (Exception e) {
            // Failures such as a URI that cannot be converted, or an IOException from the handler,
            // are only logged, and the connection is left unchanged.
            Logger.d("AkaHttpUtils: addCookies exception");
        }
    }

    /**
     * Returns "latitude,longitude", for example "12.5,-3.25", or an empty string when the
     * get_location preference is off or no location is available.
     */
    static String getLocationString() {
        VocAccelerator instance = VocAccelerator.getInstance();
        boolean get_location = instance.getSecurePreferenceBoolean("get_location", false);
        StringBuilder locStr = new StringBuilder();
        if (get_location) {
            Location location = AnaUtils.getLocation(instance.getAppContext());
            if (location != null) {
                locStr.append(location.getLatitude()).append(",").append(location.getLongitude());
            }
        }
        return locStr.toString();
    }

    /**
     * A null context reports not charging instead of throwing.
     */
    static boolean isBatteryCharging(Context applicationContext) {
        return (applicationContext == null) ?
                false :
                AnaUtils.isBatteryCharging(applicationContext);
    }

    /**
     * This is a case-sensitive substring test, so only lowercase names match. A name such as
     * "x-etag-info" also counts.
     */
    static boolean hasValidatorHeader(String headerName) {
        return headerName.contains("last-modified") || headerName.contains("etag");
    }

    /**
     * Reads the comma-separated TCP buffer sizes for the active network and uses the third field.
     * For example, "100,200,300,400" yields 300. The result is 0 when there is no connected
     * network, the string is empty, it has fewer than three fields, the field does not parse, or
     * any exception occurs.
     */
    static long getMaxRwnd() {

        try {
            VocAccelerator instance = VocAccelerator.getInstance();
            ConnectivityManager cm = instance.getConnectivityManager();
            Context context = instance.getAppContext();
            NetworkInfo ni = cm.getActiveNetworkInfo();
            if (ni != null && ni.isConnected()) {
                // The subtype alone is the cache key, so later calls on a network with the same
                // subtype skip reading the buffer sizes again.
                Integer connType = ni.getSubtype();
                Long maxWindowSize = rwndCache.get(connType);
                if (maxWindowSize == null) { // this data not present in cache
                    maxWindowSize = 0L;
                    String tcpBuffSizeInbytes = AnaUtils.getTcpBuffSizes(cm, context, ni);
                    if (!TextUtils.isEmpty(tcpBuffSizeInbytes)) {
                        String[] tcpBuffSize = tcpBuffSizeInbytes.split(",");
                        // the value at index 2 of the comma separated tcp buffer sizes is used as max rwnd
                        try {
                            maxWindowSize = Long.parseLong(tcpBuffSize[2]);
                        } catch (Exception ex) {
                            // maxWindowSize is still 0 here. Nothing is cached, so the next call
                            // parses again.
                            return maxWindowSize;
                        }
                        try {
                            rwndCache.put(connType, maxWindowSize);  // cache it
                        } catch (Exception ex) {
                        }
                    }
                }
                return maxWindowSize;
            }
        } catch (Exception ex) {
        }
        return 0; // if not able to find max rwnd value
    }

    /**
     * The threshold is read on each call, with a default of 100, so a changed preference takes
     * effect on the next row. With a threshold of 3, the third call resets the counter to 0 and
     * queues one upload.
     */
    private static void uploadAnalyticsIfNeeded(final Context context) {
        uploadCount++;
        int threshold = AnaUtils.getSDKSharedPreferences(context).getInt("upload_threshold", 100);
        if (uploadCount >= threshold) {
            uploadCount = 0;
            VocAccelerator.getInstance().submitTask(new Runnable() {
                @Override
                public void run() {
                    AnaServiceUtil.sendWebAnalytics(context);
                }
            });
        }
    }

    /**
     * Requires the use_IM preference and an extension from imageExtensions.
     */
    private static boolean isImEligible(String url) {
        if (!VocAccelerator.getInstance().getSecurePreferenceBoolean("use_IM", false)) {
            return false;
        }
        return isIMsupportedExtension(url);
    }

    /**
     * Produces "key==value;;key==value" in the map's iteration order, after stripSemicolons on
     * each key and value. Keys and values must be non-null. A null or empty map gives "".
     * parseHeadersFromString reverses this, but it lowercases keys.
     */
    public static String convertToStringHeaders(final Map<String, String> headers) {
        StringBuilder sb = new StringBuilder();
        if (headers != null && headers.size() > 0) {
            for (Map.Entry<String, String> h : headers.entrySet()) {
                if (sb.length() > 0) {
                    sb.append(";;");
                }
                sb.append(stripSemicolons(h.getKey())).append("==").append(stripSemicolons(h.getValue()));
            }
        }
        return sb.toString();
    }

    /**
     * Flattens multi-valued headers to one string per name. Entries with an empty or null key,
     * such as the status line that HttpURLConnection stores under a null key, are skipped, and so
     * are entries without values.
     */
    public static Map<String, String> convertToWebViewHeaders(
            Map<String, List<String>> httpHeaders,
            boolean preserveMultipleSetCookies
    ) {
        Map<String, String> webViewHeaders = new HashMap<String, String>();

        if (httpHeaders != null && httpHeaders.size() > 0) {
            for (Map.Entry<String, List<String>> entry : httpHeaders.entrySet()) {
                String key = entry.getKey();

                if (!TextUtils.isEmpty(key)) {
                    List<String> values = entry.getValue();

                    if (values == null || values.size() < 1) {
                        continue;
                    }

                    // keep multiple Set-Cookie values as a JSON array
                    if (preserveMultipleSetCookies && (key.equalsIgnoreCase("set-cookie")
                            || key.equalsIgnoreCase("set-cookie2"))) {
                        putHeaderList(webViewHeaders, key, values);
                    } else {
                        // Values are joined with "; " unless a value already ends with ";". For
                        // ["a","b;","c"] the result is "a; b;c", and no separator follows the last
                        // value.
                        StringBuilder builder = new StringBuilder();

                        for (int i = 0; i < values.size(); i++) {
                            String headerValue = values.get(i);
                            builder.append(headerValue);
                            if (!headerValue.endsWith(";") && i != values.size() - 1) {
                                builder.append("; ");
                            }
                        }
                        webViewHeaders.put(key, builder.toString());
                    }
                }
            }
        }
        return webViewHeaders;
    }

    /**
     * Prefers the net utilities' answer and falls back to ConnectivityManager when the type is
     * unknown, or is cell without a subtype. Results look like "type=wifi;" or
     * "type=cell/<generation>;", or "" when nothing is known. getNetworkType must not return null.
     */
    private static String buildNetworkTypeHeader() {
        VocAccelerator instance = VocAccelerator.getInstance();
        AkaNetUtils netUtils = instance.getNetUtils();
        ConnectivityManager connectivityManager = instance.getConnectivityManager();

        StringBuilder connTypeStr = new StringBuilder();
        String networkType = netUtils.getNetworkType();

        String subType = "";
        if (networkType.equals("cell")) {
            subType = netUtils.getCellSubType();
        }

        // If the fallback network is neither WiFi nor mobile, the earlier values remain, so "cell"
        // with an empty subtype still yields "type=cell;".
        if (networkType.isEmpty() || (networkType.equals("cell") && subType.isEmpty())) {
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();

            if (activeNetwork != null && activeNetwork.isConnected()) {
                if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                    networkType = "wifi";
                } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                    networkType = "cell";
                    // The generation comes from the active network's subtype number through
                    // AnaUtils.getNetworkGen.
                    subType = AnaUtils.getNetworkGen(activeNetwork.getSubtype());
                }
            }
        }

        if (!TextUtils.isEmpty(networkType)) {
            connTypeStr.append("type=").append(networkType);

            if (networkType.equals("cell") && !subType.isEmpty()) {
                connTypeStr.append("/").append(subType);
            }

            connTypeStr.append(";");

            return connTypeStr.toString();
        }
        return "";
    }

    public static String getAMCHeaderName() {
        return "Akamai-Mobile-Connectivity";
    }

    /**
     * Builds semicolon-terminated fields in a fixed order: network type, throughput result, app
     * package, prepositioned flag, SDK version, static params, rwnd, cqi, optimization. It ends
     * with "p=a", which has no trailing semicolon. The value from checkHeaderValue is both
     * returned and saved as last_conn_header_string. apply() writes the preference asynchronously.
     */
    public static String getAMCHeaderString(
            boolean useSCIEndpoint
    ) {
        VocAccelerator instance = VocAccelerator.getInstance();
        Context context = instance.getAppContext();
        AnaNetworkQualityStatus networkQuality = AnaServiceUtil.getNetworkQuality(context);
        StringBuilder amcStr = new StringBuilder();

        String connTypeStr = buildNetworkTypeHeader();
        if (!connTypeStr.isEmpty()) {
            amcStr.append(connTypeStr);
        }

        // A networkQuality of -1 omits v, tpresult and rtt together. rtt is added only when it is
        // positive.
        if (networkQuality.networkQuality != -1) {
            amcStr.append("v=").append("tpv1").append(";");
            amcStr.append("tpresult=").append(networkQuality.networkQuality).append(";");
            if (networkQuality.rtt > 0)
                amcStr.append("rtt=").append(networkQuality.rtt).append(";");
        }

        String appName = context.getApplicationContext().getPackageName();
        if (!TextUtils.isEmpty(appName)) {
            amcStr.append("appdata=").append(appName).append(";");
        }

        boolean aic = instance.getSecurePreferenceBoolean("use_aic", false);
        // prepositioned=true is omitted only when use_aic is on and the SCI endpoint was not
        // requested.
        if (useSCIEndpoint || !aic) {
            amcStr.append("prepositioned=true").append(";");
        }

        amcStr.append("websdk=").append("19.4.1").append(";");

        if (!TextUtils.isEmpty(instance.getStaticParams())) {
            amcStr.append(instance.getStaticParams()).append(";");
        }

        long maxRwnd = getMaxRwnd();
        if (maxRwnd > 0) {
            amcStr.append("rwnd=").append(maxRwnd).append(";");
        }

        // This reads the instance's signal strength directly, without the get_sigstrength check
        // used by readSignalStrength. Zero or negative readings are left out.
        int sigStrength = instance.getSignalStrength();
        if (sigStrength > 0) {
            amcStr.append("cqi=").append(sigStrength).append(";");
        }

        boolean enabledTcpOpt = instance.getSecurePreferenceBoolean("transport_opt", false);
        boolean enabledQuic = instance.getSecurePreferenceBoolean("use_quic", false);

        // QUIC is reported only when an engine exists, even if the preference is on.
        if (enabledQuic && instance.getCronetEngine() == null) {
            enabledQuic = false;
        }

        // Transport plus QUIC gives "optimization=transport,quic;". Transport alone gives
        // "optimization=transport;", QUIC alone gives "optimization=quic;", and neither adds
        // nothing.
        if (enabledTcpOpt) {
            amcStr.append("optimization=transport");
            if (enabledQuic) {
                amcStr.append(",quic");
            }
            amcStr.append(";");
        } else if (enabledQuic) {
            amcStr.append("optimization=quic;");
        }

        amcStr.append("p=a");

        final String lastConnHeader = instance.checkHeaderValue(amcStr).toString();
        AnaUtils.getSDKSharedPreferences(context).edit().putString("last_conn_header_string",
                lastConnHeader).apply();
        return lastConnHeader;
    }

    public static String getAMCIDHeaderName() {
        return "AMC-ID";
    }

    public static String getARHeaderName() {
        return "Akamai-Referrer";
    }

    /**
     * Returns the package name held in VocAccelerator's static field.
     */
    public static String getARHeaderString() {
        return VocAccelerator.sPackageName;
    }

    public static String getAkaUrl(URL urlObj, String method) {
        if (urlObj != null && method.equals("GET") && isImEligible(urlObj.toString())) {
            try {
                URI origUri = urlObj.toURI();
                String originalQuery = origUri.getRawQuery();
                String query;

                if (TextUtils.isEmpty(originalQuery)) {
                    query = "imformat=chrome";
                } else {
                    query = originalQuery + "&imformat=chrome";
                }

                // The raw (still escaped) components are joined, so %26, %3D or %2F stay escaped.
                URI descUri = new URI(origUri.getScheme() + "://" + origUri.getRawAuthority()
                        + origUri.getRawPath() + "?" + query);
                String fullUrl = descUri.toString();
                if (!TextUtils.isEmpty(fullUrl)) {
                    Logger.dd("IM query added " + fullUrl);
                    return fullUrl;
                }
            } catch (Exception e) {
            }
        }
        return urlObj == null ? null : urlObj.toString();
    }

    /**
     * Returns "wifi", "cellular/<subtype name>" such as "cellular/LTE", or "cellular" when there
     * is no subtype name. Any other type, no connection, or an exception yields "", which
     * isContentCached treats as offline.
     */
    public static String getConnectionType() {
        try {
            VocAccelerator instance = VocAccelerator.getInstance();
            ConnectivityManager cm = instance.getConnectivityManager();
            NetworkInfo ni = cm.getActiveNetworkInfo();
            if (ni != null && ni.isConnected()) {
                if (ni.getType() == ConnectivityManager.TYPE_WIFI) {
                    return "wifi";
                }

                if (ni.getType() == ConnectivityManager.TYPE_MOBILE) {
                    if (!TextUtils.isEmpty(ni.getSubtypeName())) {
                        return "cellular/" + ni.getSubtypeName();
                    } else {
                        return "cellular";
                    }
                }
            }
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * Returns the cached handler when present. Otherwise it instantiates a platform-internal
     * handler class by name, choosing the class name by whether SDK_INT is at least 19. A failed
     * lookup caches null, so the next call tries again.
     */
    public static URLStreamHandler getDefaultHandler(boolean secure) {
        if (httpsHandler != null && secure) {
            return httpsHandler;
        } else if (httpHandler != null && !secure) {
            return httpHandler;
        }
        String className;
        if (Build.VERSION.SDK_INT >= 19) {
            className = secure ? "com.android.okhttp.HttpsHandler" :
                    "com.android.okhttp.HttpHandler";
        } else {
            className = secure ? "libcore.net.http.HttpsHandler" : "libcore.net.http.HttpHandler";
        }
        URLStreamHandler handler = null;
        try {
            handler = (URLStreamHandler) Class.forName(className).newInstance();
        } catch (Exception ex) {
        }
        if (!secure) {
            httpHandler = handler;
        } else {
            httpsHandler = handler;
        }
        return handler;
    }

    public static String getFileExtensionFromUrl(String url) {
        String result = "";
        try {
            if (!TextUtils.isEmpty(url)) {
                final int hashPos = url.lastIndexOf('#');

                if (hashPos > 0) {
                    url = url.substring(0, hashPos);
                }

                final int qPos = url.lastIndexOf('?');

                if (qPos > 0) {
                    url = url.substring(0, qPos);
                }

                final int sPos = url.lastIndexOf('/');

                String last = (sPos >= 0) ? url.substring(sPos + 1) : url;

                if (!last.isEmpty()) {
                    final int lastDot = last.lastIndexOf('.');

                    if (lastDot >= 0) {
                        result = last.substring(lastDot + 1);
                    }
                }
            }
        } catch (Exception e) {
            Logger.e("AkaHttpUtils failed to get file ext for url: " + url, e);
        }
        return result;
    }

    /**
     * Sums the byte lengths of keys and values in the default charset, which is UTF-8 on Android,
     * with no separators counted. "Host" with "a.b" gives 4 + 3 = 7. Entries with a null key or
     * value are skipped, and a null map throws.
     */
    public static long getHeaderSize(Map<String, String> headers) {
        long length = 0;
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            if (entry.getKey() != null && entry.getValue() != null) {
                length += entry.getKey().getBytes().length + entry.getValue().getBytes().length;
            }
        }
        return length;
    }

    /**
     * Only a present, positive content_hold_time caps the item's age. Two days is 172800 seconds,
     * so an item max age of 300000 becomes 172800, while 600 stays 600. Otherwise the clamped item
     * age is returned unchanged.
     */
    public static int getMaxAge(AnaFeedItem item, SharedPreferences sp) {
        if (sp.contains("content_hold_time")) {
            int maxDays = sp.getInt("content_hold_time", 1);
            if (maxDays > 0) {
                return Math.min((int) TimeUnit.DAYS.toSeconds(maxDays), getItemMaxAge(item));
            }
        }
        return getItemMaxAge(item);
    }

    /**
     * Each quote is added independently: "\"abc" becomes "\"abc\"". A lone "\"" both starts and
     * ends with a quote and is returned unchanged, and so is a weak tag such as W/"abc".
     */
    public static String getQuotedString(String value) {
        String quoted = value;
        if (!quoted.startsWith("\"") && !quoted.startsWith("W/\"")) {
            quoted = "\"" + quoted;
        }
        // An unquoted weak value gets a quote at both ends, so "W/abc" becomes "\"W/abc\"", and
        // "abc" becomes "\"abc\"".
        if (!quoted.endsWith("\"")) {
            quoted = quoted + "\"";
        }
        return quoted;
    }

    public static String getUrl(String url) {
        String finalUrl = url;
        if (VocAccelerator.getInstance().getSecurePreferenceBoolean("ignore_query", false)) {
            int qPos = url.indexOf('?');
            if (qPos > 0) {
                finalUrl = url.substring(0, qPos);
            }
        }
        return finalUrl;
    }

    /**
     * Copies collector keys into provider columns. Each cast requires the stored value to have
     * that boxed type, or ClassCastException is thrown. A missing key stores null, except where
     * noted below. The insert runs on the calling thread, and each successful insert then advances
     * the upload counter.
     */
    public static void insertHttpStats(AkaHttpStatsCollector stats) {
        final Context context = VocAccelerator.getInstance().getAppContext();

        if (context != null) {
            final Map<String, Object> lvs = stats.getStats();
            if (lvs != null && lvs.size() > 0) {
                ContentValues cv = new ContentValues();
                cv.put("feedid", (String) lvs.get("s_uniqueId"));
                cv.put("url", (String) lvs.get("s_url"));
                cv.put("downloadtype", (String) lvs.get("s_type"));
                cv.put("timestamp", (Long) lvs.get("l_timeStamp"));
                cv.put("duration", (Long) lvs.get("l_duration"));
                cv.put("ttfb", (Long) lvs.get("l_ttfb"));
                cv.put("batterylevel", (Integer) lvs.get("i_batteryLevel"));
                // The flag is stored as the text "true" or "false". The key must be present,
                // because unboxing null throws. updateHttpStats always inserts it first.
                cv.put("ischarging", Boolean.toString((Boolean) lvs.get("b_isCharging")));
                cv.put("connectiontype", (String) lvs.get("s_connectionType"));
                cv.put("location", (String) lvs.get("s_location"));
                cv.put("signalstrength", (Integer) lvs.get("i_signalStrength"));
                cv.put("respcode", (Integer) lvs.get("i_responseCode"));
                cv.put("requestheadersize", (Long) lvs.get("l_requestHeaderSize"));
                cv.put("responseheadersize", (Long) lvs.get("l_responseHeaderSize"));
                cv.put("contentlength", (Long) lvs.get("l_contentLength"));
                cv.put("mimetype", (String) lvs.get("s_mimeType"));

                cv.put("mpmethod", (Integer) lvs.get("i_mpMethod"));
                cv.put("mptype", (Integer) lvs.get("i_mpType"));
                cv.put("mpwinner", (Integer) lvs.get("i_mpWinner"));

                cv.put("serverprofile", (String) lvs.get("s_serverProfile"));
                cv.put("amcid", (String) lvs.get("s_amcId"));
                cv.put("quicEnabled", (Integer) lvs.get("s_quic_enabled"));
                cv.put("requestType", (String) lvs.get("s_requestType"));
                cv.put("v4Tries", (Integer) lvs.get("s_ATries"));
                cv.put("v6Tries", (Integer) lvs.get("s_AAAATries"));
                cv.put("contentLengthHeader", (String) lvs.get("s_contentLengthHeader"));

                cv.put("maxRwnd", (Long) lvs.get("l_maxRwnd"));
                cv.put("brotliEnabled", (Integer) lvs.get("s_brotliEnabled"));
                cv.put("brotliUsed", (Integer) lvs.get("s_brotliUsed"));
                cv.put("cacheable", (Integer) lvs.get("s_cacheable"));

                AnaNetworkQualityStatus networkQuality = AnaServiceUtil.getNetworkQuality(context);
                // tpResult reflects network quality at insert time rather than a value from the
                // collector, and is -1 when no status is available.
                cv.put("tpResult", (networkQuality != null) ? networkQuality.networkQuality : -1);
                cv.put("sessionId", VocAccelerator.getInstance().getSessionId());
                cv.put("exceptionMessage", (String) lvs.get("s_exception_message"));
                cv.put("precached", (String) lvs.get("s_pre_cached"));
                cv.put("redirected", (String) lvs.get("s_redirected"));

                context.getContentResolver().insert(AnaProviderContract.HTTP_CONSUMPTION_STATS_URI, cv);

                uploadAnalyticsIfNeeded(context);
            }
        }
    }

    /**
     * Returns true only when use_cache is on, the URL is cached and ready, a feed item exists and
     * its resource is ready. While offline, meaning getConnectionType is "", an item whose policy
     * forbids offline display is rejected. A missing policy keeps the item.
     */
    public static boolean isContentCached(String url) {
        VocAccelerator instance = VocAccelerator.getInstance();
        if (instance.getSecurePreferenceBoolean("use_cache", false)) {
            if (instance.isURLCachedAndReady(url)) {
                AnaFeedItem item = AnaFeedController.getWebFeedItemByUrl(instance.getAppContext(), url);

                if (item != null && TextUtils.isEmpty(getConnectionType())) {
                    VocFeedPolicy policy = new VocPolicyController().getPolicy(instance.getAppContext(), item);
                    if (policy != null && !policy.isDisplayWhenOffline()) {
                        item = null;
                    }
                }

                if (item != null && item.isResourceReady()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Uses the case-preserving extension, so "a.PNG" is not matched.
     */
    public static boolean isIMsupportedExtension(String url) {
        String extension = getFileExtensionFromUrl(url);
        return (extension != null && imageExtensions.contains(extension));
    }

    /**
     * Flattens without the Set-Cookie JSON form, then asks the parser whether the response may be
     * downloaded. Any exception yields false.
     */
    public static boolean isResponseCacheable(Map<String, List<String>> resultHeaders) {
        Map<String, String> headersString = new HashMap<String, String>();

        try {
            headersString = AkaHttpUtils.convertToWebViewHeaders(resultHeaders, false);
            AkaResponseHeaderParser headerParser = new AkaResponseHeaderParser(headersString);
            if (headerParser.canDownload())
                return true;
        } catch (Exception e) {
        }

        return false;
    }

    /**
     * Splits on ";;" and then "==", lowercasing keys, so "ETag==x;;Age==5" gives {etag=x, age=5}.
     * Segments that do not split into exactly two parts are dropped. "a==b==c" has three parts,
     * and "k==" has one because String.split discards trailing empty strings. For duplicate keys
     * after lowercasing, the later value wins.
     */
    public static Map<String, String> parseHeadersFromString(String headers) {
        Map<String, String> headersMap = new HashMap<String, String>();

        if (!TextUtils.isEmpty(headers)) {
            final String[] splitVals = headers.split(";;");

            for (String splitVal : splitVals) {
                final String[] pair = splitVal.split("==");

                if (pair.length == 2) {
                    headersMap.put(pair[0].toLowerCase(), pair[1]);
                }
            }
        }
        return headersMap;
    }

    /**
     * Does nothing unless the beacon engine is enabled. Otherwise it sends the beacon, then logs
     * and sends each metric whose rule matches the beacon URL, using the beacon timestamp. mUrl
     * and mTimeStamp are dereferenced on this path.
     */
    public static void sendBeaconInfo(MapUrlBeaconInfo beaconInfo) {
        boolean mPulseEnabled = VocAccelerator.getInstance().isMpulseEnabled();
        if (mPulseEnabled) {
            IAkaMpulse mPulse = VocAccelerator.getInstance().getMpulseEngine();

            // send the beacon to mPulse
            mPulse.sendBeacon(beaconInfo);

            // metric matching
            AkaMetricHandler metricHandler = AkaMetricHandler.getInstance();
            List<String> metrics = metricHandler.match(beaconInfo.mUrl.toString());
            for (String metric : metrics) {
                VocAccelerator.getInstance().logEvent(metric, beaconInfo.mTimeStamp.getTime());
                mPulse.sendCustomMetric(metric, metricHandler.getMetricValue(metric), beaconInfo.mTimeStamp);
            }
        }
    }

    /**
     * Stores the connection's response header fields under the fallback URL's URI, not the
     * connection's own URL. Unlike addCookies, the skip test compares URL objects with equals
     * rather than their external forms.
     */
    public static void setCookies(URLConnection connection, URL fallbackUrl, boolean forceFallback) {
        CookieHandler cookieHandler = CookieHandler.getDefault();
        if (cookieHandler == null || connection == null || (connection.getURL().equals(fallbackUrl) && (!forceFallback))) {
            return;
        }

        try {
            cookieHandler.put(fallbackUrl.toURI(), connection.getHeaderFields());
        } catch (Exception e) {
            Logger.d("AkaHttpUtils: setCookies exception");
        }
    }

    public static void submitTask(Runnable task) {
        // Delegates to the accelerator's handler, which decides the thread.
        VocAccelerator.getInstance().getHandler().submit(task);
    }

    /**
     * Adds device and network state plus fixed values to the collector: 0 for the QUIC, type,
     * DNS-try and compression fields, -1 for the winner and method fields, an empty unique id, and
     * "false" for pre-cached. It then records a bit-rate sample, may persist the stats, and sends
     * a beacon. s_sent_request, s_rcvd_response, l_contentLength and l_duration must be present,
     * because unboxing null throws.
     */
    public static void updateHttpStats(AkaHttpStatsCollector stats) {
        final Context context = VocAccelerator.getInstance().getAppContext();

        if (context != null) {
            Map<String, Object> lvs = stats.getStats();
            if (lvs != null && lvs.size() > 0) {
                int batteryLevel = getBatteryLevel(context);
                boolean isCharging = isBatteryCharging(context);
                String connectionType = getConnectionType();
                String location = getLocationString();
                int signalStrength = readSignalStrength();
                long maxRwnd = getMaxRwnd();
                int enableQuic = 0;
                int type = 0;
                int winner = -1;
                int method = -1;
                int ATries = 0;
                int AAAATries = 0;
                String uniqueId = "";
                int brotliEnabled = 0;
                int brotliUsed = 0;

                String preCached = "false";

                stats.insert("i_batteryLevel", batteryLevel);
                stats.insert("b_isCharging", isCharging);
                stats.insert("s_connectionType", connectionType);
                stats.insert("s_location", location);
                stats.insert("i_signalStrength", signalStrength);
                stats.insert("l_maxRwnd", maxRwnd);
                stats.insert("s_quic_enabled", enableQuic);
                stats.insert("i_mpType", type);
                stats.insert("i_mpWinner", winner);
                stats.insert("i_mpMethod", method);
                stats.insert("s_ATries", ATries);
                stats.insert("s_AAAATries", AAAATries);
                stats.insert("s_brotliEnabled", brotliEnabled);
                stats.insert("s_brotliUsed", brotliUsed);
                stats.insert("s_uniqueId", uniqueId);
                stats.insert("s_pre_cached", preCached);

                long sentRequest = (Long) lvs.get("s_sent_request");
                long rcvdResponse = (Long) lvs.get("s_rcvd_response");
                // This ttfb is used only for the bit-rate sample and is not written back to the
                // collector.
                final long ttfb = rcvdResponse - sentRequest;
                long contentLength = (Long) lvs.get("l_contentLength");
                long duration = (Long) lvs.get("l_duration");
                // For example, 1000 bytes gives 8000 bits. The sample is added only when bits,
                // duration and ttfb are all positive.
                long contentLengthInBits = contentLength * 8L;
                if (contentLengthInBits > 0 && duration > 0 && ttfb > 0) {
                    AnaBitRateCalculator.getInstance().addBitRate(contentLengthInBits, duration, ttfb);
                }

                // Stats are persisted and the last-* preferences updated when log_analytics is on
                // or the registration is not active.
                if (VocAccelerator.getInstance().getSecurePreferenceBoolean("log_analytics", false) ||
                        !VocService.createVocService(context).getRegistrationStatus().isActive()) {
                    insertHttpStats(stats);

                    SharedPreferences.Editor editor = AnaUtils.getSDKSharedPreferences(context).edit();
                    editor.putString("last_server_profile", (String) lvs.get("s_serverProfile"));
                    editor.putString("last_amc_id", (String) lvs.get("s_amcId"));
                    editor.putString("last_url_connected", (String) lvs.get("s_url"));
                    editor.apply();

                    long timeStamp = (Long) lvs.get("l_timeStamp");
                    long requestTime = (Long) lvs.get("l_ttfb");
                    long readStartTime = (Long) lvs.get("s_read_start_time");
                    long connectTime = (Long) lvs.get("s_connect_time");
                    String url = (String) lvs.get("s_url");

                    // Only an l_ttfb above 60000 creates a record. The flag is true below 300000,
                    // so 120000 records with true and 400000 with false.
                    if (requestTime > 60000) {
                        AnaWebDebugRecord.setHighTtfbRecord(url, timeStamp, connectTime,
                                readStartTime, (requestTime < 300000), context);
                    }
                }

                // send beacon to mPulse
                MapUrlBeaconInfo beaconInfo = new MapUrlBeaconInfo();
                URL originUrl = null;
                try {
                    // An unparseable URL leaves originUrl null.
                    originUrl = new URL((String) lvs.get("s_url"));
                } catch (Exception e) {
                }

                beaconInfo.mUrl = originUrl;
                beaconInfo.mContentSize = contentLength;
                beaconInfo.mDuration = (int) duration;
                beaconInfo.mResponseCode = (Integer) lvs.get("i_responseCode");
                // Unboxes the Long, then narrows it to int, so values beyond the int range wrap.
                beaconInfo.mTtfb = (int) (long) (Long) lvs.get("l_ttfb");
                beaconInfo.mTimeStamp = new Date((Long) lvs.get("l_timeStamp"));
                beaconInfo.mReasonPhrase = (String) lvs.get("s_reason_phrase");

                sendBeaconInfo(beaconInfo);
            }
        }
    }

    /**
     * Holds the Cache-Control directives the handler sees during construction. Integer.MIN_VALUE
     * marks an absent max-age or max-stale. Unknown directives are ignored, a repeated directive
     * overwrites the earlier value, and an empty or null string leaves all defaults.
     */
    static class CacheControl {
        private boolean noCache;
        private boolean noStore;
        private int maxStale = Integer.MIN_VALUE;
        private int maxAge = Integer.MIN_VALUE;

        CacheControl(String cacheControlStr) {
            AkaResponseHeaderParser.HeaderParser.CacheControlHandler handler = new AkaResponseHeaderParser.HeaderParser.CacheControlHandler() {

                @Override
                public void handle(String directive, String parameter) {
                    if ("no-cache".equalsIgnoreCase(directive)) {
                        noCache = true;
                    } else if ("max-stale".equalsIgnoreCase(directive)) {
                        maxStale = AkaResponseHeaderParser.HeaderParser.parseSeconds(parameter);
                    } else if ("max-age".equalsIgnoreCase(directive)) {
                        maxAge = AkaResponseHeaderParser.HeaderParser.parseSeconds(parameter);
                    } else if ("no-store".equalsIgnoreCase(directive)) {
                        noStore = true;
                    }
                }
            };

            if (!TextUtils.isEmpty(cacheControlStr)) {
                AkaResponseHeaderParser.HeaderParser.parseCacheControl(cacheControlStr, handler);
            }
        }

        public boolean isNoCache() {
            return noCache;
        }

        public boolean isNoStore() {
            return noStore;
        }

        /**
         * Returns Integer.MIN_VALUE when no max-age directive was seen.
         */
        public int getMaxAgeSeconds() {
            return maxAge;
        }

        public int getMaxStale() {
            return maxStale;
        }
    }
}
