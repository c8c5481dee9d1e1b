/*
 * Looks up the five views of a search article row by resource id and stores them into a
 * SearchListingAdapter.ArticleModalViewHolder, then clears them on unbind. The resource ids differ
 * from the field names: articleImageView fills imgViewArticleThumbnailImage and
 * savedForLaterImageView fills imgViewSavedForLater. Renaming a layout id therefore means editing
 * both this lookup and the holder's annotations.
 */
package com.evtevio.onemercerapp.adapters.search_adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.evtevio.onemercerapp.R;

public final class SearchListingAdapter$ArticleModalViewHolder_ViewBinding implements Unbinder {
    private SearchListingAdapter.ArticleModalViewHolder target;

    public SearchListingAdapter$ArticleModalViewHolder_ViewBinding(SearchListingAdapter.ArticleModalViewHolder target, View source) {
        this.target = target;

        // Each lookup fails with an exception naming the field if that id is missing from the row
        // or the view has another type.
        target.imgViewArticleThumbnailImage = Utils.findRequiredViewAsType(source, R.id.articleImageView, "field 'imgViewArticleThumbnailImage'", ImageView.class);
        target.txtViewArticleTitle = Utils.findRequiredViewAsType(source, R.id.titleOfArticleOrVideo, "field 'txtViewArticleTitle'", TextView.class);
        target.txtViewArticleDescription = Utils.findRequiredViewAsType(source, R.id.descOfArticle, "field 'txtViewArticleDescription'", TextView.class);
        target.txtViewArticlePublishDate = Utils.findRequiredViewAsType(source, R.id.dateTextView, "field 'txtViewArticlePublishDate'", TextView.class);
        target.imgViewSavedForLater = Utils.findRequiredViewAsType(source, R.id.savedForLaterImageView, "field 'imgViewSavedForLater'", ImageView.class);
    }

    @Override
    public void unbind() {
        SearchListingAdapter.ArticleModalViewHolder target = this.target;
        // A repeat unbind throws here.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.imgViewArticleThumbnailImage = null;
        target.txtViewArticleTitle = null;
        target.txtViewArticleDescription = null;
        target.txtViewArticlePublishDate = null;
        target.imgViewSavedForLater = null;
    }
}
