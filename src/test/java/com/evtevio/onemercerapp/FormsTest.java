package com.evtevio.onemercerapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.view.View;
import android.webkit.WebView;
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

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 11-13: Contact Us, Feedback and Terms of Use / Privacy Policy, opened from the side menu. */
@RunWith(RobolectricTestRunner.class)
public class FormsTest {
    private Activity home;

    @Before
    public void startApp() throws Exception {
        Host.start();
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        home = Host.next(Host.launch(launcher));
        assertTrue(home instanceof HomeScreenActivity);
    }

    /** Clicks the side menu row with this title and follows the screen it opens. */
    private Activity openMenu(String title) throws Exception {
        ListView list = home.findViewById(R.id.left_drawer);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView heading = row.findViewById(R.id.titleHeading);
            if (heading != null && heading.getText().toString().equals(title)) {
                row.performClick();
                return Host.next(home);
            }
        }
        throw new AssertionError("no menu row " + title);
    }

    @Test
    public void contactUsFormMovesToThankYouWhenSubmitted() throws Exception {
        Activity contact = openMenu("Contact Us ");
        assertTrue(contact instanceof ContactActivity);
        WebView web = contact.findViewById(R.id.webViewContactUs);
        assertEquals("https://www.company.example/app-contact-us.html", shadowOf(web).getLastLoadedUrl());

        // The form's own page loads without leaving; its thank-you page moves on.
        shadowOf(web).getWebViewClient().onPageStarted(web, "https://www.company.example/app-contact-us.html", null);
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
        int before = Host.server.feedback().size();
        ((EditText) feedback.findViewById(R.id.editTextUserFeedback)).setText("  Great app  ");
        ((EditText) feedback.findViewById(R.id.editTextUserEmail)).setText("jane.doe@example.com");
        feedback.findViewById(R.id.btnSubmitFeedback).performClick();
        Host.settle(1500);

        assertEquals(before + 1, Host.server.feedback().size());
        Map<String, String> sent = Host.server.feedback().get(before);
        assertEquals("Great app", sent.get("user_feedback"));
        assertEquals("jane.doe@example.com", sent.get("user_email"));
        assertEquals("1.0.4", sent.get("app_version"));
        assertEquals("", sent.get("iOS_version"));
        assertEquals("Android VANILLA_ICE_CREAM", sent.get("android_version"));
        assertEquals(Build.MANUFACTURER + " " + Build.MODEL, sent.get("device_type"));
        assertTrue(sent.get("time_stamp"), sent.get("time_stamp").matches("\\w+,\\w+ \\d{1,2} \\d{4} \\d\\d:\\d\\d \\w+"));

        Activity thanks = Host.next(feedback);
        assertTrue(thanks instanceof ThankYouActivity);
        assertTrue(Host.describe(thanks), Host.describe(thanks).contains("Thank you for your feedback."));
        thanks.findViewById(R.id.btnGoToHome).performClick();
        assertTrue(thanks.isFinishing());
        assertTrue(Host.next(thanks) instanceof HomeScreenActivity);
    }

    @Test
    public void feedbackWithInvalidEmailShowsErrorAndSendsNothing() throws Exception {
        Activity feedback = openMenu("Feedback ");
        int before = Host.server.feedback().size();
        ((EditText) feedback.findViewById(R.id.editTextUserFeedback)).setText("Great app");
        ((EditText) feedback.findViewById(R.id.editTextUserEmail)).setText("jane.doe@");
        feedback.findViewById(R.id.btnSubmitFeedback).performClick();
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
        assertEquals(5, ((LinearLayout) terms.findViewById(R.id.llTermsNPrivacy)).getChildCount());

        Activity privacy = openMenu("Privacy Policy ");
        assertTrue(privacy instanceof TermsNPrivacy);
        shown = Host.describe(privacy);
        assertTrue(shown, shown.contains("Privacy Policy\n") && shown.contains("we use it only to reply to you."));
    }
}
