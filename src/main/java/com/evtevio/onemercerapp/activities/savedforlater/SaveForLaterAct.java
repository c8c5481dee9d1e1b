/*
 * Shows the items saved for later in three tabs (articles, videos and podcasts), rebuilt on every
 * resume. loadSavedItems reads the saved rows, resolves each positive id column to a stored item,
 * and calls setupTabs. setupTabs builds the pager, the titles with counts and the page listener,
 * then refreshTabs picks the tab to show. The tab order (0 article, 1 video, 2 podcast) is shared
 * by setupTabs, selectTab and the page listener. The chosen tab is kept in shared preferences
 * under SFL_SELECTED_SCREEN until the screen is destroyed.
 */
package com.evtevio.onemercerapp.activities.savedforlater;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.evtevio.onemercerapp.OneMercerApp;
import com.evtevio.onemercerapp.R;
import com.evtevio.onemercerapp.activities.BaseActivity;
import com.evtevio.onemercerapp.activities.savedforlater.fragments.ArticleFragment;
import com.evtevio.onemercerapp.activities.savedforlater.fragments.PodCastFragment;
import com.evtevio.onemercerapp.activities.savedforlater.fragments.VideosFragment;
import com.evtevio.onemercerapp.adapters.save_for_later_adapter.SaveForLaterPagerAdapter;
import com.evtevio.onemercerapp.analytics.Analytics;
import com.evtevio.onemercerapp.database.DataStore;
import com.evtevio.onemercerapp.model.ArticleItem;
import com.evtevio.onemercerapp.model.Insets;
import com.evtevio.onemercerapp.model.VideoEntry;
import com.evtevio.onemercerapp.model.VideoItem;
import com.evtevio.onemercerapp.util.AppUtils;
import com.evtevio.onemercerapp.util.SharedPrefsHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

public class SaveForLaterAct extends BaseActivity {
    @BindView(R.id.saveForLaterHeadingTextView)
    TextView saveForLaterHeadingTextView;

    private DataStore database;
    private Context activityContext;
    private SaveForLaterPagerAdapter pagerAdapter;

    /**
     * Base titles; the trailing space separates the count, as in "Articles (3)".
     */
    private String articlesTitle = "Articles ";
    private String podcastsTitle = "Podcasts ";
    private String videosTitle = "Videos ";
    private String articlesTabTitle = "";
    private String podcastsTabTitle = "";
    private String videosTabTitle = "";

    /**
     * Raw saved rows: top holds an article row id, right a video row id and bottom a podcast row
     * id, and a value of 0 or less means none.
     */
    private ArrayList<Insets> savedEntries;
    private ArrayList<ArticleItem> articles;
    private ArrayList<VideoEntry> videos;
    private ArrayList<VideoItem> podcasts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityContext = this;
        setContext(activityContext);
        setContentLayout(R.layout.activity_save_for_later);
        ButterKnife.bind(this);
        setToolbarMode(false, "");
        saveForLaterHeadingTextView.setTypeface(AppUtils.loadBoldFont(activityContext));

        HashMap<String, Object> params = new HashMap<>();
        params.put("saved_for_later_screen_cd", "Saved_for_later_screen");
        Analytics.trackEvent("Saved_for_later_screen", params);
        HashMap<String, Object> screenParams = new HashMap<>();
        screenParams.put("screen_views_cd", "Saved_for_later_screen");
        Analytics.trackView("Screen_views", screenParams);
    }

    @BindView(R.id.tabLayout)
    TabLayout tabLayout;
    @BindView(R.id.viewPager)
    ViewPager viewPager;

    /**
     * Removes the tab's old custom view, then sets the one the adapter builds for that position.
     * Any failure, including a null tab at setCustomView, is logged and swallowed.
     */
    private void setupTabIcon(int position) {
        try {
            TabLayout.Tab tab = tabLayout.getTabAt(position);
            assert tab != null;
            tab.setCustomView(null);
            tab.setCustomView(pagerAdapter.createTabView(activityContext, position));
        } catch (Exception caught) {
            AppUtils.log("Error Save 4 Later:" + caught.getMessage(), Log.ERROR);
            caught.printStackTrace();
        }
    }
    /**
     * Maps a tab key to its index by substring, checked in this order; a key that matches none
     * leaves the selection unchanged. The keys are the ones the page listener stores.
     */
    private void selectTab(String screenToSelect) {
        if (screenToSelect.contains("Article")) {
            Objects.requireNonNull(tabLayout.getTabAt(0)).select();
        } else if (screenToSelect.contains("Video")) {
            Objects.requireNonNull(tabLayout.getTabAt(1)).select();
        } else if (screenToSelect.contains("Pod cast title")) {
            Objects.requireNonNull(tabLayout.getTabAt(2)).select();
        }
    }


    /**
     * Needs the three lists filled by loadSavedItems. Example: 3 articles and no videos give
     * "Articles (3)" and "Videos ". Fragments are added in tab index order. setupWithViewPager
     * creates the tabs from the adapter titles before refreshTabs swaps in custom views. Any
     * exception is printed and leaves the setup unfinished.
     */
    private void setupTabs() {
        try {
            pagerAdapter = new SaveForLaterPagerAdapter(getSupportFragmentManager());
            articlesTabTitle = articles.size() > 0 ? articlesTabTitle + articlesTitle + "(" + articles.size() + ")" : articlesTitle;
            videosTabTitle = videos.size() > 0 ? videosTabTitle + videosTitle + "(" + videos.size() + ")" : videosTitle;
            podcastsTabTitle = podcasts.size() > 0 ? podcastsTabTitle + podcastsTitle + "(" + podcasts.size() + ")" : podcastsTitle;

            pagerAdapter.addFragment(new ArticleFragment(activityContext, articles), articlesTabTitle);
            pagerAdapter.addFragment(new VideosFragment(activityContext, videos), videosTabTitle);
            pagerAdapter.addFragment(new PodCastFragment(activityContext, podcasts), podcastsTabTitle);

            viewPager.setAdapter(pagerAdapter);
            tabLayout.setupWithViewPager(viewPager);
            tabLayout.setTabGravity(TabLayout.GRAVITY_CENTER);
            tabLayout.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            tabLayout.setTabMode(TabLayout.MODE_FIXED);
            listenForTabChanges();
            refreshTabs();
        } catch (Exception caught) {
            caught.printStackTrace();
        }
    }
    /**
     * One saved row fills more than one list when more than one of its columns is positive. Each
     * resolved item gets its flag set to true (selected, watched or hero) before it is listed.
     * With no saved rows, setupTabs still runs with three empty lists.
     */
    private void loadSavedItems() {
        try {
            database = OneMercerApp.getInstance().getDataStore();
            articles = new ArrayList<>();
            videos = new ArrayList<>();
            podcasts = new ArrayList<>();
            savedEntries = database.getSavedLater(0, "", false, true);

            if (savedEntries != null && savedEntries.size() > 0) {
                for (int index = 0; index < savedEntries.size(); index++) {
                    int articleRowId = savedEntries.get(index).getTop();
                    int videoRowId = savedEntries.get(index).getRight();
                    int podcastRowId = savedEntries.get(index).getBottom();

                    if (articleRowId > 0) {
                        ArrayList<ArticleItem> articlesList = database.getArticles(null, articleRowId, "", "");
                        // Each id must resolve to a stored row. An empty result throws here and
                        // skips setupTabs entirely.
                        articlesList.get(0).setSelected(true);
                        articles.add(articlesList.get(0));
                    }
                    if (videoRowId > 0) {
                        ArrayList<VideoEntry> videoList = database.getVideos(videoRowId, "");
                        videoList.get(0).setWatched(true);
                        videos.add(videoList.get(0));
                    }
                    if (podcastRowId > 0) {
                        ArrayList<VideoItem> podcastList = database.getPodCasts(podcastRowId, null);
                        podcastList.get(0).setHero(true);
                        podcasts.add(podcastList.get(0));
                    }
                }
            }
            setupTabs();
        } catch (Exception caught) {
            caught.printStackTrace();
        }
    }
    /**
     * Each selection stores the key that selectTab understands, so refreshTabs can restore it, and
     * rebuilds that tab's view.
     */
    private void listenForTabChanges() {
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {/*Unused*/}

            @Override
            public void onPageScrollStateChanged(int position) {/*Unused*/}

            @Override
            public void onPageSelected(int position) {
                // Remember the selected tab so it can be restored later
                switch (position) {
                    case 0:
                        SharedPrefsHelper.putPref(activityContext, "SFL_SELECTED_SCREEN", "Article");
                        break;
                    case 1:
                        SharedPrefsHelper.putPref(activityContext, "SFL_SELECTED_SCREEN", "Video");
                        break;
                    case 2:
                        SharedPrefsHelper.putPref(activityContext, "SFL_SELECTED_SCREEN", "Pod cast title");
                        break;
                    default:
                        break;
                }
                setupTabIcon(position);
            }
        });
    }
    /**
     * Deletes the saved row, then starts this screen again with its own intent. Single top hands
     * the intent to this same screen, whose resume rebuilds the lists, instead of stacking a copy.
     * The extra carries the tab so it is reselected, and the zero transitions hide the switch.
     */
    public void removeAndReload(int rowItem, String currentTab) {
        database.deleteSavedLater(rowItem, currentTab);
        // This is the screen's current intent, so the extra is also set on the object that
        // refreshTabs reads.
        Intent nextIntent = getIntent();
        nextIntent.putExtra("SFL_SELECTED_SCREEN", currentTab);
        nextIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(nextIntent);
        overridePendingTransition(0, 0);
    }
    /**
     * Rebuilds every tab's custom view, then selects a tab. Example: removeAndReload on the video
     * tab sets the extra "Video", which selects index 1; the extra is then blanked. If there is
     * neither an extra nor a stored key, nothing is selected and the pager stays on its current
     * page.
     */
    private void refreshTabs() {
        for (int itemIndex = 0; itemIndex < tabLayout.getTabCount(); itemIndex++) {
            TabLayout.Tab tab = tabLayout.getTabAt(itemIndex);
            assert tab != null;
            tab.setCustomView(null);
            tab.setCustomView(pagerAdapter.createTabView(activityContext, itemIndex));
        }

        // The intent extra is used once and then cleared; otherwise fall back to the stored selection
        String currentTab = "";
        if (getIntent() != null && getIntent().getStringExtra("SFL_SELECTED_SCREEN") != null && !TextUtils.isEmpty(getIntent().getStringExtra("SFL_SELECTED_SCREEN"))) {
            currentTab = getIntent().getStringExtra("SFL_SELECTED_SCREEN");
            // Blanked rather than removed: an empty string fails the isEmpty check on the next
            // pass, so the stored key applies.
            getIntent().putExtra("SFL_SELECTED_SCREEN", "");
        } else if (SharedPrefsHelper.getPref(activityContext, "SFL_SELECTED_SCREEN") != null) {
            currentTab = SharedPrefsHelper.getPref(activityContext, "SFL_SELECTED_SCREEN");
        }
        if (!TextUtils.isEmpty(currentTab)) {
            selectTab(currentTab);
        }
    }
    /**
     * With the stored key dropped, the next fresh opening of this screen starts without a
     * remembered tab.
     */
    @Override
    protected void onDestroy() {
        SharedPrefsHelper.removePref(activityContext, "SFL_SELECTED_SCREEN");
        super.onDestroy();
    }
    @Override
    public void onResume() {
        super.onResume();
        // Titles are cleared here because setupTabs appends counts to their previous values.
        articlesTabTitle = "";
        podcastsTabTitle = "";
        videosTabTitle = "";
        reloadMenu(null, null);
        loadSavedItems();
    }
}
