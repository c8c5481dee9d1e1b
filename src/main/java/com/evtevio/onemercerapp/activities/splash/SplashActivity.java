/*
 * Sets up the app-wide database helper and data store, then decides which screen follows the
 * splash. With no intent extras it opens the home screen after 1.5 seconds. With extras it reads a
 * push-notification "type", builds an intent for the video player, the podcast player, the article
 * screen or an error page, and logs an analytics event. It then starts that intent after a short
 * delay. Both paths call finish(), so Back does not return to the splash.
 */
package com.evtevio.onemercerapp.activities.splash;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.evtevio.onemercerapp.OneMercerApp;
import com.evtevio.onemercerapp.R;
import com.evtevio.onemercerapp.activities.articles.ArticleDetailsAct;
import com.evtevio.onemercerapp.activities.brightcoveplayer.BrightCovePlayerActivity;
import com.evtevio.onemercerapp.activities.dashboard.HomeScreenActivity;
import com.evtevio.onemercerapp.activities.error_page.ErrorPageActivity;
import com.evtevio.onemercerapp.analytics.Analytics;
import com.evtevio.onemercerapp.database.DatabaseHelper;
import com.evtevio.onemercerapp.database.DataStore;
import com.evtevio.onemercerapp.model.VideoEntry;
import com.evtevio.onemercerapp.model.VideoItem;
import com.evtevio.onemercerapp.util.AppConfig;
import com.evtevio.onemercerapp.util.AppUtils;

import java.util.HashMap;

public class SplashActivity extends Activity {

    /**
     * Set to this activity in onCreate; handleNotification uses it to build the target intents.
     */
    private Context context;
    /**
     * Launch extras, read once in onCreate; handleNotification reads every payload value from
     * here, so onCreate must assign it first.
     */
    private Bundle extras;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        context = this;

        /***
         * create database helper instance.
         */

        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        // Both objects are stored on the app singleton before any routing starts, so they are set
        // before any screen this activity launches is opened.
        OneMercerApp.getInstance().setDatabaseHelper(databaseHelper);

        DataStore dataStore = new DataStore(context);
        OneMercerApp.getInstance().setDataStore(dataStore);
        extras = getIntent().getExtras();
        // Any extras at all count as a notification launch; handleNotification still falls back to
        // the home screen when "type" is missing or empty.
        if (extras != null) {

            handleNotification();

        } else {
            launchHomeScreen();
        }
    }


    private void launchHomeScreen() {
        // A Handler created in onCreate is bound to the main looper, so run() executes on the UI
        // thread about 1500 ms later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                Intent i = new Intent(SplashActivity.this, HomeScreenActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                // Together with FLAG_ACTIVITY_NO_ANIMATION, the zero transition ids switch off the
                // enter and exit animations.
                overridePendingTransition(0, 0);
                startActivity(i);
                finish();

            }
        }, 1500);
    }


    /**
     * Opens the given screen after a short delay.
     */
    private void startWithDelay(final Intent openActivity) {
        // The default wait is 1000 ms; when the app singleton reports isResumed, it is shortened
        // to 100 ms.
        int delay = 1000;
        if (OneMercerApp.getInstance().isResumed()) {
            delay = 100;
        }
        /**set app started with Notification **/
        AppConfig.offlineMode = true;

        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                overridePendingTransition(0, 0);
                startActivity(openActivity);
                finish();
            }
        }, delay);
    }

    private void handleNotification() {
        Intent intent = null;

        // Passing "" as the default means a missing key and a key mapped to null both yield "", so
        // isEmpty sends both to the home screen.
        String type = extras.getString("type", "");
        if (TextUtils.isEmpty(type)) {
            launchHomeScreen();
            return;
        }

        AppConfig.offlineMode = true;
        HashMap<String, Object> notificationEvent = new HashMap<>();

        // Every event carries the raw type; the matched branch adds a description and an id.
        notificationEvent.put("notification_type_cd", type);

        // Matching ignores case, so "Video" and "VIDEO" both take this branch.
        if (type.equalsIgnoreCase("video")) {
            intent = new Intent(context, BrightCovePlayerActivity.class);

            // Only the id and the description come from the payload; the description also fills
            // the title, and the remaining text fields are empty strings.
            VideoEntry videoEntry = new VideoEntry();
            videoEntry.setVideoId(extras.getString("videoID"));
            videoEntry.setTitle(extras.getString("videoDescription"));  // title not available
            videoEntry.setKickerTitle(""); // kickerTitle not available
            videoEntry.setDescription(extras.getString("videoDescription"));
            videoEntry.setThumbnailPath(""); // thumbnail not available
            videoEntry.setDuration(""); // duration not available
            videoEntry.setHeroBannerImage(""); // heroBannerImage not available
            videoEntry.setBannerVideo(false);
            videoEntry.setSelected(false);
            videoEntry.setViewed(false);
            videoEntry.setWatched(false);

            // The podcast branch uses the same key with a VideoItem; the two branches differ in
            // model class and in the IS_PODCAST value.
            intent.putExtra("VIDEO_MODEL_DATA", videoEntry);
            intent.putExtra("IS_PODCAST", false);
            notificationEvent.put("push_notification_cd", extras.getString("videoDescription"));
            notificationEvent.put("notification_id_cd", extras.getString("videoID"));

        } else if (type.equalsIgnoreCase("podcast")) {
            intent = new Intent(context, BrightCovePlayerActivity.class);
            // Reads the podcastID and podcastDescription keys instead of the video ones.
            VideoItem videoItem = new VideoItem();
            videoItem.setVideoId(extras.getString("podcastID"));
            videoItem.setTitle(extras.getString("podcastDescription")); // title not available
            videoItem.setDescription(extras.getString("podcastDescription"));
            videoItem.setThumbnailPath(""); // thumbnail not available
            videoItem.setDuration(""); // duration not available
            videoItem.setHeroBannerImage(""); // heroBannerImage not available
            videoItem.setFeatured(false);
            videoItem.setHero(false);

            intent.putExtra("VIDEO_MODEL_DATA", videoItem);
            intent.putExtra("IS_PODCAST", true);
            notificationEvent.put("push_notification_cd", extras.getString("podcastDescription"));
            notificationEvent.put("notification_id_cd", extras.getString("podcastID"));

        } else if (type.equalsIgnoreCase("article")) {

            intent = new Intent(context, ArticleDetailsAct.class);
            // articleLink is used both as the screen's path and, below, as the notification id in
            // analytics.
            intent.putExtra("ARTICLE_PATH", extras.getString("articleLink"));
            AppUtils.log("Art Path : " + extras.getString("articleLink"), Log.ERROR);
            notificationEvent.put("push_notification_cd", extras.getString("articleDescription"));
            notificationEvent.put("notification_id_cd", extras.getString("articleLink"));

        } else {
            // Any non-empty type other than video, podcast or article lands here; its analytics
            // event then holds only notification_type_cd.
            intent = new Intent(context, ErrorPageActivity.class);
            intent.putExtra("SELECT_SCREEN", "PUSH_NOTIFICATION");
            intent.putExtra("ERROR_PAGE_ERROR_TYPE", "Invalid Push Notification Type");
        }
        // Runs for every non-empty type, including unrecognised ones.
        Analytics.trackEvent("Push_notification", notificationEvent);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("SELECT_SCREEN", "NOTIFICATION_CLICK");
        startWithDelay(intent);
    }
}
