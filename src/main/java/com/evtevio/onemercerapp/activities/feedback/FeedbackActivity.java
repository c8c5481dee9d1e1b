/*
 * Collects free-text feedback and an optional email address and posts them to the server. onCreate
 * binds the form, applies fonts and logs three analytics events for the screen and the start of
 * the form. The submit button checks the email, then sends the text with device and OS details
 * through ApiClient. A successful response replaces this screen with ThankYouActivity. An error
 * status or a network failure leaves the form as typed and shows an error dialog.
 */
package com.evtevio.onemercerapp.activities.feedback;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnTouch;

import com.evtevio.onemercerapp.R;
import com.evtevio.onemercerapp.activities.BaseActivity;
import com.evtevio.onemercerapp.activities.thankyou.ThankYouActivity;
import com.evtevio.onemercerapp.analytics.Analytics;
import com.evtevio.onemercerapp.network.ApiClient;
import com.evtevio.onemercerapp.util.AlertManager;
import com.evtevio.onemercerapp.util.AppUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.HashMap;

import okhttp3.ResponseBody;

public class FeedbackActivity extends BaseActivity {

    /**
     * Set to this activity in onCreate; fonts, dialogs and the thank-you intent use it, including
     * inside the network callbacks.
     */
    private Context context;
    @BindView(R.id.txtViewFeedbackTitle) TextView txtViewFeedbackTitle;
    @BindView(R.id.txtViewFeedbackSubTitle) TextView txtViewFeedbackSubTitle;
    @BindView(R.id.editTextUserFeedback) EditText editTextUserFeedback;
    @BindView(R.id.editTextUserEmail) EditText editTextUserEmail;
    @BindView(R.id.btnSubmitFeedback) Button btnSubmitFeedback;
    @BindView(R.id.txtViewFeedbackTnC) TextView txtViewFeedbackTnC;

    /**
     * Sets fonts on every form view. Requires context to be set and the views to be bound.
     */
    private void applyFonts() {
        txtViewFeedbackTitle.setTypeface(AppUtils.loadSemiBoldFont(context));
        txtViewFeedbackSubTitle.setTypeface(AppUtils.loadSemiBoldFont(context));
        editTextUserFeedback.setTypeface(AppUtils.loadRegularFont(context));
        editTextUserEmail.setTypeface(AppUtils.loadRegularFont(context));
        btnSubmitFeedback.setTypeface(AppUtils.loadSemiBoldFont(context));
        txtViewFeedbackTnC.setTypeface(AppUtils.loadRegularFont(context));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before setContext and applyFonts, which both read it.
        context = this;
        setContentLayout(R.layout.activity_feedback);
        setToolbarMode(false, "");
        setContext(context);

        // Binding comes after setContentLayout so the views exist, and before applyFonts, which
        // reads the bound fields.
        ButterKnife.bind(this);
        applyFonts();

        HashMap<String, Object> param = new HashMap<>();
        param.put("feedback_screen_cd", "Feedback_screen");
        Analytics.trackEvent("Feedback_screen", param);

        HashMap<String, Object> screenParams = new HashMap<>();
        screenParams.put("screen_views_cd", "Feedback_screen");
        Analytics.trackView("Screen_views", screenParams);

        HashMap<String, Object> formParams = new HashMap<>();
        formParams.put("feeedback_form_started_cd", "Feedback_screen");
        Analytics.trackView("Feedback_form_started", formParams);

    }

    // Lets the feedback field scroll inside its scrolling parent
    @OnTouch(R.id.editTextUserFeedback)
    boolean onUserFeedbackFocusChange(View v, MotionEvent event) {

        // Without this, a scrolling ancestor could take over a vertical drag meant for the
        // multi-line field. Returning false leaves the touch to the EditText itself, so cursor
        // placement and text scrolling still work.
        v.getParent().requestDisallowInterceptTouchEvent(true);
        return false;
    }

    @OnClick(R.id.btnSubmitFeedback)
    void submitUserFeedback() {

        // The email is optional: an empty field passes, and a filled field must pass
        // AppUtils.isValidEmail. For example, an empty field sends the form, while a value that
        // isValidEmail rejects shows the invalid-address dialog and sends nothing.
        if (TextUtils.isEmpty(editTextUserEmail.getText().toString()) || (!TextUtils.isEmpty(editTextUserEmail.getText().toString()) && AppUtils.isValidEmail(editTextUserEmail.getText().toString()))) {  //Valid
            HashMap<String, Object> param = new HashMap<>();
            param.put("feedback_form_submitted_cd", "Feedback_form_submitted");
            Analytics.trackView("Feedback_form_submitted", param);

            // Both fields are trimmed before sending; the feedback text itself is not checked, so
            // an empty message is still posted.
            final Call<ResponseBody> userFeedbackResponseCall = ApiClient.getApiService().postFeedbackData(editTextUserFeedback.getText().toString().trim(),
                    editTextUserEmail.getText().toString().trim(), "1.0.4",
                    "", AppUtils.getAndroidVersion(), AppUtils.getDeviceName(),
                    AppUtils.currentDateTime());
            // enqueue runs the request off the main thread, and Retrofit on Android delivers these
            // callbacks on the main thread, so they may show dialogs and start activities.
            userFeedbackResponseCall.enqueue(new Callback<ResponseBody>() {

                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    // An error status is a failed send: the form stays, as on a network failure.
                    if (!response.isSuccessful()) {
                        AlertManager.showDialog(context, "Error", getString(R.string.text_error_message), "Ok", null);
                        return;
                    }
                    // String.valueOf turns a null body into the text "null" instead of throwing.
                    AppUtils.log("Feedback, API Success:" + String.valueOf(response.body()), Log.VERBOSE);
                    Intent intent = new Intent(context, ThankYouActivity.class);
                    // Sends IS_FEEDBACK=true in the intent for ThankYouActivity to read.
                    intent.putExtra("IS_FEEDBACK", true);
                    overridePendingTransition(0, 0);
                    startActivity(intent);
                    // finish means pressing back on the thank-you page does not return to the
                    // submitted form.
                    finish();
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    AppUtils.log("Feedback, API Fail:" + t.toString(), Log.ERROR);
                    // The form keeps what was typed, so the user can send it again.
                    AlertManager.showDialog(context, "Error", getString(R.string.text_error_message), "Ok", null);
                }
            });
        } else {    //In-Valid
            // Nothing is sent, and both fields keep what was typed.
            AlertManager.showDialog(context, "Error", "Please enter a valid email address", "Ok", null);
        }
    }
}
