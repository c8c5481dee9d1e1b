/*
 * Shows saved podcasts in a list, each row with title, formatted duration and a filled bookmark.
 * The list comes from the constructor or, after the system re-creates the fragment, from the
 * serialized copy that onSaveInstanceState put in the bundle. A row or title click opens
 * BrightCovePlayerActivity in podcast mode with the item. A bookmark click asks the hosting
 * SaveForLaterAct to remove the item and reload, and an empty list shows an empty-state message
 * instead.
 */
package com.evtevio.onemercerapp.activities.savedforlater.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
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

import com.evtevio.onemercerapp.R;
import com.evtevio.onemercerapp.activities.brightcoveplayer.BrightCovePlayerActivity;
import com.evtevio.onemercerapp.activities.savedforlater.SaveForLaterAct;
import com.evtevio.onemercerapp.model.VideoItem;
import com.evtevio.onemercerapp.util.AppUtils;

import java.util.ArrayList;

/**
 * Suppressed because of the constructor with arguments. Re-creation goes through the no-argument
 * constructor, leaving context and items null until onCreateView.
 */
@SuppressLint("ValidFragment")
public class PodCastFragment extends Fragment {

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

    private ArrayList<VideoItem> items;

    public PodCastFragment(Context context, ArrayList<VideoItem> items) {
        this.context = context;
        this.items = items;
    }

    /**
     * Used by the system when it re-creates the fragment, for example after a rotation. The
     * context and list are then taken in onCreateView from the activity and the saved state.
     */
    public PodCastFragment() {
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // The whole list is stored, not just ids as on the article screen, and onCreateView casts
        // it back unchecked.
        outState.putSerializable("SFL_ITEMS", items);
    }

    private PodCastAdapter adapter;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A null list means the fragment was re-created. The context comes from the activity and
        // the list from the saved bundle.
        if (items == null) {
            context = getActivity();
            items = (ArrayList<VideoItem>) savedInstanceState.getSerializable("SFL_ITEMS");
        }
        View view = inflater.inflate(R.layout.layout_save_for_later_inflate, container, false);
        ButterKnife.bind(this, view);
        txtSFLEmptyList.setTypeface(AppUtils.loadSemiBoldFont(context));
        // With no items, no adapter is set, so adapter stays null and navigateToBrightCove does
        // nothing.
        if (items.size() > 0) {
            llEmptySFL.setVisibility(View.GONE);
            adapter = new PodCastAdapter(inflater, container);
            listView.setAdapter(adapter);
            listView.refreshDrawableState();
        } else {
            llEmptySFL.setVisibility(View.VISIBLE);
            txtSFLEmptyList.setText(String.format(context.getResources().getString(R.string.sfl_no_saved_content), context.getResources().getString(R.string.sfl_podcasts)));
        }
        return view;
    }

    @OnItemClick(R.id.listViewSaveForLater)
    void navigateToBrightCove(int position) {
        if (adapter != null) {
            Intent podCastVideoIntent = new Intent(context, BrightCovePlayerActivity.class);
            podCastVideoIntent.putExtra("IS_PODCAST", true);
            // The item goes to the player under VIDEO_MODEL_DATA with IS_PODCAST true, and the
            // activity is started through the fragment itself.
            podCastVideoIntent.putExtra("VIDEO_MODEL_DATA", (VideoItem) adapter.getItem(position));
            startActivity(podCastVideoIntent);
        }
    }

    private class PodCastAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private ViewGroup parent;

        private PodCastAdapter(LayoutInflater inflater, ViewGroup parent) {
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
            return position;
        }

        /**
         * The ViewHolder warning is suppressed because each call inflates a new row without using
         * convertView.
         */
        @SuppressLint("ViewHolder")
        @Override
        public View getView(final int position, View convertView, ViewGroup viewGroup) {
            View podView;
            podView = this.inflater.inflate(R.layout.podcast_list_item, parent, false);
            // Get the podcast title view
            TextView podcastTextView = podView.findViewById(R.id.txtViewPodcastTitle);
            // Get the duration view
            TextView podcastDurationView = podView.findViewById(R.id.txtViewPodcastDuration);
            // save for later view
            ImageView sflImageView = podView.findViewById(R.id.imgViewSavePodcast);

            sflImageView.setImageResource(R.drawable.bookmark_filled);
            podcastTextView.setTypeface(AppUtils.loadSemiBoldFont(context));
            podcastDurationView.setTypeface(AppUtils.loadRegularFont(context));

            podcastTextView.setText(items.get(position).getTitle());
            // set the duration
            podcastDurationView.setText(!TextUtils.isEmpty(items.get(position).getDuration()) ? AppUtils.formatDuration(Integer.parseInt(items.get(position).getDuration())) : "");
            // A click listener on the title takes its taps away from the ListView item click, so
            // it calls navigateToBrightCove itself.
            podcastTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    navigateToBrightCove(position);
                }
            });
            // The bookmark's view id carries the row position for the click handler
            sflImageView.setId(position);
            sflImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int mainPos = v.getId();
                    // The content id is the item's own position value, not the list index. For
                    // example, tapping row 2 whose podcast has position 15 calls
                    // removeAndReload(15, "Pod cast title").
                    int content_id = items.get(mainPos).getPosition();
                    ((SaveForLaterAct) context).removeAndReload(content_id, "Pod cast title");
                }
            });

            return podView;
        }
    }
}
