/*
 * Shows a scrolling list of videos fetched from the Brightcove API ten at a time and mirrors each
 * received entry into the local DataStore. The code runs in this order: onCreate binds views and
 * sets pull-to-refresh, onResume calls loadVideos, and each good response goes through
 * displayVideos. displayVideos updates or inserts each entry, marks it watched from the
 * saved-later rows and rebuilds the adapter. Scrolling near the end calls loadNextVideos, which
 * appends to the kept response and redisplays it. Saving or unsaving through updateVideoRecord
 * changes the saved-later rows and redraws.
 */
package com.evtevio.onemercerapp.activities.video_listing;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.widget.ListView;
import android.widget.ProgressBar;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnItemClick;

import com.evtevio.onemercerapp.OneMercerApp;
import com.evtevio.onemercerapp.R;
import com.evtevio.onemercerapp.activities.BaseActivity;
import com.evtevio.onemercerapp.activities.brightcoveplayer.BrightCovePlayerActivity;
import com.evtevio.onemercerapp.adapters.video_listing_adapter.VideoListingAdapter;
import com.evtevio.onemercerapp.analytics.Analytics;
import com.evtevio.onemercerapp.database.DataStore;
import com.evtevio.onemercerapp.model.Insets;
import com.evtevio.onemercerapp.model.VideoEntry;
import com.evtevio.onemercerapp.brightcove.BrightcoveVideoResponse;
import com.evtevio.onemercerapp.network.ApiClient;
import com.evtevio.onemercerapp.scrolling.EndlessScrollListener;
import com.evtevio.onemercerapp.util.AppUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.ArrayList;
import java.util.HashMap;

public class VideoListingActivity extends BaseActivity {

    /**
     * Filled by ButterKnife.bind in onCreate, so these views are null before that call.
     */
    @BindView(R.id.listViewVideoListing)
    ListView listViewVideoListing;

    @BindView(R.id.progressBarNextItems)
    ProgressBar progressBarNextItems;

    @BindView(R.id.pullToRefreshVideoListing)
    SwipeRefreshLayout pullToRefreshVideoListing;

    private Context context;

    private VideoListingAdapter videoAdapter;

    private DataStore videoDao;

    /**
     * Last response shown; loadNextVideos appends to its list and updateVideoRecord and the scroll
     * listener read it, so all of them need one load to have finished first.
     */
    private BrightcoveVideoResponse response = null;

    /**
     * Row to scroll back to after a redraw, with -1 meaning none; set by updateVideoRecord.
     */
    private int selectedPosition = -1;
    /**
     * An item offset sent to the API, not a page number: 0 for the first page, then the count of
     * items already listed.
     */
    private int pageOffset;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        // The layout has to be set before ButterKnife.bind, which looks the bound views up in it.
        setContentLayout(R.layout.activity_video_listing);
        setContext(context);
        ButterKnife.bind(this);

        pageOffset = 0;
        videoDao = OneMercerApp.getInstance().getDataStore();
        response = null;
        selectedPosition = -1;
        pullToRefreshVideoListing.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner shows for the five-second delay and is cleared as soon as the
                // request has been sent, not when its answer arrives.
                pullToRefreshVideoListing.setRefreshing(true);
                (new Handler()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadVideos(true);
                        pullToRefreshVideoListing.setRefreshing(false);
                    }
                }, 5000);
            }
        });

        // Reports one event and one screen view on each creation, both tagged with the same screen
        // name.
        HashMap<String, Object> eventMap = new HashMap<>();
        eventMap.put("video_list_screen_cd", "Video_list_screen");
        Analytics.trackEvent("Video_list_screen", eventMap);

        HashMap<String, Object> viewEventMap = new HashMap<>();
        viewEventMap.put("screen_views_cd", "Video_list_screen");
        Analytics.trackView("Screen_views", viewEventMap);
    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs on every resume, so coming back from the player fetches again from the first
        // item and refreshes the saved flags.
        loadVideos(true);
        // Always passes null for both arguments.
        reloadMenu(null, null);
    }

    private void displayVideos(BrightcoveVideoResponse brightCoveDataModel) {
        ArrayList<VideoEntry> videoList = new ArrayList<>();
        // A non-empty result for the empty filter is taken to mean videos were stored before;
        // otherwise each entry is inserted without the per-entry lookup.
        ArrayList<VideoEntry> dbVideoEntries = videoDao.getVideos(0, "");
        if (dbVideoEntries != null && dbVideoEntries.size() > 0) { // not a new install
            for (int brightCoveDataIdx = 0; brightCoveDataIdx < brightCoveDataModel.getVideos().size(); brightCoveDataIdx++) {
                VideoEntry video = brightCoveDataModel.getVideos().get(brightCoveDataIdx);
                String videoId = video.getVideoId();
                // Looks the entry up by its id; a match keeps the stored position, which is the
                // key used for the saved-later rows.
                ArrayList<VideoEntry> dbCoveVideoRecordSet = videoDao.getVideos(0, videoId);
                if (dbCoveVideoRecordSet != null && dbCoveVideoRecordSet.size() > 0) {
                    VideoEntry storedVideo = dbCoveVideoRecordSet.get(0);
                    int databasePosition = storedVideo.getPosition();
                    video.setPosition(databasePosition);
                    // Any saved-later row of type "Video" for that position marks the entry
                    // watched; none clears the flag, so unsaving shows up on the next redraw.
                    ArrayList<Insets> savedVideos = videoDao.getSavedLater(databasePosition, "Video", false, false);
                    if (savedVideos != null && savedVideos.size() > 0) {
                        video.setWatched(true);
                    } else {
                        video.setWatched(false);
                    }
                    int updatedCount = videoDao.updateVideo(video);
                    AppUtils.log("UPDATED_RECORD:" + updatedCount, Log.VERBOSE);
                } else {
                    // An id not yet stored is inserted as unwatched.
                    video.setWatched(false);
                    int insertedRowId = videoDao.insertVideo(video);
                    AppUtils.log("INSERTED_RECORD:" + insertedRowId, Log.VERBOSE);
                }
                videoList.add(video);
            }
        } else { // new install
            AppUtils.log("NEW INSTALL_SIZE:" + brightCoveDataModel.getVideos().size(), Log.VERBOSE);
            for (int brightCoveDataIdx = 0; brightCoveDataIdx < brightCoveDataModel.getVideos().size(); brightCoveDataIdx++) {
                VideoEntry video = brightCoveDataModel.getVideos().get(brightCoveDataIdx);
                int insertedRowId = videoDao.insertVideo(video);
                AppUtils.log("INSERTED_RECORD:" + insertedRowId, Log.VERBOSE);
                AppUtils.log("VIDEO_ID:" + video.getVideoId(), Log.VERBOSE);
                videoList.add(video);
            }
        }
        // Kept so later pages append to it and so onLoadMore can read the total; it is the same
        // object on calls from loadNextVideos and updateVideoRecord.
        response = brightCoveDataModel;

        // Each call builds a new adapter over the whole list, which puts the list back at its top
        // unless a row is selected after.
        listViewVideoListing.setAdapter(null);
        videoAdapter = new VideoListingAdapter(context, videoList);
        listViewVideoListing.setAdapter(videoAdapter);

        if (selectedPosition != -1) {
            listViewVideoListing.setSelection(selectedPosition);
        }

        // Replaced on every redraw, so only the newest listener reacts to scrolling.
        listViewVideoListing.setOnScrollListener(new EndlessScrollListener() {
            @Override
            public boolean onLoadMore(int page, int totalItemsCount) {

                // Example: with 10 items listed and a total of 25, pageOffset becomes 10 and the
                // next page is asked for; at 30 of 25 nothing loads and false is returned. A total
                // that is not a number makes parseInt throw here.
                if (totalItemsCount < Integer.parseInt(response.getTotalResult())) {
                    pageOffset = totalItemsCount;
                    loadNextVideos();
                    return true;
                } else {
                    return false;
                }
            }
        });
    }


    private void loadVideos(boolean shouldLoadAllFromBeginning) {
        if (shouldLoadAllFromBeginning) {
            // With false the current offset is kept, so the same request repeats from where paging
            // stopped.
            pageOffset = 0;
        }
        // Asks for 10 items starting at pageOffset.
        Call<BrightcoveVideoResponse> videoResponseCall = ApiClient.getApiService().getBrightcoveData("videos", 10, pageOffset);
        videoResponseCall.enqueue(new Callback<BrightcoveVideoResponse>() {
            @Override
            public void onResponse(Call<BrightcoveVideoResponse> call, Response<BrightcoveVideoResponse> response) {
                BrightcoveVideoResponse brightCoveDataModel = response.body();
                AppUtils.log("Video Listing Page, API Success :" + String.valueOf(brightCoveDataModel), Log.VERBOSE);
                if (brightCoveDataModel != null) {
                    // The response code is compared as text, without regard to case, so only a
                    // code of "404" goes to the error page.
                    if (!brightCoveDataModel.getResponseCode().equalsIgnoreCase(String.valueOf(404))) {
                        displayVideos(brightCoveDataModel);
                    } else {
                        AppUtils.openErrorPage(VideoListingActivity.this, String.valueOf(404));
                    }
                } else {
                    AppUtils.openErrorPage(VideoListingActivity.this, "brightCoveDataModel is null");
                }
            }

            @Override
            public void onFailure(Call<BrightcoveVideoResponse> call, final Throwable t) {
                AppUtils.log("Video Listing Page, API Fail:" + t.toString(), Log.ERROR);
                AppUtils.openErrorPage(VideoListingActivity.this, t.toString());
            }
        });
    }


    /**
     * Sends the same request as loadVideos, always from the current pageOffset, which onLoadMore
     * has just advanced, and shows the page under the ones already listed.
     */
    private void loadNextVideos() {
        Call<BrightcoveVideoResponse> videoResponseCall = ApiClient.getApiService().getBrightcoveData("videos", 10, pageOffset);
        videoResponseCall.enqueue(new Callback<BrightcoveVideoResponse>() {
            @Override
            public void onResponse(Call<BrightcoveVideoResponse> call, Response<BrightcoveVideoResponse> response) {
                BrightcoveVideoResponse brightCoveDataModel = response.body();
                AppUtils.log("Next Video Listing Page, API Success :" + String.valueOf(brightCoveDataModel), Log.VERBOSE);
                if (brightCoveDataModel != null) {
                    if (!brightCoveDataModel.getResponseCode().equalsIgnoreCase(String.valueOf(404))) {
                        // Qualified because the callback parameter named response hides the field.
                        VideoListingActivity.this.response.getVideos().addAll(brightCoveDataModel.getVideos());
                        // The redraw replaces the adapter, which scrolls to the top; the list is
                        // put back on the row that was shown first.
                        int firstShown = listViewVideoListing.getFirstVisiblePosition();
                        displayVideos(VideoListingActivity.this.response);
                        listViewVideoListing.setSelection(firstShown);
                    } else {
                        AppUtils.openErrorPage(VideoListingActivity.this, String.valueOf(404));
                    }
                } else {
                    AppUtils.openErrorPage(VideoListingActivity.this, "brightCoveDataModel is null");
                }
            }

            @Override
            public void onFailure(Call<BrightcoveVideoResponse> call, final Throwable t) {
                AppUtils.log("Next Video Listing Page, API Fail:" + t.toString(), Log.ERROR);
                AppUtils.openErrorPage(VideoListingActivity.this, t.toString());
            }
        });
    }


    /**
     * Method for saving/unsaving a video
     *
     * @param filterText   text for filtering which particular record to update
     * @param isDelete     flag to determine whether to add or delete a row
     * @param selectedItem position of item in listview
     */
    public void updateVideoRecord(String filterText, boolean isDelete, int selectedItem) {
        // Saved first so the redraw at the end scrolls back to this row.
        selectedPosition = selectedItem;
        ArrayList<VideoEntry> filteredVideos = videoDao.getVideos(0, filterText);
        // Throws if no stored entry matches filterText, so the entry must have been stored by an
        // earlier displayVideos.
        VideoEntry videoEntry = filteredVideos.get(0);
        int filterPosition = videoEntry.getPosition();
        AppUtils.log("ROW_ID:" + filterPosition, Log.VERBOSE);
        if (isDelete) {
            int deleteCount = videoDao.deleteSavedLater(filterPosition, "Video");
            AppUtils.log("REMOVED_RECORD:" + deleteCount, Log.VERBOSE);
        } else {
            // A saved-later row holds the stored position in its right field, with top and bottom
            // set to 0.
            Insets savedVideoRecord = new Insets();
            savedVideoRecord.setTop(0);
            savedVideoRecord.setRight(filterPosition);
            savedVideoRecord.setBottom(0);
            videoDao.insertSavedLater(savedVideoRecord);
        }
        // Redraws from the kept response, which is null until a load has finished; the watched
        // flags are read again from the changed rows.
        displayVideos(response);
    }

    @OnItemClick(R.id.listViewVideoListing)
    public void navigateToBrightCovePlayer(int position) {
        // The adapter exists only after the first response, so clicks before then do nothing.
        if (videoAdapter != null) {
            VideoEntry videoEntry = (VideoEntry) videoAdapter.getItem(position);
            Intent navigateToBrightCovePlayer = new Intent(context, BrightCovePlayerActivity.class);
            // The player is told this is a video, not a podcast, and gets the whole clicked entry.
            navigateToBrightCovePlayer.putExtra("IS_PODCAST", false);
            navigateToBrightCovePlayer.putExtra("VIDEO_MODEL_DATA", videoEntry);
            startActivity(navigateToBrightCovePlayer);
        }
    }
}
