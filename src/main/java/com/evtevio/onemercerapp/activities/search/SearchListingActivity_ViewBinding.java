/*
 * Fills SearchListingActivity's search view, list and empty-state layout from a root view, and
 * wires the back button to closeButton. unbind clears those fields, removes the click listener and
 * drops the target, so the activity is no longer referenced.
 */
package com.evtevio.onemercerapp.activities.search;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.evtevio.onemercerapp.R;

public class SearchListingActivity_ViewBinding implements Unbinder {
  private SearchListingActivity target;

  private View backButtonView;

  public SearchListingActivity_ViewBinding(final SearchListingActivity target, View source) {
    this.target = target;

    View view;
    target.searchView = Utils.findRequiredViewAsType(source, R.id.searchViewSearchListingActivity, "field 'searchView'", SearchView.class);
    target.listviewSearchArticleListing = Utils.findRequiredViewAsType(source, R.id.listviewSearchArticleListing, "field 'listviewSearchArticleListing'", ListView.class);
    target.llEmptySRL = Utils.findRequiredViewAsType(source, R.id.llEmptySRL, "field 'llEmptySRL'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.backButton, "method 'closeButton'");
    backButtonView = view;
    // ButterKnife's debouncing listener ignores rapid repeat clicks before it calls closeButton.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.closeButton();
      }
    });
  }

  @Override
  public void unbind() {
    SearchListingActivity target = this.target;
    // A second unbind finds target null and throws, because the fields are already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.searchView = null;
    target.listviewSearchArticleListing = null;
    target.llEmptySRL = null;

    backButtonView.setOnClickListener(null);
    backButtonView = null;
  }
}
