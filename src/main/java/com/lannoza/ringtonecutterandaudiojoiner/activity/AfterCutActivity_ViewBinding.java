/*
 * Attaches the three TextViews of AfterCutActivity to its fields by view ID, requiring each one to
 * exist as a TextView. unbind sets those fields back to null and drops the activity reference. A
 * second unbind call throws IllegalStateException.
 */
package com.lannoza.ringtonecutterandaudiojoiner.activity;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lannoza.ringtonecutterandaudiojoiner.R;

public class AfterCutActivity_ViewBinding implements Unbinder {
  private AfterCutActivity target;

  public AfterCutActivity_ViewBinding(AfterCutActivity target, View source) {
    this.target = target;

    target.mOptions = Utils.findRequiredViewAsType(source, R.id.options, "field 'mOptions'", TextView.class);
    target.mMenu = Utils.findRequiredViewAsType(source, R.id.menu, "field 'mMenu'", TextView.class);
    target.mPlay = Utils.findRequiredViewAsType(source, R.id.play, "field 'mPlay'", TextView.class);
  }

  @Override
  public void unbind() {
    AfterCutActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mOptions = null;
    target.mMenu = null;
    target.mPlay = null;
  }
}
