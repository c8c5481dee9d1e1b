/*
 * Covers the video and podcast listings and the player through the Screens helpers, checking what
 * the screens show and what the database records as saved for later. Each save or unsave is
 * checked two ways: by whether the row's bookmark or the player's save icon is filled, and by
 * getSavedLater with the item's stored position and its type. The type is "Video" for videos and
 * "Pod cast title" for podcasts. Items opened from a notification are not stored until saved, so
 * those tests look them up by id only after the save tap.
 */
package com.evtevio.onemercerapp;

import android.app.Activity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;

import com.evtevio.onemercerapp.activities.articles.ArticleDetailsAct;
import com.evtevio.onemercerapp.activities.brightcoveplayer.BrightCovePlayerActivity;
import com.evtevio.onemercerapp.activities.dashboard.HomeScreenActivity;
import com.evtevio.onemercerapp.activities.podcast_listing.PodcastListingActivity;
import com.evtevio.onemercerapp.activities.video_listing.VideoListingActivity;
import com.evtevio.onemercerapp.model.VideoEntry;
import com.evtevio.onemercerapp.model.VideoItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static com.evtevio.onemercerapp.Screens.db;
import static com.evtevio.onemercerapp.Screens.filled;
import static com.evtevio.onemercerapp.Screens.home;
import static com.evtevio.onemercerapp.Screens.menu;
import static com.evtevio.onemercerapp.Screens.notification;
import static com.evtevio.onemercerapp.Screens.open;
import static com.evtevio.onemercerapp.Screens.row;
import static com.evtevio.onemercerapp.Screens.bookmark;
import static com.evtevio.onemercerapp.Screens.tapBookmark;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Videos, podcasts and the player: from the launcher through the side menu to
 * the listings, saving and unsaving there, and the player opened from a listing and from a
 * notification.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h820dp-xxhdpi")
public class MediaTest {

    @Before
    public void setUp() throws Exception {
        // Points the app at the shared content server before each test.
        Host.start();
    }

    @Test
    public void videosAreListedSavedAndPlayed() throws Exception {
        Activity videos = menu(home(), "Videos ");
        assertTrue(videos instanceof VideoListingActivity);
        String shown = Host.describe(videos);
        assertTrue(shown, shown.contains("The Future of Work in Three Minutes"));
        assertTrue(shown, shown.contains("Designing Affordable Health Plans"));
        ListView list = videos.findViewById(R.id.listViewVideoListing);
        // Every stored video is listed: the row count equals the stored count.
        assertEquals(list.getAdapter().getCount(), db().getVideos(0, "").size());
        tapBookmark(list, 1);
        assertTrue(filled(bookmark(row(list, 1))));
        // Looked up by the id of the video in row 1; its stored position keys the saved-for-later
        // check.
        int stored = db().getVideos(0, "5980000000102").get(0).getPosition();
        assertEquals(1, db().getSavedLater(stored, "Video", false, false).size());

        Activity player = open(list, 1);
        assertTrue(player instanceof BrightCovePlayerActivity);
        shown = Host.describe(player);
        assertTrue(shown, shown.contains("Designing Affordable Health Plans"));
        assertTrue(shown, shown.contains("An actuary explains where health costs come from."));
        ImageView save = player.findViewById(R.id.imgViewPlayerSave);
        // The player opened from the saved row shows its icon filled; tapping it unsaves, and
        // getSavedLater then returns null rather than an empty list.
        assertTrue(filled(save));
        save.performClick();
        assertFalse(filled(save));
        assertNull(db().getSavedLater(stored, "Video", false, false));
    }

    /** A row reused for a video without a thumbnail shows no picture, not the previous video's. */
    @Test
    public void reusedRowOfAVideoWithoutThumbnailShowsNoPicture() throws Exception {
        ListView list = menu(home(), "Videos ").findViewById(R.id.listViewVideoListing);
        View row = row(list, 1);
        ImageView thumbnail = row.findViewById(R.id.imgViewVideoThumbnail);
        // Row 1's view starts with a picture, so an empty image after rebinding can only come from
        // the missing thumbnail.
        assertNotNull(thumbnail.getDrawable());

        ((VideoEntry) list.getAdapter().getItem(2)).setThumbnailPath(null);
        list.getAdapter().getView(2, row, list);
        assertNull(thumbnail.getDrawable());
    }

    @Test
    public void podcastsAreListedSavedAndPlayed() throws Exception {
        Activity podcasts = menu(home(), "Podcasts ");
        assertTrue(podcasts instanceof PodcastListingActivity);
        String shown = Host.describe(podcasts);
        assertTrue(shown, shown.contains("Talent Talk: Hiring for Skills"));
        ListView list = podcasts.findViewById(R.id.listViewPodcastListing);
        assertEquals(list.getAdapter().getCount(), db().getPodCasts(0, null).size());
        tapBookmark(list, 0);
        assertTrue(filled(bookmark(row(list, 0))));
        int stored = db().getPodCasts(0, "5980000000201").get(0).getPosition();
        // Podcasts are saved under the type "Pod cast title"; a second tap on the same bookmark
        // unsaves and the lookup then returns null.
        assertEquals(1, db().getSavedLater(stored, "Pod cast title", false, false).size());
        tapBookmark(list, 0);
        assertFalse(filled(bookmark(row(list, 0))));
        assertNull(db().getSavedLater(stored, "Pod cast title", false, false));

        // Row 1 was never saved here, so the player's first save tap saves it.
        Activity player = open(list, 1);
        assertTrue(player instanceof BrightCovePlayerActivity);
        assertTrue(Host.describe(player).contains("Health Matters: The Cost Curve"));
        ImageView save = player.findViewById(R.id.imgViewPlayerSave);
        save.performClick();
        assertTrue(filled(save));
        stored = db().getPodCasts(0, "5980000000202").get(0).getPosition();
        assertEquals(1, db().getSavedLater(stored, "Pod cast title", false, false).size());
    }

    /** After an article was opened from home, the player's back arrow still goes back to the list. */
    @Test
    public void playerBackArrowGoesBackToTheListing() throws Exception {
        Activity home = home();
        // Home row 1 opens an article; its intent is taken off the queue but not launched, so the
        // menu is then tapped from home.
        row((ListView) home.findViewById(R.id.pullToRefreshListView), 1).performClick();
        assertEquals(ArticleDetailsAct.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        Activity player = open((ListView) menu(home, "Videos ").findViewById(R.id.listViewVideoListing), 0);

        Toolbar toolbar = player.findViewById(R.id.toolbar);
        // The toolbar's navigation button is the ImageButton among its children; clicking it must
        // finish the player without starting another screen, so Host.next returns null.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        assertTrue(player.isFinishing());
        assertNull(Host.next(player));
    }

    /** A video from a notification is not stored yet: saving stores it, and the listing then shows it saved. */
    @Test
    public void videoFromANotificationIsSavedAndShowsSavedInTheListing() throws Exception {
        Activity player = notification("video", "5980000000104", "A new video");
        assertTrue(player instanceof BrightCovePlayerActivity);
        assertTrue(Host.describe(player).contains("A new video"));
        player.findViewById(R.id.imgViewPlayerSave).performClick();
        // Saving stores the video, so looking it up by id now finds it.
        VideoEntry stored = db().getVideos(0, "5980000000104").get(0);
        assertEquals(1, db().getSavedLater(stored.getPosition(), "Video", false, false).size());

        ListView list = menu(player, "Videos ").findViewById(R.id.listViewVideoListing);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            VideoEntry shown = (VideoEntry) list.getAdapter().getItem(i);
            // isWatched must be true for the notification's video and false for every other row;
            // the message is the id, so a failure names the row.
            assertEquals(shown.getVideoId(), shown.getVideoId().equals("5980000000104"), shown.isWatched());
        }
    }

    /** Saved from a notification, the podcast is stored as a podcast; back then goes home. */
    @Test
    public void podcastFromANotificationIsSavedAsAPodcast() throws Exception {
        Activity player = notification("podcast", "5980000000203", "A new podcast");
        assertTrue(Host.describe(player).contains("A new podcast"));
        player.findViewById(R.id.imgViewPlayerSave).performClick();
        VideoItem stored = db().getPodCasts(0, "5980000000203").get(0);
        assertEquals(1, db().getSavedLater(stored.getPosition(), "Pod cast title", false, false).size());
        // No video has the podcast's id, so the save went only to the podcasts.
        assertNull(db().getVideos(0, "5980000000203"));

        // Opened from a notification, the player has no listing below it, so Back starts the home
        // screen.
        player.onBackPressed();
        assertEquals(HomeScreenActivity.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());
    }
}
