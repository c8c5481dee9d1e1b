/*
 * Robolectric tests that drive the cache service's work actions directly and check the results
 * through the content provider, the media directory, a local HTTP server's request log and the
 * broadcasts sent. Each test starts from a cleared cache and default settings, with one subscribed
 * segment, seg1, whose manifest the server serves. Cache state persists across tests, so setUp and
 * tearDown both reset it. The server records every path and If-Modified-Since header it sees,
 * answering manifests with a fixed item list and other paths with short text bodies.
 */
package com.akamai.android.sdk.internal;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.text.TextUtils;

import com.akamai.android.sdk.VocConfigBuilder;
import com.akamai.android.sdk.VocService;
import com.akamai.android.sdk.db.AnaContentProvider;
import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.net.AkaResponseHeaderParser;
import com.akamai.android.sdk.net.VocAccelerator;
import com.akamai.android.sdk.util.AnaDiskUtils;
import com.akamai.android.sdk.util.AnaUtils;
import com.akamai.android.sdk.util.VocUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** Background sync, manifests and prefetch, with the service's actions started behind the licence check. */
@RunWith(RobolectricTestRunner.class)
public class AnaCacheServiceTest {
    /**
     * Every preference a test here may set; the reset removes them all so one test's settings
     * never reach the next.
     */
    private static final String[] SETTINGS = {"skip_policy", "manifest_path", "prefetch_enabled", "hostname_filter_mode",
            "hostname_filter_list", "file_limit", "prefetch_storage_limit", "config_path", "config_ts"};
    /**
     * Written by the server's handler thread and read by the test thread, hence copy-on-write
     * lists.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final List<String> modifiedSince = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private String base;
    private Context app;
    private AnaCacheService service;

    @Before
    public void setUp() throws Exception {
        VocService.createVocService(RuntimeEnvironment.getApplication());
        // Registers the provider under its authority, so content resolver calls in the SDK and in
        // rows() reach it.
        Robolectric.setupContentProvider(AnaContentProvider.class, AnaProviderContract.AUTHORITY);
        // The SDK's singletons keep the Application of the sandbox's first test; the service runs in it.
        app = VocAccelerator.getInstance().getAppContext();
        // The system does not start the service here; the instance initializer attaches the shared
        // Application as its base context, so its work runs against the same storage and
        // preferences.
        service = new AnaCacheService() {
            {
                attachBaseContext(app);
            }
        };
        // Clears whatever an earlier test left before any data for this one is added.
        resetCacheAndSettings();
        // Port 0 lets the system choose a free port, read back for base; backlog 0 means the
        // system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            if (exchange.getRequestHeaders().containsKey("If-Modified-Since")) {
                modifiedSince.add(exchange.getRequestHeaders().getFirst("If-Modified-Since"));
            }
            // Example: a request for /a.css answers "content of /a.css", and any /manifests/ path
            // answers the seg1 manifest.
            byte[] body = (path.startsWith("/manifests/") ? manifest() : "content of " + path).getBytes();
            // max-age makes every answer cacheable for an hour.
            exchange.getResponseHeaders().set("Cache-Control", "max-age=3600");
            // The fixed length is sent before the body, so the stream must be closed after
            // writing, which the try block does.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // Download policy (network, battery) out of the way; the manifests come from the server above.
        AnaUtils.getSDKSharedPreferences(app).edit().putBoolean("skip_policy", true)
                .putString("manifest_path", base + "/manifests/").commit();
        // Subscribes seg1, the name used by the pushed notification and by the seg1.json manifest
        // file.
        ContentValues segment = new ContentValues();
        segment.put("sgmntlname", "News");
        segment.put("sgmntsname", "seg1");
        segment.put("timestamp", 0L);
        segment.put("httpts", "");
        segment.put("subscribed", 1);
        segment.put("downloadManifestTS", 0L);
        segment.put("fgSegment", 0);
        app.getContentResolver().insert(AnaProviderContract.CONTENT_URI_SEGMENT_SUBSCRIPTION, segment);
    }

    @After
    public void tearDown() {
        server.stop(0);
        resetCacheAndSettings();
    }

    /** The SDK's Application outlives each test: its cache, downloads and the settings used here start and end as new. */
    private void resetCacheAndSettings() {
        service.onHandleWork(new Intent("com.akamai.anaina.CLEAR_CACHE"));
        // Puts the download manager's sign-out flag back, since the singleton keeps it across
        // tests.
        AnaDownloadManager.getInstance(app).setSignOut(false);
        SharedPreferences.Editor editor = AnaUtils.getSDKSharedPreferences(app).edit();
        for (String key : SETTINGS) {
            editor.remove(key);
        }
        editor.commit();
    }

    /** Segment manifest seg1: a1 with its child c1, and b1 on another host (localhost). */
    private String manifest() {
        // Each item declares 20 bytes. b1 is served by the same server but under the host name
        // localhost, so a blacklist on that name can exclude it alone.
        return "[{\"uniqueId\":\"a1\",\"url\":\"" + base + "/a.css\",\"objectSize\":20,\"priority\":\"1\",\"children\":[\"c1\"]},"
                + "{\"uniqueId\":\"c1\",\"url\":\"" + base + "/c.png\",\"objectSize\":20,\"priority\":\"1\"},"
                + "{\"uniqueId\":\"b1\",\"url\":\"" + base.replace("127.0.0.1", "localhost") + "/b.css\",\"objectSize\":20}]";
    }

    /** The stored feed items by id, with "ready" once their content is cached and their parent after "<-". */
    private String rows() {
        // Ordered by id; an example entry is "c1 ready<-a1" for a cached child of a1.
        List<String> rows = new ArrayList<>();
        try (Cursor cursor = app.getContentResolver().query(AnaProviderContract.CONTENT_URI_FEEDS,
                new String[]{"_id", "resourceready", "parentid"}, null, null, "_id")) {
            while (cursor.moveToNext()) {
                rows.add(cursor.getString(0) + (cursor.getInt(1) == 1 ? " ready" : "")
                        + (TextUtils.isEmpty(cursor.getString(2)) ? "" : "<-" + cursor.getString(2)));
            }
        }
        return String.join(", ", rows);
    }

    private String mediaFiles() {
        String[] files = new File(AnaDiskUtils.getInternalStoragePath(app)).list();
        // The order of list() isn't defined, so names are sorted for a stable comparison.
        Arrays.sort(files);
        return Arrays.toString(files);
    }

    /** The events of the status broadcasts sent, in order. */
    private List<String> statuses() {
        List<String> events = new ArrayList<>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("com.akamai.android.sdk.ACTION_VOC_STATUS".equals(intent.getAction())) {
                // Each status intent carries one extra whose key names the event; a key ending in
                // "ACTION_VOC_STATUS.SYNC_START" becomes "STATUS.SYNC_START".
                events.add(intent.getExtras().keySet().iterator().next().replace("com.akamai.android.sdk.ACTION_VOC_", ""));
            }
        }
        return events;
    }

    private void writeManifest(String items) throws Exception {
        // Written straight into the data directory, so manifest parsing can be tested without a
        // download.
        Files.write(new File(VocUtils.getDataPath(app), "seg1.json").toPath(), items.getBytes());
    }

    /** An item cached the way foreground caching stores it, used as often as uses says. */
    private void cached(String id, int bytes, int uses) throws Exception {
        AnaFeedController.createWebFeedItem(app, base + "/" + id, id, bytes);
        // Cached through the same call foreground caching uses; then viewcount and accessts are
        // set to uses, so the least used item is known.
        AnaDownloadManager.getInstance(app).downloadFromInputStream(base + "/" + id, new ByteArrayInputStream(new byte[bytes]),
                id, new AkaResponseHeaderParser(Collections.singletonMap("Cache-Control", "max-age=3600")), bytes);
        ContentValues stats = new ContentValues();
        stats.put("viewcount", uses);
        stats.put("accessts", uses);
        app.getContentResolver().update(AnaProviderContract.FEEDSTATS_URI, stats, "_id=?", new String[]{id});
    }

    @Test
    public void pushedManifestIsPrefetchedThenPurgedAndCleared() throws Exception {
        // b1's host is blacklisted, so it is listed but never fetched: no /b.css request and no
        // ready flag.
        new VocConfigBuilder(app).setBlacklist(Collections.singleton("localhost"));
        service.onHandleWork(new Intent("com.akamai.anaina.NOTIFICATION_FILL_CACHE")
                .putExtra("notification", "{\"segments\":[{\"name\":\"seg1\",\"ts\":1}]}"));

        assertEquals(Arrays.asList("/manifests/seg1.json", "/a.css", "/c.png"), requests);
        assertEquals("a1 ready, b1, c1 ready<-a1", rows());
        assertEquals("[file_a1, file_c1]", mediaFiles());
        assertEquals("content of /c.png", new String(Files.readAllBytes(
                new File(AnaDiskUtils.getInternalStoragePath(app), "file_c1").toPath())));
        // MANIFEST_DOWNLOAD is reported between the sync's start and done.
        assertEquals(Arrays.asList("STATUS.SYNC_START", "MANIFEST_DOWNLOAD", "STATUS.SYNC_DONE"), statuses());

        ArrayList<String> purged = new ArrayList<>(Collections.singletonList("a1"));
        // Purging a1 by identifier also removes its child c1 and both files; b1 was never cached
        // and stays.
        service.onHandleWork(new Intent("com.akamai.anaina.PURGE_CACHE")
                .putExtra("purgeType", "identifierPurge").putStringArrayListExtra("purgeId", purged));
        assertEquals("b1", rows());
        assertEquals("[]", mediaFiles());

        // Clearing removes every row and the stored seg1.json manifest.
        service.onHandleWork(new Intent("com.akamai.anaina.CLEAR_CACHE"));
        assertEquals("", rows());
        assertFalse(new File(VocUtils.getDataPath(app), "seg1.json").exists());
    }

    /** The config is asked for with If-Modified-Since as an HTTP date, whatever the device's language. */
    @Test
    public void configRequestCarriesAnHttpDateUnderAnyLocale() {
        // A config_ts of 86400 must come out as the header asserted below, one day after the
        // epoch.
        AnaUtils.getSDKSharedPreferences(app).edit().putString("config_path", base + "/config.json")
                .putLong("config_ts", 86400).commit();
        Locale locale = Locale.getDefault();
        // A German default would give German day and month names if the formatter used it.
        Locale.setDefault(Locale.GERMANY);
        try {
            service.onHandleWork(new Intent("com.akamai.anaina.NOTIFICATION_FILL_CACHE")
                    .putExtra("notification", "{\"configuration\":2}"));
        } finally {
            // Restored in finally, so a failure can't leave other tests under the German locale.
            Locale.setDefault(locale);
        }
        assertEquals(Collections.singletonList("Fri, 02 Jan 1970 00:00:00 GMT"), modifiedSince);
    }

    /** Foreground caching keeps a body cut short out of the cache, and a call for an id another call is caching leaves it to that call. */
    @Test
    public void foregroundCachingStoresWholeBodiesOnce() throws Exception {
        AnaDownloadManager manager = AnaDownloadManager.getInstance(app);
        AkaResponseHeaderParser headers = new AkaResponseHeaderParser(Collections.singletonMap("Cache-Control", "max-age=3600"));
        AnaFeedController.createWebFeedItem(app, base + "/cut", "cut", 20);
        // The stream holds 10 of the declared 20 bytes, so the row stays without a ready flag.
        manager.downloadFromInputStream(base + "/cut", new ByteArrayInputStream(new byte[10]), "cut", headers, 20);
        assertEquals("cut", rows());

        // The first call for "slow" waits in its read until the two later calls are done.
        CountDownLatch reading = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        InputStream slow = new ByteArrayInputStream(new byte[20]) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                // Signals that the first call is inside its read, then blocks until released.
                reading.countDown();
                try {
                    release.await();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                return super.read(b, off, len);
            }
        };
        AnaFeedController.createWebFeedItem(app, base + "/slow", "slow", 20);
        Thread first = new Thread(() -> {
            try {
                manager.downloadFromInputStream(base + "/slow", slow, "slow", headers, 20);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
        first.start();
        // Waiting here makes sure the first call is in progress before the other two start.
        reading.await();
        manager.downloadFromInputStream(base + "/slow", new ByteArrayInputStream(new byte[20]), "slow", headers, 20);
        ByteArrayInputStream third = new ByteArrayInputStream(new byte[20]);
        manager.downloadFromInputStream(base + "/slow", third, "slow", headers, 20);
        release.countDown();
        first.join();

        // Nothing was read from the third stream, so that call left the caching to the first one.
        assertEquals(20, third.available());
        assertEquals("cut, slow ready", rows());
    }

    /** Items without a url or over the file limit are left out; an item that moved to a new parent stays. */
    @Test
    public void manifestParsingKeepsEveryListedItemAcrossSyncs() throws Exception {
        // big declares 2000000 bytes, over the limit set here, and nourl has no url; both are left
        // out.
        new VocConfigBuilder(app).individualFileLimit(1);
        writeManifest("[{\"uniqueId\":\"p\",\"url\":\"http://h/p\",\"children\":[\"c\"]},{\"uniqueId\":\"c\",\"url\":\"http://h/c\"},"
                + "{\"uniqueId\":\"big\",\"url\":\"http://h/big\",\"objectSize\":2000000},{\"uniqueId\":\"nourl\"}]");
        new AnaWebFeedContentParser(app).loadFeeds();
        // Ordered by id, so c sorts before its parent p.
        assertEquals("c<-p, p", rows());

        writeManifest("[{\"uniqueId\":\"q\",\"url\":\"http://h/q\",\"children\":[\"c\"]},{\"uniqueId\":\"c\",\"url\":\"http://h/c\"}]");
        new AnaWebFeedContentParser(app).loadFeeds();
        // p is no longer listed and is gone; c keeps its row, with q as its new parent.
        assertEquals("c<-q, q", rows());
    }

    /**
     * Prefetch pruning and foreground caching evict the least used items only until the cache fits its limit; a clear
     * frees all of it.
     */
    @Test
    public void evictionFreesOnlyWhatTheLimitNeeds() throws Exception {
        // About 107 bytes; three 30-byte items use 84% of it, over the 80% threshold where pruning starts.
        AnaUtils.getSDKSharedPreferences(app).edit().putString("prefetch_storage_limit", "0.0000001").commit();
        cached("often", 30, 9);
        cached("rare", 30, 1);
        cached("some", 30, 5);

        // rare, with the fewest uses, is pruned: its file is gone and it is listed as pending,
        // while 60 bytes stay cached.
        assertEquals(Collections.singleton("rare"), new AnaWebContentDownloader(app).getPendingIds());
        assertEquals("[file_often, file_some]", mediaFiles());

        cached("large", 50, 0);
        // Worked numbers: the limit is (long)(0.0000001 × 1073741824) = 107 bytes; adding 50 to
        // the 60 cached makes 110, so some (5 uses) goes before often (9), leaving 80.
        assertEquals("large ready, often ready", rows());
        assertEquals("[file_large, file_often]", mediaFiles());

        service.onHandleWork(new Intent("com.akamai.anaina.CLEAR_CACHE"));
        // After the clear nothing is used, so a single 100-byte item fits the 107-byte limit.
        cached("full", 100, 0);
        assertEquals("full ready", rows());
    }
}
