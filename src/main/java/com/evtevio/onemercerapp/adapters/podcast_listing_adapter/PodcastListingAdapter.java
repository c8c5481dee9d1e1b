/*
 * Feeds a list widget with podcast rows built from a list of VideoItem entries, one row per item,
 * using the list position as the item id. getView either reuses the holder stored in a recycled
 * row's tag or inflates podcast_list_item and binds a new holder. It then fills the title, the
 * formatted duration and a bookmark icon chosen by isHero. Taps go back to the context, which must
 * be a PodcastListingActivity. A title tap calls its player navigation method with the position. A
 * bookmark tap calls updateSavedState with the item's video id, its isHero flag and its position.
 */
package com.evtevio.onemercerapp.adapters.podcast_listing_adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.evtevio.onemercerapp.R;
import com.evtevio.onemercerapp.activities.podcast_listing.PodcastListingActivity;
import com.evtevio.onemercerapp.model.VideoItem;
import com.evtevio.onemercerapp.util.AppUtils;

import java.util.ArrayList;

public class PodcastListingAdapter extends BaseAdapter {

    /**
     * Kept as the caller's own list object, so edits made to it from outside appear in later
     * getView calls.
     */
    private ArrayList<VideoItem> podcasts;
    private LayoutInflater inflater;
    private Context context;

    public PodcastListingAdapter(Context context, ArrayList<VideoItem> podcasts) {
        this.context = context;
        this.podcasts = podcasts;
        inflater = LayoutInflater.from(this.context);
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        final PodcastViewHolder podcastViewHolder;
        // A recycled row already carries its holder in the tag that was set when the row was first
        // inflated.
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

        // The duration must be null, empty or a decimal integer string. For example, "90" is
        // passed to formatDuration as 90, while "12.5" makes Integer.parseInt throw
        // NumberFormatException.
        String duration = podcasts.get(position).getDuration();
        if(duration != null && duration.length() > 0){
            String formattedDuration = AppUtils.formatDuration(Integer.parseInt(duration));
            podcastViewHolder.txtViewPodcastDuration.setText(formattedDuration);
        } else {
            podcastViewHolder.txtViewPodcastDuration.setText("");
        }

        podcastViewHolder.txtViewPodcastTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((PodcastListingActivity) context).navigateToBrightCovePlayer(position);
            }
        });

        // The row position overwrites the icon's id so the listener can tell which item was
        // tapped. A reused row gets its new position each time getView runs.
        podcastViewHolder.imgViewSavePodcast.setId(position);
        podcastViewHolder.imgViewSavePodcast.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int id = view.getId();
                String videoId = podcasts.get(id).getVideoId();
                boolean isSaved = podcasts.get(id).isHero();
                AppUtils.log("VIDEO_ID:"+videoId, Log.VERBOSE);
                AppUtils.log("isSaved:"+isSaved, Log.VERBOSE);
                ((PodcastListingActivity) context).updateSavedState(videoId, isSaved, id);
            }
        });

        // isHero acts as the saved flag here, which matches the value the bookmark listener
        // reports.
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
    static final class PodcastViewHolder{
        @BindView(R.id.txtViewPodcastTitle) TextView txtViewPodcastTitle;
        @BindView(R.id.txtViewPodcastDuration) TextView txtViewPodcastDuration;
        @BindView(R.id.imgViewSavePodcast) ImageView imgViewSavePodcast;

        PodcastViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }
}
