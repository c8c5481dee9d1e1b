/*
 * Shows a paged list of articles for one theme or topic, stores each fetched page in the local
 * DataStore and marks which listed articles are saved for later. onCreate reads the intent extras
 * in setupFromExtras, then loadArticles fetches the first ten articles and installs the adapter
 * and an endless-scroll listener. As the list nears its end, loadNextPage fetches the next ten and
 * appends them to the shared articleListingModal. Every successful fetch goes through
 * saveArticles, which inserts or updates stored rows and then calls markSavedArticles to set each
 * item's selected flag and refresh or rebuild the adapter. selectArticle toggles a saved-for-later
 * row and requests a full rebuild, and openArticleDetails passes the listing's data to the details
 * screen through shared preferences and intent extras.
 */
package com.evtevio.onemercerapp.activities.articles_listing;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.evtevio.onemercerapp.OneMercerApp;
import com.evtevio.onemercerapp.R;
import com.evtevio.onemercerapp.activities.BaseActivity;
import com.evtevio.onemercerapp.activities.articles.ArticleDetailsAct;
import com.evtevio.onemercerapp.activities.error_page.ErrorPageActivity;
import com.evtevio.onemercerapp.adapters.articles_listing.ArticleListingAdapter;
import com.evtevio.onemercerapp.analytics.Analytics;
import com.evtevio.onemercerapp.database.DataStore;
import com.evtevio.onemercerapp.model.ArticleItem;
import com.evtevio.onemercerapp.model.Insets;
import com.evtevio.onemercerapp.searchresult.SearchResponse;
import com.evtevio.onemercerapp.network.ApiClient;
import com.evtevio.onemercerapp.scrolling.EndlessScrollListener;
import com.evtevio.onemercerapp.util.AppConfig;
import com.evtevio.onemercerapp.util.AppUtils;
import com.evtevio.onemercerapp.util.SharedPrefsHelper;
import com.squareup.picasso.Picasso;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

public class ArticlesListing extends BaseActivity {
    /**
     * Listing inputs read from the intent extras. articleTag is both the query sent to the API and
     * the value recorded in a stored article's source or subtitle.
     */
    private String thumbnailUrl, itemTitle, articleTag;
    private ArticleListingAdapter adapter;
    /**
     * True for a theme listing and false for a topic listing. It stays null when the intent has no
     * extras, and in that case the screen finishes before any request is made.
     */
    private Boolean isThemeRequest;
    /**
     * The latest full response. Its article list grows as pages are appended, and its total match
     * count decides when paging stops.
     */
    private SearchResponse articleListingModal = null;
    /**
     * Adapter position to restore with setSelection, where -1 means none. selectArticle sets it,
     * and so does the scroll listener, to the first appended page's offset, when it is still -1.
     */
    private int lastSelectedPos = -1;
    /**
     * Position to jump to once the next appended page is shown, ten rows before that page starts;
     * -1 when no jump is pending.
     */
    private int pendingScrollPos = -1;
    private Context context;
    private DataStore articleDao;
    private Bundle extras;

    /**
     * Set by selectArticle so the next markSavedArticles rebuilds the adapter instead of updating
     * it.
     */
    private boolean needsNewAdapter = false;
    /**
     * Number of articles already requested, sent as the offset of the next request. Pull to
     * refresh resets it to 0.
     */
    private int pageOffset;

    @BindView(R.id.listviewArticleListing)
    ListView listviewArticleListing;
    @BindView(R.id.progressBarNextItems)
    ProgressBar progressBarNextItems;
    @BindView(R.id.pullToRefreshArticleListing)
    SwipeRefreshLayout pullToRefreshArticleListing;


    //Store fetched articles in the local database
    private void saveArticles(ArrayList<ArticleItem> existingArticleItem) {
        // Theme requests look up stored articles by the third argument and topic requests by the
        // fourth. This matches the tag being kept in source for themes and in subtitle for topics.
        // Requires isThemeRequest to have been set by setupFromExtras.
        ArrayList<ArticleItem> dbArticleItem = null;

        // Stored articles that already carry this tag are fetched once, and each incoming article
        // is matched against them by path, ignoring case.
        if (isThemeRequest)
            dbArticleItem = articleDao.getArticles(null, 0, articleTag, null);
        else
            dbArticleItem = articleDao.getArticles(null, 0, null, articleTag);

        ArticleItem tempArticleItem = null, article = null;
        if (dbArticleItem != null && dbArticleItem.size() > 0) {

            for (int item = 0; item < existingArticleItem.size(); item++) {

                article = existingArticleItem.get(item);

                AppUtils.log("Server Modal Art Path " + article.getPath(), Log.ERROR);

                tempArticleItem = null;
                boolean isExist = false;
                for (int i = 0; i < dbArticleItem.size(); i++) {

                    tempArticleItem = dbArticleItem.get(i);

                    AppUtils.log("DB Modal Art Path " + tempArticleItem.getPath(), Log.ERROR);

                    // Setting i to the size ends the scan at the first match, so tempArticleItem
                    // keeps the matched row.
                    if (tempArticleItem.getPath().equalsIgnoreCase(article.getPath())) {
                        i = dbArticleItem.size();
                        isExist = true;
                    }
                }

                AppUtils.log("isExist : " + isExist, Log.ERROR);
                // On a match, the server's title, category and date overwrite the stored ones. The
                // tag is appended after a comma only if the field does not already contain it, so
                // a source of "economy" with the theme tag "health" becomes "economy,health".
                if (isExist) {
                    tempArticleItem.setTitle(article.getTitle());
                    tempArticleItem.setCategory(article.getCategory());
                    tempArticleItem.setPublishedDate(article.getPublishedDate());
                    tempArticleItem.setPosition(tempArticleItem.getPosition());

                    if (isThemeRequest) {

                        if (!tempArticleItem.getSource().contains(articleTag))
                            tempArticleItem.setSource(tempArticleItem.getSource() + ',' + articleTag);

                    } else {
                        if (!tempArticleItem.getSubtitle().contains(articleTag))
                            tempArticleItem.setSubtitle(tempArticleItem.getSubtitle() + ',' + articleTag);

                    }

                    articleDao.updateArticle(tempArticleItem);
                } else {

                    // A new article gets the tag in the field for this request type and an empty
                    // string in the other field.
                    if (isThemeRequest) {
                        existingArticleItem.get(item).setSource(articleTag);
                        existingArticleItem.get(item).setSubtitle("");
                    } else {
                        existingArticleItem.get(item).setSource("");
                        existingArticleItem.get(item).setSubtitle(articleTag);
                    }

                    articleDao.insertArticle(existingArticleItem.get(item));
                }
            }

        } else {
            // When no stored rows carry this tag, every incoming article is inserted with the tag
            // and no paths are compared.
            if (existingArticleItem.size() > 0) {
                for (int i = 0; i < existingArticleItem.size(); i++) {
                    if (isThemeRequest) {
                        existingArticleItem.get(i).setSource(articleTag);
                        existingArticleItem.get(i).setSubtitle("");
                    } else {
                        existingArticleItem.get(i).setSource("");
                        existingArticleItem.get(i).setSubtitle(articleTag);
                    }

                    AppUtils.log("Else New Insert Status " + articleDao.insertArticle(existingArticleItem.get(i)), Log.ERROR);
                }
            }
        }

        // This runs after every save, so the selected flags reflect the rows just written.
        markSavedArticles();
    }

    /**
     * Fetches ten articles for articleTag at pageOffset and, on success, replaces the whole list
     * with them. It is used for the first load and for pull to refresh.
     */
    private void loadArticles(final boolean pullToRefreshRequest) {
        if (pullToRefreshRequest)
            pageOffset = 0;
        Call<SearchResponse> call = ApiClient.getApiService().getArticleListByTag(articleTag, 10, pageOffset);

        call.enqueue(new Callback<SearchResponse>() {
            @Override
            public void onResponse(Call<SearchResponse> call, Response<SearchResponse> response) {
                articleListingModal = response.body();
                if (articleListingModal != null) {
                    // Not-found is reported in the response code of a body that arrived, so a
                    // "404" code goes to the error page, as a missing body or a network failure
                    // does.
                    if (!articleListingModal.getResponseCode().equalsIgnoreCase(String.valueOf(404))) {
                        // A fresh adapter replaces any earlier one, so pages appended before a
                        // refresh are dropped from view.
                        adapter = new ArticleListingAdapter(context, articleListingModal.getArticles());
                        listviewArticleListing.setAdapter(adapter);
                        if (lastSelectedPos > -1) {
                            listviewArticleListing.setSelection(lastSelectedPos);
                        }
                        AppUtils.log("lastSelectedPos :" + lastSelectedPos, Log.VERBOSE);
                        listviewArticleListing.setOnScrollListener(new EndlessScrollListener() {
                            @Override
                            public boolean onLoadMore(int page, int totalItemsCount) {
                                // The listener's count includes the header row added in
                                // setupFromExtras, so that row is subtracted; one header and ten
                                // articles give 11, which becomes 10.
                                totalItemsCount -= listviewArticleListing.getHeaderViewsCount();
                                // Paging continues only while fewer articles are loaded than
                                // totalMatches. With 10 of 25 loaded, pageOffset becomes 10 and
                                // pendingScrollPos becomes 0; with 20 loaded, they become 20 and
                                // 10.
                                if (totalItemsCount < Integer.parseInt(articleListingModal.getTotalMatches())) {
                                    pageOffset = totalItemsCount;
                                    if (lastSelectedPos == -1) {
                                        lastSelectedPos = pageOffset;
                                    }
                                    pendingScrollPos = pageOffset > 10 ? (pageOffset - 10) : 0;
                                    // pageOffset must be assigned before this call, because
                                    // loadNextPage requests the next page from it.
                                    loadNextPage();
                                    return true;
                                }
                                return false;
                            }
                        });
                        // saveArticles ends in markSavedArticles, which updates the adapter
                        // assigned just above when no rebuild is pending.
                        saveArticles(articleListingModal.getArticles());
                    } else {
                        AppUtils.openErrorPage(ArticlesListing.this, String.valueOf(404));
                    }
                } else {
                    AppUtils.openErrorPage(ArticlesListing.this, "articleListingModal is null");
                }
            }

            @Override
            public void onFailure(Call<SearchResponse> call, Throwable e) {
                AppUtils.log("Article Listing Page, API Fail:" + e.toString(), Log.ERROR);
                AppUtils.openErrorPage(ArticlesListing.this, e.toString());
            }
        });
    }

    /**
     * Reads the listing's type, thumbnail, title and tag from the intent, adds a header with the
     * title and image, sets up pull to refresh and logs analytics. Without extras it opens the
     * error page and finishes.
     */
    private void setupFromExtras() {
        articleDao = OneMercerApp.getInstance().getDataStore();
        extras = getIntent().getExtras();
        if (extras != null) {
            isThemeRequest = extras.getBoolean("IS_REQUEST_FOR_THEME", false);
            thumbnailUrl = extras.getString("LISTING_ITEM_THUMBNAIL_URL", "");
            itemTitle = extras.getString("LISTING_ITEM_TITLE", "");
            articleTag = extras.getString("LISTING_ITEM_TAG", "");

            View view = getLayoutInflater().inflate(R.layout.article_listing_topview, null);
            TextView txtViewItemMainTitle = (TextView) view.findViewById(R.id.txtViewItemMainTitle);
            ImageView imgViewItemMainBackground = (ImageView) view.findViewById(R.id.imgViewItemMainBackground);
            txtViewItemMainTitle.setTypeface(AppUtils.loadSemiBoldFont(context));
            txtViewItemMainTitle.setText(itemTitle);

            // AppConfig.cacheEnabled chooses Picasso, which fits the image to the view; otherwise
            // Glide loads it with a placeholder drawable.
            if (AppConfig.cacheEnabled)
                Picasso.get().load(Uri.parse(thumbnailUrl)).fit().into(imgViewItemMainBackground);
            else
                com.bumptech.glide.Glide.with(context).load(Uri.parse(thumbnailUrl)).apply(com.bumptech.glide.request.RequestOptions.placeholderOf(R.drawable.origami_image)).into(imgViewItemMainBackground);

            // The header counts toward the list view's header views, which is why onLoadMore
            // subtracts getHeaderViewsCount from its total.
            listviewArticleListing.addHeaderView(view);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppUtils.log("HEADER CLICK DO NOTHING...", Log.VERBOSE);
                }
            });

            //Pull to refresh for Article listing
            pullToRefreshArticleListing.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // The refresh indicator stays on through a 5000 ms delay, and then the first
                    // page is requested again. The indicator is turned off as soon as the request
                    // is queued, not when it completes.
                    pullToRefreshArticleListing.setRefreshing(true);
                    ( new Handler() ).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadArticles(true);
                            pullToRefreshArticleListing.setRefreshing(false);
                        }
                    }, 5000);
                }
            });

            // Each listing type logs its screen event first, then a viewed event that carries the
            // item title under a key specific to that type.
            HashMap<String, Object> map = new HashMap<String, Object>();
            String eventName = "";
            if (isThemeRequest) {
                map = new HashMap<>();
                map.put("themes_screen_cd", "Themes_screen");
                Analytics.trackEvent("Themes_screen", map);

                map = new HashMap<>();
                map.put("themes_title_cd", itemTitle);
                eventName = "Theme_viewed";
            } else {
                map = new HashMap<>();
                map.put("topics_screen_cd", "Topics_screen");
                Analytics.trackEvent("Topics_screen", map);

                map = new HashMap<>();
                map.put("topics_title_cd", itemTitle);
                eventName = "Topic_viewed";
            }

            Analytics.trackEvent(eventName, map);

        } else {
            // The error page is told which screen failed and why, and this activity finishes, so
            // onCreate skips the request.
            Intent nextScreen = new Intent(context, ErrorPageActivity.class);
            nextScreen.putExtra("SELECT_SCREEN", "ARTICLE_LISTING_PAGE");
            nextScreen.putExtra("ERROR_PAGE_ERROR_TYPE", "Bundle Value Null");
            startActivity(nextScreen);
            finish();
        }
    }

    /**
     * Sets each listed article's selected flag from the database. An article is selected when a
     * stored row with its path exists and a saved-for-later entry exists for that row's stored
     * position, not its list position.
     */
    private void markSavedArticles() {
        ArrayList<ArticleItem> temp = new ArrayList<>();
        for (int i = 0; i < articleListingModal.getArticles().size(); i++) {
            ArticleItem articleItem = articleListingModal.getArticles().get(i);
            String path = articleItem.getPath();
            ArrayList<ArticleItem> data = articleDao.getArticles(path, 0, "", "");
            ArrayList<Insets> savedLaterData = null;
            if (data != null && data.size() > 0) {
                savedLaterData = articleDao.getSavedLater(data.get(0).getPosition(), "Article", false, false);
                if (savedLaterData != null && savedLaterData.size() > 0)
                    articleItem.setSelected(true);
                else
                    articleItem.setSelected(false);
            } else {
                articleItem.setSelected(false);
            }
            temp.add(articleItem);
        }

        // After selectArticle, the adapter is discarded, recreated and scrolled back to
        // lastSelectedPos. Otherwise the existing adapter gets the full list and, if a page was
        // just appended, the list jumps to pendingScrollPos.
        if (needsNewAdapter) {
            needsNewAdapter = false;
            listviewArticleListing.setAdapter(null);
            adapter = new ArticleListingAdapter(context, articleListingModal.getArticles());
            listviewArticleListing.setAdapter(adapter);
            if (lastSelectedPos != -1) {
                listviewArticleListing.setSelection(lastSelectedPos);
            }
        } else {
            adapter.updateArticles(articleListingModal.getArticles());
            if (pendingScrollPos != -1) {
                listviewArticleListing.setSelection(pendingScrollPos);
                listviewArticleListing.setSmoothScrollbarEnabled(true);
                // Used once, for the page just appended.
                pendingScrollPos = -1;
            }
        }

    }

    /**
     * Fetches the page at the pageOffset that the scroll listener just set, and appends its
     * articles to articleListingModal.
     */
    private void loadNextPage() {
        Call<SearchResponse> call = ApiClient.getApiService().getArticleListByTag(articleTag, 10, pageOffset);
        call.enqueue(new Callback<SearchResponse>() {
            @Override
            public void onResponse(Call<SearchResponse> call, Response<SearchResponse> response) {
                AppUtils.log("Get Next Articles, API Success :" + String.valueOf(response.body()), Log.ERROR);
                SearchResponse newArticleListingModal = response.body();
                if (newArticleListingModal != null) {
                    if (!newArticleListingModal.getResponseCode().equalsIgnoreCase(String.valueOf(404))) {
                        // Appending comes before saving because saveArticles stores only the new
                        // page, while its markSavedArticles call walks and shows the whole
                        // accumulated list.
                        articleListingModal.getArticles().addAll(newArticleListingModal.getArticles());
                        saveArticles(Objects.requireNonNull(newArticleListingModal).getArticles());
                    } else {
                        AppUtils.openErrorPage(ArticlesListing.this, String.valueOf(404));
                    }
                } else {
                    AppUtils.openErrorPage(ArticlesListing.this, "articleListingModal is null");
                }
            }

            @Override
            public void onFailure(Call<SearchResponse> call, Throwable exception) {
                AppUtils.log("Get Next Articles, API Fail:" + exception.toString(), Log.ERROR);
                AppUtils.openErrorPage(ArticlesListing.this, exception.toString());
            }
        });
    }


    /**
     * Adds or removes the article in the saved for later table and refreshes the list.
     *
     * @param articlePath  path of the selected article
     * @param selectScreen type of the selected item
     * @param value        true to save the item
     * @param position     list position to restore
     */
    public void selectArticle(String articlePath, String selectScreen, boolean value, int position) {

        lastSelectedPos = position;
        needsNewAdapter = true; //Rebuild the adapter on the next refresh

        DataStore dbHelper = OneMercerApp.getInstance().getDataStore();
        Insets insetItem = null;
        int articlePos = 0;
        //Save for later article item
        //Checking row count

        ArrayList<Insets> saveForLaterItems = dbHelper.getSavedLater(0, "Article", true, false);
        // Saved-for-later Article rows are loaded only to choose between removing and inserting.
        // The entry built here stores the article's database position in top, with right and
        // bottom set to 0.
        insetItem = new Insets();
        if (selectScreen.equalsIgnoreCase("Article")) {
            ArrayList<ArticleItem> artData = dbHelper.getArticles(articlePath, 0, "", "");
            // If no stored row has this path, or selectScreen is not Article, articlePos stays 0
            // and the entry keeps its default values.
            if (artData != null && artData.size() > 0) {
                articlePos = artData.get(0).getPosition();
                insetItem.setTop(articlePos);
                insetItem.setRight(0);
                insetItem.setBottom(0);
            }
        }

        // An entry is removed only when value is false and at least one saved entry exists. In
        // every other case, including value false with nothing saved, an entry is inserted.
        if (saveForLaterItems != null && saveForLaterItems.size() > 0 && !value) {
            {
                //Remove the saved for later item
                String tableName = "";
                // The table name follows selectScreen, ignoring case, and any other screen leaves
                // it empty.
                if (selectScreen.equalsIgnoreCase("Article"))
                    tableName = "Article";
                else if (selectScreen.equalsIgnoreCase("Video"))
                    tableName = "Video";
                else if (selectScreen.equalsIgnoreCase("Pod cast title"))
                    tableName = "Pod cast title";

                dbHelper.deleteSavedLater(articlePos, tableName);
            }
        } else {

            //Inserting Saved for later item.
            dbHelper.insertSavedLater(insetItem);
        }

        // Saving the current list again ends in markSavedArticles, which rebuilds the adapter
        // because needsNewAdapter is set, so the changed saved flag shows.
        saveArticles(articleListingModal.getArticles());
    }

    /**
     * Opens the details screen for the list item at the given position.
     *
     * @param position position of the item in the adapter
     */
    public void openArticleDetails(int position) {
        // The listing's extras are copied into shared preferences under the same keys setupFromExtras
        // reads from the intent.
        AppConfig.sessionToken = "ListingPage"; //Stamp user as coming from the listing page
        SharedPrefsHelper.putPref(context, "IS_REQUEST_FOR_THEME", isThemeRequest);
        SharedPrefsHelper.putPref(context, "LISTING_ITEM_THUMBNAIL_URL", thumbnailUrl);
        SharedPrefsHelper.putPref(context, "LISTING_ITEM_TITLE", itemTitle);
        SharedPrefsHelper.putPref(context, "LISTING_ITEM_TAG", articleTag);
        ArticleItem item = (ArticleItem) adapter.getItem(position);
        boolean isLastRecord = false;
        // Only the adapter's final item counts as the last record; with 20 items, position 19
        // does.
        if (adapter.getCount() == position + 1) {
            isLastRecord = true;
        }
        Intent nextScreen = new Intent(context, ArticleDetailsAct.class);

        nextScreen.putExtra("ARTICLE_PATH", item.getPath());
        nextScreen.putExtra("SELECT_SCREEN", "ARTICLE_LISTING_PAGE");
        nextScreen.putExtra("ART_CATEGORY", articleTag);
        nextScreen.putExtra("HOME_PAGE_LAST_TIME", isLastRecord);
        nextScreen.putExtra("IS_REPEAT", false);
        nextScreen.putExtra("ARTICLE_LISTING_PAGE", true);
        nextScreen.putExtra("ID", position);
        startActivity(nextScreen);
        AppUtils.log("isLastRecord:" + isLastRecord, Log.VERBOSE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // context must be set before setupFromExtras, which uses it for the font, the header image
        // and the error intent.
        context = this;
        setContentLayout(R.layout.activity_article_listing);
        setContext(context);
        ButterKnife.bind(this);

        articleDao = OneMercerApp.getInstance().getDataStore();
        // Starting at offset 0 makes the first request fetch the first ten articles.
        pageOffset = 0;
        setupFromExtras();
        // setupFromExtras must run first, because it sets articleTag and isThemeRequest, which the
        // request and saveArticles rely on. Without extras it has finished this screen, and
        // nothing is requested.
        if (!isFinishing())
            loadArticles(false);

        // The screen view is tracked even when setupFromExtras has already finished the activity.
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("screen_views_cd", "Article Listing Screen");
        Analytics.trackView("Screen_views", map);
    }

    @Override
    public void onResume() {
        super.onResume();
        // adapter stays null until the first page arrives, so saved flags are refreshed only for a
        // listing that is already shown, such as when returning from the details screen.
        if (adapter != null)
            markSavedArticles();
    }

}
