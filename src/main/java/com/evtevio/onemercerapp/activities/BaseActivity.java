/*
 * Base screen for the app: it builds a shared toolbar and a full-width navigation drawer, and
 * gives subclasses helpers to swap in content and move between screens. onCreate binds the views
 * from activity_base and creates the theme, topic and menu lists, then setupToolbar fills the
 * theme and topic lists and builds the drawer menu, whose labels openMenuItem later maps to
 * activities. Drawer state lives in drawerOpen, which the toggle callbacks and closeDrawer update
 * and onBackPressed reads. The toolbar switches between hamburger mode, with the logo or a title,
 * and back-arrow mode with the drawer locked. onResume and onPause report lifecycle to the Adobe
 * Mobile Config and flip the app-wide resumed flag.
 */
package com.evtevio.onemercerapp.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.adobe.mobile.Config;
import com.evtevio.onemercerapp.OneMercerApp;
import com.evtevio.onemercerapp.R;
import com.evtevio.onemercerapp.analytics.Analytics;
import com.evtevio.onemercerapp.activities.articles_listing.ArticlesListing;
import com.evtevio.onemercerapp.activities.contact_us.ContactActivity;
import com.evtevio.onemercerapp.activities.dashboard.HomeScreenActivity;
import com.evtevio.onemercerapp.activities.feedback.FeedbackActivity;
import com.evtevio.onemercerapp.activities.podcast_listing.PodcastListingActivity;
import com.evtevio.onemercerapp.activities.savedforlater.SaveForLaterAct;
import com.evtevio.onemercerapp.activities.search.SearchListingActivity;
import com.evtevio.onemercerapp.activities.termsnprivacy.TermsNPrivacy;
import com.evtevio.onemercerapp.activities.video_listing.VideoListingActivity;
import com.evtevio.onemercerapp.adapters.hamburger_menu.HamburgerMenuAdapter;
import com.evtevio.onemercerapp.model.ContentSection;
import com.evtevio.onemercerapp.model.ThemeItem;
import com.evtevio.onemercerapp.model.TopicItem;
import com.evtevio.onemercerapp.util.AppConfig;
import com.evtevio.onemercerapp.util.AppUtils;
import com.evtevio.onemercerapp.util.SharedPrefsHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

@SuppressLint("Registered")
public class BaseActivity extends AppCompatActivity {

    /**
     * The view fields up to logoLayout are bound in onCreate, and most helpers below use them
     * without null checks, so they must be called after onCreate.
     */
    DrawerLayout drawerLayout;
    ListView drawerList;
    Toolbar toolbar;
    FrameLayout contentFrame;
    ImageView logo;
    LinearLayout logoLayout;
    ActionBarDrawerToggle drawerToggle;
    /**
     * Kept by this class rather than read from the layout; onBackPressed decides from this value
     * alone.
     */
    boolean drawerOpen;
    /**
     * Starts as this activity but setContext can replace it; openTheme, openTopic, openMenuItem,
     * openSearch, setContentLayout and the back-arrow handler all start activities or inflate
     * through it.
     */
    public Context context;
    /**
     * While true, a logo tap does nothing; onCreate resets it to false.
     */
    public boolean navigating = false;
    /**
     * The list the drawer adapter shows; setupDrawerMenu only appends, so reloadMenu clears it
     * first to avoid duplicate entries.
     */
    private ArrayList<ContentSection> menuItems;
    private HamburgerMenuAdapter menuAdapter;
    /**
     * Filled by loadThemesAndTopics and passed into the Themes and Topics menu entries.
     */
    ArrayList<ThemeItem> themes;
    ArrayList<TopicItem> topics;

    /**
     * Order matters: the theme and topic lists are filled before setupDrawerMenu builds entries
     * from them.
     */
    private void setupToolbar(){
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        }

        // Themes and topics are loaded only when AppConfig.analyticsEnabled is set; otherwise both
        // lists stay empty.
        if(AppConfig.analyticsEnabled) {
            loadThemesAndTopics();
        }

        setupDrawerMenu();
    }

    /**
     * Appends the drawer entries in display order, then wires the adapter and toggle. Labels carry
     * a trailing space that openMenuItem matches exactly, ignoring case, so a label changed here
     * must be changed there too.
     */
    private void setupDrawerMenu(){

        String versionText = getResources().getString(R.string.app_short_name) + ": " + "Version 1.0.4";
        menuItems.add(new ContentSection("#$@%^&*()", null, null, false, false));
        menuItems.add(new ContentSection("Home ", null, null, false, false));
        // onCreate always creates both lists, so these checks pass and the Themes and Topics
        // entries are added even when the lists are empty.
        if(themes != null)
        menuItems.add(new ContentSection("Themes ", themes, null, false, false));
        if(topics != null)
        menuItems.add(new ContentSection("Topics ", null, topics, false, false));
        menuItems.add(new ContentSection("Videos ", null, null, false, false));
        menuItems.add(new ContentSection("Podcasts ", null, null, false, false));
        // This blank-named entry and the ones after it differ from the rest only in the two
        // boolean flags passed to ContentSection.
        menuItems.add(new ContentSection("", null, null, true, false));
        menuItems.add(new ContentSection("Saved For Later ", null, null, false, true));
        menuItems.add(new ContentSection("Contact Us ", null, null, false, true));
        menuItems.add(new ContentSection("Feedback ", null, null, false, true));
        menuItems.add(new ContentSection("Terms of Use ", null, null, false, true));
        menuItems.add(new ContentSection("Privacy Policy ", null, null, false, true));
        // The last entry shows the app's short name followed by a fixed version string.
        menuItems.add(new ContentSection(versionText, null, null, false, false));

        // Without a drawer list the entries are built but no adapter, toggle or width is set, so
        // menuAdapter stays null; notifyMenuChanged checks for that.
        if (drawerList == null) AppUtils.log("Drawer list null..", Log.VERBOSE);
        else {
            drawerList.setDivider(null);
            drawerList.setDividerHeight(0);
            menuAdapter = new HamburgerMenuAdapter(this , menuItems);
            drawerList.setAdapter(menuAdapter);

            setupDrawerToggle();
            // The toggle is both the drawer listener and the toolbar's hamburger control, so every
            // open and close passes through its callbacks.
            drawerLayout.setDrawerListener(drawerToggle);

            // the drawer list spans the whole screen width
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            DrawerLayout.LayoutParams params = (DrawerLayout.LayoutParams) this.drawerList
                    .getLayoutParams();
            params.width = displayMetrics.widthPixels;
            this.drawerList.setLayoutParams(params);
        }
    }

    /**
     * Builds the toggle whose callbacks keep drawerOpen in step with the drawer and report each
     * opening to analytics.
     */
    private void setupDrawerToggle (){
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.app_name, R.string.app_name)
        {
            /** Called when a drawer has settled in a completely open state. */
            @Override
            public void onDrawerOpened(View drawerView)
            {
                super.onDrawerOpened(drawerView);
                // drawerOpen becomes true only here and false in closeDrawer or onDrawerClosed, so
                // a drawer swiped shut or closed by a tap outside also clears it.
                drawerOpen = true;
                // The list is refreshed on every opening so it shows any change made while the
                // drawer was shut.
                menuAdapter.notifyDataSetChanged();

                // Each opening sends two events with the same name: the first without context
                // data, the second with it.
                Analytics.trackEvent("Hamburger_menu_screen",null);
                HashMap<String, Object> contextData = new HashMap<String, Object>();
                contextData.put("hamburger_menu_screen_cd", "Hamburger_menu_screen");
                Analytics.trackEvent("Hamburger_menu_screen",contextData);

            }

            /** Called when a drawer has settled in a completely closed state. */
            @Override
            public void onDrawerClosed(View drawerView)
            {
                super.onDrawerClosed(drawerView);
                drawerOpen = false;
            }
        };


        // syncState runs before the custom icon is set, so the hamburger drawable replaces the
        // toggle's default indicator.
        drawerToggle.syncState();
        toolbar.setNavigationIcon(R.drawable.blue_hamburger_icon);
    }

    /**
     * Called from onResume; only an open drawer needs this, since a closed one is refreshed by
     * onDrawerOpened when it next opens.
     */
    private void refreshDrawer(){
        if(drawerLayout.isDrawerOpen(Gravity.START)) {
            menuAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Appends three fixed themes and ten fixed topics, each with a title, a category tag and a
     * tile image URL; the tag reaches ArticlesListing as LISTING_ITEM_TAG. Nothing is cleared
     * first, so a second call would duplicate every entry.
     */
    private void loadThemesAndTopics(){
        ThemeItem themeItem1 = new ThemeItem();
        themeItem1.setTitle("Future Of Work");
        themeItem1.setCategory("mercer:onemercer/themes/future-of-work");
        themeItem1.setImageUrl("https://www.content.example/content/dam/app/img_futureofwork_tile.jpg");
        themes.add(themeItem1);

        ThemeItem themeItem2 = new ThemeItem();
        themeItem2.setTitle("Health: Affordability, Access and Quality");
        themeItem2.setCategory("mercer:onemercer/themes/health-affordability-accessibility-and-quality");
        themeItem2.setImageUrl("https://www.content.example/content/dam/app/img_healthaffordability_tile.jpg");
        themes.add(themeItem2);

        ThemeItem themeItem3 = new ThemeItem();
        themeItem3.setTitle("Financial Security for Life");
        themeItem3.setCategory("mercer:onemercer/themes/financial-security-for-life");
        themeItem3.setImageUrl("https://www.content.example/content/dam/app/img_financialsecurity_tile.jpg");
        themes.add(themeItem3);

        TopicItem topicItem1 = new TopicItem();
        topicItem1.setTitle("Digital Workforce");
        topicItem1.setCategory("mercer:onemercer/topics/digital-workforce");
        topicItem1.setImageUrl("https://www.content.example/content/dam/app/img_digitalworkforce_tile.jpg");
        topics.add(topicItem1);

        TopicItem topicItem2 = new TopicItem();
        topicItem2.setTitle("Diversity and Inclusion");
        topicItem2.setCategory("mercer:onemercer/topics/diversity-and-inclusion");
        topicItem2.setImageUrl("https://www.content.example/content/dam/app/img_diversityandinclusion_tile.jpg");
        topics.add(topicItem2);

        TopicItem topicItem3 = new TopicItem();
        topicItem3.setTitle("Financial Wellness");
        topicItem3.setCategory("mercer:onemercer/topics/financial-wellness");
        topicItem3.setImageUrl("https://www.content.example/content/dam/app/img_financialwellness_tile.jpg");
        topics.add(topicItem3);

        TopicItem topicItem4 = new TopicItem();
        topicItem4.setTitle("Growth Economies");
        topicItem4.setCategory("mercer:onemercer/topics/growth-economies");
        topicItem4.setImageUrl("https://www.content.example/content/dam/app/img_growtheconomies_tile.jpg");
        topics.add(topicItem4);

        TopicItem topicItem5 = new TopicItem();
        topicItem5.setTitle("Health Management");
        topicItem5.setCategory("mercer:onemercer/topics/health-management");
        topicItem5.setImageUrl("https://www.content.example/content/dam/app/img_healthmanagement_tile.jpg");
        topics.add(topicItem5);

        TopicItem topicItem6 = new TopicItem();
        topicItem6.setTitle("Healthcare in the Age of Disruption");
        topicItem6.setCategory("mercer:onemercer/topics/healthcare-in-the-age-of-disruption");
        topicItem6.setImageUrl("https://www.content.example/content/dam/app/img_healthdisruption_tile.jpg");
        topics.add(topicItem6);

        TopicItem topicItem7 = new TopicItem();
        topicItem7.setTitle("Law and Policy");
        topicItem7.setCategory("mercer:onemercer/topics/legislation-impact");
        topicItem7.setImageUrl("https://www.content.example/content/dam/app/img_legislationimpact_tile.jpg");
        topics.add(topicItem7);

        TopicItem topicItem8 = new TopicItem();
        topicItem8.setTitle("Managing Investments");
        topicItem8.setCategory("mercer:onemercer/topics/managing-investments");
        topicItem8.setImageUrl("https://www.content.example/content/dam/app/img_managinginvestments_tile.jpg");
        topics.add(topicItem8);

        TopicItem topicItem9 = new TopicItem();
        topicItem9.setTitle("Mergers & Acquisitions");
        topicItem9.setCategory("mercer:onemercer/topics/mergers-and-acquisitions");
        topicItem9.setImageUrl("https://www.content.example/content/dam/app/img_mergersandacquisitions_tile.jpg");
        topics.add(topicItem9);

        TopicItem topicItem10 = new TopicItem();
        topicItem10.setTitle("Talent Strategy");
        topicItem10.setCategory("mercer:onemercer/topics/talent-strategy");
        topicItem10.setImageUrl("https://www.content.example/content/dam/app/img_talentstrategy_tile.jpg");
        topics.add(topicItem10);

    }

    /**
     * Replaces the context used to start activities and inflate content; onCreate sets it to this
     * activity.
     */
    public void setContext (Context con){
        this.context = con;
    }

    /**
     * Closes the drawer, then opens the article listing for the theme. CLEAR_TOP brings an
     * ArticlesListing already in the task to the front and drops the activities above it. The four
     * extras use the same keys that the back-arrow handler reads back from shared preferences.
     */
    public void openTheme (ThemeItem item){

        closeDrawer();

        Intent intent = new Intent(this.context, ArticlesListing.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("IS_REQUEST_FOR_THEME", true);
        intent.putExtra("LISTING_ITEM_TITLE", item.getTitle());
        intent.putExtra("LISTING_ITEM_TAG", item.getCategory());
        intent.putExtra("LISTING_ITEM_THUMBNAIL_URL", item.getImageUrl());
        this.context.startActivity(intent);

    }

    /**
     * Same as openTheme except IS_REQUEST_FOR_THEME is false, the only value that tells
     * ArticlesListing this is a topic and not a theme.
     */
    public void openTopic (TopicItem item){

        closeDrawer();

        Intent intent = new Intent(this.context, ArticlesListing.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("IS_REQUEST_FOR_THEME", false);
        intent.putExtra("LISTING_ITEM_TITLE", item.getTitle());
        intent.putExtra("LISTING_ITEM_TAG", item.getCategory());
        intent.putExtra("LISTING_ITEM_THUMBNAIL_URL", item.getImageUrl());
        this.context.startActivity(intent);

    }

    /**
     * Puts the toolbar in hamburger mode with an unlocked drawer and the logo hidden, and writes
     * the title into the custom text view inside the toolbar.
     */
    public void setToolbarTitle(String title){
        toolbar.setNavigationIcon(R.drawable.blue_hamburger_icon);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        logoLayout.setVisibility(View.GONE);

        // If the toolbar layout lacks either view, the resulting exception is only printed; the
        // icon, lock mode and logo changes above still apply.
        try{
            LinearLayout toolTextLayout = (LinearLayout) toolbar.findViewById(R.id.titleTextViewLayout);
            toolTextLayout.setVisibility(View.VISIBLE);
            TextView textView = (TextView) toolbar.findViewById(R.id.toolbar_text);
            textView.setText(title);
            textView.setTextColor(Color.BLACK);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Switches to a back-arrow toolbar with the drawer locked shut, so it can't be swiped open
     * while the arrow is shown.
     */
    public void setTitleWithBack(String title, boolean defaultTextColor){
        logo.setVisibility(View.GONE);
        toolbar.setTitleTextColor(Color.BLACK);
        logoLayout.setVisibility(View.GONE);
        toolbar.setNavigationIcon(R.drawable.back_arrow_blue_25);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        // The arrow's target depends on global state, checked in this order: offline mode, then
        // AppConfig.sessionToken equal to HomePage or ListingPage, and otherwise the screen just
        // finishes.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Offline mode is cleared before going home, and this screen is finished so back
                // from home doesn't return here.
                if(AppConfig.offlineMode){
                    AppConfig.offlineMode = false;
                    Intent back = new Intent(context, HomeScreenActivity.class);
                    startActivity(back);
                    finish();
                }else if(AppConfig.sessionToken.equalsIgnoreCase("HomePage")){
                    Intent back = new Intent(context, HomeScreenActivity.class);
                    back.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(back);
                }
                else if(AppConfig.sessionToken.equalsIgnoreCase("ListingPage")) {

                    // Rebuilds the listing from the values saved in preferences under the same
                    // keys openTheme and openTopic use as extras.
                    boolean req_for_theme = SharedPrefsHelper.getBoolPref(context, "IS_REQUEST_FOR_THEME", false);

                    String title = SharedPrefsHelper.getPref(context, "LISTING_ITEM_TITLE");
                    String category = SharedPrefsHelper.getPref(context, "LISTING_ITEM_TAG");
                    String thumbnail = SharedPrefsHelper.getPref(context, "LISTING_ITEM_THUMBNAIL_URL");

                    // All three values must be non-empty to reopen the listing; a missing
                    // thumbnail URL, for example, makes the arrow just finish this screen. The
                    // theme flag falls back to false when it was never saved.
                    if(!TextUtils.isEmpty(title) && !TextUtils.isEmpty(category) &&
                            !TextUtils.isEmpty(thumbnail)) {
                        Intent intent = new Intent(context, ArticlesListing.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("IS_REQUEST_FOR_THEME", req_for_theme);
                        intent.putExtra("LISTING_ITEM_TITLE", title);
                        intent.putExtra("LISTING_ITEM_TAG", category);
                        intent.putExtra("LISTING_ITEM_THUMBNAIL_URL", thumbnail);
                        context.startActivity(intent);
                    }else {
                        ((Activity) context).finish();
                    }

                }
                else{
                    ((Activity) context).finish();
                }
            }
        });

        // With defaultTextColor true the title goes into a font tag with a fixed color and is
        // rendered through Html.fromHtml; otherwise it is set as plain text.
        if(defaultTextColor) {
            Objects.requireNonNull(getSupportActionBar()).setTitle(Html.fromHtml("<font color='#01579B'>" + title + "</font>"));
        }
        else {
            Objects.requireNonNull(getSupportActionBar()).setTitle(title);
        }
    }

    /**
     * Clears the menu and rebuilds it from this activity's theme and topic lists; setupDrawerMenu
     * also creates a new adapter and toggle.
     */
    public void reloadMenu(ArrayList<ThemeItem> themes, ArrayList<TopicItem> topics){
        menuItems.clear();
        setupDrawerMenu();
    }

    /**
     * The toolbar and action bar are hidden either way; hide only decides whether the toolbar's
     * container collapses too.
     */
    public void hideToolbar(boolean hide){
        toolbar.setVisibility(View.GONE);
        LinearLayout container = (LinearLayout) findViewById(R.id.container_toolbar);
        if(hide) container.setVisibility(View.GONE);
        Objects.requireNonNull(getSupportActionBar()).hide();
    }

    /**
     * withLogo shows the logo and blanks the toolbar title; otherwise the logo is hidden and the
     * title shown in black. Both modes restore the hamburger icon and unlock the drawer, undoing
     * setTitleWithBack.
     */
    public void setToolbarMode(boolean withLogo, String title){
        toolbar.setNavigationIcon(R.drawable.blue_hamburger_icon);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        if(withLogo) {
            logo.setVisibility(View.VISIBLE);
            logoLayout.setVisibility(View.VISIBLE);
            toolbar.setTitle("");
        }else{
            logo.setVisibility(View.GONE);
            Objects.requireNonNull(getSupportActionBar()).setTitle(title);
            toolbar.setTitleTextColor(Color.BLACK);
            logoLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Inflates the layout with no parent, so layout attributes on its root are not applied, and
     * makes it the only child of the content frame, replacing what an earlier call added. It uses
     * context, so it must run after onCreate.
     */
    public void setContentLayout(int resource){
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View content = inflater.inflate(resource, null);
        contentFrame.removeAllViews();
        contentFrame.refreshDrawableState();
        contentFrame.addView(content);
        contentFrame.refreshDrawableState();
    }

    /**
     * Maps a drawer label to a screen. A label containing the app name only logs, and an unknown
     * label is logged as an error; the drawer closes only when a screen is started, so both of
     * those taps leave it open.
     */
    public void openMenuItem(String name){

        Intent redirect = null;

        if(name.equalsIgnoreCase("Home ")){
            redirect = new Intent(context, HomeScreenActivity.class);
        }else if(name.contains(context.getResources().getString(R.string.app_name))) {
            AppUtils.log("User clicked on Title of App",Log.DEBUG);

        }else if(name.equalsIgnoreCase("Contact Us ")){
            redirect = new Intent(context, ContactActivity.class);
        }else if(name.equalsIgnoreCase("Feedback ")){
            redirect = new Intent(context, FeedbackActivity.class);
        }else if(name.equalsIgnoreCase("Podcasts ")){
            redirect = new Intent(context, PodcastListingActivity.class);
        }else if(name.equalsIgnoreCase("Videos ")){
            redirect = new Intent(context, VideoListingActivity.class);
        }else if(name.equalsIgnoreCase("Terms of Use ")){
            // Terms and Privacy share one activity, told apart by the requesting_for extra.
            redirect = new Intent(context, TermsNPrivacy.class);
            redirect.putExtra("requesting_for", "terms");
        }else if(name.equalsIgnoreCase("Privacy Policy ")){
            redirect = new Intent(context, TermsNPrivacy.class);
            redirect.putExtra("requesting_for", "privacy");
        }else if(name.equalsIgnoreCase("Saved For Later ")){
            redirect = new Intent(context, SaveForLaterAct.class);
        }else {
            AppUtils.log("Direct to :" + name, Log.ERROR);
        }

        if(redirect != null) {
            context.startActivity(redirect);
            closeDrawer();
        }

    }

    /**
     * Opens search results with the query under SEARCH_DATA_STR; the title and tag extras are the
     * same fixed topic whatever the query is.
     */
    public void openSearch(String searchQuery){
        closeDrawer();
        Intent intent = new Intent(this.context, SearchListingActivity.class);
        intent.putExtra("SEARCH_DATA_STR", searchQuery);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("LISTING_ITEM_TITLE", "Digital Workforce");
        intent.putExtra("LISTING_ITEM_TAG", "mercer:onemercer/topics/digital-workforce");
        this.context.startActivity(intent);
    }

    public void notifyMenuChanged(){
        // The null check covers the case where no drawer list was found and no adapter was made.
        if(menuAdapter != null) menuAdapter.notifyDataSetChanged();
    }

    /**
     * drawerOpen is cleared at once rather than in onDrawerClosed, so a back press during the
     * closing animation finishes the screen.
     */
    public void closeDrawer(){
        drawerOpen = false;
        drawerLayout.closeDrawer(Gravity.START);
    }

    public boolean isDrawerOpen(){
        return drawerOpen;
    }

    /**
     * Routes Activity.setTitle to the support action bar; throws NullPointerException if there is
     * none.
     */
    @Override
    public void setTitle(CharSequence title) {
        Objects.requireNonNull(getSupportActionBar()).setTitle(title);
    }

    @Override
    public void onBackPressed() {

        // With drawerOpen true the press only closes the drawer; otherwise the screen is finished
        // directly, without the default back handling.
        if(isDrawerOpen()){
            closeDrawer();
        }else{
            finish();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);
        // Config gets this activity as its context before the lifecycle calls in onResume and
        // onPause, and debug logging is on for every screen.
        Config.setContext(this);
        Config.setDebugLogging(true);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerList = (ListView) findViewById(R.id.left_drawer);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        contentFrame = (FrameLayout) findViewById(R.id.content_frame);
        logo = (ImageView) findViewById(R.id.toolBarLogo);
        logoLayout = (LinearLayout) findViewById(R.id.toolBarImageLayout);
        // These lists must exist before setupToolbar, which appends to all three; context is set
        // here before it for the same reason.
        themes = new ArrayList<>();
        topics = new ArrayList<>();
        drawerOpen = false;
        navigating = false;
        context = this;
        menuItems = new ArrayList<>();

        setupToolbar();

        logo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!navigating) {
                    // Starts a new home screen without CLEAR_TOP, so it stacks on top of the
                    // current one.
                    Intent intent = new Intent(context, HomeScreenActivity.class);
                    startActivity(intent);
                }
            }
        });

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses lifecycle collection and clears the app-wide resumed flag; onResume reverses
        // both, so the flag is true between a screen's onResume and onPause.
        Config.pauseCollectingLifecycleData();
        OneMercerApp.getInstance().setResumed(false);
    }


    @Override
    public void onResume() {
        super.onResume();
        Config.collectLifecycleData(BaseActivity.this);
        OneMercerApp.getInstance().setResumed(true);
        // Redraws the drawer list if it was left open when the screen was paused.
        refreshDrawer();
    }
}
