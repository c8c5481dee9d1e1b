/*
 * Supplies the pages of a fragment pager from two parallel lists, fragments and titles.
 * addFragment fills both lists in step, so index i in one matches index i in the other. getItem,
 * getCount and getPageTitle read these lists directly, and createTabView builds a custom tab view
 * for each page. Pages must be added before the pager asks for them; a position at or past the
 * number added throws IndexOutOfBoundsException.
 */
package com.evtevio.onemercerapp.adapters.save_for_later_adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.evtevio.onemercerapp.R;
import com.evtevio.onemercerapp.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class SaveForLaterPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Filled only through addFragment; nothing here removes entries.
     */
    private final List<Fragment> fragments = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();

    public SaveForLaterPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    // Fragment shown on the given page.
    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    // Builds the custom tab view for the given page; unknown positions get an untitled article tab.
    @SuppressLint("InflateParams") public View createTabView(final Context c, int position) {
        View tabView;
        TextView tv;
        // Positions 0, 1 and 2 each get their own tab layout and title view. Asking for position 2
        // needs at least three added pages, because titles.get reads that index.
        if (position == 0) {
            tabView = LayoutInflater.from(c).inflate(R.layout.layout_article_save_for_later, null);
            tv = (TextView) tabView.findViewById(R.id.txtViewSFLArticleTitle);
            tv.setText(titles.get(position));
        } else if (position == 1) {
            tabView = LayoutInflater.from(c).inflate(R.layout.layout_videos_save_for_later, null);
            tv = (TextView) tabView.findViewById(R.id.txtViewSFLVideoTitle);
            tv.setText(titles.get(position));
        } else if (position == 2) {
            tabView = LayoutInflater.from(c).inflate(R.layout.layout_podcast_save_for_later, null);
            tv = (TextView) tabView.findViewById(R.id.txtViewSFLPodcastsTitle);
            tv.setText(titles.get(position));
        } else {
            // Any other position reuses the first layout and never reads titles, so no page has to
            // exist at that index.
            tabView = LayoutInflater.from(c).inflate(R.layout.layout_article_save_for_later, null);
            tv = (TextView) tabView.findViewById(R.id.txtViewSFLArticleTitle);
        }
        tv.setTypeface(AppUtils.loadSemiBoldFont(c));
        return tabView;
    }

    public void addFragment(Fragment fragment, String title) {
        fragments.add(fragment);
        titles.add(title);
    }

    // Number of pages.
    @Override
    public int getCount() {
        return fragments.size();
    }

    // Title of the given page.
    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }
}
