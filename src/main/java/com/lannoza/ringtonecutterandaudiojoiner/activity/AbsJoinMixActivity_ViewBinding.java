/*
 * Binds the activity's reorderable list view, found by id in the given source view, to its mList
 * field. unbind clears that field and makes the binding unusable afterwards.
 */
package com.lannoza.ringtonecutterandaudiojoiner.activity;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;
import com.lannoza.ringtonecutterandaudiojoiner.R;

public class AbsJoinMixActivity_ViewBinding implements Unbinder {
  private AbsJoinMixActivity target;

  public AbsJoinMixActivity_ViewBinding(AbsJoinMixActivity target, View source) {
    this.target = target;

    target.mList = Utils.findRequiredViewAsType(source, R.id.list, "field 'mList'", DynamicListView.class);
  }

  @Override
  public void unbind() {
    AbsJoinMixActivity target = this.target;
    // A repeated unbind throws, because the first call already cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mList = null;
  }
}
