/*
 * Fills a list with video entries: the first row uses a hero layout with the entry's banner image,
 * and every other row uses the standard layout with its thumbnail. getView reuses recycled rows
 * through a holder kept in each view's tag, then sets the title, duration, picture and bookmark
 * icon. Clicking the picture or the title asks the hosting activity to play that position.
 * Clicking the bookmark sends the entry's video id, its watched flag and its index to the same
 * activity, so the context must be a VideoListingActivity.
 */
package com.evtevio.onemercerapp.adapters.video_listing_adapter;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.evtevio.onemercerapp.R;
import com.evtevio.onemercerapp.activities.video_listing.VideoListingActivity;
import com.evtevio.onemercerapp.model.VideoEntry;
import com.evtevio.onemercerapp.util.AppConfig;
import com.evtevio.onemercerapp.util.AppUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class VideoListingAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;

    private ArrayList<VideoEntry> items;

    public VideoListingAdapter(Context context, ArrayList<VideoEntry> items) {
        this.context = context;
        // The caller's list is kept by reference, so entries the caller changes show up on the
        // next getView.
        this.items = items;
        inflater = LayoutInflater.from(context);
    }

    private void playVideo(int position) {
        // The cast throws ClassCastException when the adapter was built with any other kind of
        // context.
        VideoListingActivity videoActivity=(VideoListingActivity)context;
        videoActivity.navigateToBrightCovePlayer(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the row position, so it changes whenever entries are inserted or removed.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Only row 0 is type 0, which is the hero layout; all other rows are type 1.
        return position == 0 ? 0 : 1;
    }

    @Override
    public int getViewTypeCount() {
        // This count matches the two types above, so the list keeps a separate recycling pool for
        // each layout, and a reused view always has the same layout as the row being bound.
        return 2;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final VideoViewHolder holder;

        int type = getItemViewType(position);
        if (convertView != null) {
            // The tag was set when this view was first inflated, and the view comes from the same
            // type's pool, so the cast holds.
            holder = (VideoViewHolder) convertView.getTag();
        } else {
            convertView = type == 0 ? inflater.inflate(R.layout.hero_video_list_item, parent, false) :
                    inflater.inflate(R.layout.video_list_item, parent, false);

            holder = new VideoViewHolder(convertView);
            convertView.setTag(holder);
        }

        holder.txtViewVideoTitle.setTypeface(AppUtils.loadSemiBoldFont(context));
        holder.txtViewVideoDuration.setTypeface(AppUtils.loadRegularFont(context));

        String path;

        holder.txtViewVideoTitle.setText(items.get(position).getTitle());
        // The duration string is read as a whole number before formatting, for example "125"
        // becomes formatDuration(125). A null duration shows an empty text, and a non-numeric
        // string makes parseInt throw NumberFormatException.
        holder.txtViewVideoDuration.setText(items.get(position).getDuration() != null ?
                AppUtils.formatDuration(Integer.parseInt(items.get(position).getDuration())) : "");

        if (position == 0) {
            path = items.get(position).getHeroBannerImage();
        } else {
            path = items.get(position).getThumbnailPath();
        }

        // Nothing is loaded for a null or empty path; a recycled view's pending load and picture
        // are then cleared, so it does not show the previous entry's picture.
        if (path != null && !TextUtils.isEmpty(path)) {
            // With caching enabled, Picasso loads the path and fit() scales it to the view's size;
            // otherwise Glide loads it as a Uri.
            if (AppConfig.cacheEnabled) {
                Picasso.get().load(path).fit().into(holder.imgViewVideoThumbnail);

            } else {
                Glide.with(context).load(Uri.parse(path)).into(holder.imgViewVideoThumbnail);
            }
        } else {
            if (AppConfig.cacheEnabled) {
                Picasso.get().cancelRequest(holder.imgViewVideoThumbnail);
            } else {
                Glide.with(context).clear(holder.imgViewVideoThumbnail);
            }
            holder.imgViewVideoThumbnail.setImageDrawable(null);
        }

        // The listeners are replaced on every bind and capture this call's position, so a recycled
        // view opens its current entry and not the one it showed before.
        holder.imgViewVideoThumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                playVideo(position);

            }
        });

        holder.txtViewVideoTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                playVideo(position);

            }
        });

        // The bookmark view carries its row position as its id
        holder.savedForLaterImageView.setId(position);
        holder.savedForLaterImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // For example, the row at position 3 carries id 3, so the handler reads
                // items.get(3).
                int index = v.getId();

                String videoId = items.get(index).getVideoId();
                // The watched flag stands for the saved state here, and it is passed on unchanged
                // for the activity to act on.
                boolean isSaved = items.get(index).isWatched();

                AppUtils.log("VIDEO_ID:" + videoId, Log.VERBOSE);
                AppUtils.log("isSaved:" + isSaved, Log.VERBOSE);

                VideoListingActivity videoActivity=(VideoListingActivity)context;

                videoActivity.updateVideoRecord(videoId,isSaved,index);

            }
        });

        // The icon is filled when the entry is watched and empty when it is not, and it is set on
        // every bind so a recycled view never keeps the old icon.
        if (items.get(position).isWatched()) {

            holder.savedForLaterImageView.setImageResource(R.drawable.bookmark_filled);

        } else {

            holder.savedForLaterImageView.setImageResource(R.drawable.bookmark_empty);

        }


        return convertView;
    }

    static final class VideoViewHolder {

        @BindView(R.id.imgViewVideoThumbnail)
        ImageView imgViewVideoThumbnail;

        @BindView(R.id.txtViewVideoDuration)
        TextView txtViewVideoDuration;

        @BindView(R.id.txtViewVideoTitle)
        TextView txtViewVideoTitle;
        @BindView(R.id.savedForLaterImageView)
        ImageView savedForLaterImageView;

        /**
         * The generated binding fills the four fields once per inflated row; later binds reuse
         * them.
         */
        VideoViewHolder(View itemView) {
            ButterKnife.bind(this, itemView);
        }
    }
}
