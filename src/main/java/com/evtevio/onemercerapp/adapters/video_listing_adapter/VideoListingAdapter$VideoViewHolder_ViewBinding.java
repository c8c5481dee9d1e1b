/*
 * Binds the four view fields of a VideoListingAdapter row holder to the child views of an inflated
 * row, and clears those fields again when unbound.
 */
package com.evtevio.onemercerapp.adapters.video_listing_adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.evtevio.onemercerapp.R;

public final class VideoListingAdapter$VideoViewHolder_ViewBinding implements Unbinder {
  private VideoListingAdapter.VideoViewHolder target;

  /**
   * Each lookup finds the child by id inside the given row view and casts it to the stated type.
   * ButterKnife throws if a required view is missing, so the row layout must contain all four ids.
   */
  public VideoListingAdapter$VideoViewHolder_ViewBinding(VideoListingAdapter.VideoViewHolder target,
      View source) {
    this.target = target;

    target.imgViewVideoThumbnail = Utils.findRequiredViewAsType(source, R.id.imgViewVideoThumbnail, "field 'imgViewVideoThumbnail'", ImageView.class);
    target.txtViewVideoDuration = Utils.findRequiredViewAsType(source, R.id.txtViewVideoDuration, "field 'txtViewVideoDuration'", TextView.class);
    target.txtViewVideoTitle = Utils.findRequiredViewAsType(source, R.id.txtViewVideoTitle, "field 'txtViewVideoTitle'", TextView.class);
    target.savedForLaterImageView = Utils.findRequiredViewAsType(source, R.id.savedForLaterImageView, "field 'savedForLaterImageView'", ImageView.class);
  }

  @Override
  public void unbind() {
    VideoListingAdapter.VideoViewHolder target = this.target;
    // An instance can be unbound only once, because target is set to null before the fields are
    // cleared, so a second call fails here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.imgViewVideoThumbnail = null;
    target.txtViewVideoDuration = null;
    target.txtViewVideoTitle = null;
    target.savedForLaterImageView = null;
  }
}
