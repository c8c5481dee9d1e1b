/*
 * Checks that the video and podcast listings load their items in pages. A listing is opened from
 * the home side menu, scrolled to the end twice and must list exactly 13 distinct ids, then
 * stopped and restarted and scrolled again to the same 13. listing() builds the screen from the
 * intent the menu tap started, scrollToEnd() scrolls and collects ids while failing on any
 * duplicate, and pages() runs the sequence for one list id.
 */
package com.evtevio.onemercerapp;

import android.app.Activity;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.evtevio.onemercerapp.activities.podcast_listing.PodcastListingActivity;
import com.evtevio.onemercerapp.activities.video_listing.VideoListingActivity;
import com.evtevio.onemercerapp.model.VideoEntry;
import com.evtevio.onemercerapp.model.VideoItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.HashSet;
import java.util.Set;

import static com.evtevio.onemercerapp.Screens.home;
import static com.evtevio.onemercerapp.Screens.menuTap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Video and podcast paging: needs more than 10 videos and podcasts in the content data (13 of each).
 * Scrolling to the end loads the next page under the first, once; coming back to the screen
 * starts again from the first page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h820dp-xxhdpi")
public class MediaPagingTest {

    @Before
    public void setUp() throws Exception {
        // Points the app at the shared content server before each test.
        Host.start();
    }

    private static ActivityController<? extends Activity> listing(String title, Class<? extends Activity> screen) throws Exception {
        Activity home = home();
        menuTap(home, title);
        // The listing is built from home's started intent, and its controller is returned so
        // pages() can pause, stop and restart that same instance.
        ActivityController<? extends Activity> listing = Robolectric.buildActivity(screen, shadowOf(home).getNextStartedActivity()).setup();
        Host.settle(1500);
        return listing;
    }

    /** Scrolls to the last row and waits for what that loads; returns the distinct ids listed. */
    private static Set<String> scrollToEnd(ListView list) {
        // Selecting the last row reaches the end of the list, and the settle waits for whatever
        // that loads.
        list.setSelection(list.getAdapter().getCount() - 1);
        Host.settle(1500);
        Set<String> ids = new HashSet<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // The video listing holds VideoEntry items and the podcast listing VideoItem items, so
            // the id is read from whichever type the row holds.
            ids.add(item instanceof VideoEntry ? ((VideoEntry) item).getVideoId() : ((VideoItem) item).getVideoId());
        }
        // A repeated id makes the set smaller than the row count and fails here.
        assertEquals("each listed once", adapter.getCount(), ids.size());
        return ids;
    }

    private static void pages(ActivityController<? extends Activity> listing, int listId) {
        ListView list = listing.get().findViewById(listId);
        // The second scroll must still give 13, so the next page is added only once; the check
        // between requires the first page's last rows to stay on screen.
        assertEquals(13, scrollToEnd(list).size());
        assertTrue("the end of the first page stays shown", list.getLastVisiblePosition() >= 9);
        assertEquals(13, scrollToEnd(list).size());

        // The same activity goes through pause and stop, then restart, start and resume, and must
        // come back to exactly 13 ids, not a second copy of its pages.
        listing.pause().stop();
        listing.restart().start().resume();
        Host.settle(1500);
        assertEquals(13, scrollToEnd(list).size());
    }

    @Test
    public void videosArePaged() throws Exception {
        // The menu title is passed with a trailing space, as MediaTest also passes it.
        pages(listing("Videos ", VideoListingActivity.class), R.id.listViewVideoListing);
    }

    @Test
    public void podcastsArePaged() throws Exception {
        pages(listing("Podcasts ", PodcastListingActivity.class), R.id.listViewPodcastListing);
    }
}
