/*
 * Lists podcasts from a paged remote video query and writes each fetched item into the local
 * store, marking the ones saved for later. onResume and pull-to-refresh call loadPodcasts for the
 * first page of ten. Scrolling near the end calls loadNextPodcasts, which appends the next page to
 * the kept response. Both hand a response to showPodcasts, which upserts each video, rebuilds the
 * adapter and installs the scroll listener. The fields listing and offset are shared between these
 * steps. updateSavedState toggles a saved row and redraws from listing, so a response must have
 * been shown first.
 */
package com.evtevio.onemercerapp.activities.podcast_listing;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnItemClick;

import com.evtevio.onemercerapp.OneMercerApp;
import com.evtevio.onemercerapp.R;
import com.evtevio.onemercerapp.activities.BaseActivity;
import com.evtevio.onemercerapp.activities.brightcoveplayer.BrightCovePlayerActivity;
import com.evtevio.onemercerapp.adapters.podcast_listing_adapter.PodcastListingAdapter;
import com.evtevio.onemercerapp.analytics.Analytics;
import com.evtevio.onemercerapp.database.DataStore;
import com.evtevio.onemercerapp.model.Insets;
import com.evtevio.onemercerapp.model.VideoEntry;
import com.evtevio.onemercerapp.model.VideoItem;
import com.evtevio.onemercerapp.brightcove.BrightcoveVideoResponse;
import com.evtevio.onemercerapp.network.ApiClient;
import com.evtevio.onemercerapp.scrolling.EndlessScrollListener;
import com.evtevio.onemercerapp.util.AppUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.ArrayList;
import java.util.HashMap;

public class PodcastListingActivity extends BaseActivity {
    @BindView(R.id.progressBarNextItems)
    ProgressBar progressBarNextItems;
    @BindView(R.id.listViewPodcastListing)
    ListView listViewPodcastListing;
    @BindView(R.id.txtViewPodcastListingTitle)
    TextView txtViewPodcastListingTitle;
    @BindView(R.id.pullToRefreshPodcastListing)
    SwipeRefreshLayout pullToRefreshPodcastListing;
    private Context activityContext;
    /**
     * Replaced on every showPodcasts call and null until the first response is drawn, which makes
     * navigateToBrightCovePlayer ignore clicks until then.
     */
    private PodcastListingAdapter adapter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityContext = this;
        setContentLayout(R.layout.activity_podcast_listing);
        setToolbarMode(false, "");
        setContext(activityContext);
        ButterKnife.bind(this);
        txtViewPodcastListingTitle.setTypeface(AppUtils.loadBoldFont(activityContext));
        // Start at the first page; loadPodcasts(true) resets it again on each resume.
        offset = 0;
        database = OneMercerApp.getInstance().getDataStore();
        listing = null;
        lastPosition = -1;
        // Pull-to-refresh waits 5000 ms on a handler of the main thread before asking for the
        // first page again; the spinner is turned off as soon as the request is queued, not when
        // its answer arrives.
        pullToRefreshPodcastListing.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                pullToRefreshPodcastListing.setRefreshing(true);
                (new Handler()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadPodcasts(true);
                        pullToRefreshPodcastListing.setRefreshing(false);
                    }
                }, 5000L);
            }
        });

        // Two analytics records for this screen: an event and a screen view, each carrying a
        // custom dimension name.
        HashMap<String, Object> params = new HashMap<>();
        params.put("podcast_list_screen_cd", "Podcast_list_screen");
        Analytics.trackEvent("Podcast_list_screen", params);
        HashMap<String, Object> screenParams = new HashMap<>();
        screenParams.put("screen_views_cd", "Podcast_list_screen");
        Analytics.trackView("Screen_views", screenParams);
    }
    /**
     * Writes this response's videos to the store and shows only those videos. Each call replaces
     * the adapter; a next page is first added to the kept response, so the list holds every page.
     */
    private void showPodcasts(BrightcoveVideoResponse brightcoveListing) {
        // This query only decides the branch: with podcast rows already stored, each video is
        // matched to its row; with none, every video is inserted as new.
        ArrayList<VideoItem> databaseVideoModel = database.getPodCasts(0, null);
        ArrayList<VideoItem> itemArrayList = new ArrayList<>();
        if (databaseVideoModel != null && databaseVideoModel.size() > 0) {
            AppUtils.log("Current PodCast_DB:" + databaseVideoModel.size(), Log.VERBOSE);
            for (int i = 0; i < brightcoveListing.getVideos().size(); i++) {
                VideoEntry videoEntry = brightcoveListing.getVideos().get(i);
                // Lookup by video id; a non-empty result means this video is already stored.
                ArrayList<VideoItem> podCastModel = database.getPodCasts(0, videoEntry.getVideoId());
                VideoItem databaseVideoItemModel = new VideoItem();
                databaseVideoItemModel.setFeatured(videoEntry.isBannerVideo());
                databaseVideoItemModel.setHeroBannerImage(videoEntry.getHeroBannerImage());
                databaseVideoItemModel.setDescription(videoEntry.getDescription());
                databaseVideoItemModel.setDuration(videoEntry.getDuration());
                databaseVideoItemModel.setThumbnailPath(videoEntry.getThumbnailPath());
                databaseVideoItemModel.setVideoId(videoEntry.getVideoId());
                databaseVideoItemModel.setTitle(videoEntry.getTitle());
                if (podCastModel != null && podCastModel.size() > 0) {
                    // The stored row id is kept in position and is the key that saved-for-later
                    // rows use for podcasts.
                    int rowId = podCastModel.get(0).getPosition();
                    databaseVideoItemModel.setPosition(rowId);
                    // Any saved row under the podcast key for this row id sets hero, which carries
                    // the saved state; the saved screen also sets hero on every podcast it lists.
                    ArrayList<Insets> savedEntries = database.getSavedLater(rowId, "Pod cast title", false, false);
                    if (savedEntries != null && savedEntries.size() > 0) {
                        databaseVideoItemModel.setHero(true);
                    } else {
                        databaseVideoItemModel.setHero(false);
                    }
                    int updatedCount = database.updatePodCast(databaseVideoItemModel);
                    AppUtils.log("UPDATED_RECORD:" + updatedCount, Log.VERBOSE);
                } else {
                    databaseVideoItemModel.setHero(false);
                    // A video not yet stored starts unsaved.
                    int insertedRowId = database.insertPodCast(databaseVideoItemModel);
                    AppUtils.log("INSERTED_RECORD:" + insertedRowId, Log.VERBOSE);
                }
                itemArrayList.add(databaseVideoItemModel);
            }
        } else {
            // Empty store: every video is inserted as unsaved, with no lookup per video.
            AppUtils.log("NEW POD_CAST INSTALL_SIZE:" + brightcoveListing.getVideos().size(), Log.VERBOSE);
            for (int podCast = 0; podCast < brightcoveListing.getVideos().size(); podCast++) {
                VideoEntry videoEntry = brightcoveListing.getVideos().get(podCast);
                VideoItem databaseVideoItemModel = new VideoItem();
                databaseVideoItemModel.setFeatured(videoEntry.isBannerVideo());
                databaseVideoItemModel.setHeroBannerImage(videoEntry.getHeroBannerImage());
                databaseVideoItemModel.setDescription(videoEntry.getDescription());
                databaseVideoItemModel.setDuration(videoEntry.getDuration());
                databaseVideoItemModel.setThumbnailPath(videoEntry.getThumbnailPath());
                databaseVideoItemModel.setVideoId(videoEntry.getVideoId());
                databaseVideoItemModel.setTitle(videoEntry.getTitle());
                databaseVideoItemModel.setHero(false);
                AppUtils.log("INSERTED_RECORD:" + database.insertPodCast(databaseVideoItemModel), Log.VERBOSE);
                itemArrayList.add(databaseVideoItemModel);
            }
        }
        // Kept so onLoadMore can read the total and loadNextPodcasts can append to its video list.
        listing = brightcoveListing;
        listViewPodcastListing.setAdapter(null);
        adapter = new PodcastListingAdapter(activityContext, itemArrayList);
        listViewPodcastListing.setAdapter(adapter);
        // Each redraw installs a new listener in place of the old one.
        listViewPodcastListing.setOnScrollListener(new EndlessScrollListener() {
            // Example: a total result of "25" with offsetSkip 20 loads from offset 20, while
            // offsetSkip 30 returns false and sends nothing. A total that is not numeric makes
            // parseInt throw.
            @Override
            public boolean onLoadMore(int page, int offsetSkip) {
                // Fetch the next page only while there are more results on the server
                if (offsetSkip < Integer.parseInt(listing.getTotalResult())) {
                    // The offset must be set before loadNextPodcasts, because that request reads it.
                    offset = offsetSkip;
                    loadNextPodcasts();
                    return true;
                } else {
                    return false;
                }
            }
        });
    }
    /**
     * Requests ten podcasts from the current offset; a refresh first resets the offset to 0. A
     * body whose response code equals "404" (ignoring case) and a null body both open the error
     * page instead of drawing, and so does a network failure, with the throwable's text. A first
     * page that is shown replaces listing, which drops pages appended earlier.
     */
    private void loadPodcasts(boolean isRefresh) {
        if (isRefresh) {
            offset = 0;
        }
        ApiClient
                .getApiService()
                .getBrightcoveData("podcasts", 10, offset)
                .enqueue(new Callback<BrightcoveVideoResponse>() {
                    @Override
                    public void onResponse(Call<BrightcoveVideoResponse> call, Response<BrightcoveVideoResponse> response) {
                        AppUtils.log("Podcast Listing Page, API Success :" + String.valueOf(response.body()), Log.VERBOSE);
                        BrightcoveVideoResponse brightCoveDataModel = response.body();
                        if (brightCoveDataModel != null) {
                            if (!brightCoveDataModel.getResponseCode().equalsIgnoreCase(String.valueOf(404))) {
                                showPodcasts(brightCoveDataModel);
                            } else {
                                AppUtils.openErrorPage(PodcastListingActivity.this, String.valueOf(404));
                            }
                        } else {
                            AppUtils.openErrorPage(PodcastListingActivity.this, "brightCoveDataModel is null");
                        }
                    }
                    @Override
                    public void onFailure(Call<BrightcoveVideoResponse> call, Throwable t) {
                        AppUtils.log("Podcast Listing Page, API Fail:" + t.toString(), Log.ERROR);
                        AppUtils.openErrorPage(PodcastListingActivity.this, t.toString());
                    }
                });
    }
    /**
     * Same request as loadPodcasts, but it always keeps the offset set by onLoadMore, and the page
     * is shown under the ones already listed.
     */
    private void loadNextPodcasts() {
        ApiClient
                .getApiService()
                .getBrightcoveData("podcasts", 10, offset)
                .enqueue(new Callback<BrightcoveVideoResponse>() {
                    @Override
                    public void onResponse(Call<BrightcoveVideoResponse> call, Response<BrightcoveVideoResponse> response) {
                        AppUtils.log("Next Podcast Listing Page, API Success :" + String.valueOf(response.body()), Log.VERBOSE);
                        BrightcoveVideoResponse brightCoveDataModel = response.body();
                        if (brightCoveDataModel != null) {
                            if (!brightCoveDataModel.getResponseCode().equalsIgnoreCase(String.valueOf(404))) {
                                // Appending to the kept response rather than showing the new one
                                // alone lets showPodcasts redraw and re-upsert every page so far;
                                // after two pages it handles 20 items.
                                listing.getVideos().addAll(brightCoveDataModel.getVideos());
                                // The redraw replaces the adapter, which scrolls to the top; the
                                // list is put back on the row that was shown first.
                                int firstShown = listViewPodcastListing.getFirstVisiblePosition();
                                showPodcasts(listing);
                                listViewPodcastListing.setSelection(firstShown);
                            } else {
                                AppUtils.openErrorPage(PodcastListingActivity.this, String.valueOf(404));
                            }
                        } else {
                            AppUtils.openErrorPage(PodcastListingActivity.this, "brightCoveDataModel is null");
                        }
                    }
                    @Override
                    public void onFailure(Call<BrightcoveVideoResponse> call, Throwable t) {
                        AppUtils.log("Next Podcast Listing Page, API Fail:" + t.toString(), Log.ERROR);
                        AppUtils.openErrorPage(PodcastListingActivity.this, t.toString());
                    }
                });
    }
    /**
     * Toggles the saved-for-later row of one stored podcast, then redraws so the hero flags
     * follow. The lookup by podCastTitle must return a row, since get(0) on an empty list throws,
     * and listing must already hold a response. A new saved row puts the row id in bottom and
     * zeros in top and right, the columns the saved screen reads as article and video ids.
     */
    public void updateSavedState(String podCastTitle, boolean isDelete, int podcastPosition) {
        this.lastPosition = podcastPosition;
        ArrayList<VideoItem> podCastModel = database.getPodCasts(0, podCastTitle);
        int item_id = podCastModel.get(0).getPosition();
        // The same podcast key that showPodcasts uses when it checks saved rows.
        String title = "Pod cast title";
        AppUtils.log("ROW_ID:" + item_id, Log.VERBOSE);
        if (isDelete) {
            int delete = database.deleteSavedLater(item_id, title);
            AppUtils.log("REMOVED_RECORD:" + delete, Log.VERBOSE);
        } else {
            Insets savedLaterModel = new Insets();
            savedLaterModel.setTop(0);
            savedLaterModel.setRight(0);
            savedLaterModel.setBottom(item_id);
            database.insertSavedLater(savedLaterModel);
        }
        showPodcasts(listing);
    }
    /**
     * Called through the binding's item listener. The clicked item is passed to the player
     * together with a flag that marks it as a podcast.
     */
    @OnItemClick(R.id.listViewPodcastListing)
    public void navigateToBrightCovePlayer(int position) {
        if (adapter != null) {
            Intent nextIntent = new Intent(activityContext, BrightCovePlayerActivity.class);
            nextIntent.putExtra("IS_PODCAST", true);
            nextIntent.putExtra("VIDEO_MODEL_DATA", (VideoItem) adapter.getItem(position));
            startActivity(nextIntent);
        }
    }

    /**
     * Set in onCreate, before any request can be sent.
     */
    private DataStore database;
    /**
     * Last response shown; later pages are appended to its video list.
     */
    private BrightcoveVideoResponse listing = null;
    private int lastPosition = -1;
    /**
     * Skip count for the next request; onLoadMore sets it before loadNextPodcasts reads it.
     */
    private int offset;

    /**
     * The lifecycle runs this after onCreate on first start as well, so this is where the first
     * page is fetched; super.onResume runs last.
     */
    @Override
    public void onResume() {
        // Each resume reloads from the first page.
        loadPodcasts(true);
        Analytics.trackEvent("Podcast_list_screen", null);
        reloadMenu(null, null);
        super.onResume();
    }
}
