/*
 * Lists podcast rows for search results from a list of VideoItem entries, one row per item, using
 * the position as the id. getView reuses a recycled row's holder from its tag or inflates
 * podcast_list_item and binds a new holder. It then sets fonts, the title, the formatted duration
 * and a filled or empty bookmark based on isHero. Unlike the podcast listing adapter, it attaches
 * no click listeners of its own.
 */
package com.evtevio.onemercerapp.adapters.search_adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.evtevio.onemercerapp.R;
import com.evtevio.onemercerapp.model.VideoItem;
import com.evtevio.onemercerapp.util.AppUtils;

import java.util.ArrayList;

public class SearchAdapter extends BaseAdapter {

    /**
     * Kept as the caller's own list object, so outside edits show up in later getView calls.
     */
    private ArrayList<VideoItem> podcasts;
    private LayoutInflater inflater;
    private Context context;

    public SearchAdapter(Context context, ArrayList<VideoItem> podcasts) {
        this.context = context;
        this.podcasts = podcasts;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return podcasts.size();
    }

    @Override
    public Object getItem(int position) {
        return podcasts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final PodcastViewHolder podcastViewHolder;
        if (convertView!= null) {
            podcastViewHolder = (PodcastViewHolder) convertView.getTag();
        } else {
            convertView = inflater.inflate(R.layout.podcast_list_item, parent, false);
            podcastViewHolder = new PodcastViewHolder(convertView);
            convertView.setTag(podcastViewHolder);
        }

        podcastViewHolder.txtViewPodcastTitle.setTypeface(AppUtils.loadSemiBoldFont(context));
        podcastViewHolder.txtViewPodcastDuration.setTypeface(AppUtils.loadRegularFont(context));

        podcastViewHolder.txtViewPodcastTitle.setText(podcasts.get(position).getTitle());

        // getDuration is read again for each check and for the parse. A non-numeric string such as
        // "abc" makes Integer.parseInt throw NumberFormatException.
        if(podcasts.get(position).getDuration() != null && podcasts.get(position).getDuration().length() > 0) {
            podcastViewHolder.txtViewPodcastDuration.setText(AppUtils.formatDuration(Integer.parseInt(podcasts.get(position).getDuration())));
        } else {
            podcastViewHolder.txtViewPodcastDuration.setText("");
        }

        // The row position is stored as the icon's id and rewritten whenever a recycled row is
        // rebound, so reading that id gives the current item's index.
        podcastViewHolder.imgViewSavePodcast.setId(position);

        if(podcasts.get(position).isHero()){
            podcastViewHolder.imgViewSavePodcast.setImageResource(R.drawable.bookmark_filled);
        } else {
            podcastViewHolder.imgViewSavePodcast.setImageResource(R.drawable.bookmark_empty);
        }

        return convertView;
    }

    /**
     * View holder class for podcast title, duration and save icon.
     */
    public final class PodcastViewHolder{
        @BindView(R.id.txtViewPodcastTitle) TextView txtViewPodcastTitle;
        @BindView(R.id.txtViewPodcastDuration) TextView txtViewPodcastDuration;
        @BindView(R.id.imgViewSavePodcast) ImageView imgViewSavePodcast;

        PodcastViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }
}
