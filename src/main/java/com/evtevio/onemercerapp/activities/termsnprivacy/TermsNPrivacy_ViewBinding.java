/*
 * Looks up the view R.id.llTermsNPrivacy in the given root and assigns it to the activity's
 * container field. unbind clears the field again. findRequiredViewAsType throws if that view is
 * absent or is not a LinearLayout.
 */
package com.evtevio.onemercerapp.activities.termsnprivacy;

import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.evtevio.onemercerapp.R;

public class TermsNPrivacy_ViewBinding implements Unbinder {
    private TermsNPrivacy target;

    public TermsNPrivacy_ViewBinding(TermsNPrivacy target, View source) {
        this.target = target;

        target.linearLayoutTermsNPrivacy = Utils.findRequiredViewAsType(source, R.id.llTermsNPrivacy, "field 'linearLayoutTermsNPrivacy'", LinearLayout.class);
    }

    @Override
    public void unbind() {
        TermsNPrivacy target = this.target;
        // The target is set to null before the fields are cleared, so a second unbind throws
        // instead of silently doing nothing.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.linearLayoutTermsNPrivacy = null;
    }
}
