/*
 * Connects SearchAct's two view fields to views found in a given root view, and clears them again.
 * The constructor fills both fields. unbind nulls them and the stored target, so a second unbind
 * call throws IllegalStateException.
 */
package com.evtevio.onemercerapp.activities.search;

import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.evtevio.onemercerapp.R;

public class SearchAct_ViewBinding implements Unbinder {
  private SearchAct target;

  public SearchAct_ViewBinding(SearchAct target, View source) {
    this.target = target;

    target.searchView = Utils.findRequiredViewAsType(source, R.id.searchViewSearchAct, "field 'searchView'", SearchView.class);
    target.searchResultListView = Utils.findRequiredViewAsType(source, R.id.searchResultListView, "field 'searchResultListView'", ListView.class);
  }

  @Override
  public void unbind() {
    SearchAct target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.searchView = null;
    target.searchResultListView = null;
  }
}
