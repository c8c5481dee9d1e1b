/*
 * Displays either the terms page or the privacy page, depending on the "requesting_for" launch
 * extra. onCreate logs analytics and passes that value to fetchContent. fetchContent shows a
 * progress dialog and requests the page asynchronously through the Retrofit API service. On a
 * usable response, it turns each page item into an image or text view and appends it to the bound
 * linear layout. A null body, a "404" response code or a network failure opens the error page
 * instead, and onDestroy dismisses a dialog that is still showing.
 */
package com.evtevio.onemercerapp.activities.termsnprivacy;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.evtevio.onemercerapp.R;
import com.evtevio.onemercerapp.activities.BaseActivity;
import com.evtevio.onemercerapp.analytics.Analytics;
import com.evtevio.onemercerapp.articleui.ContentViewFactory;
import com.evtevio.onemercerapp.articlemodel.ArticleContentItem;
import com.evtevio.onemercerapp.privacy.PrivacyPageResponse;
import com.evtevio.onemercerapp.network.ApiClient;
import com.evtevio.onemercerapp.util.AppUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.HashMap;

public class TermsNPrivacy extends BaseActivity {

    private Context context;
    /**
     * "terms" in any case selects the terms screen name; any other non-empty value is logged as
     * privacy and sent to the API unchanged.
     */
    private String requestType;
    private ProgressDialog progressDialog;
    /**
     * Holds the latest response body; it is assigned only in the response callback.
     */
    private PrivacyPageResponse termsModel;
    /**
     * Builds one view per content item from its content, type and style.
     */
    private ContentViewFactory viewBuilder;
    private Bundle extras;
    /**
     * Filled by ButterKnife.bind; content views are appended to it in response order.
     */
    @BindView(R.id.llTermsNPrivacy)
    LinearLayout linearLayoutTermsNPrivacy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContext(context);

        setContentLayout(R.layout.activity_terms_n_privacy);
        setToolbarMode(false, "");

        // Runs after setContentLayout, so the container exists when its id is looked up.
        ButterKnife.bind(this);
        extras = getIntent().getExtras();
        viewBuilder = new ContentViewFactory(context);

        if (extras != null) {
            // A missing key gives "", and then no request is made, so the screen stays empty.
            requestType = extras.getString("requesting_for", "");
            if (!TextUtils.isEmpty(requestType)) {
                HashMap<String, Object> termsPrivacyEvent = new HashMap<>();
                HashMap<String, Object> screenViews= new HashMap<>();
                // The privacy name is the default and is replaced only for "terms"; for example,
                // "TERMS" becomes Terms_screen, while "privacy" or any other value stays
                // Privacy_policy_screen.
                String screenName="Privacy_policy_screen";
                if (requestType.equalsIgnoreCase("terms")) {
                    termsPrivacyEvent.put("terms_screen_cd", "Terms_screen");
                    Analytics.trackEvent("Terms_screen", termsPrivacyEvent);
                    screenName="Terms_screen";

                } else {
                    termsPrivacyEvent.put("privacy_policy_screen_cd", "Privacy_policy_screen");
                    Analytics.trackEvent("Privacy_policy_screen", termsPrivacyEvent);

                }
                screenViews.put("screen_views_cd",screenName);
                Analytics.trackView("Screen_views",screenViews);
                // The raw extra value is sent to the API without being lowercased.
                fetchContent(requestType);
            }
        }

    }


    /****
     *
     * Loads the terms or privacy page and adds its content views.
     *
     **/
    private void fetchContent(String requestType) {
        progressDialog = new ProgressDialog(context);
        // Not cancelable, so it stays up until a callback dismisses it; both callbacks do so first.
        progressDialog.setCancelable(false);
        progressDialog.show();

        // enqueue returns at once; on Android, Retrofit delivers both callbacks on the main
        // thread, so they can touch views directly.
        ApiClient.getApiService().getPrivacyTnC(requestType).enqueue(new Callback<PrivacyPageResponse>() {
            @Override
            public void onResponse(Call<PrivacyPageResponse> call, Response<PrivacyPageResponse> response) {

                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // Retrofit returns a null body for non-2xx HTTP responses, which then takes the
                // null branch below.
                termsModel = response.body();
                if (termsModel != null) {
                    // The response code is compared as a string, and only "404" is treated as
                    // missing; any other code still renders the items.
                    if (!termsModel.getResponseCode().equalsIgnoreCase(String.valueOf(404))) {
                        for (int i = 0; i < termsModel.getPageInfo().size(); i++) {
                            View contentView = null;
                            ArticleContentItem contentItem = termsModel.getPageInfo().get(i);
                            String itemType = contentItem.getType();
                            // Image types are cast to ImageView, while video and button items are
                            // skipped; every other type is cast to TextView, so the factory must
                            // return a TextView for them or the cast throws ClassCastException.
                            if (itemType.equalsIgnoreCase("article_image") || itemType.equalsIgnoreCase("img")) {
                                contentView = (ImageView) viewBuilder.createContentView(contentItem.getContent(), contentItem.getType(), contentItem.getStyle());
                            } else if (itemType.equalsIgnoreCase("video") || itemType.equalsIgnoreCase("button")) {
                                continue;
                            } else {
                                contentView = (TextView) viewBuilder.createContentView(contentItem.getContent(), contentItem.getType(), contentItem.getStyle());
                            }
                            linearLayoutTermsNPrivacy.addView(contentView);
                        }
                    } else {
                        // The error page receives the string "404" as its message.
                        AppUtils.openErrorPage(TermsNPrivacy.this, String.valueOf(404));
                    }
                } else {
                    AppUtils.openErrorPage(TermsNPrivacy.this, "termsNPrivacyModel is null");
                }
            }

            @Override
            public void onFailure(Call<PrivacyPageResponse> call, Throwable t) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // The failure is reported as the throwable's toString(), meaning its class name
                // plus its message.
                AppUtils.openErrorPage(TermsNPrivacy.this, t.toString());
            }
        });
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
