/*
 * Helpers that reach and use the app's screens the way a user does, shared by the media, search
 * and saved-for-later tests. Screens are followed through Host: home launches the launcher intent,
 * menu and search trigger a drawer action and follow from the current screen, and open follows an
 * item click. bookmark searches a row's view tree for the save icon, and tapBookmark clicks it and
 * gives the list time to redraw. notification builds the splash intent a tapped push would carry,
 * and db reaches the app's DataStore.
 */
package com.evtevio.onemercerapp;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.evtevio.onemercerapp.database.DataStore;
import com.evtevio.onemercerapp.model.ContentSection;

import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** What the media, search and saved-for-later tests do on the screens, as a user does it. */
final class Screens {
    private Screens() {
    }

    /** From the launcher: splash, then home. */
    static Activity home() throws Exception {
        // The same intent the launcher sends, so the splash runs first.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return Host.next(Host.launch(launch));
    }

    /** Taps the side menu row with this title. */
    static void menuTap(Activity from, String title) {
        ListView drawer = from.findViewById(R.id.left_drawer);
        ListAdapter adapter = drawer.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Titles are compared exactly, without trimming, so callers include any trailing
            // space. The click goes to a new view from getView rather than the row on screen.
            if (((ContentSection) adapter.getItem(i)).getTitle().equals(title)) {
                adapter.getView(i, null, drawer).performClick();
                return;
            }
        }
        fail("no menu row " + title);
    }

    /** Taps the side menu row with this title and follows the screen it opens. */
    static Activity menu(Activity from, String title) throws Exception {
        menuTap(from, title);
        // Host.next follows the screen that the tap started from this one.
        return Host.next(from);
    }

    /** Types a query into the side menu's search box, sends it and follows the screen it opens. */
    static Activity search(Activity from, String query) throws Exception {
        ListView drawer = from.findViewById(R.id.left_drawer);
        // The search box sits in the view for adapter position 0 of the drawer.
        EditText box = drawer.getAdapter().getView(0, null, drawer).findViewById(R.id.searchView);
        box.setText(query);
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        return Host.next(from);
    }

    /** The shown row of a list at this position. */
    static View row(ListView list, int position) {
        // Position minus the first visible position gives the child index; a row scrolled off
        // screen fails the assertion rather than returning null.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        assertNotNull("row " + position + " not shown", row);
        return row;
    }

    /** The bookmark icon in a row (the view described as "Save for later"), or null. */
    static ImageView bookmark(View view) {
        // String.valueOf turns a null description into "null", so views without a description are
        // compared without a NullPointerException.
        if (view instanceof ImageView && "Save for later".contentEquals(String.valueOf(view.getContentDescription()))) {
            return (ImageView) view;
        }
        // Depth-first, returning the first match, so a row with two matching icons yields the
        // earlier one.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ImageView found = bookmark(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the bookmark of a list row and lets the list redraw. */
    static void tapBookmark(ListView list, int position) {
        bookmark(row(list, position)).performClick();
        Host.settle(300);
    }

    static boolean filled(ImageView icon) {
        // Filled means the icon's drawable was created from R.drawable.bookmark_filled.
        return shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.bookmark_filled;
    }

    /** Taps an item of a list (the screen's item-click handler) and follows the screen it opens. */
    static Activity open(ListView list, int position) throws Exception {
        // Calls the list's item-click handler with the shown row, its position and the adapter's
        // id for that position.
        list.performItemClick(row(list, position), position, list.getAdapter().getItemId(position));
        // The list's context is taken as the screen to follow from.
        return Host.next((Activity) list.getContext());
    }

    /** The tap on a notification: the splash with the extras the push service puts in. */
    static Activity notification(String type, String id, String title) throws Exception {
        Intent tap = new Intent(RuntimeEnvironment.getApplication(),
                com.evtevio.onemercerapp.activities.splash.SplashActivity.class).putExtra("type", type);
        // The extra keys depend on the type; any type other than video or podcast is sent as an
        // article, with id as articleLink.
        if (type.equals("video")) {
            tap.putExtra("videoID", id).putExtra("videoDescription", title);
        } else if (type.equals("podcast")) {
            tap.putExtra("podcastID", id).putExtra("podcastDescription", title);
        } else {
            tap.putExtra("articleLink", id).putExtra("articleDescription", title);
        }
        return Host.next(Host.launch(tap));
    }

    static DataStore db() {
        // The app's DataStore, so checks read the same data the screens write.
        return OneMercerApp.getInstance().getDataStore();
    }
}
