/*
 * Connects ErrorPageActivity's annotated fields to the views under source and routes the home
 * button's clicks to navigateToHomePage; unbind reverses this. Every lookup runs in the
 * constructor, so a layout missing any of these IDs fails at bind time with an exception that
 * names the field. The button view is kept so its listener can be removed later.
 */
package com.evtevio.onemercerapp.activities.error_page;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.evtevio.onemercerapp.R;

public class ErrorPageActivity_ViewBinding implements Unbinder {
  private ErrorPageActivity target;

  /**
   * Kept only so unbind can detach the click listener.
   */
  private View viewGoToHome;

  public ErrorPageActivity_ViewBinding(final ErrorPageActivity target, View source) {
    this.target = target;

    View view;
    target.imgViewErrorPageImage = Utils.findRequiredViewAsType(source, R.id.imgViewErrorPageImage, "field 'imgViewErrorPageImage'", ImageView.class);
    target.txtViewErrorPageOhNo = Utils.findRequiredViewAsType(source, R.id.txtViewErrorPageOhNo, "field 'txtViewErrorPageOhNo'", TextView.class);
    target.txtViewErrorPageMessage = Utils.findRequiredViewAsType(source, R.id.txtViewErrorPageMessage, "field 'txtViewErrorPageMessage'", TextView.class);
    // The description names both the field and the method, so the exception for a missing view
    // says what needed it.
    view = Utils.findRequiredView(source, R.id.btnErrorPageGoToHome, "field 'btnErrorPageGoToHome' and method 'navigateToHomePage'");
    target.btnErrorPageGoToHome = Utils.castView(view, R.id.btnErrorPageGoToHome, "field 'btnErrorPageGoToHome'", Button.class);
    viewGoToHome = view;
    // DebouncingOnClickListener drops a repeat click that arrives before the first one has been
    // handled, so a quick double tap does not open the home screen twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.navigateToHomePage();
      }
    });
  }

  @Override
  public void unbind() {
    ErrorPageActivity target = this.target;
    // Target is nulled on the first call, so a second unbind throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.imgViewErrorPageImage = null;
    target.txtViewErrorPageOhNo = null;
    target.txtViewErrorPageMessage = null;
    target.btnErrorPageGoToHome = null;

    viewGoToHome.setOnClickListener(null);
    viewGoToHome = null;
  }
}
