/*
 * Robolectric tests that pass WebResourceRequests to AkaWebViewL21Client.shouldInterceptRequest
 * and check the WebResourceResponse it gives back, against a loopback HttpServer that serves
 * /style.css (200, text/css) and /missing.css (404). setUp saves the default CookieHandler, starts
 * the server and calls DefaultProtocolInitializer.init so URL connections become
 * AkaURLConnections; tearDown stops the server and puts the CookieHandler back. The /style.css
 * handler records each request's referrer header, which shows that each fetch went through
 * AkaURLConnection.
 */
package com.akamai.android.sdk.net;

import android.database.Cursor;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.akamai.android.sdk.db.AnaContentProvider;
import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.net.webkit.AkaWebViewL21Client;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.CookieHandler;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * A WebView's GET of a known type answered by AkaWebViewL21Client from a server on
 * 127.0.0.1. The client opens URL connections, which the SDK's stream handler, installed once it
 * is registered, turns into AkaURLConnections. Registration stays refused here, so the test starts
 * behind it by installing the handler itself; that holds for the whole JVM, so surefire runs this
 * class in a JVM of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class AkaWebViewL21ClientTest {
    private HttpServer server;
    private String base;
    /** The client installs a process-wide cookie handler; the one before it is put back. */
    private CookieHandler cookieHandler;
    /** The Akamai-Referrer header of each request: AkaURLConnection sends it. */
    private final java.util.List<String> referrers = new java.util.ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Saved before any client is built, since the client replaces the process-wide default.
        cookieHandler = CookieHandler.getDefault();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/style.css", ex -> {
            referrers.add(ex.getRequestHeaders().getFirst("Akamai-Referrer"));
            byte[] body = "body { color: red }".getBytes("UTF-8");
            // The charset parameter becomes the CORS response's encoding, while the MIME type is
            // reported without it.
            ex.getResponseHeaders().add("Content-Type", "text/css; charset=UTF-8");
            ex.getResponseHeaders().add("X-Test", "yes");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.createContext("/missing.css", ex -> {
            byte[] body = "nope".getBytes("UTF-8");
            ex.sendResponseHeaders(404, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Called in every setUp; the handler it installs stays in place for the rest of the JVM.
        DefaultProtocolInitializer.init();
    }

    @After
    public void tearDown() {
        server.stop(0);
        CookieHandler.setDefault(cookieHandler);
    }

    /**
     * A bare GET that is not for the main frame, not a redirect and has no gesture; the headers
     * map decides whether the client treats it as simple or, with an Origin header, as CORS.
     */
    private static WebResourceRequest get(final String url, final Map<String, String> headers) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return headers; }
        };
    }

    @Test
    public void getOfKnownTypeIsAnsweredByClient() throws Exception {
        AkaWebViewL21Client client = new AkaWebViewL21Client();

        // a simple request: the resource is fetched when the WebView reads the response
        WebResourceResponse simple = client.shouldInterceptRequest(null,
                get(base + "/style.css", new HashMap<String, String>()));
        assertEquals("text/css", simple.getMimeType());
        // Reading the data is what triggers the fetch, so the first referrer is recorded here.
        assertEquals("body { color: red }", AkaURLConnectionTest.read(simple.getData()));

        // a CORS request is fetched at once and answered with the server's status and headers
        WebResourceResponse cors = client.shouldInterceptRequest(null,
                get(base + "/style.css", Collections.singletonMap("Origin", "http://127.0.0.1")));
        assertEquals(200, cors.getStatusCode());
        assertEquals("OK", cors.getReasonPhrase());
        assertEquals("text/css", cors.getMimeType());
        assertEquals("UTF-8", cors.getEncoding());
        // The JDK server's Headers class keeps only the first letter capitalised, so X-Test
        // arrives as X-test.
        assertEquals("yes", cors.getResponseHeaders().get("X-test"));
        assertEquals("body { color: red }", AkaURLConnectionTest.read(cors.getData()));
        // One request per response, and both carried the referrer header.
        assertEquals(2, referrers.size());
        assertNotNull(referrers.get(0));
        assertNotNull(referrers.get(1));
    }

    /**
     * A CORS request answered 404 is left to the WebView, and its connection is disconnected, which
     * also records its stats row.
     */
    @Test
    public void nonSuccessStatusIsLeftToWebViewAndConnectionClosed() throws Exception {
        // Registered only in this test, since only this test reads the stats rows.
        Robolectric.setupContentProvider(AnaContentProvider.class, AnaProviderContract.AUTHORITY);
        AkaWebViewL21Client client = new AkaWebViewL21Client();

        // null means the client leaves the request to the WebView.
        assertNull(client.shouldInterceptRequest(null,
                get(base + "/missing.css", Collections.singletonMap("Origin", "http://127.0.0.1"))));
        // The stats row is written in the background, so the SDK's queue is drained before it is
        // queried.
        AkaURLConnectionTest.drain();
        try (Cursor c = VocAccelerator.getInstance().getAppContext().getContentResolver().query(
                AnaProviderContract.HTTP_CONSUMPTION_STATS_URI, null, "url=?", new String[]{base + "/missing.css"}, null)) {
            assertTrue(c.moveToNext());
            assertEquals(404, c.getInt(c.getColumnIndex("respcode")));
        }
    }
}
