/*
 * Connects VideoListingActivity's fields to the views in its layout and sends list row clicks to
 * navigateToBrightCovePlayer. The constructor looks up each required view by id and casts it, and
 * unbind clears the fields and the click listener again. A second unbind throws, since the target
 * is set to null the first time.
 */
package com.evtevio.onemercerapp.activities.video_listing;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.evtevio.onemercerapp.R;

public class VideoListingActivity_ViewBinding implements Unbinder {
  private VideoListingActivity target;

  private View listViewVideoListingView;

  public VideoListingActivity_ViewBinding(final VideoListingActivity target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.listViewVideoListing, "field 'listViewVideoListing' and method 'navigateToBrightCovePlayer'");
    target.listViewVideoListing = Utils.castView(view, R.id.listViewVideoListing, "field 'listViewVideoListing'", ListView.class);
    // Kept so unbind can remove the click listener after the target's field is cleared.
    listViewVideoListingView = view;
    ((AdapterView<?>) view).setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
        target.navigateToBrightCovePlayer(position);
      }
    });
    target.progressBarNextItems = Utils.findRequiredViewAsType(source, R.id.progressBarNextItems, "field 'progressBarNextItems'", ProgressBar.class);
    target.pullToRefreshVideoListing = Utils.findRequiredViewAsType(source, R.id.pullToRefreshVideoListing, "field 'pullToRefreshVideoListing'", SwipeRefreshLayout.class);
  }

  @Override
  public void unbind() {
    VideoListingActivity target = this.target;
    // A null target means unbind already ran once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.listViewVideoListing = null;
    target.progressBarNextItems = null;
    target.pullToRefreshVideoListing = null;

    ((AdapterView<?>) listViewVideoListingView).setOnItemClickListener(null);
    listViewVideoListingView = null;
  }
}
