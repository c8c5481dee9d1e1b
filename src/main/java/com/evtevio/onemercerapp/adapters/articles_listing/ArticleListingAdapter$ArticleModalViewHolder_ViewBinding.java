/*
 * Connects the six views of one article row to the fields of an ArticleModalViewHolder, and later
 * detaches them. The constructor finds each view under the source view by its layout id. It uses
 * ButterKnife's findRequiredViewAsType, which throws if a view is missing or has the wrong type.
 * unbind nulls the stored target first and then clears every field.
 */
package com.evtevio.onemercerapp.adapters.articles_listing;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.evtevio.onemercerapp.R;

public final class ArticleListingAdapter$ArticleModalViewHolder_ViewBinding implements Unbinder {
  /**
   * Null after unbind. That is how a second unbind call is detected.
   */
  private ArticleListingAdapter.ArticleModalViewHolder target;

  public ArticleListingAdapter$ArticleModalViewHolder_ViewBinding(
      ArticleListingAdapter.ArticleModalViewHolder target, View source) {
    this.target = target;

    // The quoted field name only appears in the error message when the lookup fails.
    target.imgViewArticleThumbnailImage = Utils.findRequiredViewAsType(source, R.id.articleImageView, "field 'imgViewArticleThumbnailImage'", ImageView.class);
    target.textInBlueColor = Utils.findRequiredViewAsType(source, R.id.textInBlueColor, "field 'textInBlueColor'", TextView.class);
    target.txtViewArticleTitle = Utils.findRequiredViewAsType(source, R.id.titleOfArticleOrVideo, "field 'txtViewArticleTitle'", TextView.class);
    target.txtViewArticleDescription = Utils.findRequiredViewAsType(source, R.id.descOfArticle, "field 'txtViewArticleDescription'", TextView.class);
    target.txtViewArticlePublishDate = Utils.findRequiredViewAsType(source, R.id.dateTextView, "field 'txtViewArticlePublishDate'", TextView.class);
    target.imgViewSavedForLater = Utils.findRequiredViewAsType(source, R.id.savedForLaterImageView, "field 'imgViewSavedForLater'", ImageView.class);
  }

  @Override
  public void unbind() {
    ArticleListingAdapter.ArticleModalViewHolder target = this.target;
    // Throwing here stops a second unbind from clearing the fields twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields so that the binding no longer holds the row's holder.
    this.target = null;

    target.imgViewArticleThumbnailImage = null;
    target.textInBlueColor = null;
    target.txtViewArticleTitle = null;
    target.txtViewArticleDescription = null;
    target.txtViewArticlePublishDate = null;
    target.imgViewSavedForLater = null;
  }
}
