/*
 * Feeds article rows to a list and keeps each article in step with the local DataStore. On
 * construction and on each updateArticles call, the incoming list is merged with stored copies. A
 * stored copy replaces the incoming item, takes its hero-banner and viewed flags, and is marked
 * selected when a saved-for-later entry exists. Unknown articles are inserted into the store.
 * getView reuses rows through a holder kept in the view tag and fills in the text, thumbnail and
 * bookmark icon. It stores the list position as the view id, and the click handlers read it back
 * to call the hosting ArticlesListing, which the context must be.
 */
package com.evtevio.onemercerapp.adapters.articles_listing;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.evtevio.onemercerapp.OneMercerApp;
import com.evtevio.onemercerapp.R;
import com.evtevio.onemercerapp.activities.articles_listing.ArticlesListing;
import com.evtevio.onemercerapp.database.DataStore;
import com.evtevio.onemercerapp.model.ArticleItem;
import com.evtevio.onemercerapp.model.Insets;
import com.evtevio.onemercerapp.util.AppConfig;
import com.evtevio.onemercerapp.util.AppUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class ArticleListingAdapter extends BaseAdapter {
    private Context context;

    private ArrayList<ArticleItem> articles;
    private LayoutInflater inflater;

    public ArticleListingAdapter(Context context, ArrayList<ArticleItem> articles) {
        this.context = context;
        // The merge runs on the calling thread and queries the store once or twice per article.
        this.articles = mergeWithSavedArticles(articles);
        inflater = LayoutInflater.from(context);
    }

    // Uses the stored copy of each article when there is one, otherwise stores the new article.
    private ArrayList<ArticleItem> mergeWithSavedArticles(ArrayList<ArticleItem> toBeMergedArticles) {
        DataStore dataStore = OneMercerApp.getInstance().getDataStore();
        ArticleItem item, newArticle;
        ArrayList<ArticleItem> mergedArticles = new ArrayList<ArticleItem>();
        for (int i = 0; i < toBeMergedArticles.size(); i++) {
            item = toBeMergedArticles.get(i);
            // The article path is the only key that varies here. Only the first match is used.
            ArrayList<ArticleItem> items = dataStore.getArticles(item.getPath(), 0, "", "");
            if (items != null && items.size() > 0) {
                newArticle = items.get(0);
                // The incoming flags overwrite the stored copy's, so hero-banner and viewed state
                // follow the latest list.
                newArticle.setHeroBanner(item.isHeroBanner());
                newArticle.setViewed(item.isViewed());
                // The saved-for-later lookup is keyed by the stored article's position with the
                // type "Article". Any result marks the article selected. When there is no result,
                // the stored copy's own selected value is kept.
                ArrayList<Insets> savedLater = dataStore.getSavedLater(newArticle.getPosition(), "Article", false, false);
                if (savedLater != null && savedLater.size() > 0) {
                    newArticle.setSelected(true);
                }
                item = newArticle;
            } else {
                item.setHeroBanner(item.isHeroBanner());
                item.setViewed(item.isViewed());
                // New articles start unselected and are inserted so that a later merge finds them
                // by path.
                item.setSelected(false);
                dataStore.insertArticle(item);
            }
            mergedArticles.add(item);
        }
        return mergedArticles;
    }

    public void updateArticles(ArrayList<ArticleItem> articles) {
        // Replaces the whole list. Positions used as view ids refer to the new list once the list
        // redraws.
        this.articles = mergeWithSavedArticles(articles);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return articles.size();
    }

    @Override
    public Object getItem(int position) {
        return articles.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids do not stay with an article across updates.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ArticleModalViewHolder articleModalViewHolder = null;
        View rowView = convertView;
        // A reused row carries the holder that was set as its tag when it was first inflated.
        // Without that tag the holder would be null here.
        if (rowView != null)
            articleModalViewHolder = (ArticleModalViewHolder) rowView.getTag();
        else {
            rowView = inflater.inflate(R.layout.home_screen_article_list, parent, false);
            articleModalViewHolder = new ArticleModalViewHolder(rowView);
            rowView.setTag(articleModalViewHolder);
        }

        articleModalViewHolder.textInBlueColor.setTypeface(AppUtils.loadRegularFont(context));
        articleModalViewHolder.txtViewArticleTitle.setTypeface(AppUtils.loadSemiBoldFont(context));
        articleModalViewHolder.txtViewArticleDescription.setTypeface(AppUtils.loadRegularFont(context));
        articleModalViewHolder.txtViewArticlePublishDate.setTypeface(AppUtils.loadRegularFont(context));
        ArticleItem articleItem = articles.get(position);
        // Visibility is set on every bind because a reused row may have been hidden for an earlier
        // article. A null or empty URL hides the thumbnail.
        if ((articleItem.getImageUrl()) != null) {
            articleModalViewHolder.imgViewArticleThumbnailImage.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(articleItem.getImageUrl())) {
                // cacheEnabled chooses between the two image loaders: Picasso when true, Glide
                // otherwise.
                if (AppConfig.cacheEnabled) {
                    Picasso.get().load(articleItem.getImageUrl()).into(articleModalViewHolder.imgViewArticleThumbnailImage);
                } else {
                    Glide.with(context).load(Uri.parse(articleItem.getImageUrl())).into(articleModalViewHolder.imgViewArticleThumbnailImage);
                }
            } else
                articleModalViewHolder.imgViewArticleThumbnailImage.setVisibility(View.GONE);
        } else {
            articleModalViewHolder.imgViewArticleThumbnailImage.setVisibility(View.GONE);
        }
        articleModalViewHolder.textInBlueColor.setText(articleItem.getKickerTitle());
        articleModalViewHolder.txtViewArticleTitle.setText(articleItem.getTitle());
        articleModalViewHolder.txtViewArticleDescription.setText(articleItem.getDescription());
        articleModalViewHolder.txtViewArticlePublishDate.setText(articleItem.getPublishedDate());
        // The bookmark icon's view id is overwritten with the position. Its tag holds the content
        // type. The click handler reads both back from the clicked view.
        articleModalViewHolder.imgViewSavedForLater.setId(position);
        articleModalViewHolder.imgViewSavedForLater.setTag("Article");
        articleModalViewHolder.imgViewSavedForLater.setImageResource(articleItem.isSelected() ? R.drawable.bookmark_filled : R.drawable.bookmark_empty);
        articleModalViewHolder.imgViewSavedForLater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                String type = v.getTag().toString();
                // The toggled state is computed from the current flag. The local flag is then set
                // to false, and the toggled state is passed to selectArticle with the path, type
                // and position.
                boolean selected = !articles.get(id).isSelected();
                articles.get(id).setSelected(false);
                ((ArticlesListing) context).selectArticle(articles.get(id).getPath(), type, selected, id);
            }
        });
        // The kicker text is hidden unless developer mode is on.
        if (!AppConfig.developerMode)
            articleModalViewHolder.textInBlueColor.setVisibility(View.GONE);
        // The row id is the position, so a row click opens details for the article at that index
        // in the current list.
        rowView.setId(position);
        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                AppUtils.log("ROW_CLICKED_ID:" + id, Log.VERBOSE);
                ((ArticlesListing) context).openArticleDetails(id);
            }
        });
        return rowView;
    }


    /**
     * ButterKnife fills the annotated fields when the constructor runs, through the generated
     * binding class. Each field matches the layout id named in its annotation.
     */
    static final class ArticleModalViewHolder {
        @BindView(R.id.articleImageView)
        ImageView imgViewArticleThumbnailImage;

        @BindView(R.id.textInBlueColor)
        TextView textInBlueColor;

        @BindView(R.id.titleOfArticleOrVideo)
        TextView txtViewArticleTitle;

        @BindView(R.id.descOfArticle)
        TextView txtViewArticleDescription;

        @BindView(R.id.dateTextView)
        TextView txtViewArticlePublishDate;

        @BindView(R.id.savedForLaterImageView)
        ImageView imgViewSavedForLater;

        ArticleModalViewHolder(View v) {
            ButterKnife.bind(this, v);
        }
    }



}
