/*
 * Looks up the title, duration and save-icon views of a search podcast row by resource id and
 * stores them into a SearchAdapter.PodcastViewHolder, then clears those fields on unbind. Each
 * lookup fails with an exception naming the field if the view is absent or has another type.
 */
package com.evtevio.onemercerapp.adapters.search_adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.evtevio.onemercerapp.R;

public final class SearchAdapter$PodcastViewHolder_ViewBinding implements Unbinder {
    private SearchAdapter.PodcastViewHolder target;

    public SearchAdapter$PodcastViewHolder_ViewBinding(SearchAdapter.PodcastViewHolder target, View source) {
        this.target = target;

        target.txtViewPodcastTitle = Utils.findRequiredViewAsType(source, R.id.txtViewPodcastTitle, "field 'txtViewPodcastTitle'", TextView.class);
        target.txtViewPodcastDuration = Utils.findRequiredViewAsType(source, R.id.txtViewPodcastDuration, "field 'txtViewPodcastDuration'", TextView.class);
        target.imgViewSavePodcast = Utils.findRequiredViewAsType(source, R.id.imgViewSavePodcast, "field 'imgViewSavePodcast'", ImageView.class);
    }

    @Override
    public void unbind() {
        SearchAdapter.PodcastViewHolder target = this.target;
        // Unbind works once; the cleared target makes a repeat call throw.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.txtViewPodcastTitle = null;
        target.txtViewPodcastDuration = null;
        target.imgViewSavePodcast = null;
    }
}
