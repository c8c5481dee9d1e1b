/*
 * Binds the listing screen's list view, progress bar and pull-to-refresh layout onto fields of an
 * ArticlesListing by id, and binding fails at once if any of them is missing from the source view.
 * unbind clears those fields, and it works only once, because it nulls the stored target first.
 */
package com.evtevio.onemercerapp.activities.articles_listing;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.evtevio.onemercerapp.R;

public class ArticlesListing_ViewBinding implements Unbinder {
  private ArticlesListing target;

  public ArticlesListing_ViewBinding(ArticlesListing target, View source) {
    this.target = target;

    target.listviewArticleListing = Utils.findRequiredViewAsType(source, R.id.listviewArticleListing, "field 'listviewArticleListing'", ListView.class);
    target.progressBarNextItems = Utils.findRequiredViewAsType(source, R.id.progressBarNextItems, "field 'progressBarNextItems'", ProgressBar.class);
    target.pullToRefreshArticleListing = Utils.findRequiredViewAsType(source, R.id.pullToRefreshArticleListing, "field 'pullToRefreshArticleListing'", SwipeRefreshLayout.class);
  }

  @Override
  public void unbind() {
    ArticlesListing target = this.target;
    // A second unbind finds target already null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.listviewArticleListing = null;
    target.progressBarNextItems = null;
    target.pullToRefreshArticleListing = null;
  }
}
