/*
 * Robolectric tests that send HttpURLConnection requests through AkaURLConnection to
 * com.sun.net.httpserver servers on loopback and check bodies, headers, cache answers, error
 * streams and httpstats rows. setUp registers the content provider, starts the HTTP server with
 * /page.txt (ETag, Last-Modified, max-age=60, 304 on a matching If-None-Match) and /missing (404),
 * then drains the SDK's queue. The requests list and the volatile etag are shared between server
 * threads and the test. cachePage fills the cache as foreground caching would and then clears
 * requests, so later counts cover only new traffic. HTTPS tests start a second server on demand,
 * and tearDown stops both.
 */
package com.akamai.android.sdk.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Base64;

import com.akamai.android.sdk.db.AnaContentProvider;
import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.internal.AnaDownloadManager;
import com.akamai.android.sdk.util.AnaUtils;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import standin.AwsServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * HttpURLConnection traffic through AkaURLConnection, opened with
 * VocAccelerator.openAkaUrlConnection against a server on 127.0.0.1 (the stream handler factory is
 * installed only once the SDK is registered, and registration stays refused here).
 */
@RunWith(RobolectricTestRunner.class)
public class AkaURLConnectionTest {
    /**
     * Sent as the Last-Modified header and expected back as If-Modified-Since when the cached copy
     * is revalidated.
     */
    private static final String LAST_MODIFIED = "Tue, 01 Dec 2020 10:00:00 GMT";

    private HttpServer server;
    private String base;
    /** An HTTPS server on 127.0.0.1 whose certificate only the caller's socket factory trusts. */
    private HttpsServer https;
    /**
     * Set by startHttps; its socket factory is given to connections so they accept the HTTPS
     * server's certificate.
     */
    private SSLContext tls;
    /** The headers of every request the server answered, in order. */
    private final List<Headers> requests = new CopyOnWriteArrayList<>();
    /** The ETag /page.txt answers with. */
    private volatile String etag = "\"v1\"";

    @Before
    public void setUp() throws Exception {
        // Registers the provider under the contract's authority so the SDK's stats inserts and the
        // test's queries reach it in this sandbox.
        Robolectric.setupContentProvider(AnaContentProvider.class, AnaProviderContract.AUTHORITY);
        // Port 0 picks a free port; a backlog of 0 leaves the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/page.txt", ex -> {
            // Headers are recorded before answering, so both 200 and 304 answers count in
            // requests.
            requests.add(ex.getRequestHeaders());
            ex.getResponseHeaders().add("ETag", etag);
            ex.getResponseHeaders().add("Last-Modified", LAST_MODIFIED);
            ex.getResponseHeaders().add("Cache-Control", "max-age=60");
            // Only an exact match with the current etag gets 304 with no body (length -1); once
            // etag changes, the old validator no longer matches and the full 200 is sent.
            if (etag.equals(ex.getRequestHeaders().getFirst("If-None-Match"))) {
                ex.sendResponseHeaders(304, -1);
                ex.close();
                return;
            }
            ex.getResponseHeaders().add("Content-Type", "text/plain");
            ex.getResponseHeaders().add("X-Test", "yes");
            send(ex, 200, "hello network");
        });
        server.createContext("/missing", ex -> {
            requests.add(ex.getRequestHeaders());
            send(ex, 404, "nope");
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Waits for background work queued by earlier tests, so its rows are written before this
        // test counts its own.
        drain();
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server at once.
        server.stop(0);
        if (https != null) {
            https.stop(0);
        }
    }

    /** Starts the HTTPS server, which answers /secure.txt; returns its base URL. */
    private String startHttps() throws Exception {
        // The server and callers share this one SSLContext, so tls.getSocketFactory() accepts the
        // certificate the server presents.
        tls = AwsServer.sslContext();
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/secure.txt", ex -> send(ex, 200, "hello tls"));
        https.start();
        return "https://127.0.0.1:" + https.getAddress().getPort();
    }

    private static void send(HttpExchange ex, int code, String body) throws IOException {
        // The content length passed to sendResponseHeaders is the UTF-8 byte count, not the
        // character count; close ends the exchange.
        byte[] bytes = body.getBytes("UTF-8");
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    /**
     * Reads to end of stream in 1 KB chunks, closes the stream and decodes the bytes as UTF-8; the
     * WebView test reuses it.
     */
    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }

    /** Waits until the SDK's background tasks submitted so far (stats rows, feed updates) have run. */
    static void drain() throws Exception {
        // An empty task is submitted and awaited for up to 10 s; a timeout throws and fails the
        // test.
        VocAccelerator.getInstance().getHandler().submit(() -> { }).get(10, TimeUnit.SECONDS);
    }

    /**
     * true asks for foreground caching, which also lets the cache answer (the use_cache capability
     * would come from the server after registration).
     */
    private AkaURLConnection open(String path) throws IOException {
        return VocAccelerator.getInstance().openAkaUrlConnection(new URL(base + path), true);
    }

    /** The respcode and downloadtype of the httpstats rows of a URL, e.g. "200 CACHE_MISS|". */
    private String stats(String path) {
        // Queried through the SDK's own context, since that is the one whose provider the rows are
        // written through.
        Context context = VocAccelerator.getInstance().getAppContext();
        StringBuilder rows = new StringBuilder();
        // Ordered by _id so rows come out in insertion order; with no rows the result is the empty
        // string.
        try (Cursor c = context.getContentResolver().query(AnaProviderContract.HTTP_CONSUMPTION_STATS_URI,
                null, "url=?", new String[]{base + path}, "_id")) {
            while (c.moveToNext()) {
                rows.append(c.getInt(c.getColumnIndex("respcode"))).append(' ')
                        .append(c.getString(c.getColumnIndex("downloadtype"))).append('|');
            }
        }
        return rows.toString();
    }

    /**
     * Stores /page.txt as the SDK's foreground caching does once a response has been read (that step
     * itself runs only while registered, so the test calls what it calls).
     */
    private void cachePage() throws Exception {
        AkaURLConnection c = open("/page.txt");
        // The body is read once from the network and then handed to downloadFromInputStream with
        // the response headers, so the stored copy keeps ETag, Last-Modified and max-age=60.
        byte[] body = read(c.getInputStream()).getBytes("UTF-8");
        AnaDownloadManager.getInstance(VocAccelerator.getInstance().getAppContext()).downloadFromInputStream(
                c.mUrlString, new ByteArrayInputStream(body), null,
                new AkaResponseHeaderParser(c.getResponseHeaders(true)), body.length);
        // The drain comes before requests.clear(), so the storing work has finished and only the
        // requests of the test itself are counted afterwards.
        drain();
        requests.clear();
    }

    @Test
    public void getReturnsServerBodyAndHeadersAndRecordsStatsRow() throws Exception {
        AkaURLConnection c = open("/page.txt");

        assertEquals(200, c.getResponseCode());
        assertEquals("hello network", read(c.getInputStream()));
        assertEquals("yes", c.getHeaderField("X-Test"));
        assertEquals("text/plain", c.getContentType());
        assertFalse(c.isResponseFromCache());
        // requests.get(0) is the only request this test makes; the referrer header carries the
        // app's package name.
        assertEquals(VocAccelerator.sPackageName, requests.get(0).getFirst("Akamai-Referrer"));
        drain();
        // The row is written in the background, so the queue is drained before it is read.
        assertEquals("200 CACHE_MISS|", stats("/page.txt"));
    }

    @Test
    public void cachedContentIsAnsweredFromCacheAndRevalidatedAsHeadersSay() throws Exception {
        cachePage();

        AkaURLConnection fresh = open("/page.txt");
        // Within max-age the cache answers without any request reaching the server, so requests
        // stays empty.
        assertEquals("hello network", read(fresh.getInputStream()));
        assertTrue(fresh.isResponseFromCache());
        assertEquals("\"v1\"", fresh.getHeaderField("ETag"));
        assertEquals(0, requests.size());

        // no-cache on the request: the copy is revalidated, and the 304 lets it be served
        AkaURLConnection revalidated = open("/page.txt");
        // no-cache makes the connection send the stored validators; the server's 304 lets the
        // cached body be served with status 200.
        revalidated.setRequestProperty("Cache-Control", "no-cache");
        assertEquals(200, revalidated.getResponseCode());
        assertEquals("hello network", read(revalidated.getInputStream()));
        assertTrue(revalidated.isResponseFromCache());
        assertEquals(1, requests.size());
        assertEquals("\"v1\"", requests.get(0).getFirst("If-None-Match"));
        assertEquals(LAST_MODIFIED, requests.get(0).getFirst("If-Modified-Since"));

        // a changed ETag makes the server answer 200, and the network response is served
        etag = "\"v2\"";
        AkaURLConnection changed = open("/page.txt");
        changed.setRequestProperty("Pragma", "no-cache");
        assertEquals("hello network", read(changed.getInputStream()));
        assertFalse(changed.isResponseFromCache());
        assertEquals(2, requests.size());
    }

    @Test
    public void errorStatusComesBackThroughErrorStream() throws Exception {
        AkaURLConnection c = open("/missing");

        assertEquals(404, c.getResponseCode());
        InputStream error = c.getErrorStream();
        // The 404 body comes back wrapped in AkaErrorStream rather than from getInputStream.
        assertTrue(error instanceof AkaErrorStream);
        assertEquals("nope", read(error));
        // disconnect and then drain before the stats row is read; the row carries the 404.
        c.disconnect();
        drain();
        assertEquals("404 CACHE_MISS|", stats("/missing"));
    }

    @Test
    public void revalidationSendsWeakETagAsServerSentIt() throws Exception {
        etag = "W/\"v1\"";
        cachePage();

        AkaURLConnection c = open("/page.txt");
        c.setRequestProperty("Cache-Control", "no-cache");
        assertEquals("hello network", read(c.getInputStream()));
        // The W/ prefix is sent in If-None-Match exactly as the server sent it.
        assertEquals("W/\"v1\"", requests.get(0).getFirst("If-None-Match"));
        assertTrue(c.isResponseFromCache());
    }

    @Test
    public void successfulResponseHasNoErrorStream() throws Exception {
        AkaURLConnection c = open("/page.txt");

        assertEquals(200, c.getResponseCode());
        assertNull(c.getErrorStream());
    }

    @Test
    public void postWhoseBodyCannotBeSentFailsConnect() throws Exception {
        int port;
        // Binding port 0 and closing the socket right away yields a port nothing listens on, so
        // connecting is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        // false: no foreground caching, so the request has to go to the network.
        AkaURLConnection c = VocAccelerator.getInstance().openAkaUrlConnection(new URL("http://127.0.0.1:" + port + "/form"), false);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        // The body is written before connect; connect then fails with ConnectException.
        c.getOutputStream().write("a=1".getBytes("UTF-8"));

        assertThrows(ConnectException.class, c::connect);
    }

    @Test
    public void callerSocketFactoryIsUsedForHostWithStoredWinnerIp() throws Exception {
        String secureBase = startHttps();
        AkaMultiPathHandler multiPath = VocAccelerator.getInstance().getMultiPathHandler();
        // With a stored winner IP for the host, the request takes the multipath route, and the
        // test checks that the caller's socket factory still applies there.
        multiPath.addWinner("127.0.0.1", "127.0.0.1", 1);
        try {
            AkaURLConnection c = VocAccelerator.getInstance().openAkaUrlConnection(new URL(secureBase + "/secure.txt"), false);
            c.setSSLSocketFactory(tls.getSocketFactory());
            assertEquals("hello tls", read(c.getInputStream()));
        } finally {
            // Removed in finally so the winner does not reach other tests sharing the handler.
            multiPath.removeWinningIp("127.0.0.1");
        }
    }

    /**
     * Cached HTTPS content whose key is still the keystore-wrapped blob (flagged in use) while the
     * keystore cannot be loaded, as under Robolectric: it cannot be decrypted, so it comes from the
     * network.
     */
    @Test
    public void cachedSecureContentWithKeyStillWrappedIsFetchedFromNetwork() throws Exception {
        String url = startHttps() + "/secure.txt";
        Context context = VocAccelerator.getInstance().getAppContext();
        byte[] body = "cached copy".getBytes("UTF-8");
        // The HTTPS URL is cached first with max-age=60, so without the key change below it would
        // be served from the cache.
        AnaDownloadManager.getInstance(context).downloadFromInputStream(url, new ByteArrayInputStream(body), null,
                new AkaResponseHeaderParser(Collections.singletonMap("Cache-Control", "max-age=60")), body.length);
        drain();
        SharedPreferences prefs = AnaUtils.getSDKSharedPreferences(context);
        // The current key is saved so finally can restore it; it is then replaced by a blob that
        // only the keystore could unwrap, and ks_in_use is set.
        String key = prefs.getString("skey", null);
        prefs.edit().putString("skey", Base64.encodeToString(new byte[256], Base64.NO_WRAP)).putBoolean("ks_in_use", true).commit();
        try {
            AkaURLConnection c = VocAccelerator.getInstance().openAkaUrlConnection(new URL(url), true);
            c.setSSLSocketFactory(tls.getSocketFactory());
            assertEquals("hello tls", read(c.getInputStream()));
            // The response must not come from the cache, since the stored copy cannot be
            // decrypted.
            assertFalse(c.isResponseFromCache());
        } finally {
            // The SDK keeps its first context, so its preferences and the key outlive this test.
            prefs.edit().putString("skey", key).remove("ks_in_use").commit();
        }
    }

    @Test
    public void statsUpdateTakesTtfbAsLong() throws Exception {
        // A row built by hand; each key's prefix (s_, i_, l_) gives its type, and ttfb goes in as
        // a Long.
        AkaHttpStatsCollector row = new AkaHttpStatsCollector(base + "/beacon");
        row.insert("s_type", "CACHE_MISS");
        row.insert("i_responseCode", 200);
        row.insert("s_sent_request", 1000L);
        row.insert("s_rcvd_response", 1100L);
        row.insert("s_read_start_time", 1100L);
        row.insert("s_connect_time", 1050L);
        row.insert("l_timeStamp", 1000L);
        row.insert("l_ttfb", 100L);
        row.insert("l_contentLength", 10L);
        row.insert("l_duration", 200L);

        AkaHttpUtils.updateHttpStats(row);
        // Only respcode and downloadtype are checked, proving that updateHttpStats wrote the row
        // with a long ttfb.
        assertEquals("200 CACHE_MISS|", stats("/beacon"));
    }
}
