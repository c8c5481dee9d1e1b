/*
 * Exercises screens reached from the side menu of the home screen, which setUp reaches by
 * launching the app's launcher intent and following the screen it starts. Web-based screens are
 * tested by calling their WebViewClient callbacks directly with chosen URLs and errors. Feedback
 * is posted to Host.server, whose recorded submissions are shared across tests, so each test
 * counts them first. Failure cases point the API at a closed port, a server that always answers
 * 500, or a socket that never answers. Every such test restores Host.server.baseUrl() in finally,
 * so later tests reach the normal server again.
 */
package com.evtevio.onemercerapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evtevio.onemercerapp.activities.contact_us.ContactActivity;
import com.evtevio.onemercerapp.activities.dashboard.HomeScreenActivity;
import com.evtevio.onemercerapp.activities.error_page.ErrorPageActivity;
import com.evtevio.onemercerapp.activities.feedback.FeedbackActivity;
import com.evtevio.onemercerapp.activities.termsnprivacy.TermsNPrivacy;
import com.evtevio.onemercerapp.activities.thankyou.ThankYouActivity;
import com.evtevio.onemercerapp.network.ApiClient;
import com.evtevio.onemercerapp.util.AppConfig;
import com.evtevio.onemercerapp.util.AppUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;
import retrofit2.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Contact Us, Feedback and Terms of Use / Privacy Policy, opened from the side menu. */
@RunWith(RobolectricTestRunner.class)
public class FormsTest {
    /**
     * The home screen reached from the launcher activity; menu lookups and Host.next calls start
     * from it.
     */
    private Activity home;

    @Before
    public void startApp() throws Exception {
        Host.start();
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The launcher activity is not the home screen; home is the screen it starts next.
        home = Host.next(Host.launch(launcher));
        assertTrue(home instanceof HomeScreenActivity);
    }

    /** Clicks the side menu row with this title and follows the screen it opens. */
    private Activity openMenu(String title) throws Exception {
        // Each row is built fresh through getView, so rows off screen are found too; performClick
        // then calls only the row's own click listener. Titles are compared exactly, trailing
        // space included.
        ListView list = home.findViewById(R.id.left_drawer);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView heading = row.findViewById(R.id.titleHeading);
            if (heading != null && heading.getText().toString().equals(title)) {
                row.performClick();
                return Host.next(home);
            }
        }
        // Reached only when no row's heading matches the title.
        throw new AssertionError("no menu row " + title);
    }

    /** A server that answers every request with HTTP 500 and no body. */
    private static HttpServer failing() throws Exception {
        // Port 0 picks a free port, and backlog 0 uses the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // A length of -1 sends the 500 status with no body at all.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        server.start();
        return server;
    }

    /**
     * A minimal request for calling onReceivedError directly; only the URL and the main-frame flag
     * vary.
     */
    private static WebResourceRequest request(final String url, final boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    private static void submitFeedback(Activity feedback, String text, String email) {
        ((EditText) feedback.findViewById(R.id.editTextUserFeedback)).setText(text);
        ((EditText) feedback.findViewById(R.id.editTextUserEmail)).setText(email);
        feedback.findViewById(R.id.btnSubmitFeedback).performClick();
    }

    @Test
    public void contactUsFormMovesToThankYouWhenSubmitted() throws Exception {
        Activity contact = openMenu("Contact Us ");
        assertTrue(contact instanceof ContactActivity);
        WebView web = contact.findViewById(R.id.webViewContactUs);
        // Opening the screen loads the contact form's own URL into the WebView.
        assertEquals("https://www.company.example/app-contact-us.html", shadowOf(web).getLastLoadedUrl());

        // The form's own page loads without leaving; its thank-you page moves on.
        shadowOf(web).getWebViewClient().onPageStarted(web, "https://www.company.example/app-contact-us.html", null);
        // Starting the form page keeps the screen, while the thank-you URL finishes it and opens
        // the thank-you screen.
        assertFalse(contact.isFinishing());
        shadowOf(web).getWebViewClient().onPageStarted(web,
                "https://www.company.example/content/site/global/all/en/app-thank-you.html", null);
        assertTrue(contact.isFinishing());
        Activity thanks = Host.next(contact);
        assertTrue(thanks instanceof ThankYouActivity);
        assertTrue(Host.describe(thanks), Host.describe(thanks).contains("Thank you for contacting us."));
    }

    @Test
    public void contactUsOfflineOpensErrorPage() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) home.getSystemService(ConnectivityManager.class);
        // Null network info makes the device look offline, so the screen loads nothing and opens
        // the error page with "Device Offline" as its type.
        shadowOf(cm).setActiveNetworkInfo(null);
        Activity contact = openMenu("Contact Us ");
        assertNull(shadowOf((WebView) contact.findViewById(R.id.webViewContactUs)).getLastLoadedUrl());
        Activity error = Host.next(contact);
        assertTrue(error instanceof ErrorPageActivity);
        assertEquals("Device Offline", error.getIntent().getStringExtra("ERROR_PAGE_ERROR_TYPE"));
    }

    @Test
    public void feedbackIsPostedThenThankYouGoesHome() throws Exception {
        Activity feedback = openMenu("Feedback ");
        assertTrue(feedback instanceof FeedbackActivity);
        // Recorded feedback accumulates across tests, so only the growth past this count is
        // checked.
        int before = Host.server.feedback().size();
        // The spaces around the text must be trimmed in the value that is sent.
        submitFeedback(feedback, "  Great app  ", "jane.doe@example.com");
        Host.settle(1500);

        assertEquals(before + 1, Host.server.feedback().size());
        Map<String, String> sent = Host.server.feedback().get(before);
        assertEquals("Great app", sent.get("user_feedback"));
        assertEquals("jane.doe@example.com", sent.get("user_email"));
        assertEquals("1.0.4", sent.get("app_version"));
        // The iOS field is sent empty, and the Android field holds "Android" followed by a version
        // name.
        assertEquals("", sent.get("iOS_version"));
        assertEquals("Android VANILLA_ICE_CREAM", sent.get("android_version"));
        assertEquals(Build.MANUFACTURER + " " + Build.MODEL, sent.get("device_type"));
        // time_stamp must be a word, a comma, a word, a one- or two-digit number, a four-digit
        // year, HH:mm, and a final word.
        assertTrue(sent.get("time_stamp"), sent.get("time_stamp").matches("\\w+,\\w+ \\d{1,2} \\d{4} \\d\\d:\\d\\d \\w+"));

        Activity thanks = Host.next(feedback);
        assertTrue(thanks instanceof ThankYouActivity);
        assertTrue(Host.describe(thanks), Host.describe(thanks).contains("Thank you for your feedback."));
        // Go home finishes the thank-you screen and opens the home screen.
        thanks.findViewById(R.id.btnGoToHome).performClick();
        assertTrue(thanks.isFinishing());
        assertTrue(Host.next(thanks) instanceof HomeScreenActivity);
    }

    @Test
    public void feedbackWithInvalidEmailShowsErrorAndSendsNothing() throws Exception {
        Activity feedback = openMenu("Feedback ");
        int before = Host.server.feedback().size();
        // The address has nothing after the @, so the form shows a dialog, sends nothing and keeps
        // the screen open.
        submitFeedback(feedback, "Great app", "jane.doe@");
        Host.settle(1000);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertEquals("Please enter a valid email address", shadowOf(dialog).getMessage().toString());
        assertEquals(before, Host.server.feedback().size());
        assertFalse(feedback.isFinishing());
    }

    @Test
    public void termsOfUseAndPrivacyPolicyShowTheirPages() throws Exception {
        Activity terms = openMenu("Terms of Use ");
        assertTrue(terms instanceof TermsNPrivacy);
        String shown = Host.describe(terms);
        assertTrue(shown, shown.contains("Terms of Use\n") && shown.contains("By using the OneMercer app")
                && shown.contains("Last updated 1 January 2019."));
        // The terms layout must hold exactly 5 child views.
        assertEquals(5, ((LinearLayout) terms.findViewById(R.id.llTermsNPrivacy)).getChildCount());

        Activity privacy = openMenu("Privacy Policy ");
        assertTrue(privacy instanceof TermsNPrivacy);
        shown = Host.describe(privacy);
        assertTrue(shown, shown.contains("Privacy Policy\n") && shown.contains("we use it only to reply to you."));
    }

    @Test
    public void contactUsOpensTheErrorPageOnlyWhenTheFormItselfFails() throws Exception {
        Activity contact = openMenu("Contact Us ");
        WebView web = contact.findViewById(R.id.webViewContactUs);
        // The same host-lookup error is used for both calls, so only the request decides the
        // outcome.
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
        // A failed request outside the main frame, such as a tracking image, leaves the screen
        // open.
        shadowOf(web).getWebViewClient().onReceivedError(web, request("https://tracker.example/pixel.gif", false), error);
        assertFalse(contact.isFinishing());
        // A main-frame failure for the form URL finishes the screen and opens the error page.
        shadowOf(web).getWebViewClient().onReceivedError(web, request("https://www.company.example/app-contact-us.html", true), error);
        assertTrue(contact.isFinishing());
        assertTrue(Host.next(contact) instanceof ErrorPageActivity);
    }

    @Test
    public void dialogsAreDismissedAndDoNotOutliveTheirScreens() throws Exception {
        openMenu("Terms of Use ");
        // By the time the terms screen is returned, the loading dialog it showed has been
        // dismissed.
        assertTrue(shadowOf(ShadowDialog.getLatestDialog()).hasBeenDismissed());

        ActivityController<ContactActivity> contact = Robolectric.buildActivity(ContactActivity.class).setup();
        WebView web = contact.get().findViewById(R.id.webViewContactUs);
        // A page start shows a loading dialog, and destroying the screen must close it so that it
        // does not outlive its activity.
        shadowOf(web).getWebViewClient().onPageStarted(web, "https://www.company.example/app-contact-us.html", null);
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        contact.destroy();
        assertFalse(loading.isShowing());

        // A server that takes the request and never answers keeps the page loading.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            HomeFeedTest.pointApiAt("http://127.0.0.1:" + silent.getLocalPort() + "/");
            ActivityController<TermsNPrivacy> terms = Robolectric.buildActivity(TermsNPrivacy.class,
                    new Intent().putExtra("requesting_for", "terms")).setup();
            loading = ShadowDialog.getLatestDialog();
            assertTrue(loading.isShowing());
            terms.destroy();
            assertFalse(loading.isShowing());
        } finally {
            HomeFeedTest.pointApiAt(Host.server.baseUrl());
        }

        // Offline, the error page shows an alert when built, and destroying the page must close
        // that alert.
        shadowOf((ConnectivityManager) home.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        ActivityController<ErrorPageActivity> offline = Robolectric.buildActivity(ErrorPageActivity.class).setup();
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        offline.destroy();
        assertFalse(alert.isShowing());
    }

    @Test
    public void feedbackWithSubdomainDigitsHyphenAndCapitalsInTheEmailIsPosted() throws Exception {
        Activity feedback = openMenu("Feedback ");
        int before = Host.server.feedback().size();
        submitFeedback(feedback, "Great app", "Jane.Doe@Mail.Example-2.co.uk");
        Host.settle(1500);
        assertEquals(before + 1, Host.server.feedback().size());
        assertEquals("Jane.Doe@Mail.Example-2.co.uk", Host.server.feedback().get(before).get("user_email"));
    }

    @Test
    public void feedbackThatFailsToSendShowsAnErrorAndKeepsTheForm() throws Exception {
        Activity feedback = openMenu("Feedback ");
        ((EditText) feedback.findViewById(R.id.editTextUserFeedback)).setText("Great app");
        HttpServer failing = failing();
        int closed;
        // Binding and at once closing a socket leaves a port where connections are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        try {
            // First no server at all, then one that answers 500.
            for (int port : new int[]{closed, failing.getAddress().getPort()}) {
                HomeFeedTest.pointApiAt("http://127.0.0.1:" + port + "/");
                feedback.findViewById(R.id.btnSubmitFeedback).performClick();
                Host.settle(1500);
                AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
                assertTrue(dialog.isShowing());
                // The dialog shows the resource error message, and the typed text must remain in
                // the form.
                assertEquals(feedback.getString(R.string.text_error_message), shadowOf(dialog).getMessage().toString());
                // Dismissing it ensures the dialog found on the next round is a new one that is
                // showing.
                dialog.dismiss();
                assertFalse(feedback.isFinishing());
                assertEquals("Great app", ((EditText) feedback.findViewById(R.id.editTextUserFeedback)).getText().toString());
            }
        } finally {
            failing.stop(0);
            HomeFeedTest.pointApiAt(Host.server.baseUrl());
        }
    }

    @Test
    public void errorReplyWithoutBodyReachesTheCallerAsAnErrorResponse() throws Exception {
        HttpServer failing = failing();
        try {
            HomeFeedTest.pointApiAt("http://127.0.0.1:" + failing.getAddress().getPort() + "/");
            // Calls the API service directly and runs the request synchronously on this thread.
            Response<ResponseBody> reply = ApiClient.getApiService().postFeedbackData("Great app", "", "1.0.4", "",
                    AppUtils.getAndroidVersion(), AppUtils.getDeviceName(), AppUtils.currentDateTime()).execute();
            // Retrofit hands a non-2xx reply back as a Response instead of throwing, here with
            // code 500 and an empty error body.
            assertEquals(500, reply.code());
            assertEquals("", reply.errorBody().string());
        } finally {
            failing.stop(0);
            HomeFeedTest.pointApiAt(Host.server.baseUrl());
        }
    }

    @Test
    public void clockStyleDurationShowsItsOwnMinutesAndSeconds() {
        // notificationsEnabled is static, so it is restored in finally whatever the assertion
        // does.
        AppConfig.notificationsEnabled = false;
        try {
            // 155000 ms is 155 s, which is 2 minutes and 35 seconds, with the minutes padded to
            // two digits.
            assertEquals("02:35", AppUtils.formatDuration(155000));
        } finally {
            AppConfig.notificationsEnabled = true;
        }
    }
}
