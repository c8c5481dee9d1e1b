package com.evtevio.onemercerapp.activities.search;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.widget.ListView;
import android.widget.SearchView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.evtevio.onemercerapp.OneMercerApp;
import com.evtevio.onemercerapp.R;
import com.evtevio.onemercerapp.activities.BaseActivity;
import com.evtevio.onemercerapp.adapters.search_adapter.SearchAdapter;
import com.evtevio.onemercerapp.model.VideoItem;
import com.evtevio.onemercerapp.util.AppUtils;

import java.util.ArrayList;

/*
This class handles functionality of SearchAct Page
 */
public class SearchAct extends BaseActivity {
    @BindView(R.id.searchViewSearchAct)
    SearchView searchView;
    @BindView(R.id.searchResultListView)
    ListView searchResultListView;
    private String query;
    /**
     * Assigned to the activity itself in onCreate and used for resources, the adapter and hiding
     * the keyboard, so it must be set before setupSearch runs.
     */
    private Context context;

    private void setupSearch() {
        setupSearchView();
        showResults();
    }

    /*
    this method contains business logic of search
     */
    private void setupSearchView() {

        /*Set hint message for search view*/
        searchView.setQueryHint(Html.fromHtml("<font color = #ffffff>" + context.getResources().getString(R.string.search_hint_message) + "</font>"));

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String searchString) {
                AppUtils.log("User Search Query:" + searchString, Log.VERBOSE);
                query = searchString;

                // The query is stored even when blank, but the list is rebuilt only for text that
                // is not just whitespace.
                if (query.trim().length() > 0) {
                    showResults();
                }

                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {


                return true;
            }
        });
    }

    /*
    Show the stored results in the list when a query is present
     */
    private void showResults() {

        // query stays null when the activity was started without extras; whitespace-only text
        // counts as empty.
        if (query != null && query.trim().length() > 0) {
            // The list holds the stored podcasts (getPodCasts(0, null)) whose title or description
            // contains the query text, in any letter case.
            ArrayList<VideoItem> videoItemList = new ArrayList<>();
            ArrayList<VideoItem> storedPodcasts = OneMercerApp.getInstance().getDataStore().getPodCasts(0, null);
            if (storedPodcasts != null) {
                for (VideoItem podcast : storedPodcasts) {
                    if ((podcast.getTitle() + "\n" + podcast.getDescription()).toLowerCase().contains(query.trim().toLowerCase())) {
                        videoItemList.add(podcast);
                    }
                }
            }

            // The old adapter is cleared first, so a null or empty result leaves the list empty
            // instead of showing stale rows.
            searchResultListView.setAdapter(null);

            if (videoItemList != null && videoItemList.size() > 0) {

                SearchAdapter searchArticleAdapter = new SearchAdapter(context, videoItemList);
                searchResultListView.setAdapter(searchArticleAdapter);
            }
        }
    }

    /*
    handle back button press event of device
     */
    @Override
    public void onBackPressed() {

        // The keyboard is hidden while the search view is still attached, before the activity
        // starts finishing.
        AppUtils.hideKeyboard(context, searchView);
        super.onBackPressed();
    }

    /*
    initialize the variables of this class
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContext(context);
        setContentLayout(R.layout.activity_search);
        ButterKnife.bind(this);

        setToolbarTitle("Search");

        /*Get the search query from previous activity*/
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // A missing key gives an empty string, while missing extras leave query null.
            query = extras.getString("SEARCH_DATA_STR", "");
        }
        AppUtils.log("QUERY_STR:" + query, Log.VERBOSE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs on every resume, so the listener is installed again and the list is rebuilt
        // from the stored query each time.
        setupSearch();
    }
}
