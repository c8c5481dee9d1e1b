/*
 * Saves an article, a video and a podcast from their own screens, then checks the Saved For Later
 * screen. The tabs are Articles, Videos and Podcasts, each titled with its count. The screen is
 * built with an ActivityController so tests can drive its lifecycle by hand: a new intent, a
 * recreate, and a stop and restart around the player. page selects a tab and finds that tab's list
 * among the ViewPager's children by the type of its first item. Items saved from notifications,
 * through Screens.notification, must show up too.
 */
package com.evtevio.onemercerapp;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evtevio.onemercerapp.activities.brightcoveplayer.BrightCovePlayerActivity;
import com.evtevio.onemercerapp.activities.savedforlater.SaveForLaterAct;
import com.evtevio.onemercerapp.model.ArticleItem;
import com.evtevio.onemercerapp.model.VideoEntry;
import com.evtevio.onemercerapp.model.VideoItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import static com.evtevio.onemercerapp.Screens.bookmark;
import static com.evtevio.onemercerapp.Screens.db;
import static com.evtevio.onemercerapp.Screens.filled;
import static com.evtevio.onemercerapp.Screens.home;
import static com.evtevio.onemercerapp.Screens.menu;
import static com.evtevio.onemercerapp.Screens.notification;
import static com.evtevio.onemercerapp.Screens.open;
import static com.evtevio.onemercerapp.Screens.search;
import static com.evtevio.onemercerapp.Screens.tapBookmark;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * An article, a video and a podcast saved on their screens show in Saved For Later, open
 * from there, and are removed there.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h820dp-xxhdpi")
public class SavedForLaterTest {

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    /** Saves the second search hit for "work", the second video and the first podcast. */
    private static Activity saveOneOfEach() throws Exception {
        // Menu titles carry a trailing space because Screens.menuTap matches them exactly.
        Activity videos = menu(home(), "Videos ");
        // Positions are adapter positions of shown rows: the second video, the first podcast and
        // then the second search hit.
        tapBookmark((ListView) videos.findViewById(R.id.listViewVideoListing), 1);
        Activity podcasts = menu(videos, "Podcasts ");
        tapBookmark((ListView) podcasts.findViewById(R.id.listViewPodcastListing), 0);
        Activity results = search(podcasts, "work");
        tapBookmark((ListView) results.findViewById(R.id.listviewSearchArticleListing), 1);
        return results;
    }

    /** Opens Saved For Later from the menu, keeping the controller for the screen's later life. */
    private static ActivityController<SaveForLaterAct> savedForLater(Activity from) {
        // Each call removes one queued intent, so draining the queue here makes the next intent
        // read the one the menu tap starts.
        while (shadowOf(from).getNextStartedActivity() != null) {
            // earlier screens, already followed
        }
        Screens.menuTap(from, "Saved For Later ");
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(SaveForLaterAct.class.getName(), intent.getComponent().getClassName());
        // setup takes the screen to resumed; the controller is returned so tests can pause,
        // recreate or restart it later.
        ActivityController<SaveForLaterAct> screen = Robolectric.buildActivity(SaveForLaterAct.class, intent).setup();
        Host.settle(500);
        return screen;
    }

    private static String tabTitle(Activity screen, int tab) {
        // Each tab uses a custom view whose first child is the TextView holding the title.
        View custom = ((TabLayout) screen.findViewById(R.id.tabLayout)).getTabAt(tab).getCustomView();
        return ((TextView) ((ViewGroup) custom).getChildAt(0)).getText().toString();
    }

    /** Taps a tab and returns the list on its page, the one listing items of the tab's kind. */
    private static ListView page(Activity screen, int tab) {
        TabLayout tabs = screen.findViewById(R.id.tabLayout);
        ((ViewGroup) tabs.getChildAt(0)).getChildAt(tab).performClick();
        Host.settle(500);
        // Tab 0 lists ArticleItem, tab 1 VideoEntry and tab 2 VideoItem.
        Class<?> kind = new Class<?>[]{ArticleItem.class, VideoEntry.class, VideoItem.class}[tab];
        ViewPager pager = screen.findViewById(R.id.viewPager);
        // The pager's children are not in tab order, so the list is chosen by its first item's
        // type; a list with no adapter yet is skipped.
        for (int i = 0; i < pager.getChildCount(); i++) {
            ListView list = pager.getChildAt(i).findViewById(R.id.listViewSaveForLater);
            if (list.getAdapter() != null && kind.isInstance(list.getAdapter().getItem(0))) {
                return list;
            }
        }
        throw new AssertionError("no list of " + kind.getSimpleName());
    }

    @Test
    public void savedItemsAreListedOpenedAndRemoved() throws Exception {
        ActivityController<SaveForLaterAct> controller = savedForLater(saveOneOfEach());
        Activity screen = controller.get();
        // Each tab title shows the number of saved items of its kind in parentheses.
        assertEquals("Articles (1)", tabTitle(screen, 0));
        assertEquals("Videos (1)", tabTitle(screen, 1));
        assertEquals("Podcasts (1)", tabTitle(screen, 2));
        assertTrue(Host.describe(screen).contains("Money Worries at Work"));

        ListView videos = page(screen, 1);
        assertTrue(Host.describe(screen).contains("Designing Affordable Health Plans"));
        Activity player = open(videos, 0);
        assertTrue(player instanceof BrightCovePlayerActivity);
        assertTrue(Host.describe(player).contains("Designing Affordable Health Plans"));
        // The player's bookmark shows as filled because the video is saved.
        assertTrue(filled((ImageView) player.findViewById(R.id.imgViewPlayerSave)));

        ListView podcasts = page(screen, 2);
        assertTrue(Host.describe(screen).contains("Talent Talk: Hiring for Skills"));
        bookmark(podcasts.getChildAt(0)).performClick();
        // The podcast's stored position is read from the podcast table by its id, and the
        // saved-later lookup for that position must now find nothing.
        int stored = db().getPodCasts(0, "5980000000201").get(0).getPosition();
        assertNull(db().getSavedLater(stored, "Pod cast title", false, false));
        // The screen is started again on top of itself: as single top, it gets the intent itself.
        Intent again = shadowOf(screen).getNextStartedActivity();
        assertEquals(SaveForLaterAct.class.getName(), again.getComponent().getClassName());
        assertTrue((again.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
        // The new intent is delivered the way a single-top start does it, by pausing, handing over
        // the intent and resuming.
        controller.pause().newIntent(again).resume();
        Host.settle(500);
        // With nothing left, the tab title is "Podcasts " with no count, and the Podcasts tab
        // stays selected.
        assertEquals("Podcasts ", tabTitle(screen, 2));
        assertEquals(2, ((TabLayout) screen.findViewById(R.id.tabLayout)).getSelectedTabPosition());
        // The article and the video are still saved.
        assertEquals(2, db().countSavedLater());
    }

    /** Turned while open, the screen is made again with the same saved items on its tabs. */
    @Test
    public void savedItemsAreListedAgainAfterARotation() throws Exception {
        ActivityController<SaveForLaterAct> controller = savedForLater(saveOneOfEach());
        // The Videos tab is selected before recreating, and the selection must survive the
        // rotation.
        page(controller.get(), 1);
        controller.recreate();
        Host.settle(500);
        Activity screen = controller.get();
        assertEquals("Videos (1)", tabTitle(screen, 1));
        assertEquals(1, ((TabLayout) screen.findViewById(R.id.tabLayout)).getSelectedTabPosition());
        String shown = Host.describe(screen);
        assertTrue(shown, shown.contains("Money Worries at Work"));
        assertTrue(shown, shown.contains("Designing Affordable Health Plans"));
        assertTrue(shown, shown.contains("Talent Talk: Hiring for Skills"));
    }

    /** Unsaving in the player opened from Saved For Later takes the item off when going back. */
    @Test
    public void itemUnsavedInThePlayerIsGoneOnReturn() throws Exception {
        ActivityController<SaveForLaterAct> controller = savedForLater(saveOneOfEach());
        Activity player = open(page(controller.get(), 1), 0);
        // Saved For Later is stopped while the player is in front, as it would be under it.
        controller.pause().stop();
        player.findViewById(R.id.imgViewPlayerSave).performClick();
        player.onBackPressed();
        // Returning restarts the screen, which must show the change made in the player.
        controller.restart().start().resume();
        Host.settle(500);

        // The emptied Videos tab loses its count and shows the empty-state text.
        assertEquals("Videos ", tabTitle(controller.get(), 1));
        assertEquals(1, ((TabLayout) controller.get().findViewById(R.id.tabLayout)).getSelectedTabPosition());
        String shown = Host.describe(controller.get());
        assertFalse(shown, shown.contains("Designing Affordable Health Plans"));
        assertTrue(shown, shown.contains("You have no saved videos yet."));
    }

    /** A video and a podcast saved from notifications show with their titles. */
    @Test
    public void itemsSavedFromNotificationsAreListed() throws Exception {
        // Each notification screen is a player whose save icon is clicked.
        notification("video", "5980000000104", "A new video").findViewById(R.id.imgViewPlayerSave).performClick();
        Activity player = notification("podcast", "5980000000203", "A new podcast");
        player.findViewById(R.id.imgViewPlayerSave).performClick();

        // Saved For Later is opened from the podcast player's menu.
        Activity screen = savedForLater(player).get();
        page(screen, 1);
        assertTrue(Host.describe(screen).contains("A new video"));
        page(screen, 2);
        assertTrue(Host.describe(screen).contains("A new podcast"));
    }
}
