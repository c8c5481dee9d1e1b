/*
 * Shows a title and description, asks the player catalog for the video by id, starts it once
 * found, and toggles a saved-for-later record for it. Both kinds of media follow one path:
 * onCreate reads the extras into videoId, title and description, plus the model object of the
 * right kind. The save methods then pick the store tables and the saved-later type from isPodcast.
 * The icon is re-read from the store after a change and on resume.
 */
package com.evtevio.onemercerapp.activities.brightcoveplayer;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brightcove.player.edge.Catalog;
import com.brightcove.player.edge.VideoListener;
import com.brightcove.player.model.Video;
import com.brightcove.player.view.BrightcoveExoPlayerVideoView;
import com.evtevio.onemercerapp.OneMercerApp;
import com.evtevio.onemercerapp.R;
import com.evtevio.onemercerapp.activities.BaseActivity;
import com.evtevio.onemercerapp.activities.dashboard.HomeScreenActivity;
import com.evtevio.onemercerapp.analytics.Analytics;
import com.evtevio.onemercerapp.database.DataStore;
import com.evtevio.onemercerapp.model.Insets;
import com.evtevio.onemercerapp.model.VideoEntry;
import com.evtevio.onemercerapp.model.VideoItem;
import com.evtevio.onemercerapp.util.AppConfig;
import com.evtevio.onemercerapp.util.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Plays one video (VIDEO_MODEL_DATA a VideoEntry) or podcast (IS_PODCAST true, a VideoItem) and
 * lets it be saved for later. The saved-later row holds the stored row's position in right for a
 * video ("Video") and in bottom for a podcast ("Pod cast title").
 */
public class BrightCovePlayerActivity extends BaseActivity {

    /**
     * Looked up with findViewById after setContentLayout; they stay set even when onCreate returns
     * early.
     */
    private BrightcoveExoPlayerVideoView brightCoveVideoView;
    private TextView txtViewPlayerTitle;
    private TextView txtViewPlayerDescription;
    private ImageView imgViewPlayerSave;

    private DataStore videoDao;
    private boolean isPodcast;
    private String selectScreen;
    /**
     * Only the object of the kind given by isPodcast is set; the other stays null, and the set one
     * is inserted as-is when an unstored item is saved.
     */
    private VideoEntry videoEntry;
    private VideoItem videoItem;
    private String videoId, title, description;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout(R.layout.activity_brightcove_player);
        setContext(this);
        setTitleWithBack("", false);
        // The arrow goes back as the back key does; the session token set by an article screen
        // opened earlier must not send it elsewhere.
        ((Toolbar) findViewById(R.id.toolbar)).setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        brightCoveVideoView = (BrightcoveExoPlayerVideoView) findViewById(R.id.brightCoveVideoView);
        txtViewPlayerTitle = (TextView) findViewById(R.id.txtViewPlayerTitle);
        txtViewPlayerDescription = (TextView) findViewById(R.id.txtViewPlayerDescription);
        imgViewPlayerSave = (ImageView) findViewById(R.id.imgViewPlayerSave);
        videoDao = OneMercerApp.getInstance().getDataStore();

        Bundle extras = getIntent().getExtras();
        // Returning here leaves videoId null, which onResume checks before touching the store.
        if (extras == null) {
            AppUtils.openErrorPage(BrightCovePlayerActivity.this, "Bundle Value Null");
            return;
        }
        // The home feed leaves IS_PODCAST out: that is a video.
        isPodcast = extras.getBoolean("IS_PODCAST", false);
        selectScreen = extras.getString("SELECT_SCREEN", "");
        // Both branches cast the same extra, so the caller's IS_PODCAST must match the object it
        // put under VIDEO_MODEL_DATA.
        if (isPodcast) {
            videoItem = (VideoItem) extras.getSerializable("VIDEO_MODEL_DATA");
            videoId = videoItem.getVideoId();
            title = videoItem.getTitle();
            description = videoItem.getDescription();
        } else {
            videoEntry = (VideoEntry) extras.getSerializable("VIDEO_MODEL_DATA");
            videoId = videoEntry.getVideoId();
            title = videoEntry.getTitle();
            description = videoEntry.getDescription();
        }

        txtViewPlayerTitle.setTypeface(AppUtils.loadSemiBoldFont(this));
        txtViewPlayerTitle.setText(title);
        txtViewPlayerDescription.setTypeface(AppUtils.loadRegularFont(this));
        txtViewPlayerDescription.setText(description);

        // The video is put in the player once the catalog finds it.
        Catalog catalog = new Catalog(brightCoveVideoView.getEventEmitter(), "YOUR_BRIGHTCOVE_ACCOUNT_ID", "YOUR_BRIGHTCOVE_POLICY_KEY");
        // The lookup is asynchronous; onVideo adds the video and starts playback right away.
        catalog.findVideoByID(videoId, new VideoListener() {
            @Override
            public void onVideo(Video video) {
                brightCoveVideoView.add(video);
                brightCoveVideoView.start();
            }
        });

        imgViewPlayerSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSavedForLater();
            }
        });
        // Initial icon state; onResume also refreshes it.
        updateSaveIcon();

        // Example: for a podcast the key built below is "podcast_player_screen_cd"; for a video it
        // is "video_player_screen_cd".
        String screenName = isPodcast ? "Podcast_player_screen" : "Video_player_screen";
        HashMap<String, Object> eventMap = new HashMap<>();
        eventMap.put(screenName.toLowerCase() + "_cd", screenName);
        Analytics.trackEvent(screenName, eventMap);
        HashMap<String, Object> viewMap = new HashMap<>();
        viewMap.put("screen_views_cd", screenName);
        Analytics.trackView("Screen_views", viewMap);
        // A third event carries the title under a key that depends on the kind.
        HashMap<String, Object> titleMap = new HashMap<>();
        titleMap.put(isPodcast ? "podcast_title_cd" : "video_title_cd", title);
        Analytics.trackEvent(isPodcast ? "Podcast_viewed" : "Video_viewed", titleMap);
    }

    @Override
    public void onResume() {
        // onResume also runs after onCreate returned early, so the refresh below waits for a video
        // id.
        super.onResume();
        // The saved state may have changed on another screen meanwhile.
        if (imgViewPlayerSave != null && videoId != null) updateSaveIcon();
    }

    private String savedLaterType() {
        // Used as the saved-later type in isSaved and in the delete, so the two kinds are looked
        // up separately.
        return isPodcast ? "Pod cast title" : "Video";
    }

    /**
     * Position of the stored video or podcast row, the key of its saved-later row; 0 when not
     * stored.
     */
    private int storedPosition() {
        // An empty id can't match a stored row, so it counts as not stored.
        if (TextUtils.isEmpty(videoId)) return 0;
        if (isPodcast) {
            // The first matching row's position is the key; 0 means not stored.
            ArrayList<VideoItem> podCasts = videoDao.getPodCasts(0, videoId);
            return (podCasts != null && podCasts.size() > 0) ? podCasts.get(0).getPosition() : 0;
        }
        ArrayList<VideoEntry> videos = videoDao.getVideos(0, videoId);
        return (videos != null && videos.size() > 0) ? videos.get(0).getPosition() : 0;
    }

    private boolean isSaved(int position) {
        // 0 returns false without a query.
        if (position == 0) return false;
        ArrayList<Insets> savedLaterData = videoDao.getSavedLater(position, savedLaterType(), false, false);
        return savedLaterData != null && savedLaterData.size() > 0;
    }

    private void updateSaveIcon() {
        imgViewPlayerSave.setImageResource(isSaved(storedPosition()) ? R.drawable.bookmark_filled : R.drawable.bookmark_empty);
    }

    /**
     * A video or podcast opened from a notification is not stored yet, so it is stored first.
     */
    private void toggleSavedForLater() {
        // Without an id there is nothing to store, so the tap does nothing.
        if (TextUtils.isEmpty(videoId)) return;
        int position = storedPosition();
        if (position == 0) {
            // The store assigns the position; the second lookup reads it back.
            if (isPodcast) videoDao.insertPodCast(videoItem);
            else videoDao.insertVideo(videoEntry);
            position = storedPosition();
        }
        if (isSaved(position)) {
            videoDao.deleteSavedLater(position, savedLaterType());
        } else {
            // Example: a video stored at position 7 gives top 0, right 7, bottom 0; a podcast at 7
            // gives bottom 7 and right 0. Article saves use top instead.
            Insets savedRecord = new Insets();
            savedRecord.setTop(0);
            savedRecord.setRight(isPodcast ? 0 : position);
            savedRecord.setBottom(isPodcast ? position : 0);
            videoDao.insertSavedLater(savedRecord);
        }
        // The icon comes from a fresh store read, so it reflects what was written.
        updateSaveIcon();
        notifyMenuChanged();
    }

    /**
     * Opened from a notification the splash is gone, so back goes home as the back arrow does.
     */
    @Override
    public void onBackPressed() {
        // Same target as the home link on the article screen: offline mode off, an existing home
        // screen brought forward with the screens above it cleared, and this one finished.
        if (selectScreen != null && selectScreen.equalsIgnoreCase("NOTIFICATION_CLICK")) {
            AppConfig.offlineMode = false;
            Intent intent = new Intent(this, HomeScreenActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else {
            super.onBackPressed();
        }
    }
}
