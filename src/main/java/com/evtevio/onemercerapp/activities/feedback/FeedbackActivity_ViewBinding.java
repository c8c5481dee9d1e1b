/*
 * Fills FeedbackActivity's annotated fields from the views under source and attaches two
 * listeners: touches on the feedback field go to onUserFeedbackFocusChange, and clicks on the
 * submit button go to submitUserFeedback. All six lookups run in the constructor, so a layout
 * missing any of these IDs fails at bind time with an exception that names the field. unbind
 * clears the fields and detaches both listeners, and may be called only once.
 */
package com.evtevio.onemercerapp.activities.feedback;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.evtevio.onemercerapp.R;

public class FeedbackActivity_ViewBinding implements Unbinder {
  private FeedbackActivity target;

  /**
   * Kept so unbind can detach the touch listener.
   */
  private View viewUserFeedback;

  /**
   * Kept so unbind can detach the click listener.
   */
  private View viewSubmitFeedback;

  /**
   * Silences the lint warning about a touch listener on a view that does not call performClick.
   */
  @SuppressLint("ClickableViewAccessibility")
  public FeedbackActivity_ViewBinding(final FeedbackActivity target, View source) {
    this.target = target;

    View view;
    target.txtViewFeedbackTitle = Utils.findRequiredViewAsType(source, R.id.txtViewFeedbackTitle, "field 'txtViewFeedbackTitle'", TextView.class);
    target.txtViewFeedbackSubTitle = Utils.findRequiredViewAsType(source, R.id.txtViewFeedbackSubTitle, "field 'txtViewFeedbackSubTitle'", TextView.class);
    view = Utils.findRequiredView(source, R.id.editTextUserFeedback, "field 'editTextUserFeedback' and method 'onUserFeedbackFocusChange'");
    target.editTextUserFeedback = Utils.castView(view, R.id.editTextUserFeedback, "field 'editTextUserFeedback'", EditText.class);
    viewUserFeedback = view;
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View touched, MotionEvent event) {
        // The target's return value decides whether the touch is consumed; it returns false, so
        // the EditText still handles the event.
        return target.onUserFeedbackFocusChange(touched, event);
      }
    });
    target.editTextUserEmail = Utils.findRequiredViewAsType(source, R.id.editTextUserEmail, "field 'editTextUserEmail'", EditText.class);
    view = Utils.findRequiredView(source, R.id.btnSubmitFeedback, "field 'btnSubmitFeedback' and method 'submitUserFeedback'");
    target.btnSubmitFeedback = Utils.castView(view, R.id.btnSubmitFeedback, "field 'btnSubmitFeedback'", Button.class);
    viewSubmitFeedback = view;
    // Drops a repeat click that arrives before the first one has been handled, so a fast double
    // tap does not post the feedback twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.submitUserFeedback();
      }
    });
    target.txtViewFeedbackTnC = Utils.findRequiredViewAsType(source, R.id.txtViewFeedbackTnC, "field 'txtViewFeedbackTnC'", TextView.class);
  }

  @Override
  public void unbind() {
    FeedbackActivity target = this.target;
    // Target is nulled on the first call, so a second unbind throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.txtViewFeedbackTitle = null;
    target.txtViewFeedbackSubTitle = null;
    target.editTextUserFeedback = null;
    target.editTextUserEmail = null;
    target.btnSubmitFeedback = null;
    target.txtViewFeedbackTnC = null;

    // With the listeners removed, the views no longer call into the activity after unbinding.
    viewUserFeedback.setOnTouchListener(null);
    viewUserFeedback = null;
    viewSubmitFeedback.setOnClickListener(null);
    viewSubmitFeedback = null;
  }
}
