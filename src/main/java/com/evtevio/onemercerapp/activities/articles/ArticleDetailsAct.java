/*
 * Loads one article over Retrofit and builds its page as a column of views from
 * ContentViewFactory; the reader can share it, save it for later, or move to the next story of its
 * category. The first request uses the intent's path; Next Story or a swipe sends a follow-up
 * request, and both replies pass through loadArticle and showArticle, which replace the content in
 * place. The index and total in each reply decide whether Next Story stays offered. Saved state
 * lives in the local DataStore, keyed by the stored article row's position.
 */
package com.evtevio.onemercerapp.activities.articles;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.brightcove.player.edge.Catalog;
import com.brightcove.player.edge.VideoListener;
import com.brightcove.player.model.Video;
import com.brightcove.player.view.BrightcoveExoPlayerVideoView;
import com.evtevio.onemercerapp.OneMercerApp;
import com.evtevio.onemercerapp.R;
import com.evtevio.onemercerapp.activities.BaseActivity;
import com.evtevio.onemercerapp.activities.dashboard.HomeScreenActivity;
import com.evtevio.onemercerapp.analytics.Analytics;
import com.evtevio.onemercerapp.articlemodel.Article;
import com.evtevio.onemercerapp.articlemodel.ArticleContentItem;
import com.evtevio.onemercerapp.articlemodel.Author;
import com.evtevio.onemercerapp.articlemodel.Contact;
import com.evtevio.onemercerapp.articleui.ContentViewFactory;
import com.evtevio.onemercerapp.articleui.HtmlTags;
import com.evtevio.onemercerapp.database.DataStore;
import com.evtevio.onemercerapp.gesture.SwipeGestureListener;
import com.evtevio.onemercerapp.model.ArticleItem;
import com.evtevio.onemercerapp.model.Insets;
import com.evtevio.onemercerapp.network.ApiClient;
import com.evtevio.onemercerapp.util.AppConfig;
import com.evtevio.onemercerapp.util.AppUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Shows one article loaded by its ARTICLE_PATH: title, date, image, content items and authors.
 * Next Story (or a swipe) replaces it in place with the next article of ART_CATEGORY.
 */
public class ArticleDetailsAct extends BaseActivity implements SwipeGestureListener.SwipeListener {

    /**
     * ButterKnife fills these from the layout in onCreate's bind call; they are null before it.
     */
    @BindView(R.id.bottomLinearLayout)
    LinearLayout bottomLinearLayout;
    @BindView(R.id.shareImageIcon)
    ImageView shareImageIcon;
    @BindView(R.id.savedForLaterIcon)
    ImageView savedForLaterIcon;
    @BindView(R.id.nextStoryTextView)
    TextView nextStoryTextView;
    @BindView(R.id.txtViewGoToHome)
    TextView txtViewGoToHome;
    @BindView(R.id.articleContentLayout)
    LinearLayout articleContentLayout;
    @BindView(R.id.articleScrollView)
    ScrollView articleScrollView;
    @BindView(R.id.articleAuthorLayout)
    LinearLayout articleAuthorLayout;
    @BindView(R.id.aboutAuthorTitle)
    TextView aboutAuthorTitle;
    @BindView(R.id.blueDivider)
    View blueDivider;
    @BindView(R.id.articleParentLinearLayout)
    LinearLayout articleParentLinearLayout;

    private DataStore articleDao;
    private ContentViewFactory viewBuilder;
    private SwipeGestureListener swipeGestureListener;
    /**
     * Null until the first reply arrives; the click handlers and onResume check it, so they do
     * nothing before content is shown.
     */
    private Article article = null;
    /**
     * articlePath is replaced by each reply's own path, so sharing and saving refer to the article
     * actually shown after Next Story; category stays fixed for every Next Story request.
     */
    private String articlePath, selectScreen, category;
    /**
     * True when the caller's row was the last of its list, so no Next Story is offered for it.
     */
    private boolean isLastRecord;
    /**
     * Becomes true once Next Story has replaced the first article.
     */
    private boolean isRepeat;
    /**
     * Index of the shown article in its category and the category's total, as the next-article
     * replies give them. The index starts at the caller's ID; a total of 0 means unknown.
     */
    private int currentIndex;
    private int totalMatches = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout(R.layout.activity_article_details);
        setContext(this);
        // Must follow setContentLayout, since binding looks the views up in the layout just set.
        ButterKnife.bind(this);
        setTitleWithBack("", false);

        articleDao = OneMercerApp.getInstance().getDataStore();
        viewBuilder = new ContentViewFactory(this);
        swipeGestureListener = new SwipeGestureListener(this, this);

        Bundle extras = getIntent().getExtras();
        // Without extras there is no path to load, so the error page opens, nothing is requested
        // and article stays null.
        if (extras == null) {
            AppUtils.openErrorPage(ArticleDetailsAct.this, "Bundle Value Null");
            return;
        }
        articlePath = extras.getString("ARTICLE_PATH", "");
        selectScreen = extras.getString("SELECT_SCREEN", "");
        category = extras.getString("ART_CATEGORY", "");
        isLastRecord = extras.getBoolean("HOME_PAGE_LAST_TIME", false);
        isRepeat = extras.getBoolean("IS_REPEAT", false);
        currentIndex = extras.getInt("ID", 0);
        // Only the first article can be hidden here; later articles set visibility from the
        // reply's index and total in showArticle.
        if (isLastRecord && !isRepeat) nextStoryTextView.setVisibility(View.GONE);

        // Two analytics calls per opening: an event for this screen and a generic screen view.
        HashMap<String, Object> eventMap = new HashMap<>();
        eventMap.put("article_details_screen_cd", "Article_details_screen");
        Analytics.trackEvent("Article_details_screen", eventMap);
        HashMap<String, Object> viewMap = new HashMap<>();
        viewMap.put("screen_views_cd", "Article_details_screen");
        Analytics.trackView("Screen_views", viewMap);

        loadArticle(ApiClient.getApiService().getArticleDetails(articlePath));
    }

    @Override
    public void onResume() {
        super.onResume();
        // The saved state may have changed on another screen meanwhile.
        if (article != null) updateSaveIcon();
    }

    /**
     * Shared by the first load and Next Story: a reply with code "404", no body or a failed call
     * opens the error page, as on the other screens.
     */
    private void loadArticle(Call<Article> articleCall) {
        // Retrofit runs these callbacks on the Android main thread, which showArticle needs
        // because it changes views.
        articleCall.enqueue(new Callback<Article>() {
            @Override
            public void onResponse(Call<Article> call, Response<Article> response) {
                Article articleModel = response.body();
                if (articleModel != null) {
                    // The response code is a string in the body; only "404" opens the error page,
                    // and any other value shows the article. Retrofit leaves body null for an
                    // unsuccessful HTTP status, so that case reaches the branch below.
                    if (!articleModel.getResponseCode().equalsIgnoreCase(String.valueOf(404))) {
                        showArticle(articleModel);
                    } else {
                        AppUtils.openErrorPage(ArticleDetailsAct.this, String.valueOf(404));
                    }
                } else {
                    AppUtils.openErrorPage(ArticleDetailsAct.this, "articleModel is null");
                }
            }

            @Override
            public void onFailure(Call<Article> call, Throwable t) {
                AppUtils.log("Article Details Page, API Fail:" + t.toString(), Log.ERROR);
                AppUtils.openErrorPage(ArticleDetailsAct.this, t.toString());
            }
        });
    }

    private void showArticle(Article articleModel) {
        article = articleModel;
        // The previous path is kept when the reply has none.
        if (!TextUtils.isEmpty(article.getPath())) articlePath = article.getPath();
        // Index and total arrive as text and are trimmed before parsing; empty values leave the
        // previous numbers in place.
        if (!TextUtils.isEmpty(article.getCurrentArticleIndex()))
            currentIndex = Integer.parseInt(article.getCurrentArticleIndex().trim());
        if (!TextUtils.isEmpty(article.getTotalMatches()))
            totalMatches = Integer.parseInt(article.getTotalMatches().trim());
        // Example: index 3 of 5 keeps Next Story visible because 4 < 5; index 4 of 5 hides it.
        // With an unknown total of 0, or while isRepeat is false, visibility is left unchanged.
        if (isRepeat && totalMatches > 0)
            nextStoryTextView.setVisibility(currentIndex + 1 < totalMatches ? View.VISIBLE : View.GONE);

        // Cleared first so a next article replaces, rather than appends to, the previous one.
        articleContentLayout.removeAllViews();
        addTextView(articleContentLayout, article.getTitle(), HtmlTags.titleTag, "title");
        addTextView(articleContentLayout, article.getPublishedDate(), HtmlTags.dateTag, "date");
        articleContentLayout.addView(viewBuilder.createContentView(article.getImageUrl(), HtmlTags.articleImageTag, "article_image"));

        // Views are appended in list order. Button items give no view; each video item takes the
        // next of the article's videos.
        int videoIndex = 0;
        if (article.getArticleContent() != null) {
            for (int i = 0; i < article.getArticleContent().size(); i++) {
                ArticleContentItem contentItem = article.getArticleContent().get(i);
                View contentView = viewBuilder.createContentView(contentItem.getContent(), contentItem.getType(), String.valueOf(i));
                // Skipping before the video check means a null view never consumes a video id.
                if (contentView == null) continue;
                // Videos are matched to video views by order only; video views beyond the list are
                // added without a video, and extra ids go unused.
                if (contentView instanceof BrightcoveExoPlayerVideoView && article.getVideos() != null
                        && videoIndex < article.getVideos().size()) {
                    // The view is added at once; loadVideo fills it later, when the catalog
                    // answers.
                    loadVideo((BrightcoveExoPlayerVideoView) contentView, article.getVideos().get(videoIndex++).getVideoId());
                }
                articleContentLayout.addView(contentView);
            }
        }

        showAuthors(article.getAuthors());
        // Re-read from the store, since the path, and so the saved row, may have changed with this
        // article.
        updateSaveIcon();
        // Back to the top, since the scroll view otherwise keeps the previous article's offset.
        articleScrollView.scrollTo(0, 0);

        HashMap<String, Object> map = new HashMap<>();
        map.put("article_title_cd", article.getTitle());
        map.put("article_source_cd", selectScreen);
        Analytics.trackEvent("Article_viewed", map);
    }

    private void loadVideo(final BrightcoveExoPlayerVideoView videoView, String videoId) {
        // The catalog looks the id up asynchronously; the view receives the video in onVideo and
        // is not started here, unlike on the player screen.
        Catalog catalog = new Catalog(videoView.getEventEmitter(), "YOUR_BRIGHTCOVE_ACCOUNT_ID", "YOUR_BRIGHTCOVE_POLICY_KEY");
        catalog.findVideoByID(videoId, new VideoListener() {
            @Override
            public void onVideo(Video video) {
                videoView.add(video);
            }
        });
    }

    /**
     * The about-author block is hidden when the article has no authors. Each author shows image,
     * name, title, description and contact links, leaving out the empty ones.
     */
    private void showAuthors(ArrayList<Author> authors) {
        articleAuthorLayout.removeAllViews();
        // Divider, title and list share one visibility: shown only for a non-empty list.
        int visibility = (authors != null && authors.size() > 0) ? View.VISIBLE : View.GONE;
        blueDivider.setVisibility(visibility);
        aboutAuthorTitle.setVisibility(visibility);
        articleAuthorLayout.setVisibility(visibility);
        if (authors == null) return;
        for (int i = 0; i < authors.size(); i++) {
            Author author = authors.get(i);
            if (!TextUtils.isEmpty(author.getImageUrl()))
                articleAuthorLayout.addView(viewBuilder.createContentView("<img src='" + author.getImageUrl() + "'>", HtmlTags.imageTag, String.valueOf(i)));
            addTextView(articleAuthorLayout, author.getName(), HtmlTags.heading3Tag, String.valueOf(i));
            addTextView(articleAuthorLayout, author.getTitle(), HtmlTags.paragraphTag, String.valueOf(i));
            addTextView(articleAuthorLayout, author.getDescription(), HtmlTags.paragraphTag, String.valueOf(i));
            if (author.getContacts() != null) {
                for (Contact contact : author.getContacts()) {
                    // Contacts without a path are skipped; the link text is the contact's type.
                    if (!TextUtils.isEmpty(contact.getPath()))
                        addTextView(articleAuthorLayout, "<a href='" + contact.getPath() + "'>" + contact.getType() + "</a>", HtmlTags.paragraphTag, String.valueOf(i));
                }
            }
        }
    }

    /**
     * Text views need content, so missing fields are left out.
     */
    private void addTextView(LinearLayout layout, String content, String tag, String index) {
        if (!TextUtils.isEmpty(content)) layout.addView(viewBuilder.createContentView(content, tag, index));
    }

    /**
     * Position of the stored article row, the key of its saved-later row; 0 when not stored.
     */
    private int storedPosition() {
        // Looks up by the current articlePath; the first matching row gives the position.
        ArrayList<ArticleItem> data = articleDao.getArticles(articlePath, 0, "", "");
        return (data != null && data.size() > 0) ? data.get(0).getPosition() : 0;
    }

    private boolean isSaved(int position) {
        // Position 0 is the not-stored marker, so no query is made.
        if (position == 0) return false;
        ArrayList<Insets> savedLaterData = articleDao.getSavedLater(position, "Article", false, false);
        return savedLaterData != null && savedLaterData.size() > 0;
    }

    private void updateSaveIcon() {
        savedForLaterIcon.setImageResource(isSaved(storedPosition()) ? R.drawable.bookmark_filled : R.drawable.bookmark_empty);
    }

    @OnClick(R.id.shareImageIcon)
    void shareIconClicked() {
        // Before the first reply there is nothing to share.
        if (article == null) return;
        // The title is the subject, the plain body is title and path on two lines, and the HTML
        // body links the path with the title as text.
        AppUtils.sendEmail(this, article.getTitle(), article.getTitle() + "\n" + articlePath,
                "<a href='" + articlePath + "'>" + article.getTitle() + "</a>");
    }

    /**
     * Saves or unsaves the article: the saved-later row holds the stored row's position in top.
     * An article opened from a notification is not stored yet, so it is stored first.
     */
    @OnClick(R.id.savedForLaterIcon)
    void saveForLaterIconClicked() {
        if (article == null) return;
        int position = storedPosition();
        // The store assigns the new row's position, so a second lookup after the insert reads it
        // back.
        if (position == 0) {
            ArticleItem item = new ArticleItem();
            item.setPath(articlePath);
            item.setTitle(article.getTitle());
            item.setDescription(article.getDescription());
            item.setImageUrl(article.getImageUrl());
            item.setPublishedDate(article.getPublishedDate());
            item.setCategory(category);
            item.setSource("");
            item.setSubtitle("");
            articleDao.insertArticle(item);
            position = storedPosition();
        }
        // Toggles: an existing saved row for this position and type "Article" is deleted,
        // otherwise one is inserted.
        if (isSaved(position)) {
            articleDao.deleteSavedLater(position, "Article");
        } else {
            // Example: a stored row at position 12 gives an Insets with top 12, right 0 and bottom
            // 0; the player screen uses right and bottom for videos and podcasts instead.
            Insets insetItem = new Insets();
            insetItem.setTop(position);
            insetItem.setRight(0);
            insetItem.setBottom(0);
            articleDao.insertSavedLater(insetItem);
        }
        // The icon is read back from the store rather than flipped, so it shows what was actually
        // written.
        updateSaveIcon();
        notifyMenuChanged();
    }

    /**
     * Asks for the article after the current index in the category; the reply replaces this one.
     */
    @OnClick(R.id.nextStoryTextView)
    void nextStoryIconClicked() {
        if (article == null) return;
        // Set before the request, so the reply's index and total control Next Story from now on.
        isRepeat = true;
        loadArticle(ApiClient.getApiService().getNextArticle(totalMatches, currentIndex, category));
    }

    @OnClick(R.id.txtViewGoToHome)
    void navigateToHomeScreen() {
        AppConfig.offlineMode = false;
        Intent intent = new Intent(this, HomeScreenActivity.class);
        // CLEAR_TOP brings an existing home screen forward and closes the screens above it; finish
        // closes this one even when home was not in the task.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * A swipe from right to left (reported as SWIPE_RIGHT) opens the next story when offered.
     */
    @Override
    public void onSwipe(int direction) {
        // Only when Next Story is visible, so a swipe can't load past the last article.
        if (direction == SWIPE_RIGHT && nextStoryTextView.getVisibility() == View.VISIBLE)
            nextStoryIconClicked();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Every touch goes to the swipe detector before normal dispatch, so swipes over the scroll
        // view and its children are seen; the return value is still super's, so scrolling and
        // clicks work as usual.
        swipeGestureListener.handleTouch(event);
        return super.dispatchTouchEvent(event);
    }

    /**
     * Opened from a notification the splash is gone, so back goes home as the back arrow does.
     */
    @Override
    public void onBackPressed() {
        // selectScreen stays null when onCreate returned early for missing extras, hence the null
        // check.
        if (selectScreen != null && selectScreen.equalsIgnoreCase("NOTIFICATION_CLICK"))
            navigateToHomeScreen();
        else
            super.onBackPressed();
    }
}
