/*
 * Binds the saved-for-later screen's heading, tab layout and pager to its fields and clears them
 * on unbind. Each lookup is required to exist in source, and a second unbind throws because the
 * first one clears target.
 */
package com.evtevio.onemercerapp.activities.savedforlater;

import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.evtevio.onemercerapp.R;

public class SaveForLaterAct_ViewBinding implements Unbinder {
  private SaveForLaterAct target;

  /**
   * source must be the view that holds the screen's content, so the layout has to be set before
   * binding, as onCreate does.
   */
  public SaveForLaterAct_ViewBinding(SaveForLaterAct target, View source) {
    this.target = target;

    target.saveForLaterHeadingTextView = Utils.findRequiredViewAsType(source, R.id.saveForLaterHeadingTextView, "field 'saveForLaterHeadingTextView'", TextView.class);
    target.tabLayout = Utils.findRequiredViewAsType(source, R.id.tabLayout, "field 'tabLayout'", TabLayout.class);
    target.viewPager = Utils.findRequiredViewAsType(source, R.id.viewPager, "field 'viewPager'", ViewPager.class);
  }

  @Override
  public void unbind() {
    SaveForLaterAct target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.saveForLaterHeadingTextView = null;
    target.tabLayout = null;
    target.viewPager = null;
  }
}
