/*
 * Robolectric tests that drive the search screens as a user would. Each opens the home screen
 * through the Screens helpers and submits a query. It then checks the rows shown, the saved-later
 * records read back through db(), and the intents a tap starts. Host.start runs before every test,
 * and Host.settle follows each step whose effect arrives later, such as a submitted query or a
 * scroll to the list's end. The fixed screen size in @Config matters, because getChildCount and
 * getFirstVisiblePosition depend on how many rows fit.
 */
package com.evtevio.onemercerapp;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;

import com.evtevio.onemercerapp.activities.articles.ArticleDetailsAct;
import com.evtevio.onemercerapp.activities.search.SearchAct;
import com.evtevio.onemercerapp.activities.search.SearchListingActivity;
import com.evtevio.onemercerapp.model.VideoItem;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static com.evtevio.onemercerapp.Screens.bookmark;
import static com.evtevio.onemercerapp.Screens.db;
import static com.evtevio.onemercerapp.Screens.filled;
import static com.evtevio.onemercerapp.Screens.home;
import static com.evtevio.onemercerapp.Screens.menu;
import static com.evtevio.onemercerapp.Screens.row;
import static com.evtevio.onemercerapp.Screens.search;
import static com.evtevio.onemercerapp.Screens.tapBookmark;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Search results from the side menu's search box, and SearchAct (the stored podcasts for a
 * query).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h820dp-xxhdpi")
public class SearchTest {

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    @Test
    public void searchFromTheMenuListsSavesAndOpensResults() throws Exception {
        // The match ignores case and looks inside words: "work" must find both "Workplace" titles,
        // while an article without that text stays out.
        Activity results = search(home(), "work");
        assertTrue(results instanceof SearchListingActivity);
        String shown = Host.describe(results);
        assertTrue(shown, shown.contains("Skills for the Digital Workplace"));
        assertTrue(shown, shown.contains("New Rules for Workplace Pensions"));
        assertFalse(shown, shown.contains("Virtual Clinics Come of Age"));

        ListView list = results.findViewById(R.id.listviewSearchArticleListing);
        // tapBookmark toggles the save state of row 1, so the two taps below save and then unsave
        // the same article, checked both by its icon and by the stored record.
        tapBookmark(list, 1);
        assertTrue(filled(bookmark(row(list, 1))));
        // The test takes row 1 to be the money-worries-at-work article; its stored position is the
        // key getSavedLater is asked about, together with the "Article" type.
        int stored = db().getArticles("/content/onemercer/articles/money-worries-at-work", 0, "", "").get(0).getPosition();
        assertEquals(1, db().getSavedLater(stored, "Article", false, false).size());
        tapBookmark(list, 1);
        assertFalse(filled(bookmark(row(list, 1))));
        assertNull(db().getSavedLater(stored, "Article", false, false));

        row(list, 0).performClick();
        // Robolectric records the intent the click started without opening the next screen, so the
        // test checks the intent's target class and the ARTICLE_PATH of row 0.
        Intent details = shadowOf(results).getNextStartedActivity();
        assertEquals(ArticleDetailsAct.class.getName(), details.getComponent().getClassName());
        assertEquals("/content/onemercer/articles/skills-for-the-digital-workplace", details.getStringExtra("ARTICLE_PATH"));
    }

    /** Scrolling to the end loads the next page of hits under the first; a hit there is saved in place. */
    @Test
    public void resultsArePagedAndSavedOnTheNextPage() throws Exception {
        ListView list = search(home(), "a").findViewById(R.id.listviewSearchArticleListing);
        // Selecting the last row is what asks for the next page; the settle lets that page arrive
        // before the rows are counted.
        list.setSelection(list.getAdapter().getCount() - 1);
        Host.settle(1500);
        // Seventeen rows means the next page was added to the first one; the number is set by the
        // articles that match "a".
        assertEquals(17, list.getAdapter().getCount());
        list.setSelection(16);
        Host.settle(300);
        tapBookmark(list, 16);
        // The count staying at 17 shows that saving a row on the second page did not reload the
        // list or repeat a page.
        assertEquals(17, list.getAdapter().getCount());
        assertTrue(filled(bookmark(row(list, 16))));
    }

    /** After paging, coming back leaves the hits where they were; a new query then lists from the top. */
    @Test
    public void pagedResultsKeepTheirPlaceAndANewQueryStartsAtTheTop() throws Exception {
        Activity results = search(home(), "a");
        ListView list = results.findViewById(R.id.listviewSearchArticleListing);
        list.setSelection(list.getAdapter().getCount() - 1);
        Host.settle(1500);
        list.setSelection(8);
        Host.settle(300);
        int shown = list.getFirstVisiblePosition();
        // A position above 0 is required first; otherwise the check after resume could not tell a
        // kept place from a reset to the top.
        assertTrue(shown > 0);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(results);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(results);
        Host.settle(300);
        assertEquals(shown, list.getFirstVisiblePosition());

        ((SearchView) results.findViewById(R.id.searchViewSearchListingActivity)).setQuery("e", true);
        Host.settle(1500);
        assertEquals(0, list.getFirstVisiblePosition());
    }

    /** No hit shows the empty view; a new query typed on the results screen lists its hits. */
    @Test
    public void noHitShowsTheEmptyViewAndANewQueryListsAgain() throws Exception {
        Activity results = search(home(), "zebra");
        ListView list = results.findViewById(R.id.listviewSearchArticleListing);
        // "zebra" matches nothing, so the empty view is shown in place of the list rather than an
        // empty list.
        assertEquals(View.VISIBLE, results.findViewById(R.id.llEmptySRL).getVisibility());
        assertEquals(View.GONE, list.getVisibility());

        ((SearchView) results.findViewById(R.id.searchViewSearchListingActivity)).setQuery("pensions", true);
        Host.settle(1500);
        assertEquals(View.GONE, results.findViewById(R.id.llEmptySRL).getVisibility());
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(Host.describe(results).contains("New Rules for Workplace Pensions"));
    }

    /** A saved video or podcast must not show search results as saved. */
    @Test
    public void resultsAreNotShownSavedWhenAVideoIsSaved() throws Exception {
        Activity videos = menu(home(), "Videos ");
        tapBookmark((ListView) videos.findViewById(R.id.listViewVideoListing), 0);

        Activity results = search(videos, "work");
        ListView list = results.findViewById(R.id.listviewSearchArticleListing);
        // Saved-later records carry a type, as the "Article" argument in the first test shows, so
        // the saved video must leave every visible row's bookmark unfilled. Only rows that have
        // views, getChildCount of them, are checked.
        for (int i = 0; i < list.getChildCount(); i++) {
            assertFalse("result " + i, filled(bookmark(row(list, i))));
        }
    }

    /** SearchAct lists the podcasts stored by the podcast listing that match its query. */
    @Test
    public void searchActListsTheStoredPodcastsForAQuery() throws Exception {
        // The podcast listing is opened first because SearchAct searches only the podcasts that
        // listing has stored; it also serves as the context for the launch intents.
        Activity podcasts = menu(home(), "Podcasts ");

        Activity screen = Host.launch(new Intent(podcasts, SearchAct.class).putExtra("SEARCH_DATA_STR", "talk"));
        ListView list = screen.findViewById(R.id.searchResultListView);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("5980000000201", ((VideoItem) list.getAdapter().getItem(0)).getVideoId());
        assertEquals("5980000000204", ((VideoItem) list.getAdapter().getItem(1)).getVideoId());
        assertTrue(Host.describe(screen).contains("Talent Talk: Hiring for Skills"));

        screen = Host.launch(new Intent(podcasts, SearchAct.class).putExtra("SEARCH_DATA_STR", " "));
        list = screen.findViewById(R.id.searchResultListView);
        // A blank query lists nothing: the list is left with no adapter at all, not an empty one.
        assertNull(list.getAdapter());
        ((SearchView) screen.findViewById(R.id.searchViewSearchAct)).setQuery("pensions", true);
        // No settle comes before this check, so the results must be listed during the submit
        // itself.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("5980000000203", ((VideoItem) list.getAdapter().getItem(0)).getVideoId());
    }
}
