/*
 * Checks that the app's Application class starts the SDK, and that settings made through
 * VocConfigBuilder are what the SDK's deciding code reads back. That covers the host filter,
 * download policy, eviction order, file limit and server. setUp starts the host; each test then
 * builds its own AnaDownloadPolicyManager or queries the provider so it sees the values just
 * written. Logger tests read Robolectric's ShadowLog for the "VocSdk" tag, and tearDown restores
 * DEBUG because the level is static and would carry into the next test. The helpers insert feed
 * rows with chosen view counts and access times and list ids in eviction order.
 */
package com.akamai.android.sdk.internal;

import android.app.Application;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.util.Log;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.VocConfigBuilder;
import com.akamai.android.sdk.VocContentRelevance;
import com.akamai.android.sdk.VocNetworkPreference;
import com.akamai.android.sdk.VocService;
import com.akamai.android.sdk.db.AnaContentProvider;
import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.model.AkaEvictionStrategy;
import com.akamai.android.sdk.net.VocAccelerator;
import com.akamai.android.sdk.util.AnaUtils;
import com.evtevio.onemercerapp.Host;
import com.evtevio.onemercerapp.OneMercerApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The app's Application starts and configures the SDK; Logger levels. */
@RunWith(RobolectricTestRunner.class)
public class SdkStartTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        Host.start();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // OneMercerApp.onCreate sets DEBUG at every start; the sandbox keeps the SDK's statics.
        Logger.setLevel(Logger.LEVEL.DEBUG);
    }

    /** OneMercerApp.onCreate started the SDK, unregistered (no licence key), with the app's blacklist in force. */
    @Test
    public void appStartsTheSdkWithItsBlacklist() throws Exception {
        assertTrue(app instanceof OneMercerApp);
        // The contract's authority must resolve to the SDK's provider class, declared for the app.
        ProviderInfo provider = app.getPackageManager().resolveContentProvider(AnaProviderContract.AUTHORITY, 0);
        assertEquals(AnaContentProvider.class.getName(), provider.name);
        assertTrue(VocAccelerator.getInstance().getAppContext() instanceof OneMercerApp);
        // The accelerator's start task ran to its end (a session id is drawn after the other steps).
        VocAccelerator.getInstance().getHandler().submit(() -> { }).get(10, TimeUnit.SECONDS);
        // The id must be "B" or "F", then "G_", then 36 lowercase hex digits and dashes.
        assertTrue(VocAccelerator.getInstance().getSessionId().matches("[BF]G_[0-9a-f-]{36}"));
        assertFalse(VocService.createVocService(app).getRegistrationStatus().isActive());
        assertEquals(Logger.LEVEL.DEBUG, Logger.getCurrentLogLevel());

        AnaDownloadPolicyManager policy = new AnaDownloadPolicyManager(app);
        // With the app's blacklist in force, a URL on a listed host is refused while the app's own
        // image host passes.
        assertFalse(policy.isHostAllowed("https://edge.api.brightcove.com/playback/v1/accounts/1/videos/2"));
        assertTrue(policy.isHostAllowed("https://www.evtevio.com/images/a.jpg"));
    }

    /** Each setter's value is read back where the SDK decides: host filter, relevance, network, charging, file limit, server. */
    @Test
    public void settersChangeTheSdksDecisions() {
        VocConfigBuilder config = new VocConfigBuilder(app);
        AnaDownloadPolicyManager policy = new AnaDownloadPolicyManager(app);

        config.setWhitelist(Collections.singleton("https://cdn.evtevio.com/feed"));
        // The whitelist entry is https with a path, yet an http URL on the upper-case host with
        // another path is allowed, so only the host is compared, ignoring case.
        assertTrue(policy.isHostAllowed("http://CDN.evtevio.com/a.jpg"));
        assertFalse(policy.isHostAllowed("https://www.evtevio.com/a.jpg"));

        config.contentRelevance(VocContentRelevance.HIGHLYFOCUSED);
        // HIGHLYFOCUSED accepts priorities up to PRIORITY_HIGH_MAX and refuses the next value
        // above it.
        assertTrue(policy.isAcceptedPriority(AnaDownloadPolicyManager.PRIORITY_HIGH_MAX));
        assertFalse(policy.isAcceptedPriority(AnaDownloadPolicyManager.PRIORITY_HIGH_MAX + 1));

        // Charging is not required and the battery floor is 0, so only the network preference can
        // refuse here.
        config.networkPreference(VocNetworkPreference.NODOWNLOAD).prefetchOnlyWhenCharging(false)
                .minBatteryLevelForPrefetch(0);
        assertEquals(AnaDownloadPolicyManager.POLICY_DOWNLOAD_NOT_PERMITTED, policy.isDownloadPermitted());
        config.prefetchOnlyWhenCharging(true);
        // Once charging is required, the charging result is reported instead of the network
        // refusal, so charging is checked before the network preference.
        assertEquals(AnaDownloadPolicyManager.POLICY_NOT_CHARGING, policy.isDownloadPermitted());

        config.individualFileLimit(2).disableAutoPrefetch().serverIpAddress("127.0.0.1");
        // The limit is set in megabytes and read back in bytes: 2 becomes 2 * 1048576 = 2097152.
        assertEquals(2 * 1048576L, AnaUtils.getIndividualFileLimit(app));
        assertFalse(AnaUtils.isPrefetchAllowed(app));
        assertEquals("127.0.0.1", AnaUtils.getVocServer(app));
    }

    /** The eviction strategy set through the builder orders the cached items the way eviction walks them. */
    @Test
    public void evictionStrategyOrdersWhatIsEvictedFirst() {
        // Arguments are view count then access time: often-old has most views but the earliest
        // access, and the two rare items tie on one view.
        insert("often-old", 9, 100);
        insert("rare-new", 1, 300);
        insert("rare-old", 1, 200);
        VocConfigBuilder config = new VocConfigBuilder(app);

        config.evictionStrategy(AkaEvictionStrategy.Least_Frequently_Used);
        // Least frequently used orders by view count, then breaks the tie at 1 by access time, 200
        // before 300, leaving often-old last.
        assertEquals("[rare-old, rare-new, often-old]", evictionOrder());
        config.evictionStrategy(AkaEvictionStrategy.Least_Recently_Used);
        // Least recently used orders by access time alone: 100, 200, 300.
        assertEquals("[often-old, rare-old, rare-new]", evictionOrder());
    }

    /** Logger drops messages below the level set; dd (detail) is shown only at VERBOSE. */
    @Test
    public void loggerLevelFiltersOutput() {
        // Earlier output is cleared, and only messages starting with "t" are kept below, so other
        // SDK logging does not count.
        ShadowLog.clear();
        Logger.setLevel(Logger.LEVEL.ERROR);
        Logger.d("t1 debug");
        Logger.e("t2 error");
        Logger.setLevel(Logger.LEVEL.DEBUG);
        Logger.d("t3 debug");
        // This dd call at DEBUG is dropped; only the one at VERBOSE below is shown, as its two
        // parts joined.
        Logger.dd("t4 ", "detail");
        Logger.setLevel(Logger.LEVEL.VERBOSE);
        Logger.dd("t5 ", "detail");

        List<String> shown = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("VocSdk")) {
            if (item.msg.startsWith("t")) {
                shown.add(item.type + " " + item.msg);
            }
        }
        // Each shown line is its Log priority code then its message, in the order logged.
        assertEquals(Log.ERROR + " t2 error, " + Log.DEBUG + " t3 debug, " + Log.VERBOSE + " t5 detail",
                String.join(", ", shown));
    }

    /** The sdk.properties switches logConfig and logContent dump the settings and the cached rows. */
    @Test
    public void loggerDumpsConfigurationAndContent() {
        insert("dumped", 0, 0);
        ShadowLog.clear();

        Logger.logCurrentConfiguration(app);
        Logger.logExistingContent(app);

        StringBuilder out = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("VocSdk")) {
            out.append(item.msg).append('\n');
        }
        assertTrue(out.toString(), out.toString().contains("AnaUtils: Server setting voc-server.example\n"));
        // The row inserted above appears with ready 0 and size 10, the size insert passes to
        // createWebFeedItem.
        assertTrue(out.toString(), out.toString().contains("Logger: id: dumped, url: https://www.evtevio.com/dumped.jpg, ready: 0, size: 10\n"));
    }

    /**
     * Creates a 10-byte web item whose URL is built from the id, then sets its view count and
     * access time through the feed-stats URI, matched on _id.
     */
    private void insert(String id, int viewCount, long accessTs) {
        AnaFeedController.createWebFeedItem(app, "https://www.evtevio.com/" + id + ".jpg", id, 10);
        ContentValues values = new ContentValues();
        values.put("viewcount", viewCount);
        values.put("accessts", accessTs);
        app.getContentResolver().update(AnaProviderContract.FEEDSTATS_URI, values, "_id=?", new String[]{id});
    }

    /** The query AbstractContentDownloader.getEvictionIds runs, in the strategy's sort order. */
    private String evictionOrder() {
        List<String> ids = new ArrayList<>();
        // Only rows with persisttoexpiration at 0 are listed, sorted by the order of the strategy
        // currently stored.
        try (Cursor cursor = app.getContentResolver().query(AnaProviderContract.CONTENT_URI_FEEDS, null,
                "persisttoexpiration=0", null, AnaUtils.getEvictionStrategy(app).getSortOrder())) {
            while (cursor.moveToNext()) {
                ids.add(cursor.getString(cursor.getColumnIndex("_id")));
            }
        }
        return ids.toString();
    }
}
