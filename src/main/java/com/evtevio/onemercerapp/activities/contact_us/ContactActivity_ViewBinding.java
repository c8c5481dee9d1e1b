/*
 * Looks up the required web view in the source view and assigns it to the contact activity's
 * field, then clears that field on unbind; unbind may run only once.
 */
package com.evtevio.onemercerapp.activities.contact_us;

import android.view.View;
import android.webkit.WebView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.evtevio.onemercerapp.R;

public class ContactActivity_ViewBinding implements Unbinder {
  private ContactActivity target;

  public ContactActivity_ViewBinding(ContactActivity target, View source) {
    this.target = target;

    target.webView = Utils.findRequiredViewAsType(source, R.id.webViewContactUs, "field 'webView'", WebView.class);
  }

  @Override
  public void unbind() {
    ContactActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Nulling target here makes any later unbind call throw at the check above.
    this.target = null;

    target.webView = null;
  }
}
