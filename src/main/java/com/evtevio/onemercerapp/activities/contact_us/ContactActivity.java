package com.evtevio.onemercerapp.activities.contact_us;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.evtevio.onemercerapp.R;
import com.evtevio.onemercerapp.activities.BaseActivity;
import com.evtevio.onemercerapp.activities.thankyou.ThankYouActivity;
import com.evtevio.onemercerapp.analytics.Analytics;
import com.evtevio.onemercerapp.util.AppUtils;

import java.util.HashMap;

/**
 * Shows the contact form in a WebView and moves to ThankYouActivity as soon as the form's
 * thank-you page starts loading.
 */
public class ContactActivity extends BaseActivity {

    /**
     * Bind Views.
     */
    @BindView(R.id.webViewContactUs)
    WebView webView;

    /**
     * Initialization of Global Variables.
     */
    private Context context;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Creating the Context Instance.
        context = this;

        setContext(context);
        setContentLayout(R.layout.activity_contact_us);

        // Binding the View Items.
        ButterKnife.bind(this);

        // The WebView is only configured and loaded when a network is available. When offline, the
        // error page opens and the WebView is never given a URL.
        if (AppUtils.isNetworkAvailable(context)) {
            setupWebView();
        } else {
            // Opening Error Page if No-Network Issue Occurred.
            AppUtils.openErrorPage(ContactActivity.this, "Device Offline");
        }

        // Tracking Contact Us Screen View
        HashMap<String, Object> screenViews = new HashMap<>();
        // These three analytics calls run on every onCreate, including when the device is offline.
        screenViews.put("screen_views_cd", "Contact_us_screen");
        Analytics.trackView("Screen_views", screenViews);

        // Tracking the Contact Us Screen as Event
        HashMap<String, Object> events = new HashMap<>();
        events.put("contact_us_screen_cd", "Contact_us_screen");
        Analytics.trackEvent("Contact_us_screen", events);

        // Tracking Form Started
        HashMap<String, Object> formStarted = new HashMap<>();
        formStarted.put("contact_us_form_started_cd", "Contact_us_screen");
        Analytics.trackView("Contact_us_form_started", formStarted);
    }

    /**
     * Method is responsible to initiate the web-view or load the local error page if
     * there is any error from connectivity or any other issue.
     */
    private void setupWebView() {

        // Initializing the Progress Dialog.
        progressDialog = new ProgressDialog(context);
        // The dialog cannot be cancelled, so it only goes away through the dismiss calls in the
        // page callbacks below, or in onDestroy.
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getResources().getString(R.string.message_please_wait));

        // Setting up the Web View Properties and Settings.
        webView.setWebViewClient(new WebViewClient() {

            // This can fire several times for one visible page. The isShowing check makes repeat
            // calls harmless.
            @Override
            public void onPageFinished(WebView view, String url) {
                // Dismiss Dialog on Page Load Finish.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            // This fires for every navigation inside the WebView, so the dialog reappears on each
            // page change or redirect.
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Show Dialog on Page Load Start.
                progressDialog.show();

                // The whole URL must match, ignoring case. A query string, fragment or other host
                // keeps the user on the web form.
                if (url.equalsIgnoreCase("https://www.company.example/content/site/global/all/en/app-thank-you.html")) {

                    // Form Submitted Tracking
                    Analytics.trackView("Contact_us_submitted", null);
                    HashMap<String, Object> formSubmitted = new HashMap<>();
                    formSubmitted.put("contact_us_form_submitted_cd", "Contact_us_submitted");
                    Analytics.trackView("Contact_us_submitted", formSubmitted);

                    // The dialog was shown a few lines above, so it is dismissed before this
                    // activity finishes.
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    // finish() removes the form from the back stack, so Back from the thank-you
                    // screen does not return to the submitted form.
                    Intent intent = new Intent(context, ThankYouActivity.class);
                    intent.putExtra("IS_CONTACT_US", true);
                    startActivity(intent);
                    finish();
                }
            }

            // This callback also fires for failing subresources; only a failing main page opens
            // the error page.
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (!request.isForMainFrame()) return;
                // Handle Web View Exceptions/ Errors.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // Open Error Page in Case of Exception in Web View
                AppUtils.openErrorPage(ContactActivity.this, (" WebResourceError : " + error.toString()));
            }

            // Returning the default lets the WebView load links itself, which keeps the thank-you
            // navigation inside it where onPageStarted can see it.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return super.shouldOverrideUrlLoading(view, request);
            }
        });

        // Third-party cookies are enabled for this WebView only.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);

        // Loading the Contact Us - URL from Web View
        webView.loadUrl("https://www.company.example/app-contact-us.html");
        webView.getSettings().setJavaScriptEnabled(true);
    }

    @Override
    protected void onDestroy() {
        // A dialog still showing would leak its window with this activity.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }
}
