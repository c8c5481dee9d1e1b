/*
 * Drives the app under Robolectric from the launcher intent through the splash and home screens.
 * It checks the rows the home list renders and the rows the database holds afterwards, then covers
 * pull to refresh and the error page when the content call cannot connect. Each test begins with
 * Host.start, which points AppConfig.serviceBaseUrl at the shared content server. tearDown then
 * clears offline mode and ApiClient's cached client so a redirected base URL cannot leak into the
 * next test. The static helpers here walk drawer adapters, list rows and view trees, while
 * Host.next and Host.settle move between screens and let replies reach the main looper.
 */
package com.evtevio.onemercerapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evtevio.onemercerapp.activities.articles.ArticleDetailsAct;
import com.evtevio.onemercerapp.activities.brightcoveplayer.BrightCovePlayerActivity;
import com.evtevio.onemercerapp.activities.dashboard.HomeScreenActivity;
import com.evtevio.onemercerapp.activities.error_page.ErrorPageActivity;
import com.evtevio.onemercerapp.activities.splash.SplashActivity;
import com.evtevio.onemercerapp.activities.video_listing.VideoListingActivity;
import com.evtevio.onemercerapp.adapters.homescreen.HomeScreenAdapter;
import com.evtevio.onemercerapp.model.ContentSection;
import com.evtevio.onemercerapp.model.HomePageContent;
import com.evtevio.onemercerapp.model.VideoEntry;
import com.evtevio.onemercerapp.model.VideoItem;
import com.evtevio.onemercerapp.network.ApiClient;
import com.evtevio.onemercerapp.util.AppConfig;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import standin.ContentServer;

import static com.evtevio.onemercerapp.Screens.db;
import static com.evtevio.onemercerapp.Screens.filled;
import static com.evtevio.onemercerapp.Screens.home;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Start, home feed and error page: from the launcher to the home screen, what it
 * shows and stores, pull to refresh, and the error page when the content call fails.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h820dp-xxhdpi")
public class HomeFeedTest {
    /**
     * Expected titles of the first four feed rows in order: one test checks that each row starts
     * with its entry, another that each appears anywhere in the list.
     */
    static final String[] HOME_ARTICLES = {"The Rising Cost of Care and What Employers Can Do",
            "Skills for the Digital Workplace", "Saving for a Longer Life", "Money Worries at Work"};

    @Before
    public void setUp() throws Exception {
        // Host.start registers the manifest's content providers on every call, but starts its
        // servers only while their static fields are null, so all tests in a run share one content
        // server.
        Host.start();
    }

    /** The cached Retrofit keeps the address it was built with; a test that moves it drops the cache. */
    @After
    public void tearDown() throws Exception {
        // AppConfig.offlineMode is static, so it is reset here to keep one test's offline state
        // out of every later test.
        AppConfig.offlineMode = false;
        forgetApiClient();
    }

    /**
     * Nulls ApiClient's static retrofit and apiService fields by reflection; the field names must
     * match ApiClient's or ReflectionHelpers throws.
     */
    static void forgetApiClient() {
        ReflectionHelpers.setStaticField(ApiClient.class, "retrofit", null);
        ReflectionHelpers.setStaticField(ApiClient.class, "apiService", null);
    }

    /** Points the app's API client at this base URL. */
    static void pointApiAt(String baseUrl) {
        // The cached client is dropped so it cannot keep using an address it was built with before
        // the new base URL is set.
        forgetApiClient();
        AppConfig.serviceBaseUrl = baseUrl;
    }

    /**
     * The intent the launcher sends for this package, resolved from the manifest's launcher
     * activity; startRegistersTheStoreAndOpensHome expects it to open SplashActivity.
     */
    static Intent launcher() {
        return RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    }

    /** Taps the side menu row with this title (as BaseActivity names it) and follows the screen it opens. */
    static Activity menu(Activity from, String title) throws Exception {
        // Only the adapter's title is trimmed, not the argument, so title must be given without
        // surrounding spaces, e.g. "Videos" and not "Videos ".
        ListView drawer = from.findViewById(R.id.left_drawer);
        ListAdapter adapter = drawer.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((ContentSection) adapter.getItem(i)).getTitle().trim().equals(title)) {
                // A ListView holds children only for visible rows, indexed from the first visible
                // position; for an off-screen row getChildAt returns null and a freshly built row
                // from the adapter is clicked instead.
                View row = drawer.getChildAt(i - drawer.getFirstVisiblePosition());
                (row != null ? row : adapter.getView(i, null, drawer)).performClick();
                // The click is expected to start a screen; Host.next takes that started intent and
                // launches it.
                return Host.next(from);
            }
        }
        // fail throws an AssertionError, so the null return below is never reached.
        fail("no menu row " + title);
        return null;
    }

    /** The texts of every row of a list, as the list shows them when scrolled to it, one row a line. */
    static String rows(ListView list) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh with getView(i, null, list) rather than read from on-screen
            // children, so rows below the fold are included too; e.g. a video row reads "Video |
            // The Future of Work in Three Minutes | ...".
            texts(list.getAdapter().getView(i, null, list), out);
            out.append('\n');
        }
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        // Depth-first walk: a view that is not VISIBLE is skipped along with its whole subtree,
        // and every non-empty TextView text, buttons included, is appended followed by " | ".
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append(" | ");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** The bookmark of a feed or listing row: the image that its adapter tags with the row's type. */
    static ImageView bookmark(View view) {
        // Only an ImageView tagged exactly "Article" or "Video" matches; the first match in
        // depth-first order wins, and null means the row has no such image.
        if (view instanceof ImageView && ("Article".equals(view.getTag()) || "Video".equals(view.getTag()))) {
            return (ImageView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ImageView found = bookmark(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    static int count(List<?> rows) {
        // The database getters can return null instead of an empty list (MediaTest asserts a null
        // getSavedLater after unsaving), so null counts as zero.
        return rows == null ? 0 : rows.size();
    }

    @Test
    public void startRegistersTheStoreAndOpensHome() throws Exception {
        // With the data store cleared first, the non-null checks below can only pass if the splash
        // start path sets a store again.
        OneMercerApp.getInstance().setDataStore(null);
        Activity splash = Host.launch(launcher());
        assertTrue(splash instanceof SplashActivity);
        assertNotNull(db());
        assertNotNull(OneMercerApp.getInstance().getDatabaseHelper());
        // By the end of Host.launch's settle, the splash must have started the home screen.
        assertTrue(Host.next(splash) instanceof HomeScreenActivity);
    }

    @Test
    public void homeShowsHeroArticlesThemesAndVideosAndStoresThem() throws Exception {
        Activity home = home();
        // Splitting on newline gives one string per list row: articles at 0 to 3, the themes row
        // at 4, and entries at 6, 7 and 9; rows 5 and 8 are not checked.
        String[] rows = rows((ListView) home.findViewById(R.id.pullToRefreshListView)).split("\n");
        assertEquals(10, rows.length);
        for (int i = 0; i < 4; i++) assertTrue(rows[i], rows[i].startsWith(HOME_ARTICLES[i]));
        assertTrue(rows[4], rows[4].startsWith("Featured Themes | Future Of Work"));
        assertTrue(rows[6], rows[6].startsWith("Financial Security for Life"));
        assertTrue(rows[7], rows[7].startsWith("Video | The Future of Work in Three Minutes"));
        assertTrue(rows[9], rows[9].startsWith("Prevention Pays"));
        // After the first load the database holds the feed's four articles and three videos.
        assertEquals(4, count(db().getArticles(null, 0, null, null)));
        assertEquals(3, count(db().getVideos(0, "")));
    }

    @Test
    public void feedVideoIsSavedByItsBookmarkAndOpensThePlayer() throws Exception {
        Activity home = home();
        ListView feed = home.findViewById(R.id.pullToRefreshListView);
        // setSelection scrolls row 7 into view; its on-screen child is then adapter index minus
        // first visible position, e.g. first visible 5 gives child 2.
        feed.setSelection(7);
        Host.settle(500);
        View video = feed.getChildAt(7 - feed.getFirstVisiblePosition());
        // describe reads the whole window, so the duration text "3 min" shown for the video is
        // checked along with its title.
        String shown = Host.describe(home);
        assertTrue(shown, shown.contains("The Future of Work in Three Minutes"));
        assertTrue(shown, shown.contains("3 min"));

        bookmark(video).performClick();
        Host.settle(300);
        // The stored video's position, looked up by id, is the key that getSavedLater takes
        // together with the type "Video".
        int stored = db().getVideos(0, "5980000000101").get(0).getPosition();
        assertEquals(1, db().getSavedLater(stored, "Video", false, false).size());
        // The child is looked up again from the list so the check sees the view the list shows
        // after the click.
        assertTrue(filled(bookmark(feed.getChildAt(7 - feed.getFirstVisiblePosition()))));

        // Tapping the row itself rather than its bookmark starts the player, whose intent carries
        // the VideoEntry as a Serializable under VIDEO_MODEL_DATA.
        feed.getChildAt(7 - feed.getFirstVisiblePosition()).performClick();
        Intent player = shadowOf(home).getNextStartedActivity();
        assertEquals(BrightCovePlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("5980000000101", ((VideoEntry) player.getSerializableExtra("VIDEO_MODEL_DATA")).getVideoId());
    }

    @Test
    public void pullToRefreshLoadsTheFeedAgain() throws Exception {
        Activity home = home();
        ListView list = home.findViewById(R.id.pullToRefreshListView);
        String before = rows(list);
        SwipeRefreshLayout swipe = home.findViewById(R.id.pullToRefreshSwipeLayout);
        // The listener comes from SwipeRefreshLayout's private mListener field and is called
        // directly, because setRefreshing alone does not call onRefresh.
        SwipeRefreshLayout.OnRefreshListener listener = ReflectionHelpers.getField(swipe, "mListener");
        listener.onRefresh();
        // The spinner is on right after onRefresh; the 6.5 s settle gives the reload time to
        // finish and turn it off.
        assertTrue(swipe.isRefreshing());
        Host.settle(6500);
        assertTrue(!swipe.isRefreshing());
        // The same server data must give the same rows and the same stored counts, so a reload
        // adds no duplicate articles or videos.
        assertEquals(before, rows(list));
        assertEquals(4, count(db().getArticles(null, 0, null, null)));
        assertEquals(3, count(db().getVideos(0, "")));
    }

    /** A title changed on the server since the feed was shown appears after pull to refresh. */
    @Test
    public void pullToRefreshShowsTheChangedFeed() throws Exception {
        Activity home = home();
        // A temporary copy of the content file with one title changed; the placeholder image is
        // copied too, so the directory holds the same two files as stubs/server.
        Path dir = Files.createTempDirectory("content");
        Files.copy(Paths.get("stubs", "server", "placeholder.png"), dir.resolve("placeholder.png"));
        String data = new String(Files.readAllBytes(Paths.get("stubs", "server", "content.json")), StandardCharsets.UTF_8);
        Files.write(dir.resolve("content.json"), data.replace("Money Worries at Work", "Money Worries at Work Today").getBytes(StandardCharsets.UTF_8));
        // Port 0 lets the second server take any free port; baseUrl() reports the one it got.
        ContentServer changed = ContentServer.start(0, dir.resolve("content.json"));
        try {
            // The app is switched to the changed server only after home has loaded from the first,
            // so the new title can only come from the refresh.
            pointApiAt(changed.baseUrl());
            SwipeRefreshLayout swipe = home.findViewById(R.id.pullToRefreshSwipeLayout);
            ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
            Host.settle(6500);
            String rows = rows((ListView) home.findViewById(R.id.pullToRefreshListView));
            assertTrue(rows, rows.contains("Money Worries at Work Today"));
        } finally {
            // Stopped even when an assertion fails; tearDown then drops the client that pointed at
            // this server.
            changed.stop();
        }
    }

    /** A second load started while the first is pending (resume after the permission dialog) leaves no progress dialog up. */
    @Test
    public void resumeWhileTheFeedLoadsLeavesNoProgressDialog() throws Exception {
        // The splash activity launched from the launcher intent has started home; that queued
        // intent is used to build the home screen by hand.
        Intent intent = shadowOf(Host.launch(launcher())).getNextStartedActivity();
        // Resuming, pausing and resuming again starts a second feed load while the first is
        // pending; afterwards every ProgressDialog ever shown must be closed.
        Robolectric.buildActivity(HomeScreenActivity.class, intent).create().start().resume().pause().resume().visible();
        Host.settle(1500);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog) assertFalse(dialog.isShowing());
        }
    }

    /** A row counted for a video that is not stored, past all sections, shows the splash row. */
    @Test
    public void rowOfAnUnstoredVideoShowsTheSplashRow() throws Exception {
        Activity home = home();
        HomePageContent content = new Gson().fromJson("{\"articles_data\":[],\"themes_data\":[],"
                + "\"videos_data\":[{\"video_id\":\"5980000000199\"}]}", HomePageContent.class);
        StringBuilder shown = new StringBuilder();
        // The video id is not stored, so the adapter must still build row 0; its only visible text
        // is the app name, and texts adds the " | " after it.
        texts(new HomeScreenAdapter(home, content, 1).getView(0, null, new ListView(home)), shown);
        assertEquals(home.getString(R.string.app_name) + " | ", shown.toString());
    }

    /** Flags stored as 1 or 0 read back as stored: the feed's hero article and banner video, a featured podcast. */
    @Test
    public void storedFlagsReadBackAsWritten() throws Exception {
        home();
        // Looked up by article path: one article is stored as a hero banner and one is not, so
        // both a true flag and a false flag are read back.
        assertTrue(db().getArticles("/content/onemercer/articles/rising-cost-of-care", 0, "", "").get(0).isHeroBanner());
        assertFalse(db().getArticles("/content/onemercer/articles/money-worries-at-work", 0, "", "").get(0).isHeroBanner());
        VideoEntry banner = db().getVideos(0, "5980000000101").get(0);
        assertTrue(banner.isBannerVideo());
        assertFalse(banner.isSelected());
        assertFalse(banner.isViewed());
        // The podcast is inserted straight into the database, so only the store-and-read round
        // trip of the featured flag is checked.
        VideoItem podcast = new VideoItem();
        podcast.setVideoId("5980000000201");
        podcast.setFeatured(true);
        db().insertPodCast(podcast);
        assertTrue(db().getPodCasts(0, "5980000000201").get(0).isFeatured());
    }

    /** Videos stored by the video listing that the feed does not name must not make copies of others. */
    @Test
    public void homeAfterTheVideoListingKeepsOneRowPerVideo() throws Exception {
        // The video listing stores ten videos, more than the three the feed names; going back home
        // must leave the count at ten, with no extra rows for the feed's videos.
        Activity videos = menu(home(), "Videos");
        assertTrue(videos instanceof VideoListingActivity);
        assertEquals(10, count(db().getVideos(0, "")));
        Activity home = menu(videos, "Home");
        assertEquals(10, count(db().getVideos(0, "")));
        String rows = rows((ListView) home.findViewById(R.id.pullToRefreshListView));
        assertTrue(rows, rows.contains("Designing Affordable Health Plans"));
    }

    /** An article stored before the first feed (saved from a notification) must not hide the feed's articles. */
    @Test
    public void homeAfterAnArticleSavedFromANotificationShowsTheWholeFeed() throws Exception {
        // The article is opened the way a notification tap opens it, before any home feed has
        // loaded.
        Activity article = Screens.notification("article", "/content/onemercer/articles/building-an-inclusive-team", "Building a Team Where Everyone Belongs");
        assertTrue(article instanceof ArticleDetailsAct);
        article.findViewById(R.id.savedForLaterIcon).performClick();
        Host.settle(100);
        // One saved article exists before home is ever shown.
        assertEquals(1, db().countSavedLater());
        // Go-to-home is expected to start the home screen, which Host.next then launches.
        article.findViewById(R.id.txtViewGoToHome).performClick();
        Host.settle(100);
        Activity home = Host.next(article);
        String rows = rows((ListView) home.findViewById(R.id.pullToRefreshListView));
        for (String title : HOME_ARTICLES) assertTrue(rows, rows.contains(title));
        // Five stored articles: the feed's four plus the one saved from the notification, each
        // stored once.
        assertEquals(5, count(db().getArticles(null, 0, null, null)));
    }

    @Test
    public void failedFeedCallOpensTheErrorPageWhichGoesHome() throws Exception {
        int closed;
        // Binding port 0 takes a free port and closing the socket releases it, so nothing listens
        // there and the connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        // Set before home() so the very first feed call fails.
        pointApiAt("http://127.0.0.1:" + closed + "/");
        Activity home = home();
        // Home finishes and starts the error page; SELECT_SCREEN holds home's class name relative
        // to the app package, and ERROR_PAGE_ERROR_TYPE holds error text that names
        // ConnectException.
        assertTrue(home.isFinishing());
        Intent shown = shadowOf(home).getNextStartedActivity();
        assertEquals(ErrorPageActivity.class.getName(), shown.getComponent().getClassName());
        assertEquals("activities.dashboard.HomeScreenActivity", shown.getStringExtra("SELECT_SCREEN"));
        assertTrue(shown.getStringExtra("ERROR_PAGE_ERROR_TYPE"), shown.getStringExtra("ERROR_PAGE_ERROR_TYPE").contains("ConnectException"));

        Activity error = Host.launch(shown);
        String text = Host.describe(error);
        assertTrue(text, text.contains(error.getString(R.string.text_go_to_home)));
        // Go-to-home must finish the error page and start the home screen.
        error.findViewById(R.id.btnErrorPageGoToHome).performClick();
        Host.settle(100);
        assertTrue(error.isFinishing());
        Intent next = shadowOf(error).getNextStartedActivity();
        assertEquals(HomeScreenActivity.class.getName(), next.getComponent().getClassName());
    }

    /** Offline, the error page shows only the offline alert; opened from a notification, Back goes home. */
    @Test
    public void offlineTheErrorPageShowsTheAlertAndBackGoesHome() throws Exception {
        ConnectivityManager network = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // With no active network the app sees no connection.
        shadowOf(network).setActiveNetworkInfo(null);
        Intent tap = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class);
        // A launch with type "quiz", as from a notification, goes from the splash straight to the
        // error page while offline.
        tap.putExtra("type", "quiz");
        Activity error = Host.next(Host.launch(tap));
        assertTrue(error instanceof ErrorPageActivity);
        // The go-home button is INVISIBLE rather than GONE, and the latest AlertDialog is the
        // offline alert.
        assertEquals(View.INVISIBLE, error.findViewById(R.id.btnErrorPageGoToHome).getVisibility());
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals(error.getString(R.string.offline_alert_title), shadowOf(alert).getTitle().toString());

        // tearDown also clears offlineMode, so it is this assertion that shows Back itself clears
        // it before starting home.
        error.onBackPressed();
        Host.settle(100);
        assertTrue(error.isFinishing());
        assertFalse(AppConfig.offlineMode);
        assertTrue(Host.next(error) instanceof HomeScreenActivity);
    }
}
