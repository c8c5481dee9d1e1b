/*
 * Shows an error screen with a heading, a message and a button back to the home screen, and
 * records analytics about it. onCreate sets the layout, binds the views and applies fonts, then
 * branches on network state. With no connection it hides the error content and shows an offline
 * dialog. With a connection it logs which screen and error type sent the user here, read from the
 * launching intent's extras. Back navigation checks the shared AppConfig.offlineMode flag to
 * choose between going home and simply closing, and the dialog is kept in a field so onDestroy can
 * dismiss it.
 */
package com.evtevio.onemercerapp.activities.error_page;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.evtevio.onemercerapp.R;
import com.evtevio.onemercerapp.activities.BaseActivity;
import com.evtevio.onemercerapp.activities.dashboard.HomeScreenActivity;
import com.evtevio.onemercerapp.analytics.Analytics;
import com.evtevio.onemercerapp.util.AppConfig;
import com.evtevio.onemercerapp.util.AppUtils;

import java.util.HashMap;

public class ErrorPageActivity extends BaseActivity {

    /**
     * Set to this activity in onCreate; the font loaders and the home-screen intent use it.
     */
    private Context context;
    /**
     * Holds the offline dialog; it stays null unless showOfflineAlert ran, which is why onDestroy
     * checks for null before isShowing.
     */
    private AlertDialog alert;
    @BindView(R.id.imgViewErrorPageImage) ImageView imgViewErrorPageImage;
    @BindView(R.id.txtViewErrorPageOhNo) TextView txtViewErrorPageOhNo;
    @BindView(R.id.txtViewErrorPageMessage) TextView txtViewErrorPageMessage;
    @BindView(R.id.btnErrorPageGoToHome) Button btnErrorPageGoToHome;

    /**
     * Applies fonts to the heading, message and home button. Call it only after context is set
     * and ButterKnife has bound the views.
     */
    private void applyFonts() {
        txtViewErrorPageOhNo.setTypeface(AppUtils.loadBoldFont(context));
        txtViewErrorPageMessage.setTypeface(AppUtils.loadRegularFont(context));
        btnErrorPageGoToHome.setTypeface(AppUtils.loadSemiBoldFont(context));
    }

    // Hides the error content and shows the offline alert
    private void showOfflineAlert(){
        // INVISIBLE rather than GONE keeps the views' space in the layout, so the screen behind
        // the dialog does not reflow.
        imgViewErrorPageImage.setVisibility(View.INVISIBLE);
        txtViewErrorPageOhNo.setVisibility(View.INVISIBLE);
        txtViewErrorPageMessage.setVisibility(View.INVISIBLE);
        btnErrorPageGoToHome.setVisibility(View.INVISIBLE);

        AlertDialog.Builder builder = new AlertDialog.Builder(ErrorPageActivity.this, R.style.AlertDialogTheme);
        // The back key or a touch outside the dialog also closes it.
        builder.setCancelable(true);
        builder.setTitle(R.string.offline_alert_title);
        builder.setMessage(R.string.offline_alert_message);
        // The listener does nothing, so pressing OK only closes the dialog and the error content
        // stays hidden.
        builder.setPositiveButton(R.string.text_ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        alert = builder.create();
        alert.show();
        // AlertDialog creates its buttons only in show(), so getButton must come after it; called
        // earlier it returns null.
        Button positiveButton = alert.getButton(AlertDialog.BUTTON_POSITIVE);
        // The cast expects the dialog theme to lay out its buttons in a LinearLayout; setting
        // CENTER gravity then centres the OK button.
        LinearLayout.LayoutParams positiveButtonLL = (LinearLayout.LayoutParams) positiveButton.getLayoutParams();
        positiveButtonLL.gravity = Gravity.CENTER;
        positiveButton.setLayoutParams(positiveButtonLL);
    }

    @OnClick(R.id.btnErrorPageGoToHome)
    void navigateToHomePage() {
        // finish removes the error page, so pressing back on the home screen does not return here.
        startActivity(new Intent(context, HomeScreenActivity.class));
        finish();
    }

    @Override
    public void onBackPressed() {

        // The flag is cleared before leaving, so the screens that follow no longer see offline
        // mode. When the flag is false, back just closes this page and returns to whatever
        // launched it.
        if (AppConfig.offlineMode) {
            AppConfig.offlineMode = false;

            navigateToHomePage();
        } else {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before setContext and applyFonts, which both use context.
        context = this;

        setContentLayout(R.layout.activity_error_page);
        setToolbarMode(false, "");
        setContext(context);

        // Bind after setContentLayout so the views exist. applyFonts reads the bound fields.
        ButterKnife.bind(this);

        // Logged on every open, whether or not the offline path is taken.
        HashMap<String, Object> param = new HashMap<>();
        param.put("error_screen_cd", "Error_screen");
        Analytics.trackEvent("Error_screen", param);

        applyFonts();

        // The offline path sends no Error_count event.
        if (!AppUtils.isNetworkAvailable(context)) {
            showOfflineAlert();
        } else {

            Bundle bundle = getIntent().getExtras();
            // With no extras no Error_count event is sent; when extras exist but a key is missing,
            // that value is sent as an empty string.
            if (bundle != null) {
                HashMap<String, Object> errorParams = new HashMap<>();
                errorParams.put("error_previous_screen_cd", bundle.getString("SELECT_SCREEN", ""));
                errorParams.put("error_type_cd", bundle.getString("ERROR_PAGE_ERROR_TYPE", ""));
                Analytics.trackEvent("Error_count", errorParams);
            }


        }
    }

    @Override
    protected void onDestroy() {
        // A dialog still showing would leak its window with this activity.
        if (alert != null && alert.isShowing()) {
            alert.dismiss();
        }
        super.onDestroy();
    }
}
