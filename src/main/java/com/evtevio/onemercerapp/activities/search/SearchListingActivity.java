/*
 * Shows server search results for a query passed in by the previous screen. Results load ten per
 * request, and more pages are appended as the list scrolls. Each response is shown through
 * SearchListingAdapter, written to the local DataStore by syncArticles, and then marked as saved
 * or not by markSavedArticles. markSavedArticles either updates the adapter in place or rebuilds
 * it. listingModel holds every loaded article, and currentPage is the offset sent to the server.
 * lastSelectedPos, scrollPos and reloadPending decide where the list lands after a refresh.
 * updateArticleState toggles a saved-later record and then re-runs the sync.
 */
package com.evtevio.onemercerapp.activities.search;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.evtevio.onemercerapp.OneMercerApp;
import com.evtevio.onemercerapp.R;
import com.evtevio.onemercerapp.activities.BaseActivity;
import com.evtevio.onemercerapp.activities.articles.ArticleDetailsAct;
import com.evtevio.onemercerapp.activities.error_page.ErrorPageActivity;
import com.evtevio.onemercerapp.adapters.search_adapter.SearchListingAdapter;
import com.evtevio.onemercerapp.analytics.Analytics;
import com.evtevio.onemercerapp.network.ApiClient;
import com.evtevio.onemercerapp.database.DataStore;
import com.evtevio.onemercerapp.model.ArticleItem;
import com.evtevio.onemercerapp.model.Insets;
import com.evtevio.onemercerapp.search.SearchArticle;
import com.evtevio.onemercerapp.search.SearchResponse;
import com.evtevio.onemercerapp.scrolling.EndlessScrollListener;
import com.evtevio.onemercerapp.util.AppConfig;
import com.evtevio.onemercerapp.util.AppUtils;
import com.evtevio.onemercerapp.util.SharedPrefsHelper;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

/*
This class handles functionality of SearchListing Page
 */
public class SearchListingActivity extends BaseActivity {
    @BindView(R.id.searchViewSearchListingActivity)
    SearchView searchView;
    @BindView(R.id.listviewSearchArticleListing)
    ListView listviewSearchArticleListing;
    @BindView(R.id.llEmptySRL)
    LinearLayout llEmptySRL;
    private String query;
    private String thumbnailUrl;
    private String listTitle;
    private String listTag;
    private Context context;
    private Bundle extras;
    private DataStore dbManager;
    private ProgressDialog progressDialog;
    private final String TAG = SearchListingActivity.class.getSimpleName();
    /**
     * Row to select after a full rebuild of the list; -1 means none. updateArticleState sets it to
     * the tapped row, onLoadMore sets it to the first new offset when it is unset, and
     * fetchListing(true) clears it.
     */
    private int lastSelectedPos = -1;
    /**
     * Row to scroll to after a page is appended; -1 means none. markSavedArticles uses it once and
     * then resets it.
     */
    private int scrollPos = -1;
    /**
     * Sent as the third argument of getSearchResults. onLoadMore sets it to the number of rows
     * already loaded, for example 10 after the first page.
     */
    private int currentPage;
    /**
     * Latest first-page response. loadNextPage appends later pages to its article list, so it
     * holds every loaded article. It is null until the first response arrives, and
     * markSavedArticles and updateArticleState assume it is set.
     */
    private SearchResponse listingModel = null;
    private SearchListingAdapter adapter;
    /**
     * Set by updateArticleState so that markSavedArticles rebuilds the adapter and restores
     * lastSelectedPos instead of only updating rows.
     */
    private boolean reloadPending = false;

    /*
    Update existing articles in the database or insert new ones from the server list
     */
    private void syncArticles(ArrayList<SearchArticle> serverList) {
        // Matches server items to stored listTag articles by path, ignoring case. A match keeps
        // its stored row, takes the server date and gains listTag in its subtitle. An unmatched
        // item becomes a new ArticleItem whose subtitle is listTag.
        boolean isExist = false;
        ArticleItem modal;
        // Stored articles for listTag; when none are found, the branch further down inserts every
        // server item.
        ArrayList<ArticleItem> databaseList = dbManager.getArticles(null, 0, null, listTag);
        if (databaseList != null && databaseList.size() > 0) {
            for (int i = 0; i < serverList.size(); i++) {
                SearchArticle serverArt = serverList.get(i);
                AppUtils.log("Server Modal Search Art Path " + serverArt.getPath(), Log.ERROR);
                modal = null;
                isExist = false;
                for (int db_index = 0; db_index < databaseList.size(); db_index++) {
                    modal = databaseList.get(db_index);
                    AppUtils.log("DB Modal Search Art Path " + modal.getPath(), Log.ERROR);
                    if (modal.getPath().equalsIgnoreCase(serverArt.getPath())) {
                        isExist = true;
                        // Setting the index to the size ends the inner loop at the first match, so
                        // modal stays the matching row.
                        db_index = databaseList.size();
                    }
                }

                AppUtils.log("Search isExist : " + isExist, Log.ERROR);
                // modal is read only when a match set isExist, so here it is the matched stored
                // row.
                if (isExist) {
                    modal.setPublishedDate(serverArt.getPublishedDate());
                    modal.setPosition(modal.getPosition());
                    // The subtitle acts as a comma-separated tag list; for example "news" with
                    // listTag "health" becomes "news,health". The presence check is a substring
                    // test on the whole subtitle.
                    if (!modal.getSubtitle().contains(listTag))
                        modal.setSubtitle(modal.getSubtitle() + "," + listTag);

                    dbManager.updateArticle(modal);
                } else {
                    // The server item itself is changed: tags replaced by listTag before
                    // copying.
                    serverArt.setTag(listTag);
                    ArticleItem articleModal = new ArticleItem();
                    articleModal.setTitle(serverArt.getTitle());
                    articleModal.setPath(serverArt.getPath());
                    articleModal.setImageUrl(serverArt.getImageUrl());
                    articleModal.setPublishedDate(serverArt.getPublishedDate());
                    articleModal.setSubtitle(serverArt.getTag());
                    articleModal.setDescription(serverArt.getDescription());

                    dbManager.insertArticle(articleModal);
                }
            }
        } else if (serverList.size() > 0) {

            // No stored articles exist for listTag, so every server item is inserted with listTag
            // as its subtitle.
            for (int i = 0; i < serverList.size(); i++) {

                serverList.get(i).setTag(listTag);

                ArticleItem articleModal = new ArticleItem();
                articleModal.setTitle(serverList.get(i).getTitle());
                articleModal.setPath(serverList.get(i).getPath());
                articleModal.setImageUrl(serverList.get(i).getImageUrl());
                articleModal.setPublishedDate(serverList.get(i).getPublishedDate());
                articleModal.setSubtitle(serverList.get(i).getTag());
                articleModal.setDescription(serverList.get(i).getDescription());
                // The insert runs while the log message is built, because Java evaluates the
                // argument before the log call.
                AppUtils.log("Search - Else New Insert Status " + dbManager.insertArticle(articleModal), Log.ERROR);
            }
        }

        // Runs after the database writes, so the saved flags read the articles just stored.
        markSavedArticles();
    }

    private void fetchListing(final boolean ignoreDeltaSync) {
        // true restarts from offset 0, with no list position kept from an earlier query; onCreate
        // already sets currentPage to 0, so false there also loads the first page.
        if (ignoreDeltaSync) {
            currentPage = 0;
            lastSelectedPos = -1;
            scrollPos = -1;
        }

        showProgress();
        // Asks for 10 results starting at currentPage. Retrofit delivers the callback on the
        // Android main thread, so the views can be changed there.
        Call<SearchResponse> call = ApiClient.getApiService().getSearchResults(query, 10, currentPage);
        call.enqueue(new Callback<SearchResponse>() {
            @Override
            public void onResponse(Call<SearchResponse> call,
                          Response<SearchResponse> response) {

                hideProgress();
                // A null body falls through to the last branch, which opens the error page.
                listingModel = response.body();

                // The status is compared as the text "404"; getResponseCode must not be null here.
                if (listingModel != null && listingModel.getResponseCode().equalsIgnoreCase(String.valueOf(404)))
                    AppUtils.openErrorPage(SearchListingActivity.this, String.valueOf(404));
                else if (listingModel!=null
                        && listingModel.getArticles().size() == 0) {
                    // No matches: the empty-state layout takes the list's place.
                    llEmptySRL.setVisibility(View.VISIBLE);
                    listviewSearchArticleListing.setVisibility(View.GONE);
                } else if (listingModel!=null) {

                    llEmptySRL.setVisibility(View.GONE);
                    listviewSearchArticleListing.setVisibility(View.VISIBLE);

                    // The adapter created here is the one markSavedArticles updates on later pages.
                    adapter = new SearchListingAdapter(context, listingModel.getArticles());
                    listviewSearchArticleListing.setAdapter(adapter);

                    // After a new query lastSelectedPos is -1, so the list stays at the top.
                    if (lastSelectedPos > -1)
                        listviewSearchArticleListing.setSelection(lastSelectedPos);

                    AppUtils.log(TAG + " lastSelectedPos :" + lastSelectedPos, Log.VERBOSE);

                    listviewSearchArticleListing.setOnScrollListener(new EndlessScrollListener() {

                        @Override
                        public boolean onLoadMore(int page, int totalItemsCount) {
                            // Triggered only when new data needs to be appended to the list
                            int max_limit = Integer.parseInt(listingModel.getTotalMatches());
                            // Loading stops once the loaded count reaches getTotalMatches(); a
                            // non-numeric total makes parseInt throw NumberFormatException.
                            if (totalItemsCount < max_limit) {
                                // Example: with 10 rows loaded and 45 matches, the next request
                                // starts at 10, lastSelectedPos becomes 10 if unset, and scrollPos
                                // becomes 0. With 20 loaded, scrollPos becomes 10, which keeps the
                                // view near the end of the earlier rows.
                                currentPage = totalItemsCount;
                                if (lastSelectedPos == -1)
                                    lastSelectedPos = currentPage;

                                if (currentPage > 10)
                                    scrollPos = currentPage - 10;
                                else
                                    scrollPos = 0;

                                loadNextPage();

                                return true;
                            }

                            // Everything up to the total has been loaded, so no request is made.
                            return false;
                        }
                    });
                    // Runs after the adapter is set, because syncArticles ends in markSavedArticles,
                    // which updates that adapter.
                    syncArticles(listingModel.getArticles());
                } else
                    AppUtils.openErrorPage(SearchListingActivity.this, "articleListingModal is null");
            }


            @Override
            public void onFailure(Call<SearchResponse> call, Throwable t) {
                // A network or parse failure closes the dialog and opens the error page with the
                // failure text.
                hideProgress();
                AppUtils.log("Search Article Listing Page, API Fail:" + t.toString(), Log.ERROR);
                AppUtils.openErrorPage(SearchListingActivity.this, t.toString());
            }
        });

    }

    private void setupSearch() {
        setupSearchView();
    }

    /*
    this method contains business logic of search
     */
    private void setupSearchView() {
        // Missing extras keys give "" rather than null. A non-empty query is shown in the box
        // without being submitted again.
        if (query.trim().length() > 0)
            searchView.setQuery(query, false);
        else /*Set hint message for search view*/
            searchView.setQueryHint(Html.fromHtml("<font color = #ffffff>" + context.getResources().getString(R.string.search_hint_message) + "</font>"));

        // Only a submit acts; text changes are consumed with no effect.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String searchString) {
                AppUtils.log("User Search Query:" + searchString, Log.VERBOSE);
                query = searchString;

                // Blank or whitespace-only submissions are ignored.
                if (query.trim().length() > 0) {
                    AppUtils.hideKeyboard(context, searchView);

                    HashMap<String, Object> properties = new HashMap<>();

                    properties.put("search_term_cd", query);

                    Analytics.trackEvent("Search_count", properties);

                    // true restarts the listing from the first result for the new query.
                    fetchListing(true);/*request for article listing*/
                }

                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {


                return true;
            }
        });
    }

    /*
    Read the values passed by the previous activity and track the screen,
    or open the error page when nothing was passed.
     */

    private void readExtras() {
        // dbManager is set before the extras check, so later calls find it on either path.
        dbManager = OneMercerApp.getInstance().getDataStore();
        extras = getIntent().getExtras();
        if (extras != null) {
            // Missing keys default to "", which lets setupSearchView trim query safely.
            query = extras.getString("SEARCH_DATA_STR", "");
            thumbnailUrl = extras.getString("LISTING_ITEM_THUMBNAIL_URL", "");
            listTitle = extras.getString("LISTING_ITEM_TITLE", "");
            listTag = extras.getString("LISTING_ITEM_TAG", "");


            HashMap<String, Object> screenProperties = new HashMap<>();

            screenProperties.put("search_listing_screen_cd", "Search_listing_screen");

            // Logs the screen, the search term and a screen view once for each activity creation.
            Analytics.trackEvent("Search_listing_screen", screenProperties);

            HashMap<String, Object> properties = new HashMap<>();

            properties.put("search_term_cd", query);
            Analytics.trackEvent("Search_count", properties);

            HashMap<String, Object> viewProperties = new HashMap<>();
            viewProperties.put("screen_views_cd", "Search_listing_screen");

            Analytics.trackView("Screen_views", viewProperties);
        } else {
            // With no extras, this opens the error page and finishes. onCreate detects that
            // through isFinishing.
            Intent intent = new Intent(context, ErrorPageActivity.class);
            intent.putExtra("SELECT_SCREEN", "SEARCH_LISTING_PAGE");
            intent.putExtra("ERROR_PAGE_ERROR_TYPE", "Bundle Value Null");
            startActivity(intent);
            finish();
        }
    }

    /*
    Mark the saved articles in the listing and refresh the list
     */
    private void markSavedArticles() {
        ArrayList<SearchArticle> articleList = new ArrayList<>();
        // Each loaded article is looked up by path in the database. It is marked viewed when a
        // saved-later record exists for the stored article's position; articles not in the
        // database are marked not viewed.
        for (int i = 0; i < listingModel.getArticles().size(); i++) {

            SearchArticle article = listingModel.getArticles().get(i);
            String imageName = article.getPath();
            ArrayList<ArticleItem> arts = dbManager.getArticles(imageName, 0, "", "");
            if (arts != null && arts.size() > 0) {
                // The stored article's position is the id used for saved-later records, as in
                // updateArticleState.
                ArrayList<Insets> remindList = dbManager.getSavedLater(arts.get(0).getPosition(), "Article", false, false);

                if (remindList != null && remindList.size() > 0)
                    article.setViewed(true);
                else
                    article.setViewed(false);
            } else {
                article.setViewed(false);
            }

            articleList.add(article);
        }

        // After a save toggle, the adapter is rebuilt and the tapped row is reselected; otherwise
        // the existing adapter receives the updated list.
        if (reloadPending) {
            reloadPending = false;

            listviewSearchArticleListing.setAdapter(null);

            adapter = new SearchListingAdapter(context, listingModel.getArticles());
            listviewSearchArticleListing.setAdapter(adapter);

            if (lastSelectedPos != -1)
                listviewSearchArticleListing.setSelection(lastSelectedPos);
        } else {
            // fetchListing creates the adapter before syncArticles reaches this point, and
            // onResume checks it for null.
            adapter.updateArticles(listingModel.getArticles());
            if (scrollPos != -1) {
                listviewSearchArticleListing.setSelection(scrollPos);
                listviewSearchArticleListing.setSmoothScrollbarEnabled(true);
                // Used once, for the page just appended.
                scrollPos = -1;
            }
        }
    }

    /*
    Load the next page of search results
     */
    private void loadNextPage() {

        // Next pages load without the progress dialog. The page belongs to the listing shown now;
        // once a new query has replaced that listing, the page is dropped.
        final SearchResponse pageListing = listingModel;
        // Requests the next 10 results from the offset onLoadMore set, with no progress dialog.
        Call<SearchResponse> call = ApiClient.getApiService().getSearchResults(query, 10, currentPage);
        call.enqueue(new Callback<SearchResponse>() {
            @Override
            public void onResponse(Call<SearchResponse> call, Response<SearchResponse> response) {

                AppUtils.log("Get Next Search Articles, API Success :" + String.valueOf(response.body()), Log.ERROR);
                if (pageListing != listingModel)
                    return;
                SearchResponse model = response.body();

                if (model != null && model.getResponseCode().equalsIgnoreCase(String.valueOf(404)))
                    AppUtils.openErrorPage(SearchListingActivity.this, String.valueOf(404));
                else if (model != null) {

                    model.setTotalMatches("45");

                    // Appends the page to the full list, which markSavedArticles then pushes to
                    // the adapter.
                    listingModel.getArticles().addAll(model.getArticles());

                    // Only the new page is written to the database, but markSavedArticles then marks
                    // the whole list.
                    syncArticles(Objects.requireNonNull(model).getArticles());
                } else
                    AppUtils.openErrorPage(SearchListingActivity.this, "articleListingModal is null");
            }


            @Override
            public void onFailure(Call<SearchResponse> call, Throwable t) {
                AppUtils.log("Get Next Search Articles, API Fail:" + t.toString(), Log.ERROR);
                AppUtils.openErrorPage(SearchListingActivity.this, t.toString());
            }
        });
    }

    /* Methods for showing loading dialogs */
    private void showProgress() {
        // A new dialog is created on each call and the user cannot cancel it; hideProgress
        // dismisses only the latest one.
        progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getResources().getString(R.string.message_please_wait));
        progressDialog.show();
    }

    /* Methods for showing and closing loading dialogs */
    private void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    /*
   Add or remove the saved-later record of an item and sync the listing again
    */
    public void updateArticleState(String articlePath, String pageType, boolean isAdd, int position) {
        // Keeps the tapped row and requests a full rebuild, so markSavedArticles reselects that
        // row.
        lastSelectedPos = position;

        reloadPending = true;
        DataStore dbManager = OneMercerApp.getInstance().getDataStore();

        // Read only to test whether any article saved-later record exists before deciding to
        // delete.
        ArrayList<Insets> savedInlistSize = dbManager.getSavedLater(0, "Article", true, false);

        Insets remindInsets = new Insets();
        int itemId = 0;
        // Only the Article type resolves an id. For other types itemId stays 0 and no fields of
        // remindInsets are set.
        if (pageType.equalsIgnoreCase("Article")) {

            ArrayList<ArticleItem> articleItem = dbManager.getArticles(articlePath, 0, "", "");

            if (articleItem != null && articleItem.size() > 0) {
                itemId = articleItem.get(0).getPosition();

                remindInsets.setTop(itemId);
                remindInsets.setRight(0);
                remindInsets.setBottom(0);

            }
        }

        // A record is removed only when some record exists and isAdd is false. Every other case,
        // including a removal request with no records, inserts a record.
        if (savedInlistSize != null && savedInlistSize.size() > 0 && !isAdd) {
            // The page type is reduced to one of three known spellings, or "" for any other value.
            dbManager.deleteSavedLater(itemId, pageType.equalsIgnoreCase("Article") ? "Article"
                    : pageType.equalsIgnoreCase("Video") ? "Video"
                    : pageType.equalsIgnoreCase("Pod cast title") ? "Pod cast title" : "");
        } else {
            dbManager.insertSavedLater(remindInsets);
        }

        // Re-syncs the full list, which ends in markSavedArticles with reloadPending set.
        syncArticles(listingModel.getArticles());
    }

    /*
   This method is used for open the article details page
    */
    public void openArticleDetails(int adapterPosition) {
        // Stores the listing context in shared preferences and a static session value before
        // opening the detail screen.
        AppConfig.sessionToken = "SearchResult";
        SharedPrefsHelper.putPref(context, "IS_REQUEST_FOR_THEME", false);
        SharedPrefsHelper.putPref(context, "LISTING_ITEM_THUMBNAIL_URL", thumbnailUrl);
        SharedPrefsHelper.putPref(context, "LISTING_ITEM_TITLE", listTitle);
        SharedPrefsHelper.putPref(context, "LISTING_ITEM_TAG", listTag);

        SearchArticle article = (SearchArticle) adapter.getItem(adapterPosition);

        boolean isLastRecord;
        // isLastRecord is true only for the final loaded row, for example position 9 when 10 rows
        // are loaded.
        if (adapter.getCount() == (adapterPosition + 1))
            isLastRecord = true;
        else
            isLastRecord = false;

        Intent intent = new Intent(context, ArticleDetailsAct.class);
        intent.putExtra("ARTICLE_PATH", article.getPath());
        intent.putExtra("SELECT_SCREEN", "SEARCH_LISTING_PAGE");
        intent.putExtra("ART_CATEGORY", listTag);
        intent.putExtra("HOME_PAGE_LAST_TIME", isLastRecord);
        intent.putExtra("IS_REPEAT", false);
        intent.putExtra("ARTICLE_LISTING_PAGE", true);
        intent.putExtra("ID", adapterPosition);
        startActivity(intent);
        AppUtils.log("Search isLastRecord:" + isLastRecord, Log.VERBOSE);
    }

    @OnClick(R.id.backButton)
    void closeButton() {

        finish();
    }

    /*
    handle back button press event of device
     */
    @Override
    public void onBackPressed() {
        // closeButton finishes the activity before the default back handling runs.
        closeButton();

        super.onBackPressed();
    }

    /*
    initialize the variables of this class
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentLayout(R.layout.activity_search_listing);
        setContext(context);
        ButterKnife.bind(this);
        // Starts from the first result, because fetchListing(false) keeps this offset.
        currentPage = 0;
        hideToolbar(true);
        // Must run before setupSearch and fetchListing, because it sets query, listTag and
        // dbManager.
        readExtras();
        /*The error page was opened because nothing was passed*/
        if (isFinishing()) {
            return;
        }
        setupSearch();

        fetchListing(false);/*request for article listing*/
    }

    @Override
    public void onResume() {
        super.onResume();
        // setupSearch also ran in onCreate; here it sets the box and listener again after the
        // activity returns to the front.
        setupSearch();

        /*After update the article, need to refresh the bookmark icon*/
        if (adapter != null) {
            // adapter is null until the first response, so the first resume skips this refresh.
            markSavedArticles();
        }
    }
}
