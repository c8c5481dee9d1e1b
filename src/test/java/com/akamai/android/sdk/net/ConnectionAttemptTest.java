/*
 * Runs single ConnectionAttempt passes against server sockets bound to loopback and checks what
 * actually reached those sockets. Before each run, owner() gives the active network a loopback DNS
 * server and writes chosen addresses for localhost into HostResolver's private static cache
 * through reflection. It then opens the owning AkaURLConnection with an empty claimed-address set
 * and a short read timeout. One test runs the attempt inline and inspects the exception it
 * recorded. The other submits the attempt to AkaURLConnection.executor, so the test thread is free
 * to act as the HTTP proxy the attempt is waiting on.
 */
package com.akamai.android.sdk.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;

import com.akamai.android.sdk.db.AnaContentProvider;
import com.akamai.android.sdk.db.AnaProviderContract;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * One multipath connection attempt for http(s)://localhost on the local DNS path, whose addresses
 * come from the resolver's cache (as after an earlier answer), against sockets on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionAttemptTest {
    /**
     * Serves as both the DNS server given to the network and the bind address of every test
     * socket.
     */
    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    @Before
    public void setUp() throws Exception {
        // Robolectric installs no content providers by itself, so this one is registered under its
        // authority before every test.
        Robolectric.setupContentProvider(AnaContentProvider.class, AnaProviderContract.AUTHORITY);
    }

    /** The owning connection, with the given addresses cached for localhost and none claimed yet. */
    private static AkaURLConnection owner(String url, String... addresses) throws Exception {
        Context context = VocAccelerator.getInstance().getAppContext();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The link's only DNS server is loopback; it is attached to whatever network the shadow
        // reports as active.
        LinkProperties link = new LinkProperties();
        link.setDnsServers(Collections.singletonList(LOOPBACK));
        shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), link);

        // The cache is a private static field, so it is read with get(null), and its private store
        // method is looked up by its exact parameter types; renaming either makes this helper
        // throw before any test logic runs.
        Field field = HostResolver.class.getDeclaredField("localCache");
        field.setAccessible(true);
        Object cache = field.get(null);
        Method store = cache.getClass().getDeclaredMethod("store", String.class, int.class, List.class, long.class);
        store.setAccessible(true);
        // Stores the addresses in the order given as A records for localhost, with 60000L as the
        // last argument.
        store.invoke(cache, "localhost", DnsConfig.TYPE_A, Arrays.asList(addresses), 60000L);

        AkaURLConnection c = VocAccelerator.getInstance().openAkaUrlConnection(new URL(url), false);
        // A fresh empty set means no address has been claimed yet; tests add an address to it to
        // mark it as taken by a competing attempt.
        c.mIPTested = new HashSet<>();
        // A 300 ms read timeout keeps the silent-server test short, since every read there ends in
        // a timeout.
        c.setReadTimeout(300);
        return c;
    }

    /** After the first address fails, a second one that the competing attempt claimed is skipped. */
    @Test
    public void failedAddressIsNotRetriedWhenTheNextIsClaimed() throws Exception {
        // The server never calls accept until after the run, so the attempt's connections finish
        // in the backlog and wait unanswered.
        try (ServerSocket server = new ServerSocket(0, 5, LOOPBACK)) {
            // The server never answers, so each connection ends in a read timeout.
            AkaURLConnection c = owner("http://localhost:" + server.getLocalPort() + "/page", "127.0.0.1", "::1");
            // Marks the second cached address as already claimed before the attempt starts.
            c.mIPTested.add("::1");
            ConnectionAttempt attempt = new ConnectionAttempt(c, 1, "", 1);
            attempt.run();

            assertTrue(String.valueOf(attempt.getException()), attempt.getException() instanceof SocketTimeoutException);
            // Exactly one queued connection must exist: the first accept takes it, and the second
            // must time out after 500 ms.
            server.setSoTimeout(500);
            server.accept().close();
            try {
                server.accept().close();
                fail("127.0.0.1 was connected to a second time");
            } catch (SocketTimeoutException expected) {
            }
        }
    }

    /** HTTPS through an HTTP proxy: after CONNECT, the TLS handshake goes over the tunnel. */
    @Test
    public void httpsThroughAProxyUsesTheTunnel() throws Exception {
        int closedPort;
        // Binding and at once closing a socket yields a port nobody listens on, so only the route
        // through the proxy can get anywhere.
        try (ServerSocket s = new ServerSocket(0, 1, LOOPBACK)) {
            closedPort = s.getLocalPort();
        }
        try (ServerSocket proxy = new ServerSocket(0, 1, LOOPBACK)) {
            AkaURLConnection c = owner("https://localhost:" + closedPort + "/page", "127.0.0.1");
            c.setProxy(new Proxy(Proxy.Type.HTTP, proxy.getLocalSocketAddress()));
            // Runs on the executor because the attempt blocks waiting for the CONNECT reply, which
            // this thread must write.
            AkaURLConnection.executor.submit(new ConnectionAttempt(c, 1, "", 1));

            // The 5 s limits turn a missing CONNECT or handshake into a test failure instead of a
            // hang.
            proxy.setSoTimeout(5000);
            try (Socket tunnel = proxy.accept()) {
                tunnel.setSoTimeout(5000);
                InputStream in = tunnel.getInputStream();
                StringBuilder head = new StringBuilder();
                // Reads one byte at a time up to the blank line that ends the request head, or
                // until the stream closes, so that no byte after the head is consumed here.
                for (int b; !head.toString().endsWith("\r\n\r\n") && (b = in.read()) != -1; ) {
                    head.append((char) b);
                }
                // The CONNECT target is the URL's host and the closed port, followed by a space
                // before the protocol version.
                assertTrue(head.toString(), head.toString().startsWith("CONNECT localhost:" + closedPort + " "));
                // After this 200 reply the attempt is expected to start TLS on the same socket.
                tunnel.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));

                // 22 starts a TLS handshake record; -1 would mean the tunnel was closed.
                assertEquals(22, in.read());
            }
        }
    }
}
