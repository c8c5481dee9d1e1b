/*
 * Shows the user's saved articles in a list, each row with image, title, description, date and a
 * filled bookmark. The list and context come from the two-argument constructor. After the system
 * re-creates the fragment, onCreateView rebuilds both from the row ids that onSaveInstanceState
 * stored. An empty list shows an empty-state message instead of the adapter. A row click opens the
 * article details screen, and a bookmark click asks the hosting SaveForLaterAct to remove the item
 * and reload.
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
import android.util.Log;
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
import com.evtevio.onemercerapp.OneMercerApp;
import com.evtevio.onemercerapp.R;
import com.evtevio.onemercerapp.activities.articles.ArticleDetailsAct;
import com.evtevio.onemercerapp.activities.savedforlater.SaveForLaterAct;
import com.evtevio.onemercerapp.model.ArticleItem;
import com.evtevio.onemercerapp.util.AppConfig;
import com.evtevio.onemercerapp.util.AppUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * The lint check is suppressed because of the constructor with arguments. When the system
 * re-creates the fragment it uses the no-argument constructor, which leaves context and items
 * null.
 */
@SuppressLint("ValidFragment")
public class ArticleFragment extends Fragment {

    @BindView(R.id.listViewSaveForLater)
    ListView listView;

    @BindView(R.id.llEmptySFL)
    LinearLayout llEmptySFL;

    @BindView(R.id.txtSFLEmptyList)
    TextView txtSFLEmptyList;

    /**
     * Used for fonts, strings, image loading and starting activities. Bookmark clicks cast it to
     * SaveForLaterAct, so it must be that activity.
     */
    private Context context;

    /**
     * Saved articles in display order, shared with the adapter. It is null in a re-created
     * fragment until onCreateView reloads it.
     */
    private ArrayList<ArticleItem> items;

    public ArticleFragment(Context context, ArrayList<ArticleItem> items) {
        this.context = context;
        this.items = items;
    }

    /**
     * Used by the system when it re-creates the fragment, for example after a rotation. The
     * context is then taken from the activity, and the list is read again from the store by the
     * row ids kept in the saved state.
     */
    public ArticleFragment() {
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only each article's position value is kept, not the article itself. For two items with
        // positions 12 and 7 the bundle holds [12, 7], and onCreateView fetches each back by that
        // id in the same order.
        int[] rowIds = new int[items.size()];
        for (int i = 0; i < rowIds.length; i++) {
            rowIds[i] = items.get(i).getPosition();
        }
        outState.putIntArray("SFL_ITEMS", rowIds);
    }

    private ArticleAdapter adapter;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A null list means the fragment came through the no-argument constructor. The context is
        // then taken from the activity, and each article is fetched again from the data store by
        // its saved id.
        if (items == null) {
            context = getActivity();
            items = new ArrayList<>();
            for (int rowId : savedInstanceState.getIntArray("SFL_ITEMS")) {
                // The first article the store returns for the id is used, and it is marked
                // selected before being added.
                ArticleItem articleItem = OneMercerApp.getInstance().getDataStore().getArticles(null, rowId, "", "").get(0);
                articleItem.setSelected(true);
                items.add(articleItem);
            }
        }
        View view = inflater.inflate(R.layout.layout_save_for_later_inflate, container, false);
        ButterKnife.bind(this, view);
        txtSFLEmptyList.setTypeface(AppUtils.loadSemiBoldFont(context));
        // With at least one item, the empty-state layout is hidden and the adapter is attached.
        // Otherwise no adapter is set, so adapter stays null and row clicks do nothing.
        if (items.size() > 0) {
            llEmptySFL.setVisibility(View.GONE);
            adapter = new ArticleAdapter(inflater, container);
            listView.setAdapter(adapter);
            listView.refreshDrawableState();
        } else {
            llEmptySFL.setVisibility(View.VISIBLE);
            // The no-saved-content string is a format whose placeholder receives the articles
            // label, so the same message serves each content type.
            txtSFLEmptyList.setText(String.format(context.getResources().getString(R.string.sfl_no_saved_content), context.getResources().getString(R.string.sfl_articles)));
        }
        return view;
    }

    @OnItemClick(R.id.listViewSaveForLater)
    void navigateToArticleDetails(int position) {
        // AppConfig.sessionToken is set on every click, even when no adapter is attached.
        AppConfig.sessionToken = "SaveForLater";
        if (adapter != null) {
            ArticleItem articleItem = (ArticleItem) adapter.getItem(position);
            Intent article_intent = new Intent(context, ArticleDetailsAct.class);
            // The extras tell the details screen it was opened from the saved-for-later page, give
            // the article's path and category, and pass the list position as ID.
            article_intent.putExtra("ARTICLE_PATH", articleItem.getPath());
            article_intent.putExtra("SELECT_SCREEN", "SAVE_FOR_LATER_PAGE");
            article_intent.putExtra("ART_CATEGORY", articleItem.getCategory());
            article_intent.putExtra("HOME_PAGE_LAST_TIME", false);
            article_intent.putExtra("IS_REPEAT", false);
            article_intent.putExtra("ARTICLE_LISTING_PAGE", false);
            article_intent.putExtra("ID", position);
            context.startActivity(article_intent);
        }
    }

    private class ArticleAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private ViewGroup parent;

        ArticleAdapter(LayoutInflater inflater, ViewGroup parent) {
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


        @Override
        public View getView(final int position, View convertView, final ViewGroup viewGroup) {
            View article_view;

            article_view = this.inflater.inflate(R.layout.home_screen_article_list, parent, false);
            try {
                article_view.setId(position);
                ImageView articleImage = article_view.findViewById(R.id.articleImageView);
                final ArticleItem articleItem = items.get(position);
                // A non-blank URL is loaded with Picasso when AppConfig.cacheEnabled is set and
                // with Glide otherwise. A null or blank URL hides the image view.
                if (articleItem.getImageUrl() != null && articleItem.getImageUrl().trim().length() > 0) {
                    if (AppConfig.cacheEnabled) {
                        AppUtils.log("Image_Path:" + articleItem.getImageUrl(), Log.VERBOSE);
                        Picasso.get().load(articleItem.getImageUrl()).into(articleImage);
                    } else {
                        Glide.with(context).load(Uri.parse(articleItem.getImageUrl())).into(articleImage);
                    }
                } else {
                    articleImage.setVisibility(View.GONE);

                }

                TextView kickerText = article_view.findViewById(R.id.textInBlueColor);
                kickerText.setVisibility(View.INVISIBLE);


                TextView txtTitleOfPage = article_view.findViewById(R.id.titleOfArticleOrVideo);
                TextView txtArticalShortDescription = article_view.findViewById(R.id.descOfArticle);
                TextView showDateOfPost = article_view.findViewById(R.id.dateTextView);
                ImageView savedForLaterImageView = article_view.findViewById(R.id.savedForLaterImageView);
                // The bookmark's view id carries the row position for the click handler
                savedForLaterImageView.setId(position);
                kickerText.setTypeface(AppUtils.loadRegularFont(context));
                txtTitleOfPage.setTypeface(AppUtils.loadSemiBoldFont(context));
                txtArticalShortDescription.setTypeface(AppUtils.loadRegularFont(context));
                showDateOfPost.setTypeface(AppUtils.loadRegularFont(context));

                kickerText.setText(items.get(position).getKickerTitle());
                txtTitleOfPage.setText(items.get(position).getTitle());
                txtArticalShortDescription.setText(items.get(position).getDescription());
                showDateOfPost.setText(items.get(position).getPublishedDate());

                savedForLaterImageView.setImageResource(R.drawable.bookmark_filled);

                savedForLaterImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The view id gives back the row position, but the content id sent to
                        // removeAndReload is the item's own position value, not the list index.
                        // For example, tapping row 1 whose article has position 7 calls
                        // removeAndReload(7, "Article").
                        int mainPos = v.getId();
                        int content_id = items.get(mainPos).getPosition();
                        ((SaveForLaterAct) context).removeAndReload(content_id, "Article");
                    }
                });


            } catch (Exception e) {
                // Any exception while filling the row returns an empty plain View, so one bad item
                // becomes a blank row instead of the exception leaving getView.
                e.printStackTrace();
                return new View(context);
            }
            return article_view;
        }
    }
}
