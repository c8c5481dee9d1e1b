/*
 * Drives the home screen's side drawer as a user would and checks which screen each action starts.
 * Each test reaches the home screen through Screens.home. It finds drawer rows by their trimmed
 * ContentSection title with row, clicks them with tap, and reads the next launched intent through
 * started, which skips intents that carry no component. The expandable Themes and Topics sections
 * are judged by whether their child container is visible, and child finds an entry inside one by
 * its heading text. Separate tests cover the search box, the saved-for-later counter, back
 * handling after the drawer is shut, and a section's state once the drawer reopens.
 */
package com.evtevio.onemercerapp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evtevio.onemercerapp.activities.BaseActivity;
import com.evtevio.onemercerapp.activities.articles_listing.ArticlesListing;
import com.evtevio.onemercerapp.activities.contact_us.ContactActivity;
import com.evtevio.onemercerapp.activities.dashboard.HomeScreenActivity;
import com.evtevio.onemercerapp.activities.feedback.FeedbackActivity;
import com.evtevio.onemercerapp.activities.podcast_listing.PodcastListingActivity;
import com.evtevio.onemercerapp.activities.savedforlater.SaveForLaterAct;
import com.evtevio.onemercerapp.activities.search.SearchListingActivity;
import com.evtevio.onemercerapp.activities.termsnprivacy.TermsNPrivacy;
import com.evtevio.onemercerapp.activities.video_listing.VideoListingActivity;
import com.evtevio.onemercerapp.model.ContentSection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The side menu of BaseActivity (HamburgerMenuAdapter) on the home screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h820dp-xxhdpi")
public class MenuTest {
    /**
     * The screen every test works on, built again in setUp before each test.
     */
    private Activity home;
    private ListView drawer;

    /**
     * Host.start is called before any screen is launched, and the drawer list is looked up only
     * once home exists.
     */
    @Before
    public void setUp() throws Exception {
        Host.start();
        home = Screens.home();
        drawer = home.findViewById(R.id.left_drawer);
    }

    /** The menu row with this title (trimmed), as the drawer list shows it. */
    private View row(String title) {
        // Titles are compared trimmed, so callers pass "Videos" even though menu titles carry a
        // trailing space (Screens.menuTap has to pass "Videos ").
        ListAdapter adapter = drawer.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((ContentSection) adapter.getItem(i)).getTitle().trim().equals(title)) {
                // The child index is the adapter position minus the first visible position: with
                // first visible 2, item 5 is child 3. The row the list shows is preferred so
                // expansion state is read from it; when it is off screen (null) a new view from
                // getView is used instead, which the list does not display.
                View row = drawer.getChildAt(i - drawer.getFirstVisiblePosition());
                return row != null ? row : adapter.getView(i, null, drawer);
            }
        }
        // fail throws, so the return below is never reached.
        fail("no menu row " + title);
        return null;
    }

    /** The next screen the home screen started, its permission request left out. */
    private Intent started() {
        // getNextStartedActivity removes intents in the order they were started; those with no
        // component are dropped, so the result is the first real screen launch, or null once the
        // queue is empty.
        Intent intent;
        do {
            intent = shadowOf(home).getNextStartedActivity();
        } while (intent != null && intent.getComponent() == null);
        return intent;
    }

    private Intent tap(View view) {
        view.performClick();
        // Gives work posted by the click 100 ms before the started intents are read.
        Host.settle(100);
        return started();
    }

    private static View child(View section, String title) {
        // Entries are the direct children of addNumberOfChildItemsLayout, matched on their exact,
        // untrimmed titleHeading text.
        ViewGroup children = section.findViewById(R.id.addNumberOfChildItemsLayout);
        for (int i = 0; i < children.getChildCount(); i++) {
            if (((TextView) children.getChildAt(i).findViewById(R.id.titleHeading)).getText().toString().equals(title)) {
                return children.getChildAt(i);
            }
        }
        fail("no entry " + title);
        return null;
    }

    private static boolean expanded(View section) {
        // Only VISIBLE counts as expanded; both INVISIBLE and GONE count as collapsed.
        return section.findViewById(R.id.addNumberOfChildItemsLayout).getVisibility() == View.VISIBLE;
    }

    @Test
    public void hamburgerOpensTheMenuWhoseRowsOpenTheirScreens() throws Exception {
        Toolbar toolbar = home.findViewById(R.id.toolbar);
        // The hamburger is the toolbar's ImageButton child; every ImageButton child found is
        // clicked.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        // The drawer slides open as frames are drawn.
        for (int frame = 0; frame < 20; frame++) {
            // Twenty frames of 50 ms each give the slide about one second.
            Host.settle(50);
            home.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
        }
        // DrawerLayout and BaseActivity's own isDrawerOpen are both checked, so the activity's
        // state must follow the widget.
        assertTrue(((DrawerLayout) home.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.START));
        assertTrue(((BaseActivity) home).isDrawerOpen());

        // Pairs each row title with the activity it should start; both legal rows go to
        // TermsNPrivacy and differ only in the requesting_for extra.
        Object[][] rows = {{"Home", HomeScreenActivity.class}, {"Videos", VideoListingActivity.class},
                {"Podcasts", PodcastListingActivity.class}, {"Saved For Later", SaveForLaterAct.class},
                {"Contact Us", ContactActivity.class}, {"Feedback", FeedbackActivity.class},
                {"Terms of Use", TermsNPrivacy.class}, {"Privacy Policy", TermsNPrivacy.class}};
        for (Object[] entry : rows) {
            Intent intent = tap(row((String) entry[0]));
            // The row title is the failure message, so a mismatch names the row.
            assertEquals((String) entry[0], ((Class<?>) entry[1]).getName(), intent.getComponent().getClassName());
            if (entry[0].equals("Terms of Use")) assertEquals("terms", intent.getStringExtra("requesting_for"));
            if (entry[0].equals("Privacy Policy")) assertEquals("privacy", intent.getStringExtra("requesting_for"));
        }
        assertFalse(((BaseActivity) home).isDrawerOpen());
        // The version row starts nothing, so tap returns null.
        assertNull(tap(row("OneMercer: Version 1.0.4")));
    }

    @Test
    public void themesAndTopicsOpenOneAtATimeAndOpenTheirListings() throws Exception {
        View themes = row("Themes");
        View topics = row("Topics");
        assertFalse(expanded(themes));
        // Tapping a section header starts no screen; it only expands the section, here with three
        // entries.
        assertNull(tap(themes));
        assertTrue(expanded(themes));
        assertEquals(3, ((ViewGroup) themes.findViewById(R.id.addNumberOfChildItemsLayout)).getChildCount());
        // Opening Topics collapses Themes, so at most one section is open at a time.
        assertNull(tap(topics));
        assertFalse(expanded(themes));
        assertTrue(expanded(topics));

        Intent topic = tap(child(topics, "Talent Strategy"));
        assertEquals(ArticlesListing.class.getName(), topic.getComponent().getClassName());
        // The default is true, so a missing extra fails the check; the theme check below uses
        // false for the same reason.
        assertFalse(topic.getBooleanExtra("IS_REQUEST_FOR_THEME", true));
        assertEquals("mercer:onemercer/topics/talent-strategy", topic.getStringExtra("LISTING_ITEM_TAG"));
        assertEquals("Talent Strategy", topic.getStringExtra("LISTING_ITEM_TITLE"));
        // Choosing an entry collapses its section, which is why each later entry tap first reopens
        // Topics.
        assertFalse(expanded(topics));

        tap(themes);
        Intent theme = tap(child(themes, "Future Of Work"));
        assertTrue(theme.getBooleanExtra("IS_REQUEST_FOR_THEME", false));
        assertEquals("mercer:onemercer/themes/future-of-work", theme.getStringExtra("LISTING_ITEM_TAG"));

        // Each topic's listing gets its own tile.
        tap(topics);
        String managing = tap(child(topics, "Managing Investments")).getStringExtra("LISTING_ITEM_THUMBNAIL_URL");
        tap(topics);
        // Two different topics must not share a thumbnail URL.
        assertFalse(managing.equals(tap(child(topics, "Digital Workforce")).getStringExtra("LISTING_ITEM_THUMBNAIL_URL")));
    }

    @Test
    public void searchBoxSearchesForWhatIsTyped() throws Exception {
        // The search row is found by its title exactly as it stands.
        EditText search = row("#$@%^&*()").findViewById(R.id.searchView);
        // A query of only spaces starts nothing.
        search.setText("   ");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertNull(started());
        search.setText("pension");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Intent intent = started();
        assertEquals(SearchListingActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("pension", intent.getStringExtra("SEARCH_DATA_STR"));
    }

    @Test
    public void savedForLaterCountsWhatIsSaved() throws Exception {
        TextView counter = row("Saved For Later").findViewById(R.id.savedForLaterCounter);
        // The counter is hidden while nothing is saved.
        assertEquals(View.GONE, counter.getVisibility());
        ListView feed = home.findViewById(R.id.pullToRefreshListView);
        HomeFeedTest.bookmark(feed.getChildAt(0)).performClick();
        Host.settle(300);
        // The row is looked up again rather than reusing counter, so the check reads the view the
        // list shows after the change.
        counter = row("Saved For Later").findViewById(R.id.savedForLaterCounter);
        assertEquals(View.VISIBLE, counter.getVisibility());
        assertEquals("1", counter.getText().toString());
        assertEquals(1, Screens.db().countSavedLater());

        // A second tap on the same bookmark unsaves the item, returning the count to zero and
        // hiding the counter.
        HomeFeedTest.bookmark(feed.getChildAt(0)).performClick();
        Host.settle(300);
        assertEquals(0, Screens.db().countSavedLater());
        assertEquals(View.GONE, row("Saved For Later").findViewById(R.id.savedForLaterCounter).getVisibility());
    }

    @Test
    public void drawerClosedBySwipeLetsOneBackCloseTheScreen() throws Exception {
        DrawerLayout layout = home.findViewById(R.id.drawer_layout);
        // false skips the animation, so the drawer is open at once without drawing frames.
        layout.openDrawer(Gravity.START, false);
        assertTrue(((BaseActivity) home).isDrawerOpen());
        // A swipe or a tap outside shuts the drawer in DrawerLayout itself.
        layout.closeDrawer(Gravity.START, false);
        // A single back press must finish the screen rather than try to close a drawer that is
        // already shut.
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void openSectionRebuiltWhenTheDrawerReopensExpandsOnTap() throws Exception {
        DrawerLayout layout = home.findViewById(R.id.drawer_layout);
        layout.openDrawer(Gravity.START, false);
        Host.settle(100);
        tap(row("Themes"));
        // The row is looked up again after the tap, so the list's current view is the one checked.
        assertTrue(expanded(row("Themes")));
        layout.closeDrawer(Gravity.START, false);
        layout.openDrawer(Gravity.START, false);
        Host.settle(100);
        View themes = row("Themes");
        // After the drawer closes and reopens, the section shows collapsed, and a single tap must
        // expand it again.
        assertFalse(expanded(themes));
        tap(themes);
        assertTrue(expanded(themes));
    }
}
