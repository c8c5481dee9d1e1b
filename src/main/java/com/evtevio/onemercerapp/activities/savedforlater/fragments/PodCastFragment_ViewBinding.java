/*
 * Connects a PodCastFragment to its inflated layout. The constructor looks up the list and the two
 * empty-state views by id, stores them in the fragment's fields, and routes list item clicks to
 * navigateToBrightCove. unbind reverses all of this and may run only once per binding.
 */
package com.evtevio.onemercerapp.activities.savedforlater.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.evtevio.onemercerapp.R;

public class PodCastFragment_ViewBinding implements Unbinder {
  private PodCastFragment target;

  private View boundListView;

  @UiThread
  public PodCastFragment_ViewBinding(final PodCastFragment target, View source) {
    this.target = target;

    View view;
    // The description string names the field and method in the error raised when the layout lacks
    // this view.
    view = Utils.findRequiredView(source, R.id.listViewSaveForLater, "field 'listView' and method 'navigateToBrightCove'");
    target.listView = Utils.castView(view, R.id.listViewSaveForLater, "field 'listView'", ListView.class);
    boundListView = view;
    ((AdapterView<?>) view).setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
        target.navigateToBrightCove(position);
      }
    });
    target.llEmptySFL = Utils.findRequiredViewAsType(source, R.id.llEmptySFL, "field 'llEmptySFL'", LinearLayout.class);
    target.txtSFLEmptyList = Utils.findRequiredViewAsType(source, R.id.txtSFLEmptyList, "field 'txtSFLEmptyList'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    PodCastFragment target = this.target;
    // A second unbind finds the target already cleared and throws instead of clearing again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.listView = null;
    target.llEmptySFL = null;
    target.txtSFLEmptyList = null;

    ((AdapterView<?>) boundListView).setOnItemClickListener(null);
    boundListView = null;
  }
}
