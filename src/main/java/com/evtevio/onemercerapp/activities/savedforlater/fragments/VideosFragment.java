/*
 * Shows saved videos in a list, each row with thumbnail, title, formatted duration and a filled
 * bookmark. The list comes from the constructor or, after the system re-creates the fragment, from
 * the serialized copy in the saved bundle. Clicks on the row, thumbnail or title open
 * BrightCovePlayerActivity with IS_PODCAST false. A bookmark click asks SaveForLaterAct to remove
 * the video and reload, and any exception while building a row yields a blank placeholder row.
 */
package com.evtevio.onemercerapp.activities.savedforlater.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnItemClick;

import com.bumptech.glide.Glide;
import com.evtevio.onemercerapp.R;
import com.evtevio.onemercerapp.activities.brightcoveplayer.BrightCovePlayerActivity;
import com.evtevio.onemercerapp.activities.savedforlater.SaveForLaterAct;
import com.evtevio.onemercerapp.model.VideoEntry;
import com.evtevio.onemercerapp.util.AppConfig;
import com.evtevio.onemercerapp.util.AppUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Suppressed because of the constructor with arguments. Re-creation goes through the no-argument
 * constructor, leaving context and items null until onCreateView.
 */
@SuppressLint("ValidFragment")
public class VideosFragment extends Fragment {

    @BindView(R.id.listViewSaveForLater)
    ListView listView;

    @BindView(R.id.llEmptySFL)
    LinearLayout llEmptySFL;

    @BindView(R.id.txtSFLEmptyList)
    TextView txtSFLEmptyList;

    /**
     * Bookmark clicks cast this to SaveForLaterAct, so it must be that activity.
     */
    private Context context;

    private ArrayList<VideoEntry> items;

    public VideosFragment(Context context, ArrayList<VideoEntry> items) {
        this.context = context;
        this.items = items;
    }

    /**
     * Used by the system when it re-creates the fragment, for example after a rotation. The
     * context and list are then taken in onCreateView from the activity and the saved state.
     */
    public VideosFragment() {
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // The whole list is stored and cast back unchecked in onCreateView when the fragment is
        // re-created.
        outState.putSerializable("SFL_ITEMS", items);
    }

    private VideosAdapter adapter;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A null list means the fragment was re-created. The context comes from the activity and
        // the list from the saved bundle.
        if (items == null) {
            context = getActivity();
            items = (ArrayList<VideoEntry>) savedInstanceState.getSerializable("SFL_ITEMS");
        }
        View view = inflater.inflate(R.layout.layout_save_for_later_inflate, container, false);
        ButterKnife.bind(this, view);
        txtSFLEmptyList.setTypeface(AppUtils.loadSemiBoldFont(context));
        // With no items, no adapter is set, so adapter stays null and navigateToBrightCove does
        // nothing.
        if (items.size() > 0) {
            llEmptySFL.setVisibility(View.GONE);
            adapter = new VideosAdapter(inflater, container);
            listView.setAdapter(adapter);
            listView.refreshDrawableState();
        } else {
            llEmptySFL.setVisibility(View.VISIBLE);
            txtSFLEmptyList.setText(String.format(context.getResources().getString(R.string.sfl_no_saved_content), context.getResources().getString(R.string.sfl_video)));
        }
        return view;
    }

    @OnItemClick(R.id.listViewSaveForLater)
    void navigateToBrightCove(int position) {
        if (adapter != null) {
            Intent videoIntent = new Intent(context, BrightCovePlayerActivity.class);
            videoIntent.putExtra("IS_PODCAST", false);
            // The entry goes to the player under VIDEO_MODEL_DATA, and the activity is started
            // through the fragment itself.
            videoIntent.putExtra("VIDEO_MODEL_DATA", (VideoEntry) adapter.getItem(position));
            startActivity(videoIntent);
        }
    }

    private class VideosAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private ViewGroup parent;

        VideosAdapter(LayoutInflater inflater, ViewGroup parent) {
            this.inflater = inflater;
            this.parent = parent;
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
            // Every row reports id 0; clicks are resolved by position, never by id.
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup viewGroup) {
            View videoListItem;
            // A new row is inflated on every call, using the container from onCreateView for
            // layout parameters without attaching to it.
            videoListItem = this.inflater.inflate(R.layout.video_list_item, parent, false);
            try {
                ImageView thumbnailImage = videoListItem.findViewById(R.id.imgViewVideoThumbnail);
                TextView txtViewVideoDuration = videoListItem.findViewById(R.id.txtViewVideoDuration);
                TextView videoTitle = videoListItem.findViewById(R.id.txtViewVideoTitle);

                ImageView savedForLater = videoListItem.findViewById(R.id.savedForLaterImageView);

                savedForLater.setImageResource(R.drawable.bookmark_filled);
                videoTitle.setTypeface(AppUtils.loadSemiBoldFont(context));
                txtViewVideoDuration.setTypeface(AppUtils.loadRegularFont(context));

                videoTitle.setText(items.get(position).getTitle());

                // A blank duration shows blank. Any other must parse as an integer, or the catch
                // below replaces the whole row with a placeholder.
                txtViewVideoDuration.setText(!TextUtils.isEmpty(items.get(position).getDuration()) ? AppUtils.formatDuration(Integer.parseInt(items.get(position).getDuration())) : "");

                String imageUrl;
                // Banner videos use the hero banner image and all others the thumbnail path. If
                // the chosen URL is null or empty, the image view is left as inflated.
                if (items.get(position).isBannerVideo()) {
                    imageUrl = items.get(position).getHeroBannerImage();
                } else {
                    imageUrl = items.get(position).getThumbnailPath();
                }
                if (imageUrl != null && !TextUtils.isEmpty(imageUrl)) {
                    // When caching is on, Picasso's fit() scales the image to the view's size.
                    // Otherwise Glide loads the parsed Uri.
                    if (AppConfig.cacheEnabled) {
                        Picasso.get().load(imageUrl).fit().into(thumbnailImage);
                    } else {
                        Glide.with(context).load(Uri.parse(imageUrl)).into(thumbnailImage);
                    }

                }
                // Click listeners on the thumbnail and title take their taps away from the
                // ListView item click, so each calls navigateToBrightCove itself.
                thumbnailImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        navigateToBrightCove(position);
                    }
                });

                videoTitle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        navigateToBrightCove(position);
                    }
                });
                // The bookmark's view id carries the row position for the click handler
                savedForLater.setId(position);
                savedForLater.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The content id is the entry's own position value, not the list index.
                        // For example, tapping row 0 whose video has position 4 calls
                        // removeAndReload(4, "Video").
                        int mainPos = v.getId();
                        int content_id = items.get(mainPos).getPosition();
                        ((SaveForLaterAct) context).removeAndReload(content_id, "Video");
                    }
                });
            } catch (Exception e) {
                // An exception anywhere above, including a duration that fails to parse, replaces
                // the row with an empty plain View.
                e.printStackTrace();
                return new View(context);
            }
            return videoListItem;
        }
    }
}
