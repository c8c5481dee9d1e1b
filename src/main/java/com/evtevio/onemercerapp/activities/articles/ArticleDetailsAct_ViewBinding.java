/*
 * Binds the article details screen's views onto fields of an ArticleDetailsAct and wires four
 * clickable views to its handler methods, then undoes this on unbind. The constructor finds each
 * view by id in the given source view, casts it to the field's type and assigns it. It also keeps
 * the four clickable views here so that unbind can detach their listeners. unbind works only once:
 * it clears the target reference first, so a second call throws.
 */
package com.evtevio.onemercerapp.activities.articles;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.evtevio.onemercerapp.R;

public class ArticleDetailsAct_ViewBinding implements Unbinder {
  /**
   * The activity that receives the bound views. It is null after unbind, which is how a repeated
   * unbind is detected.
   */
  private ArticleDetailsAct target;

  /**
   * Clickable views are held here as well as in the target's fields, because unbind nulls those
   * fields before it removes the listeners.
   */
  private View viewShareImageIcon;

  private View viewNextStoryTextView;

  private View viewTxtViewGoToHome;

  private View viewSavedForLaterIcon;

  public ArticleDetailsAct_ViewBinding(final ArticleDetailsAct target, View source) {
    this.target = target;

    View view;
    // A required lookup throws when the id is absent from source, and puts the quoted description
    // in the message. A layout missing any of these views therefore fails at bind time rather than
    // later.
    target.bottomLinearLayout = Utils.findRequiredViewAsType(source, R.id.bottomLinearLayout, "field 'bottomLinearLayout'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.shareImageIcon, "field 'shareImageIcon' and method 'shareIconClicked'");
    target.shareImageIcon = Utils.castView(view, R.id.shareImageIcon, "field 'shareImageIcon'", ImageView.class);
    viewShareImageIcon = view;
    // Butter Knife's debouncing listener suppresses rapid repeat clicks, so a fast double tap is
    // kept from calling shareIconClicked twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.shareIconClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.savedForLaterIcon, "field 'savedForLaterIcon' and method 'saveForLaterIconClicked'");
    target.savedForLaterIcon = Utils.castView(view, R.id.savedForLaterIcon, "field 'savedForLaterIcon'", ImageView.class);
    viewSavedForLaterIcon = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.saveForLaterIconClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.nextStoryTextView, "field 'nextStoryTextView' and method 'nextStoryIconClicked'");
    target.nextStoryTextView = Utils.castView(view, R.id.nextStoryTextView, "field 'nextStoryTextView'", TextView.class);
    viewNextStoryTextView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.nextStoryIconClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.txtViewGoToHome, "field 'txtViewGoToHome' and method 'navigateToHomeScreen'");
    target.txtViewGoToHome = Utils.castView(view, R.id.txtViewGoToHome, "field 'txtViewGoToHome'", TextView.class);
    viewTxtViewGoToHome = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.navigateToHomeScreen();
      }
    });
    target.articleContentLayout = Utils.findRequiredViewAsType(source, R.id.articleContentLayout, "field 'articleContentLayout'", LinearLayout.class);
    target.articleScrollView = Utils.findRequiredViewAsType(source, R.id.articleScrollView, "field 'articleScrollView'", ScrollView.class);
    target.articleAuthorLayout = Utils.findRequiredViewAsType(source, R.id.articleAuthorLayout, "field 'articleAuthorLayout'", LinearLayout.class);
    target.aboutAuthorTitle = Utils.findRequiredViewAsType(source, R.id.aboutAuthorTitle, "field 'aboutAuthorTitle'", TextView.class);
    // blueDivider is bound as a plain View, so no cast is applied.
    target.blueDivider = Utils.findRequiredView(source, R.id.blueDivider, "field 'blueDivider'");
    target.articleParentLinearLayout = Utils.findRequiredViewAsType(source, R.id.articleParentLinearLayout, "field 'articleParentLinearLayout'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    ArticleDetailsAct target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target is cleared before its fields, so a later unbind sees null and throws instead of
    // running twice.
    this.target = null;

    target.bottomLinearLayout = null;
    target.shareImageIcon = null;
    target.savedForLaterIcon = null;
    target.nextStoryTextView = null;
    target.txtViewGoToHome = null;
    target.articleContentLayout = null;
    target.articleScrollView = null;
    target.articleAuthorLayout = null;
    target.aboutAuthorTitle = null;
    target.blueDivider = null;
    target.articleParentLinearLayout = null;

    // Listeners are removed from the stored views so that, after unbind, the views no longer hold
    // callbacks into the activity.
    viewShareImageIcon.setOnClickListener(null);
    viewShareImageIcon = null;
    viewSavedForLaterIcon.setOnClickListener(null);
    viewSavedForLaterIcon = null;
    viewNextStoryTextView.setOnClickListener(null);
    viewNextStoryTextView = null;
    viewTxtViewGoToHome.setOnClickListener(null);
    viewTxtViewGoToHome = null;
  }
}
