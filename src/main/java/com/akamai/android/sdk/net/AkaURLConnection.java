/*
 * Serves an HTTP request either from a locally cached feed item file or over the network, behaving
 * as a drop-in HttpURLConnection, and reports size and timing stats for each request. The
 * constructor's initCacheMode picks responseSource (0 served from cache, 1 plain network, 2 secure
 * network, 3 cached but expired and needing revalidation), and setRequestMethod and
 * setRequestProperty may change that choice until connect runs. connect dispatches on
 * responseSource: network requests go through prepareRequest, which either opens one connection
 * (to a remembered winning IP, through Cronet for QUIC, or plainly) or races two ConnectionAttempt
 * paths on the shared executor and blocks on this object's monitor until onConnect ends the race.
 * The getters connect lazily, and stats reach reportStats on a background task through submitStats
 * or onReadComplete. Static counters guarded by statsLock add up cache and network totals while
 * debug logging is on.
 */
package com.akamai.android.sdk.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.akamai.android.impulse.MapUrlBeaconInfo;
import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.VocScope;
import com.akamai.android.sdk.VocService;
import com.akamai.android.sdk.cronet.IAkaCronetEngine;
import com.akamai.android.sdk.internal.AnaBitRateCalculator;
import com.akamai.android.sdk.internal.AnaFeedController;
import com.akamai.android.sdk.internal.AnaWebDebugRecord;
import com.akamai.android.sdk.internal.VocPolicyController;
import com.akamai.android.sdk.model.AnaFeedItem;
import com.akamai.android.sdk.model.VocFeedPolicy;
import com.akamai.android.sdk.util.AnaDiskUtils;
import com.akamai.android.sdk.util.AnaUtils;
import com.akamai.android.sdk.util.ErrorUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;

/**
 * Request settings live in this class's own fields rather than the superclass's, and are copied
 * onto an inner URLConnection only when connectToIp opens it; the inherited connected flag marks
 * the point after which most setters throw.
 */
public class AkaURLConnection extends HttpURLConnection {

    /**
     * setRequestMethod compares against these with case-sensitive equals, so "get" is rejected
     * with a ProtocolException.
     */
    private static final String[] VALID_METHODS = { "OPTIONS", "GET", "HEAD", "POST", "PUT", "DELETE", "TRACE" };
    /**
     * One cached thread pool shared by every instance; it runs the two ConnectionAttempt race
     * paths, creating threads on demand and reusing idle ones.
     */
    static final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Fixed once by the static initializer; when false, prepareRequest always takes the
     * single-path branch whatever the preferences say.
     */
    static boolean multiPathEnabled = false;

    /**
     * These totals are added to only by recordNetworkStats, under statsLock, and only while
     * debugLogEnabled is true; cache hits go to the CACHED_ fields and every other response to the
     * NETWORK_ fields.
     */
    public static int NETWORK_REQUESTS = 0;
    public static int CACHED_REQUESTS = 0;
    public static long NETWORK_DOWNLOAD_SZ = 0;
    public static long CACHED_DOWNLOAD_SZ = 0;
    public static long NETWORK_LOAD_TIME = 0;
    public static long CACHED_LOAD_TIME = 0;

    /**
     * Guards the increments in recordNetworkStats, which run on background report tasks.
     */
    private static final Object statsLock = new Object();
    /**
     * Volatile because it is toggled from caller threads and read on the background tasks that run
     * reportStats.
     */
    private static volatile boolean debugLogEnabled = false;

    /**
     * Zeroes every counter and then turns collection on, so a measurement period starts from zero;
     * disableDebugLog stops further additions but keeps the totals.
     */
    public static void resetDebugLog() {
        NETWORK_REQUESTS = 0;
        CACHED_REQUESTS = 0;
        NETWORK_DOWNLOAD_SZ = 0;
        CACHED_DOWNLOAD_SZ = 0;
        NETWORK_LOAD_TIME = 0;
        CACHED_LOAD_TIME = 0;

        debugLogEnabled = true;
    }

    public static void disableDebugLog(){
        debugLogEnabled = false;
    }

    static {
        // Multipath racing depends on DnsConfig.dnsWrapper being set when this class is first
        // loaded; setting it later has no effect on this flag.
        multiPathEnabled = DnsConfig.dnsWrapper != null;
    }

    /**
     * Set through onUserReadStart and passed to reportStats as the first-byte time by
     * onReadComplete, so TTFB is measured up to the moment reading started; it stays 0 when never
     * set, which makes reportStats record TTFB as 0.
     */
    private long userReadStart = 0;

    /**
     * The inner connection that does the network work; set by connectToIp or taken from the race
     * winner, and left null for cache hits unless a revalidation request opened one.
     */
    private URLConnection connection;
    /**
     * Created by getOutputStream; for buffered POSTs prepareRequest copies its bytes into
     * mPostData and writePostBody sends them.
     */
    private CountingOutputStream requestBody;
    /**
     * Pending request headers keyed exactly as the caller set them; applyRequestHeaders copies
     * them to the inner connection and getRequestHeaderBytes measures them for stats.
     */
    protected Map<String, String> mRequestHeaders;
    protected byte[] mPostData;
    protected String mUrlString;
    protected String mRequestMethod = "GET";

    /**
     * A value of -1 means not set; connectToIp copies a timeout only when it is not -1, and a
     * fixed content length of 0 or more takes precedence over a chunk length.
     */
    protected int mReadTimeout = -1;
    protected int mConnectTimeout = -1;
    protected int mFixedContentLength = -1;
    protected int mChunkLength = -1;

    /**
     * Chooses between response source 1 and 2, and decides whether connectToIp rewrites the URL
     * with an IP or keeps the hostname and pins the socket instead.
     */
    protected boolean mIsSecureRequest;
    protected VocAccelerator mAccelerator;
    protected HostnameVerifier mHostnameVerifier;
    protected SSLSocketFactory mSSLSocketFactory;

    /**
     * 0 = serve the cached file, 1 = plain network, 2 = secure network, 3 = cached copy expired
     * and needs a conditional request; the setters can move it between these before connect.
     */
    private int responseSource;
    /**
     * Created once by getInputStream and returned on every later call; disconnect closes it.
     */
    private CachingInputStream responseStream;
    /**
     * Header map rebuilt from the feed item with lower-case keys, so getHeaderField lowercases the
     * requested name before looking it up in it.
     */
    private Map<String, String> cachedHeaders;
    private String cachedFilePath;
    /**
     * requestTimeStamp marks when the request was sent (or the cache file opened) and is the base
     * for duration and TTFB; connectTimeStamp is set only once, by the first updateConnectTime
     * call.
     */
    private long requestTimeStamp, connectTimeStamp;
    private AnaFeedItem feedItem;
    private boolean revalidateRequired;
    /**
     * Set by the cache-fill request header; it forces the network, turns off multipath and QUIC,
     * silences debugLog, keeps the request out of the static counters and labels its stats
     * CACHE_FILL.
     */
    private boolean cacheFill;
    private boolean imageServerDebug;
    /**
     * -1 when no race took place, 2 when a remembered winning IP was used, otherwise the value
     * from selectMethod; only method 1 lets a losing response be read.
     */
    private int multiPathMethod = -1;
    /**
     * Written by race threads inside synchronized(this); prepareRequest waits on this monitor
     * until it turns true.
     */
    private volatile boolean raceFinished;
    private volatile int finishedPathCount = 0;
    private boolean followRedirects = true;
    /**
     * Set when path 2 finishes with isAbortByGhost; when both paths end without a winner,
     * prepareRequest then retries on a single path instead of throwing.
     */
    private boolean secondPathFailed;
    /**
     * Records that a single-path request reused a stored winning IP, which reportStats reports as
     * multipath type 3.
     */
    private boolean winnerFromPreviousRun = false;
    private boolean cookiesSet = false;
    private boolean useQuic;
    /**
     * The pathType stored with the reused winning IP; reported as the multipath type when
     * multiPathMethod is 2.
     */
    private int winningIpIndex = -1;
    /**
     * First connect failure seen during a race; connect rethrows it on every later call.
     */
    private IOException connectException;
    private ConnectionAttempt winnerConnection;
    private boolean usingMultiPath;
    protected boolean mShouldForegroundCache;
    protected Proxy mProxy;
    /**
     * Most recent failure, reported by reportStats as s_exception_message; updateException lets
     * other classes set it.
     */
    private Exception lastException = null;
    private boolean useCaches;

    /**
     * Allocated empty before each race; nothing in this class reads it.
     */
    protected HashSet<String> mIPTested;
    /**
     * Freshness checks compare the cache expiry with this construction time, not with the time
     * connect runs.
     */
    private long creationTime;

    protected AkaURLConnection(URL url) {
        this(url,false);
    }

    /**
     * Fails fast with IllegalStateException when the accelerator has no application context;
     * mAccelerator must be assigned before initCacheMode, which reads its preferences.
     */
    protected AkaURLConnection(URL url, boolean shouldForegroundCache) {
        super(url);
        useCaches = true;
        creationTime = System.currentTimeMillis();
        mAccelerator = VocAccelerator.getInstance();
        if (mAccelerator.getAppContext() == null)
            throw new IllegalStateException("SDK not initialized. Call VocService.createVocService() from your Application class or Base Activity class");

        initCacheMode(shouldForegroundCache);
    }

    /**
     * Splits Content-Encoding on commas with optional surrounding spaces and wraps the stream once
     * per known token in the listed order: "br" uses the accelerator's Brotli decoder and sets
     * brotliUsed for stats, "gzip" adds a GZIPInputStream, and other tokens are ignored. With no
     * inner connection or no header the input comes back unchanged; getInputStream calls this only
     * when brotliEnabled.
     */
    private InputStream decodeStream(InputStream input) throws IOException {
        if (connection != null && connection.getContentEncoding() != null) {
            List<String> encodings = Arrays.asList(connection.getContentEncoding().split("\\s*,\\s*"));
            InputStream stream = input;
            for( String encoding: encodings ) {
                switch (encoding) {
                    case "br":
                        stream = mAccelerator.getBrotliDecoder().getDecodedStream(input);
                        brotliUsed = true;
                        break;
                    case "gzip":
                        stream = new GZIPInputStream(stream);
                        break;
                    default: break;
                }
            }
            input = stream;
        }
        return input;
    }

    /**
     * Never returns null: a missing header or any exception yields an empty string, so stats
     * fields are always strings.
     */
    private String getHeaderValue(URLConnection conn, String header) {
        String value = "";
        try {
            value = conn.getHeaderField(header);
            if (value == null) value = "";
        } catch (Exception e) {
        }
        return value;
    }

    /**
     * Returns an empty map instead of throwing when the headers cannot be read or converted.
     */
    private Map<String, String> getHeaderMap(URLConnection conn) {
        Map<String, String> map = new HashMap<>();
        try {
            map = AkaHttpUtils.convertToWebViewHeaders(conn.getHeaderFields(), false);
        } catch (Exception e) {
        }
        return map;
    }

    /**
     * Turns the single-string header map into the list form HttpURLConnection returns; each value
     * becomes a one-element list, except response Set-Cookie and Set-Cookie2 values, which hold a
     * JSON array and expand to one entry per cookie, for example ["a=1","b=2"] becomes two values.
     */
    private Map<String, List<String>> convertHeaderValues(Map<String, String> headers, boolean isRequest) {
        Map<String, List<String>> newHeaders = new HashMap<>();
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            List<String> values = new ArrayList<>();
            if ((key.equalsIgnoreCase("set-cookie") || key.equalsIgnoreCase("set-cookie2")) && !isRequest) {
                values = parseCookieHeader(value);
            } else {
                values.add(value);
            }
            newHeaders.put(entry.getKey(), values);
        }
        return newHeaders;
    }

    /**
     * The cast requires the inner connection to be an HttpURLConnection; an empty method leaves
     * the inner connection's default.
     */
    private void applyRequestMethod() throws ProtocolException {
        if (!TextUtils.isEmpty(mRequestMethod))
            ((HttpURLConnection) connection).setRequestMethod(mRequestMethod);
    }

    /**
     * The duration is 0 when requestTimeStamp is unset or not earlier than endTime, so a request
     * that never stamped a start adds to the count but not to the load time.
     */
    private void recordNetworkStats(long downloadSz, long endTime) {
        if (!debugLogEnabled) return;
        if (cacheFill) return;

        long diff = (endTime > requestTimeStamp && requestTimeStamp > 0) ? (endTime - requestTimeStamp) : 0;
        synchronized (statsLock) {
            if (responseSource == 0) {
                // cache
                CACHED_REQUESTS++;
                CACHED_DOWNLOAD_SZ += downloadSz;
                CACHED_LOAD_TIME += diff;
            } else {
                // network
                NETWORK_REQUESTS++;
                NETWORK_DOWNLOAD_SZ += downloadSz;
                NETWORK_LOAD_TIME += diff;
            }
        }
    }

    /**
     * Decided per request by applyRequestHeaders and read by the header getters, which hide
     * Content-Encoding when it is true because the body is decoded here.
     */
    private boolean brotliEnabled = false;
    private boolean brotliUsed = false;
    /**
     * Builds and stores one analytics record and always sends a beacon. Duration and TTFB are
     * measured from requestTimeStamp and are 0 when it is unset or later; for example a request
     * stamped at 1000 ms with its first byte at 1250 and its end at 1900 gives a TTFB of 250 and a
     * duration of 900.
     */
    private void reportStats(final long downloadSz, final long firstByteTime, final long endTime, URLConnection httpUrlConn, final ConnectionAttempt cx, long connectTime) {
        long diff;
        if (endTime > requestTimeStamp && requestTimeStamp > 0)
            diff = endTime - requestTimeStamp;
        else
            diff = 0;

        long ttfb;
        if (firstByteTime > requestTimeStamp && requestTimeStamp > 0)
            ttfb = firstByteTime - requestTimeStamp;
        else
            ttfb = 0;

        try {
            if (logEnabled) {
                //Stats for Bit Rate calculation
                long sentMillis = Long.parseLong(httpUrlConn.getHeaderField("X-Android-Sent-Millis"));
                long netwLatency = Long.parseLong(httpUrlConn.getHeaderField("X-Android-Received-Millis")) - sentMillis;
                long downloadSzBits = downloadSz * 8;
                if (downloadSzBits > 0 && diff > 0 && netwLatency > 0) {
                    AnaBitRateCalculator.getInstance().addBitRate(downloadSzBits, diff, netwLatency);
                }
            }
        } catch (Exception e) {
        }


        // Reported as enabled only when QUIC was attempted and the response carried a quic-version
        // header that processQuicHeaders accepted.
        boolean quicEnabled = false;
        if (useQuic) {
            quicEnabled = processQuicHeaders(httpUrlConn);
        }

        int responseCode = 0;
        // The analytics record is built only when logging is on and either analytics logging is
        // switched on or the service registration is not active; the beacon below is sent either
        // way.
        final boolean logForAnalytics = mAccelerator.getSecurePreferenceBoolean("log_analytics", false);
        String url = AkaHttpUtils.getUrl(mUrlString);
        AkaHttpStatsCollector httpStats = new AkaHttpStatsCollector(url);
        Context appContext = mAccelerator.getAppContext();

        if (logEnabled && (logForAnalytics || !VocService.createVocService(mAccelerator.getAppContext()).getRegistrationStatus().isActive())) {
            String type;
            // A cache hit is labelled CACHE_FETCH, or CACHE_FETCH_ADHOC while its feed item still
            // has a sync pending, and always reports 200; a network response is CACHE_MISS unless
            // the platform's HTTP cache served it, giving CACHE_FETCH_OS.
            if (responseSource == 0) {
                type = "CACHE_FETCH_ADHOC";
                if (!feedItem.isSyncPending()) {
                    type = "CACHE_FETCH";
                }
                responseCode = HttpURLConnection.HTTP_OK;

            } else {
                type = "CACHE_MISS";
                if (isServedFromCache(httpUrlConn))
                    type = "CACHE_FETCH_OS";
                try {
                    responseCode = ((HttpURLConnection) httpUrlConn).getResponseCode();
                } catch (Exception e) {
                }
            }

            httpStats.insert("s_quic_enabled", quicEnabled?1:0);
            // The unique id is recorded only for a feed item that has finished syncing; otherwise
            // it is an empty string.
            httpStats.insert("s_uniqueId", feedItem != null && !feedItem.isSyncPending() ? feedItem.getId() : "");
            // getResponseCode can yield -1, which is stored as 0.
            httpStats.insert("i_responseCode", responseCode < 0?0:responseCode);
            httpStats.insert("l_requestHeaderSize", getRequestHeaderBytes());
            // A cache hit measures the stored headers; any other source measures the live
            // connection's headers.
            long headerSize = AkaHttpUtils.getHeaderSize(responseSource == 0 ? getResponseHeaders(false) : getHeaderMap(httpUrlConn));
            httpStats.insert("l_responseHeaderSize", headerSize);
            httpStats.insert("l_contentLength", downloadSz);
            httpStats.insert("l_timeStamp", requestTimeStamp);
            httpStats.insert("l_duration", diff);
            httpStats.insert("l_ttfb", ttfb);
            httpStats.insert("s_type", cacheFill ? "CACHE_FILL" : type);
            httpStats.insert("i_batteryLevel", AkaHttpUtils.getBatteryLevel(appContext));
            httpStats.insert("b_isCharging", AkaHttpUtils.isBatteryCharging(appContext));
            httpStats.insert("s_connectionType", AkaHttpUtils.getConnectionType());
            httpStats.insert("s_location", AkaHttpUtils.getLocationString());
            httpStats.insert("i_signalStrength", AkaHttpUtils.readSignalStrength());

            String mimeType = getMimeType(httpUrlConn);
            if (TextUtils.isEmpty(mimeType)) mimeType = "";
            String serverProfile = getHeaderValue(httpUrlConn, "Akamai-Mobile-Connectivity");
            String amcId = getHeaderValue(httpUrlConn, "AMC-ID");
            String contentLength = getHeaderValue(httpUrlConn, "Content-Length");

            httpStats.insert("s_mimeType", mimeType);
            httpStats.insert("s_serverProfile", serverProfile);
            httpStats.insert("s_amcId", amcId);
            httpStats.insert("s_contentLengthHeader", contentLength);
            httpStats.insert("l_maxRwnd", AkaHttpUtils.getMaxRwnd());

            // store last values
            SharedPreferences.Editor editor = AnaUtils.getSDKSharedPreferences(mAccelerator.getAppContext()).edit();
            editor.putString("last_server_profile", serverProfile);
            editor.putString("last_amc_id", amcId);
            editor.putString("last_url_connected", url);
            editor.apply();

            // Defaults for a request that neither raced nor reused a winner; -1 means not
            // applicable.
            int multipathType = 0, multipathWon = -1, multipathMethod = -1, aaaaTries = 0, aTries= 0;

            // Reuse of a stored winner reports method 2, the stored path type and a win; a raced
            // attempt reports its own path and win flag, with the method replaced by 3 when
            // isAbortByGhost or 4 when it has no server; an unused race reports -1; a single path
            // reports type 3 if it reused a winner IP and 0 otherwise.
            if (usingMultiPath) {
                multipathMethod = multiPathMethod;
                if (multiPathMethod == 2) {
                    multipathType = winningIpIndex;
                    multipathWon = 1;
                } else if (cx != null) {
                    multipathType = cx.getMultiPath();
                    multipathWon = cx.isWinner() ? 1 : 0;
                    if (cx.isAbortByGhost())
                        multipathMethod = 3;
                    else if (TextUtils.isEmpty(cx.getServer()))
                        multipathMethod = 4;

                    aaaaTries = cx.getPrimaryAttempts();
                    aTries = cx.getSecondaryAttempts();
                } else {
                    multipathType = -1;
                    multipathWon = -1;
                }
            } else {
                multipathType = winnerFromPreviousRun ? 3 : 0;
                multipathWon = -1;
            }
            // Stays -1 for cache hits and revalidations; a network response is 1 only when its
            // headers allow download and it is under 3,000,000 bytes, so a 4 MB body reports 0.
            int cacheable = -1;
            if (responseSource == 1 || responseSource == 2) {
                AkaResponseHeaderParser headerParser = new AkaResponseHeaderParser(getHeaderMap(httpUrlConn));
                cacheable = headerParser.canDownload() && downloadSz < 3000000L ? 1 : 0;
            }

            httpStats.insert("s_cacheable", cacheable);
            httpStats.insert("i_mpType", multipathType);
            httpStats.insert("i_mpWinner", multipathWon);
            httpStats.insert("i_mpMethod", multipathMethod);
            httpStats.insert("s_ATries", aTries);
            httpStats.insert("s_AAAATries", aaaaTries);
            httpStats.insert("s_brotliEnabled", brotliEnabled?1:0);
            httpStats.insert("s_brotliUsed", brotliUsed?1:0);
            httpStats.insert("s_requestType", mRequestMethod);
            String errorTxt = lastException==null? "" : ErrorUtils.getError(lastException);
            httpStats.insert("s_exception_message", errorTxt);
            httpStats.insert("s_pre_cached", feedItem!=null && VocAccelerator.getInstance().isFgSegment(feedItem.getSegment())?"true":"false");
            boolean redirected = false;
            try {
                // Compares the inner connection's current URL with mUrlString; any exception
                // leaves the flag false.
                redirected = !httpUrlConn.getURL().toString().equals(mUrlString);
            }catch(Exception e){}
            httpStats.insert("s_redirected", redirected?"true":"false");
            AkaHttpUtils.insertHttpStats(httpStats);

            // A TTFB over 60,000 ms is saved as a slow-response debug record, with a flag telling
            // whether it was still under 300,000 ms.
            if (ttfb > 60000) {
                AnaWebDebugRecord.setHighTtfbRecord(mUrlString, requestTimeStamp, connectTime, firstByteTime, ttfb<300000, mAccelerator.getAppContext());
            }
            // A losing race attempt reports here too, through submitStats, but only the winner or
            // a non-race request adds to the static counters.
            if (cx == null || cx.isWinner()) {
                // perform stats accounting for this connection
                recordNetworkStats(downloadSz, endTime);
            }
        }

        // imageServerDebug is set only by prepareRequest, for JPEG URIs while the log level is
        // DEBUG.
        if (imageServerDebug) {
            String imageServer = getHeaderValue(httpUrlConn, "X-Image-Server-Product");
            debugLog("AkaURLConnection", "AIC", !TextUtils.isEmpty(imageServer) && imageServer.equalsIgnoreCase("aic"));
        }

        if (cx != null)
            debugLog("AkaURLConnection", "Stats", httpStats, "MultiPath related info",cx);
        else
            debugLog("AkaURLConnection", "Stats", httpStats);

        // The beacon is sent for every report, whether or not the analytics record was written;
        // duration and TTFB are narrowed to int.
        MapUrlBeaconInfo info = new MapUrlBeaconInfo();
        info.mUrl = getURL();
        info.mContentSize = downloadSz;
        info.mDuration = (int) diff;
        info.mConnection = this;
        info.mResponseCode = responseCode;
        info.mTtfb = (int) ttfb;
        info.mTimeStamp = new Date(requestTimeStamp);
        AkaHttpUtils.sendBeaconInfo(info);
    }

    /**
     * Reads the attempt's connection, byte count and first-byte time on the calling thread, so the
     * background task reports the values as they were when the attempt finished; endTime also
     * stands in for the connect time.
     */
    private void submitStats(final ConnectionAttempt cx, final long endTime) {
        final URLConnection conn = cx.getConnection();
        final int bytesRead = cx.getBytesRead();
        final long firstByteTime = cx.getFirstByteTime();
        mAccelerator.submitTask(new Runnable() {
            public void run() {
                reportStats(bytesRead, firstByteTime, endTime, conn, cx, endTime);
            }
        });
    }

    private void connectToIp(String ip) throws IOException {
        if (!ip.equals("")) {
            String hostname = url.getHost();
            String spec = mUrlString;

            if (!(mIsSecureRequest)) {
                if (ip.contains(":")) {//IPV6
                    // Format IPv6 Address for Url based connection
                    // ex. if url is http://* then http://[0:0:0:0:0:ffff:650d:a25a]/ * requires changing the 'Host' request property
                    String formattedAddress = "[" + ip + "]";
                    spec = mUrlString.replaceFirst(hostname, formattedAddress);
                } else {//IPV4

                    spec = mUrlString.replaceFirst(hostname, ip);
                }

                connection = (mProxy==null)?AkaHttpUtils.createUrl(spec, mIsSecureRequest).openConnection():AkaHttpUtils.createUrl(spec, mIsSecureRequest).openConnection(mProxy);
                // connecting by IP requires setting the 'Host' property
                connection.setRequestProperty("Host", hostname);
            } else {
                connection = mProxy==null?AkaHttpUtils.createUrl(mUrlString, mIsSecureRequest).openConnection():AkaHttpUtils.createUrl(mUrlString, mIsSecureRequest).openConnection(mProxy);
                if (pinsSocketToIp()) {
                    SSLSocketFactory sf = new ConnectionAttempt.HostPinnedSocketFactory(ip, hostname);
                    ((HttpsURLConnection) connection).setSSLSocketFactory(sf);
                }
            }

            ((HttpURLConnection) connection).setInstanceFollowRedirects(false);
        } else {

            // Without a pinned IP, getAkaUrl may substitute a different URL for this method, and
            // mUrlString keeps it for the rest of the request.
            String akaUrl = AkaHttpUtils.getAkaUrl(url, mRequestMethod);
            if (!TextUtils.isEmpty(akaUrl)) {
                mUrlString = akaUrl;
            }

            IAkaCronetEngine cronetEngine = mAccelerator.getCronetEngine();
            if (useQuic && cronetEngine != null) {
                connection = cronetEngine.getUrlConnection(mAccelerator.getAppContext(), new URL(mUrlString));
                debugLog("AkaURLConnection","Request served using Cronet library", mUrlString);
            } else {
                // With no Cronet engine the request falls back to a plain connection, and clearing
                // useQuic keeps stats and cookie handling from treating it as QUIC.
                useQuic = false;
                connection = mProxy==null?(AkaHttpUtils.createUrl(mUrlString, mIsSecureRequest)).openConnection():(AkaHttpUtils.createUrl(mUrlString, mIsSecureRequest)).openConnection(mProxy);
                if (connection instanceof HttpsURLConnection) {
                    if (mHostnameVerifier != null) {
                        ((HttpsURLConnection) connection).setHostnameVerifier(mHostnameVerifier);
                    }
                    if (mSSLSocketFactory != null) {
                        ((HttpsURLConnection) connection).setSSLSocketFactory(mSSLSocketFactory);
                    }
                }
            }
        }

        // Every setting below is copied from this object's fields, because the inner connection is
        // new and knows none of the caller's configuration.
        if (mConnectTimeout != -1)
            connection.setConnectTimeout(mConnectTimeout);

        if (mReadTimeout != -1)
            connection.setReadTimeout(mReadTimeout);

        connection.setDoInput(doInput);
        connection.setDoOutput(doOutput);

        // The setters forbid setting both modes, so at most one of these branches applies.
        if (mFixedContentLength >= 0) {
            ((HttpURLConnection) connection).setFixedLengthStreamingMode(mFixedContentLength);
        } else if (mChunkLength > 0) {
            ((HttpURLConnection) connection).setChunkedStreamingMode(mChunkLength);
        }

        ((HttpURLConnection) connection).setInstanceFollowRedirects(followRedirects);
        // The caller's useCaches choice also governs the platform HTTP cache on the inner
        // connection.
        connection.setUseCaches(useCaches);
    }

    /**
     * Picks the starting response source. A feed item is looked up only when the use_cache
     * preference or foreground caching is on and the URL is cached and ready; offline, its policy
     * may drop it unless foreground caching was requested. With no usable item the scheme picks 1
     * or 2.
     */
    private void initCacheMode(boolean shouldForegroundCache) {
        mRequestHeaders = new HashMap<>();
        mUrlString = url.toString();
        // The scheme comparison ignores case, so HTTPS and https both count as secure.
        mIsSecureRequest = url.getProtocol().equalsIgnoreCase("https");

        // add app package name
        mRequestHeaders.put("Akamai-Referrer", VocAccelerator.sPackageName);


        boolean cacheEnabled = (mAccelerator.getSecurePreferenceBoolean("use_cache", false)) || shouldForegroundCache;
        mShouldForegroundCache = (mAccelerator.getSecurePreferenceBoolean("universal_cache", false)) || shouldForegroundCache;

        if (cacheEnabled && mAccelerator.isURLCachedAndReady(mUrlString)) {
            feedItem = AnaFeedController.getWebFeedItemByUrl(mAccelerator.getAppContext(), mUrlString);
        }

        // An empty connection type is taken as offline; a policy that forbids display while
        // offline then sends the request to the network.
        if (!shouldForegroundCache && feedItem != null && TextUtils.isEmpty(AkaHttpUtils.getConnectionType())) {
            VocPolicyController policyController = new VocPolicyController();
            VocFeedPolicy policy = policyController.getPolicy(mAccelerator.getAppContext(), feedItem);
            if (policy!=null) {
                debugLog("AkaURLConnection", policy);
                if (!policy.isDisplayWhenOffline())
                   feedItem = null;
            }
        }

        if (feedItem != null && feedItem.isResourceReady()) {

            // Web content expires at its refresh time plus its max-age in seconds; refreshed at T
            // with a max-age of 600 it is served from cache while creationTime is at most T +
            // 600,000 ms and marked for revalidation (3) after that. Other scopes never expire
            // here.
            if (feedItem.getScope() == VocScope.WEBCONTENT) {
                long expiryTime = feedItem.getRefreshTimeStamp() + TimeUnit.SECONDS.toMillis(AkaHttpUtils.getMaxAge(feedItem, mAccelerator.getSharedPreferences()));
                if (creationTime <= expiryTime) {
                    responseSource = 0;
                    debugLog("AkaURLConnection", "type: cached");
                } else {
                    responseSource = 3;
                    debugLog("AkaURLConnection", "type: cached expired");
                }
            } else {
                responseSource = 0;
                debugLog("AkaURLConnection","type: cached", "scope", feedItem.getScope());
            }

        } else {

            if (!mIsSecureRequest) {
                responseSource = 1;
            } else {
                responseSource = 2;
            }
        }
    }

    /**
     * A cache hit goes through this class's getContentType and so reads the stored headers;
     * otherwise the live connection's value is used, and any exception gives an empty string.
     */
    private String getMimeType(URLConnection httpUrlConn) {
        String mimeType = "";
        try {
            mimeType = responseSource == 0 ? getContentType() : httpUrlConn.getContentType();
        } catch (Exception e) {

        }
        return mimeType;
    }

    /**
     * Expects a JSON array of strings; entries read before a parse failure are kept, and a value
     * that is not an array gives an empty list.
     */
    private List<String> parseCookieHeader(String value) {
        JSONArray jsArray;
        List<String> values = new ArrayList<>(1);
        try {
            jsArray = new JSONArray(value);
            for (int i = 0; i < jsArray.length(); i++) {
                values.add(jsArray.getString(i));
            }

        } catch (Exception e) {
        }

        return values;
    }

    /**
     * Brotli is requested only when a decoder exists, the response does not come from the cached
     * file and the use_brotli preference is on; a caller-set Accept-Encoding in any letter case
     * turns it off so the caller's value is sent as given. Otherwise the header asks for gzip and
     * br, both of which decodeStream handles.
     */
    private void applyRequestHeaders() {

        brotliEnabled = mAccelerator.getBrotliDecoder()!=null && responseSource!=0 && mAccelerator.getSecurePreferenceBoolean("use_brotli", false);

        if (mRequestHeaders != null && mRequestHeaders.size() > 0) {
            for (Map.Entry<String, String> entry : mRequestHeaders.entrySet()) {
                connection.setRequestProperty(entry.getKey(), entry.getValue());

                if (brotliEnabled && entry.getKey().equalsIgnoreCase("Accept-Encoding")){
                    brotliEnabled = false;
                }
            }
        }

        if (brotliEnabled) {
            connection.setRequestProperty("Accept-Encoding", "gzip, br");
            debugLog("AkaURLConnection","Enabling brotli");
        }
    }

    /**
     * retry is true for fallbacks and revalidation; it turns off multipath and QUIC so the
     * recursive calls below end on a plain single-path request.
     */
    private void prepareRequest(boolean retry) throws IOException {
        usingMultiPath = false;

        // The connectivity header is added only once and never replaces a value the caller
        // supplied.
        if (!mRequestHeaders.containsKey("Akamai-Mobile-Connectivity")) {
            // add Akamai-Mobile-Connectivity header
            String amcHeader = AkaHttpUtils.getAMCHeaderString(cacheFill);
            if (!TextUtils.isEmpty(amcHeader))
                mRequestHeaders.put("Akamai-Mobile-Connectivity", amcHeader);
        }

        // add debug Pragma header
        if (Logger.getCurrentLogLevel() == Logger.LEVEL.DEBUG) {
            try {
                URI uri = getURL().toURI();
                if (AkaHttpUtils.isJpegUri(uri)) {
                    imageServerDebug = true;
                    mRequestHeaders.put("Pragma", "Pragma: akamai-x-flush-log, akamai-x-cache-on, akamai-x-get-cache-key,akamai-x-check-cacheable, akamai-x-serial-no, akamai-x-get-extracted-values,akamai-x-get-true-cache-key, akamai-x-get-request-id, akamai- x-cache-remote-on, x-akamai-logging-mode: verbose");
                }
            } catch (Exception e) { }
        }

        // A body written to a buffered stream is snapshotted here; only GET, or POST with a body,
        // is eligible for multipath or QUIC, because those requests can be replayed on another
        // path.
        mPostData = requestBody == null ? null : requestBody.toByteArray();
        boolean hasPostBody = mRequestMethod.equals("POST") && mPostData != null;
        boolean cacheable = mRequestMethod.equals("GET") || hasPostBody;
        boolean customConnectWorker = mHostnameVerifier != null || mSSLSocketFactory != null;
        // Racing also needs no caller-supplied TLS settings, no cache fill, the use_multipath
        // preference, a URL the multipath handler matches, and no race already running for this
        // host, so concurrent requests to one host go single path.
        boolean skipMultiPath = !multiPathEnabled || customConnectWorker || retry || cacheFill || !cacheable || !mAccelerator.getSecurePreferenceBoolean("use_multipath", false) || !mAccelerator.getMultiPathHandler().match(mUrlString) || mAccelerator.getMultiPathHandler().isRaceInProgress(url.getHost());

        Logger.dd("Request headers for Url: " + mUrlString + mRequestHeaders.entrySet().toString());
        // The handler keeps at most one winning IP per host, from an earlier race.
        AkaMultiPathHandler.WinnerIP pair = mAccelerator.getMultiPathHandler().getWinningIp(url.getHost());

        // A caller's own TLS settings bypass the stored winner IP, whose pinned socket factory
        // would replace them.
        String winner = "";
        if (pair != null && !customConnectWorker) {
            winner = pair.ip;
            winningIpIndex = pair.pathType;
        }

        if (skipMultiPath) {
            try {
                // QUIC is tried only for a first, replayable, non-cache-fill request without
                // caller TLS settings and with the use_quic preference on.
                useQuic = (!customConnectWorker && !cacheFill && !retry && cacheable && !cacheFill && mAccelerator.getSecurePreferenceBoolean("use_quic", false));

                winnerFromPreviousRun = !TextUtils.isEmpty(winner);
                debugLog("AkaURLConnection","Single path using previous multipath winner: "+winnerFromPreviousRun);

                // Order matters: the connection is opened first, then its method, headers and
                // cookies are set, and writing the body sends the request, so every setting must
                // come before writePostBody; the timestamp then marks the send.
                connectToIp(winner);
                applyRequestMethod();
                applyRequestHeaders();
                AkaHttpUtils.addCookies(connection, super.getURL(), useQuic);
                writePostBody();
                requestTimeStamp = AnaUtils.getCurrentUTCTimeInMillis();

            } catch (IOException e) {
                // A failure through a stored winner forgets that IP for the host and retries once
                // with retry set, which connects without it; a failure without a winner is
                // rethrown.
                if (!TextUtils.isEmpty(winner)) {
                    mAccelerator.getMultiPathHandler().removeWinningIp(url.getHost());
                    prepareRequest(true);
                } else {
                    throw e;
                }
            }
        } else {
            // usingMultiPath stays true even when the stored winner below ends the request without
            // a race.
            usingMultiPath = true;
            debugLog("AkaURLConnection","MultiPath: true");
            if (!TextUtils.isEmpty(winner)) {
                debugLog("AkaURLConnection","Multipath using previous winner", winner, "for request", mUrlString);
                // A stored winner skips the race entirely and is reported as method 2; if it fails
                // it is forgotten and the race below runs instead.
                try {
                    connectToIp(winner);
                    applyRequestMethod();
                    applyRequestHeaders();
                    AkaHttpUtils.addCookies(connection, super.getURL(), false);
                    writePostBody();
                    requestTimeStamp = AnaUtils.getCurrentUTCTimeInMillis();
                    multiPathMethod = 2;
                    return;
                } catch (IOException e) {
                    mAccelerator.getMultiPathHandler().removeWinningIp(url.getHost());
                }
            }

            // The second path resolves through this DNS server from preferences; an empty setting
            // falls back to a single-path retry.
            String openDnsServer = mAccelerator.getSharedPreferences().getString("dns", "208.67.222.222");

            if (TextUtils.isEmpty(openDnsServer)) {
                prepareRequest(true);
                return;
            }

            // Two attempts start at once: path 1 with no DNS server and path 2 through the
            // configured one. The loop then waits on this monitor until onConnect sets
            // raceFinished, ignoring interrupts so it never returns before the race is decided.
            mIPTested = new HashSet<>(4);
            multiPathMethod = mAccelerator.getMultiPathHandler().selectMethod();
            requestTimeStamp = AnaUtils.getCurrentUTCTimeInMillis();
            mAccelerator.getMultiPathHandler().markRaceInProgress(url.getHost());

            // path 1 without a DNS server
            executor.submit(new ConnectionAttempt(this, 1, "", 1));

            // path 2 through the configured DNS server
            executor.submit(new ConnectionAttempt(this, 2, openDnsServer, 2));

            synchronized (this) {
                while (!raceFinished) {
                    try {
                        this.wait();
                    } catch (InterruptedException e) {

                    }
                }
            }

            // Clearing the in-progress mark lets later requests to this host race again.
            mAccelerator.getMultiPathHandler().clearRaceInProgress(url.getHost());

            // This is the first attempt that connected, or the second failed attempt when neither
            // connected.
            connection = winnerConnection.getConnection();

            // When both paths reported finished, an aborted path 2 leads to a single-path retry;
            // otherwise the first recorded failure is thrown.
            if (finishedPathCount == 2) {
                if (secondPathFailed) {
                    secondPathFailed = false;
                    prepareRequest(true);
                } else if (connectException != null)
                    throw connectException;
            }
        }
    }

    /**
     * Only a POST with a buffered body is written here; the stream is closed after one write,
     * completing the request body.
     */
    private void writePostBody() throws IOException {
        if (mRequestMethod.equals("POST") && mPostData != null) {
            OutputStream postOutputStream = connection.getOutputStream();
            postOutputStream.write(mPostData);
            postOutputStream.flush();
            postOutputStream.close();
        }
    }

    /**
     * Returns true when the response carries a quic-version header and parsing succeeds. alt-svc
     * is split on ';': a part containing "quic" marks QUIC and a part containing "ma" supplies the
     * max age after '='. For example quic=":443"; ma=2592000 stores an expiry of now +
     * 2,592,000,000 ms for the host.
     */
    private boolean processQuicHeaders(URLConnection httpUrlConn) {
        if (httpUrlConn == null)
            return false;
        try {
            String entry = httpUrlConn.getHeaderField("alt-svc");
            String quicVersion = httpUrlConn.getHeaderField("quic-version");
            if (TextUtils.isEmpty(quicVersion)) {
                return false;
            }
            if (!TextUtils.isEmpty(entry)) {
                Logger.d("AkaURLConnection alt-svc received " + entry + " quic version " + quicVersion);
                boolean isQuic = false;
                long ma = 0;
                for (String part : entry.split(";")) {
                    if (part.contains("quic")) {
                        isQuic = true;
                    } else if (part.contains("ma")) {
                        ma = Long.parseLong(part.split("=")[1]);
                    }
                }

                if (isQuic && ma > 0)
                    mAccelerator.updateQuicMaxAge(url.getHost(), System.currentTimeMillis()+(ma*1000));
            }

            return true;
        }catch (Exception e){
            Logger.e("AkaURLConnection", e);
        }

        return false;
    }

    /**
     * Adds the byte lengths of each header key and value in the default charset, leaving out
     * separators, plus the bytes counted by the request body stream.
     */
    private long getRequestHeaderBytes() {
        long cntr = 0;
        for (Map.Entry<String, String> entry : mRequestHeaders.entrySet()) {
            cntr = cntr + (entry.getKey().getBytes().length + entry.getValue().getBytes().length);
        }
        // if post, get post data size
        cntr += requestBody != null? requestBody.getCount() : 0;
        return cntr;
    }


    /**
     * Reads the platform's response-source header: "CACHE 200" and "CONDITIONAL_CACHE 304" count
     * as cached, while "NETWORK 200" and "CONDITIONAL_CACHE 200" do not; a status that is not a
     * number counts as not cached.
     */
    private boolean isServedFromCache(URLConnection httpUrlConn) {
        if (httpUrlConn != null) {
            String source = httpUrlConn.getHeaderField("X-Android-Response-Source");
            if (!TextUtils.isEmpty(source)) {
                String[] sources = source.split(" ", 2);

                if ("CACHE".equals(sources[0])) {
                    return true;
                }

                if (sources.length == 1) {
                    return false;
                }

                try {
                    if ("CONDITIONAL_CACHE".equals(sources[0]) && Integer.parseInt(sources[1]) == HttpURLConnection.HTTP_NOT_MODIFIED) {
                        return true;
                    }
                } catch (NumberFormatException ignore) {
                }
            }
        }
        return false;
    }

    /**
     * When no response stream was ever opened, a zero-byte onReadComplete is sent here so that a
     * disconnect without reading still produces a stats report.
     */
    private void closeResponseStream() {
        if (responseStream != null) {
            try {
                responseStream.close();
            } catch (Exception e) {
            }
        } else {
            onReadComplete(0);
        }
    }

    /**
     * Errors from disconnecting the inner connection are ignored.
     */
    private void disconnectConnection() {
        if (connection != null) {
            try {
                ((HttpURLConnection) connection).disconnect();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Joins a repeated field with ';', so "a" followed by "b" becomes "a;b"; a null value is
     * ignored, and going through setRequestProperty keeps the special-header handling and the
     * already-connected check.
     */
    @Override
    public void addRequestProperty(String field, String newValue) {
        if (field == null) throw new NullPointerException("key is null");
        if( newValue != null )
            setRequestProperty(field, mRequestHeaders.containsKey(field) ? mRequestHeaders.get(field) + ";" + newValue : newValue);
    }

    /**
     * Does nothing once connected and rethrows a stored race failure; a fallback changes
     * responseSource and calls connect again, so each recursion settles on a network source.
     */
    @Override
    public void connect() throws IOException {
        if (connected) {
            return;
        }

        if( connectException != null ) {
            throw connectException;
        }

        try {
            switch (responseSource) {
                case 2:
                case 1:
                    prepareRequest(false);
                    break;

                // The cached file is used only when it exists, is not empty and useCaches is on;
                // Content-Length comes from the feed item's size when positive, else the file
                // length, and stored headers get lower-case keys to match getHeaderField.
                case 0:
                    boolean status = false;
                    try {
                        String cachedFile = AnaDiskUtils.getInternalStoragePath(mAccelerator.getAppContext())+feedItem.getVideoFileName();
                        File file = new File(cachedFile);
                        if (file.exists() && file.length() > 0 && useCaches) {
                            long size = feedItem.getSize() > 0? feedItem.getSize(): file.length();
                            requestTimeStamp = AnaUtils.getCurrentUTCTimeInMillis();
                            connectTimeStamp = requestTimeStamp;
                            status = true;


                            cachedFilePath = cachedFile;
                            cachedHeaders = AkaHttpUtils.parseHeadersFromString(feedItem.getRespHeaders());
                            cachedHeaders.put("Content-Length".toLowerCase(), Long.toString(size));
                            cachedHeaders.put("Content-Type".toLowerCase(), feedItem.getType());

                            mAccelerator.updateFeedStats(feedItem, requestTimeStamp, true);
                        }
                    } catch (Exception e) {
                        Logger.e("AkaURLConnection: File not found: Invalid cache entry");
                    }



                    // Any problem with the cached file moves the request to the network for its
                    // scheme and connects again.
                    if (!status) {
                        if (!mIsSecureRequest) {
                            responseSource = 1;
                        } else {
                            responseSource = 2;
                        }
                        connect();
                        return;
                    }
                    break;

                // Revalidation needs stored headers with a validator; without them the expired
                // copy is skipped and the request goes to the network.
                case 3:

                    // validate if cache headers are available
                    if (TextUtils.isEmpty(feedItem.getRespHeaders()) || !AkaHttpUtils.hasValidatorHeader(feedItem.getRespHeaders())) {
                        debugLog("AkaURLConnection", "cache expired: no revalidation headers");
                        if (!mIsSecureRequest) {
                            responseSource = 1;
                        } else {
                            responseSource = 2;
                        }
                        connect();
                        return;
                    }

                    // Last-Modified becomes If-Modified-Since and ETag becomes a quoted
                    // If-None-Match.
                    Map<String, String> headers = AkaHttpUtils.parseHeadersFromString(feedItem.getRespHeaders());
                    String tag = headers.get("last-modified");

                    // validates last-modified
                    if (!TextUtils.isEmpty(tag)) {
                        mRequestHeaders.put("If-Modified-Since", tag);
                    }

                    // validates etag
                    tag = headers.get("etag");
                    if (!TextUtils.isEmpty(tag)) {
                        mRequestHeaders.put("If-None-Match", AkaHttpUtils.getQuotedString(tag));
                    }

                    // perform stale content validation
                    prepareRequest(true);
                    // Asking for the status sends the conditional request now. A 304 merges the
                    // new headers into the stored ones, drops the connection and reconnects as a
                    // cache hit; any other status keeps this connection as a normal network
                    // response.
                    int statusCode = ((HttpURLConnection) connection).getResponseCode();
                    if (statusCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                        // extract response headers from HTTP_NOT_MODIFIED response
                        Map<String, String> respHeaders = AkaHttpUtils.convertToWebViewHeaders(connection.getHeaderFields(), true);
                        debugLog("AkaURLConnection", "Content not modified, serve from cache");
                        // update stored headers and serve from cache
                        AkaHttpUtils.storeResponseHeaders(respHeaders, headers, mAccelerator.getAppContext(), feedItem);
                        responseSource = 0;
                        ((HttpURLConnection) connection).disconnect();
                        connect();
                        return;
                    } else {
                        debugLog("AkaURLConnection", "Content modified");
                        if (!mIsSecureRequest) {
                            responseSource = 1;
                        } else {
                            responseSource = 2;
                        }
                        break;
                    }
            }
            // connected turns true only after a branch finished; a recursive connect that returned
            // early has already set it.
            connected = true;
        } catch (NullPointerException npe) {
            lastException = npe;
            Logger.e("AkaURLConnection: connect() failed with : " + npe);
        } catch (IOException ioe) {
            lastException = ioe;
            throw ioe;
        }
    }

    /**
     * Defaults to true; the logging request header handled in setRequestProperty can turn it off,
     * which also stops the analytics record in reportStats.
     */
    private boolean logEnabled = true;
    protected void debugLog(Object... dbgParams) {
        if(logEnabled && !cacheFill) {
            Logger.dd(dbgParams);
        }
    }

    @Override
    public void disconnect() {
        closeResponseStream();
        disconnectConnection();
    }

    /**
     * Exposes the inner connection, which is null until connect opens one and stays null for most
     * cache hits.
     */
    protected URLConnection getConnection() {
        return connection;
    }

    /**
     * Routed through getHeaderField so Content-Encoding is hidden when this class decodes the body
     * itself.
     */
    @Override
    public String getContentEncoding() {
        return getHeaderField("Content-Encoding");
    }

    /**
     * A cache hit has no error stream; otherwise this connects lazily, wraps the inner error
     * stream and returns null on any IOException.
     */
    @Override
    public InputStream getErrorStream() {
        if (responseSource == 0) return null;

        try {
            connect();
            InputStream errorStream = connection==null ? null : ((HttpURLConnection) connection).getErrorStream();
            return errorStream==null ? null : new AkaErrorStream(errorStream, this);
        }catch(IOException e){}

        return null;
    }

    /**
     * Positional header access exists only for network responses; a cache hit returns null.
     */
    @Override
    public String getHeaderField(int pos) {
        try {
            connect();
            return responseSource == 0 ? null : connection.getHeaderField(pos);
        } catch (Exception e) {

        }

        return null;
    }

    /**
     * For a cache hit the name is lowercased to match the stored keys, and a Set-Cookie value
     * stored as a JSON array yields its first element, or the raw value when it is not JSON.
     * Content-Encoding is hidden while brotli is on because the returned stream is already
     * decoded; any failure, including a null name on a cache hit, returns null.
     */
    @Override
    public String getHeaderField(String field) {
        try {
            connect();
            String value;
            if (responseSource == 0) {
                field = field.toLowerCase();
                value = cachedHeaders.get(field);
                if ((field.equals("set-cookie") || field.equals("set-cookie2"))) {
                    try {
                        value = new JSONArray(value).getString(0);
                    } catch (Exception e) {
                    }
                }
            } else {
                value = connection.getHeaderField(field);
                updateConnectTime();
            }
            // the stream is already decoded when brotli is enabled
            if (field!=null && field.equalsIgnoreCase("Content-Encoding") && brotliEnabled)
                return null;
            return value;
        } catch (Exception e) {

        }

        return null;
    }

    @Override
    public String getHeaderFieldKey(int pos) {
        try {
            connect();
            return responseSource == 0 ? null : connection.getHeaderFieldKey(pos);
        } catch (Exception e) {

        }

        return null;
    }

    /**
     * Cache hits rebuild list values from the stored map; with brotli on, a copy without
     * Content-Encoding is returned as an unmodifiable map, and any failure yields an empty map.
     */
    @Override
    public Map<String, List<String>> getHeaderFields() {
        try {
            connect();
            Map<String,List<String>> headers;
            if (responseSource == 0)
                headers = convertHeaderValues(cachedHeaders, false);
            else
                headers = connection.getHeaderFields();

            if ( headers != null && !headers.isEmpty() && brotliEnabled) {
                Map<String, List<String>> filtered = new HashMap<String, List<String>>();
                for (String key: headers.keySet()) {
                    if (key!=null  && key.equalsIgnoreCase("Content-Encoding")) continue;
                    filtered.put(key, headers.get(key));
                }
                headers = Collections.unmodifiableMap(filtered);
            }
            return headers;
        } catch(Exception e){

        }
        return Collections.emptyMap();
    }

    /**
     * Opens the body stream once and returns the same stream on later calls. Cached secure web
     * content is decrypted with the keystore cipher; if no cipher is available, the file is
     * closed, the request is switched to secure network and this method runs again, reconnecting
     * first.
     */
    @Override
    public InputStream getInputStream() throws IOException {
        connect();

        try {
            if (responseStream == null) {
                InputStream stream;
                if (responseSource == 0) {
                    stream = new FileInputStream(cachedFilePath);

                    boolean isWebContent = feedItem.getScope() == VocScope.WEBCONTENT;
                    if (mIsSecureRequest && isWebContent){
                        KeyStoreCipherHelper cipherHelper = new KeyStoreCipherHelper(mAccelerator.getAppContext());
                        Cipher cipher=cipherHelper.getCipher(Cipher.DECRYPT_MODE);
                        if ( cipher != null ) {
                            stream = new CipherInputStream(stream, cipher);
                        } else {
                            Logger.d("AkaURLConnection: Can\'t decrypt, switch");
                            stream.close();
                            connected = false;
                            responseSource = 2;
                            return getInputStream();
                        }
                    }

                } else {
                    stream = connection.getInputStream();
                    updateConnectTime();
                }
                // use decoded stream if brotli enabled
                responseStream = (brotliEnabled)?new CachingInputStream(new BufferedInputStream(decodeStream(stream)), this):new CachingInputStream(new BufferedInputStream(stream), this);
            }

            // Cookies from the response are stored at most once per instance, whether
            // getInputStream or getResponseCode runs first.
            if( !cookiesSet ) {
                AkaHttpUtils.setCookies(connection, super.getURL(), useQuic);
                cookiesSet = true;
            }
            return responseStream;
        } catch (NullPointerException ex) {
            Logger.e("AkaURLConnection", ex);
            lastException = ex;
        } catch (IOException ioe) {
            lastException = ioe;
            throw ioe;
        }

        return null;
    }

    /**
     * Returns the flag that connectToIp copies onto the inner connection.
     */
    @Override
    public boolean getInstanceFollowRedirects() {
        return followRedirects;
    }

    /**
     * A POST that is neither chunked nor connected is buffered in memory without connecting, so
     * the body can be replayed on a fallback or raced path; any other request connects first and
     * writes straight to the inner connection. Repeat calls return the same stream, a cache hit
     * returns null, and exceptions other than IOException give null.
     */
    @Override
    public OutputStream getOutputStream() throws IOException {

        try {
            boolean buffered = mRequestMethod.equals("POST") && mChunkLength == -1 && !connected;
            if (!buffered) {
                connect();
            }

            // Return the existing body stream, if present.
            if (requestBody != null)
                return requestBody;

            // No request body for responses served from cache
            if (responseSource == 0)
                return null;

            OutputStream os = buffered ? new ByteArrayOutputStream() : connection.getOutputStream();
            requestBody= new CountingOutputStream(os, buffered);
            return requestBody;
        } catch (Exception e) {
            if (e instanceof IOException) {
                lastException = e;
                throw (IOException) e;
            }
        }

        return null;
    }

    /**
     * Returns the stored method, which defaults to GET.
     */
    @Override
    public String getRequestMethod() {
        return mRequestMethod;
    }

    /**
     * Before connect this returns list-form copies of the pending headers; afterwards it throws,
     * as HttpURLConnection does.
     */
    @Override
    public Map<String, List<String>> getRequestProperties() {
        if (!connected) {
            return convertHeaderValues(mRequestHeaders, true);
        }
        throw new IllegalStateException("Already connected");
    }

    /**
     * Lookup is by exact key, because the map is an ordinary HashMap.
     */
    @Override
    public String getRequestProperty(String field) {
        if (connected)
            throw new IllegalStateException("Already connected");

        return field != null && mRequestHeaders != null && mRequestHeaders.containsKey(field) ? mRequestHeaders.get(field) : null;
    }

    /**
     * A cache hit always reports 200 without touching the network; a NullPointerException or a
     * missing inner connection gives -1.
     */
    @Override
    public int getResponseCode() throws IOException {
        try {
            connect();
            if (responseSource == 0)
                return HttpURLConnection.HTTP_OK;

            if( connection != null ) {
                int responseCode = ((HttpURLConnection) connection).getResponseCode();
                updateConnectTime();
                if( !cookiesSet ) {
                    AkaHttpUtils.setCookies(connection, super.getURL(), useQuic);
                    cookiesSet = true;
                }
                return responseCode;
            }
        } catch (NullPointerException npe) {
            lastException = npe;
            return -1;
        } catch (IOException ioe) {
            lastException = ioe;
            throw ioe;
        }

        return -1;
    }

    /**
     * For a connected cache hit in the new format, the stored header map itself is returned, not a
     * copy; every other case converts getHeaderFields.
     */
    public Map<String, String> getResponseHeaders(boolean newFormat) {
        if(connected && responseSource == 0) {
            if(newFormat) {
                return cachedHeaders;
            }
        }

        return AkaHttpUtils.convertToWebViewHeaders(getHeaderFields(), newFormat);
    }

    /**
     * Cache hits always report "OK"; exceptions other than IOException give null.
     */
    @Override
    public String getResponseMessage() throws IOException {
        try {
            connect();
            if (responseSource == 0)
                return "OK";

            if (connection != null) {
                return ((HttpURLConnection) connection).getResponseMessage();
            }
        } catch (Exception e) {
            if (e instanceof IOException) {
                lastException = e;
                throw (IOException)e;
            }
        }
        return null;
    }

    /**
     * Exposes the responseSource code, 0 to 3.
     */
    protected int getType() {
        return responseSource;
    }

    /**
     * After connect this is the inner connection's URL, which can carry an IP in place of the
     * hostname or a redirect target; before connect it is the URL given to the constructor.
     */
    @Override
    public URL getURL() {
        if( connection != null )
            return connection.getURL();

        return super.getURL();
    }

    @Override
    public boolean getUseCaches() {
        return useCaches;
    }

    protected boolean isConnected() {
        return this.connected;
    }

    /**
     * Valid only after connect, since the setters and connect can still change the source before
     * then.
     */
    public boolean isResponseFromCache() {
        if( !connected ) throw new IllegalStateException("Not connected");

        return responseSource == 0;
    }

    public boolean isUsingMultiPath() {
        if( !connected ) throw new IllegalStateException("Not connected");

        return usingMultiPath;
    }

    /**
     * Called from race attempts. The first attempt that is not done and enters the monitor becomes
     * the winner, clears any recorded failure and wakes prepareRequest; later attempts lose, and
     * the winner's IP is remembered for the host.
     */
    protected void onConnect(ConnectionAttempt cx) {
        if (!cx.isDone()) {
            synchronized (this) {
                if (raceFinished == true)
                    ;
                else {
                    raceFinished = true;
                    cx.setWinner(true);
                    connectException = null;
                    winnerConnection = cx;
                    updateConnectTime();
                    notifyAll();
                }
            }
            if (!cx.isWinner()) {
                // A losing response is passed to cx.readResponse() only when the method is 1 and its
                // content length is within maxContentLen (default 131072 bytes, 128 KiB). Any
                // other losing response is closed unread. The loser's stats are submitted here
                // because onReadComplete only reports the winner.
                int maxLength = mAccelerator.getSharedPreferences().getInt("maxContentLen", 131072);

                if (multiPathMethod == 1 && cx.getContentLength() <= maxLength) {
                    cx.readResponse(maxLength);
                } else {
                    cx.closeStream();
                }
                submitStats(cx, AnaUtils.getCurrentUTCTimeInMillis());
                cx.disconnect();
            } else {
                // remember the winning IP for this host
                mAccelerator.getMultiPathHandler().addWinner(url.getHost(), cx.getServer(), cx.getMultiPath());
            }
        } else {
            // An attempt reporting done counts toward finishedPathCount; its failure is kept only
            // when no earlier failure exists and the race is still open. The second such attempt
            // ends the race and becomes winnerConnection.
            boolean skip = false;

            long endTime = AnaUtils.getCurrentUTCTimeInMillis();

            if (cx.getMultiPath() == 2 && cx.isAbortByGhost())
                secondPathFailed = true;

            synchronized (this) {
                finishedPathCount += 1;

                if (connectException == null && cx.getException() != null && !raceFinished) {
                    // keep the first connect failure
                    connectException = cx.getException();
                }

                if (finishedPathCount == 2) {
                    // That second attempt skips stats and disconnect unless path 2 was aborted,
                    // because prepareRequest takes its connection as winnerConnection and may
                    // rethrow its failure.
                    skip = !secondPathFailed;
                    raceFinished = true;
                    winnerConnection = cx;
                    notifyAll();
                }
            }

            if (!skip) {
                submitStats(cx, endTime);
                cx.disconnect();
            }
        }
    }

    /**
     * Captures the end time at once and reports on a background task, using the user's read start
     * as the first-byte time; winnerConnection is null when no race ran.
     */
    protected void onReadComplete(final long bytesRead) {
        final long endTime = AnaUtils.getCurrentUTCTimeInMillis();
        mAccelerator.submitTask(new Runnable() {
            public void run() {
                reportStats(bytesRead, userReadStart, endTime, connection, winnerConnection, connectTimeStamp);
            }
        });
    }

    /**
     * Stores the time reading began; onReadComplete reports it as the first-byte time.
     */
    protected void onUserReadStart(long startTime){
        userReadStart = startTime;
    }


    /**
     * A length of zero or less becomes 1024; the mode cannot change once connected or once a body
     * stream exists, and it cannot be combined with fixed-length mode.
     */
    @Override
    public void setChunkedStreamingMode(int chunkLength) {
        if (connected || requestBody != null) {
            throw new IllegalStateException("Already connected");
        }
        if (mFixedContentLength >= 0) {
            throw new IllegalStateException("Already in fixed-length mode");
        }

        mChunkLength = chunkLength <= 0 ? 1024 : chunkLength;
    }

    /**
     * The value is copied to the inner connection by connectToIp; 0 is accepted and keeps the
     * value that is not -1.
     */
    @Override
    public void setConnectTimeout(int timeoutMillis) {
        if (timeoutMillis < 0) {
            throw new IllegalArgumentException("timeoutMillis < 0");
        }
        if (connected) {
            throw new IllegalStateException("Already connected");
        }
        mConnectTimeout = timeoutMillis;
    }

    /**
     * Rejected once connected or once a body stream exists, while chunked mode is set, or for a
     * negative length.
     */
    @Override
    public void setFixedLengthStreamingMode(int contentLength) {
        if (connected || requestBody != null) {
            throw new IllegalStateException("Already connected");
        }
        if (mChunkLength > 0) {
            throw new IllegalStateException("Already in chunked mode");
        }
        if (contentLength < 0) {
            throw new IllegalArgumentException("contentLength < 0");
        }

        mFixedContentLength = contentLength;
    }

    /**
     * A non-null verifier counts as custom TLS settings, which turns off multipath, QUIC and reuse
     * of a stored winning IP.
     */
    protected void setHostnameVerifier(HostnameVerifier hostnameVerifier) {
        mHostnameVerifier = hostnameVerifier;
    }

    /**
     * Accepted at any time but takes effect only if set before connect, when connectToIp copies it
     * onto the inner connection.
     */
    @Override
    public void setInstanceFollowRedirects(boolean followRedirects) {
        this.followRedirects = followRedirects;
    }

    protected void setProxy(Proxy proxy) {
        mProxy = proxy;
    }

    // A socket pinned to an IP is only for direct connections: through a proxy, TLS is layered on
    // the proxy's tunnel, which the pinned factory would close.
    protected boolean pinsSocketToIp() {
        return mProxy == null || mProxy.type() == Proxy.Type.DIRECT;
    }

    @Override
    public void setReadTimeout(int timeoutMillis) {
        if (timeoutMillis < 0) {
            throw new IllegalArgumentException("timeoutMillis < 0");
        }
        if (connected) {
            throw new IllegalStateException("Already connected");
        }
        mReadTimeout = timeoutMillis;
    }

    /**
     * Only exact upper-case names are accepted; a method other than GET moves a cache hit or
     * pending revalidation to the network, so a POST to a cached https URL becomes source 2.
     */
    @Override
    public void setRequestMethod(String method) throws ProtocolException {
        if (connected) {
            throw new ProtocolException("Already connected");
        }
        for (String m : VALID_METHODS) {
            if (m.equals(method)) {
                mRequestMethod = method;
                if ( (responseSource == 0 || responseSource == 3) && !method.equals("GET")) {
                    debugLog("AkaURLConnection", "non-GET request: Serve from network");
                    if( !mIsSecureRequest )
                        responseSource = 1;
                    else
                        responseSource = 2;
                }
                return;
            }
        }
        throw new ProtocolException("Unknown method '" + method + "'; must be one of "+ Arrays.toString(VALID_METHODS));
    }

    /**
     * Special headers are consumed here and never sent: the cache-fill and logging headers change
     * state instead; a null value is ignored, and all other fields are stored and may change the
     * cache decision.
     */
    @Override
    public void setRequestProperty(String field, String newValue) {
        if (connected)
            throw new IllegalStateException("Already connected");

        if (field == null)
            throw new NullPointerException("key is null");

        if (field == null || newValue == null) {

        } else if (field.equalsIgnoreCase("x-user-type")) {
            // Any value marks a cache fill and moves a cache hit or pending revalidation to the
            // network.
            cacheFill = true;
            if (responseSource == 0 || responseSource == 3) {
                if( !mIsSecureRequest )
                    responseSource = 1;
                else
                    responseSource = 2;
            }
        } else if (field.equalsIgnoreCase("x-akamai-log")) {
            // parseBoolean accepts only "true" in any case, so "yes" or "1" turns logging off.
            boolean enableLog = true;
            try {
                enableLog = Boolean.parseBoolean(newValue);
            }catch (Exception e){

            }
            logEnabled = enableLog;
        } else {
            mRequestHeaders.put(field, newValue);

            if( field.equalsIgnoreCase("pragma") ) {
                if( newValue.toLowerCase().contains("no-cache") ) {
                    revalidateRequired = true;

                    if (responseSource != 0) {

                    } else {
                        debugLog("AkaURLConnection", "Revalidate cached content");
                        responseSource = 3;
                    }
                }
            } else if( field.equalsIgnoreCase("cache-control") ) {
                // do cache control stuff
                AkaHttpUtils.CacheControl cacheControl = new AkaHttpUtils.CacheControl(newValue);
                // no store
                if( cacheControl.isNoStore() ) {
                    // no-store also stops the response from being cached in the foreground.
                    mShouldForegroundCache = false;
                    revalidateRequired = true;
                }

                boolean resetCacheMode = false;
                // no-cache, or an earlier header that required revalidation, turns a cache hit
                // into a revalidation.
                if( cacheControl.isNoCache() || revalidateRequired ) {
                    revalidateRequired = true;
                    if (responseSource == 0) {
                        debugLog("AkaURLConnection", "Revalidate cached content");
                        resetCacheMode = true;
                    }
                } else {
                    // if cache header is received on request, we have to validate if cache content has expired
                    if (responseSource == 0 || responseSource == 3) {
                        // Without no-cache, freshness is recomputed from the request's own
                        // directives. must-revalidate on the feed item forces a max-stale of 0;
                        // Integer.MIN_VALUE from getMaxStale counts as 0, and -1 serves the cached
                        // copy at any age.
                        int staleSecondsAllowed = 0;
                        // check if content can be stale
                        // stale could mean could serve stale at any period of time
                        // revalidation required deems permanent staleness as invalid
                        int staleness = feedItem.mustRevalidate() ? 0 : cacheControl.getMaxStale();

                        if (staleness == Integer.MIN_VALUE)
                            staleness = 0;
                        else if (staleness == -1) {
                            if (responseSource == 3) {
                                debugLog("AkaURLConnection", "Serve stale content");
                            }
                            responseSource = 0;
                            return;
                        }

                        staleSecondsAllowed += staleness;

                        // The smaller of the request max-age and the stored max-age is added to
                        // the stale allowance. For example a stored max-age of 600, max-age=60 and
                        // max-stale=30 allow 90 seconds: refreshed at T, the copy is served while
                        // creationTime is at most T + 90,000 ms and revalidated otherwise.
                        int maxAgeReceived = cacheControl.getMaxAgeSeconds();
                        int currMaxAge = AkaHttpUtils.getMaxAge(feedItem, mAccelerator.getSharedPreferences());

                        if(maxAgeReceived >= 0 ) {
                            currMaxAge = Math.min(maxAgeReceived, currMaxAge);
                        }


                        // use the smaller between http and cache-control.max-age
                        staleSecondsAllowed += currMaxAge;

                        //check if content still valid
                        long expiredTime = (feedItem.getRefreshTimeStamp() + TimeUnit.SECONDS.toMillis(staleSecondsAllowed));

                        if (creationTime <= expiredTime) {
                            if (responseSource == 3) {
                                debugLog("AkaURLConnection", "Serve stale content");
                            }
                            responseSource = 0;
                            return;
                        } else {
                            resetCacheMode = true;
                            if (responseSource == 0) {
                                debugLog("AkaURLConnection", "Revalidate cached content");
                            }
                        }
                    }
                }

                // Set either by no-cache on a cache hit or by an expired allowance.
                if( resetCacheMode )
                    responseSource = 3;

            }

        }
    }

    /**
     * A non-null factory is applied to the plain HTTPS connection and, like a verifier, turns off
     * multipath, QUIC and winner reuse.
     */
    protected void setSSLSocketFactory(SSLSocketFactory sslSocketFactory) {
        mSSLSocketFactory = sslSocketFactory;
    }

    /**
     * Besides passing through to the platform cache, false makes connect skip the cached file and
     * fall back to the network.
     */
    @Override
    public void setUseCaches(boolean useCaches) {
        this.useCaches = useCaches;
    }

    /**
     * True only for a non-cache-fill GET served from the network with foreground caching on and
     * status 200; asking for the status may connect, and any error counts as not cacheable.
     */
    protected boolean shouldForegroundCache() {
        if ( !cacheFill && mShouldForegroundCache && responseSource != 0 && mRequestMethod.equals("GET") ) {
            int respCode = 0;
            try {
                respCode = getResponseCode();
            }catch(Exception e){}
            return respCode == HttpURLConnection.HTTP_OK;
        }

        return false;
    }

    /**
     * Only the first call sets the time, so repeated header or stream reads keep the earliest
     * connect time.
     */
    protected void updateConnectTime() {
        if (connectTimeStamp == 0) {
            connectTimeStamp = AnaUtils.getCurrentUTCTimeInMillis();
        }
    }

    /**
     * Lets other classes record a failure so it appears in the next stats report.
     */
    protected void updateException(Exception e ) {
        lastException = e;
    }

    /**
     * Valid only after connect; a cache hit never uses a proxy, and any error while asking the
     * inner connection gives false.
     */
    @Override
    public boolean usingProxy() {
        if( !connected ) throw new IllegalStateException("Not connected");

        if (responseSource == 0)
            return false;

        try {
            if (connection != null) {
                return ((HttpURLConnection) connection).usingProxy();
            }
        }catch(Exception e){}

        return false;
    }
}
