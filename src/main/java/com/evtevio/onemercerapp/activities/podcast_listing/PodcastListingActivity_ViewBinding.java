/*
 * Connects the podcast listing screen's views to its fields and its list clicks to
 * navigateToBrightCovePlayer, and undoes both on unbind. Each lookup is required, so the
 * constructor fails when an id is missing from source.
 */
package com.evtevio.onemercerapp.activities.podcast_listing;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.evtevio.onemercerapp.R;

public class PodcastListingActivity_ViewBinding implements Unbinder {
  private PodcastListingActivity target;

  private View itemClickView;

  public PodcastListingActivity_ViewBinding(final PodcastListingActivity target,
      View source) {
    this.target = target;

    View view;
    target.txtViewPodcastListingTitle = Utils.findRequiredViewAsType(source, R.id.txtViewPodcastListingTitle, "field 'txtViewPodcastListingTitle'", TextView.class);
    // The list view is looked up once and used twice: cast into the field, and given the click
    // listener, which unbind detaches through itemClickView.
    view = Utils.findRequiredView(source, R.id.listViewPodcastListing, "field 'listViewPodcastListing' and method 'navigateToBrightCovePlayer'");
    target.listViewPodcastListing = Utils.castView(view, R.id.listViewPodcastListing, "field 'listViewPodcastListing'", ListView.class);
    itemClickView = view;
    ((AdapterView<?>) view).setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
        target.navigateToBrightCovePlayer(position);
      }
    });
    target.progressBarNextItems = Utils.findRequiredViewAsType(source, R.id.progressBarNextItems, "field 'progressBarNextItems'", ProgressBar.class);
    target.pullToRefreshPodcastListing = Utils.findRequiredViewAsType(source, R.id.pullToRefreshPodcastListing, "field 'pullToRefreshPodcastListing'", SwipeRefreshLayout.class);
  }

  @Override
  public void unbind() {
    PodcastListingActivity target = this.target;
    // A second unbind throws, since the first one clears target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.txtViewPodcastListingTitle = null;
    target.listViewPodcastListing = null;
    target.progressBarNextItems = null;
    target.pullToRefreshPodcastListing = null;

    ((AdapterView<?>) itemClickView).setOnItemClickListener(null);
    itemClickView = null;
  }
}
