/*
 * Builds the rows of the home screen list from one HomePageContent. The constructor first replaces
 * each article and video stub with the full record from the DataStore, keeping some flags from the
 * stub and marking entries found in the saved-for-later store. getView maps one flat row index
 * onto three consecutive ranges, articles first, then themes, then videos, and any index outside
 * them gets the splash layout. Taps and bookmark toggles go to the host HomeScreenActivity, so the
 * context passed in must be that activity, and click handlers find their data by reading back the
 * index stored as the view id.
 */
package com.evtevio.onemercerapp.adapters.homescreen;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.brightcove.player.edge.Catalog;
import com.brightcove.player.edge.VideoListener;
import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.model.Video;
import com.brightcove.player.view.BrightcoveExoPlayerVideoView;
import com.evtevio.onemercerapp.OneMercerApp;
import com.evtevio.onemercerapp.R;
import com.evtevio.onemercerapp.activities.dashboard.HomeScreenActivity;
import com.evtevio.onemercerapp.database.DataStore;
import com.evtevio.onemercerapp.model.ArticleItem;
import com.evtevio.onemercerapp.model.HomePageContent;
import com.evtevio.onemercerapp.model.Insets;
import com.evtevio.onemercerapp.model.ThemeItem;
import com.evtevio.onemercerapp.model.VideoEntry;
import com.evtevio.onemercerapp.util.AppConfig;
import com.evtevio.onemercerapp.util.AppUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Objects;

public class HomeScreenAdapter extends BaseAdapter {
    /**
     * Used as an Activity to get the inflater, and cast to HomeScreenActivity in every click
     * handler and catalog callback.
     */
    private Context context;
    private DataStore repository;

    /**
     * Flat index of the first video row, equal to articleCount plus the number of themes; with 3
     * articles and 2 themes it is 5, so row 5 shows videos.get(0).
     */
    private int videoStart;

    private ArrayList<ArticleItem> articles;
    private ArrayList<ThemeItem> themes;
    private ArrayList<VideoEntry> videos;

    /**
     * Size of the article list after resolving, so stubs with no DataStore match are not counted.
     */
    private int articleCount;
    /**
     * Row count reported to the list view, supplied by the caller rather than derived from the
     * three lists; indices past the content ranges fall through to the splash layout.
     */
    private int count;

    /**
     * When pageContent is null the lists stay null and articleCount and videoStart stay 0.
     */
    public HomeScreenAdapter(Context context, HomePageContent pageContent, int count) {
        this.context = context;
        this.count = count;
        repository = OneMercerApp.getInstance().getDataStore();
        if (pageContent != null) {
            articles = pageContent.getArticles();
            themes = pageContent.getThemes();
            videos = pageContent.getVideos();

            // Resolving can drop entries, so both calls must run before the sizes below are read.
            resolveArticles();
            resolveVideos();

            articleCount = articles.size();
            videoStart = articleCount + themes.size();
        }
    }

    /**
     * For each stub, looks up the article by path and keeps only the first result. The stub's
     * hero-banner and viewed flags are copied onto that record, and a saved-later entry of type
     * "Article" at the match's position marks it selected. Stubs with no match are dropped, so
     * order is kept but the list may shrink; e.g. 5 stubs with 1 miss leave 4 articles.
     */
    private void resolveArticles() {
        ArrayList<ArticleItem> resolved = new ArrayList<>();
        for (int i=0;i<articles.size(); i++) {
            ArticleItem item = articles.get(i);
            String path = item.getPath();
            ArrayList<ArticleItem> items = repository.getArticles(path, 0, "", "");
            if ((items != null) && (items.size() > 0)) {
                ArticleItem match = items.get(0);
                match.setHeroBanner(item.isHeroBanner());
                match.setViewed(item.isViewed());
                // For articles, selected means bookmarked; this lookup can only set it to true and
                // never clears a value the record already carries.
                ArrayList<Insets> savedItem = repository.getSavedLater(match.getPosition(), "Article", false, false);
                if ((savedItem != null) && (savedItem.size() > 0)) {
                    match.setSelected(true);
                }
                resolved.add(match);
            }
        }
        // The list is refilled in place, so the same list instance held by pageContent also holds
        // the resolved records.
        articles.clear();
        articles.addAll(resolved);
    }

    /**
     * Same resolution as for articles, keyed by video id instead of path. The selected flag is
     * copied from the stub, while a saved-later entry of type "Video" sets watched, which is the
     * flag the video bookmark icon shows.
     */
    private void resolveVideos() {
        ArrayList<VideoEntry> resolved = new ArrayList<>();
        for (int i=0;i<videos.size(); i++) {
            VideoEntry item = videos.get(i);
            String videoId = item.getVideoId();
            ArrayList<VideoEntry> items = repository.getVideos(0, videoId);
            if ((items != null) && (items.size() > 0)) {
                VideoEntry match = items.get(0);
                match.setBannerVideo(item.isBannerVideo());
                match.setSelected(item.isSelected());
                ArrayList<Insets> savedItem = repository.getSavedLater(match.getPosition(), "Video", false, false);
                if ((savedItem != null) && (savedItem.size() > 0)) {
                    match.setWatched(true);
                }
                resolved.add(match);
            }
        }
        videos.clear();
        videos.addAll(resolved);
    }

    @Override
    public int getCount() {
        return count;            // Count of rows to display
    }

    @Override
    public Object getItem(int i) {
        // No item objects are exposed; each row reads its data straight from the lists by index.
        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        // Casting to Activity requires the adapter to be built with an Activity context, not an
        // application context.
        LayoutInflater inflater = ((Activity)context).getLayoutInflater();
        View rowView;
        TextView subHeadingTitle;
        ImageView heroArticleImageView;

        TextView textInBlueColor;
        TextView titleOfArticleOrVideo;
        TextView descOfArticle;
        TextView dateTextView;

        ImageView articleImageView;
        ImageView savedForLaterImageView;

        // Article range: flat indices 0 through articleCount - 1 map directly onto the article
        // list.
        if (i < articleCount) {
            ArticleItem item = articles.get(i);
            // The first article uses the hero layout it shares with the first video, so the
            // section heading, player container and duration label are hidden.
            if (i == 0) {
                rowView = inflater.inflate(R.layout.home_screen_hero_banner_article_video, viewGroup, false);
                subHeadingTitle = (TextView) rowView.findViewById(R.id.subHeadingTitle);
                subHeadingTitle.setTypeface(AppUtils.loadRegularFont(context));
                subHeadingTitle.setVisibility(View.GONE);

                heroArticleImageView = (ImageView) rowView.findViewById(R.id.heroArticleImageView);

                RelativeLayout brightCoveRelativeLayout = (RelativeLayout) rowView.findViewById(R.id.bright_cove_relative_layout);
                brightCoveRelativeLayout.setVisibility(View.GONE);

                TextView videoDurationTextView = (TextView) rowView.findViewById(R.id.videoDurationTextView);
                videoDurationTextView.setVisibility(View.GONE);

                // AppConfig.cacheEnabled picks Picasso over Glide. With no image URL the image
                // view is hidden, so the row collapses around the text.
                if (item.getImageUrl() != null) {
                    if (AppConfig.cacheEnabled) {
                        Picasso.get().load(Uri.parse(item.getImageUrl())).into(heroArticleImageView);
                    } else {
                        Glide.with(context).load(Uri.parse(item.getImageUrl())).into(heroArticleImageView);
                    }
                } else {
                    heroArticleImageView.setVisibility(View.GONE);
                }
            } else {
                rowView = inflater.inflate(R.layout.home_screen_article_list, viewGroup, false);
                articleImageView = (ImageView) rowView.findViewById(R.id.articleImageView);
                if (item.getImageUrl() != null) {
                    if (AppConfig.cacheEnabled) {
                        Picasso.get().load(item.getImageUrl()).into(articleImageView);
                    } else {
                        Glide.with(context).load(Uri.parse(item.getImageUrl())).into(articleImageView);
                    }
                } else {
                    articleImageView.setVisibility(View.GONE);
                }
                // Only the last article row hides its divider; with articleCount 4 that is row 3.
                if (i+1 == articleCount) {
                    rowView.findViewById(R.id.dividerForArticleList).setVisibility(View.GONE);
                }
            }

            textInBlueColor = (TextView)rowView.findViewById(R.id.textInBlueColor);
            titleOfArticleOrVideo = (TextView)rowView.findViewById(R.id.titleOfArticleOrVideo);
            descOfArticle = (TextView)rowView.findViewById(R.id.descOfArticle);
            dateTextView = (TextView)rowView.findViewById(R.id.dateTextView);
            savedForLaterImageView =  (ImageView)rowView.findViewById(R.id.savedForLaterImageView);

            textInBlueColor.setTypeface(AppUtils.loadRegularFont(context));
            titleOfArticleOrVideo.setTypeface(AppUtils.loadSemiBoldFont(context));
            descOfArticle.setTypeface(AppUtils.loadRegularFont(context));
            dateTextView.setTypeface(AppUtils.loadRegularFont(context));

            textInBlueColor.setText(item.getKickerTitle());
            titleOfArticleOrVideo.setText(item.getTitle());
            descOfArticle.setText(item.getDescription());
            dateTextView.setText(item.getPublishedDate());

            // The row index is stored as the view id, and the type as its tag, so the shared
            // listener can recover both. The tag is passed to saveListingItem as the source type.
            savedForLaterImageView.setId(i);
            savedForLaterImageView.setTag("Article");
            savedForLaterImageView.setImageResource(((item.isSelected())? R.drawable.bookmark_filled : R.drawable.bookmark_empty));
            savedForLaterImageView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View bookmarkTapped) {
                    int position = bookmarkTapped.getId();
                    String from = bookmarkTapped.getTag().toString();

                    // The flag flips in memory before the activity is asked to persist it. The
                    // icon is not redrawn here and only changes when getView builds this row
                    // again.
                    boolean selectedFlag = articles.get(position).isSelected();
                    AppUtils.log("ART Save For Later Flag:" + selectedFlag, Log.VERBOSE);
                    selectedFlag = (!selectedFlag);
                    articles.get(position).setSelected(selectedFlag);
                    ((HomeScreenActivity)context).saveListingItem(articles.get(position).getPath(), from, selectedFlag, position);
                }
            });

            // The kicker line is shown only in developer mode.
            if (!AppConfig.developerMode) {
                textInBlueColor.setVisibility(View.GONE);
            }
            // isLastItem below compares against articles.size(), which equals articleCount because
            // both are taken after resolving.
            rowView.setId(i);
            rowView.setTag("Article");
            rowView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View rowTapped) {
                    int position = rowTapped.getId();
                    String id = articles.get(position).getPath();
                    boolean isLastItem = ((position + 1) == articles.size());
                    ((HomeScreenActivity)context).openArticle(position, id, isLastItem, articles.get(position).getCategory());
                }
            });
        } else if ((i >= articleCount) && (i < videoStart)) {
            // Index into the theme list; with articleCount 3, flat row 4 gives theme 1.
            int index = i - articleCount;
            ThemeItem item = themes.get(index);

            rowView = inflater.inflate(R.layout.home_screen_theme_list, viewGroup, false);
            // The id holds the theme index, not the flat row position, because the click handler
            // indexes themes with it.
            rowView.setId(index);
            rowView.setTag("Featured Themes");

            TextView headingTheme = (TextView)rowView.findViewById(R.id.headingTheme);
            TextView titleOfTheme = (TextView)rowView.findViewById(R.id.titleOfTheme);
            headingTheme.setTypeface(AppUtils.loadSemiBoldFont(context));
            titleOfTheme.setTypeface(AppUtils.loadSemiBoldFont(context));

            // Only the first theme row keeps the "Featured Themes" heading, so it appears once
            // above the group.
            if (index != 0) {
                View headingIndicator = rowView.findViewById(R.id.headingViewWhite);
                View headingLayout = rowView.findViewById(R.id.headingLayout);
                headingLayout.setVisibility(View.GONE);
                headingIndicator.setVisibility(View.GONE);
                headingTheme.setVisibility(View.GONE);
            }
            headingTheme.setText("Featured Themes");
            titleOfTheme.setText(item.getTitle());
            rowView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View rowTapped) {
                    int position = rowTapped.getId();
                    // The theme's category is passed as its id, together with its title and image
                    // URL as the listing background.
                    String id = themes.get(position).getCategory();
                    String title = themes.get(position).getTitle();
                    String backgroundUrl = themes.get(position).getImageUrl();
                    ((HomeScreenActivity)context).openThemeListing(title, id, backgroundUrl);
                }
            });
        } else if ((i >= videoStart) && (i < count) && (i - videoStart < videos.size())) {
            int index = i - videoStart;
            final VideoEntry entry = videos.get(index);
            // The first video uses the hero layout with the article image hidden. Its thumbnail
            // and duration are filled in later by the Brightcove catalog callback.
            if (index == 0) {
                rowView = inflater.inflate(R.layout.home_screen_hero_banner_article_video, viewGroup, false);
                subHeadingTitle = (TextView) rowView.findViewById(R.id.subHeadingTitle);
                subHeadingTitle.setTypeface(AppUtils.loadRegularFont(context));

                TextView txtViewVideoSectionTitle = (TextView) rowView.findViewById(R.id.txtViewVideoSectionTitle);
                txtViewVideoSectionTitle.setTypeface(AppUtils.loadSemiBoldFont(context));

                // Labels the start of the video section with a "Video" subheading.
                if (i == videoStart) {
                    subHeadingTitle.setText("Video");
                } else {
                    subHeadingTitle.setVisibility(View.GONE);
                }

                heroArticleImageView = (ImageView) rowView.findViewById(R.id.heroArticleImageView);
                heroArticleImageView.setVisibility(View.GONE);

                final ImageView thumbnail = (ImageView) rowView.findViewById(R.id.heroVideoThumbnail);
                final TextView videoDurationTextView = (TextView) rowView.findViewById(R.id.videoDurationTextView);
                videoDurationTextView.setTypeface(AppUtils.loadRegularFont(context));

                BrightcoveExoPlayerVideoView videoView = rowView.findViewById(R.id.bright_cove_video_view);
                // The catalog lookup uses the player view's event emitter. Results arrive
                // asynchronously in onVideo, which writes into the final views captured from this
                // row.
                EventEmitter eventEmitter = videoView.getEventEmitter();

                String token = "YOUR_BRIGHTCOVE_POLICY_KEY";
                String videoId = entry.getVideoId();
                Catalog catalog = new Catalog(eventEmitter, "YOUR_BRIGHTCOVE_ACCOUNT_ID", token);
                catalog.findVideoByID(videoId, new VideoListener() {
                    @Override
                    public void onVideo(Video video) {
                        AppUtils.log("Video API_RESPONSE:" + video, Log.VERBOSE);

                        // Objects.toString with a null default turns a missing stillImageUri
                        // property into null. A null or empty URL leaves the thumbnail untouched,
                        // but the null URL is still passed to updateVideo.
                        String imageUrl = Objects.toString(video.getProperties().get("stillImageUri"), null);
                        if ((imageUrl != null) && (!TextUtils.isEmpty(imageUrl))) {
                            if (AppConfig.cacheEnabled) {
                                Picasso.get().load(Uri.parse(imageUrl)).into(thumbnail);
                            } else {
                                Glide.with(context).load(Uri.parse(imageUrl)).into(thumbnail);
                            }
                        }

                        // The duration property is read as text, sent to the activity along with
                        // the video id and image URL, then parsed as an int for formatDuration.
                        // The value must therefore be an integer string.
                        String duration = video.getProperties().get("duration").toString();
                        ((HomeScreenActivity)context).updateVideo(video.getId(), duration, imageUrl);

                        int val = Integer.parseInt(duration);
                        videoDurationTextView.setText(AppUtils.formatDuration(val));
                    }
                });

                //Rest of the fields should not be visible
                textInBlueColor = (TextView)rowView.findViewById(R.id.textInBlueColor);
                // INVISIBLE keeps the kicker's space in the layout, while the description and date
                // below are removed with GONE.
                textInBlueColor.setVisibility(View.INVISIBLE);

                descOfArticle = (TextView)rowView.findViewById(R.id.descOfArticle);
                descOfArticle.setVisibility(View.GONE);

                dateTextView = (TextView)rowView.findViewById(R.id.dateTextView);
                dateTextView.setVisibility(View.GONE);

                titleOfArticleOrVideo = (TextView)rowView.findViewById(R.id.titleOfArticleOrVideo);
                titleOfArticleOrVideo.setTypeface(AppUtils.loadSemiBoldFont(context));
                titleOfArticleOrVideo.setText(entry.getTitle());
            } else {
                // Every video after the first uses the compact list layout and the same catalog
                // lookup; Picasso's fit() scales the thumbnail to the image view's size.
                rowView = inflater.inflate(R.layout.video_list_item, viewGroup, false);
                final ImageView imgViewVideoThumbnail = (ImageView) rowView.findViewById(R.id.imgViewVideoThumbnail);
                final TextView txtViewVideoTitle = (TextView) rowView.findViewById(R.id.txtViewVideoTitle);
                final TextView txtViewVideoDuration = (TextView) rowView.findViewById(R.id.txtViewVideoDuration);
                txtViewVideoDuration.setTypeface(AppUtils.loadRegularFont(context));

                txtViewVideoTitle.setTypeface(AppUtils.loadSemiBoldFont(context));
                txtViewVideoTitle.setText(entry.getTitle());

                BrightcoveExoPlayerVideoView videoView = rowView.findViewById(R.id.bright_cove_video_view);
                EventEmitter eventEmitter = videoView.getEventEmitter();
                String token = "YOUR_BRIGHTCOVE_POLICY_KEY";
                String videoId = entry.getVideoId();
                Catalog catalog = new Catalog(eventEmitter, "YOUR_BRIGHTCOVE_ACCOUNT_ID", token);
                catalog.findVideoByID(videoId, new VideoListener() {
                    @Override
                    public void onVideo(Video video) {
                        AppUtils.log("Video API_RESPONSE:" + video, Log.VERBOSE);
                        String imgUrl = Objects.toString(video.getProperties().get("stillImageUri"), null);
                        if (imgUrl != null) {
                            if (AppConfig.cacheEnabled) {
                                Picasso.get().load(Uri.parse(imgUrl)).fit().into(imgViewVideoThumbnail);
                            } else {
                                Glide.with(context).load(Uri.parse(imgUrl)).into(imgViewVideoThumbnail);
                            }
                        }

                        String duration = video.getProperties().get("duration").toString();
                        ((HomeScreenActivity)context).updateVideo(video.getId(), duration, imgUrl);

                        int val = Integer.parseInt(duration);
                        txtViewVideoDuration.setText(AppUtils.formatDuration(val));
                    }
                });
            }
            // The id holds the index within the video list, and openVideo receives that index
            // together with the entry.
            rowView.setId(index);
            rowView.setTag("Video");
            rowView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    int position = view.getId();
                    ((HomeScreenActivity)context).openVideo(position, videos.get(position));
                }
            });
            // The video bookmark icon reflects watched, which resolveVideos sets from the
            // saved-later store. Tapping it flips watched and passes the video id, the "Video" tag
            // and the index to saveListingItem.
            savedForLaterImageView =  (ImageView)rowView.findViewById(R.id.savedForLaterImageView);
            savedForLaterImageView.setId(index);
            savedForLaterImageView.setTag("Video");
            savedForLaterImageView.setImageResource(((entry.isWatched())? R.drawable.bookmark_filled : R.drawable.bookmark_empty));
            savedForLaterImageView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View bookmarkTapped) {
                    int position = bookmarkTapped.getId();
                    String from = bookmarkTapped.getTag().toString();

                    boolean selectedFlag = videos.get(bookmarkTapped.getId()).isWatched();
                    selectedFlag = (!selectedFlag);
                    videos.get(bookmarkTapped.getId()).setWatched(selectedFlag);

                    ((HomeScreenActivity)context).saveListingItem(videos.get(position).getVideoId(), from, selectedFlag, position);
                }
            });
        } else {
            // Fallback for any index outside the three ranges, for example when count exceeds
            // articles plus themes plus videos.
            rowView = inflater.inflate(R.layout.activity_splash, viewGroup,false);
        }
        // Each call inflates a new row rather than reusing the view handed in, so async callbacks
        // never write into a row that now shows other data.
        return rowView;
    }
}
