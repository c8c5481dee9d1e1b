/*
 * Exercises the SDK's content provider through the application's ContentResolver and the SDK
 * helpers that read and write through it, under Robolectric. Each test starts the host in setUp
 * and writes rows with AnaFeedController or ContentValues updates on the feeds URI. It then reads
 * them back through the same provider or through the helper the SDK itself calls. Rows written
 * early in a test are what later steps in that test query, so the order of insert, update and
 * query matters. The VocAccelerator singleton outlives a test, so flags set in its cache are
 * cleared in tearDown.
 */
package com.akamai.android.sdk.internal;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.akamai.android.sdk.VocScope;
import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.model.AnaFeedItem;
import com.akamai.android.sdk.net.AkaHttpUtils;
import com.akamai.android.sdk.net.KeyStoreCipherHelper;
import com.akamai.android.sdk.net.VocAccelerator;
import com.akamai.android.sdk.util.AnaUtils;
import com.evtevio.onemercerapp.Host;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import javax.crypto.Cipher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** AnaContentProvider on its authority, used the way the SDK's own code uses it. */
@RunWith(RobolectricTestRunner.class)
public class AnaContentProviderTest {
    /**
     * createWebFeedItem is given this URL plus "?imformat=chrome", yet getUrl returns it bare, so
     * the stored URL has that query removed.
     */
    private static final String URL = "https://www.evtevio.com/images/a.jpg";
    private Application app;
    private ContentResolver resolver;

    @Before
    public void setUp() throws Exception {
        Host.start();
        app = RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
    }

    @After
    public void tearDown() {
        // The accelerator is a singleton of the sandbox: drop the flags a test set in its cache.
        VocAccelerator.getInstance().clearCapabilities();
    }

    /** A web item is inserted, found once ready (and then served from cache), and counted on feeditemcount. */
    @Test
    public void providerAnswersTheSdksInsertsQueriesAndCounts() {
        AnaFeedItem created = AnaFeedController.createWebFeedItem(app, URL + "?imformat=chrome", "a1", 2048);
        assertEquals(URL, created.getUrl());
        // Lookup by URL gives null before the update below marks the row ready, so
        // getWebFeedItemByUrl only returns ready items.
        assertNull(AnaFeedController.getWebFeedItemByUrl(app, URL));

        ContentValues ready = new ContentValues();
        ready.put("resourceready", true);
        // The id rides as the last URI segment, so no selection is passed; the return of 1
        // confirms exactly the "a1" row changed.
        assertEquals(1, resolver.update(Uri.withAppendedPath(AnaProviderContract.CONTENT_URI_FEEDS, "a1"), ready, null, null));
        AnaFeedItem web = AnaFeedController.getWebFeedItemByUrl(app, URL);
        assertEquals("a1", web.getId());
        assertEquals(2048, web.getSize());
        assertEquals(VocScope.WEBCONTENT, web.getScope());
        assertTrue(web.isResourceReady());
        // The cache check below is made only after the accelerator's use_cache flag is set in its
        // cache; tearDown clears it so later tests start without it.
        VocAccelerator.getInstance().putSecurePreferenceBooleanToCache("use_cache", true);
        assertTrue(AkaHttpUtils.isContentCached(URL));

        // The feeditemcount path answers with one row whose first column is the number of rows
        // matching the selection, here the single ready item, so 1.
        try (Cursor count = resolver.query(Uri.parse("content://" + AnaProviderContract.AUTHORITY + "/feeditemcount"),
                null, "resourceready=?", new String[]{"1"}, null)) {
            assertTrue(count.moveToFirst());
            assertEquals(1, count.getInt(0));
        }
    }

    /** The id clause the prune and purge paths delete by quotes each id, so only those rows go. */
    @Test
    public void idSelectionClauseDeletesOnlyTheNamedItems() {
        // "it's" holds a single quote, so the clause built below must escape it; hashing the id
        // into the URL keeps each item's URL distinct.
        for (String id : Arrays.asList("it's", "b2", "c3")) {
            AnaFeedController.createWebFeedItem(app, "https://www.evtevio.com/" + id.hashCode() + ".jpg", id, 1);
        }
        // getIdSelectionClause puts the ids into the clause itself, so no selection arguments
        // follow; "c3" is left out of the set and must survive.
        resolver.delete(AnaProviderContract.CONTENT_URI_FEEDS,
                AnaProviderContract.getIdSelectionClause(new HashSet<>(Arrays.asList("it's", "b2"))), null);

        assertNull(AnaFeedController.getAnaFeedItem(app, "it's"));
        assertNull(AnaFeedController.getAnaFeedItem(app, "b2"));
        assertEquals("c3", AnaFeedController.getAnaFeedItem(app, "c3").getId());
    }

    /** deleteFeed removes the row and records the id in deletedfeeds, which the status post reports. */
    @Test
    public void deletedFeedIsRecordedForTheServer() {
        AnaFeedController.createWebFeedItem(app, URL, "d1", 1);

        // deleteFeed returns the number of rows removed, which is 1 for the single "d1" item.
        assertEquals(1, AnaFeedController.deleteFeed(app, "d1", 1));

        assertNull(AnaFeedController.getAnaFeedItem(app, "d1"));
        // The deletedfeeds table holds the removed id in its _id column, one row per deletion.
        try (Cursor deleted = resolver.query(AnaProviderContract.DELETED_FEEDS_URI, null, "_id=?", new String[]{"d1"}, null)) {
            assertEquals(1, deleted.getCount());
        }
    }

    /** A content source the server's list no longer names is removed with its feeds (ManifestFiles.applyConfig). */
    @Test
    public void droppedContentSourceIsRemovedWithItsFeeds() throws Exception {
        // Two sources are registered first so that the second call below has one to drop.
        AnaServiceUtil.updateProviderList(app, new JSONArray("[" + source("news") + "," + source("video") + "]"));
        AnaFeedController.createWebFeedItem(app, URL, "v1", 1);
        ContentValues provider = new ContentValues();
        provider.put("provider", "video");
        // Setting the provider column to "video" ties this feed to that source, which is what
        // removal by source matches on.
        resolver.update(Uri.withAppendedPath(AnaProviderContract.CONTENT_URI_FEEDS, "v1"), provider, null, null);

        // The list now names only "news", so "video" and the feeds carrying provider "video" are
        // removed.
        AnaServiceUtil.updateProviderList(app, new JSONArray("[" + source("news") + "]"));

        assertEquals(Collections.singleton("news"), AnaServiceUtil.getContentSources(app).keySet());
        assertNull(AnaFeedController.getAnaFeedItem(app, "v1"));
    }

    /** The feeds filter URI finds an item by its title alone, and by summary then title with each value in its place. */
    @Test
    public void filterUriMatchesTitleAndSummary() {
        AnaFeedController.createWebFeedItem(app, URL, "f1", 1);
        ContentValues text = new ContentValues();
        text.put("title", "Budget news");
        text.put("summary", "Pensions rise");
        text.put("hidden", 0);
        resolver.update(Uri.withAppendedPath(AnaProviderContract.CONTENT_URI_FEEDS, "f1"), text, null, null);

        assertEquals("[f1]", filtered("title=Budget"));
        // The summary matches but the title "Sport" does not, and f1 is still found, so one
        // matching term is enough; swapping the values between columns would match neither.
        assertEquals("[f1]", filtered("summary=Pensions&title=Sport"));
    }

    /**
     * Collects the _id column of every row the filter URI returns, in cursor order, as a string
     * such as "[f1]"; no rows give "[]".
     */
    private String filtered(String query) {
        List<String> ids = new ArrayList<>();
        try (Cursor cursor = resolver.query(Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS_FILTER + "?" + query),
                null, null, null, null)) {
            while (cursor.moveToNext()) {
                ids.add(cursor.getString(cursor.getColumnIndex("_id")));
            }
        }
        return ids.toString();
    }

    /** Segments stored the way ManifestFiles stores them: only subscribed foreground ones are foreground segments. */
    @Test
    public void foregroundSegmentsAreTheSubscribedOnes() {
        // Arguments are subscribed then foreground: news is both, sport is foreground only, video
        // is subscribed only.
        segment("news", 1, 1);
        segment("sport", 0, 1);
        segment("video", 1, 0);

        // getFGSegments yields long names, so the single match appears as "news-long".
        assertEquals(Collections.singletonList("news-long"), AnaUtils.getFGSegments(app));
    }

    /**
     * Builds one content-source JSON object whose name and contentProvider are both the given
     * name, with autoSubscribe set.
     */
    private static String source(String name) {
        return "{\"name\":\"" + name + "\",\"contentProvider\":\"" + name + "\",\"icons\":\"\",\"autoSubscribe\":true}";
    }

    /**
     * Inserts one segment-subscription row with the long name formed as name plus "-long", zeroed
     * timestamps and empty httpts, so rows differ only in the two flags.
     */
    private void segment(String name, int subscribed, int foreground) {
        ContentValues values = new ContentValues();
        values.put("sgmntlname", name + "-long");
        values.put("sgmntsname", name);
        values.put("timestamp", 0L);
        values.put("httpts", "");
        values.put("downloadManifestTS", 0L);
        values.put("subscribed", subscribed);
        values.put("fgSegment", foreground);
        resolver.insert(AnaProviderContract.CONTENT_URI_SEGMENT_SUBSCRIPTION, values);
    }

    /** Cached HTTPS content written by SecureContentProcessor is what KeyStoreCipherHelper's decrypt cipher reads back. */
    @Test
    public void encryptedContentReadsBack() throws Exception {
        byte[] body = "<html>cached page</html>".getBytes(StandardCharsets.UTF_8);

        byte[] stored = new SecureContentProcessor(app).process(body);

        // The stored bytes must differ from the body, so the processor transformed them rather
        // than passing them through.
        assertFalse(Arrays.equals(body, stored));
        // Decrypting with the helper's DECRYPT_MODE cipher restores the original bytes, so writer
        // and reader agree on the cipher.
        assertArrayEquals(body, new KeyStoreCipherHelper(app).getCipher(Cipher.DECRYPT_MODE).doFinal(stored));
    }
}
