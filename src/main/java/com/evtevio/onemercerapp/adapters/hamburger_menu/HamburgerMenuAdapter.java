/*
 * Builds the rows of the drawer menu from ContentSection items and picks a layout for each. A
 * section with themes or topics becomes an expandable row whose child entries start hidden. A
 * placeholder title gives the search row, a featured item gives a card, and every other item gives
 * a plain title row. Each row's tag records its kind and its id records its position. A shared
 * click listener reads the tag to open a menu item or to expand and collapse a section. The fields
 * expanded and expandedView hold the expansion state across clicks. Child clicks collapse the
 * section and call BaseActivity, which the context must be. Rows are inflated again on every
 * getView, and convertView is ignored.
 */
package com.evtevio.onemercerapp.adapters.hamburger_menu;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evtevio.onemercerapp.OneMercerApp;
import com.evtevio.onemercerapp.R;
import com.evtevio.onemercerapp.activities.BaseActivity;
import com.evtevio.onemercerapp.model.ContentSection;
import com.evtevio.onemercerapp.model.ThemeItem;
import com.evtevio.onemercerapp.model.TopicItem;
import com.evtevio.onemercerapp.util.AppUtils;

import java.util.ArrayList;

public class HamburgerMenuAdapter extends BaseAdapter {

    private ArrayList<ContentSection> items;
    private Context context;
    /**
     * Set only when the search row is built. Until then it is null, yet it is still passed to
     * hideKeyboard when a title row is clicked.
     */
    private EditText searchEditText;


    /**
     * These tags are stored on the row views, and the click listener compares against them to
     * choose what a click does.
     */
    private final String themesSubChildTag = "TAG_THEMES_SUB_CHILD";
    private final String topicsSubChildTag = "TAG_TOPICS_SUB_CHILD";
    private final String titleTag = "TAG_TITLE";
    private final String optionalTag = "TAG_OPTIONAL";


    public HamburgerMenuAdapter(Context context, ArrayList<ContentSection> items) {
        this.context = context;
        this.items = items;
    }

    private void setupSearch(View view) {
        searchEditText = (EditText) view.findViewById(R.id.searchView);
        // When the drawer is open, the field takes focus and shows the search action on the
        // keyboard. Otherwise the keyboard is hidden.
        if (((BaseActivity) context).isDrawerOpen()) {
            searchEditText.requestFocus();
            searchEditText.setFocusable(true);
            searchEditText.requestFocusFromTouch();
            searchEditText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        } else
            AppUtils.hideKeyboard(context, searchEditText);
        // The hint is wrapped in a font tag so that it renders in white.
        searchEditText.setHint(Html.fromHtml("<font color = #ffffff>" + context.getResources().getString(R.string.search_hint_message) + "</font>"));
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The text is trimmed only to test for blank input; the untrimmed text is what
                // gets searched, so " a " searches " a ". Returning false for blank text leaves
                // the action to default handling.
                if (searchEditText.getText().toString().trim().length() > 0) {
                    performSearch(searchEditText.getText().toString());
                    return true;
                }
                return false;
            }
        });
        searchEditText.setVisibility(View.VISIBLE);
        ((ImageView) view.findViewById(R.id.closeButton)).setOnClickListener(new View.OnClickListener() {
            // Closes the drawer and also hides the keyboard, which closing the drawer alone does
            // not do.
            @Override
            public void onClick(View v) {
                ((BaseActivity) context).closeDrawer();
                AppUtils.hideKeyboard(context, searchEditText);
            }
        });
    }

    /**
     * Closes expandedRow if it is open, then expands clickedRow unless it is the same view.
     * Clicking the open section therefore only closes it. A row rebuilt by the list since it was
     * expanded is a new view, so clicking it expands it.
     */
    private void collapseIfExpanded(View expandedRow, View clickedRow) {
        // Both views are looked up inside expandedRow, so it must be a row built from the detailed
        // layout.
        LinearLayout children = (LinearLayout) expandedRow.findViewById(R.id.addNumberOfChildItemsLayout);
        ImageView imageView = (ImageView) expandedRow.findViewById(R.id.imageDisplay);
        if (children.getVisibility() == View.VISIBLE) {
            children.setVisibility(View.GONE);
            imageView.setImageResource(R.drawable.right_arrow_black);
        }
        // The comparison is by identity, not by content.
        if (expandedRow != clickedRow)
            expand(clickedRow);
    }

    private void performSearch(String query) {
        ((BaseActivity) context).openSearch(query);
    }

    private void addThemeChildren(ArrayList<ThemeItem> children, final View parentRow, LayoutInflater inflater) {
        // Children are added to the row's container every time the row is built. Because rows are
        // always inflated fresh, the container starts empty.
        LinearLayout themes = (LinearLayout) parentRow.findViewById(R.id.addNumberOfChildItemsLayout);
        for (int child_i = 0; child_i < children.size(); child_i++) {
            View sub_child_item = inflater.inflate(R.layout.hamburger_menu_sub_item, null);
            sub_child_item.setId(child_i);
            TextView txtViewMenuSubItem = (TextView) sub_child_item.findViewById(R.id.titleHeading);
            txtViewMenuSubItem.setTypeface(AppUtils.loadSemiBoldFont(context));
            txtViewMenuSubItem.setText(children.get(child_i).getTitle());
            sub_child_item.findViewById(R.id.savedForLaterCounter).setVisibility(View.GONE);
            // Dividers depend on the child's index. With three children, index 0 gets the blue top
            // divider, index 2 gets the blue bottom divider and no plain divider, and index 1 gets
            // only the plain divider. With a single child, both blue dividers show.
            if (child_i == 0)
                sub_child_item.findViewById(R.id.blueColorTopDivider).setVisibility(View.VISIBLE);
            sub_child_item.findViewById(R.id.dividerForLayout).setVisibility(View.VISIBLE);
            if (child_i + 1 == children.size()) {
                sub_child_item.findViewById(R.id.dividerForLayout).setVisibility(View.GONE);
                sub_child_item.findViewById(R.id.blueColorBottomDivider).setVisibility(View.VISIBLE);
            }
            themes.addView(sub_child_item);
            themes.refreshDrawableState();
            final ThemeItem theme = children.get(child_i);
            sub_child_item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // If expandedView is parentRow, the section closes. If expandedView is another
                    // view, that view closes and parentRow is expanded instead, which sets
                    // expanded back to true.
                    expanded = false;
                    collapseIfExpanded(expandedView, parentRow);
                    ((BaseActivity) context).openTheme(theme);
                }
            });
        }
        AppUtils.log("Theme_List:" + themes.getChildCount(), Log.VERBOSE);
    }

    /**
     * Shared by the row click listener and the child click listeners. The state outlives a row
     * rebuild, so expandedView can still point at a view the list has since replaced.
     */
    private boolean expanded = false;
    private View expandedView = null;

    /**
     * Shows the row's children, switches the arrow to point down and records the row as the
     * expanded one.
     */
    private void expand(View row) {
        LinearLayout children = (LinearLayout) row.findViewById(R.id.addNumberOfChildItemsLayout);
        ImageView imageView = (ImageView) row.findViewById(R.id.imageDisplay);

        children.setVisibility(View.VISIBLE);
        imageView.setImageResource(R.drawable.down_arrow_black);
        expanded = true;
        expandedView = row;
    }

    /**
     * Works like addThemeChildren, except the plain divider is not set visible explicitly, so rows
     * other than the last keep the layout's default.
     */
    private void addTopicChildren(ArrayList<TopicItem> children, final View parentRow, LayoutInflater inflater) {
        LinearLayout topics = (LinearLayout) parentRow.findViewById(R.id.addNumberOfChildItemsLayout);
        for (int child_i = 0; child_i < children.size(); child_i++) {
            View sub_child_item = inflater.inflate(R.layout.hamburger_menu_sub_item, null);
            sub_child_item.setId(child_i);
            TextView txtViewMenuSubItem = (TextView) sub_child_item.findViewById(R.id.titleHeading);
            txtViewMenuSubItem.setTypeface(AppUtils.loadSemiBoldFont(context));
            txtViewMenuSubItem.setText(children.get(child_i).getTitle());
            sub_child_item.findViewById(R.id.savedForLaterCounter).setVisibility(View.GONE);
            if (child_i == 0)
                sub_child_item.findViewById(R.id.blueColorTopDivider).setVisibility(View.VISIBLE);

            if (child_i + 1 == children.size()) {
                sub_child_item.findViewById(R.id.dividerForLayout).setVisibility(View.GONE);
                sub_child_item.findViewById(R.id.blueColorBottomDivider).setVisibility(View.VISIBLE);
            }
            topics.addView(sub_child_item);
            topics.refreshDrawableState();
            final TopicItem topic = children.get(child_i);
            sub_child_item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The same collapse or redirect logic as a theme child click, followed by
                    // openTopic.
                    expanded = false;
                    collapseIfExpanded(expandedView, parentRow);
                    ((BaseActivity) context).openTopic(topic);
                }
            });
        }
        AppUtils.log("Topics_List:" + topics.getChildCount(), Log.VERBOSE);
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
        // Every row reports id 0. Rows are told apart by the view id set in getView instead.
        return 0;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ContentSection currentItem = items.get(position);
        View rowView;

        // The context must be an Activity to get its inflater.
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();

        // Themes are checked before topics, so a section with both shows only its themes.
        if (currentItem.getThemes() != null) {
            rowView = inflater.inflate(R.layout.hamburger_menu_detailed_item, parent, false);
            TextView txtViewMenuItem = (TextView) rowView.findViewById(R.id.titleHeading);
            txtViewMenuItem.setTypeface(AppUtils.loadSemiBoldFont(context));

            txtViewMenuItem.setText(currentItem.getTitle());
            LinearLayout children = (LinearLayout) rowView.findViewById(R.id.addNumberOfChildItemsLayout);

            addThemeChildren(currentItem.getThemes(), rowView, inflater);
            ImageView imageView = (ImageView) rowView.findViewById(R.id.imageDisplay);
            imageView.setTag(currentItem);
            rowView.setTag(themesSubChildTag);
            // Children start hidden on every rebuild. Expansion is therefore not carried over to
            // the new view.
            children.setVisibility(View.GONE);
        } else if (currentItem.getTopics() != null) {
            rowView = inflater.inflate(R.layout.hamburger_menu_detailed_item, parent, false);
            TextView txtViewMenuItem = (TextView) rowView.findViewById(R.id.titleHeading);
            txtViewMenuItem.setTypeface(AppUtils.loadSemiBoldFont(context));
            txtViewMenuItem.setText(currentItem.getTitle());
            LinearLayout children = (LinearLayout) rowView.findViewById(R.id.addNumberOfChildItemsLayout);
            addTopicChildren(currentItem.getTopics(), rowView, inflater);
            ImageView imageView = (ImageView) rowView.findViewById(R.id.imageDisplay);
            imageView.setTag(currentItem);
            rowView.setTag(topicsSubChildTag);
            children.setVisibility(View.GONE);
        } else if (currentItem.getTitle().equalsIgnoreCase("#$@%^&*()")) {
            // This placeholder title marks the search row
            rowView = inflater.inflate(R.layout.hamburger_menu_search_item, parent, false);
            // Search and featured rows get the optional tag, so clicking the row itself does
            // nothing.
            rowView.setTag(optionalTag);
            setupSearch(rowView);
        } else if (currentItem.isFeatured()) {
            rowView = inflater.inflate(R.layout.hamburger_menu_new_card_item, parent, false);
            rowView.setTag(optionalTag);
        } else {
            rowView = inflater.inflate(R.layout.hamburger_menu_item, parent, false);
            TextView txtViewMenuItem = (TextView) rowView.findViewById(R.id.titleHeading);
            Typeface typeFace;
            // Rows at positions 0 to 5 use the semi-bold font. From position 6 on, they use the
            // regular font in dark gray.
            if (position > 5) {
                txtViewMenuItem.setTextColor(ContextCompat.getColor(context, R.color.text_color_dark_gray));
                typeFace = AppUtils.loadRegularFont(context);
            } else
                typeFace = AppUtils.loadSemiBoldFont(context);
            txtViewMenuItem.setTypeface(typeFace);
            txtViewMenuItem.setText(currentItem.getTitle());
            TextView savedForLaterCounter = (TextView) rowView.findViewById(R.id.savedForLaterCounter);
            savedForLaterCounter.setTypeface(AppUtils.loadRegularFont(context));
            // The title match ignores case but needs the trailing space. The count shows only when
            // it is above zero. If counting throws, the stack trace is printed and the counter
            // keeps its layout default.
            if (currentItem.getTitle().equalsIgnoreCase("Saved For Later ")) {
                try {
                    int savedCount = OneMercerApp.getInstance().getDataStore().countSavedLater();
                    if (savedCount > 0)
                        savedForLaterCounter.setText(Integer.toString(savedCount));
                    else
                        savedForLaterCounter.setVisibility(View.GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (currentItem.getTitle().contains(context.getString(R.string.app_short_name))) {
                // A title containing the app short name gets smaller gray text and no counter.
                txtViewMenuItem.setTextSize(14);
                txtViewMenuItem.setTextColor(ContextCompat.getColor(context, android.R.color.darker_gray));
                savedForLaterCounter.setVisibility(View.GONE);
            } else
                savedForLaterCounter.setVisibility(View.GONE);
            rowView.setTag(titleTag);
            View divider = rowView.findViewById(R.id.dividerForLayout);
            // The divider stays visible only for items whose isHidden() returns true.
            if (!currentItem.isHidden())
                divider.setVisibility(View.GONE);
        }
        // The position stored as the id lets the listener fetch the item's title from items.
        rowView.setId(position);
        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String tag = (String) v.getTag();
                int id = v.getId();
                String title = items.get(id).getTitle();
                // Title rows hide the keyboard, then open the menu item by its title.
                if (tag.equalsIgnoreCase(titleTag)) {
                    AppUtils.hideKeyboard(context, searchEditText);
                    ((BaseActivity) context).openMenuItem(title);
                } else if (tag.equalsIgnoreCase(themesSubChildTag) || tag.equalsIgnoreCase(topicsSubChildTag)) {
                    // When a section is already expanded, it is closed, and v is expanded unless v
                    // is that same section. Otherwise v is simply expanded.
                    if (expanded) {
                        expanded = false;
                        collapseIfExpanded(expandedView, v);
                    } else
                        expand(v);
                } else if (tag.equalsIgnoreCase(optionalTag))
                    AppUtils.log("Do nothing..", Log.DEBUG);
            }
        });
        return rowView;
    }
}
