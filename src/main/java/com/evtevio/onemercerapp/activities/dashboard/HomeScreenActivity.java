package com.evtevio.onemercerapp.activities.dashboard;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.widget.ListView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.evtevio.onemercerapp.OneMercerApp;
import com.evtevio.onemercerapp.R;
import com.evtevio.onemercerapp.activities.BaseActivity;
import com.evtevio.onemercerapp.activities.articles.ArticleDetailsAct;
import com.evtevio.onemercerapp.activities.articles_listing.ArticlesListing;
import com.evtevio.onemercerapp.activities.brightcoveplayer.BrightCovePlayerActivity;
import com.evtevio.onemercerapp.adapters.homescreen.HomeScreenAdapter;
import com.evtevio.onemercerapp.analytics.Analytics;
import com.evtevio.onemercerapp.database.DataStore;
import com.evtevio.onemercerapp.model.ArticleItem;
import com.evtevio.onemercerapp.model.HomePageContent;
import com.evtevio.onemercerapp.model.Insets;
import com.evtevio.onemercerapp.model.VideoEntry;
import com.evtevio.onemercerapp.network.ApiClient;
import com.evtevio.onemercerapp.sns.AwsSubscriptionTask;
import com.evtevio.onemercerapp.util.AppConfig;
import com.evtevio.onemercerapp.util.AppUtils;
import com.evtevio.onemercerapp.util.SharedPrefsHelper;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Dashboard that loads home page content from the API, merges articles and videos into the local
 * DataStore, flags saved-later items and starts push registration.
 */
public class HomeScreenActivity extends BaseActivity {

    /**
     * Initialization of Global Variables.
     */
    private Context context;
    private ProgressDialog progressDialog;
    private HomeScreenAdapter adapter;

    private HomePageContent dashboardModal;
    private DataStore database;

    /**
     * Request code passed with the permission request so the result can be matched to it.
     */
    final int permissionRequestCode = 3214;
    private String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION};
    final private String emptyText = "";
    final private int initialIndex = 0;
    private boolean paused = false;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ListView listView;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Creating the Context Instance.
        context = this;

        // OneMercerApp Instance Assignment
        database = OneMercerApp.getInstance().getDataStore();

        setContext(context);

        setContentLayout(R.layout.activity_dashboard);

        /**
         * Assigning the Views.
         */
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.pullToRefreshSwipeLayout);
        listView = (ListView) findViewById(R.id.pullToRefreshListView);

        try {
            // Only permissions[0] is checked, but when it is missing the request asks for every
            // entry in the array.
            if (checkSelfPermission(permissions[initialIndex]) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(permissions, permissionRequestCode);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Track Event and Screen View
        HashMap<String, Object> homeEvent = new HashMap<>();
        homeEvent.put("home_screen_cd", "Home_screen");
        Analytics.trackEvent("Home_screen", homeEvent);

        // Tracking Screen View-
        HashMap<String, Object> screenViews = new HashMap<>();
        screenViews.put("screen_views_cd", "Home_screen");
        Analytics.trackView("Screen_views", screenViews);

        // Checking AWS Registration Status
        String status = SharedPrefsHelper.getPref(context, "AWS_REGISTRATION_STATUS");

        AppUtils.log("AmazonSNS HomeScreenActivity 1 : " + status, Log.VERBOSE);

        // Status flow: null, blank or FALSE marks the status WIP and starts registration. A WIP
        // still present on the next launch is reset to FALSE, so the launch after that registers
        // again. Any other value is left as it is.
        if (status != null && !status.trim().equalsIgnoreCase(emptyText)
                && !status.equalsIgnoreCase("AWS_REGISTRATION_STATUS_FALSE")) {

            if (status.equalsIgnoreCase("AWS_REGISTRATION_STATUS_WIP")) {
                SharedPrefsHelper.putPref(context, "AWS_REGISTRATION_STATUS", "AWS_REGISTRATION_STATUS_FALSE");
            }
        } else {
            // Marking the AWS Registration as in progress and starting it with the FCM Token
            SharedPrefsHelper.putPref(context, "AWS_REGISTRATION_STATUS", "AWS_REGISTRATION_STATUS_WIP");
            // registerForPush fetches the FCM token for the SNS registration.
            registerForPush();
        }

        AppUtils.log("AmazonSNS HomeScreenActivity 2 : " + SharedPrefsHelper.getPref(context, "AWS_REGISTRATION_STATUS"), Log.VERBOSE);
    }

    @Override
    protected void onPause() {
        // Set in both onPause and onStop, so onResume refetches after either, even with the drawer
        // open.
        paused = true;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // GET the Dashboard Data if the Navigation menu is CLOSED not when OPEN
        if (!isDrawerOpen() || paused) {

            final Handler handler = new Handler();
            // Scrolls back to the top one second after resuming. listView is assigned in onCreate,
            // so it is set by now.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    listView.smoothScrollToPosition(0);
                }
            }, 1000);

            paused = false;
            fetchDashboard();
        }
        navigating = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        paused = true;
    }

    /**
     * Integrate the DB data in the Content to show the selected option.
     *
     * @param position - Position passed on to the listing set-up.
     * @param set      - Whether to set up the listing or only refresh the adapter.
     */
    private void refreshDashboard(final int position, boolean set) {

        // Syncing the response content with the local Database
        mergeArticles(dashboardModal.getArticles());
        mergeVideos(dashboardModal.getVideos());

        // Get the Save Later items to flag the selected Items
        ArrayList<Insets> savedLaterArticles = database.getSavedLater(initialIndex, emptyText, false, false);

        // If the Saved List of the DB has items then flagging them in the Dashboard
        if (savedLaterArticles != null && savedLaterArticles.size() > initialIndex) {

            for (int savedPosition = 0; savedPosition < savedLaterArticles.size(); savedPosition++) {

                // Flag the Saved items - Articles: Top Parameter, Videos: Right Parameter
                Insets savedMetaData = savedLaterArticles.get(savedPosition);

                // Saved items Top - Article & Right - Video
                final int top = savedMetaData.getTop();
                final int right = savedMetaData.getRight();

                // Getting the Saved items from the Database
                ArrayList<ArticleItem> articles = database.getArticles(emptyText, top, emptyText, emptyText);
                ArrayList<VideoEntry> videos = database.getVideos(right, emptyText);

                // Checking the Articles from the Dashboard and Flag the VIEW for Articles
                if (top != initialIndex) {

                    for (int i = 0; i < dashboardModal.getArticles().size(); i++) {

                        ArticleItem article = dashboardModal.getArticles().get(i);

                        // Assumes the stored position still matches an article row. An empty
                        // articles result throws here.
                        if (article.getPath().equalsIgnoreCase(articles.get(0).getPath())) {

                            // Flag the Parameter
                            article.setSelected(true);

                            // Add the new data again in the dashboard
                            dashboardModal.getArticles().remove(i);
                            dashboardModal.getArticles().add(i, article);

                            // Stop execution
                            i = dashboardModal.getArticles().size();
                        }
                    }
                }

                // Checking the Videos from the Dashboard and Flag the VIEW for Videos
                if (right != initialIndex) {

                    for (int i = 0; i < dashboardModal.getVideos().size(); i++) {

                        VideoEntry videoItem = dashboardModal.getVideos().get(i);

                        // Assumes the stored position still matches a video row. An empty
                        // videos result throws here.
                        if (videoItem.getVideoId().equalsIgnoreCase(videos.get(0).getVideoId())) {

                            // Flag the Parameter
                            videoItem.setWatched(true);

                            // Add the new data again in the dashboard
                            dashboardModal.getVideos().remove(i);
                            dashboardModal.getVideos().add(i, videoItem);

                            // Stop execution
                            i = dashboardModal.getVideos().size();
                        }
                    }
                }
            }
        }

        // true replaces the adapter and the refresh listener. false only redraws the current
        // adapter after the flags change.
        if (set) {
            setupListing(position);
        } else {
            adapter.notifyDataSetChanged();
        }

        notifyMenuChanged();
    }

    /**
     * Method checks for local data in database and syncs it based on certain logic
     * of comparison for sync. If the Paths Match the local Article is updated, else
     * the response Article is inserted into the Data-base.
     */
    private void mergeArticles(ArrayList<ArticleItem> articleItems) {

        final ArrayList<ArticleItem> responseArticles = articleItems;
        final ArrayList<ArticleItem> localArticles = database.getArticles(emptyText, initialIndex, emptyText, emptyText);

        // If the Local Database has data, then loop over the data
        if (localArticles != null && localArticles.size() > initialIndex) {

            // Looping the Response Data to compare each item with Local data
            for (int i = initialIndex; i < responseArticles.size(); i++) {

                // Retrieving position wise data from Response and Local Database
                final ArticleItem responseArticle = responseArticles.get(i);
                ArticleItem localArticle = null;
                boolean isFound = false;

                // Search the Local Articles for the path of the Response Article.
                for (int pointer = 0; pointer < localArticles.size(); pointer++) {

                    localArticle = localArticles.get(pointer);

                    // The loop stops at the first match, so localArticle is the matched row. When
                    // nothing matches, localArticle is not read.
                    if (localArticle.getPath().equalsIgnoreCase(responseArticle.getPath())) {

                        // Found the Article in the Local Database, therefore set found to TRUE
                        // and set the counter OUT-OF the loop
                        isFound = true;
                        pointer = localArticles.size();
                    }
                }

                // If FOUND the Article in the Local Database then update the local one
                // else insert the response one
                if (isFound) {

                    // Only title, category and date come from the response. The local row keeps
                    // its DB position, which saved-later rows refer to.
                    localArticle.setTitle(responseArticle.getTitle());
                    localArticle.setCategory(responseArticle.getCategory());
                    localArticle.setPublishedDate(responseArticle.getPublishedDate());
                    localArticle.setPosition(localArticle.getPosition());

                    // Update the Article into Database
                    database.updateArticle(localArticle);

                } else {

                    // Insert the Response Article into Database
                    database.insertArticle(responseArticle);
                }
            }

        } else { // If Local Article Valued are Null or Zero

            // If The Response Article Size is + then the data will Insert into
            // DataBase else that method will not called.
            if (responseArticles.size() > initialIndex) {

                int start = initialIndex;

                while (start < responseArticles.size()) {
                    database.insertArticle(responseArticles.get(start));
                    start++;
                }
            }
        }
    }

    /**
     * Method checks for local data in database and syncs it based on certain logic
     * of comparison for sync. If the Titles Match the local Video is updated, else
     * the response Video is inserted into the Data-base.
     */
    private void mergeVideos(ArrayList<VideoEntry> videosEntries) {

        /**
         * Comparing the local data with response data
         */

        final ArrayList<VideoEntry> responseVideos = videosEntries;
        final ArrayList<VideoEntry> localVideos = database.getVideos(initialIndex, emptyText);

        // If the Local Database has data then loop over the data
        if (localVideos != null && localVideos.size() > initialIndex) {

            // Looping the Response Data to compare each item with Local data
            for (int i = initialIndex; i < responseVideos.size(); i++) {

                // retrieving position wise data from Response and Local Database
                final VideoEntry responseVideo = responseVideos.get(i);
                VideoEntry localVideo = null;
                boolean isFound = false;

                for (int pointer = initialIndex; pointer < localVideos.size(); pointer++) {

                    localVideo = localVideos.get(pointer);

                    if (localVideo.getTitle().equalsIgnoreCase(responseVideo.getTitle())) {

                        // Found the Video in the Local Database, therefore set found to TRUE
                        // and set the counter OUT-OF the loop
                        isFound = true;
                        pointer = localVideos.size();
                    }
                }

                // If FOUND the Video in the Local Database then update
                // else Insert Method should take place
                if (isFound) {

                    // The video id is taken from the response, so a video keeps its local row and
                    // saved-later position while its title still matches.
                    localVideo.setVideoId(responseVideo.getVideoId());
                    localVideo.setTitle(responseVideo.getTitle());
                    localVideo.setDescription(responseVideo.getDescription());

                    // Update the Video into Database
                    database.updateVideo(localVideo);

                } else {

                    // Insert the Video into Database
                    database.insertVideo(responseVideo);
                }
            }

        } else { // If Local Video Valued are Null or Zero

            // If The Response Video Size is + then the data will Insert into
            // DataBase else that method will not called.
            if (responseVideos.size() > initialIndex) {

                int start = initialIndex;

                while (start < responseVideos.size()) {
                    database.insertVideo(responseVideos.get(start));
                    start++;
                }
            }
        }
    }

    /**
     * Method is responsible to fetch the Dashboard Content from the Web-service and
     * passing it to the setUp-listing method, which builds a new adapter on the fetched
     * content for a first load and for a refresh alike.
     */
    private void fetchDashboard() {

        // A dialog still shown by a pending fetch is dismissed before the field is replaced
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // Initializing the Dialog
        progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(false);

        // Displaying progress dialog
        progressDialog.show();

        // Accessing the data from the API
        Call<HomePageContent> call = ApiClient.getApiService().getHomePageContent();

        call.enqueue(new Callback<HomePageContent>() {

            @Override
            public void onResponse(final Call<HomePageContent> call, final Response<HomePageContent> response) {

                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // Passing response content in the Response wrapper.
                HomePageContent content = response.body();

                // This replaces the model even with null. Later refreshDashboard calls, such as
                // from saveListingItem, read this field.
                dashboardModal = content;

                // Retrofit gives a null body for non-2xx HTTP responses, so server errors open the
                // error page through the else branch.
                if (dashboardModal != null) {

                    // A responseCode of "404" inside a successful body is treated as an error.
                    // responseCode must be non-null here.
                    if (!dashboardModal.getResponseCode().equalsIgnoreCase(String.valueOf(404))) {
                        // A first load and a swipe refresh both pass set = true, so the listing is
                        // built on the new model; notifying the old adapter would keep old content.
                        refreshDashboard(initialIndex, true);
                    } else {
                        AppUtils.openErrorPage(HomeScreenActivity.this, String.valueOf(404));
                    }
                } else {
                    AppUtils.openErrorPage(HomeScreenActivity.this, "dashboardModal is null");
                }
            }

            @Override
            public void onFailure(final Call<HomePageContent> call, final Throwable error) {

                AppUtils.log("Home Page, API Fail:" + error.toString(), Log.ERROR);

                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // Open Error Page
                AppUtils.openErrorPage(HomeScreenActivity.this, error.toString());
            }
        });
    }

    /**
     * Method is responsible to Set-Up the Listing content along with its Title and Index values for
     * that. The Collection Listing Object Data will be Used as the Adapter for the Dash-board.
     *
     * @param position - Based on the title selected or scrolling action the
     *                 position is decided.
     */
    private void setupListing(final int position) {

        // Update the values from the local Database for the first Cell.
        refreshFromDatabase(dashboardModal.getArticles());

        // Calculation the size of items
        final int totalSize = (dashboardModal.getArticles().size()
                + dashboardModal.getVideos().size()
                + dashboardModal.getThemes().size());

        // Set up the Adapter with the Dashboard Modal Data
        adapter = new HomeScreenAdapter(context, dashboardModal, totalSize);

        // Set up the Listing data for the content of applications.
        listView.setAdapter(adapter);

        // The Following will enable the swipe to refresh action.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            // The spinner shows for 5 s. Then fetch starts and the spinner is cleared at once,
            // before the response arrives.
            @Override
            public void onRefresh() {

                // On Refreshing the content.
                swipeRefreshLayout.setRefreshing(true);
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        fetchDashboard();
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }, 5000);
            }
        });
    }

    /**
     * Method reloads the menu from the local data.
     *
     * @param articleItems - A collection of article objects in an ArrayList, after retrieval for
     *                     an API request.
     */
    private void refreshFromDatabase(ArrayList<ArticleItem> articleItems) {

        // Loading the Local  Data into Menu Adapter
        reloadMenu(null, null);
    }

    /**
     * Method is responsible for opening the Brightcove Video Player.
     *
     * @param position   - Position of the clicked item
     * @param videoEntry - Video modal reference.
     */
    public void openVideo(final int position, final VideoEntry videoEntry) {

        // Intent for playing the video on BrightCove Player.
        Intent intent = new Intent(context, BrightCovePlayerActivity.class);
        intent.putExtra("VIDEO_MODEL_DATA", videoEntry);
        startActivity(intent);
    }

    /**
     * @param owner - Passed on to the detail page as the home page last time flag.
     * @param path  - Reference of the blog to be opened in web-view.
     */
    public void openArticle(final int id, final String path, boolean owner, final String category) {

        AppUtils.log("ART_PATH:" + path, Log.VERBOSE);
        AppUtils.log("ID:" + id, Log.VERBOSE);

        // A static value shared across screens. It keeps "HomePage" until something else assigns
        // it.
        AppConfig.sessionToken = "HomePage";

        // Intent to open article detail page
        Intent intent = new Intent(context, ArticleDetailsAct.class);
        intent.putExtra("ARTICLE_PATH", path);
        intent.putExtra("SELECT_SCREEN", "HOME_SCREEN_TITLE");
        intent.putExtra("ART_CATEGORY", category);
        intent.putExtra("HOME_PAGE_LAST_TIME", owner);
        intent.putExtra("IS_REPEAT", false);
        intent.putExtra("ID", id);
        startActivity(intent);
    }

    public void openThemeListing(final String title, final String tagId, final String url) {

        // Intent to Open the Listing Screen.
        Intent intent = new Intent(context, ArticlesListing.class);
        intent.putExtra("IS_REQUEST_FOR_THEME", true);
        intent.putExtra("LISTING_ITEM_TITLE", title);
        intent.putExtra("LISTING_ITEM_TAG", tagId);
        intent.putExtra("LISTING_ITEM_THUMBNAIL_URL", url);
        startActivity(intent);
    }

    /**
     * @param position - The position of the clicked item.
     * @param path     - The article reference URL.
     * @param owner    - On marking the save-later and save.
     */
    public void saveListingItem(final String path, final String type, final boolean owner, int position) {

        // Get the Save Later items to flag the selected Items
        ArrayList<Insets> localItems = database.getSavedLater(initialIndex, emptyText, false, false);

        // Saving the metadata for the item to save for later.
        Insets insets = new Insets();
        // Get the Saved Item Id
        int rowIdToDel = 0;

        // Article rows store the DB position in top and video rows store it in right. An unknown
        // type leaves all three at 0 and rowIdToDel at 0.
        if (type.equalsIgnoreCase("Article")) {

            // Get the info of current save item
            ArrayList<ArticleItem> articles = database.getArticles(path, initialIndex, emptyText, emptyText);

            // Get the Database RowId
            rowIdToDel = articles.get(0).getPosition();

            insets.setTop(rowIdToDel);
            insets.setRight(initialIndex);
            insets.setBottom(initialIndex);

        } else if (type.equalsIgnoreCase("Video")) {

            // Get the info of current save item
            ArrayList<VideoEntry> videos = database.getVideos(initialIndex, path);

            // Get the Database RowId
            rowIdToDel = videos.get(0).getPosition();

            insets.setTop(initialIndex);
            insets.setRight(rowIdToDel);
            insets.setBottom(initialIndex);
        }

        AppUtils.log("rowIdToDel_SAVE:" + rowIdToDel, Log.VERBOSE);

        if (localItems == null || localItems.size() == initialIndex || owner) {
            database.insertSavedLater(insets);
        } else {

            if (type.equalsIgnoreCase("Article")) {
                database.deleteSavedLater(rowIdToDel, "Article");
            } else if (type.equalsIgnoreCase("Video")) {
                database.deleteSavedLater(rowIdToDel, "Video");
            } else if (type.equalsIgnoreCase("Video")) {
                database.deleteSavedLater(rowIdToDel, "Pod cast title");
            } else {
                database.deleteSavedLater(rowIdToDel, "");
            }
        }

        // Reflags the dashboard from the updated saved list without rebuilding the adapter.
        refreshDashboard(position, false);
    }

    /**
     * @param videoId - from the brightcove server.
     */
    public void updateVideo(String videoId, String videoDuration, String thumbnailURL) {

        // The values from the Local Database necessary for the video content are updated.
        try {

            // Fetching video object from the Local Database with its video id.
            ArrayList<VideoEntry> videoEntries = database.getVideos(0, videoId);

            videoEntries.get(0).setVideoId(videoId);
            videoEntries.get(0).setDuration(videoDuration);
            videoEntries.get(0).setThumbnailPath(thumbnailURL);

            // Update the video entry object into the database.
            database.updateVideo(videoEntries.get(0));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     * Method fetches the FCM Token and registers it with AWS SNS.
     */
    public void registerForPush() {

        // The task completes asynchronously. A failure sets the status to FALSE so a later launch
        // retries. On success, the status stays WIP here.
        FirebaseInstanceId.getInstance()
                .getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(Task<InstanceIdResult> task) {

                        // This will check the identifier creation, if not succeeded
                        // the registration status is marked as failed.
                        if (task.isSuccessful()) {

                            // Getting the FCM Token used for Push Messaging.
                            String token = task.getResult().getToken();

                            // Calling AWS Task to handle the SNS Registration service.
                            new AwsSubscriptionTask(context, token).execute();

                        } else {
                            // Marking the AWS Registration as failed
                            SharedPrefsHelper.putPref(context, "AWS_REGISTRATION_STATUS", "AWS_REGISTRATION_STATUS_FALSE");
                        }
                    }
                });
    }
}
