/*
 * Looks up the title, duration and save-icon views of a podcast row by resource id and stores them
 * into a PodcastListingAdapter.PodcastViewHolder. The constructor does the lookup, and unbind
 * nulls the same three fields again. Unbind may run only once; after it the holder no longer
 * references the row's views.
 */
package com.evtevio.onemercerapp.adapters.podcast_listing_adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.evtevio.onemercerapp.R;

public final class PodcastListingAdapter$PodcastViewHolder_ViewBinding implements Unbinder {
    private PodcastListingAdapter.PodcastViewHolder target;

    public PodcastListingAdapter$PodcastViewHolder_ViewBinding(PodcastListingAdapter.PodcastViewHolder target, View source) {
        this.target = target;

        target.txtViewPodcastTitle = Utils.findRequiredViewAsType(source, R.id.txtViewPodcastTitle, "field 'txtViewPodcastTitle'", TextView.class);
        target.txtViewPodcastDuration = Utils.findRequiredViewAsType(source, R.id.txtViewPodcastDuration, "field 'txtViewPodcastDuration'", TextView.class);
        target.imgViewSavePodcast = Utils.findRequiredViewAsType(source, R.id.imgViewSavePodcast, "field 'imgViewSavePodcast'", ImageView.class);
    }

    @Override
    public void unbind() {
        PodcastListingAdapter.PodcastViewHolder target = this.target;
        // A second unbind lands here, because the first call already cleared target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.txtViewPodcastTitle = null;
        target.txtViewPodcastDuration = null;
        target.imgViewSavePodcast = null;
    }
}
