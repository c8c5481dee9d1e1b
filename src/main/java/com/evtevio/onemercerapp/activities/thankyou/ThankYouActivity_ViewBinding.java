/*
 * Wires ThankYouActivity to its layout by assigning the title, message and button fields from the
 * given root. It also routes clicks on the home button to onGoToHomeClick. The button is kept in
 * its own field, so unbind can remove the listener after nulling the activity's fields. unbind can
 * run only once.
 */
package com.evtevio.onemercerapp.activities.thankyou;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.evtevio.onemercerapp.R;

public class ThankYouActivity_ViewBinding implements Unbinder {
    private ThankYouActivity target;

    /**
     * A separate reference to the button, so unbind can detach its listener even after
     * target.navigateToHome is set to null.
     */
    private View viewGoToHome;

    public ThankYouActivity_ViewBinding(final ThankYouActivity target, View source) {
        this.target = target;

        View view;
        target.thankYouTitle = Utils.findRequiredViewAsType(source, R.id.txtViewThankYouTitle, "field 'thankYouTitle'", TextView.class);
        target.thankYouMessage = Utils.findRequiredViewAsType(source, R.id.txtViewThankYouMessage, "field 'thankYouMessage'", TextView.class);
        // The button is found once and then cast; one lookup serves both the field and the click
        // listener.
        view = Utils.findRequiredView(source, R.id.btnGoToHome, "field 'navigateToHome' and method 'onGoToHomeClick'");
        target.navigateToHome = Utils.castView(view, R.id.btnGoToHome, "field 'navigateToHome'", Button.class);
        viewGoToHome = view;
        // The debouncing listener suppresses rapid repeat clicks, so a double tap does not start
        // the home screen twice.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onGoToHomeClick();
            }
        });
    }

    @Override
    public void unbind() {
        ThankYouActivity target = this.target;
        // The same single-use rule applies: a second call finds target null and throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.thankYouTitle = null;
        target.thankYouMessage = null;
        target.navigateToHome = null;

        // Removing the listener releases the anonymous listener's reference to the activity.
        viewGoToHome.setOnClickListener(null);
        viewGoToHome = null;
    }
}
