/*
 * Confirmation screen shown after a submission. onCreate binds the views, applies the bold and
 * regular fonts, and chooses the message text from the launch extras. It also logs an event and a
 * screen view. The home button opens the home screen without animation and finishes this screen,
 * so Back does not return to it.
 */
package com.evtevio.onemercerapp.activities.thankyou;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.evtevio.onemercerapp.R;
import com.evtevio.onemercerapp.activities.BaseActivity;
import com.evtevio.onemercerapp.activities.dashboard.HomeScreenActivity;
import com.evtevio.onemercerapp.analytics.Analytics;
import com.evtevio.onemercerapp.util.AppUtils;

import java.util.HashMap;

public class ThankYouActivity extends BaseActivity {

    private Context context;

    @BindView(R.id.txtViewThankYouTitle)
    TextView thankYouTitle;
    @BindView(R.id.txtViewThankYouMessage)
    TextView thankYouMessage;
    @BindView(R.id.btnGoToHome)
    Button navigateToHome;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;

        setContentLayout(R.layout.activity_thank_you);
        hideToolbar(false);
        setContext(context);
        // Must run before applyFonts and setupMessage, which use the bound views and would
        // hit null fields otherwise.
        ButterKnife.bind(this);

        applyFonts();
        // Depends on the bind above, because it writes to thankYouMessage.
        setupMessage();

        //logEvent
        HashMap<String, Object> thankYouEvent = new HashMap<>();
        thankYouEvent.put("thank_you_screen_cd", "Thank_you_screen");
        // The event and the screen view are tracked separately, each with its own single-entry
        // map.
        Analytics.trackEvent("Thank_you_screen",thankYouEvent);
        //Screen View
        HashMap<String, Object> screen= new HashMap<>();
        screen.put("screen_views_cd","Thank_you_screen");
        Analytics.trackView("Screen_views",screen);
    }

    /************
     * Apply fonts to the title, message and button.
     * ********/


    private void applyFonts() {

        thankYouTitle.setTypeface(AppUtils.loadBoldFont(context));
        thankYouMessage.setTypeface(AppUtils.loadRegularFont(context));
        navigateToHome.setTypeface(AppUtils.loadRegularFont(context));
    }

    /***
     * Setup message to differentiate the message for Contact us sceen and the feedback screen.
     */

    private void setupMessage() {
        // Only whether the key exists is checked, not its value. The contact-us key wins when both
        // are present, and with neither key the message keeps the text it already had.
        if (getIntent().hasExtra("IS_CONTACT_US")) {
            thankYouMessage.setText(getResources().getString(R.string.contact_us_thank_you));
        } else if (getIntent().hasExtra("IS_FEEDBACK")) {
            thankYouMessage.setText(getResources().getString(R.string.feedback_thank_you));
        }
    }

    @OnClick(R.id.btnGoToHome)
    void onGoToHomeClick() {
        Intent intent = new Intent(context, HomeScreenActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        overridePendingTransition(0, 0);
        startActivity(intent);
        // Finishing drops this screen from the back stack, so Back from home does not reopen it.
        finish();
    }
}
