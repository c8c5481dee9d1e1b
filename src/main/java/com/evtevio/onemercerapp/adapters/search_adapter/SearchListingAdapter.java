/*
 * Shows search results as article rows and marks each one that has a saved-for-later entry with a
 * filled bookmark. The constructor and updateArticles both pass the incoming list through
 * markSavedArticles, which queries the app's DataStore once or twice per result before the adapter
 * keeps the list. getView binds the title, description, date and a thumbnail loaded through
 * Picasso or Glide, depending on AppConfig.cacheEnabled. Taps go to the context, which must be a
 * SearchListingActivity. The bookmark sends the path, the type tag and the flipped viewed flag,
 * and a row tap opens details for that position.
 */
package com.evtevio.onemercerapp.adapters.search_adapter;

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
import com.evtevio.onemercerapp.activities.search.SearchListingActivity;
import com.evtevio.onemercerapp.database.DataStore;
import com.evtevio.onemercerapp.model.ArticleItem;
import com.evtevio.onemercerapp.model.Insets;
import com.evtevio.onemercerapp.search.SearchArticle;
import com.evtevio.onemercerapp.util.AppConfig;
import com.evtevio.onemercerapp.util.AppUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class SearchListingAdapter extends BaseAdapter {

    /**
     * Always the list produced by markSavedArticles rather than the caller's list object, although
     * the two share the same item objects.
     */
    private ArrayList<SearchArticle> articles;
    private LayoutInflater inflater;
    private Context context;

    public SearchListingAdapter(Context context, ArrayList<SearchArticle> articles) {
        this.context = context;
        this.articles = markSavedArticles(articles);
        inflater = LayoutInflater.from(context);
    }

    /**
     * For each result, the stored article is looked up by path. Only when one exists are
     * saved-for-later entries checked by the stored article's position under type "Article". A hit sets
     * viewed, which drives the filled bookmark. Nothing here sets viewed back to false. The
     * returned list is new, but it holds the caller's item objects, so those items change too.
     */
    private ArrayList<SearchArticle> markSavedArticles(ArrayList<SearchArticle> data) {
        DataStore ds = OneMercerApp.getInstance().getDataStore();
        ArrayList<SearchArticle> items = new ArrayList<>();
        for (int i = 0; i < data.size(); i++) {
            SearchArticle item = data.get(i);
            // Only the first stored article that comes back for the path is consulted, even if
            // several match.
            ArrayList<ArticleItem> listOfArticles = ds.getArticles(item.getPath(),0,"","");
            if(listOfArticles!=null && listOfArticles.size() > 0 ) {
                ArrayList<Insets> list = ds.getSavedLater(listOfArticles.get(0).getPosition(), "Article",
                        false, false);
                if(list!=null && list.size() > 0 ) {
                    item.setViewed(true);
                }
            }
            items.add(item);
        }
        return items;
    }

    /**
     * Swaps in a freshly marked list and calls notifyDataSetChanged so the attached list rebuilds
     * its rows. Each update repeats the DataStore queries for every result.
     */
    public void updateArticles(ArrayList<SearchArticle> articles){
        this.articles = markSavedArticles(articles);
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
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ArticleModalViewHolder articleModalViewHolder;
        if (convertView != null) {
            articleModalViewHolder = (ArticleModalViewHolder) convertView.getTag();
        } else {
            convertView = inflater.inflate(R.layout.search_screen_article_list, parent, false);
            articleModalViewHolder = new ArticleModalViewHolder(convertView);
            convertView.setTag(articleModalViewHolder);
        }
        articleModalViewHolder.txtViewArticleTitle.setTypeface(AppUtils.loadSemiBoldFont(context));
        articleModalViewHolder.txtViewArticleDescription.setTypeface(AppUtils.loadRegularFont(context));
        articleModalViewHolder.txtViewArticlePublishDate.setTypeface(AppUtils.loadRegularFont(context));
        SearchArticle article = articles.get(position);
        // A null or empty URL hides the thumbnail, and any other URL shows it and starts a load.
        // Visibility is set on every bind because a recycled row may have been hidden for an
        // earlier item.
        if(article.getImageUrl() != null) {
            articleModalViewHolder.imgViewArticleThumbnailImage.setVisibility(View.VISIBLE);
            if(!TextUtils.isEmpty(article.getImageUrl())){
                // With cacheEnabled true, the URL goes to Picasso as a string; otherwise Glide
                // receives it parsed into a Uri and bound to this context.
                if(AppConfig.cacheEnabled) {
                    Picasso.get().load(article.getImageUrl())
                            .into(articleModalViewHolder.imgViewArticleThumbnailImage);
                } else{
                    Glide.with(context).load(Uri.parse(article.getImageUrl()))
                            .into(articleModalViewHolder.imgViewArticleThumbnailImage);
                }
            } else {
                articleModalViewHolder.imgViewArticleThumbnailImage.setVisibility(View.GONE);
            }
        } else {
            articleModalViewHolder.imgViewArticleThumbnailImage.setVisibility(View.GONE);
        }
        articleModalViewHolder.txtViewArticleTitle.setText(article.getTitle());
        articleModalViewHolder.txtViewArticleDescription.setText(article.getDescription());
        articleModalViewHolder.txtViewArticlePublishDate.setText(article.getPublishedDate());
        // The position and the type label "Article" are stored on the icon so the listener below
        // can tell which item and what kind it refers to. Both are rewritten each time a recycled
        // row is bound.
        articleModalViewHolder.imgViewSavedForLater.setId(position);
        articleModalViewHolder.imgViewSavedForLater.setTag("Article");
        if(article.isViewed()) {
            articleModalViewHolder.imgViewSavedForLater.setImageResource(R.drawable.bookmark_filled);
        } else {
            articleModalViewHolder.imgViewSavedForLater.setImageResource(R.drawable.bookmark_empty);
        }
        articleModalViewHolder.imgViewSavedForLater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int id = view.getId();
                String type = view.getTag().toString();
                // state is the negation of the current flag, so a filled bookmark (viewed true)
                // reports false and an empty one reports true.
                boolean state = !articles.get(id).isViewed();
                articles.get(id).setViewed(false);
                ((SearchListingActivity)context).updateArticleState(articles.get(id).getPath(), type, state, id);
            }
        });

        // The row's own id becomes its position so the row listener can pass it to
        // openArticleDetails. This id is separate from the bookmark icon's id.
        convertView.setId(position);
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int id = view.getId();
                AppUtils.log("ROW_CLICKED_ID:" + id, Log.VERBOSE);
                ((SearchListingActivity)context).openArticleDetails(id);
            }
        });

        return convertView;
    }

    /**
     * View holder class for article image and title and description.
     */
    static final class ArticleModalViewHolder{
        @BindView(R.id.articleImageView) ImageView imgViewArticleThumbnailImage;
        @BindView(R.id.titleOfArticleOrVideo) TextView txtViewArticleTitle;
        @BindView(R.id.descOfArticle) TextView txtViewArticleDescription;
        @BindView(R.id.dateTextView) TextView txtViewArticlePublishDate;
        @BindView(R.id.savedForLaterImageView) ImageView imgViewSavedForLater;

        ArticleModalViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }

}
