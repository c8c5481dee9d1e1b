/*
 * Drives article listing and article detail screens through a running Host, starting each test
 * from the home screen built in setUp. Helpers tap rows or views and follow the next screen with
 * Host.next, and Host.settle pauses after actions that load data. Checks read the listing
 * adapter's titles and the database through db(), and check bookmark fill state with
 * HomeFeedTest.bookmark and Screens.filled. The static offline flag is shared across tests, so
 * tearDown always resets it.
 */
package com.evtevio.onemercerapp;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evtevio.onemercerapp.activities.articles.ArticleDetailsAct;
import com.evtevio.onemercerapp.activities.articles_listing.ArticlesListing;
import com.evtevio.onemercerapp.activities.error_page.ErrorPageActivity;
import com.evtevio.onemercerapp.articleui.ContentViewFactory;
import com.evtevio.onemercerapp.articleui.HtmlTags;
import com.evtevio.onemercerapp.model.ArticleItem;
import com.evtevio.onemercerapp.util.AppConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;


import static com.evtevio.onemercerapp.HomeFeedTest.bookmark;
import static com.evtevio.onemercerapp.Screens.db;
import static com.evtevio.onemercerapp.Screens.filled;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Article listing by theme or topic and article details, reached from the home feed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h820dp-xxhdpi")
public class ArticlesTest {
    /** The "Future Of Work" theme in the stand-in's data order: 12 articles, so two pages. */
    static final String[] FUTURE_OF_WORK = {"Skills for the Digital Workplace", "Building a Team Where Everyone Belongs",
            "Where the Next Workers Will Come From", "Apprenticeships for Adults", "Managers as Coaches",
            "The Gig Economy Grows Up", "Robots and Routine Tasks", "Hiring Beyond the Degree",
            "Flexible Hours, Steady Output", "Learning Budgets That Get Used", "Older Staff, New Skills",
            "Measuring Talent Risk"};

    /**
     * The home screen every test starts from, rebuilt in setUp.
     */
    private Activity home;

    @Before
    public void setUp() throws Exception {
        // Host is started first, and the home screen is then opened against it.
        Host.start();
        home = Screens.home();
    }

    @After
    public void tearDown() {
        // offlineMode is static and would otherwise carry into the next test.
        AppConfig.offlineMode = false;
    }

    /** Taps a feed or listing row and follows the screen it opens. */
    private static Activity open(Activity from, ListView list, int position) throws Exception {
        // getChildAt counts only rows on screen, so the adapter position is shifted by the first
        // visible one; for example, position 4 with first visible 2 clicks child 2.
        list.getChildAt(position - list.getFirstVisiblePosition()).performClick();
        return Host.next(from);
    }

    /** The "Future Of Work" listing, opened from its row in the home feed. */
    private Activity listing() throws Exception {
        // Row 4 of the home feed is the theme row whose listing FUTURE_OF_WORK describes.
        Activity listing = open(home, (ListView) home.findViewById(R.id.pullToRefreshListView), 4);
        assertTrue(listing instanceof ArticlesListing);
        return listing;
    }

    private static ListView list(Activity listing) {
        return listing.findViewById(R.id.listviewArticleListing);
    }

    /** The listing row of an article (the list's header comes first). */
    private static ImageView rowBookmark(ListView list, int article) {
        // Children include the header, so for article 1 with one header and the top row visible,
        // this takes child 2.
        return bookmark(list.getChildAt(article + list.getHeaderViewsCount() - list.getFirstVisiblePosition()));
    }

    /** The titles the listing holds, in order. */
    private static List<String> titles(ListView list) {
        // The adapter is wrapped because the list has a header; unwrapping gives the articles
        // alone, so index 0 is the first article.
        ListAdapter articles = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < articles.getCount(); i++) titles.add(((ArticleItem) articles.getItem(i)).getTitle());
        return titles;
    }

    private static int stored(String title) {
        // Returns the stored position of the first article with this title, or 0 if none matches,
        // which the tests read as "not stored".
        for (ArticleItem item : db().getArticles(null, 0, null, null)) {
            if (item.getTitle().equals(title)) return item.getPosition();
        }
        return 0;
    }

    private static Activity click(Activity screen, int id) throws Exception {
        // Returns the same screen so that calls can be chained, as with click(...) passed to
        // Host.next.
        screen.findViewById(id).performClick();
        Host.settle(1500);
        return screen;
    }

    @Test
    public void themeListingShowsAndStoresItsFirstPage() throws Exception {
        Activity listing = listing();
        String shown = Host.describe(listing);
        assertTrue(shown, shown.contains("Future Of Work"));
        List<String> titles = titles(list(listing));
        // Only the first 10 titles are checked, since that is the first page out of 12.
        for (int i = 0; i < 10; i++) {
            assertEquals(FUTURE_OF_WORK[i], titles.get(i));
            assertTrue(FUTURE_OF_WORK[i], stored(FUTURE_OF_WORK[i]) > 0);
        }
        assertTrue(shown, shown.contains(FUTURE_OF_WORK[0]));
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPageFromWhereTheFirstEnded() throws Exception {
        ListView list = list(listing());
        // Scrolling to the last row loads the next page, so the list then holds all 12 titles in
        // order.
        list.setSelection(list.getCount() - 1);
        Host.settle(1500);
        assertEquals(Arrays.asList(FUTURE_OF_WORK), titles(list));
        // A second scroll to the end must not append anything again, so a repeated or overlapping
        // page would fail this equality.
        list.setSelection(list.getCount() - 1);
        Host.settle(1500);
        assertEquals(Arrays.asList(FUTURE_OF_WORK), titles(list));
    }

    /** After a page was appended, coming back to the listing leaves the list where it was. */
    @Test
    public void comingBackAfterPagingKeepsTheListWhereItWas() throws Exception {
        ((ListView) home.findViewById(R.id.pullToRefreshListView)).getChildAt(4).performClick();
        // The listing is built from the intent the tap started, so the test holds its controller
        // and can drive its lifecycle directly.
        ActivityController<ArticlesListing> listing = Robolectric.buildActivity(ArticlesListing.class,
                shadowOf(home).getNextStartedActivity()).setup();
        Host.settle(1500);
        ListView list = list(listing.get());
        list.setSelection(list.getCount() - 1);
        Host.settle(1500);
        // After paging, row 8 is selected so the first visible row is past the top; shown > 0
        // keeps the final equality from passing trivially at 0.
        list.setSelection(8);
        Host.settle(300);
        int shown = list.getFirstVisiblePosition();
        assertTrue(shown > 0);

        // Stops the screen and brings it back through restart; the first visible row must be
        // unchanged afterwards.
        listing.pause().stop();
        listing.restart().start().resume();
        Host.settle(300);
        assertEquals(shown, list.getFirstVisiblePosition());
    }

    /** Started without extras, the listing opens the error page once and requests nothing. */
    @Test
    public void listingWithoutExtrasOpensOneErrorPage() throws Exception {
        Activity listing = Host.launch(new Intent(home, ArticlesListing.class));
        assertTrue(listing.isFinishing());
        // The second Host.next returning null proves that only one error page was opened.
        assertTrue(Host.next(listing) instanceof ErrorPageActivity);
        assertNull(Host.next(listing));
    }

    @Test
    public void bookmarkInTheListingSavesAndUnsaves() throws Exception {
        ListView list = list(listing());
        // Taps the bookmark of the second article; the untouched first row shows that the change
        // applies to that row only.
        rowBookmark(list, 1).performClick();
        Host.settle(300);
        int position = stored(FUTURE_OF_WORK[1]);
        assertEquals(1, db().getSavedLater(position, "Article", false, false).size());
        assertTrue(filled(rowBookmark(list, 1)));
        assertFalse(filled(rowBookmark(list, 0)));

        rowBookmark(list, 1).performClick();
        Host.settle(300);
        // Once unsaved, the lookup returns null rather than an empty list.
        assertNull(db().getSavedLater(position, "Article", false, false));
        assertFalse(filled(rowBookmark(list, 1)));
    }

    @Test
    public void articleFromTheFeedShowsItsTitleContentAndAuthorAndIsShared() throws Exception {
        Activity article = open(home, (ListView) home.findViewById(R.id.pullToRefreshListView), 0);
        assertTrue(article instanceof ArticleDetailsAct);
        String shown = Host.describe(article);
        assertTrue(shown, shown.contains("The Rising Cost of Care and What Employers Can Do"));
        assertTrue(shown, shown.contains("Health plans cost more every year, and employees feel it in premiums and bills."));
        assertTrue(shown, shown.contains("Five steps that work"));
        assertTrue(shown, shown.contains("Ravi Menon"));

        // Sharing starts a chooser whose wrapped intent, under EXTRA_INTENT, is the actual send
        // with the title as subject.
        click(article, R.id.shareImageIcon);
        Intent share = shadowOf(article).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("The Rising Cost of Care and What Employers Can Do", share.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void savingAnArticleShowsItSavedBackInTheFeed() throws Exception {
        Activity article = open(home, (ListView) home.findViewById(R.id.pullToRefreshListView), 1);
        ImageView save = article.findViewById(R.id.savedForLaterIcon);
        assertFalse(filled(save));
        click(article, R.id.savedForLaterIcon);
        assertTrue(filled(save));
        // HOME_ARTICLES[1] is the title of feed row 1, the article opened above.
        assertEquals(1, db().getSavedLater(stored(HomeFeedTest.HOME_ARTICLES[1]), "Article", false, false).size());

        // Go-to-home opens the feed again, where only row 1 shows as bookmarked.
        Activity back = Host.next(click(article, R.id.txtViewGoToHome));
        ListView feed = back.findViewById(R.id.pullToRefreshListView);
        assertTrue(filled(bookmark(feed.getChildAt(1))));
        assertFalse(filled(bookmark(feed.getChildAt(2))));
    }

    @Test
    public void nextStoryAndASwipeShowTheFollowingArticlesOfTheListing() throws Exception {
        Activity listing = listing();
        ListView list = list(listing);
        // The first article follows the header, so its position equals the header count.
        Activity article = open(listing, list, list.getHeaderViewsCount());
        assertTrue(Host.describe(article).contains(FUTURE_OF_WORK[0]));

        // Next story replaces the content: the second article is shown and the first is gone.
        String shown = Host.describe(click(article, R.id.nextStoryTextView));
        assertTrue(shown, shown.contains(FUTURE_OF_WORK[1]));
        assertFalse(shown, shown.contains(FUTURE_OF_WORK[0]));

        long t = SystemClock.uptimeMillis();
        // A right-to-left drag from x 800 to 200 at y 600 over 60 ms counts as a swipe and moves
        // on to the third article.
        article.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 800, 600, 0));
        article.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_MOVE, 550, 600, 0));
        article.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_MOVE, 300, 600, 0));
        article.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 200, 600, 0));
        Host.settle(1500);
        shown = Host.describe(article);
        assertTrue(shown, shown.contains(FUTURE_OF_WORK[2]));
    }

    @Test
    public void unknownArticlePathShowsTheErrorPage() throws Exception {
        // A notification for an article path that does not exist finishes the details screen and
        // opens the error page with its go-home text.
        Activity article = Screens.notification("article", "/content/onemercer/articles/no-such-article", "Gone");
        assertTrue(article instanceof ArticleDetailsAct);
        assertTrue(article.isFinishing());
        Activity error = Host.next(article);
        assertTrue(error instanceof ErrorPageActivity);
        assertTrue(Host.describe(error).contains(error.getString(R.string.text_go_to_home)));
    }

    @Test
    @Config(qualifiers = "w411dp-h820dp-hdpi")
    public void articleSpacingFollowsAFractionalDensity() throws Exception {
        Activity article = open(home, (ListView) home.findViewById(R.id.pullToRefreshListView), 0);
        ViewGroup content = article.findViewById(R.id.articleContentLayout);
        TextView paragraph = null;
        ImageView image = null;
        // Keeps the first ImageView and the paragraph whose text starts "Health plans"; if either
        // is missing, the asserts below fail with a NullPointerException.
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            if (image == null && child instanceof ImageView) image = (ImageView) child;
            if (child instanceof TextView && ((TextView) child).getText().toString().startsWith("Health plans")) {
                paragraph = (TextView) child;
            }
        }
        // At density 1.5, 25dp of margin is 37 px and a 200dp image 300 px.
        assertEquals(37, ((LinearLayout.LayoutParams) paragraph.getLayoutParams()).leftMargin);
        assertEquals(300, image.getLayoutParams().height);
    }

    @Test
    public void paragraphBlockBreaksItsOwnParagraphsOnce() throws Exception {
        // Two paragraph elements go into one TextView; exactly one newline must separate them, and
        // trim drops any trailing break.
        TextView block = (TextView) new ContentViewFactory(home).createContentView("<p>One</p><p>Two</p>",
                HtmlTags.paragraphTag, "0");
        assertEquals("One\nTwo", block.getText().toString().trim());
    }
}
